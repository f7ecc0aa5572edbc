/*
 * Builds and submits the fee report query form. onCreateView sets a default date range from seven
 * days before now to now and creates the two option lists, then initViews finds every widget and
 * attaches its listener. The department, account, fee type, fee item and employee buttons ask the
 * hosting RptActivity to open a find screen under request codes 1 to 5. onFindResult stores the
 * chosen id and label under the same code, and each paired clear button sets that id back to null.
 * The query button reads the form state at click time into a parameter map and passes the request
 * built for SSFeeRpt.ashx to runRequest.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FeeReportFragment extends BaseRptFragment {

    private static final String LOG_TAG = FeeReportFragment.class.getName();

    /**
     * Widget references are assigned in initViews from the inflated layout, so they are only
     * usable after onCreateView has run.
     */
    Button btnDtStart;
    Button btnDtEnd;
    Button btnDepart;
    Button btnDepartClear;
    Button btnAccount;
    Button btnAccountClear;
    Button btnFeeType;
    Button btnFeeTypeClear;
    Button btnFeeItem;
    Button btnFeeItemClear;
    Button btnEmployee;
    Button btnEmployeeClear;
    EditText txtRemark;
    Button btnQueryWay;
    Button btnOrderbyWay;
    RadioGroup rdoGrpHzOrMx;
    Button btnQuery;
    /**
     * The date range sent as date0 and date1. The pickers replace these values, and nothing checks
     * that the start falls before the end.
     */
    Date startDate;
    Date endDate;
    /**
     * Ids picked through the find screens. Each stays null until onFindResult sets it, and its
     * clear button puts it back to null.
     */
    String departId;
    String accountId;
    String feeTypeId;
    String feeItemId;
    String employeeId;
    /**
     * The choice lists behind the query way and sort order buttons. The query listener reads their
     * selected index when it builds the request.
     */
    ServerChoice queryWaySelector;
    ServerChoice orderBySelector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "createView");
        View v = inflater.inflate(R.layout.fragment_rpt_ss_fee, container,
                false);
        // The default start is exactly seven days before the current moment, and the end is the
        // current moment.
        startDate = FormatUtil.addDays(new Date(), -7);
        endDate = new Date();
        // Six query ways. The query listener sends this index plus one, so the default first entry
        // goes out as type "1" and the last as "6".
        queryWaySelector = new ServerChoice(0, new String[] { "按部门方式",
                "按账户方式", "按费用类型方式", "按费用项方式", "按经手人方式", "按单据方式" }, "查询方式");
        // Five sort orders, sent as their zero-based index, so the default entry goes out as order
        // "0".
        orderBySelector = new ServerChoice(0, new String[] { "默认排序", "金额↑",
                "金额↓", "费用项↑", "费用项↓" }, "排序方式");
        // This must come after the dates and selectors above are assigned, because initViews hands
        // them to bindDate and bindChoice.
        initViews(v);
        return v;
    }

    private void initViews(View v) {
        btnDtStart = (Button) v.findViewById(R.id.btn_dtstart);
        btnDtEnd = (Button) v.findViewById(R.id.btn_dtend);
        btnDepart = (Button) v.findViewById(R.id.btn_depart);
        btnDepartClear = (Button) v.findViewById(R.id.btn_depart_clear);
        btnAccount = (Button) v.findViewById(R.id.btn_account);
        btnAccountClear = (Button) v.findViewById(R.id.btn_account_clear);
        btnFeeType = (Button) v.findViewById(R.id.btn_feetype);
        btnFeeTypeClear = (Button) v.findViewById(R.id.btn_feetype_clear);
        btnFeeItem = (Button) v.findViewById(R.id.btn_feeitem);
        btnFeeItemClear = (Button) v.findViewById(R.id.btn_feeitem_clear);
        btnEmployee = (Button) v.findViewById(R.id.btn_employee);
        btnEmployeeClear = (Button) v.findViewById(R.id.btn_employee_clear);
        txtRemark = (EditText) v.findViewById(R.id.txt_sheet_remark);
        btnQueryWay = (Button) v.findViewById(R.id.btn_query_way);
        btnOrderbyWay = (Button) v.findViewById(R.id.btn_orderby_way);
        rdoGrpHzOrMx = (RadioGroup) v.findViewById(R.id.rdogrp_hzormx);
        btnQuery = (Button) v.findViewById(R.id.btn_query);
        // Each date button gets its initial date and the listener that opens its picker.
        bindDate(btnDtStart, startDate, startDateListener);
        bindDate(btnDtEnd, endDate, endDateListener);
        btnDepart.setOnClickListener(departSelectListener);
        btnDepartClear.setOnClickListener(departClearListener);
        btnAccount.setOnClickListener(accountSelectListener);
        btnAccountClear.setOnClickListener(accountClearListener);
        btnFeeType.setOnClickListener(feeTypeSelectListener);
        btnFeeTypeClear.setOnClickListener(feeTypeClearListener);
        btnFeeItem.setOnClickListener(feeItemSelectListener);
        btnFeeItemClear.setOnClickListener(feeItemClearListener);
        btnEmployee.setOnClickListener(employeeSelectListener);
        btnEmployeeClear.setOnClickListener(employeeClearListener);
        bindChoice(btnQueryWay, queryWaySelector);
        bindChoice(btnOrderbyWay, orderBySelector);
        btnQuery.setOnClickListener(queryListener);
    }

    /**
     * Opens a picker seeded with the current startDate. Confirming replaces startDate and rewrites
     * the button text as yyyy-MM-dd. Cancel passes no callback, so the old value stays.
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
     * Request code 1 must match case 1 in onFindResult, which is how the chosen department returns
     * here. If getRptActivity returns null, the click does nothing.
     */
    private View.OnClickListener departSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(FeeReportFragment.this, 1,
                        DepartFindFragment.class.getName());
            }
        }
    };

    /**
     * Nulls the department id, so the next query sends FormatUtil.orEmpty(null) as departID, and
     * passes null text to setButtonText.
     */
    private View.OnClickListener departClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            departId = null;
            setButtonText(btnDepart, null);
        }
    };

    /**
     * Request code 2 pairs with case 2 in onFindResult, which fills accountId.
     */
    private View.OnClickListener accountSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(FeeReportFragment.this, 2,
                        AccountFindFragment.class.getName());
            }
        }
    };

    /**
     * Nulls accountId, so accID is built from FormatUtil.orEmpty(null).
     */
    private View.OnClickListener accountClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            accountId = null;
            setButtonText(btnAccount, null);
        }
    };

    /**
     * Request code 3 pairs with case 3, which fills feeTypeId.
     */
    private View.OnClickListener feeTypeSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(FeeReportFragment.this, 3,
                        FeeTypeFindFragment.class.getName());
            }
        }
    };

    /**
     * Nulls feeTypeId and resets the fee type button text through setButtonText.
     */
    private View.OnClickListener feeTypeClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            feeTypeId = null;
            setButtonText(btnFeeType, null);
        }
    };

    /**
     * Request code 4 pairs with case 4, which fills feeItemId.
     */
    private View.OnClickListener feeItemSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(FeeReportFragment.this, 4,
                        FeeItemFindFragment.class.getName());
            }
        }
    };

    /**
     * Nulls feeItemId and resets the fee item button text.
     */
    private View.OnClickListener feeItemClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            feeItemId = null;
            setButtonText(btnFeeItem, null);
        }
    };

    /**
     * Request code 5 opens EmployeeFindFragment2 and pairs with case 5, which fills employeeId.
     */
    private View.OnClickListener employeeSelectListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RptActivity a = getRptActivity();
            if (a != null) {
                a.showFind(FeeReportFragment.this, 5,
                        EmployeeFindFragment2.class.getName());
            }
        }
    };

    /**
     * Nulls employeeId and resets the employee button text.
     */
    private View.OnClickListener employeeClearListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            employeeId = null;
            setButtonText(btnEmployee, null);
        }
    };

    /**
     * Builds a fresh map on each click, so every query reflects the fields as they are at that
     * moment.
     */
    private View.OnClickListener queryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Map<String, String> m = new HashMap<String, String>();
            // Both dates use the yyyy-MM-dd pattern, the same one the date buttons display.
            m.put("date0", FormatUtil.formatDate(startDate, "yyyy-MM-dd"));
            m.put("date1", FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
            // Each id is passed through FormatUtil.orEmpty, so a filter that was never picked or
            // was cleared is not put into the map as null.
            m.put("departID", FormatUtil.orEmpty(departId));
            m.put("accID", FormatUtil.orEmpty(accountId));
            m.put("feeType", FormatUtil.orEmpty(feeTypeId));
            m.put("feeItem", FormatUtil.orEmpty(feeItemId));
            m.put("empID", FormatUtil.orEmpty(employeeId));
            // The remark is trimmed, so input made only of spaces is sent as an empty string.
            m.put("remarkAmo", txtRemark.getText().toString().trim());
            // Query way is shifted by one while order below is not. With both selectors left at
            // index 0, type is "1" and order is "0".
            m.put("type", Integer.toString(queryWaySelector.getIndex() + 1));
            m.put("order", Integer.toString(orderBySelector.getIndex()));
            m.put("hzOrMx", Integer.toString(getHzOrMxMode()));
            // runRequest gets the request that HttpHelper.getRequest builds from the script name
            // and this map.
            runRequest(HttpHelper.getRequest("SSFeeRpt.ashx", m));
        }
    };

    // 0=按汇总方式,1=按明细
    private int getHzOrMxMode() {
        // getCheckedRadioButtonId returns -1 when nothing is checked. That case, like any button
        // other than rdo_mx, falls to default and gives summary mode 0.
        switch (rdoGrpHzOrMx.getCheckedRadioButtonId()) {
            case R.id.rdo_mx:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Takes results back from the find screens. The request code picks the filter, selectedValue
     * becomes its id and selectedText becomes its button label. Codes other than 1 to 5 are
     * ignored, and data must not be null.
     */
    @Override
    public void onFindResult(int requestCode, Bundle data) {
        Log.d(LOG_TAG, "onFindResult:" + requestCode);
        switch (requestCode) {
            case 1:
                departId = data.getString("selectedValue");
                setButtonText(btnDepart, data.getString("selectedText"));
                break;
            case 2:
                accountId = data.getString("selectedValue");
                setButtonText(btnAccount, data.getString("selectedText"));
                break;
            case 3:
                feeTypeId = data.getString("selectedValue");
                setButtonText(btnFeeType, data.getString("selectedText"));
                break;
            case 4:
                feeItemId = data.getString("selectedValue");
                setButtonText(btnFeeItem, data.getString("selectedText"));
                break;
            case 5:
                employeeId = data.getString("selectedValue");
                setButtonText(btnEmployee, data.getString("selectedText"));
                break;
        }
    }
}
