/*
 * Inflates the server-state row layout into itself and exposes its server-name and state labels as
 * public fields that callers set directly.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;

public class ServerStateView extends LinearLayout {

    public TextView  serverNameText;
    public TextView  stateText;

    public ServerStateView(Context context)
    {
        this(context, null);
    }

    /**
     * Inflation and lookup happen here, so both label fields are ready once construction returns.
     */
    public ServerStateView(Context context, AttributeSet attr)
    {
        super(context, attr);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.lvi_serverstate, this);

        initViews();
    }

    private void initViews()
    {
        serverNameText = (TextView) findViewById(R.id.lbl_servername);
        stateText = (TextView) findViewById(R.id.lbl_state);
    }
}
