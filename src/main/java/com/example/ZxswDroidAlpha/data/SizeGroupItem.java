/*
 * Represents a goods row of a sheet for one color or size within a size group. It is parsed from
 * the same keys as a goods row, plus sizeGrpID, colorOrSize and the per-size cs array.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单据明细中的一行（按颜色或尺码），带各尺码的数量
 */
public class SizeGroupItem extends GoodsItem {
    public int sizeGrpId;
    public String colorOrSize;
    public SizeQuantity[] quantities;
    /**
     * Returns the first entry with the size ID, and ZERO when there are no quantities or no match.
     */
    public BigDecimal getQuantity(int sizeId) {
        if (quantities == null) {
            return BigDecimal.ZERO;
        }
        for (SizeQuantity sizeQuantity : quantities) {
            if (sizeQuantity.sizeId == sizeId) {
                return sizeQuantity.quantity;
            }
        }
        return BigDecimal.ZERO;
    }
    //rowIndex，在明细中是第几行
    public int rowIndex;

    public static SizeGroupItem parseFromJson(JSONObject json) throws JSONException {
        SizeGroupItem item = new SizeGroupItem();
        fillFromJson(json, item);
        return item;
    }

    public static void fillFromJson(JSONObject json, SizeGroupItem item) throws JSONException {
        GoodsItem.fillFromJson(json, item);
        // sizeGrpID and colorOrSize are required. A missing cs array leaves quantities null, which
        // getQuantity treats as all zero.
        item.sizeGrpId = json.getInt("sizeGrpID");
        item.colorOrSize = json.getString("colorOrSize");

        JSONArray quantitiesJson = json.optJSONArray("cs");
        if (quantitiesJson != null) {
            item.quantities = new SizeQuantity[quantitiesJson.length()];
            for (int i = 0; i < item.quantities.length; i++) {
                JSONObject quantityJson = quantitiesJson.getJSONObject(i);
                item.quantities[i] = SizeQuantity.parseFromJson(quantityJson);
            }
        }
    }
}
