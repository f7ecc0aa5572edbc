/*
 * A list row whose layout resource comes from getLayoutResourceID and whose views come from
 * ScrollableRptBase.inflateLayout. This subclass adds bindings for a goods image, a colour label
 * and a stock quantity label.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.Base.ScrollableRptBase;

public class LviSheetItems2 extends ScrollableRptBase {

	public ImageView goodsImage;
	public TextView  colorLabel;
	public TextView storeQuaLabel;
	
	public LviSheetItems2(Context context) {
		super(context);
		
		inflateLayout();
		
	}

	public LviSheetItems2(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflateLayout();		
	}

	
	/**
	 * Supplies the layout that the base class inflates.
	 */
	@Override
	protected int getLayoutResourceID() {
		return R.layout.lvi_sheet_ex_item2;
	}
	
	/**
	 * Takes the view inflated by the base class and binds the extra widgets from it, so these ids
	 * must exist in lvi_sheet_ex_item2.
	 */
	@Override
	protected View inflateLayout()
	{
		View item = super.inflateLayout();
		
		goodsImage = (ImageView) item.findViewById(R.id.img_goods);
		colorLabel = (TextView) item.findViewById(R.id.lbl_color);
		storeQuaLabel = (TextView) item.findViewById(R.id.lbl_store_qua);
		
		return item;
	}
}
