/*
 * Plugs the region lookup into SearchFragment's shared screen. onCreateView only relabels the
 * inherited view and switches its mode. buildRequest sends the keyword as the parent of a
 * Find/Region query, and parseItems turns the reply's "dt" table into result rows. MenuActivity
 * opens it for its region filter.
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

/**
 * Tree-mode search against Find/Region. Each expand loads the children of one region.
 */
public class RegionSearchFragment extends SearchFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited view is built first, and the title and mode below are applied to it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleLabel.setText("查询地区");
        setMode(2);

        return view;
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> params = new HashMap<String, String>();
        // An empty keyword asks for the root regions; a region code asks for that region's children.
        params.put("parent", keyword);
        return HttpHelper.getRequest("Find/Region", params);
    }

    @Override
    protected List<ResultItem> parseItems(JSONObject data) throws JSONException {
        DataTable dt = DataTable.parse(data.optJSONObject("dt"));
        List<ResultItem> list = new ArrayList<ResultItem>();
        // One ResultItem is made per row, in the table's order, so an empty table gives an empty
        // list.
        for (Row row : dt.rows) {
            ResultItem item = new ResultItem();
            item.value = row.getString("RegionID");
            item.text = row.getString("RegionName");
            // Any non-zero hasChild counts as having children, not only 1.
            item.expandable = row.getInt("hasChild") != 0;
            list.add(item);
        }
        return list;
    }
}
