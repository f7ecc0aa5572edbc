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

    public static SizeQuantity parseFromJson(JSONObject goodsJson) throws JSONException {
        SizeQuantity rv = new SizeQuantity();
        fillFromJson(goodsJson, rv);
        return rv;
    }

    public static void fillFromJson(JSONObject json, SizeQuantity qual) throws JSONException {
        // Both "cs" and "qua" are required. qua is read as text so BigDecimal keeps its exact
        // decimal digits.
        qual.sizeId = json.getInt("cs");
        qual.quantity = new BigDecimal(json.getString("qua"));
    }
}
