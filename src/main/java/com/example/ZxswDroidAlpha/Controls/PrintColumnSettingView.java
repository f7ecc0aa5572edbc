/*
 * Edits one print column's settings (header text, order, width and visibility) in a list row,
 * writing changes straight into a ColumnLayout. setDataSource stores the column and copies its
 * values into the inputs. Three text watchers and a checkbox listener write user edits back into
 * the current data source. attachListeners and detachListeners add and remove these handlers, and
 * the bound flag records which state they are in. refresh detaches them while it loads values and
 * then restores them, so loading values does not run the handlers.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.print.ColumnLayout;

public class PrintColumnSettingView extends FrameLayout
{
	private static final String TAG = PrintColumnSettingView.class.getName();
	EditText headerInput, orderInput, widthInput;
	CheckBox visibleCheck;
	private ColumnLayout dataSource;
	/**
	 * True while the watchers and checkbox listener are attached; set only by attachListeners and
	 * detachListeners.
	 */
	boolean bound;

	public PrintColumnSettingView(Context context)
	{
		this(context, null);
	}

	public PrintColumnSettingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lvi_print_setting_col, this);

		bindViews();
	}

	private void bindViews()
	{
		headerInput = (EditText) findViewById(R.id.txt_header);
		orderInput = (EditText) findViewById(R.id.txt_order);
		widthInput = (EditText) findViewById(R.id.txt_width);
		visibleCheck = (CheckBox) findViewById(R.id.chk_visible);
		// At construction no data source is set yet, so this refresh has no effect.
		refresh();
	}

	public ColumnLayout getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(ColumnLayout value)
	{
		dataSource = value;
		refresh();
	}

	private void refresh()
	{
		// The headerInput check skips refresh if it runs before the input views are bound.
		if (dataSource != null && headerInput != null)
		{
			// Setting the text and the check state would otherwise fire the handlers and write the
			// values back into the data source while they are being loaded.
			boolean attached = bound;
			if (attached)
				detachListeners();

			headerInput.setText(dataSource.header);
			// Order and width are shown as plain decimal integers.
			orderInput.setText(Integer.toString(dataSource.order));
			widthInput.setText(Integer.toString(dataSource.width));
			visibleCheck.setChecked(dataSource.visible);

			if (attached)
				attachListeners();
		}
	}

	private TextWatcher headerWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			if (dataSource != null)
				dataSource.header = s.toString();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	};

	private TextWatcher orderWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			if (dataSource != null)
				try
				{
					// Text that is not an integer, such as an empty field, leaves the previous
					// order in place, and the exception is only printed.
					dataSource.order = Integer.parseInt(s.toString());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	};

	private TextWatcher widthWatcher = new TextWatcher()
	{
		public void afterTextChanged(Editable s)
		{
			if (dataSource != null)
				try
				{
					// Text that is not an integer, such as an empty field, leaves the previous
					// width in place.
					dataSource.width = Integer.parseInt(s.toString());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}
	};
	private CompoundButton.OnCheckedChangeListener visibleListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (dataSource != null)
				dataSource.visible = isChecked;
		}
	};

	public void attachListeners()
	{
		// A second call while attached adds nothing, so each handler is registered at most once.
		if (!bound)
		{
			headerInput.addTextChangedListener(headerWatcher);
			orderInput.addTextChangedListener(orderWatcher);
			widthInput.addTextChangedListener(widthWatcher);
			visibleCheck.setOnCheckedChangeListener(visibleListener);
			bound = true;
		}
	}

	public void detachListeners()
	{
		// Removing a watcher that is not registered is harmless, so this can be called whether or
		// not the handlers are attached.
		headerInput.removeTextChangedListener(headerWatcher);
		orderInput.removeTextChangedListener(orderWatcher);
		widthInput.removeTextChangedListener(widthWatcher);
		visibleCheck.setOnCheckedChangeListener(null);
		bound = false;
	}
}
