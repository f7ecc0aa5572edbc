/*
 * Lists business types as a tree in a search screen built on FindFragment. The base class asks
 * buildRequest for a GET to Find/SheetType for a given parent code, then passes the JSON reply to
 * parseItems, which turns each row of the "dt" table into a FindItem. The optional sheetTitle
 * field narrows the query and has to be set before a request is built.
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

public class FindSheetTypeFragment extends FindFragment {
    private static final String TAG = FindSheetTypeFragment.class.getName();

    /**
     * Fragment.instantiate calls this no-argument constructor, so these base-class settings are
     * applied on every creation, including re-creation.
     */
    public FindSheetTypeFragment() {
        super.setMode(2);
        super.setAutoSearch(true);
        super.setAutoSelect(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return "查找业务类型";
    }

    public String sheetTitle;

    @Override
    protected HttpUriRequest buildRequest(String parent) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("parent", parent);
        // A null or empty title leaves the parameter out rather than sending an empty value.
        if (!TextUtils.isEmpty(sheetTitle))
            params.put("sheetTitle", sheetTitle);
        return HttpHelper.getRequest("Find/SheetType", params);
    }

    @Override
    protected List<FindItem> parseItems(JSONObject json) throws JSONException {
        DataTable dt = DataTable.parse(json.optJSONObject("dt"));
        ArrayList<FindItem> items = new ArrayList<FindItem>();

        for (Row row : dt.rows) {
            FindItem item = new FindItem();
            item.code = row.getString("ClassID");
            item.name = row.getString("TransName");
            // Any non-zero hasChild value marks the entry as expandable.
            item.hasChildren = row.getInt("hasChild") != 0;
            // Depth comes from code length at two characters per level: "01" gives 0 and "0102"
            // gives 1, and integer division rounds an odd length down.
            item.level = item.code.length()/2 - 1;
            items.add(item);
        }
        return items;
    }

    public static FindSheetTypeFragment getInstance(Context context) {
        return (FindSheetTypeFragment) Fragment.instantiate(context, FindSheetTypeFragment.class.getName());
    }
}
