/*
 * Inflates the printer row layout into itself and exposes its name, id and selection labels as
 * public fields that callers fill directly.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class PrinterItemView extends LinearLayout {

    public TextView  printerNameText;
    public TextView  printerIdText;
    public TextView  selectedLabel;

    public PrinterItemView(Context context)
    {
        this(context, null);
    }

    public PrinterItemView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_printer_item, this);

        initViews();
    }

    private void initViews()
    {
        printerNameText = (TextView) findViewById(R.id.lbl_printer_name);
        printerIdText = (TextView) findViewById(R.id.lbl_printer_id);
        selectedLabel = (TextView) findViewById(R.id.lbl_selected);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the marker keeps its space and the row does not shift
     * when the selection changes.
     */
    public void setIsSelected(boolean selected) {

        selectedLabel.setVisibility(selected ? VISIBLE : INVISIBLE);
    }
}
