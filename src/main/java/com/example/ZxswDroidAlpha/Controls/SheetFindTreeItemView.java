/*
 * Inflates a tree-row layout into this RelativeLayout and binds an indent view, an expand button
 * and a name label to public fields set for each row by callers.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class SheetFindTreeItemView extends RelativeLayout {

    public View      indentView;
    public Button    expandButton;
    public TextView  nameText;

    public SheetFindTreeItemView(Context context)
    {
        this(context, null);
    }

    public SheetFindTreeItemView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_sheet_find_tree_item, this);

        initViews();
    }

    private void initViews()
    {
        // The indent is kept as a plain View, so no particular view type is required for this id.
        indentView = findViewById(R.id.view_indent);
        expandButton = (Button)findViewById(R.id.btn_expand);
        nameText = (TextView)findViewById(R.id.lbl_name);
    }
}
