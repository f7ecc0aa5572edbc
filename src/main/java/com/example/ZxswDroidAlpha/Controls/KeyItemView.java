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
 * Inflates a list row that shows one saved login entry (username, masked password, server URL,
 * token, and a remember checkbox). bind fills the row from AccountCredentials, and a click on the
 * checkbox is passed on to the public clickListener.
 */
public class KeyItemView extends RelativeLayout
{
	private TextView usernameView;
	private TextView passwordView;
	private TextView serverUrlView;
	private TextView tokenView;
	private CheckBox rememberCheck;
	/**
	 * Set by the owner to receive checkbox clicks; a null value makes those clicks do nothing.
	 */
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

		usernameView = (TextView) findViewById(R.id.km_tvFaceID);
		passwordView = (TextView) findViewById(R.id.km_tvVerType);
		// The password is shown masked.
		passwordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		serverUrlView = (TextView) findViewById(R.id.km_tvFeeStart);
		tokenView = (TextView) findViewById(R.id.km_tvFeeEnd);
		rememberCheck = (CheckBox) findViewById(R.id.kmi_chkUsed);

		// A click listener fires on user taps only and not on the setChecked call in bind, so
		// binding a row never reports a click.
		rememberCheck.setOnClickListener(new OnClickListener()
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
		usernameView.setText(credentials.username);
		passwordView.setText(credentials.password);
		// Without autoLogin, the server URL and token are not shown: the server URL view gets a dash
		// placeholder and the token view is cleared.
		if(credentials.autoLogin)
		{
			serverUrlView.setText(credentials.serverUrl);
			tokenView.setText(credentials.token);
		}
		else
		{
			serverUrlView.setText("----");

			tokenView.setText(null);
		}
		// The checkbox shows the entry's remember flag, whatever the autoLogin value is.
		rememberCheck.setChecked(credentials.remember);
	}
}
