/*
 * Parses a sheet's header fields and its per-goods amount rows from JSON, then derives display
 * flags and a state label from the coded fields. The state codes "0", "1" and "2" select the
 * label, the audit code "1" marks the sheet audited, and a non-empty red sheet ID marks a linked
 * red sheet.
 */
package com.example.ZxswDroidAlpha.data;

import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetSummary {
    public String sheetId;
    public String redSheetId;
    public String custId;
    public String storeId;
    public String sheetType;
    public String passBy;
    public String sheetState;
    public String passDate;
    public String passDateTime;
    public String remark;
    public BigDecimal balQua;
    public BigDecimal balAmo;
    public int redBlue;
    public boolean isRef;
    public String audit;
    public String custName;
    public String storeName;
    public String sheetTypeName;
    public String passByName;
    public BigDecimal payed;
    public BigDecimal unPay;
    public BigDecimal lastArrear;
    public BigDecimal custAmo;
    public GoodsItem[] sheetItems;

    /**
     * True only when the state code is the string "0"; a null state gives false.
     */
    public boolean isDraft() {
        return "0".equals(sheetState);
    }

    /**
     * Uses the same test as isDraft, so the two always agree.
     */
    public boolean isUnbooked() {
        return "0".equals(sheetState);
    }

    /**
     * False for both a null and an empty ID.
     */
    public boolean hasRedSheet() {
        return !TextUtils.isEmpty(redSheetId);
    }

    /**
     * True only for the exact string "1".
     */
    public boolean isAudited() {
        return "1".equals(audit);
    }

    /**
     * Codes other than 0, 1 and 2, and a missing code, are returned unchanged as the display text.
     */
    public String getStateText() {
        // A null state is switched on as an empty string, because a switch on a null String throws
        // NullPointerException. The empty string matches no case, so null is returned.
        switch (sheetState == null ? "" : sheetState) {
            case "0":
                return "未入账";
            case "1":
                return "已结算";
            case "2":
                return "挂账";
        }
        return sheetState;
    }

    public static SheetSummary parseFromJson(JSONObject json) throws JSONException {
        SheetSummary item = new SheetSummary();
        item.sheetId = JsonReader.optString(json, "sheetID", null);
        item.redSheetId = JsonReader.optString(json, "redSheetID", null);
        item.custId = JsonReader.optString(json, "custID", null);
        item.storeId = JsonReader.optString(json, "storeID", null);
        item.sheetType = JsonReader.optString(json, "sheetType", null);
        item.passBy = JsonReader.optString(json, "passBy", null);
        item.sheetState = JsonReader.optString(json, "sheetState", null);
        item.passDate = JsonReader.optString(json, "passDate", null);
        item.passDateTime = JsonReader.optString(json, "passDateTime", null);
        item.remark = JsonReader.optString(json, "remark", null);
        // balQua and balAmo must be present and non-null: a missing key yields null, and building
        // a BigDecimal from null throws.
        item.balQua = new BigDecimal(JsonReader.optString(json, "balQua", null));
        item.balAmo = new BigDecimal(JsonReader.optString(json, "balAmo", null));
        // redBlue and isRef are required and throw JSONException when absent.
        item.redBlue = json.getInt("redBlue");
        item.isRef = json.getBoolean("isRef");
        item.audit = JsonReader.optString(json, "audit", null);
        item.custName = JsonReader.optString(json, "custName", null);
        item.storeName = JsonReader.optString(json, "storeName", null);
        item.sheetTypeName = JsonReader.optString(json, "sheetTypeName", null);
        item.passByName = JsonReader.optString(json, "passByName", null);
        item.payed = JsonReader.optDecimal(json, "payed", BigDecimal.ZERO);
        item.unPay = JsonReader.optDecimal(json, "unPay", BigDecimal.ZERO);
        item.lastArrear = JsonReader.optDecimal(json, "lastArrear", BigDecimal.ZERO);
        item.custAmo = JsonReader.optDecimal(json, "custAmo", BigDecimal.ZERO);
        // The amount rows come from sheetItemsAmo and are parsed as plain goods rows, so each
        // needs id, goodsID, redBlue and goodsName; without the array the field stays null.
        JSONArray itemsJson = json.optJSONArray("sheetItemsAmo");
        if (itemsJson != null) {
            item.sheetItems = new GoodsItem[itemsJson.length()];
            for (int i = 0; i < item.sheetItems.length; i++) {
                item.sheetItems[i] = GoodsItem.parseFromJson(itemsJson.getJSONObject(i));
            }
        }
        return item;
    }
}
