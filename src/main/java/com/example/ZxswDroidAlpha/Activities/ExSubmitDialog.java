/*
 * Dialog for submitting a sheet against a customer balance. When the arguments carry a sheetID,
 * onCreateDialog adds a submit button, replaces its click handler and has PreSubmitTask fetch
 * figures from ExSheet/PreSubmit into preSubmitResult. Editing the prepay checkbox, the prepay
 * field or the moLing field runs recalcAndRefresh. That method copies the inputs into submitSheet
 * with collectFields, may auto-fill the account amount, then redraws the totals with
 * refreshAmounts. On submit the inputs are checked and confirmed, then submitSheet goes to the
 * callback, and the dialog closes only if the callback returns true.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.AccountSelector;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.util.AmountParser;
import com.example.ZxswDroidAlpha.util.FormatUtil;
import com.example.ZxswDroidAlpha.data.CustomerBalance;
import com.example.ZxswDroidAlpha.data.PaymentLine;
import com.example.ZxswDroidAlpha.data.Settlement;
import com.example.ZxswDroidAlpha.session.SalesSettings;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class ExSubmitDialog extends DialogFragment {
	private static final String className = ExSubmitDialog.class.getName();
	
	TextView sheetAmountView;
	TextView prepayLabel;
	CheckBox prepayCheckBox;
	EditText prepayInput;
	TextView submitAmountView;
	EditText moLingInput;
	EditText remarkInput;
	TextView custArrearView;
	AccountSelector accountSelector;
	
	/**
	 * Refilled from the views on every collectFields call, so it always reflects the inputs as
	 * last collected.
	 */
	Settlement submitSheet;
	/**
	 * Stays null until PreSubmitTask parses a reply; while it is null, refreshAmounts shows zero
	 * amounts.
	 */
	CustomerBalance preSubmitResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View dialogRoot = inflater.inflate(R.layout.fragment_sheet_ex_submit, null);
		
		// 获取参数
		submitSheet = new Settlement();
		// With no sheetID there is no submit button and no request, and only cancel is offered.
		final String sheetId = getSheetId();
		if (!TextUtils.isEmpty(sheetId)) {
			builder.setPositiveButton("提交", null);
		}
		builder.setNegativeButton("取消", null);
		
		bindViews(dialogRoot);
		builder.setView(dialogRoot);
		
		AlertDialog dialog = builder.create();
		// AlertDialog buttons can only be reached once the dialog is shown, so
		// overrideSubmitOnClick must come after this call.
		dialog.show();
		
		if (!TextUtils.isEmpty(sheetId)) {
			overrideSubmitOnClick(dialog);
			requestPreSubmit(sheetId);
		}
		
		return dialog;
	}
	
	private void bindViews(View dialogRoot)
	{
		sheetAmountView = (TextView)dialogRoot.findViewById(R.id.lbl_sheetamo);
		prepayLabel = (TextView)dialogRoot.findViewById(R.id.lbl_prepay);		
		prepayCheckBox = (CheckBox)dialogRoot.findViewById(R.id.chk_prepay);
		prepayInput = (EditText)dialogRoot.findViewById(R.id.txt_prepay);
		submitAmountView = (TextView)dialogRoot.findViewById(R.id.lbl_submitamo);
		moLingInput = (EditText)dialogRoot.findViewById(R.id.txt_moling);
		remarkInput = (EditText)dialogRoot.findViewById(R.id.txt_remark);
		custArrearView = (TextView)dialogRoot.findViewById(R.id.lbl_cust_arrear);
		
		accountSelector = (AccountSelector)dialogRoot.findViewById(R.id.view_acc_selector);		
		accountSelector.sheetTitle = "EX";
		
		prepayInput.setOnFocusChangeListener(focusChangeListener);
		prepayCheckBox.setOnCheckedChangeListener(prepayCheckedListener);
		moLingInput.setOnFocusChangeListener(moLingFocusListener);
	}
	
	// Replaces the default listener so the dialog is not closed before the input is checked
	private void overrideSubmitOnClick(AlertDialog dialog) {
		Button confirmButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		confirmButton.setOnClickListener(submitClickListener);
	}
	
	/**
	 * With no callback set, the submit button simply dismisses the dialog.
	 */
	private SubmitCallback callback;	
	public void setCallback(SubmitCallback callback) {	
		this.callback = callback;	
	}
	
	private View.OnClickListener submitClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			boolean dismiss = true;
			
			if(callback!=null){						
				// A field that still has focus has not yet run its focus-lost recalculation, so
				// the full recalculation (including auto-fill) runs here; otherwise the inputs are
				// only collected and redrawn.
				if (moLingInput.hasFocus() || prepayInput.hasFocus()) {
					recalcAndRefresh();
				} else {
					collectFields();
					refreshAmounts();
				}
				
				String errorText = "";
				// validatePrepay returns null when the input is valid, and TextUtils.isEmpty
				// treats null as empty.
				if (TextUtils.isEmpty(errorText = validatePrepay())) {
					
					DialogHelper.showDualButtonAlert(getActivity(),
							"是否确定入账？",
							"提示",
							"确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									// A false return keeps the dialog open so the user can correct
									// the input.
									if (callback.onSubmit(submitSheet)) {
										getDialog().dismiss();
									}
								}
							},
							"取消", null);
					// In both branches the dialog stays open here; the confirm or error alert
					// decides what happens next.
					dismiss = false;
				} else {
					DialogHelper.showAlert(getActivity(),
							errorText,
							"错误",
							"返回",
							null);
					dismiss = false;
				}
				
			}
			if(dismiss){
				getDialog().dismiss();
			}
		}
	};
	
	private String validatePrepay(){
		String message = null;
		
		// The prepay deduction may equal the prepay on hand but not exceed it: with prepay 100, a
		// checked amount of 150 is rejected and 100 passes. Unchecked amounts are not checked
		// here.
		if (submitSheet.isPaid
				&& submitSheet.payAmount.compareTo(preSubmitResult.prepay)>0) {
			message = "冲预付款金额 不能大于 预付款金额。";		
		}
		
		return message;
	}
	
	/**
	 * The recalculation runs when focus leaves the field, not on every keystroke.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				recalcAndRefresh();
			}
		}
	};
	
	/**
	 * Checking or unchecking the box changes whether payAmount counts toward the totals, so they
	 * are recalculated at once.
	 */
	private CompoundButton.OnCheckedChangeListener prepayCheckedListener = new CheckBox.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			recalcAndRefresh();
		}
	};
	
	private View.OnFocusChangeListener moLingFocusListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				recalcAndRefresh();
			}
		}
	};
	
	private void collectFields()
	{
		submitSheet.accountId = getSheetId();
		submitSheet.isPaid = prepayCheckBox.isChecked();
		submitSheet.payAmount = AmountParser.parse(prepayInput.getText().toString());
		submitSheet.balance = AmountParser.parse(moLingInput.getText().toString());
		submitSheet.remark = remarkInput.getText().toString();
		// There is always exactly one payment line, taken from the account selector.
		submitSheet.paymentLines = new PaymentLine[] {accountSelector.getSubmitAcc()};
	}
	
	final void refreshAmounts()
	{
		try {
			if (preSubmitResult == null) {
				clearAmounts();
			} else {
				sheetAmountView.setText(FormatUtil.format(preSubmitResult.sheetAmount));
				prepayLabel.setText(FormatUtil.format(preSubmitResult.prepay));
				
				// The total is the prepay amount (only when checked) plus moLing plus every
				// payment line: for example 30 + 5 + 65 gives 100.
				BigDecimal submitAmount = BigDecimal.ZERO;
				if (submitSheet.isPaid)
				{
					submitAmount = submitAmount.add(submitSheet.payAmount);
				}
				submitAmount = submitAmount.add(submitSheet.balance);
				for (PaymentLine paymentLine : submitSheet.paymentLines) {
					submitAmount = submitAmount.add(paymentLine.payAmount);
				}
				submitAmountView.setText(FormatUtil.format(submitAmount));
			
				// Zero or negative arrears are shown as a balance, without the sign: -20 shows as
				// 20 under the balance text, while 20 shows under the arrears text.
				if (preSubmitResult.arrears.doubleValue() <= 0) {
					custArrearView.setText("此客户当前余额："
							+ FormatUtil.format(preSubmitResult.arrears.abs()) + "元");
				} else {
					custArrearView.setText("此客户当前欠款："
							+ FormatUtil.format(preSubmitResult.arrears) + "元");
				}
			}
			
			// Writing the inputs back as formatted values keeps them consistent with the amounts
			// used in the totals.
			moLingInput.setText(FormatUtil.format(submitSheet.balance));
			prepayInput.setText(FormatUtil.format(submitSheet.payAmount));
			
			accountSelector.formatAmount();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	private void clearAmounts()
	{
		sheetAmountView.setText(FormatUtil.format(BigDecimal.ZERO));
		prepayLabel.setText(FormatUtil.format(BigDecimal.ZERO));
		submitAmountView.setText(FormatUtil.format(BigDecimal.ZERO));
		custArrearView.setText(null);
	}
	
	private void recalcAndRefresh()
	{
		collectFields();
		
		SalesSettings prefs = SalesSettings.getPrefs();
		// Auto-fill runs only when the preference is on, there is a payment line and the server
		// figures have arrived.
		if (prefs.isSubmitAutoFillAmo() && submitSheet.paymentLines != null
				&& submitSheet.paymentLines.length > 0 && preSubmitResult != null) {
			// The account line takes whatever the other inputs leave of the sheet amount: sheet
			// 100, moLing 5 and checked prepay 30 gives 65. collectFields then runs again so
			// submitSheet holds the new account amount.
			BigDecimal submitAmount = preSubmitResult.sheetAmount.subtract(submitSheet.balance);
			if (submitSheet.isPaid)
			{
				submitAmount = submitAmount.subtract(submitSheet.payAmount);
			}
			accountSelector.setPayAmo(submitAmount);
			collectFields();
		}
		
		refreshAmounts();
	}
	
	private String getSheetId() {
		// Without arguments or a sheetID this returns null.
		return getArguments() == null ? null : getArguments().getString("sheetID");
	}
	
	private void requestPreSubmit(String sheetId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		HttpGet request = HttpHelper.getRequest("ExSheet/PreSubmit", params);
		// If no request is built, no task runs and preSubmitResult stays null.
		if (request != null) {
			new PreSubmitTask().execute(request);
		}
	}
	
	class PreSubmitTask extends ProgressTask {

		public PreSubmitTask() {
			super(getActivity());
			responseType = 1;
		}

		@Override
		protected boolean onJsonObject(JSONObject json) {
			boolean result = false;

			try {
				// A missing or null msg counts as no message; any non-empty msg becomes the error
				// and the result is false.
				String msgString = json.isNull("msg") ? "" : json
						.getString("msg");

				if (TextUtils.isEmpty(msgString)) {
					result = parsePreSubmit(json);
				} else {
					errorMessage = msgString;
				}

			} catch (JSONException e) {
				errorMessage = "返回数据异常....";
				e.printStackTrace();
			}

			return result;
		}
		
		private boolean parsePreSubmit(JSONObject json)
		{
			boolean result = false;
			try {
				CustomerBalance preSubmit = CustomerBalance.parse(json.getJSONObject("preSubmit"));
				
				preSubmitResult = preSubmit;
				
				result = true;
			} catch (JSONException e) {
				errorMessage = "返回数据异常....";
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void showResult(Boolean result){
			// The totals are redrawn even on failure, and then show zero because preSubmitResult
			// is null.
			super.showResult(result);
			collectFields();
			refreshAmounts();
			if (result) {
				SalesSettings prefs = SalesSettings.getPrefs();
				
				if (prefs.isSubmitAutoFillAmo()) {
					// On load the account line gets the full sheet amount, without the moLing and
					// prepay subtraction that recalcAndRefresh applies.
					accountSelector.setPayAmo(preSubmitResult.sheetAmount);
					collectFields();
				}
				refreshAmounts();
				
				// The selector is preset with the account ID from the settings before it loads its
				// accounts.
				String accID = prefs.getAcc();
				accountSelector.accountId = accID;
				accountSelector.loadAccounts();
				
			} else {
				// A failed load closes the dialog; getDialog can return null if the dialog has
				// already gone.
				Dialog dialog = getDialog();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
	}
	
	/**
	 * Return true to have the dialog dismissed after a confirmed submit.
	 */
	public interface SubmitCallback
	{
		public boolean onSubmit(Settlement settlement);
	}
	
	/**
	 * Creates the dialog by class name; the caller supplies the sheetID argument and the callback.
	 */
	public static ExSubmitDialog from(Context context)
	{
		return (ExSubmitDialog)Fragment.instantiate(context, className);
	}

}
