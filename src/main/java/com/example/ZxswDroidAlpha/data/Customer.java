package com.example.ZxswDroidAlpha.data;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer record that parse builds from a JSONObject. Text fields go through
 * JsonReader.optString with null as the fallback, and decimal fields go through optDecimal with
 * ONE or ZERO as the fallback. The boolean and int fields (isBeg, priceID, discountID, isCredit,
 * isLimit) use strict getters, so a missing key makes parse throw JSONException.
 */
public class Customer {
    public String customerId;
    public String customerName;
    public boolean isBeggar;

    public String regionId;
    public String regionName;

    public String classId;
    public String className;

    /**
     * These defaults matter only for instances built directly. parse always overwrites priceId,
     * discountId and limitEnabled with required values.
     */
    public int priceId = 1;
    public int discountId = 0;
    public BigDecimal discount = BigDecimal.ONE;

    public BigDecimal bonusTimes = BigDecimal.ONE;

    public boolean creditEnabled;
    public BigDecimal creditLimit = BigDecimal.ZERO;
    public boolean limitEnabled = true;

    public String birthday;
    public String sex;
    public String telephone;
    public String remark;

    public static Customer parse(JSONObject json) throws JSONException {
        Customer customer = new Customer();

        customer.customerId = JsonReader.optString(json, "custID", null);
        customer.customerName = JsonReader.optString(json, "custName", null);
        customer.isBeggar = json.getBoolean("isBeg");

        customer.regionId = JsonReader.optString(json, "regionID", null);
        customer.regionName = JsonReader.optString(json, "regionName", null);

        customer.classId = JsonReader.optString(json, "classID", null);
        customer.className = JsonReader.optString(json, "className", null);

        customer.priceId = json.getInt("priceID");
        customer.discountId = json.getInt("discountID");
        // ONE is passed as the fallback for discount and bonusTimes, and ZERO for credit, matching
        // the field defaults.
        customer.discount = JsonReader.optDecimal(json, "discount", BigDecimal.ONE);

        customer.bonusTimes = JsonReader.optDecimal(json, "bonusTimes", BigDecimal.ONE);

        customer.creditEnabled = json.getBoolean("isCredit");
        customer.creditLimit = JsonReader.optDecimal(json, "credit", BigDecimal.ZERO);
        // JSONObject.getBoolean also accepts the strings "true" and "false", ignoring case.
        customer.limitEnabled = json.getBoolean("isLimit");

        customer.birthday = JsonReader.optString(json, "birthday", null);
        customer.sex = JsonReader.optString(json, "sex", null);
        customer.telephone = JsonReader.optString(json, "tel", null);
        customer.remark = JsonReader.optString(json, "remark", null);

        return customer;
    }


}
