/*
 * Builds and submits the stock move report query form. The fields cover destination and source
 * store, destination and source region, goods and goods category, plus a date range, option lists
 * and three radio groups. Each select button asks the hosting RptActivity for a find screen under
 * request codes 1 to 6. onFindResult writes the returned id and label text back under the matching
 * code, and each clear button sets that id back to null. The two query buttons share loadReport
 * and differ only in the queryState flag they pass. loadReport reads every field and radio group
 * into a map for StoreMoveRpt.ashx and hands the request to runRequest.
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

public class StoreMoveReportFragment extends BaseRptFragment {

    private static final String LOG_TAG = StoreMoveReportFragment.class
            .getName();

    /**
     * Widget references are assigned in initViews from the inflated layout, so they are only
     * usable after onCreateView has run.
     */
    Button btnDtStart;
    Button btnDtEnd;
    Button btnStoreIn;
    Button btnStoreInClear;
    Button btnStoreOut;
    Button btnStoreOutClear;
    Button btnRegionIn;
    Button btnRegionInClear;
    Button btnRegionOut;
    Button btnRegionOutClear;
    Button btnGoods;
    Button btnGoodsClear;
    Button btnGdsClass;
    Button btnGdsClassClear;
    RadioGroup rdoGrpIsWayOut;
    RadioGroup rdoGrpIsWayIn;
    RadioGroup rdoGrpHzOrMx;
    Button btnQueryWay;
    Button btnOrderbyWay;
    Button btnQuery;
    Button btnQueryDetail;
    /**
     * Sent as dtStart and dtEnd. The pickers replace them, and nothing checks their order.
     */
    Date startDate;
    Date endDate;
    /**
     * Both selectors are sent as their zero-based index, so the default first entries go out as
     * "0".
     */
    ServerChoice typeSelector;
    ServerChoice orderSelector;
    /**
     * The from ids are filled by the Out buttons (request codes 2 and 4) and the to ids by the In
     * buttons (codes 1 and 3). Null means not chosen.
     */
    String fromStoreId;
    String toStoreId;
    String fromRegionId;
    String toRegionId;
    String goodsId;
    String gdsClassId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "createView");
        View v = inflater.inflate(R.layout.fragment_rpt_sm, container, false);
        // Both dates start at the current moment, so until a picker changes them both parameters
        // carry the same yyyy-MM-dd string.
        startDate = new Date();
        endDate = new Date();
        // Five query ways, sent without any offset as type "0" through "4".
        typeSelector = new ServerChoice(0, new String[] { "按商品方式", "按商品类别方式",
                "按经手人方式", "按仓库方式", "按调库价方式" }, "查询方式");
        orderSelector = new ServerChoice(0, new String[] { "默认排序", "数量↑", "数量↓",
                "金额↑", "金额↓" }, "排序方式");
        // This must come after the dates and selectors are assigned, because initViews passes them
        // to bindDate and bindChoice.
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        btnDtStart = (Button) v.findViewById(R.id.btn_dtstart);
        btnDtEnd = (Button) v.findViewById(R.id.btn_dtend);
        btnQueryWay = (Button) v.findViewById(R.id.btn_query_way);
        btnOrderbyWay = (Button) v.findViewById(R.id.btn_orderby_way);
        btnStoreIn = (Button) v.findViewById(R.id.btn_storein);
        btnStoreInClear = (Button) v.findViewById(R.id.btn_storein_clear);
        btnStoreOut = (Button) v.findViewById(R.id.btn_storeout);
        btnStoreOutClear = (Button) v.findViewById(R.id.btn_storeout_clear);
        btnRegionIn = (Button) v.findViewById(R.id.btn_regionin);
        btnRegionInClear = (Button) v.findViewById(R.id.btn_regionin_clear);
        btnRegionOut = (Button) v.findViewById(R.id.btn_regionout);
        btnRegionOutClear = (Button) v.findViewById(R.id.btn_regionout_clear);
        btnGoods = (Button) v.findViewById(R.id.btn_goods);
        btnGoodsClear = (Button) v.findViewById(R.id.btn_goods_clear);
        btnGdsClass = (Button) v.findViewById(R.id.btn_gdsclass);
        btnGdsClassClear = (Button) v.findViewById(R.id.btn_gdsclass_clear);
        rdoGrpIsWayOut = (RadioGroup) v.findViewById(R.id.rdogrp_isway_out);
        rdoGrpIsWayIn = (RadioGroup) v.findViewById(R.id.rdogrp_isway_in);
        rdoGrpHzOrMx = (RadioGroup) v.findViewById(R.id.rdogrp_hzormx);
        btnQuery = (Button) v.findViewById(R.id.btn_query);
        btnQueryDetail = (Button) v.findViewById(R.id.btn_query_detail);
        // Each date button is bound to its initial date and to the listener that opens its picker.
        bindDate(btnDtStart, startDate, startDateListener);
        bindDate(btnDtEnd, endDate, endDateListener);
        bindChoice(btnQueryWay, typeSelector);
        bindChoice(btnOrderbyWay, orderSelector);
        btnStoreIn.setOnClickListener(storeInSelectListener);
        btnStoreInClear.setOnClickListener(storeInClearListener);
        btnStoreOut.setOnClickListener(storeOutSelectListener);
        btnStoreOutClear.setOnClickListener(storeOutClearListener);
        btnRegionIn.setOnClickListener(regionInSelectListener);
        btnRegionInClear.setOnClickListener(regionInClearListener);
        btnRegionOut.setOnClickListener(regionOutSelectListener);
        btnRegionOutClear.setOnClickListener(regionOutClearListener);
        btnGoods.setOnClickListener(goodsSelectListener);
        btnGoodsClear.setOnClickListener(goodsClearListener);
        btnGdsClass.setOnClickListener(gdsClassSelectListener);
        btnGdsClassClear.setOnClickListener(gdsClassClearListener);
        btnQuery.setOnClickListener(queryListener);
        btnQueryDetail.setOnClickListener(queryDetailListener);
    }

    /**
     * Opens a picker seeded with the current startDate. Confirming replaces it and rewrites the
     * button as yyyy-MM-dd, and cancel has no callback.
     */
    private View.OnClickListener startDateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogHelper.showDatePickerDialog(getActivity(), "开始日期", startDate, "确定",
                    new DialogHelper.DateCallback() {

                        @Override
                        public void onDatePicked(DialogInterface dialog,
                                                 Date date, int whichButton) {
                            startDate = date;
                            btnDtStart.setText(FormatUtil.formatDate(startDate,
                                    "yyyy-MM-dd"));
                        }
                    }, "取消", null);
        }
    };
    /**
     * Works the same way as the start picker, but it updates endDate and btnDtEnd.
     */
    private View.OnClickListener endDateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogHelper.showDatePickerDialog(getActivity(), "结束日期", endDate, "确定",
                    new DialogHelper.DateCallback() {

                        @Override
                        public void onDatePicked(DialogInterface dialog,
                                                 Date date, int whichButton) {
                            endDate = date;
                            btnDtEnd.setText(FormatUtil.formatDate(endDate,
                                    "yyyy-MM-dd"));
                        }
                    }, "取消", null);
        }
    };
    /**
     * Both store buttons open StoreSearchFragment, so only the request code tells them apart. Code
     * 1 sends the result into toStoreId.
     */
    private View.OnClickListener storeInSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(StoreMoveReportFragment.this, 1,
                        StoreSearchFragment.class.getName());
            }
        }
    };
    /**
     * Nulls the destination store id and passes null labels to setSelectedText.
     */
    private View.OnClickListener storeInClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toStoreId = null;
            setSelectedText(btnStoreIn, null);
        }
    };
    /**
     * Code 2 sends the StoreSearchFragment result into fromStoreId.
     */
    private View.OnClickListener storeOutSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(StoreMoveReportFragment.this, 2,
                        StoreSearchFragment.class.getName());
            }
        }
    };
    /**
     * Nulls the source store id, so fromStoreID is built from FormatUtil.orEmpty(null).
     */
    private View.OnClickListener storeOutClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fromStoreId = null;
            setSelectedText(btnStoreOut, null);
        }
    };
    /**
     * Both region buttons open RegionSearchFragment. Code 3 sends the result into toRegionId.
     */
    private View.OnClickListener regionInSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(StoreMoveReportFragment.this, 3,
                        RegionSearchFragment.class.getName());
            }
        }
    };
    /**
     * Nulls the destination region id and clears the button labels.
     */
    private View.OnClickListener regionInClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            toRegionId = null;
            setSelectedText(btnRegionIn, null);
        }
    };
    /**
     * Code 4 sends the RegionSearchFragment result into fromRegionId.
     */
    private View.OnClickListener regionOutSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(StoreMoveReportFragment.this, 4,
                        RegionSearchFragment.class.getName());
            }
        }
    };
    /**
     * Nulls the source region id and clears the button labels.
     */
    private View.OnClickListener regionOutClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fromRegionId = null;
            setSelectedText(btnRegionOut, null);
        }
    };
    /**
     * Code 5 opens GoodsSearchFragment and pairs with case 5, which fills goodsId.
     */
    private View.OnClickListener goodsSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(StoreMoveReportFragment.this, 5,
                        GoodsSearchFragment.class.getName());
            }
        }
    };
    /**
     * Nulls goodsId and clears the goods button labels.
     */
    private View.OnClickListener goodsClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goodsId = null;
            setSelectedText(btnGoods, null);
        }
    };
    /**
     * Code 6 opens GoodsCategorySearchFragment and pairs with case 6, which fills gdsClassId.
     */
    private View.OnClickListener gdsClassSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(StoreMoveReportFragment.this, 6,
                        GoodsCategorySearchFragment.class.getName());
            }
        }
    };
    /**
     * Nulls gdsClassId and clears the category button labels.
     */
    private View.OnClickListener gdsClassClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            gdsClassId = null;
            setSelectedText(btnGdsClass, null);
        }
    };
    /**
     * Passes false, which loadReport sends as queryState "0".
     */
    private View.OnClickListener queryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadReport(false);
        }
    };
    /**
     * Passes true, which loadReport sends as queryState "1". Every other parameter is identical to
     * the plain query.
     */
    private View.OnClickListener queryDetailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadReport(true);
        }
    };

    /**
     * Maps the outbound radio group to 0, 1 or 2. rdo_isway_out_1 gives 1 and rdo_isway_out_2
     * gives 2. Any other id, including -1 when nothing is checked, gives 0.
     */
    private int getIsWayOutMode() {
        switch (rdoGrpIsWayOut.getCheckedRadioButtonId()) {
            case R.id.rdo_isway_out_1:
                return 1;
            case R.id.rdo_isway_out_2:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * The same mapping for the inbound group: rdo_isway_in_1 gives 1, rdo_isway_in_2 gives 2, and
     * anything else gives 0.
     */
    private int getIsWayInMode() {
        switch (rdoGrpIsWayIn.getCheckedRadioButtonId()) {
            case R.id.rdo_isway_in_1:
                return 1;
            case R.id.rdo_isway_in_2:
                return 2;
            default:
                return 0;
        }
    }

    // 0=按汇总方式,1=按明细
    private int getHzOrMxMode() {
        // With no button checked the id is -1, which also falls to 0.
        switch (rdoGrpHzOrMx.getCheckedRadioButtonId()) {
            case R.id.rdo_mx:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Builds a fresh map from the fields as they stand when called. The flag becomes "1" for true
     * and "0" for false.
     */
    private void loadReport(boolean queryState) {
        Map<String, String> m = new HashMap<String, String>();
        // dtStart, dtEnd, type, order, queryState, fromStoreID, toStoreID,
        // fromRegion, toRegion, goodsID, gdsClassID, isWayFrom, isWayTo,
        // hzOrMx
        m.put("dtStart", FormatUtil.formatDate(startDate, "yyyy-MM-dd"));
        m.put("dtEnd", FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
        // These indexes are not shifted, so the default selections send type "0" and order "0".
        m.put("type", Integer.toString(typeSelector.getIndex()));
        m.put("order", Integer.toString(orderSelector.getIndex()));
        m.put("queryState", Integer.toString(queryState ? 1 : 0));
        // Each id is passed through FormatUtil.orEmpty, so filters that were never picked or were
        // cleared are not put in as null.
        m.put("fromStoreID", FormatUtil.orEmpty(fromStoreId));
        m.put("toStoreID", FormatUtil.orEmpty(toStoreId));
        m.put("fromRegion", FormatUtil.orEmpty(fromRegionId));
        m.put("toRegion", FormatUtil.orEmpty(toRegionId));
        m.put("goodsID", FormatUtil.orEmpty(goodsId));
        m.put("gdsClassID", FormatUtil.orEmpty(gdsClassId));
        // The Out radio group feeds isWayFrom and the In group feeds isWayTo, matching how the Out
        // buttons fill the from ids.
        m.put("isWayFrom", Integer.toString(getIsWayOutMode()));
        m.put("isWayTo", Integer.toString(getIsWayInMode()));
        m.put("hzOrMx", Integer.toString(getHzOrMxMode()));
        // runRequest gets the request that HttpHelper.getRequest builds for StoreMoveRpt.ashx from
        // this map.
        runRequest(HttpHelper.getRequest("StoreMoveRpt.ashx", m));
    }

    /**
     * Takes results back from the find screens. The request code picks the field, selectedValue
     * becomes the id, and the selectedTexts string array becomes the label. Codes other than 1 to
     * 6 are ignored, and data must not be null.
     */
    @Override
    public void onFindResult(int requestCode, Bundle data) {
        Log.d(LOG_TAG, "onFindResult:" + requestCode);
        switch (requestCode) {
            case 1:
                // Code 1 came from the In store button, so it fills the destination id. Code 2
                // below fills the source id.
                toStoreId = data.getString("selectedValue");
                setSelectedText(btnStoreIn,
                        data.getStringArray("selectedTexts"));
                break;
            case 2:
                fromStoreId = data.getString("selectedValue");
                setSelectedText(btnStoreOut,
                        data.getStringArray("selectedTexts"));
                break;
            case 3:
                // Code 3 came from the In region button and code 4 from the Out one, so they fill
                // toRegionId and fromRegionId respectively.
                toRegionId = data.getString("selectedValue");
                setSelectedText(btnRegionIn,
                        data.getStringArray("selectedTexts"));
                break;
            case 4:
                fromRegionId = data.getString("selectedValue");
                setSelectedText(btnRegionOut,
                        data.getStringArray("selectedTexts"));
                break;
            case 5:
                goodsId = data.getString("selectedValue");
                setSelectedText(btnGoods,
                        data.getStringArray("selectedTexts"));
                break;
            case 6:
                gdsClassId = data.getString("selectedValue");
                setSelectedText(btnGdsClass,
                        data.getStringArray("selectedTexts"));
                break;
        }
    }
}
