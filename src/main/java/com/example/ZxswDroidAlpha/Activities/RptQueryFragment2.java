/*
 * Report query form: it keeps a date range, a query-way choice, a sort choice, a summary/detail
 * radio group and five optional filter selections, and sends them all as GET parameters to
 * "SelRpt.ashx" through runRequest. Each filter button opens a find fragment through
 * RptActivity.showFind with request codes 1 to 5, and onFindResult uses the same codes to store
 * the returned value in the matching field and relabel its button. Each clear button nulls one
 * filter. The query and detail buttons both go through sendQuery and differ only in queryState, 0
 * or 1.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.util.FormatUtil;

public class RptQueryFragment2 extends BaseRptFragment {
    private final static String TAG = RptQueryFragment2.class.getName();

    Button startDateButton;
    Button endDateButton;
    Button queryWayButton;
    Button orderByButton;
    Button storeButton;
    Button storeClearButton;
    Button custButton;
    Button custClearButton;
    Button goodsButton;
    Button goodsClearButton;
    Button gdsClassButton;
    Button gdsClassClearButton;
    Button gdsClassExButton;
    Button gdsClassExClearButton;
    RadioGroup hzOrMxGroup;
    Button queryButton;
    Button queryDetailButton;

    /**
     * Both dates are reset to the current moment on every onCreateView, so earlier picks do not
     * survive view recreation; only their calendar day is ever sent.
     */
    Date startDate;
    Date endDate;

    /**
     * Built in onCreateView before bindViews, because bindChoice receives them there; their
     * getIndex() values are sent as "type" and "order".
     */
    ServerChoice queryWayOptions;
    ServerChoice orderByOptions;

    /**
     * Filter values as returned under "selectedValue" by the find fragments; null means no filter,
     * which holds until a find result arrives and again after the matching clear button.
     */
    String selectedStores;
    String selectedCustomers;
    String selectedGoods;
    String selectedGdsClasses;
    String selectedGdsClassExs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createView");
        View view = inflater.inflate(R.layout.fragment_rpt_ex, container, false);

        startDate = new Date();
        endDate = new Date();

        // sendQuery sends only queryWayOptions.getIndex() as "type", never a label text.
        queryWayOptions = new ServerChoice(0, new String[]{
                "按商品-库存方式",
                "按仓库方式",
                "按客户方式",
                "按商品类别方式",
                "按人员方式",
                "按扩展类别方式",
                "按销售价方式",
                "按出货类型方式",
                "按日期汇总方式"
        }, "查询方式");

        // The first argument is 4, the position of the fifth and last label, whereas the query way
        // passes 0; getIndex() of this choice is later sent as "order".
        orderByOptions = new ServerChoice(4, new String[]{
                "数量↑",
                "数量↓",
                "金额↑",
                "金额↓",
                "默认排序"
        }, "排序方式");

        // Runs last because it hands startDate, endDate and both choices to the bind helpers, so
        // they must already exist.
        bindViews(view);

        return view;
    }

    private void bindViews(View view) {
        // Every id must exist in fragment_rpt_ex; findViewById returns null for a missing one, and
        // the setOnClickListener calls below would then throw NullPointerException.
        startDateButton = (Button) view.findViewById(R.id.btn_dtstart);
        endDateButton = (Button) view.findViewById(R.id.btn_dtend);
        queryWayButton = (Button) view.findViewById(R.id.btn_query_way);
        orderByButton = (Button) view.findViewById(R.id.btn_orderby_way);
        storeButton = (Button) view.findViewById(R.id.btn_store);
        storeClearButton = (Button) view.findViewById(R.id.btn_store_clear);
        custButton = (Button) view.findViewById(R.id.btn_cust);
        custClearButton = (Button) view.findViewById(R.id.btn_cust_clear);
        goodsButton = (Button) view.findViewById(R.id.btn_goods);
        goodsClearButton = (Button) view.findViewById(R.id.btn_goods_clear);
        gdsClassButton = (Button) view.findViewById(R.id.btn_gdsclass);
        gdsClassClearButton = (Button) view.findViewById(R.id.btn_gdsclass_clear);
        gdsClassExButton = (Button) view.findViewById(R.id.btn_gdsclassext);
        gdsClassExClearButton = (Button) view.findViewById(R.id.btn_gdsclassext_clear);
        hzOrMxGroup = (RadioGroup) view.findViewById(R.id.rdogrp_hzormx);
        queryButton = (Button) view.findViewById(R.id.btn_query);
        queryDetailButton = (Button) view.findViewById(R.id.btn_query_detail);

        // bindDate and bindChoice come from BaseRptFragment; the date buttons get their own
        // listeners so a picked date is written back into startDate or endDate.
        bindDate(startDateButton, startDate, startDateListener);
        bindDate(endDateButton, endDate, endDateListener);
        bindChoice(queryWayButton, queryWayOptions);
        bindChoice(orderByButton, orderByOptions);

        // Each filter has an open button and a clear button; the listener fields are created with
        // the instance, so they are non-null by the time this runs.
        storeButton.setOnClickListener(storeListener);
        storeClearButton.setOnClickListener(storeClearListener);
        custButton.setOnClickListener(custListener);
        custClearButton.setOnClickListener(custClearListener);
        goodsButton.setOnClickListener(goodsListener);
        goodsClearButton.setOnClickListener(goodsClearListener);
        gdsClassButton.setOnClickListener(gdsClassListener);
        gdsClassClearButton.setOnClickListener(gdsClassClearListener);
        gdsClassExButton.setOnClickListener(gdsClassExListener);
        gdsClassExClearButton.setOnClickListener(gdsClassExClearListener);
        queryButton.setOnClickListener(queryListener);
        queryDetailButton.setOnClickListener(queryDetailListener);
    }

    // 1 for detail (mx), 0 for summary
    private int getSelectedHzOrMx() {
        // Any checked id other than rdo_mx, including -1 when nothing is checked, leaves the
        // default 0.
        int selected = 0;
        switch (hzOrMxGroup.getCheckedRadioButtonId()) {
            case R.id.rdo_mx:
                selected = 1;
                break;
        }
        return selected;
    }

    private void sendQuery(boolean queryState) {
        Map<String, String> map = new HashMap<String, String>();
        // Only the calendar day of each date is sent, formatted yyyy-MM-dd; nothing here checks
        // that date0 is on or before date1.
        map.put("date0", FormatUtil.formatDate(startDate, "yyyy-MM-dd"));
        map.put("date1", FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
        map.put("type", Integer.toString(queryWayOptions.getIndex()));
        map.put("order", Integer.toString(orderByOptions.getIndex()));
        // queryState comes from the button pressed, 1 for detail and 0 for plain query, and is
        // separate from hzOrMx, which comes from the radio group.
        map.put("queryState", Integer.toString(queryState ? 1 : 0));
        // Unset filters are still null here and go through FormatUtil.toParamValue like set ones;
        // custID carries the customer value returned for request code 2.
        map.put("storeLst", FormatUtil.toParamValue(selectedStores));
        map.put("custID", FormatUtil.toParamValue(selectedCustomers));
        map.put("gdsLst", FormatUtil.toParamValue(selectedGoods));
        map.put("gdsClassLst", FormatUtil.toParamValue(selectedGdsClasses));
        map.put("gdsClassExLst", FormatUtil.toParamValue(selectedGdsClassExs));
        map.put("hzOrMx", Integer.toString(getSelectedHzOrMx()));

        // The finished request is handed to runRequest, inherited from BaseRptFragment.
        HttpUriRequest request = HttpHelper.getRequest("SelRpt.ashx", map);

        runRequest(request);
    }

    private View.OnClickListener startDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The picker opens at the current startDate; cancelling passes a null callback, so the
            // field and the label keep their old values.
            DialogHelper.showDatePickerDialog(getActivity(), "开始日期", startDate, "确定",
                    new DialogHelper.DateCallback() {
                @Override
                public void onDatePicked(DialogInterface dialog, java.util.Date date, int which) {
                    // Field and label are updated together so the next query matches what the
                    // button shows.
                    startDate = date;
                    startDateButton.setText(FormatUtil.formatDate(startDate, "yyyy-MM-dd"));
                }
            }, "取消", null);
        }
    };

    private View.OnClickListener endDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same flow as the start date, but for endDate and its button.
            DialogHelper.showDatePickerDialog(getActivity(), "结束日期", endDate, "确定",
                    new DialogHelper.DateCallback() {
                @Override
                public void onDatePicked(DialogInterface dialog, java.util.Date date, int which) {
                    endDate = date;
                    endDateButton.setText(FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
                }
            }, "取消", null);
        }
    };

    private View.OnClickListener storeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When getRptActivity returns null the click does nothing; request code 1 routes the
            // result back to the stores case of onFindResult.
            RptActivity parent = getRptActivity();
            if (parent != null) {
                parent.showFind(RptQueryFragment2.this, 1, StoreSearchFragment.class.getName());
            }
        }
    };

    private View.OnClickListener storeClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing nulls the value that sendQuery reads and passes null to setSelectedText to
            // reset the label.
            selectedStores = null;
            setSelectedText(storeButton, null);
        }
    };

    private View.OnClickListener custListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RptActivity parent = getRptActivity();
            if (parent != null) {
                // Code 2 picks customers; its result comes back as a single text, unlike the other
                // filters.
                parent.showFind(RptQueryFragment2.this, 2, CustFindFragment.class.getName());
            }
        }
    };

    private View.OnClickListener custClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After this, sendQuery passes a null customer to FormatUtil.toParamValue for
            // "custID".
            selectedCustomers = null;
            setSelectedText(custButton, null);
        }
    };

    private View.OnClickListener goodsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RptActivity parent = getRptActivity();
            if (parent != null) {
                // Code 3 routes the result to the goods case.
                parent.showFind(RptQueryFragment2.this, 3, GoodsSearchFragment.class.getName());
            }
        }
    };

    private View.OnClickListener goodsClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedGoods = null;
            setSelectedText(goodsButton, null);
        }
    };

    private View.OnClickListener gdsClassListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RptActivity parent = getRptActivity();
            if (parent != null) {
                // Code 4 routes the result to the goods class case.
                parent.showFind(RptQueryFragment2.this, 4, GoodsCategorySearchFragment.class.getName());
            }
        }
    };

    private View.OnClickListener gdsClassClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedGdsClasses = null;
            setSelectedText(gdsClassButton, null);
        }
    };

    private View.OnClickListener gdsClassExListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RptActivity parent = getRptActivity();
            if (parent != null) {
                // Code 5 routes the result to the extended class case, stored in
                // selectedGdsClassExs.
                parent.showFind(RptQueryFragment2.this, 5, CategoryExtSearchFragment.class.getName());
            }
        }
    };

    private View.OnClickListener gdsClassExClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectedGdsClassExs = null;
            setSelectedText(gdsClassExButton, null);
        }
    };

    private View.OnClickListener queryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Plain query: queryState is sent as 0.
            sendQuery(false);
        }
    };

    private View.OnClickListener queryDetailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Detail query: queryState is sent as 1; every other parameter is built the same way.
            sendQuery(true);
        }
    };

    @Override
    public void onFindResult(int requestCode, Bundle data) {
        Log.d(TAG, "onFindResult:" + requestCode);
        // Codes match those passed to showFind by the filter listeners, and any other code is
        // ignored; data must not be null, because each case reads from it directly.
        switch (requestCode) {
            case 1:
                selectedStores = data.getString("selectedValue");
                setSelectedText(storeButton, data.getStringArray("selectedTexts"));
                break;

            case 2:
                // Customers come back as one "selectedText" string shown with setButtonText; the
                // other four filters read a "selectedTexts" array for setSelectedText.
                selectedCustomers = data.getString("selectedValue");
                setButtonText(custButton, data.getString("selectedText"));
                break;

            case 3:
                selectedGoods = data.getString("selectedValue");
                setSelectedText(goodsButton, data.getStringArray("selectedTexts"));
                break;

            case 4:
                selectedGdsClasses = data.getString("selectedValue");
                setSelectedText(gdsClassButton, data.getStringArray("selectedTexts"));
                break;

            case 5:
                selectedGdsClassExs = data.getString("selectedValue");
                setSelectedText(gdsClassExButton, data.getStringArray("selectedTexts"));
                break;
        }
    }
}
