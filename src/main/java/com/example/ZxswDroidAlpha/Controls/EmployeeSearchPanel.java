/*
 * Searches employees by keyword and lets the user pick one of the results with radio buttons, then
 * reports the pick to a ValueListener. The search button sends the keyword to the server through
 * EmployeeSearchTask. That task clears the radio group before the request, builds one radio button
 * per returned row together with a new ServerChoice model, and adds the buttons once handling
 * succeeds. Checking a button stores its row index in the model. The confirm button passes the
 * model's current URL and name to the listener, or nulls when nothing is picked.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.VersionResponseHandler;
import com.example.ZxswDroidAlpha.data.GridRow;
import com.example.ZxswDroidAlpha.data.Response;

import java.util.ArrayList;
import java.util.HashMap;

public class EmployeeSearchPanel
{
	public Activity activity;
	public View rootView;
	public EditText keywordInput;
	public Button searchButton, confirmButton;
	public RadioGroup radioGroup;
	/**
	 * Replaced by each successful search; its index stays -1 until a radio button is checked.
	 */
	private ServerChoice selectionModel;
	private ValueListener listener;

	/**
	 * @param rootView
	 *            包含各控件的根视图
	 */
	public EmployeeSearchPanel(Activity activity, View rootView)
	{
		this.activity = activity;
		this.rootView = rootView;
		keywordInput = (EditText) rootView.findViewById(R.id.editText1);
		searchButton = (Button) rootView.findViewById(R.id.btn_login);
		confirmButton = (Button) rootView.findViewById(R.id.button2);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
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
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HashMap<String, String> parameters = new HashMap<String, String>();
				// The raw text of the input is sent as typed, and it may be empty.
				parameters.put("keyword", keywordInput.getText().toString());

				new EmployeeSearchTask().execute(HttpHelper.getRequest("GetEmpList.ashx",
						parameters));
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (listener != null)
				{
					// An index of 0 or above means a result is picked; the listener then gets the
					// model's current URL and name, with 1 as the count.
					if (selectionModel != null && selectionModel.getIndex() >= 0)
					{
						listener.onValueChanged(selectionModel.getCurrentUrl(),
								selectionModel.getCurrentName(), 1);
					}
					else
						// 没有选中员工
						listener.onValueChanged(null, null, 0);
				}
			}
		});
	}

	private class EmployeeSearchTask extends VersionResponseHandler
	{
		ArrayList<RadioButton> radioButtons;

		public EmployeeSearchTask()
		{
			super(activity);
		}

		@Override
		protected boolean handleResponse(Response response)
		{
			boolean handledSuccessed;
			if (response.code != 0)
			{
				errorMessage = "查询错误..." + response.message;
				handledSuccessed = false;
			}
			else
			{
				int count = response.dt.rows.size();
				radioButtons = new ArrayList<RadioButton>(count);

				String[] names = new String[count];
				String[] values = new String[count];
				// The model starts with index -1, so confirm reports nothing until the user checks
				// one of the new buttons.
				selectionModel = new ServerChoice(-1, names, values, null);

				for (int i = 0; i < count; i++)
				{
					GridRow row = response.dt.rows.get(i);
					// Column 0 is the value and column 1 the name; the button shows both,
					// separated by two spaces.
					values[i] = row.cells[0].text;
					names[i] = row.cells[1].text;

					RadioButton radioButton = new RadioButton(activity);
					radioButton.setText(values[i] + "  " + names[i]);
					// The tag is the row index, which becomes the model index when the button is
					// checked.
					radioButton.setTag(i);
					radioButton
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								@Override
								public void onCheckedChanged(CompoundButton buttonView,
										boolean isChecked)
								{
									// Only the checked event updates the model; the uncheck event
									// of the button that lost the selection is ignored.
									if (isChecked)
										selectionModel.setIndex((Integer) buttonView.getTag());
								}
							});

					radioButtons.add(radioButton);
				}

				handledSuccessed = true;
			}
			
			
			return handledSuccessed;
		}

		@Override
		protected void onPreExecute()
		{
			// The old results are removed before the request, so a failed search leaves the group
			// empty.
			radioGroup.removeAllViews();
			super.onPreExecute();
		}

		@Override
		protected void showResult(Boolean handledSuccessed)
		{
			if (handledSuccessed)
			{
				for (RadioButton button : radioButtons)
					radioGroup.addView(button);
			}
			super.showResult(handledSuccessed);
		}
	}
}
