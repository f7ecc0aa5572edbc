/*
 * Holds the quantity for one size code, read from the keys cs and qua.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某个尺码的数量
 */
public class SizeQuantity {
    public int sizeId;
    public BigDecimal quantity;

    public static SizeQuantity parseFromJson(JSONObject json) throws JSONException {
        SizeQuantity item = new SizeQuantity();
        fillFromJson(json, item);
        return item;
    }

    public static void fillFromJson(JSONObject json, SizeQuantity item) throws JSONException {
        item.sizeId = json.getInt("cs");
        // Parses qua from its text form, so a non-numeric value throws NumberFormatException.
        item.quantity = new BigDecimal(json.getString("qua"));
    }
}
