/*
 * Collects a date range, an optional account and a summary-or-detail choice, and sends them as a
 * query to AccountRpt.ashx. Both dates start as the current moment each time the view is created,
 * and date picker dialogs replace them. The account id and label come back through onFindResult
 * from a find screen opened via the hosting RptActivity. The clear button resets the account. On
 * query, the current field values are formatted and passed through HttpHelper.getRequest to the
 * base class's runRequest.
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
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AccountReportFragment extends BaseRptFragment {
    private static final String TAG = AccountReportFragment.class.getName();

    /**
     * Both dates are read only when the query is sent, so the range goes to the server exactly as
     * picked.
     */
    Date startDate;
    Date endDate;

    /**
     * A null value means no account filter; it is passed through FormatUtil.nullToEmpty before it
     * goes into the request.
     */
    String accountId;

    Button startDateButton, endDateButton, accountButton, clearAccountButton;
    RadioGroup reportTypeGroup;
    Button queryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        Log.d(TAG, "createView");

        View view = inflater.inflate(R.layout.fragment_rpt_account, container,
                false);
        // Set here rather than in onCreate, so every newly created view starts from the current
        // moment; bindViews below needs them to be non-null.
        startDate = new Date();
        endDate = new Date();

        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        startDateButton = (Button) view.findViewById(R.id.btn_dtstart);
        endDateButton = (Button) view.findViewById(R.id.btn_dtend);
        accountButton = (Button) view.findViewById(R.id.btn_account);
        clearAccountButton = (Button) view.findViewById(R.id.btn_account_clear);
        reportTypeGroup = (RadioGroup) view.findViewById(R.id.rdogrp_hzormx);
        queryButton = (Button) view.findViewById(R.id.btn_query);

        // bindDate gets the Date as it is at bind time. Later picks reassign the field and update
        // the button text themselves inside the listeners.
        bindDate(startDateButton, startDate, startDateListener);
        bindDate(endDateButton, endDate, endDateListener);
        accountButton.setOnClickListener(accountPickListener);
        clearAccountButton.setOnClickListener(clearAccountListener);
        queryButton.setOnClickListener(queryListener);
    }

    private View.OnClickListener startDateListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The picker is seeded with the current startDate. The cancel button has no callback,
            // so cancelling leaves both the field and the label unchanged.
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
            // Mirrors the start picker; only confirming replaces endDate and relabels its button.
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

    private View.OnClickListener accountPickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // When no RptActivity is returned, the click does nothing. Request code 1 must match
            // the case handled in onFindResult.
            RptActivity rptActivity = getRptActivity();
            if (rptActivity != null) {
                rptActivity.showFind(AccountReportFragment.this, 1,
                        AccountFindFragment.class.getName());
            }
        }
    };

    private View.OnClickListener clearAccountListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nulling the id removes the filter, so the next query sends an empty accID.
            accountId = null;
            setButtonText(accountButton, null);
        }

    };


    private View.OnClickListener queryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Example: with no account picked and the detail radio checked, this sends date0 and
            // date1 as yyyy-MM-dd strings, accID as the nullToEmpty result, and type "1".
            Map<String, String> params = new HashMap<String, String>();
            params.put("date0", FormatUtil.format(startDate, "yyyy-MM-dd"));
            params.put("date1", FormatUtil.format(endDate, "yyyy-MM-dd"));
            params.put("accID", FormatUtil.nullToEmpty(accountId));
            params.put("type", Integer.toString(getReportType()));

            runRequest(HttpHelper.getRequest("AccountRpt.ashx", params));
        }

    };

    /**
     * Maps the checked radio button to the type parameter: rdo_mx gives 1, and anything else gives
     * 0, including -1 when nothing is checked.
     */
    private int getReportType() {
        int reportType;
        switch (reportTypeGroup.getCheckedRadioButtonId()) {
            case R.id.rdo_mx:
                reportType = 1;
                break;
            default:
                reportType = 0;
                break;
        }
        return reportType;
    }

    /**
     * Only request code 1 is handled, and other codes are ignored. A missing "selectedValue" or
     * "selectedText" key yields null from Bundle.getString.
     */
    @Override
    public void onFindResult(int requestCode, Bundle data) {
        Log.d(TAG, "onFindResult:" + requestCode);
        switch (requestCode) {
            case 1:
                accountId = data.getString("selectedValue");
                setButtonText(accountButton, data.getString("selectedText"));
                break;
        }
    }
}
