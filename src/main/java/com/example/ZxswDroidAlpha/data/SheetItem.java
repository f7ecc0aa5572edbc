/*
 * One line of a sheet. populate fills an existing instance, so Goods can reuse it for its base
 * fields. Required keys use strict getters, while remark, unit and propCode fall back to null.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单据详情
 */
public class SheetItem {
    /**
     * 行号
     */
    public int itemId;
    /**
     * 货品ID
     */
    public String goodsId;
    public BigDecimal discount;
    public BigDecimal salePrice;
    public BigDecimal balanceQty;
    public BigDecimal balanceAmount;

    public String remark;

    public String goodsName;

    public String unit;

    public String propCode;

    public boolean isPropCoded() {
        // Only "1" means prop-coded; null or any other value gives false.
        return "1".equals(propCode);
    }

    public static SheetItem parse(JSONObject json) throws JSONException {
        SheetItem item = new SheetItem();
        populate(json, item);
        return item;
    }

    public static void populate(JSONObject json, SheetItem item) throws JSONException {
        // id, goodsID, discount, salPrice, balQua, balAmo and goodsName are all required, and a
        // failure leaves earlier fields already set. Because the amounts are parsed from strings,
        // their scale is kept: "12.50" stays at scale 2.
        item.itemId = json.getInt("id");

        item.goodsId = json.getString("goodsID");

        item.discount = new BigDecimal(json.getString("discount"));

        item.salePrice = new BigDecimal(json.getString("salPrice"));

        item.balanceQty = new BigDecimal(json.getString("balQua"));

        item.balanceAmount = new BigDecimal(json.getString("balAmo"));

        item.remark = JsonReader.optString(json, "remark", null);

        item.goodsName = json.getString("goodsName");

        item.unit = JsonReader.optString(json, "unit", null);

        item.propCode = JsonReader.optString(json, "propCode", null);
    }
}
