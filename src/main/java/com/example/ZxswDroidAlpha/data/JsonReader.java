/*
 * Reads optional values from an org.json object, treating an absent key and a JSON null alike as
 * missing and returning the caller's default.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonReader 是工具类，
 * 用于 从 JSONObject 中取出 数据
 */
public class JsonReader {
    public static String optString(JSONObject json, String key, String defaultValue) throws JSONException {
        return (json.has(key) && !json.isNull(key)) ? json.getString(key) : defaultValue;
    }

    public static int optInt(JSONObject json, String key, int defaultValue) throws JSONException {
        return (json.has(key) && !json.isNull(key)) ? json.getInt(key) : defaultValue;
    }

    /**
     * Builds the decimal from the value's text, so a non-numeric string throws
     * NumberFormatException rather than using the default.
     */
    public static BigDecimal optDecimal(JSONObject json, String key, BigDecimal defaultValue) throws JSONException {
        return (json.has(key) && !json.isNull(key)) ? new BigDecimal(json.getString(key)) : defaultValue;
    }
}
