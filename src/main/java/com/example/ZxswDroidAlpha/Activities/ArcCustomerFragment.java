/*
 * Edits one customer record through a form. The shared customer field holds the record: fillForm
 * copies it into the views, and readForm copies the views back before fillParams turns it into
 * request parameters. Query, save and delete each run a CustomerTask against a Basic/Arc_Customer
 * endpoint. When the response carries a custInfo object, the task replaces the shared customer,
 * sets editing and refills the form. The editing flag makes save use Update instead of Create,
 * allows delete and locks the id field. The class and region pickers write straight into customer,
 * so readForm leaves those fields alone.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.data.Customer;
import com.example.ZxswDroidAlpha.data.JsonReader;
import com.example.ZxswDroidAlpha.util.AmountParser;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArcCustomerFragment extends Fragment {

    Button
            createButton,
            deleteButton,
            saveButton,
            queryButton;
    EditText
            custIdInput,
            custNameInput;
    Button
            custClassButton,
            custClassEmptyButton,
            regionButton,
            regionEmptyButton;
    EditText
            bonusTimesInput;
    Spinner
            priceSpinner;
    EditText
            discountInput;
    Spinner
            discountSpinner;
    CheckBox
            isBegCheck;
    CheckBox
            creditCheck;
    EditText
            creditInput;
    CheckBox
            limitCheck;
    Button
            birthdayButton;
    RadioGroup
            birthRadioGroup;
    RadioGroup
            sexRadioGroup;
    EditText
            telInput,
            remarkInput;

    /**
     * True once a server response has loaded a customer into the form. While set, save posts to
     * Update instead of Create, delete is allowed and the id input is disabled. Only resetCustomer
     * clears it.
     */
    boolean
            editing;
    /**
     * The record being edited. onCreate sets it before any view exists, and the class and region
     * pickers write into it directly; those listeners return early if it is null.
     */
    Customer
            customer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View root = inflater.inflate(R.layout.fragment_arc_customer, parent, false);
        // bindViews ends by calling fillForm, which reads customer. customer is non-null here
        // because the Fragment lifecycle runs onCreate, and so resetCustomer, before onCreateView.
        bindViews(root);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetCustomer();

    }

    private void bindViews(View root) {
        createButton = (Button) root.findViewById(R.id.btn_create);
        deleteButton = (Button) root.findViewById(R.id.btn_delete);
        saveButton = (Button) root.findViewById(R.id.btn_save);
        queryButton = (Button) root.findViewById(R.id.btn_query);
        custIdInput = (EditText) root.findViewById(R.id.txt_custid);
        custNameInput = (EditText) root.findViewById(R.id.txt_custname);
        custClassButton = (Button) root.findViewById(R.id.btn_custclass);
        custClassEmptyButton = (Button) root.findViewById(R.id.btn_custclass_empty);
        regionButton = (Button) root.findViewById(R.id.btn_custregion);
        regionEmptyButton = (Button) root.findViewById(R.id.btn_custregion_empty);
        bonusTimesInput = (EditText) root.findViewById(R.id.txt_bonustimes);
        priceSpinner = (Spinner) root.findViewById(R.id.cmb_price);
        discountInput = (EditText) root.findViewById(R.id.txt_discount);
        discountSpinner = (Spinner) root.findViewById(R.id.cmb_discount);
        isBegCheck = (CheckBox) root.findViewById(R.id.chk_isbeg);
        creditCheck = (CheckBox) root.findViewById(R.id.chk_iscredit);
        creditInput = (EditText) root.findViewById(R.id.txt_credit);
        limitCheck = (CheckBox) root.findViewById(R.id.chk_islimit);
        birthdayButton = (Button) root.findViewById(R.id.btn_birthday);
        birthRadioGroup = (RadioGroup) root.findViewById(R.id.rdogrp_birth);
        sexRadioGroup = (RadioGroup) root.findViewById(R.id.rdogrp_sex);
        telInput = (EditText) root.findViewById(R.id.txt_tel);
        remarkInput = (EditText) root.findViewById(R.id.txt_remark);

        // The listeners are instance fields set when the fragment is constructed, so they already
        // exist when the views are bound here.
        createButton.setOnClickListener(resetClickListener);
        deleteButton.setOnClickListener(deleteClickListener);
        saveButton.setOnClickListener(saveClickListener);
        queryButton.setOnClickListener(queryClickListener);
        custClassButton.setOnClickListener(custClassClickListener);
        custClassEmptyButton.setOnClickListener(custClassClearListener);

        regionButton.setOnClickListener(regionClickListener);
        regionEmptyButton.setOnClickListener(regionClearListener);

        // Both spinners list Integer items, which readForm casts back into priceId and discountId.
        priceSpinner.setAdapter(priceAdapter);
        discountSpinner.setAdapter(discountAdapter);

        birthdayButton.setOnClickListener(birthdayClickListener);

        fillForm();
    }

    /**
     * Copies customer into the views, and blanks the form through clearForm when customer is null.
     * Spinner positions equal the stored ids because both adapters start at 0.
     */
    private void fillForm() {
        if (customer == null) {
            clearForm();
        } else {
            custIdInput.setText(customer.customerId);
            // The id is the key for Update and Delete, so it is locked while a loaded record is
            // being edited.
            custIdInput.setEnabled(!editing);
            custNameInput.setText(customer.customerName);
            custClassButton.setText(TextUtils.isEmpty(customer.classId) ? "" : customer.className);
            regionButton.setText(TextUtils.isEmpty(customer.regionId) ? "" : customer.regionName);
            bonusTimesInput.setText(FormatUtil.formatNumber(customer.bonusTimes));
            // The price adapter has 19 items (0 to 18), so any other id would be an invalid
            // position. For example, priceId 20 falls back to the first entry.
            if (customer.priceId < 0 || customer.priceId > 18)
                priceSpinner.setSelection(0);
            else {
                priceSpinner.setSelection(customer.priceId);
            }
            discountInput.setText(FormatUtil.formatNumber(customer.discount));
            // Same guard for the 9 discount items (0 to 8).
            if (customer.discountId <= -1 || customer.discountId > 8)
                discountSpinner.setSelection(0);
            else {
                discountSpinner.setSelection(customer.discountId);
            }
            isBegCheck.setChecked(customer.isBeggar);

            creditCheck.setChecked(customer.creditEnabled);
            creditInput.setText(FormatUtil.formatMoney(customer.creditLimit));

            limitCheck.setChecked(customer.limitEnabled);

            // birthday holds an 8-digit yyyyMMdd date plus a flag character at index 8. For
            // example, "19900115N" checks the N button and shows 19900115, while "00000000Y"
            // checks Y and leaves the button blank.
            if (!TextUtils.isEmpty(customer.birthday)) {
                if (customer.birthday.length() > 8 && customer.birthday.charAt(8) == 'N') {
                    birthRadioGroup.check(R.id.rdo_birth_n);
                } else {
                    birthRadioGroup.check(R.id.rdo_birth_y);
                }
                if (customer.birthday.length() >= 8) {
                    String birthdayText = customer.birthday.substring(0, 8);
                    // All zeros is what readForm stores when no date was chosen, so it is shown as
                    // empty.
                    if (!"00000000".equals(birthdayText)) {
                        birthdayButton.setText(birthdayText);
                    } else
                        birthdayButton.setText(null);
                } else {
                    birthdayButton.setText(null);
                }
            } else {
                birthdayButton.setText(null);
                birthRadioGroup.check(R.id.rdo_birth_y);
            }

            // Only the exact strings 男 and 女 select a sex button. Anything else, including null or
            // the empty string that readForm writes, selects the neutral button.
            if ("男".equals(customer.sex)) {
                sexRadioGroup.check(R.id.rdo_m);
            } else if ("女".equals(customer.sex)) {
                sexRadioGroup.check(R.id.rdo_f);
            } else {
                sexRadioGroup.check(R.id.rdo_n);
            }
            telInput.setText(customer.telephone);
            remarkInput.setText(customer.remark);
        }
    }

    /**
     * Blank state for a new record: first spinner entries, the Y birth flag and the neutral sex
     * button.
     */
    private void clearForm() {
        custIdInput.setText(null);
        custNameInput.setText(null);
        custClassButton.setText(null);
        regionButton.setText(null);
        bonusTimesInput.setText(null);
        priceSpinner.setSelection(0);
        discountInput.setText(null);
        discountSpinner.setSelection(0);
        isBegCheck.setChecked(false);

        creditCheck.setChecked(false);
        creditInput.setText(null);
        limitCheck.setChecked(false);
        birthdayButton.setText(null);
        birthRadioGroup.check(R.id.rdo_birth_y);
        sexRadioGroup.check(R.id.rdo_n);
        telInput.setText(null);
        remarkInput.setText(null);
    }

    /**
     * Copies the views into customer, creating one if needed. classId and regionId are not read
     * here because the pickers already wrote them into customer. This must run before fillParams
     * so the request matches what is on screen.
     */
    private void readForm() {
        if (customer == null)
            customer = new Customer();
        customer.customerId = custIdInput.getText().toString().trim();
        customer.customerName = custNameInput.getText().toString().trim();

        // AmountParser turns the text fields into values; fillParams later calls toString on these
        // results.
        customer.bonusTimes = AmountParser.parse(bonusTimesInput.getText().toString());
        // The selected item is the adapter's Integer value (min + position), which equals the
        // position because min is 0.
        customer.priceId = (Integer) priceSpinner.getSelectedItem();
        customer.discount = AmountParser.parse(discountInput.getText().toString());
        customer.discountId = (Integer) discountSpinner.getSelectedItem();
        customer.isBeggar = isBegCheck.isChecked();

        customer.creditEnabled = creditCheck.isChecked();
        customer.creditLimit = AmountParser.parse(creditInput.getText().toString());
        customer.limitEnabled = limitCheck.isChecked();
        // stored as yyyyMMdd followed by a Y/N flag from the birth radio group
        customer.birthday = birthdayButton.getText().toString();
        if (TextUtils.isEmpty(customer.birthday))
            customer.birthday = "00000000";
        switch (birthRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rdo_birth_n:
                customer.birthday += "N";
                break;
            default:
                customer.birthday += "Y";
                break;
        }
        // Sex is stored as 男 or 女 for the two gendered buttons and as an empty string otherwise,
        // which matches what fillForm recognises.
        switch (sexRadioGroup.getCheckedRadioButtonId()) {
            case R.id.rdo_m:
                customer.sex = "男";
                break;
            case R.id.rdo_f:
                customer.sex = "女";
                break;
            default:
                customer.sex = "";
                break;
        }
        customer.telephone = telInput.getText().toString().trim();
        customer.remark = remarkInput.getText().toString().trim();
    }

    /**
     * Starts a new blank record. Resetting comes first because fillForm reads the fresh customer
     * and the cleared editing flag, which re-enables the id input.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            resetCustomer();
            fillForm();
        }
    };

    /**
     * Replaces the record with an empty Customer rather than null, so the pickers keep working and
     * readForm fills the same object.
     */
    private void resetCustomer() {
        editing = false;
        customer = new Customer();
    }

    /**
     * Delete acts only on a record loaded from the server (editing) with a non-empty id; otherwise
     * the click does nothing.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (customer != null
                    && !TextUtils.isEmpty(customer.customerId)
                    && editing) {
                DialogHelper.showDualButtonAlert(getActivity(), "是否删除当前商品？", "提示", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, String> params = new HashMap<>();
                        params.put("custID", customer.customerId);
                        // On success the form is reset to a new record because the deleted one is
                        // gone. The base showResult still runs first and applies any custInfo the
                        // response carried.
                        CustomerTask task = new CustomerTask() {
                            @Override
                            protected void showResult(Boolean success) {
                                super.showResult(success);
                                if (success) {
                                    resetCustomer();
                                    fillForm();
                                }
                            }
                        };
                        task.execute(HttpHelper.postRequest("Basic/Arc_Customer/Delete", params));
                    }
                }, "取消", null);
            }
        }
    };

    /**
     * Save sends the whole form. The path suffix follows editing, so a loaded record is updated
     * and anything else is created.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // readForm must come first so that fillParams sends the current view contents rather
            // than the last loaded values.
            readForm();
            Map<String, String> params = new HashMap<>();
            fillParams(params);
            CustomerTask task = new CustomerTask();
            String path = "Basic/Arc_Customer/";
            if (editing)
                path += "Update";
            else
                path += "Create";
            task.execute(HttpHelper.postRequest(path, params));
        }
    };

    /**
     * Opens a customer search dialog. Picking a result queries the full record by its code, and
     * CustomerTask then loads it and turns editing on.
     */
    private View.OnClickListener queryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CustomerFinderDialog findFragment = new CustomerFinderDialog();
            findFragment.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem item) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("custID", item.code);

                    new CustomerTask().execute(HttpHelper.getRequest("Basic/Arc_Customer/Query", params));
                }
            });
            findFragment.sheetTitle = "ArcCust";
            findFragment.setAutoSelect(false);
            findFragment.show(getFragmentManager(), "findCust");
        }
    };

    /**
     * The picked class goes into customer at once and only its name is shown; fillParams later
     * sends classId.
     */
    private View.OnClickListener custClassClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (customer == null) return;
            ClassFinderDialog dialog = ClassFinderDialog.from(getActivity());
            dialog.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem item) {
                    customer.classId = item.code;
                    customer.className = item.name;
                    custClassButton.setText(item.name);
                }
            });
            dialog.show(getFragmentManager(), "findCustClass");
        }
    };

    /**
     * Clearing sets both fields to null, which fillParams sends as an empty classID.
     */
    private View.OnClickListener custClassClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (customer == null) return;
            customer.classId = null;
            customer.className = null;
            custClassButton.setText(null);
        }
    };

    /**
     * Mirrors the class picker, storing regionId and regionName on customer and showing the name.
     */
    private View.OnClickListener regionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (customer == null) return;
            RegionFindFragment dialog = RegionFindFragment.getInstance(getActivity());
            dialog.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem item) {
                    customer.regionId = item.code;
                    customer.regionName = item.name;
                    regionButton.setText(item.name);
                }
            });
            dialog.show(getFragmentManager(), "findCustClass");
        }
    };

    /**
     * A null regionId is sent as an empty regionID by fillParams.
     */
    private View.OnClickListener regionClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (customer == null) return;
            customer.regionId = null;
            customer.regionName = null;
            regionButton.setText(null);
        }
    };

    /**
     * Opens a date picker seeded with the button's date. It uses the current time when the button
     * is empty, all zeros or unparseable. The picked date is written back as yyyyMMdd text, and
     * readForm appends the birth flag later.
     */
    private View.OnClickListener birthdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            String dateStr = birthdayButton.getText().toString().trim();

            // Declared final so the picker callback can format the chosen date with the same
            // pattern.
            final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

            Date date = new Date();

            if (!TextUtils.isEmpty(dateStr) && !"00000000".equals(dateStr)) {
                try {
                    date = format.parse(dateStr);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            DialogHelper.showDatePickerDialog(getActivity(), "选择生日", date, "确定", new DialogHelper.DateCallback() {
                @Override
                public void onDatePicked(DialogInterface dialog, Date date, int which) {
                    birthdayButton.setText(format.format(date));
                }
            }, "取消", null);

        }
    };

    /**
     * Maps customer fields to request parameter names, and does nothing when customer is null.
     * Boolean flags are sent as true/false strings, and priceID and discountID as decimal
     * integers.
     */
    private void fillParams(Map<String, String> params) {
        if (customer == null)
            return;
        params.put("custID", customer.customerId);
        params.put("custName", customer.customerName);
        // A missing class or region is sent as an empty string rather than left out.
        params.put("classID", FormatUtil.valueOrDefault(customer.classId, ""));
        params.put("regionID", FormatUtil.valueOrDefault(customer.regionId, ""));
        params.put("bonusTimes", customer.bonusTimes.toString());
        params.put("priceID", Integer.toString(customer.priceId));
        params.put("discount", customer.discount.toString());
        params.put("discountID", Integer.toString(customer.discountId));
        params.put("isBeg", Boolean.toString(customer.isBeggar));

        params.put("isCredit", Boolean.toString(customer.creditEnabled));
        params.put("credit", customer.creditLimit.toString());
        params.put("isLimit", Boolean.toString(customer.limitEnabled));

        params.put("birthday", customer.birthday);

        params.put("sex", customer.sex);
        params.put("tel", customer.telephone);
        params.put("remark", customer.remark);
    }

    /**
     * 19 entries with values 0 to 18. Value 0 is labelled as the retail price (零售价) and value n as
     * 售价n.
     */
    private PriceAdapter priceAdapter = new PriceAdapter(0, 19) {
        @Override
        public String label(int position, int value) {
            String name;
            if (value == 0)
                name = "零售价";
            else
                name = "售价" + value;
            return name;
        }
    };

    /**
     * 9 entries with values 0 to 8. Value 0 is shown as dashes and value n as 折扣n.
     */
    private PriceAdapter discountAdapter = new PriceAdapter(0, 9) {
        @Override
        public String label(int position, int value) {
            String name;
            if (value == 0)
                name = "----";
            else
                name = "折扣" + value;
            return name;
        }
    };

    /**
     * Spinner adapter over consecutive Integer values starting at min; subclasses only supply the
     * label. getCount returns max, so with min 0 the items are 0 to max-1.
     */
    private static abstract class PriceAdapter extends BaseAdapter {
        private int min, max;

        public PriceAdapter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int getCount() {
            return max;
        }

        @Override
        public Object getItem(int position) {
            return min + position;
        }

        public int itemValue(int position) {
            return (Integer) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView only when it is already a TextView, otherwise it builds a plain
         * single-line TextView. BaseAdapter's default getDropDownView uses this same view for the
         * dropdown list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            if (convertView instanceof TextView)
                v = (TextView) convertView;
            else
                v = new TextView(parent.getContext());
            v.setText(label(position, itemValue(position)));
            v.setPadding(0, 4, 0, 4);
            v.setSingleLine(true);
            return v;
        }

        public abstract String label(int position, int value);
    }

    /**
     * Request runner shared by query, save and delete. onJsonObject parses the response, then
     * showResult loads any returned customer into the fragment.
     */
    private class CustomerTask extends ProgressTask
    {

        public CustomerTask() {
            super(getActivity());
            responseType = 1;
        }

        /**
         * Hides the fragment's customer field. It stays null unless the response has a non-null
         * custInfo, so showResult checks it before copying it into
         * ArcCustomerFragment.this.customer.
         */
        protected Customer customer;

        @Override
        protected void showResult(Boolean success) {
            super.showResult(success);
            // A successful response without custInfo changes nothing here, so the form and the
            // editing flag keep their current state.
            if (success && customer != null) {
                ArcCustomerFragment.this.customer = customer;
                editing = true;
                fillForm();
            }
        }

        @Override
        protected boolean onJsonObject(JSONObject jsonObject) {
            try {
                String err = JsonReader.optString(jsonObject, "msg", "");
                if (TextUtils.isEmpty(err)) {
                    return parseCustomer(jsonObject);
                } else {
                    errorMessage = err;
                }
            } catch (JSONException e) {
                errorMessage = "返回数据异常....";
                e.printStackTrace();
            }
            return false;
        }

        /**
         * Returns true even when custInfo is missing or null, so a plain acknowledgement counts as
         * success.
         */
        protected boolean parseCustomer(JSONObject jsonObject) throws JSONException {
            if (jsonObject.has("custInfo") && !jsonObject.isNull("custInfo")) {
                JSONObject custObj = jsonObject.getJSONObject("custInfo");
                customer = Customer.parse(custObj);
            }
            return true;
        }
    }
}
