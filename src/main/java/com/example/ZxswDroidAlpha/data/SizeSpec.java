/*
 * A size spec holding a numeric code and a display name, both required and read by populate.
 */
package com.example.ZxswDroidAlpha.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 尺码
 */
public class SizeSpec {
    /**
     * 码ID
     */
    public int sizeCode;
    /**
     * 尺码名称
     */
    public String sizeName;

    public static SizeSpec parse(JSONObject json) throws JSONException {
        SizeSpec spec = new SizeSpec();
        populate(json, spec);
        return spec;
    }

    public static void populate(JSONObject json, SizeSpec size) throws JSONException {
        // Goods.getSizeName looks sizes up by this code.
        size.sizeCode = json.getInt("cs");
        size.sizeName = json.getString("size");
    }
}
