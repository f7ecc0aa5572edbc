/*
 * Inflates a size row into this RelativeLayout and exposes a size label and a stock-quantity label
 * as public fields that callers fill directly.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class SizeItemView extends RelativeLayout {

    public TextView  sizeText;
    public TextView  storeQuaText;

    public SizeItemView(Context context)
    {
        this(context, null);
    }

    public SizeItemView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_size_item, this);

        initViews();
    }

    private void initViews()
    {
        sizeText = (TextView)findViewById(R.id.lbl_size);
        storeQuaText = (TextView)findViewById(R.id.lbl_storeQua);
    }
}
