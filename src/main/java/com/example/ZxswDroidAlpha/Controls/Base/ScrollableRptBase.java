/*
 * A LinearLayout that inflates a layout into itself and keeps references to three parts: a fixed
 * area, a HorizontalScrollViewEx, and the inner layout inside that scroll view. Subclasses can
 * supply a different layout through getLayoutResourceID.
 */
package com.example.ZxswDroidAlpha.Controls.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.example.ZxswDroidAlpha.R;

public class ScrollableRptBase extends LinearLayout {
    public LinearLayout fixedLayout;
    public HorizontalScrollViewEx scrollableView;
    public LinearLayout innerLayout;

    public ScrollableRptBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public ScrollableRptBase(Context context) {
        super(context);
        inflateLayout();
    }

    /**
     * Any layout returned here must contain layout_fixed, layout_scrollable (as a
     * HorizontalScrollViewEx) and layout_scrollable_inner, or the casts fail or the fields stay
     * null. This is called from the constructor, so an override runs before the subclass's own
     * fields are initialized.
     */
    protected int getLayoutResourceID() {
        return R.layout.lvi_scrollable2;
    }

    protected View inflateLayout(){
        // With a root given, View.inflate attaches the views to it and returns that root, this
        // view, so the lookups below search this view's tree.
        View layout = View.inflate(getContext(), getLayoutResourceID(), this);
        fixedLayout = (LinearLayout) layout.findViewById(R.id.layout_fixed);
        scrollableView = (HorizontalScrollViewEx) layout
                .findViewById(R.id.layout_scrollable);
        innerLayout = (LinearLayout) layout.findViewById(R.id.layout_scrollable_inner);
        return layout;
    }
}
