/*
 * A list row for sheet goods lines, built on FixedRptRow. The constructor inflates one layout into
 * fixedContainer and another into the scrollable column container, then binds the public labels
 * for an adapter to fill. The row number and goods id stay fixed while the remaining columns
 * scroll.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow;

public class LviSheetExItem extends FixedRptRow {

	public TextView noLabel;
	public TextView goodsIdLabel;
	public TextView goodsNameLabel;
	public TextView unitLabel;
	public TextView salPriceLabel;
	public TextView balQuaLabel;	
	public TextView balAmoLabel;
	public TextView discountLabel;
	public TextView remarkLabel;

	public LviSheetExItem(Context context) {
		this(context, null);		  		  
	}
	
	public LviSheetExItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lvi_sheet_ex_item_fixed, fixedContainer, true);
		// Both inflations attach to their containers, and initViews depends on that for its
		// lookups.
		inflater.inflate(R.layout.lvi_sheet_ex_item_scroll, scrollableRow.colContainer, true);
		
		initViews();
	}	
	
	private void initViews(){
		// The number and goods id are looked up in fixedContainer and the rest in
		// scrollableRow.colContainer, matching the layout each id lives in.
		noLabel = (TextView) fixedContainer.findViewById(R.id.lbl_no);
		goodsIdLabel = (TextView) fixedContainer.findViewById(R.id.lbl_goodsid);
		goodsNameLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_goodsname);
		unitLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_unit);
		salPriceLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_salprice);
		balQuaLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_balqua);		
		balAmoLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_balamo);
		discountLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_discount);
		remarkLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_remark);
		
		// A transparent background, since colour 0 has zero alpha.
		scrollableRow.colContainer.setBackgroundColor(0);

	}
}
