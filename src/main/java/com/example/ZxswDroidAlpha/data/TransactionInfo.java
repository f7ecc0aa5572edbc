/*
 * A transaction record whose ten text fields are parsed with an empty string as the fallback,
 * unlike the other parsers in this package, which fall back to null. Callers can test these fields
 * for emptiness but should not assume they are non-null.
 */
package com.example.ZxswDroidAlpha.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交易信息
 */
public class TransactionInfo {
    public String storeId;
    public String storeName;
    public String passBy;
    public String passByName;
    public String transType;
    public String transName;
    public String custId;
    public String custName;
    public String accId;
    public String accName;

    public static TransactionInfo parse(JSONObject json) throws JSONException {
        TransactionInfo ret = new TransactionInfo();

        ret.storeId = JsonReader.optString(json, "storeID", "");
        ret.storeName = JsonReader.optString(json, "storeName", "");

        ret.passBy = JsonReader.optString(json, "passBy", "");
        ret.passByName = JsonReader.optString(json, "passByName", "");

        ret.transType = JsonReader.optString(json, "transType", "");
        ret.transName = JsonReader.optString(json, "transName", "");

        ret.custId = JsonReader.optString(json, "custID", "");
        ret.custName = JsonReader.optString(json, "custName", "");

        ret.accId = JsonReader.optString(json, "accID", "");
        ret.accName = JsonReader.optString(json, "accName", "");

        return ret;
    }
}
