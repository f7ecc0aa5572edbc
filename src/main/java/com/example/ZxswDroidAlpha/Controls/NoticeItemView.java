/*
 * Inflates a list row that shows a DeviceInfo's name, model and MAC address, with the address in a
 * body text that can fold to one line or unfold to many. One shared toggle listener on the arrow
 * button, the body and the whole row flips the expanded state through setExpanded. That method
 * changes the body's line mode and the arrow icon. bind fills the texts and folds the row again.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.session.DeviceInfo;

public class NoticeItemView extends RelativeLayout
{
	private TextView titleView;
	private TextView subtitleView;
	private TextView bodyView;
	private ImageButton arrowButton;

	private View.OnClickListener toggleListener;

	/**
	 * Starts false. Because setExpanded does nothing when the state is unchanged, a new row keeps
	 * whatever look its layout defines until it is first expanded.
	 */
	private boolean expanded;

	public NoticeItemView(Context context)
	{
		this(context, null);
	}

	public NoticeItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.listviewitem_notice_item, this);

		titleView = (TextView) findViewById(R.id.textView1);
		subtitleView = (TextView) findViewById(R.id.textView2);
		bodyView = (TextView) findViewById(R.id.textView3);
		arrowButton = (ImageButton) findViewById(R.id.imageButton1);

		toggleListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setExpanded(!expanded);
			}
		};
		arrowButton.setOnClickListener(toggleListener);
		bodyView.setOnClickListener(toggleListener);
		// The same listener handles taps on the arrow, on the body and on the row itself, so a tap
		// on any of them flips the state once.
		setOnClickListener(toggleListener);
	}

	/**
	 * 如果视图发生了任意的标记改变，则根据标识改变视图样式
	 * 
	 * @param expanded
	 */
	public void setExpanded(boolean expanded)
	{
		// Calls that leave the state unchanged do nothing.
		if (this.expanded != expanded)
		{
			this.expanded = expanded;
			if (this.expanded)
			{
				// Multi lines
				bodyView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				bodyView.setSingleLine(false);
				// Up to 255 lines of the body are shown when expanded.
				bodyView.setMaxLines(255);

				arrowButton.setImageResource(android.R.drawable.arrow_up_float);
			}
			else
			{
				bodyView.setInputType(InputType.TYPE_CLASS_TEXT);
				bodyView.setSingleLine(true);
				arrowButton.setImageResource(android.R.drawable.arrow_down_float);
			}
		}
	}

	public void bind(DeviceInfo info)
	{
		titleView.setText(info.name);
		subtitleView.setText(info.model);
		bodyView.setText(info.mac);
		// A reused row that was expanded for an earlier item is folded again.
		setExpanded(false);
	}
}
