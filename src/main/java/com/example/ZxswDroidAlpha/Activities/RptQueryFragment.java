/*
 * Collects the parameters of a report query and sends it. Each time the view is created, both
 * dates restart at the current time and the query-way and order choices are rebuilt. The five
 * filter buttons open search fragments through RptActivity.showFind with request codes 1 to 5, and
 * the chosen IDs return through onFindResult, which must use the same codes. Both query buttons
 * call doQuery, which puts every field into one parameter map for ImRpt.ashx and hands the request
 * to runRequest, whose grid then goes to the RptActivity.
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

public class RptQueryFragment extends BaseRptFragment {
    private static final String TAG = RptQueryFragment.class.getName();

    /**
     * Both dates are held here and read by doQuery; each change also relabels its button so the
     * label matches what is sent.
     */
    Date
            startDate,
            endDate;
    ServerChoice
            queryWayOptions,
            orderOptions;
    //search result
    String
            storeIds,//门店ID表
            suppIds;//普通供应商信息，1个
    /**
     * Like storeIds and suppIds, each ID field is null until a search returns a value and again
     * after its clear button; doQuery passes it through emptyIfNull.
     */
    String
            goodsIds;//商品ID表
    //商品类别信息，2个
    String
            gdsClassIds;//普通商品类别信息
    String
            gdsClassExIds;//扩展商品类别信息

    Button btnStartDate,btnEndDate,
            btnQueryWay,btnOrderBy,
            btnStore, btnStoreClear,
            btnSupp, btnSuppClear,
            btnGoods, btnGoodsClear,
            btnGdsClass, btnGdsClassClear,
            btnGdsClassExt, btnGdsClassExtClear;
    Button btnQuery, btnQueryDetail;
    RadioGroup rdoGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "createView");

        View view = inflater.inflate(R.layout.fragment_rpt_im, container, false);
        // Set on each view creation, so a recreated view starts again from the current date and
        // the default choices.
        startDate = new Date();
        endDate = new Date();
        // Index 0 starts on the first of the three ways; doQuery sends the current index as type.
        queryWayOptions = new ServerChoice(
                0,
                new String[]{"按商品方式", "按商品类别方式", "按供应商方式"},
                "查询方式");
        // Index 4 starts on the fifth option; doQuery sends the current index as order, e.g.
        // picking the third option sends 2.
        orderOptions = new ServerChoice(
                4,
                new String[]{"数量↑", "数量↓", "金额↑", "金额↓", "默认排序"},
                "排序方式");
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        btnStartDate = (Button) view.findViewById(R.id.btn_dtstart);
        btnEndDate = (Button) view.findViewById(R.id.btn_dtend);
        btnQueryWay = (Button) view.findViewById(R.id.btn_query_way);
        btnOrderBy = (Button) view.findViewById(R.id.btn_orderby_way);
        btnStore = (Button) view.findViewById(R.id.btn_store);
        btnStoreClear = (Button) view.findViewById(R.id.btn_store_clear);
        btnSupp = (Button) view.findViewById(R.id.btn_supp);
        btnSuppClear = (Button) view.findViewById(R.id.btn_supp_clear);
        btnGoods = (Button) view.findViewById(R.id.btn_goods);
        btnGoodsClear = (Button) view.findViewById(R.id.btn_goods_clear);
        btnGdsClass = (Button) view.findViewById(R.id.btn_gdsclass);
        btnGdsClassClear = (Button) view.findViewById(R.id.btn_gdsclass_clear);
        btnGdsClassExt = (Button) view.findViewById(R.id.btn_gdsclassext);
        btnGdsClassExtClear = (Button) view.findViewById(R.id.btn_gdsclassext_clear);

        rdoGroup = (RadioGroup) view.findViewById(R.id.rdogrp_hzormx);

        btnQuery = (Button) view.findViewById(R.id.btn_query);
        btnQueryDetail = (Button) view.findViewById(R.id.btn_query_detail);

        // Date buttons open pickers that update both the field and the label; choice buttons are
        // wired by ChoiceButtonBinder in the base class.
        bindDate(btnStartDate, startDate, onStartDateClick);
        bindDate(btnEndDate, endDate, onEndDateClick);

        bindChoice(btnQueryWay, queryWayOptions);
        bindChoice(btnOrderBy, orderOptions);

        btnStore.setOnClickListener(onStoreClick);
        btnStoreClear.setOnClickListener(onStoreClearClick);
        btnSupp.setOnClickListener(onSuppClick);
        btnSuppClear.setOnClickListener(onSuppClearClick);
        btnGoods.setOnClickListener(onGoodsClick);
        btnGoodsClear.setOnClickListener(onGoodsClearClick);
        btnGdsClass.setOnClickListener(onGdsClassClick);
        btnGdsClassClear.setOnClickListener(onGdsClassClearClick);
        btnGdsClassExt.setOnClickListener(onGdsClassExClick);
        btnGdsClassExtClear.setOnClickListener(onGdsClassExClearClick);

        btnQuery.setOnClickListener(onQueryClick);
        btnQueryDetail.setOnClickListener(onQueryDetailClick);
    }

    //region date pickers
    private View.OnClickListener onStartDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The picker opens at the current startDate; on confirm the field is replaced and the
            // label is reformatted as yyyy-MM-dd, the same form doQuery sends. Cancel has no
            // listener, so the date stays unchanged.
            DialogHelper.showDatePickerDialog(getActivity(),
                    "开始日期", startDate, "确定",
                    new DialogHelper.DateCallback() {
                        @Override
                        public void onDatePicked(DialogInterface dialogInterface, Date date, int i) {
                            startDate = date;
                            btnStartDate.setText(FormatUtil.formatDate(startDate, "yyyy-MM-dd"));
                        }
                    }, "取消", null);
        }
    };

    private View.OnClickListener onEndDateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DialogHelper.showDatePickerDialog(getActivity(),
                    "结束日期", endDate, "确定",
                    new DialogHelper.DateCallback() {
                        @Override
                        public void onDatePicked(DialogInterface dialogInterface, Date date, int i) {
                            endDate = date;
                            btnEndDate.setText(FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
                        }
                    }, "取消", null);
        }
    };
    //endregion

    //<editor-fold desc="search">
    private View.OnClickListener onStoreClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Code 1 is the store search, answered with a multi-selection; codes 2 to 5 below are
            // supplier, goods, goods class and extended goods class, matched by the cases in
            // onFindResult.
            RptActivity activity = getRptActivity();
            if(activity != null) {
                activity.showFind(
                        RptQueryFragment.this,
                        1,
                        StoreSearchFragment.class.getName());
            }
        }
    };
    private View.OnClickListener onStoreClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing drops the IDs, and passing no texts relabels the button with the selecting
            // placeholder.
            storeIds = null;
            setSelectedText(btnStore, null);
        }
    };
    private View.OnClickListener onSuppClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RptActivity activity = getRptActivity();
            if(activity != null) {
                // The supplier result comes back as one text rather than an array.
                activity.showFind(
                        RptQueryFragment.this,
                        2,
                        SupplierSelectFragment.class.getName());
            }
        }
    };
    private View.OnClickListener onSuppClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            suppIds = null;
            setSelectedText(btnSupp, null);
        }
    };
    private View.OnClickListener onGoodsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RptActivity activity = getRptActivity();
            if(activity != null) {
                activity.showFind(
                        RptQueryFragment.this,
                        3,
                        GoodsSearchFragment.class.getName());
            }
        }
    };
    private View.OnClickListener onGoodsClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            goodsIds = null;
            setSelectedText(btnGoods, null);
        }
    };
    private View.OnClickListener onGdsClassClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RptActivity activity = getRptActivity();
            if(activity != null) {
                activity.showFind(
                        RptQueryFragment.this,
                        4,
                        GoodsCategorySearchFragment.class.getName());
            }
        }
    };
    private View.OnClickListener onGdsClassClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gdsClassIds = null;
            setSelectedText(btnGdsClass, null);
        }
    };
    private View.OnClickListener onGdsClassExClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RptActivity activity = getRptActivity();
            if(activity != null) {
                activity.showFind(
                        RptQueryFragment.this,
                        5,
                        CategoryExtSearchFragment.class.getName());
            }
        }
    };
    private View.OnClickListener onGdsClassExClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            gdsClassExIds = null;
            setSelectedText(btnGdsClassExt, null);
        }
    };
    //</editor-fold>

    // hzOrMx mode: 1 when rdo_mx is checked, otherwise 0
    private int getQueryMode() {
        // With nothing checked getCheckedRadioButtonId returns -1, which also falls to 0.
        switch (rdoGroup.getCheckedRadioButtonId()) {
            case R.id.rdo_mx: return 1;
            default: return 0;
        }
    }

    private View.OnClickListener onQueryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doQuery(false);
        }
    };

    private View.OnClickListener onQueryDetailClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The detail button differs from the query button only in sending queryState 1.
            doQuery(true);
        }
    };

    private void doQuery(boolean detail) {
        // Every key is always put, even with no filter chosen, so each request carries the same
        // eleven parameters.
        Map<String, String> params = new HashMap<String, String>();

        params.put("date0", FormatUtil.formatDate(startDate, "yyyy-MM-dd"));
        params.put("date1", FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
        params.put("type", Integer.toString(queryWayOptions.getIndex()));
        params.put("order", Integer.toString(orderOptions.getIndex()));
        // queryState comes from which button was pressed, while hzOrMx comes separately from the
        // radio group.
        params.put("queryState", Integer.toString(detail ? 1 : 0));
        params.put("storeLst", FormatUtil.emptyIfNull(storeIds));
        params.put("suppID", FormatUtil.emptyIfNull(suppIds));
        params.put("gdsLst", FormatUtil.emptyIfNull(goodsIds));
        params.put("gdsClassLst", FormatUtil.emptyIfNull(gdsClassIds));
        params.put("gdsClassExLst", FormatUtil.emptyIfNull(gdsClassExIds));
        params.put("hzOrMx", Integer.toString(getQueryMode()));

        // runRequest in the base class handles the response and passes a grid with a zero code to
        // the RptActivity.
        runRequest(HttpHelper.getRequest("ImRpt.ashx", params));
    }

    @Override
    public void onFindResult(int reqCode, Bundle data) {
        Log.d(TAG, "onFindResult:" + reqCode);
        // data must be non-null, and codes without a case are ignored. Only code 2 reads
        // selectedText and shows it as the label; the others read selectedTexts and show a count.
        switch (reqCode) {
            case 1: {
                storeIds = data.getString("selectedValue");
                setSelectedText(btnStore, data.getStringArray("selectedTexts"));
                break;
            }
            case 2: {
                suppIds = data.getString("selectedValue");
                setButtonText(btnSupp, data.getString("selectedText"));
                break;
            }
            case 3: {
                goodsIds = data.getString("selectedValue");
                setSelectedText(btnGoods, data.getStringArray("selectedTexts"));
                break;
            }
            case 4: {
                gdsClassIds = data.getString("selectedValue");
                setSelectedText(btnGdsClass, data.getStringArray("selectedTexts"));
                break;
            }
            case 5: {
                gdsClassExIds = data.getString("selectedValue");
                setSelectedText(btnGdsClassExt, data.getStringArray("selectedTexts"));
                break;
            }
        } // end case

    }

}
