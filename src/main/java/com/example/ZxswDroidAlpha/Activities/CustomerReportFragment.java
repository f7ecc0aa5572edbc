/*
 * Builds the query form for CustExRpt.ashx: a date range, one of three query ways, a
 * summary-or-detail choice and up to four optional filters (customer, goods, goods category,
 * extended category). Each filter's pick button opens a find screen through RptActivity with its
 * own request code from 1 to 4. onFindResult stores the returned id and label for the filter
 * matching that code, and each clear button nulls that id and label. The query and detail buttons
 * both call queryReport and differ only in the queryState flag. The request goes through
 * HttpHelper.getRequest to the base class's runRequest.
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

import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CustomerReportFragment extends BaseRptFragment {
    private static final String TAG = CustomerReportFragment.class.getName();

    /**
     * Both dates are reset to the current moment each time the view is created and are read only
     * by queryReport.
     */
    Date startDate;
    Date endDate;

    /**
     * Built in onCreateView with index 0; the index it reports is sent as the type parameter.
     */
    ServerChoice queryWayOptions;

    // 选择值
    String custId;
    /**
     * Like custId, a null id means that filter is off, and it is sent as the nullToEmpty result.
     */
    String goodsId;
    String gdsClassId;
    String gdsClassExtId;


    Button startDateButton, endDateButton, queryWayButton, custButton, custClearButton,
            goodsButton, goodsClearButton, gdsClassButton, gdsClassClearButton,
            extClassButton, extClassClearButton;
    RadioGroup queryTypeGroup;
    Button queryButton;
    Button detailButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Log.d(TAG, "createView");

        View view = inflater.inflate(R.layout.fragment_rpt_cust_ex,
                container, false);

        // 初始化
        startDate = new Date();
        endDate = new Date();
        // The first argument is the starting index, followed by the option labels and the title.
        // The order of the labels fixes which index each option reports.
        queryWayOptions = new ServerChoice(0, new String[]{"按商品方式",
                "按商品类别方式", "按客户方式"},
                "查询方式");

        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        startDateButton = (Button) view.findViewById(R.id.btn_dtstart);
        endDateButton = (Button) view.findViewById(R.id.btn_dtend);
        queryWayButton = (Button) view.findViewById(R.id.btn_query_way);
        custButton = (Button) view.findViewById(R.id.btn_cust);
        custClearButton = (Button) view.findViewById(R.id.btn_cust_clear);
        goodsButton = (Button) view.findViewById(R.id.btn_goods);
        goodsClearButton = (Button) view.findViewById(R.id.btn_goods_clear);
        gdsClassButton = (Button) view.findViewById(R.id.btn_gdsclass);
        gdsClassClearButton = (Button) view.findViewById(R.id.btn_gdsclass_clear);
        extClassButton = (Button) view.findViewById(R.id.btn_gdsclassext);
        extClassClearButton = (Button) view.findViewById(R.id.btn_gdsclassext_clear);
        queryTypeGroup = (RadioGroup) view.findViewById(R.id.rdogrp_hzormx);
        queryButton = (Button) view.findViewById(R.id.btn_query);
        detailButton = (Button) view.findViewById(R.id.btn_query_detail);

        // The Date handed to bindDate is the value at bind time; later picks reassign the field
        // inside the listeners.
        bindDate(startDateButton, startDate, startDateListener);
        bindDate(endDateButton, endDate, endDateListener);
        // The chosen index is read back only when a query is built.
        bindChoice(queryWayButton, queryWayOptions);
        custButton.setOnClickListener(custPickListener);
        custClearButton.setOnClickListener(custClearListener);
        goodsButton.setOnClickListener(goodsPickListener);
        goodsClearButton.setOnClickListener(goodsClearListener);
        gdsClassButton.setOnClickListener(gdsClassPickListener);
        gdsClassClearButton.setOnClickListener(gdsClassClearListener);
        extClassButton.setOnClickListener(gdsClassExtPickListener);
        extClassClearButton.setOnClickListener(gdsClassExtClearListener);
        queryButton.setOnClickListener(queryListener);
        detailButton.setOnClickListener(detailListener);
    }

    private View.OnClickListener startDateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picker is seeded with the current startDate. Cancel has no callback, so only
            // confirming replaces the field and relabels the button.
            DialogHelper.showDatePickerDialog(getActivity(), "开始日期", startDate, "确定",
                    new DialogHelper.DateCallback() {
                        @Override
                        public void onDatePicked(DialogInterface dialog,
                                                 Date selectedDate, int which) {
                            startDate = selectedDate;
                            startDateButton
                                    .setText(FormatUtil.format(startDate, "yyyy-MM-dd"));
                        }
                    }, "取消", null);
        }
    };

    private View.OnClickListener endDateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same flow as the start picker, applied to endDate.
            DialogHelper.showDatePickerDialog(getActivity(), "结束日期", endDate, "确定",
                    new DialogHelper.DateCallback() {
                        @Override
                        public void onDatePicked(DialogInterface dialog,
                                                 Date selectedDate, int which) {
                            endDate = selectedDate;
                            endDateButton.setText(FormatUtil.format(endDate, "yyyy-MM-dd"));
                        }
                    }, "取消", null);
        }
    };

    private View.OnClickListener custPickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Request code 1 ties the customer finder's result to case 1 in onFindResult. Without
            // an RptActivity the click does nothing.
            RptActivity rptActivity = getRptActivity();
            if (rptActivity != null) {
                rptActivity.showFind(CustomerReportFragment.this, 1,
                        CustFindFragment.class.getName());
            }
        }
    };

    private View.OnClickListener custClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            custId = null;
            setSelectedText(custButton, null);
        }

    };

    private View.OnClickListener goodsPickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity rptActivity = getRptActivity();
            if (rptActivity != null) {
                // The goods search is the only picker that gets arguments: propCode 1 is passed
                // through showFindFragment, and the result returns under request code 2.
                Bundle args = new Bundle();
                args.putInt("propCode", 1);
                rptActivity.showFindFragment(CustomerReportFragment.this, 2,
                        GoodsSearchFragment.class.getName(), args);
            }
        }
    };

    private View.OnClickListener goodsClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing nulls the id and the label, so the next query sends an empty goodsID.
            goodsId = null;
            setSelectedText(goodsButton, null);
        }

    };

    private View.OnClickListener gdsClassPickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity rptActivity = getRptActivity();
            if (rptActivity != null) {
                // Request code 3 routes the category result to gdsClassId.
                rptActivity.showFind(CustomerReportFragment.this, 3,
                        GoodsCategorySearchFragment.class.getName());
            }
        }
    };

    private View.OnClickListener gdsClassClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            gdsClassId = null;
            setSelectedText(gdsClassButton, null);
        }

    };

    private View.OnClickListener gdsClassExtPickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity rptActivity = getRptActivity();
            if (rptActivity != null) {
                // Request code 4 routes the extended-category result to gdsClassExtId.
                rptActivity.showFind(CustomerReportFragment.this, 4,
                        CategoryExtSearchFragment.class.getName());
            }
        }
    };

    private View.OnClickListener gdsClassExtClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            gdsClassExtId = null;
            setSelectedText(extClassButton, null);
        }

    };

    private View.OnClickListener queryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The summary query sends queryState 0.
            queryReport(false);
        }

    };

    private View.OnClickListener detailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The detail button sends the same parameters, but with queryState 1.
            queryReport(true);
        }

    };

    /**
     * rdo_mx gives 1, and any other id, including -1 when nothing is checked, gives 0. The value
     * is sent as hzOrMx.
     */
    private int getQueryType() {
        int queryType;
        switch (queryTypeGroup.getCheckedRadioButtonId()) {
            case R.id.rdo_mx:
                queryType = 1;
                break;
            default:
                queryType = 0;
                break;
        }
        return queryType;
    }

    /**
     * All nine keys are sent on every query. Example: the detail button with only a customer
     * picked sends queryState "1", custID set to that id, and the nullToEmpty result for goodsID,
     * gdsClass and gdsClassExt.
     */
    private void queryReport(boolean queryState) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dtStart", FormatUtil.format(startDate, "yyyy-MM-dd"));
        params.put("dtEnd", FormatUtil.format(endDate, "yyyy-MM-dd"));
        params.put("type", Integer.toString(queryWayOptions.getIndex()));
        params.put("queryState", Integer.toString(queryState ? 1 : 0));
        params.put("hzOrMx", Integer.toString(getQueryType()));
        params.put("custID", FormatUtil.nullToEmpty(custId));
        params.put("goodsID", FormatUtil.nullToEmpty(goodsId));
        params.put("gdsClass", FormatUtil.nullToEmpty(gdsClassId));
        params.put("gdsClassExt", FormatUtil.nullToEmpty(gdsClassExtId));

        runRequest(HttpHelper.getRequest("CustExRpt.ashx", params));
    }

    /**
     * Codes 1 to 4 map to the customer, goods, category and extended-category filters, and other
     * codes are ignored. Labels are read from the "selectedTexts" string array, and a missing key
     * gives null.
     */
    @Override
    public void onFindResult(int requestCode, Bundle data) {
        Log.d(TAG, "onFindResult:" + requestCode);
        switch (requestCode) {
            case 1:
                custId = data.getString("selectedValue");
                setSelectedText(custButton, data.getStringArray("selectedTexts"));
                break;
            case 2:
                goodsId = data.getString("selectedValue");
                setSelectedText(goodsButton,
                        data.getStringArray("selectedTexts"));
                break;
            case 3:
                gdsClassId = data.getString("selectedValue");
                setSelectedText(gdsClassButton,
                        data.getStringArray("selectedTexts"));
                break;
            case 4:
                gdsClassExtId = data.getString("selectedValue");
                setSelectedText(extClassButton,
                        data.getStringArray("selectedTexts"));
                break;
        }
    }

}
