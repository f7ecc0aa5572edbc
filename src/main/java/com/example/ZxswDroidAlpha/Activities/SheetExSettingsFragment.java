package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.TransactionInfo;
import com.example.ZxswDroidAlpha.session.SalesSettings;

public class SheetExSettingsFragment extends Fragment
        implements SheetActivity.SheetShownListener, SheetActivity.SheetBackHandler {

    private static final String TAG = SheetExSettingsFragment.class.getName();

    Button sheetTypeButton;
    Button storeButton;
    Button passByButton;
    Button custButton;
    Button accButton;

    Button sheetTypeClearButton;
    Button storeClearButton;
    Button passByClearButton;
    Button custClearButton;
    Button accClearButton;

    CheckBox newItemRemarkCheck;
    CheckBox autoFillAmountCheck;
    CheckBox checkRefCheck;
    CheckBox lastPriceCheck;
    CheckBox tabletLayoutCheck;
    CheckBox showImageCheck;

    Button clearCacheButton;

    TransactionInfo sheetDefault;

    @Override
    public void onCreate(Bundle saveedInstanceState){
        Log.d(TAG, "create");
        super.onCreate(saveedInstanceState);

        // The action bar is set up on creation as well, not only when the host calls onShown.
        onShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "createView");
        View rootView = inflater.inflate(R.layout.fragment_sheet_ex_settings, container, false);
        bindViews(rootView);
        // Runs before the load started in onViewCreated can finish, so the first draw shows
        // local values through resetViews unless a previous sheetDefault is still held.
        refreshViews();
        return rootView;
    }

    private void bindViews(View rootView) {
        sheetTypeButton = (Button) rootView.findViewById(R.id.btn_def_sheettype);
        storeButton = (Button) rootView.findViewById(R.id.btn_def_store);
        passByButton = (Button) rootView.findViewById(R.id.btn_def_passby);
        custButton = (Button) rootView.findViewById(R.id.btn_def_cust);
        accButton = (Button) rootView.findViewById(R.id.btn_def_acc);

        sheetTypeClearButton = (Button) rootView.findViewById(R.id.btn_def_sheettype_clear);
        storeClearButton = (Button) rootView.findViewById(R.id.btn_def_store_clear);
        passByClearButton = (Button) rootView.findViewById(R.id.btn_def_passby_clear);
        custClearButton = (Button) rootView.findViewById(R.id.btn_def_cust_clear);
        accClearButton = (Button) rootView.findViewById(R.id.btn_def_acc_clear);

        newItemRemarkCheck = (CheckBox) rootView.findViewById(R.id.chk_new_item_with_remark);
        autoFillAmountCheck  = (CheckBox) rootView.findViewById(R.id.chk_submit_auto_fill_amo);
        checkRefCheck = (CheckBox) rootView.findViewById(R.id.chk_is_check_ref);
        lastPriceCheck = (CheckBox) rootView.findViewById(R.id.chk_is_last_price);
        tabletLayoutCheck = (CheckBox)rootView.findViewById(R.id.chk_use_tablet_layout);
        showImageCheck = (CheckBox) rootView.findViewById(R.id.chk_goods_show_image);

        clearCacheButton = (Button) rootView.findViewById(R.id.btn_clear_cache);

        sheetTypeButton.setOnClickListener(sheetTypeClickListener);
        storeButton.setOnClickListener(storeClickListener);
        passByButton.setOnClickListener(passByClickListener);
        custButton.setOnClickListener(custClickListener);
        accButton.setOnClickListener(accClickListener);

        sheetTypeClearButton.setOnClickListener(sheetTypeClearListener);
        storeClearButton.setOnClickListener(storeClearListener);
        passByClearButton.setOnClickListener(passByClearListener);
        custClearButton.setOnClickListener(custClearListener);
        accClearButton.setOnClickListener(accClearListener);

        newItemRemarkCheck.setOnCheckedChangeListener(newItemRemarkListener);
        autoFillAmountCheck.setOnCheckedChangeListener(autoFillAmountListener);
        checkRefCheck.setOnCheckedChangeListener(checkRefListener);
        lastPriceCheck.setOnCheckedChangeListener(lastPriceListener);
        tabletLayoutCheck.setOnCheckedChangeListener(tabletLayoutListener);
        showImageCheck.setOnCheckedChangeListener(showImageListener);

        clearCacheButton.setOnClickListener(clearCacheListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // The load starts only once the view exists, because its callback calls refreshViews,
        // which touches the bound views.
        HashMap<String, String> keyValues = new HashMap<>();
        SalesSettings settings = SalesSettings.getPrefs();
        keyValues.put("custID", settings.getCust());
        keyValues.put("accID", settings.getAcc());
        new SheetDefaultTask() {
            @Override
            protected void showResult(Boolean result) {
                // Same order as in saveSetting: the field is set by super.showResult before the
                // views are redrawn.
                super.showResult(result);
                refreshViews();
            }
        }.execute(HttpHelper.getRequest("ExSheet/GetSheetDefault", keyValues));
    }

    @Override
    public void onShown() {
        // onShown also runs from onCreate, so getActivity() may still be null here and the action bar setup
        // is then skipped.
        if (getActivity() != null) {
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The home arrow leaves the same way as back.
            case android.R.id.home:
                detachFromSheet();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean handleBackPressed(){
        detachFromSheet();
        // Back is always consumed; leaving goes through showSheetDefault instead of the default
        // back handling.
        return true;
    }

    /**
     * Assumes getActivity() is a SheetActivity; any other host throws ClassCastException.
     */
    private void detachFromSheet(){
        ((SheetActivity)getActivity()).showSheetDefault(this);
    }

    private View.OnClickListener sheetTypeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FindSheetTypeFragment picker = FindSheetTypeFragment.getInstance(getActivity());
            picker.sheetTitle = "EX";
            picker.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem displayItem) {
                    // The button text changes only after the server replies and refreshViews runs.
                    saveSetting("TransType", displayItem.code);
                }
            });
            picker.show(getFragmentManager(), "find");
        }
    };

    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FindStoreFragment picker = FindStoreFragment.getInstance(getActivity());
            picker.sheetTitle = "EX";
            picker.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem displayItem) {
                    saveSetting("StoreID", displayItem.code);
                }
            });
            picker.show(getFragmentManager(), "find");
        }
    };

    private View.OnClickListener passByClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EmployeeFindFragment picker = EmployeeFindFragment.getInstance(getActivity());
            picker.sheetTitle = "EX";
            picker.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem displayItem) {
                    saveSetting("PassBy", displayItem.code);
                }
            });
            picker.show(getFragmentManager(), "find");
        }
    };

    private View.OnClickListener custClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerFinderDialog picker = CustomerFinderDialog.from(getActivity());
            picker.sheetTitle = "EX";
            picker.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem displayItem) {
                    // Customer and account are kept only in local SalesSettings and never go
                    // through saveSetting, so the button text is set directly here instead of by a
                    // server reply.
                    SalesSettings.getPrefs().setCust(displayItem.code);
                    custButton.setText(displayItem.name);
                }
            });
            picker.show(getFragmentManager(), "find");
        }
    };

    private View.OnClickListener accClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountFinderDialog picker = AccountFinderDialog.from(getActivity());
            picker.sheetTitle = "EX";
            picker.setListener(new FindFragment.ItemSelectListener() {
                @Override
                public void onItemSelected(FindFragment.FindItem displayItem) {
                    SalesSettings.getPrefs().setAcc(displayItem.code);
                    accButton.setText(displayItem.name);
                }
            });
            picker.show(getFragmentManager(), "find");
        }
    };

    private View.OnClickListener sheetTypeClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSetting("TransType", null);
        }
    };

    private View.OnClickListener storeClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSetting("StoreID", "");
        }
    };

    private View.OnClickListener passByClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveSetting("PassBy", "");
        }
    };

    private View.OnClickListener custClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The empty text lasts until the next refreshViews, which then shows the server
            // customer name or the local fallback.
            SalesSettings.getPrefs().setCust(null);
            custButton.setText(null);
        }
    };

    private View.OnClickListener accClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SalesSettings.getPrefs().setAcc(null);
            accButton.setText(null);
        }
    };

    private CompoundButton.OnCheckedChangeListener newItemRemarkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SalesSettings.getPrefs().setNewItemWithRemark(b);
        }
    };

    private CompoundButton.OnCheckedChangeListener autoFillAmountListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SalesSettings.getPrefs().setSubmitAutoFillAmo(b);
        }
    };

    private CompoundButton.OnCheckedChangeListener checkRefListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SalesSettings.getPrefs().setCheckRef(b);
        }
    };

    private CompoundButton.OnCheckedChangeListener lastPriceListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SalesSettings.getPrefs().setLastPrice(b);
        }
    };

    private CompoundButton.OnCheckedChangeListener tabletLayoutListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SalesSettings.getPrefs().setTabletLayoutEx(b);
        }
    };

    private CompoundButton.OnCheckedChangeListener showImageListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SalesSettings.getPrefs().setGoodsShowImageEx(b);
        }
    };

    private View.OnClickListener clearCacheListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
            Toast.makeText(getActivity(), "图片缓存已清空。", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Must only run after bindViews, since every view field is used without a null check.
     */
    final void refreshViews() {
        SalesSettings settings = SalesSettings.getPrefs();
        // sheetDefault is null before the first reply arrives and after any reply without a
        // default.
        if (sheetDefault != null) {
            // Load Default value from sheet.
            sheetTypeButton.setText(sheetDefault.transName);
            storeButton.setText(sheetDefault.storeName);
            passByButton.setText(sheetDefault.passByName);
            // The server's customer name is used only when the default carries a customer id;
            // otherwise the locally stored value is shown.
            if (!TextUtils.isEmpty(sheetDefault.custId))
                custButton.setText(sheetDefault.custName);
            else
                custButton.setText(settings.getCust());
            if (!TextUtils.isEmpty(sheetDefault.accId))
                accButton.setText(sheetDefault.accName);
            else
                accButton.setText(settings.getAcc());
        }
        else {
            // Load default value from app
            resetViews();
        }

        // setChecked fires the change listener, so each listener is removed while the stored value
        // is applied and put back afterwards; otherwise every refresh would write the same value
        // straight back into SalesSettings.
        newItemRemarkCheck.setOnCheckedChangeListener(null);
        newItemRemarkCheck.setChecked(settings.isNewItemWithRemark());
        newItemRemarkCheck.setOnCheckedChangeListener(newItemRemarkListener);
        autoFillAmountCheck.setOnCheckedChangeListener(null);
        autoFillAmountCheck.setChecked(settings.isSubmitAutoFillAmo());
        autoFillAmountCheck.setOnCheckedChangeListener(autoFillAmountListener);
        checkRefCheck.setOnCheckedChangeListener(null);
        checkRefCheck.setChecked(settings.isCheckRef());
        checkRefCheck.setOnCheckedChangeListener(checkRefListener);
        lastPriceCheck.setOnCheckedChangeListener(null);
        lastPriceCheck.setChecked(settings.isLastPrice());
        lastPriceCheck.setOnCheckedChangeListener(lastPriceListener);
        tabletLayoutCheck.setOnCheckedChangeListener(null);
        tabletLayoutCheck.setChecked(settings.isTabletLayoutEx());
        tabletLayoutCheck.setOnCheckedChangeListener(tabletLayoutListener);
        showImageCheck.setOnCheckedChangeListener(null);
        showImageCheck.setChecked(settings.isGoodsShowImageEx());
        showImageCheck.setOnCheckedChangeListener(showImageListener);
    }

    /**
     * Server-side items are blanked, while customer and account still show the locally stored
     * values.
     */
    private void resetViews() {
        SalesSettings settings = SalesSettings.getPrefs();

        sheetTypeButton.setText(null);
        storeButton.setText(null);
        passByButton.setText(null);
        custButton.setText(settings.getCust());
        accButton.setText(settings.getAcc());
    }

    private void saveSetting(String operItem, String value) {
        HashMap<String, String> keyValues = new HashMap<>();
        keyValues.put("operItem", operItem);
        // A null value is sent the same as an empty string, so the clear buttons reach the server
        // identically whether they pass null or "".
        keyValues.put("defValue", value == null ? "" : value);
        SalesSettings settings = SalesSettings.getPrefs();
        // Every save carries the same custID and accID pair as the load request in onViewCreated(View,
        // Bundle).
        keyValues.put("custID", settings.getCust());
        keyValues.put("accID", settings.getAcc());
        new SheetDefaultTask(){
            @Override
            protected void showResult(Boolean result) {
                // super.showResult stores the loaded default first, so refreshViews here already
                // sees the server's reply.
                super.showResult(result);
                refreshViews();
            }
        }.execute(HttpHelper.postRequest("ExSheet/SetSheetDefault", keyValues));
    }

    /**
     * Shared by load and save; each caller overrides showResult to call refreshViews after
     * sheetDefault has been replaced.
     */
    class SheetDefaultTask extends ProgressTask {

        TransactionInfo loadedDefault;

        public SheetDefaultTask() {
            super(getActivity());
            responseType = 1;
        }

        @Override
        protected boolean onJsonObject(JSONObject jObject) {
            boolean success = false;
            try {
                // A null msg counts as empty; any non-empty msg is taken as a server error and its
                // text becomes errorMessage.
                String msg = jObject.isNull("msg") ? "" : jObject.getString("msg");
                if (TextUtils.isEmpty(msg)) {
                    success = parseSheetDefault(jObject);
                } else {
                    errorMessage = msg;
                }
            } catch (JSONException e) {
                // A malformed reply leaves success false and loadedDefault unset.
                errorMessage = "返回数据异常....";
                e.printStackTrace();
            }
            return success;
        }

        protected boolean parseSheetDefault(JSONObject jObject) throws JSONException {
            JSONObject jSheetDefault = jObject.has("sheetDefault") && !jObject.isNull("sheetDefault")
                    ? jObject.getJSONObject("sheetDefault") : null;
            if (jSheetDefault!=null) {
                loadedDefault = TransactionInfo.parse(jSheetDefault);
            }
            // A reply without sheetDefault still counts as success; loadedDefault then stays null
            // and the views fall back to local values.
            return true;
        }

        @Override
        protected void showResult(Boolean success) {
            super.showResult(success);
            // loadedDefault stays null when the reply carries a msg, fails to parse, or has no
            // sheetDefault, so any such reply clears sheetDefault and the next refreshViews falls
            // back to resetViews.
            sheetDefault = loadedDefault;
        }

    }

}
