/*
 * A HorizontalScrollView that forwards each scroll change to its registered listeners, so other
 * views can follow its horizontal offset. Listeners run in registration order, before the
 * superclass handler.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class RowContainer extends HorizontalScrollView{

	private ScrollListenerHub hub = new ScrollListenerHub();
	
	public RowContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RowContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RowContainer(Context context) {
		super(context);
	}
		
	@Override 
	protected void onScrollChanged(int l, int t, int oldl, int oldt) { 
		
		// Field initialisers run only after the superclass constructor returns, so hub can still
		// be null if a scroll change arrives during construction.
		if(hub!=null)
		{
			hub.dispatchScroll(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt); 
	}

	/**
	 * Duplicates are not filtered, so a listener added twice is called twice for each scroll.
	 */
	public void addScrollListener(OnScrollListener listener){
		
		hub.addListener(listener);	
	}
	
	public static class ScrollListenerHub {
		
		List<OnScrollListener> listeners = new ArrayList<OnScrollListener>();
		
		public void addListener(OnScrollListener listener){
			
			listeners.add(listener);			
		}
		
		/**
		 * Iterates by index and skips null entries; with no listeners it returns at once.
		 */
		public void dispatchScroll(int l, int t, int oldl, int oldt){
			
			if(listeners == null || listeners.size() == 0)
			{
				return;
			}
			
			for(int i = 0; i < listeners.size(); i++){
				
				if(listeners.get(i)!=null){
					
					listeners.get(i).onScroll(l, t, oldl, oldt);
				}
			}
			
		}
		
	}
	
	public interface OnScrollListener {
		
		public void onScroll(int l, int t, int oldl, int oldt);	
	}
}
