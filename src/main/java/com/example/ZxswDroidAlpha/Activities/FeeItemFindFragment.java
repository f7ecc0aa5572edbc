/*
 * Fee-item lookup on top of SearchFragment: the keyword goes to "Find/FeeItem", each row of the
 * returned "dt" table becomes a FeeItemEntry with FeeItemID as value, FeeItemName as text and the
 * fee type name alongside, and bindItemView then shows that type name in each list row's idText.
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
import com.example.ZxswDroidAlpha.Controls.ReportFindListItemView;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.Row;

public class FeeItemFindFragment extends SearchFragment {
    private final static String TAG = FeeItemFindFragment.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleLabel.setText("查询费用项");

        return view;
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("keyword", keyword);
        HttpUriRequest request = HttpHelper.getRequest("Find/FeeItem", map);
        return request;
    }

    @Override
    protected List<ResultItem> parseItems(JSONObject jsonObject) throws JSONException {
        DataTable dt = DataTable.parse(jsonObject.optJSONObject("dt"));
        List<ResultItem> list = new ArrayList<ResultItem>();
        for (Row row: dt.rows) {
            // The subclass is stored in the ResultItem list so bindItemView can later recover the
            // extra fee type name with an instanceof check.
            FeeItemEntry item = new FeeItemEntry();
            item.value = row.getString("FeeItemID");
            item.text = row.getString("FeeItemName");
            item.feeTypeName = row.getString("FeeTypeName");
            list.add(item);
        }
        return list;
    }

    /**
     * ResultItem plus the row's FeeTypeName, carried from parseItems to bindItemView.
     */
    private static class FeeItemEntry extends ResultItem {
        public String feeTypeName;
    }

    @Override
    protected void bindItemView(ReportFindListItemView itemView, ResultItem data) {
        // Items that are not FeeItemEntry are left as they are; the base bindItemView is not
        // called, so only idText is set here.
        if (data instanceof FeeItemEntry) {
            FeeItemEntry entry = (FeeItemEntry)data;
            itemView.idText.setText(entry.feeTypeName);
        }
    }
}
