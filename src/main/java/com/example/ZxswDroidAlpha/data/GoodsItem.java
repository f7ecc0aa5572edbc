/*
 * Holds one goods row read from JSON. fillFromJson is shared with subclasses, which call it before
 * reading their own keys.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品
 */
public class GoodsItem {
    public int goodsRowId;
    public String goodsId;
    public BigDecimal discount;
    public BigDecimal salPrice;
    public BigDecimal balQua;
    public BigDecimal balAmo;
    public String remark;
    public int redBlue;
    public String goodsName;
    public String unit;
    public String propCode;

    /**
     * True only for the exact string "1"; a null code gives false.
     */
    public boolean isPropCoded() {
        return "1".equals(propCode);
    }

    public static GoodsItem parseFromJson(JSONObject json) throws JSONException {
        GoodsItem item = new GoodsItem();
        fillFromJson(json, item);
        return item;
    }

    /**
     * The keys id, goodsID, redBlue and goodsName are required and throw JSONException when
     * absent. Decimal amounts fall back to ZERO, and text fields fall back to null when missing or
     * JSON null.
     */
    public static void fillFromJson(JSONObject json, GoodsItem goodsItem) throws JSONException {
        goodsItem.goodsRowId = json.getInt("id");
        goodsItem.goodsId = json.getString("goodsID");
        goodsItem.discount = JsonReader.optDecimal(json, "discount", BigDecimal.ZERO);
        goodsItem.salPrice = JsonReader.optDecimal(json, "salPrice", BigDecimal.ZERO);
        goodsItem.balQua = JsonReader.optDecimal(json, "balQua", BigDecimal.ZERO);
        goodsItem.balAmo = JsonReader.optDecimal(json, "balAmo", BigDecimal.ZERO);
        goodsItem.remark = JsonReader.optString(json, "remark", null);
        goodsItem.redBlue = json.getInt("redBlue");
        goodsItem.goodsName = json.getString("goodsName");
        goodsItem.unit = JsonReader.optString(json, "unit", null);
        goodsItem.propCode = JsonReader.optString(json, "propCode", null);
    }
}
