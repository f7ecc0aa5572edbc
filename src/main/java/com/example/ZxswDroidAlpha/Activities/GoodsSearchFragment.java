/*
 * Multi-select goods search. The keyword text is sent to GetGdsList.ashx with a fixed sheetTitle
 * of Rpt and an optional propCode taken from the fragment arguments. Each returned row becomes a
 * flat ResultItem of value and name that the user can check, select all or invert before
 * confirming.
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

public class GoodsSearchFragment extends SearchFragment {
    private static final String TAG = GoodsSearchFragment.class.getName();

    public GoodsSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        titleLabel.setText("查询商品");
        // Called after super.onCreateView so the views exist when the mode is applied and the list
        // refreshed.
        setMode(1);

        return view;
    }

    @Override
    protected HttpUriRequest buildRequest(String keyword) {

        // Read on every request, so arguments changed between searches take effect on the next
        // query.
        Integer propCode = getPropCode();

        Map<String, String> params = new HashMap<String, String>();
        params.put("keyword", keyword);
        params.put("sheetTitle", "Rpt");

        // The propCode parameter is left out entirely when no argument was given, rather than sent
        // as 0.
        if (propCode != null) {
            params.put("propCode", Integer.toString(propCode));
        }

        return HttpHelper.getRequest("GetGdsList.ashx", params);
    }

    /**
     * Returns null when there are no arguments or no propCode key. The containsKey check is what
     * tells "absent" apart from a stored 0, since Bundle.getInt returns 0 for a missing key.
     */
    private Integer getPropCode() {
        Integer ret = null;

        Bundle args = getArguments();
        if (args != null && args.containsKey("propCode")){
            ret = args.getInt("propCode");
        }

        return ret;
    }


    /**
     * Only columns 0 (value) and 1 (shown text) are used. Expandable stays false, which does not
     * matter because multi-select rows have no expand button.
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
                list.add(item);
            }
        }

        return list;
    }
}
