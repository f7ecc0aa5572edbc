/*
 * A list row for receipt sheet lines, built on FixedRptRow. Only the row number is fixed; the
 * account name, external sheet id, amounts, red/blue marker and remark columns scroll. The
 * constructor inflates the fixed and scrollable layouts into their containers, then binds the
 * public labels for an adapter.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow;

public class LviSheetRecItem extends FixedRptRow {

	public TextView noLabel;
	public TextView accNameLabel;
	public TextView exSheetIdLabel;
	public TextView sheetAmoLabel;
	public TextView payedLabel;
	public TextView payAmoLabel;
	public TextView redBlueLabel;
	public TextView remarkLabel;

	public LviSheetRecItem(Context context) {
		this(context, null);
	}
	
	public LviSheetRecItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.lvi_sheet_rec_item_fixed, fixedContainer, true);
		// Attaches the scrollable columns to scrollableRow.colContainer, where initViews looks for
		// them.
		inflater.inflate(R.layout.lvi_sheet_rec_item_scroll, scrollableRow.colContainer, true);
		
		initViews();
	}	
	
	private void initViews(){
		// Only lbl_no is looked up in fixedContainer; every other id is expected in the scrollable
		// layout.
		noLabel = (TextView) fixedContainer.findViewById(R.id.lbl_no);
		accNameLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_accname);
		exSheetIdLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_exsheetid);
		sheetAmoLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_sheetamo);
		payedLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_payed);
		payAmoLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_payamo);
		redBlueLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_redblue);
		remarkLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_remark);
		
		// Transparent, because colour 0 has zero alpha.
		scrollableRow.colContainer.setBackgroundColor(0);

	}
}
