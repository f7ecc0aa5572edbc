/*
 * Parses a sheet's header fields, its detail rows and its size specs grouped by group number from
 * one JSON object. Text fields default to null and most amounts to ZERO, and each row records its
 * position in rowIndex. Size specs are stored in a sparse array keyed by the integer value of each
 * goodsSizes key.
 */
package com.example.ZxswDroidAlpha.data;

import android.support.v4.util.SparseArrayCompat;

import java.math.BigDecimal;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单据详情，含明细行和尺码分组
 */
public class SheetDetail {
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
    public SizeGroupItem[] items;
    public SparseArrayCompat<SizeSpec[]> goodsSizesByGroup; // key: 组号

    public static SheetDetail parseFromJson(JSONObject json) throws JSONException {
        SheetDetail detail = new SheetDetail();
        detail.sheetId = JsonReader.optString(json, "sheetID", null);
        detail.redSheetId = JsonReader.optString(json, "redSheetID", null);
        detail.custId = JsonReader.optString(json, "custID", null);
        detail.storeId = JsonReader.optString(json, "storeID", null);
        detail.sheetType = JsonReader.optString(json, "sheetType", null);
        detail.passBy = JsonReader.optString(json, "passBy", null);
        detail.sheetState = JsonReader.optString(json, "sheetState", null);
        detail.passDate = JsonReader.optString(json, "passDate", null);
        detail.passDateTime = JsonReader.optString(json, "passDateTime", null);
        detail.remark = JsonReader.optString(json, "remark", null);
        // Unlike the amounts below, balQua and balAmo have no default: a missing or null key
        // passes null to the BigDecimal constructor, and parsing fails with an exception.
        detail.balQua = new BigDecimal(JsonReader.optString(json, "balQua", null));
        detail.balAmo = new BigDecimal(JsonReader.optString(json, "balAmo", null));
        // redBlue and isRef are required keys and throw JSONException when absent.
        detail.redBlue = json.getInt("redBlue");
        detail.isRef = json.getBoolean("isRef");
        detail.audit = JsonReader.optString(json, "audit", null);
        detail.custName = JsonReader.optString(json, "custName", null);
        detail.storeName = JsonReader.optString(json, "storeName", null);
        detail.sheetTypeName = JsonReader.optString(json, "sheetTypeName", null);
        detail.passByName = JsonReader.optString(json, "passByName", null);
        detail.payed = JsonReader.optDecimal(json, "payed", BigDecimal.ZERO);
        detail.unPay = JsonReader.optDecimal(json, "unPay", BigDecimal.ZERO);
        detail.lastArrear = JsonReader.optDecimal(json, "lastArrear", BigDecimal.ZERO);
        detail.custAmo = JsonReader.optDecimal(json, "custAmo", BigDecimal.ZERO);

        // 明细行
        JSONArray itemsJson = json.optJSONArray("sheetItems");
        // Without sheetItems the rows stay null rather than empty.
        if (itemsJson != null) {
            detail.items = new SizeGroupItem[itemsJson.length()];
            for (int i = 0; i < detail.items.length; i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                detail.items[i] = SizeGroupItem.parseFromJson(itemJson);
                // Records each row's position in the array; for example, the third object gets
                // rowIndex 2.
                detail.items[i].rowIndex = i;
            }
        }

        // 尺码分组
        JSONObject goodsSizesJson = json.optJSONObject("goodsSizes");
        // Without goodsSizes the map stays null.
        if (goodsSizesJson != null) {
            detail.goodsSizesByGroup = new SparseArrayCompat<>();
            Iterator<String> keys = goodsSizesJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key whose value is not an array is skipped.
                JSONArray sizeArray = goodsSizesJson.optJSONArray(key);
                if (sizeArray != null) {
                    SizeSpec[] sizes = new SizeSpec[sizeArray.length()];
                    for (int i = 0; i < sizes.length; i++) {
                        sizes[i] = SizeSpec.parse(sizeArray.getJSONObject(i));
                    }
                    // Each key must be the text of an integer, so "3" maps to group 3; a
                    // non-numeric key throws NumberFormatException.
                    detail.goodsSizesByGroup.put(Integer.parseInt(key), sizes);
                }
            }
        }

        return detail;
    }
}
