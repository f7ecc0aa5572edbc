/*
 * Inflates a row layout into this LinearLayout and exposes its three labels as public fields, so a
 * list adapter can set the color, size and quantity text directly.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class ColorSizeQtyView extends android.widget.LinearLayout
{
	public TextView colorLabel, sizeLabel, qtyLabel;

	public ColorSizeQtyView(Context context)
	{
		this(context, null);
	}

	public ColorSizeQtyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as root adds the layout's children to it, so bindViews must run
		// after this call for findViewById to find the labels.
		inflater.inflate(R.layout.lvi_color_size_qua, this);

		bindViews();
	}

	private void bindViews()
	{
		colorLabel = (TextView) findViewById(R.id.lbl_color);
		sizeLabel = (TextView) findViewById(R.id.lbl_size);
		qtyLabel = (TextView) findViewById(R.id.lbl_qua);
	}
}
