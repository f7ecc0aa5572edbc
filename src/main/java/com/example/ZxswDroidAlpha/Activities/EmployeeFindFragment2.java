/*
 * Handler (employee) lookup on top of SearchFragment: it sends the keyword to "Find/Employee" and
 * turns each row of the reply's "dt" table into a result item with EmpID as value and EmpName as
 * text.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.Row;

public class EmployeeFindFragment2 extends SearchFragment {
    private final static String TAG = EmployeeFindFragment2.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleLabel.setText("查询经手人");

        return view;
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> map = new HashMap<String, String>();
        // Only the keyword is sent; no other filter is added.
        map.put("keyword", keyword);
        HttpUriRequest request = HttpHelper.getRequest("Find/Employee", map);
        return request;
    }

    @Override
    protected List<ResultItem> parseItems(JSONObject jsonObject) throws JSONException {
        // optJSONObject returns null instead of throwing for a missing "dt", leaving that case to
        // DataTable.parse.
        DataTable dt = DataTable.parse(jsonObject.optJSONObject("dt"));
        List<ResultItem> list = new ArrayList<ResultItem>();
        // The list mirrors the rows in order; zero rows gives an empty list.
        for (Row row: dt.rows) {
            ResultItem item = new ResultItem();
            item.value = row.getString("EmpID");
            item.text = row.getString("EmpName");
            list.add(item);
        }
        return list;
    }
}
