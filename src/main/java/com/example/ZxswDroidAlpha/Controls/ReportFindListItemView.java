/*
 * Inflates a list-row layout into itself and looks up a check box, a radio button, and id and name
 * labels once. It exposes them as public fields that callers fill and read directly.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class ReportFindListItemView extends LinearLayout {

    public CheckBox  selectedCheck;
    public RadioButton selectedRadio;
    public TextView  idText;
    public TextView  nameText;

    public ReportFindListItemView(Context context)
    {
        this(context, null);
    }

    /**
     * Inflation and lookup run in the constructor, so the public fields are set as soon as the
     * view exists; the one-argument form passes a null attribute set.
     */
    public ReportFindListItemView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_rpt_find_list_item, this);

        initViews();
    }

    /**
     * Binds both a check box and a radio button; which one a row uses is left to the layout and to
     * the code that fills it.
     */
    private void initViews()
    {
        selectedCheck = (CheckBox)findViewById(R.id.chk_selected);
        selectedRadio = (RadioButton)findViewById(R.id.rdo_selected);
        idText = (TextView)findViewById(R.id.lbl_id);
        nameText = (TextView)findViewById(R.id.lbl_name);
    }
}
