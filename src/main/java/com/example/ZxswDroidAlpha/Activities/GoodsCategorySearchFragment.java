/*
 * Tree-mode search screen for goods classes, built the same way as the extended-class screen but
 * against GetGdsClassList.ashx. The expanded node's value goes out as rootID. The rows come back
 * as ResultItems that SearchFragment inserts under that node, or uses to rebuild the list when the
 * keyword is blank.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.data.SheetTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class GoodsCategorySearchFragment extends SearchFragment {
    private static final String TAG = GoodsCategorySearchFragment.class.getName();

    public GoodsCategorySearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleLabel.setText("查询商品类别");
        // Called after super.onCreateView so the views exist: tree mode hides the keyword field and
        // refreshes the list.
        setMode(2);

        return view;
    }

    /**
     * The keyword is the tapped node's value, or the trimmed keyword text for a top-level load. A
     * blank value makes applyResult clear the list before adding the reply.
     */
    @Override
    protected HttpUriRequest buildRequest(String keyword) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("rootID", keyword);
        return HttpHelper.getRequest("GetGdsClassList.ashx", params);
    }

    /**
     * Column 0 becomes the value returned in the selection, column 1 the shown name, and column 2,
     * parsed as an integer, marks the node expandable when non-zero. A row whose third column is
     * not a number makes parseInt throw out of this method.
     */
    @Override
    protected List<ResultItem> parseItems(JSONObject data) {
        SheetTable table = new SheetTable(data);
        List<ResultItem> list = new ArrayList<ResultItem>();

        int rowCount = table.getRowCount();
        if (rowCount > 0) {
            for (int i = 0; i < rowCount; i++) {
                String[] row = table.getRow(i);

                ResultItem item = new ResultItem();
                item.value = row[0];
                item.text = row[1];
                item.expandable = Integer.parseInt(row[2]) != 0;
                list.add(item);
            }
        }

        return list;
    }
}
