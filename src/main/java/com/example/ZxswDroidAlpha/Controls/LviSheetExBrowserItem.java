/*
 * A list row for browsing sheets, with cells split between a fixed part and a horizontally
 * scrollable part that FixedRptRow provides. The constructor inflates one layout into
 * fixedContainer and another into scrollableRow.colContainer. initViews then looks up each label
 * in the container that holds it, so an adapter can fill the public label fields directly. Only
 * the row number sits in the fixed part.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow;

public class LviSheetExBrowserItem extends FixedRptRow {

	public TextView noLabel ;
	public TextView passDateLabel;
	public TextView sheetIdLabel;
	public TextView custNameLabel;
	public TextView storeNameLabel;
	public TextView sheetTypeLabel;
	public TextView sheetStateLabel;
	public TextView balQuaLabel;
	public TextView balAmoLabel;
	public TextView payedLabel;
	public TextView unpayLabel;
	public TextView passByLabel;
	public TextView remarkLabel;

	public LviSheetExBrowserItem(Context context) {
		this(context, null); 
		
	}
	
	public LviSheetExBrowserItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, the inflated views become children of these containers; this
		// must happen before initViews looks them up.
		inflater.inflate(R.layout.lvi_sheet_ex_browser_item_fixed, fixedContainer, true);
		inflater.inflate(R.layout.lvi_sheet_ex_browser_item_scroll, scrollableRow.colContainer, true);
		
		initViews();
	}	
	
	private void initViews(){
		
		// Each lookup must use the container whose layout holds that id; if an id is moved to the
		// other layout, the lookup here must change too, or it returns null.
		noLabel  = (TextView) fixedContainer.findViewById(R.id.lbl_no);
		passDateLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_passdate);
		sheetIdLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_sheetid);
		custNameLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_custname);
		storeNameLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_storename);
		sheetTypeLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_sheettype);
		sheetStateLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_sheetstate);
		balQuaLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_balqua);
		balAmoLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_balamo);
		payedLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_payed);
		unpayLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_unpay);
		passByLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_passby);
		remarkLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_remark);
		
		// Colour 0 is fully transparent, so whatever is behind the scrollable columns shows
		// through.
		scrollableRow.colContainer.setBackgroundColor(0);

	}
}
