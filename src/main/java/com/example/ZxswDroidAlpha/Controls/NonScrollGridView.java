/*
 * A GridView that sizes itself to the full height of its content, so it can sit inside another
 * scrolling container without an inner scroll of its own.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class NonScrollGridView extends GridView {

	public NonScrollGridView(Context context) {
		super(context);
	}
	
	public NonScrollGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NonScrollGridView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs, defStyle); 
	} 
	
	// Measure against an effectively unlimited height so the grid shows all rows instead of scrolling
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		// Shifting right by two keeps the size within the bits a MeasureSpec can hold for a size,
		// since its top two bits encode the mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST); 
		super.onMeasure(widthMeasureSpec, expandSpec); 
		// Stores the measured height in the layout params, so the next layout pass also uses the
		// full content height.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.height = getMeasuredHeight();
	}
			
}
