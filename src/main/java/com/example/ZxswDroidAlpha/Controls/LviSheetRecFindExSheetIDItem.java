/*
 * A list row for finding sheets by external sheet id, built on FixedRptRow. The row number and
 * external sheet id go in the fixed container, and the amount, paid, unpaid and remark columns go
 * in the scrollable container. The constructor inflates both layouts and then binds the public
 * labels.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow;

public class LviSheetRecFindExSheetIDItem extends FixedRptRow {

	public TextView noLabel;
	public TextView exSheetIdLabel;
	public TextView sheetAmoLabel;
	public TextView payedLabel;
	public TextView unpayLabel;
	public TextView remarkLabel;

	public LviSheetRecFindExSheetIDItem(Context context) {
		this(context, null);
	}
	
	public LviSheetRecFindExSheetIDItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attached inflation, which must happen before initViews runs its lookups.
		inflater.inflate(R.layout.lvi_sheet_rec_find_exsheetid_fixed, fixedContainer, true);
		inflater.inflate(R.layout.lvi_sheet_rec_find_exsheetid_scroll, scrollableRow.colContainer, true);
		
		initViews();
	}	
	
	private void initViews(){
		// The lookup container must match the layout that defines each id, or the field ends up
		// null.
		noLabel = (TextView) fixedContainer.findViewById(R.id.lbl_no);
		exSheetIdLabel = (TextView) fixedContainer.findViewById(R.id.lbl_exsheetid);
		sheetAmoLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_sheetamo);
		payedLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_payed);
		unpayLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_unpay);
		remarkLabel = (TextView) scrollableRow.colContainer.findViewById(R.id.lbl_remark);
		
		// Colour 0 is transparent, so the row background shows through.
		scrollableRow.colContainer.setBackgroundColor(0);

	}
}
