/*
 * Searches stores by keyword for FindFragment. buildRequest sends the keyword, plus sheetTitle and
 * custId when they are non-empty, as a GET to Find/Store. parseItems then maps each row of the
 * reply's "dt" table to a flat FindItem holding only a code and a name. The two filters are plain
 * public fields, so callers set them after getInstance and before a search runs.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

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

public class FindStoreFragment extends FindFragment {
    private static final String TAG = FindStoreFragment.class.getName();

    /**
     * Fragment.instantiate runs this constructor on every creation, including re-creation, so the
     * base-class mode and auto-select settings are always applied.
     */
    public FindStoreFragment() {
        super.setMode(1);
        super.setAutoSelect(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return "查找仓库";
    }

    public String sheetTitle;
    public String custId;

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        if (!TextUtils.isEmpty(sheetTitle))
            params.put("sheetTitle", sheetTitle);
        // The custId field is sent under the key custID.
        if (!TextUtils.isEmpty(custId))
            params.put("custID", custId);
        return HttpHelper.getRequest("Find/Store", params);
    }

    @Override
    protected List<FindItem> parseItems(JSONObject json) throws JSONException {
        DataTable dt = DataTable.parse(json.optJSONObject("dt"));
        ArrayList<FindItem> items = new ArrayList<FindItem>();

        for (Row row : dt.rows) {
            FindItem item = new FindItem();
            item.code = row.getString("StoreID");
            item.name = row.getString("StoreName");
            // hasChildren and level are not set here, so each entry keeps whatever FindItem starts
            // with.
            items.add(item);
        }
        return items;
    }

    public static FindStoreFragment getInstance(Context context) {
        return (FindStoreFragment) Fragment.instantiate(context, FindStoreFragment.class.getName());
    }
}
