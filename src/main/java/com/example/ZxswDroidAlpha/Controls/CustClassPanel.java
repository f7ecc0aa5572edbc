/*
 * Builds a checkable, expandable tree of customer classes inside a TableLayout and reports the
 * checked entries to a ValueListener. The load button fetches the top level from the server. A
 * row's "+" button fetches that row's children and inserts them as an indented sub-table right
 * under it. Every loaded item, from any level, is kept in one CheckableItems model in load order,
 * and each row's button and checkbox carry their model index as a tag. The confirm button joins
 * the checked values and passes them to the listener. ClassLoadTask does the request:
 * handleResponse builds the rows and extends the model, and showResult places the rows.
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
import com.example.ZxswDroidAlpha.VersionResponseHandler;
import com.example.ZxswDroidAlpha.data.GridRow;
import com.example.ZxswDroidAlpha.data.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class CustClassPanel
{
	public Activity activity;
	public View rootView;
	public Button loadButton, confirmButton;
	public TableLayout classTable;
	/**
	 * Names and values of every class loaded so far, in arrival order; null before the first load
	 * and right after the load button is clicked.
	 */
	private CheckableItems model;
	/**
	 * May stay null, and then confirm clicks have no effect.
	 */
	private ValueListener listener;

	/**
	 * @param rootView
	 *            包含各控件的根视图
	 */
	public CustClassPanel(Activity activity, View rootView)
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
				// Clearing the model first makes the response start its tags at index 0 and create
				// a new model instead of appending to the old one.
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
					// With no model or nothing checked, the listener gets null text and a zero
					// count.
					if (model != null && model.countChecked() > 0)
					{
						// joinCheckedValues fills this one-element array, and its value becomes the
						// third listener argument.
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
	 * 加载客户分类列表
	 * 
	 * @param parentButton
	 *            如果指定了父按钮，则使用leftMargin方式缩进
	 */
	private void loadClasses(Button parentButton)
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		// An empty rootID requests the top-level classes.
		if (parentButton == null)
			parameters.put("rootID", "");
		else
		{
			// A reload has dropped the model: its old rows expand nothing until the new ones come.
			if (model == null)
				return;
			// The tag is the parent row's index in the model, set when its row was built, so this
			// looks up the parent's value to use as the new root.
			int index = (Integer) parentButton.getTag();
			parameters.put("rootID", model.getValues()[index]);
		}

		new ClassLoadTask(parentButton).execute(HttpHelper
				.getRequest("GetCustClassList.ashx", parameters));
	}

	/**
	 * One request for one level. parentButton is null for a top-level load and otherwise is the
	 * "+" button whose children are loaded.
	 */
	private class ClassLoadTask extends VersionResponseHandler
	{
		Button parentButton;
		ArrayList<TableRow> rows;

		public ClassLoadTask(Button parentButton)
		{
			super(activity);
			this.parentButton = parentButton;
		}

		@Override
		protected boolean handleResponse(Response response)
		{
			boolean handledSuccessed;
			// A nonzero response code fails the handling, and the server message is appended to
			// the error text.
			if (response.code != 0)
			{
				errorMessage = "查询错误..." + response.message;
				handledSuccessed = false;
			}
			else
			{
				int count = response.dt.rows.size();
				// New items are appended after those already in the model, so their tags start at
				// its current size. With 5 items loaded and 3 children returned, the children get
				// tags 5, 6 and 7.
				int baseIndex;
				if (model != null)
					baseIndex = model.getNames().length;
				else
					baseIndex = 0;

				rows = new ArrayList<TableRow>(count);
				String[] names = new String[count];
				String[] values = new String[count];

				for (int i = 0; i < count; i++)
				{
					GridRow row = response.dt.rows.get(i);
					// Column 0 is the value, column 1 the display name, and column 2 a number
					// whose nonzero value marks a row that can be expanded; parseInt throws if
					// that cell is not an integer.
					values[i] = row.cells[0].text;
					names[i] = row.cells[1].text;
					boolean groupable = Integer.parseInt(row.cells[2].text) != 0;

					final TableRow itemRow = new TableRow(activity);
					final Button toggle = new Button(activity);
					final CheckBox box = new CheckBox(activity);
					if (groupable)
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
					// A top-level load replaces everything in the table, including any sub-tables
					// that were expanded.
					classTable.removeAllViews();
					for (TableRow row : rows)
						classTable.addView(row);
				}
				else
				{
					TableRow parentRow = (TableRow) parentButton.getParent();
					// The parent table is classTable for a top-level row, or the sub-table the row
					// was placed in for a deeper one.
					TableLayout parentTable = (TableLayout) parentRow.getParent();

					// The index is -1 if the row is no longer in a table (a reload replaced it), and
					// then nothing is inserted. Nor is it when a sub-table already follows the row,
					// as when a second click loaded the children again before the first load ended.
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
						// sub-tables shift further right one level at a time.
						tableLp.leftMargin = parentButton.getWidth();
						subTable.setLayoutParams(tableLp);
						parentTable.addView(subTable, parentIndex + 1);

						// 修改按钮状态并设置相关事件
						parentButton.setText("-");
						// From now on this button only shows or hides the loaded sub-table and
						// never sends another request.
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
			// The superclass result handling runs whether or not the handling succeeded.
			super.showResult(handledSuccessed);
		}
	}
}
