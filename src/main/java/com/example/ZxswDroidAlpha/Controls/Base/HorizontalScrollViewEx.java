package com.example.ZxswDroidAlpha.Controls.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to a single optional listener, along with
 * a flag. The flag is true only for changes made through scrollProgrammatically, so a listener can
 * tell the scrolls it caused itself apart from user scrolls.
 */
public class HorizontalScrollViewEx extends HorizontalScrollView {
    private OnScrollChangedListener scrollListener;
    private boolean scrolling;

    public HorizontalScrollViewEx(Context context) {
        super(context);
    }

    public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollViewEx(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * View.scrollTo calls onScrollChanged synchronously when the position really changes, so the
     * flag is true for exactly that callback. If the position does not change, no callback fires
     * and the flag is simply reset.
     */
    public void scrollProgrammatically(int x, int y) {
        scrolling = true;
        super.scrollTo(x, y);
        scrolling = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Every other scroll, including user drags and flings, reports false.
            scrollListener.onScrolled(l, t, oldl, oldt, scrolling);
        }
    }

    public OnScrollChangedListener getOnScrollChangedListener() {
        return this.scrollListener;
    }

    /**
     * Only one listener is kept: a new call replaces the old one, and null turns reporting off.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    public interface OnScrollChangedListener {
        void onScrolled(int left, int top, int oldLeft, int oldTop,
                        boolean scrollingProgrammatically);
    }
}
