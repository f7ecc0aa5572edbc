/*
 * A sheet header parsed from JSON. Text fields fall back to null. balQua and balAmo must hold
 * numeric strings, and redBlue must be an int. Its lines come from sheetItemsAmo as plain
 * SheetItem objects, so any goods-specific data in them is not read.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单据主表
 */
public class Sheet {
    /**
     * 单据ID
     */
    public String sheetId;
    /**
     * 往来客户ID
     */
    public String custId;

    /**
     * 对方单位
     */
    public String cCustId;
    /**
     * 对方仓库
     */
    public String cStoreId;
    /**
     * 单据类型
     */
    public String sheetType;
    /**
     * 经手人
     */
    public String passBy;
    /**
     * 单据状态
     */
    public String sheetState;

    public String createDate;

    public String remark;

    public BigDecimal balanceQty;

    public BigDecimal balanceAmount;

    public int redBlue;

    public String custName;
    public String cCustName;
    public String cStoreName;
    public String sheetTypeName;
    public String passByName;

    public SheetItem[] items;

    public boolean isDraft() {
        // Only the exact string "0" counts as a draft; a null state gives false.
        return "0".equals(sheetState);
    }

    public static Sheet parse(JSONObject json) throws JSONException {
        Sheet sheet = new Sheet();

        sheet.sheetId = JsonReader.optString(json, "sheetID",
                null);
        sheet.custId = JsonReader.optString(json, "custID",
                null);

        sheet.cCustId = JsonReader.optString(json, "cCustID", null);
        sheet.cStoreId = JsonReader.optString(json, "cStoreID", null);

        sheet.sheetType = JsonReader.optString(json, "sheetType", null);
        sheet.passBy = JsonReader.optString(json, "passBy", null);

        sheet.sheetState = JsonReader.optString(json, "sheetState", null);

        sheet.createDate = JsonReader.optString(json, "createDate", null);

        sheet.remark = JsonReader.optString(json, "remark", null);

        // These keys are required: a null from optString makes new BigDecimal throw
        // NullPointerException, and text that is not a number throws NumberFormatException.
        sheet.balanceQty = new BigDecimal(JsonReader.optString(json, "balQua", null));
        sheet.balanceAmount = new BigDecimal(JsonReader.optString(json, "balAmo", null));

        // JSONObject.getInt also accepts numeric strings, such as "1".
        sheet.redBlue = json.getInt("redBlue");

        sheet.custName = JsonReader.optString(json, "custName", null);
        sheet.cCustName = JsonReader.optString(json, "cCustName", null);
        sheet.cStoreName = JsonReader.optString(json, "cStoreName", null);
        sheet.sheetTypeName = JsonReader.optString(json, "sheetTypeName", null);
        sheet.passByName = JsonReader.optString(json, "passByName", null);

        JSONArray arr = json.optJSONArray("sheetItemsAmo");
        // items stays null, not an empty array, when the key is absent, so callers must check for
        // null.
        if (arr != null) {
            sheet.items = new SheetItem[arr.length()];
            for (int i = 0; i < sheet.items.length; i++) {
                sheet.items[i] = SheetItem.parse(arr.getJSONObject(i));
            }
        }

        return sheet;
    }
}
