package com.example.ZxswDroidAlpha.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个颜色（或尺码）下各尺码的数量
 */
public class ColorSizeItem {
    public String colorOrSize;
    public SizeQuantity[] quantities;

    /**
     * 序列化为 {colorOrSize: ..., cs: [{cs: ..., qua: ...}, ...]}
     */
    public JSONObject toJson() throws JSONException {
        // Produces the same shape fillFromJson reads, so a parsed item can be written back. An item
        // read without "cs" (quantities null) is written with an empty one.
        JSONObject json = new JSONObject();
        json.put("colorOrSize", colorOrSize);

        JSONArray csArray = new JSONArray();
        for (SizeQuantity sq : quantities == null ? new SizeQuantity[0] : quantities) {
            JSONObject item = new JSONObject();
            item.put("cs", sq.sizeId);
            // Quantity is sent as a double, so a value with more digits than a double holds is
            // rounded.
            item.put("qua", sq.quantity.doubleValue());
            csArray.put(item);
        }
        json.put("cs", csArray);

        return json;
    }

    public static ColorSizeItem parseFromJson(JSONObject json) throws JSONException {
        ColorSizeItem item = new ColorSizeItem();
        fillFromJson(json, item);
        return item;
    }

    public static void fillFromJson(JSONObject json, ColorSizeItem item) throws JSONException {
        // colorOrSize is required. A missing "cs" array leaves quantities null.
        item.colorOrSize = json.getString("colorOrSize");
        JSONArray csArray = json.optJSONArray("cs");
        if (csArray != null) {
            item.quantities = new SizeQuantity[csArray.length()];
            for (int i = 0; i < item.quantities.length; i++) {
                JSONObject quantityJson = csArray.getJSONObject(i);
                item.quantities[i] = SizeQuantity.parseFromJson(quantityJson);
            }
        }
    }

}
