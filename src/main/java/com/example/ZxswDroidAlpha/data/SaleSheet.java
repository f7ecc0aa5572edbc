/*
 * Holds one sale sheet parsed from an org.json object, together with its line items. fromJson
 * fills every field in one pass. Optional strings are read with null as the default, and the pay
 * amount defaults to zero. "redBlue", "isPrepay" and "isRef" are required. The predicate methods
 * then answer state questions from the parsed fields, so they only make sense after fromJson has
 * run.
 */
package com.example.ZxswDroidAlpha.data;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleSheet {
	public String sheetId;
	public String redSheetId;
	public String custId;
	public String custName;
	public String sheetState;
	public BigDecimal payAmount;
	public int redBlue;
	public String passBy;
	public String passByName;
	public String remark;
	public String passDate;
	public String passDateTime;
	public boolean prepay;
	public boolean ref;
	public String audit;

	public SheetItem2[] items;
	
	public boolean isStateZero(){
		return "0".equals(this.sheetState);
	}
	
	public boolean isDraftState(){
		return "0".equals(this.sheetState);
	}
	
	public boolean hasRedSheetId(){
		return !TextUtils.isEmpty(this.redSheetId);
	}
	
	public boolean isAudited() {
		return "1".equals(this.audit);
	}
	
	/**
	 * A sheet counts as deletable only while sheetState is "0" and no item carries an exSheetId.
	 */
	public boolean isDeletable(){
		return this.isDraftState() && this.hasItemRedSheet() == false;
	}

	/**
	 * When items is null the result is false. Otherwise it returns true at the first item whose
	 * exSheetId is neither null nor empty.
	 */
	public boolean hasItemRedSheet() {
	    if(items != null){
	    	for(SheetItem2 item: items){
	    		if(TextUtils.isEmpty(item.exSheetId) == false)
	    			return true;
	    	}
	    }
	    
	    return false;
	}

	public static SaleSheet fromJson(JSONObject jSheet) throws JSONException {
		SaleSheet sheet = new SaleSheet();
		sheet.sheetId = JsonReader.optString(jSheet, "sheetID", null);
		sheet.redSheetId = JsonReader.optString(jSheet, "redSheetID", null);
		sheet.custId = JsonReader.optString(jSheet, "custID", null);
		sheet.custName = JsonReader.optString(jSheet, "custName", null);
		sheet.sheetState = JsonReader.optString(jSheet, "sheetState", null);
		sheet.payAmount = JsonReader.optDecimal(jSheet, "payAmo",
				BigDecimal.ZERO);
		// getInt and getBoolean throw JSONException when the key is missing, so "redBlue",
		// "isPrepay" and "isRef" must be present for parsing to succeed.
		sheet.redBlue = jSheet.getInt("redBlue");
		sheet.passBy = JsonReader.optString(jSheet, "passBy", null);
		sheet.passByName = JsonReader.optString(jSheet, "passByName", null);
		sheet.remark = JsonReader.optString(jSheet, "remark", null);
		sheet.passDate = JsonReader.optString(jSheet, "passDate", null);
		sheet.passDateTime = JsonReader
				.optString(jSheet, "passDateTime", null);
		sheet.prepay = jSheet.getBoolean("isPrepay");
		sheet.ref = jSheet.getBoolean("isRef");
		sheet.audit = JsonReader.optString(jSheet, "audit", null);

		// "sheetItems" is optional. When it is absent, items stays null, which hasItemRedSheet
		// treats as having no items.
		JSONArray jItems = jSheet.optJSONArray("sheetItems");
		if (jItems != null) {
			sheet.items = new SheetItem2[jItems.length()];
			for (int i = 0; i < sheet.items.length; i++) {
				// Items keep the array order. A non-object entry throws JSONException and aborts
				// the whole parse.
				sheet.items[i] = SheetItem2.fromJson(jItems.getJSONObject(i));
			}
		}

		return sheet;
	}

}
