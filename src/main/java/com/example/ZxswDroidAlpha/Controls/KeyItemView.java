package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.session.AccountCredentials;

/**
 * List row that shows one AccountCredentials entry.
 */
public class KeyItemView extends RelativeLayout
{
	private TextView codeView;
	private TextView typeView;
	private TextView startView;
	private TextView endView;
	private CheckBox usedCheck;
	public OnClickListener clickListener;

	public KeyItemView(Context context)
	{
		this(context, null);
	}

	public KeyItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.listviewitem_keyitem, this);

		codeView = (TextView) findViewById(R.id.km_tvFaceID);
		typeView = (TextView) findViewById(R.id.km_tvVerType);
		// The password is shown masked.
		typeView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		startView = (TextView) findViewById(R.id.km_tvFeeStart);
		endView = (TextView) findViewById(R.id.km_tvFeeEnd);
		usedCheck = (CheckBox) findViewById(R.id.kmi_chkUsed);

		// The check box click is passed on to clickListener, which can be set or replaced at any
		// time. With none set, the click only toggles the box.
		usedCheck.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (clickListener != null)
					clickListener.onClick(v);
			}
		});
	}
	
	public void bind(AccountCredentials credentials)
	{
		codeView.setText(credentials.username);
		typeView.setText(credentials.password);
		// Without autoLogin, the server URL and token are not shown: the start view gets a dash
		// placeholder and the end view is cleared.
		if(credentials.autoLogin)
		{
			startView.setText(credentials.serverUrl);
			endView.setText(credentials.token);
		}
		else
		{
			startView.setText("----");

			endView.setText(null);
		}
		usedCheck.setChecked(credentials.remember);
	}
}
