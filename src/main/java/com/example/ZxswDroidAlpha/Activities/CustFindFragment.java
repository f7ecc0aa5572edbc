/*
 * Customer lookup built on SearchFragment: the request to "Find/Cust" carries the keyword plus a
 * fixed sheetTitle of "Rpt", and each row of the returned "dt" table becomes a result item with
 * CustID as value and CustName as text.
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

public class CustFindFragment extends SearchFragment {
    private final static String TAG = CustFindFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleLabel.setText("查询客户");
        // Unlike the other find fragments here, this one also calls setMode(0) once the base view
        // exists.
        setMode(0);

        return view;
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("keyword", keyword);
        // sheetTitle is the same constant on every search, whatever the keyword.
        map.put("sheetTitle", "Rpt");
        HttpUriRequest request = HttpHelper.getRequest("Find/Cust", map);
        return request;
    }

    @Override
    protected List<ResultItem> parseItems(JSONObject jsonObject) throws JSONException {
        DataTable dt = DataTable.parse(jsonObject.optJSONObject("dt"));
        List<ResultItem> list = new ArrayList<ResultItem>();
        // One item per row in table order; no rows means an empty list.
        for (Row row: dt.rows) {
            ResultItem item = new ResultItem();
            item.value = row.getString("CustID");
            item.text = row.getString("CustName");
            list.add(item);
        }
        return list;
    }
}
