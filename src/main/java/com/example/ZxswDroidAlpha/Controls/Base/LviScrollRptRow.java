/*
 * A FrameLayout that inflates lvi_scroll_rpt_row and exposes its RowContainer and column
 * container. It intercepts every touch event, so its children never receive touches directly. The
 * RowContainer scrolls only when events are handed to it in code, as FixedRptRow.TouchSyncListener
 * does.
 */
package com.example.ZxswDroidAlpha.Controls.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.example.ZxswDroidAlpha.Controls.RowContainer;
import com.example.ZxswDroidAlpha.R;

/**
 * ScrollableRow
 */
public class LviScrollRptRow extends FrameLayout {
    public RowContainer rowContainer;
    public LinearLayout colContainer;

    public LviScrollRptRow(Context context) {
        this(context, null);
    }

    public LviScrollRptRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflate控件布局 @lvi_scroll_rpt_row
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view must happen before bindViews, or the lookups return null.
        mInflater.inflate(R.layout.lvi_scroll_rpt_row, this, true);
        bindViews();

        // rowContainer is assigned in bindViews, so this call has to come after it.
        rowContainer.setHorizontalScrollBarEnabled(false);
    }

    private void bindViews() {
        rowContainer = (RowContainer) findViewById(R.id.row_container);
        colContainer = (LinearLayout) findViewById(R.id.col_container);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This returns true for every event, including ACTION_DOWN, so touches go to this view's
        // own onTouchEvent and never to its children.
        return true;
    }
}
