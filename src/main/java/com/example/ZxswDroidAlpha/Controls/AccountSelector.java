/*
 * A form row for choosing an account and entering an amount and remark: one spinner picks the
 * account type and a second spinner picks a specific account. loadAccounts fetches the account
 * list over HTTP through a ProgressTask, stores it in accounts, refreshes the account spinner and
 * preselects the entry whose id matches accountId. formatAmount and setPayAmo rewrite the amount
 * text through FormatUtil. getSubmitAcc reads the current selection and both fields back out as a
 * PaymentLine. The type list has only one fixed entry, so the type spinner always has exactly one
 * item.
 */
package com.example.ZxswDroidAlpha.Controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.util.AmountParser;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.PaymentLine;
import com.example.ZxswDroidAlpha.data.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSelector extends LinearLayout {

	/**
	 * Id of the account to preselect once loadAccounts succeeds; it is compared case-insensitively
	 * with each loaded accId, so it must be set before loadAccounts is called.
	 */
	public String accountId;
	/**
	 * When non-empty, loadAccounts sends it together with the selected type id as request
	 * parameters; when null or empty, the request goes out with no parameters.
	 */
	public String sheetTitle;

	/**
	 * Null until the first successful load, then replaced as a whole on each later successful
	 * load; the account adapter reads it directly.
	 */
	private AccountOption[] accounts;
	
	Spinner accTypeSpinner;
	Spinner accIdSpinner;

	EditText amountInput;
	EditText remarkInput;

	/**
	 * Serves the fixed accountTypes array to the type spinner; each row is a plain TextView
	 * showing typeName, and convertView is reused only when it is already a TextView.
	 */
	private BaseAdapter typeAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return accountTypes.length;
		}

		@Override
		public Object getItem(int position) {
			return accountTypes[position];
		}
		
		private AccountType typeAt(int position){

			return (AccountType) getItem(position);			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;			
			if(convertView instanceof TextView){
				textView = (TextView)convertView;
			}else{
				textView = new TextView(parent.getContext());
			}
			AccountType accountType = typeAt(position);
			if(accountType!=null){
				textView.setText(accountType.typeName);
			}else{
				textView.setText(null);
			}
			
			return textView;
		}
		
	};
	private AdapterView.OnItemSelectedListener typeSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {


		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {


		}

	};
	/**
	 * Reports zero items while accounts is null, and getItem returns null past the end, so getView
	 * shows an empty row instead of throwing.
	 */
	private BaseAdapter accountAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return accounts == null ? 0:accounts.length;
		}

		@Override
		public Object getItem(int position) {
			return (accounts != null && position < accounts.length) ? accounts[position] : null;
		}
		
		private AccountOption optionAt(int position){

			return (AccountOption) getItem(position);			
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;			
			if(convertView instanceof TextView){
				textView = (TextView)convertView;
			}else{
				textView = new TextView(parent.getContext());
			}
			AccountOption option = optionAt(position);
			if(option != null){
				textView.setText(option.accName);
			}else{
				textView.setText(null);
			}
			
			return textView;
		}
		
	};
	/**
	 * Declared after the adapters, but they read it only when the spinner asks for items, which
	 * happens after construction has finished.
	 */
	private AccountType[]accountTypes =  new AccountType[]{
			new AccountType("1", "现金或银行")
	};
	
	public AccountSelector(Context context) {
		this(context,null);
	}

	public AccountSelector(Context context, AttributeSet attrs) {
		super(context, attrs);

		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates the children straight into this layout; initViews must run after this, or its
		// findViewById calls return null.
		inflater.inflate(R.layout.view_acc_type, this);
		
		initViews();
	}
	
	private void initViews(){
		accTypeSpinner = (Spinner) findViewById(R.id.cmb_acctype);
		accIdSpinner = (Spinner) findViewById(R.id.cmb_accid);
		amountInput = (EditText) findViewById(R.id.txt_amo);
		remarkInput = (EditText) findViewById(R.id.txt_remark);
		
		accTypeSpinner.setAdapter(typeAdapter);
		accTypeSpinner.setOnItemSelectedListener(typeSelectedListener);
		accIdSpinner.setAdapter(accountAdapter);
	}
	
	/**
	 * Runs asynchronously and applies its results in showResult, so accounts is not yet updated
	 * when this method returns.
	 */
	public void loadAccounts(){
		
		ProgressTask task = new ProgressTask(getContext()) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				responseType = 1;

			}

			@Override
			protected boolean onJsonObject(JSONObject jo) {
				boolean boolResult = false;
				try {
					// A missing, null or empty msg counts as success; any other msg is reported
					// through errorMessage and leaves accounts unchanged.
					String msg = jo.isNull("msg") ? "" : jo.getString("msg");
					if (TextUtils.isEmpty(msg)) {
						boolResult = parseAccounts(jo);
					} else {
						errorMessage = msg;
					}
				} catch (JSONException e) {
					errorMessage = "返回数据异常....";
					e.printStackTrace();
				}
				return boolResult;
			}
			
			// Turns each row of the dt table into an AccountOption using the AccID, AccName and
			// AccTypeID columns. On a JSONException it returns false and leaves accounts as it
			// was.
			private boolean parseAccounts(JSONObject jo) {
				boolean result = false;
				try {
					DataTable dt = DataTable.parse(jo.getJSONObject("dt"));
					
					List<AccountOption> optionList = new ArrayList<AccountOption>();
					for(Row r: dt.rows){
						
						AccountOption option = new AccountOption();
						option.accId = r.getString("AccID");
						option.accName = r.getString("AccName");
						option.accTypeId = r.getString("AccTypeID");
						optionList.add(option);
					}
					
					// Assigned only after every row has been built, so a failure partway through
					// the loop keeps the previous list.
					accounts = new AccountOption[optionList.size()];
					optionList.toArray(accounts);
					
					result = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void showResult(Boolean result) {
				super.showResult(result);				

				if(result){
					// Makes the account spinner read its count and items again from the new array.
					accountAdapter.notifyDataSetChanged();

					// Example: accountId "a01" matches accId "A01" at index 2, so item 2 is
					// selected; if nothing matches, the spinner keeps its current selection.
					if(!TextUtils.isEmpty(accountId) && accounts != null){						
						for(int i=0;i<accounts.length;i++){
							if(accountId.equalsIgnoreCase(accounts[i].accId)){
								
								accIdSpinner.setSelection(i);
								break;
							}
						}						
					}
					
				}				
			}			
		};
		
		Map<String, String>params = new HashMap<String, String>();
		
		if(!TextUtils.isEmpty(sheetTitle)){
			params.put("sheetTitle", sheetTitle);
			// Assumes the type spinner has a selected item; with the single fixed type, this is
			// the AccountType at position 0.
			params.put("type", ((AccountType)accTypeSpinner.getSelectedItem()).typeId);
		}
		task.execute(new HttpUriRequest[]{HttpHelper.getRequest("Find/Account", params)});
	}
	
	/**
	 * Parses the typed amount and writes it back in formatted form, so the field always holds
	 * FormatUtil's rendering of the value.
	 */
	public void formatAmount(){
		
		BigDecimal value = AmountParser.parseDecimal(amountInput.getText().toString());
		amountInput.setText(FormatUtil.formatAmount(value));		
	}
	
	/**
	 * Returns a new PaymentLine each time. When no account is selected, for example before loading
	 * or after an empty result, only payAmount is set, to zero, and the ids and remark keep
	 * PaymentLine's defaults.
	 */
	public PaymentLine getSubmitAcc(){
		
		PaymentLine paymentPart = new PaymentLine();
		AccountOption option = (AccountOption)accIdSpinner.getSelectedItem();
		if(option!=null){
			paymentPart.accId = option.accId;
			paymentPart.accTypeId = option.accTypeId;
			paymentPart.payAmount =AmountParser.parseDecimal(amountInput.getText().toString());
			paymentPart.remark = remarkInput.getText().toString();
		}else{
			paymentPart.payAmount = BigDecimal.ZERO;
		}
		return paymentPart;		
	}
	
	public void setPayAmo(BigDecimal amo){
		
		String amoValue = FormatUtil.formatAmount(amo);
		amountInput.setText(amoValue);
	}
	
	private static class AccountType {
		
		public String typeId;
		public String typeName;
		
		public AccountType(String typeId, String typeName){
			this.typeId = typeId;
			this.typeName = typeName;
			
		}
	}
	
	/**
	 * One entry of the account list, filled from a result row in loadAccounts and copied into a
	 * PaymentLine by getSubmitAcc.
	 */
	public static class AccountOption {
		
		public String accTypeId;
		public String accId;
		public String accName;
	}	
}
