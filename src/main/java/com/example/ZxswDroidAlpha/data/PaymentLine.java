/*
 * Holds one payment entry and writes it as a JSON object under the keys accTypeID, accID, payAmo
 * and remark.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 付款明细内容
 */
public class PaymentLine {
    public String accTypeId;
    public String accId;
    public BigDecimal payAmount;
    public String remark;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("accTypeID", accTypeId);
        json.put("accID", accId);
        json.put("payAmo", payAmount);
        json.put("remark", remark);
        return json;
    }
}
