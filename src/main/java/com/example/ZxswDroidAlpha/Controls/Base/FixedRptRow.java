/*
 * A table row with a fixed part and a horizontally scrolling part, both built from one inflated
 * layout. TouchSyncListener lets a touch on some other view drive that row's scroll container. It
 * records whether the pointer has left its press point, then passes every event on to
 * scrollableRow.rowContainer. It returns false, so the view it is attached to still does its own
 * handling.
 */
package com.example.ZxswDroidAlpha.Controls.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.ZxswDroidAlpha.R;

public class FixedRptRow extends RelativeLayout {
    public LinearLayout fixedContainer;
    public LviScrollRptRow scrollableRow;

    public FixedRptRow(Context context) {
        this(context, null);
    }

    public FixedRptRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflate控件布局 @lvi_fixed_rpt_row
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The third argument, true, makes the inflated views children of this RelativeLayout, so
        // the findViewById calls in initViews can find them; this must run before initViews.
        mLayoutInflater.inflate(R.layout.lvi_fixed_rpt_row, this, true);
        initViews();
    }

    private void initViews() {
        fixedContainer = (LinearLayout) findViewById(R.id.fixed_container);
        scrollableRow = (LviScrollRptRow)findViewById(R.id.scrollable_container);
    }

    public static class TouchSyncListener implements OnTouchListener {
        private FixedRptRow fixedRow;
        private float downX;
        private float downY;

        private boolean pressed;
        /**
         * Public so that callers can tell a tap from a drag. It is cleared only on ACTION_DOWN, so
         * after ACTION_UP it still holds the result of the last gesture.
         */
        public boolean moved;

        public TouchSyncListener(FixedRptRow fixedRow) {
            this.fixedRow = fixedRow;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // touch down
                case MotionEvent.ACTION_DOWN:
                    this.pressed = true;

                    this.downX = event.getX();
                    this.downY = event.getY();
                    this.moved = false;
                    break;

                // touch released
                case MotionEvent.ACTION_UP:
                    pressed = false;
                    // moved is left alone here, so it can still be read once the finger is lifted.
                    downX = 0;
                    downY = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The threshold is 16 pixels on either axis. For example, a down at x=100 and
                    // a move to x=117 gives 17 > 16, so moved becomes true. The pressed check
                    // stops a MOVE that has no DOWN before it from counting.
                    if (pressed && (Math.abs(downX - event.getX()) > 16 || Math.abs(downY - event.getY()) > 16)) {
                        moved = true;
                    }
                    break;
            }

            // Every action is forwarded, unchanged, with coordinates relative to the view this
            // listener is attached to rather than to rowContainer.
            fixedRow.scrollableRow.rowContainer.onTouchEvent(event);
            return false;
        }
    }
}
