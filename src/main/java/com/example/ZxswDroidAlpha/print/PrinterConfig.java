/*
 * Holds one printer's type, name, address and text charset, and converts it to and from JSON.
 * Missing JSON keys fall back to defaults: type 0, null name and address, and charset gb2312.
 */
package com.example.ZxswDroidAlpha.print;

import com.example.ZxswDroidAlpha.data.JsonReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PrinterConfig {
    public static final int PRINTER_WIFI = 1;
    public static final int PRINTER_BLUETOOTH = 2;

    public String charset = "gb2312";

    public int printerType;
    public String printerName;
    public String deviceIdentify;//Wi-Fi打印机为IP:Port

    public JSONObject toJsonObj() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("printerType", printerType);
        // The address is stored under the key "deviceID", not under the field name.
        obj.put("deviceID", deviceIdentify);
        obj.put("name", printerName);
        obj.put("charset", charset);
        return obj;
    }

    /**
     * The text must parse to a JSON object; otherwise the cast throws ClassCastException.
     */
    public static PrinterConfig fromJson(String json) throws JSONException {
        return fromJson((JSONObject) new JSONTokener(json).nextValue());
    }

    public static PrinterConfig fromJson(JSONObject obj) throws JSONException {
        PrinterConfig cfg = new PrinterConfig();
        // An absent type reads as 0, which matches neither printer constant, so createConnection
        // rejects it.
        cfg.printerType = JsonReader.optInt(obj, "printerType", 0);
        cfg.deviceIdentify = JsonReader.optString(obj, "deviceID", null);
        cfg.printerName = JsonReader.optString(obj, "name", null);
        cfg.charset = JsonReader.optString(obj, "charset", "gb2312");
        return cfg;
    }
}
