/*
 * Holds the filter widgets of a payment report form and turns their current state into a request
 * for PayRpt.ashx through HttpHelper. The two date buttons' texts double as the date values, so
 * whatever handles their clicks must write the chosen date back into that text. typeOptions and
 * the filter strings are public and set by outside code. buildRequest reads them all, together
 * with both radio groups, each time it is called.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.methods.HttpUriRequest;

public class PayReportPanel
{
    public Button startDateButton, endDateButton;
    public Button typeButton, regionButton, regionClearButton;
    public Button supplierButton, supplierClearButton, employeeButton;
    public Button employeeClearButton, accountButton, accountClearButton;
    public Button supplierClassButton, supplierClassClearButton;
    public Button queryButton;

    public View rootView;
    public RadioGroup dateModeGroup, summaryGroup;
    public ServerChoice typeOptions;

    /**
     * Null until outside code assigns them; each goes through FormatUtil.toParam before entering
     * the request.
     */
    public String regionFilter, supplierId, employeeId, payType, supplierClass;

    public PayReportPanel(View view)
    {
        rootView = view;

        dateModeGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup1);

        startDateButton = (Button) rootView.findViewById(R.id.pay_button2);
        endDateButton = (Button) rootView.findViewById(R.id.pay_button3);
        typeButton = (Button)rootView.findViewById(R.id.pay_button4);
        regionButton = (Button)rootView.findViewById(R.id.pay_button5);
        regionClearButton = (Button)rootView.findViewById(R.id.pay_button6);
        supplierButton = (Button)rootView.findViewById(R.id.pay_button7);
        supplierClearButton = (Button)rootView.findViewById(R.id.pay_button8);
        employeeButton = (Button)rootView.findViewById(R.id.pay_button9);
        employeeClearButton = (Button)rootView.findViewById(R.id.pay_button10);
        accountButton = (Button)rootView.findViewById(R.id.pay_button11);
        accountClearButton = (Button)rootView.findViewById(R.id.pay_button12);
        supplierClassButton = (Button)rootView.findViewById(R.id.pay_button13);
        supplierClassClearButton = (Button)rootView.findViewById(R.id.pay_button14);


        summaryGroup = (RadioGroup)rootView.findViewById(R.id.radioGroup2);
        queryButton = (Button) rootView.findViewById(R.id.pay_button1);

        // Defaults to a ten-day range ending today; opened on the 20th, the start shows the 10th.
        startDateButton.setText(FormatUtil.formatDate(FormatUtil.addDays(new Date(), -10)));
        endDateButton.setText(FormatUtil.formatDate(new Date()));

        // Index 0 preselects the first of the three query modes, so type is sent as 0 until the
        // choice changes; the last argument is the prompt shown when picking.
        typeOptions = new ServerChoice(0, new String[]{"按供应商方式","按经手人方式","按付款账户方式"}, "请选择查询方式");
    }
    /**
     * Returns 1 when radio5 is checked and 0 otherwise, including when nothing in the group is
     * checked.
     */
    public int getOperDateFlag() {
        switch (dateModeGroup.getCheckedRadioButtonId()) {
            case R.id.radio5:
                return 1;

            default:
                return 0;
        }
    }
    /**
     * Returns 1 when radio3 is checked and 0 otherwise; the value is sent as hzOrMx.
     */
    public int getSummaryFlag() {
        switch (summaryGroup.getCheckedRadioButtonId()) {
            case R.id.radio3:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * All fourteen buttons share one listener, which must tell them apart by the clicked view.
     */
    public void setButtonListener(View.OnClickListener listener)
    {
        startDateButton.setOnClickListener(listener);
        endDateButton.setOnClickListener(listener);
        typeButton.setOnClickListener(listener);
        regionButton.setOnClickListener(listener);
        regionClearButton.setOnClickListener(listener);
        supplierButton.setOnClickListener(listener);
        supplierClearButton.setOnClickListener(listener);
        employeeButton.setOnClickListener(listener);
        employeeClearButton.setOnClickListener(listener);
        accountButton.setOnClickListener(listener);
        accountClearButton.setOnClickListener(listener);
        supplierClassButton.setOnClickListener(listener);
        supplierClassClearButton.setOnClickListener(listener);
        queryButton.setOnClickListener(listener);
    }

    /**
     * Builds a fresh map on every call, so the request captures the form at that moment; date0 and
     * date1 are the buttons' current text, in whatever format was last written there.
     */
    public HttpUriRequest buildRequest()
    {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("date0", startDateButton.getText().toString());
        map.put("date1", endDateButton.getText().toString());
        map.put("isOperDate",Integer.toString(getOperDateFlag()));
        map.put("type", Integer.toString(typeOptions.getIndex()));
        map.put("hzOrMx", Integer.toString(getSummaryFlag()));
        map.put("regionLst", FormatUtil.toParam(regionFilter));
        map.put("suppID", FormatUtil.toParam(supplierId));
        map.put("empID", FormatUtil.toParam(employeeId));
        map.put("payType", FormatUtil.toParam(payType));
        map.put("suppClassLst", FormatUtil.toParam(supplierClass));
        return HttpHelper.getRequest("PayRpt.ashx", map);
    }
}
