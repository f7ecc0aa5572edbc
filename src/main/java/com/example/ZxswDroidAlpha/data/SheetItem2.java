/*
 * Maps one JSON line item of a sheet onto public fields. Amounts default to BigDecimal.ZERO when
 * absent, and optional strings default to null.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class SheetItem2 {
	public int id;
	public String exSheetId;
	public String payType;
	public String accName;
	public BigDecimal sheetAmount;
	public BigDecimal payed;
	public BigDecimal payAmount;
	public int redBlue;
	public String remark;

	public static SheetItem2 fromJson(JSONObject jItem) throws JSONException {
		SheetItem2 item = new SheetItem2();
		fillFrom(jItem, item);
		return item;
	}

	/**
	 * Overwrites the fields of an existing item, so a caller can reuse an instance. fromJson
	 * simply passes a fresh one.
	 */
	public static void fillFrom(JSONObject jItem, SheetItem2 item) throws JSONException {
		// "id" and "redBlue" are read with getInt, which throws JSONException if either is
		// missing.
		item.id = jItem.getInt("id");
		item.exSheetId = JsonReader.optString(jItem, "exSheetID", null);
		item.payType = JsonReader.optString(jItem, "payType", null);
		item.accName = JsonReader.optString(jItem, "accName", null);
		item.sheetAmount = JsonReader.optDecimal(jItem, "sheetAmo", BigDecimal.ZERO);
		item.payed = JsonReader.optDecimal(jItem, "payed", BigDecimal.ZERO);
		item.payAmount = JsonReader.optDecimal(jItem, "payAmo", BigDecimal.ZERO);
		item.redBlue = jItem.getInt("redBlue");
		item.remark = JsonReader.optString(jItem, "remark", null);
	}
	
	

}
