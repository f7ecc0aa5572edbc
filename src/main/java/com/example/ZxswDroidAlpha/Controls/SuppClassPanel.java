/*
 * Builds an expandable, checkable tree of supplier classes in a TableLayout and hands the checked
 * entries to a ValueListener. The load button fetches the top level, and a row's "+" button
 * fetches that row's children and inserts them as an indented sub-table right under it. Items from
 * every level share one CheckableItems model in load order, and each row's controls are tagged
 * with their model index. SuppClassLoadTask sends the request: handleResponse builds the rows and
 * extends the model, and showResult places them. The confirm button joins the checked values and
 * passes them to the listener.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.example.ZxswDroidAlpha.CheckableItems;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.GridRow;

import java.util.ArrayList;
import java.util.HashMap;

public class SuppClassPanel
{
	public Activity activity;
	public View rootView;
	public Button loadButton, confirmButton;
	public TableLayout classTable;
	/**
	 * Holds every loaded class in arrival order; null before the first load and again right after
	 * each load button click.
	 */
	private CheckableItems model;
	/**
	 * Stays null until setListener is called, and then confirm clicks do nothing.
	 */
	private ValueListener listener;

	/**
	 * @param rootView
	 *            包含各控件的根视图
	 */
	public SuppClassPanel(Activity activity, View rootView)
	{
		this.activity = activity;
		this.rootView = rootView;
		loadButton = (Button) rootView.findViewById(R.id.btn_login);
		confirmButton = (Button) rootView.findViewById(R.id.button2);
		classTable = (TableLayout) rootView.findViewById(R.id.TableLayout1);
		setupListeners();
	}

	public void setListener(ValueListener listener)
	{
		this.listener = listener;
	}

	/**
	 * 初始化各种事件监听器
	 */
	private void setupListeners()
	{
		loadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With the model cleared, the response tags its rows from 0 and creates a new
				// model instead of appending.
				model = null;
				loadClasses(null);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// If nothing is loaded or nothing is checked, the listener receives null text
					// and 0.
					if (model != null && model.countChecked() > 0)
					{
						// joinCheckedValues fills this one-element array, and its value becomes the
						// listener's third argument.
						int[] keys = new int[1];
						String text = model.joinCheckedValues(keys);
						listener.onValueChanged(text, null, keys[0]);
					}
					else
						listener.onValueChanged(null, null, 0);
				}
			}
		});
	}

	/**
	 * 加载供应分类列表
	 * 
	 * @param parentButton
	 *            如果指定了父按钮，则使用leftMargin方式缩进
	 */
	private void loadClasses(Button parentButton)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		// An empty rootID asks the server for the top-level classes.
		if (parentButton == null)
			parameters.put("rootID", "");
		else
		{
			// A reload has dropped the model: its old rows expand nothing until the new ones come.
			if (model == null)
				return;
			// The button's tag is the parent's model index, so the request uses the parent's value
			// as the new root.
			int index = (Integer) parentButton.getTag();
			parameters.put("rootID", model.getValues()[index]);
		}

		new SuppClassLoadTask(parentButton).execute(HttpHelper.getRequest("GetSuppClassList.ashx",
				parameters));
	}

	/**
	 * Handles one level of the tree. parentButton is null when loading the top level and otherwise
	 * is the "+" button being expanded.
	 */
	private class SuppClassLoadTask extends
			com.example.ZxswDroidAlpha.VersionResponseHandler
	{
		Button parentButton;
		ArrayList<TableRow> rows;

		public SuppClassLoadTask(Button parentButton)
		{
			super(activity);
			this.parentButton = parentButton;
		}

		@Override
		protected boolean handleResponse(
				com.example.ZxswDroidAlpha.data.Response response)
		{
			boolean handledSuccessed;
			// A nonzero code marks the handling as failed and adds the server message to the error
			// text.
			if (response.code != 0)
			{
				errorMessage = "查询错误..." + response.message;
				handledSuccessed = false;
			}
			else
			{
				int count = response.dt.rows.size();
				int baseIndex;
				// Rows from this response continue the model's numbering. With 4 items already
				// loaded and 2 children returned, the children are tagged 4 and 5.
				if (model != null)
					baseIndex = model.getNames().length;
				else
					baseIndex = 0;

				rows = new ArrayList<TableRow>(count);
				String[] names = new String[count];
				String[] values = new String[count];
				int childCount;
				for (int i = 0; i < count; i++)
				{
					GridRow row = response.dt.rows.get(i);
					// Column 0 holds the value, column 1 the name, and column 2 the child count;
					// parseInt throws if the count is not an integer.
					values[i] = row.cells[0].text;
					names[i] = row.cells[1].text;
					childCount = Integer.parseInt(row.cells[2].text);
					// Only rows with a nonzero child count get a working "+" button.
					final boolean hasNext = childCount != 0;

					final TableRow itemRow = new TableRow(activity);
					final Button toggle = new Button(activity);
					final CheckBox box = new CheckBox(activity);

					if (hasNext)
					{
						toggle.setText("+");
						toggle.setTag(baseIndex + i);
						toggle.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								loadClasses(toggle);
							}
						});
					}
					else
						toggle.setVisibility(View.INVISIBLE);

					box.setText(names[i]);
					box.setTag(baseIndex + i);
					box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							model.setChecked((Integer) box.getTag(), isChecked);
						}
					});

					itemRow.addView(toggle);
					itemRow.addView(box);
					rows.add(itemRow);
				}

				// 保存数据，已有数据时追加
				if (model == null)
					model = new CheckableItems(names, values);
				else
					model.append(names, values);

				handledSuccessed = true;
			}
			return handledSuccessed;
		}

		@Override
		protected void showResult(Boolean handledSuccessed)
		{
			if (handledSuccessed)
			{
				if (parentButton == null)
				{
					// A top-level load clears the whole table, including any sub-tables that were
					// expanded.
					classTable.removeAllViews();
					for (TableRow row : rows)
						classTable.addView(row);
				}
				else
				{
					TableRow parentRow = (TableRow) parentButton.getParent();
					// For a nested row this is the sub-table that holds it, not classTable.
					TableLayout parentTable = (TableLayout) parentRow.getParent();

					// -1 means the parent row has left its table (a reload replaced it), and then
					// the children are not inserted. Nor are they when a sub-table already follows
					// the row, as when a second click loaded the children again before the first
					// load ended.
					final int parentIndex = parentTable == null ? -1
							: parentTable.indexOfChild(parentRow);
					if (parentIndex > -1
							&& !(parentTable.getChildAt(parentIndex + 1) instanceof TableLayout))
					{
						final TableLayout subTable = new TableLayout(activity);
						for (TableRow row : rows)
							subTable.addView(row);

						TableLayout.LayoutParams tableLp = new TableLayout.LayoutParams();
						// Each level is indented by the width of its toggle button, so nested
						// levels step further right.
						tableLp.leftMargin = parentButton.getWidth();
						subTable.setLayoutParams(tableLp);
						// The sub-table goes in directly after the parent row, pushing later rows
						// down.
						parentTable.addView(subTable, parentIndex + 1);

						// 修改按钮状态并设置相关事件
						parentButton.setText("-");
						// After the first load, this button only hides or shows the sub-table and
						// sends no new request.
						parentButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								if (subTable.getVisibility() == View.GONE)
								{
									subTable.setVisibility(View.VISIBLE);
									parentButton.setText("-");
								}
								else
								{
									subTable.setVisibility(View.GONE);
									parentButton.setText("+");
								}
							}
						});
					}
				}
			}
			// The superclass result handling runs for both success and failure.
			super.showResult(handledSuccessed);
		}
	}
}
