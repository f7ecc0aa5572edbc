/*
 * Multi-select warehouse search. The keyword text and a sheetTitle argument, with "rpt" as the
 * alternative, are sent to Find/Store. Rows of the returned "dt" table become ResultItems keyed by
 * StoreID and labelled by StoreName, which the base SearchFragment shows as checkable rows.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.Row;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSearchFragment extends SearchFragment {
    private static final String TAG = StoreSearchFragment.class.getName();

    public StoreSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleLabel.setText("查询仓库");
        // Called after super.onCreateView so the views exist when the mode is applied and the list
        // refreshed.
        setMode(1);

        return view;
    }



    @Override
    protected HttpUriRequest buildRequest(String keyword) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        // getSheetTitle returns null when no argument is set. That result passes through
        // FormatUtil.valueOrDefault with "rpt" as the alternative.
        params.put("sheetTitle", FormatUtil.valueOrDefault(getSheetTitle(), "rpt"));

        return HttpHelper.getRequest("Find/Store", params);
    }

    /**
     * Null when there are no arguments or no sheetTitle key; the argument is read again on every
     * request.
     */
    private String getSheetTitle() {
        String ret = null;

        Bundle args = getArguments();
        if (args != null && args.containsKey("sheetTitle")){
            ret = args.getString("sheetTitle");
        }

        return ret;
    }


    /**
     * Unlike the sheet-based screens, columns are read by name from the "dt" object's rows.
     * optJSONObject gives null rather than throwing when "dt" is missing.
     */
    @Override
    protected List<ResultItem> parseItems(JSONObject data) throws JSONException {
        DataTable table = DataTable.parse(data.optJSONObject("dt"));
        List<ResultItem> list = new ArrayList<ResultItem>();

        for (Row row : table.rows){
            ResultItem item = new ResultItem();
            item.value = row.getString("StoreID");
            item.text = row.getString("StoreName");
            list.add(item);
        }

        return list;
    }
}
