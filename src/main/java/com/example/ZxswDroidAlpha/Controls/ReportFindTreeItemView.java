/*
 * Inflates a tree-row layout into itself and binds an indent view, an expand button, a check box
 * and a name label to public fields, which the caller sets for each row.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class ReportFindTreeItemView extends LinearLayout {

    public View      indentView;
    public Button    expandButton;
    public CheckBox  selectedCheck;
    public TextView  nameText;

    public ReportFindTreeItemView(Context context)
    {
        this(context, null);
    }

    public ReportFindTreeItemView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_rpt_find_tree_item, this);

        initViews();
    }

    private void initViews()
    {
        // The indent is kept as a plain View without a cast, so whatever view type the layout uses
        // for this id is accepted.
        indentView = findViewById(R.id.view_indent);
        expandButton = (Button)findViewById(R.id.btn_expand);
        selectedCheck = (CheckBox)findViewById(R.id.chk_selected);
        nameText = (TextView)findViewById(R.id.lbl_name);
    }
}
