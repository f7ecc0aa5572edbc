/*
 * Inflates a two-label list row into itself and exposes its id and name labels as public fields
 * that callers set directly.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class SheetFindListItemView extends LinearLayout {

    public TextView  idText;
    public TextView  nameText;

    public SheetFindListItemView(Context context)
    {
        this(context, null);
    }

    /**
     * Both constructors end here, so code-built and XML-inflated rows bind the same two fields.
     */
    public SheetFindListItemView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_sheet_find_list_item, this);

        initViews();
    }

    private void initViews()
    {
        idText = (TextView)findViewById(R.id.lbl_id);
        nameText = (TextView)findViewById(R.id.lbl_name);
    }
}
