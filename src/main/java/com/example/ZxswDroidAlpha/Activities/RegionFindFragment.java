/*
 * Region picker that browses a tree. It opens with an automatic search, and each expand button
 * asks Find/Region for the children of that region code. FindFragment then inserts those children
 * under the parent row. Mode 2 hides the keyword box, and auto-select is off, so the user picks a
 * row by tapping it.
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

public class RegionFindFragment extends FindFragment {
    private static final String TAG = RegionFindFragment.class.getName();
    public String sheetTitle;

    public RegionFindFragment() {
        // Mode 2 alone turns on tree merging and tree rows.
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
        return "查找地区";
    }

    @Override
    protected HttpUriRequest buildRequest(String parent) {
        Map<String, String> para = new HashMap<String, String>();
        // FindFragment's keyword arrives as the parent code. The first automatic search sends the
        // hidden box's text, which is empty unless setKeyword filled it, to get the top level.
        para.put("parent", parent);
        if (!TextUtils.isEmpty(sheetTitle))
            para.put("sheetTitle", sheetTitle);
        return HttpHelper.getRequest("Find/Region", para);
    }

    @Override
    protected List<FindItem> parseItems(JSONObject json) throws JSONException {
        DataTable dt = DataTable.parse(json.optJSONObject("dt"));
        List<FindItem> items = new ArrayList<FindItem>();
        for (Row row : dt.rows) {
            FindItem item = new FindItem();
            item.code = row.getString("RegionID");
            item.name = row.getString("RegionName");
            // hasChild decides whether the row shows an expand button.
            item.hasChildren = row.getInt("hasChild") != 0;
            // Each tree level adds four characters to the region code
            item.level = item.code.length() / 4 - 1;
            items.add(item);
        }
        return items;
    }

    public static RegionFindFragment getInstance(Context context) {
        // Instantiated without arguments; assign sheetTitle on the result before showing it.
        return (RegionFindFragment) Fragment.instantiate(context, RegionFindFragment.class.getName());
    }
}
