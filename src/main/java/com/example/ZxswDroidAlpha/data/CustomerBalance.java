/*
 * Holds three customer amounts parsed from decimal strings; populate fills an existing instance,
 * and parse wraps it with a new one.
 */
package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户余额
 */
public class CustomerBalance {
    /**
     * 本单金额
     */
    public BigDecimal sheetAmount;
    /**
     * 原有欠款
     */
    public BigDecimal arrears;
    /**
     * 预收款
     */
    public BigDecimal prepay;

    public static CustomerBalance parse(JSONObject json) throws JSONException {
        CustomerBalance balance = new CustomerBalance();
        populate(json, balance);
        return balance;
    }

    public static void populate(JSONObject json, CustomerBalance balance) throws JSONException {
        // All three keys are required: getString throws JSONException for a missing key, and the
        // BigDecimal constructor throws NumberFormatException for non-numeric text. Fields are set
        // in order, so a failure leaves the earlier ones already assigned.
        balance.sheetAmount = new BigDecimal(json.getString("sheetAmo"));

        balance.arrears = new BigDecimal(json.getString("custArrear"));

        balance.prepay = new BigDecimal(json.getString("custPrepay"));
    }
}
