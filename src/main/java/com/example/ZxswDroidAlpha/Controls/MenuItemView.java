/*
 * Inflates a menu row layout into this LinearLayout and exposes its icon and title views as public
 * fields, so a list adapter can fill each entry directly.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class MenuItemView extends LinearLayout
{
	public TextView titleView;
	public ImageView iconView;
	public MenuItemView(Context context)
	{
		this(context, null);
	}

	public MenuItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout becomes children of this view, so bindViews has to come after the inflate
		// call to find the icon and title.
		inflater.inflate(R.layout.lvi_menuitem, this);

		bindViews();
	}

	private void bindViews()
	{
		iconView = (ImageView) findViewById(R.id.img_icon);
		titleView = (TextView) findViewById(R.id.lbl_title);
	}
}
