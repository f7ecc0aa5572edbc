/*
 * Supplier search screen built on SearchFragment. It titles the screen, sends the typed keyword to
 * the Find/Supp endpoint and turns the returned table into result items, using the supplier id as
 * the value and its name as the text.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class SupplierSelectFragment extends SearchFragment {

    private static final String TAG = SupplierSelectFragment.class.getName();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, parent, savedInstanceState);
        titleLabel.setText("查询供应商");
        setMode(0);

        return root;
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        params.put("sheetTitle", "Rpt");
        return HttpHelper.getRequest("Find/Supp", params);
    }

    @Override
    protected List<ResultItem> parseItems(JSONObject jsonObject) throws JSONException {
        DataTable dt = DataTable.parse(jsonObject.optJSONObject("dt"));
        List<ResultItem> list = new ArrayList<ResultItem>();

        // One result per row of the dt table, in row order. SuppID becomes the value and SuppName
        // the displayed text.
        for (Row row : dt.rows) {
            ResultItem item = new ResultItem();
            item.value = row.getString("SuppID");
            item.text = row.getString("SuppName");
            list.add(item);
        }
        return list;
    }

}
