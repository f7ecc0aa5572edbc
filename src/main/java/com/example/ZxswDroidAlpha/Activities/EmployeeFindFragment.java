/*
 * Employee lookup dialog built on FindFragment in keyword list mode. It sends the typed keyword,
 * plus an optional sheet title and customer ID, to the Find/Employee endpoint and turns each
 * returned row into an ID/name item. Auto-select is on, so a search that returns exactly one
 * employee picks that employee and closes the dialog.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeFindFragment extends FindFragment {
    private static final String TAG = EmployeeFindFragment.class.getName();
    public String sheetTitle;
    public String custId;

    public EmployeeFindFragment() {
        // Mode 1 shows the keyword box and replaces the list on each search; the views are not
        // bound yet, so setMode only stores the flag here.
        super.setMode(1);
        super.setAutoSelect(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> para = new HashMap<String, String>();
        para.put("keyword", keyword);
        // Empty or null filters are left out of the query rather than sent as blank values.
        if (!TextUtils.isEmpty(sheetTitle))
            para.put("sheetTitle", sheetTitle);
        if (!TextUtils.isEmpty(custId))
            para.put("custID", custId);
        return HttpHelper.getRequest("Find/Employee", para);
    }

    @Override
    protected String getTitle() {
        return "查找操作员";
    }

    @Override
    protected List<FindItem> parseItems(JSONObject json) throws JSONException {
        DataTable dt = DataTable.parse(json.optJSONObject("dt"));
        List<FindItem> items = new ArrayList<FindItem>();
        for(Row row : dt.rows) {
            FindItem item = new FindItem();
            // Codes come from the EmpID column and names from EmpName, kept in the order the rows
            // arrive.
            item.code = row.getString("EmpID");
            item.name = row.getString("EmpName");
            items.add(item);
        }
        return items;
    }

    public static EmployeeFindFragment getInstance(Context context) {
        // Created through Fragment.instantiate with no arguments, so sheetTitle and custId must be
        // assigned on the returned instance before a search runs.
        return (EmployeeFindFragment)Fragment.instantiate(context, EmployeeFindFragment.class.getName());
    }

}
