/*
 * Edits one SheetItem2 of a sheet in an AlertDialog. The arguments sheetID and id choose the mode.
 * Without a sheetID there is no save button and nothing loads. With an id above zero the item is
 * fetched from the server; otherwise only the account list may be loaded. The server tasks fill
 * sheetItem or accountList, then call refreshForm to copy the model into the views. collectForm
 * copies the views back before a save. Choosing an ex-sheet posts the choice to the server, and
 * the item it returns replaces the current one.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.JsonReader;
import com.example.ZxswDroidAlpha.data.Row;
import com.example.ZxswDroidAlpha.data.SheetItem2;
import com.example.ZxswDroidAlpha.util.AmountParser;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class SheetItemDialog2 extends DialogFragment {
	private static final String className = SheetItemDialog2.class.getName();
	private Spinner payTypeSpinner;
	private TextView exSheetIdLabel;
	private Button exSheetIdButton;
	private View sheetAmountPanel;
	private TextView sheetAmountLabel;
	private TextView payedLabel;
	EditText payAmountText;
	private RadioGroup redBlueGroup;
	private EditText remarkText;
	private View.OnClickListener saveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// collectForm runs before refreshForm so the redraw shows the values as they were
			// parsed, such as the amount after AmountParser.
			collectForm();
			refreshForm();
			if (sheetItem == null) {
				Toast.makeText(getActivity(), "数据不完整，提交失败", Toast.LENGTH_SHORT)
						.show();
			} else {
				boolean dismiss;
				// Without a listener the dialog always closes; with one, its return value decides.
				if (listener != null) {
					dismiss = listener.onSave(sheetItem);
				} else {
					dismiss = true;
				}
				if (dismiss) {
					getDialog().dismiss();
				}
			}
		}
	};
	/**
	 * Opens ExSheetDialog with this dialog's sheetID and record id. On selection, the chosen
	 * ex-sheet id and the current pay type go to updateItems, whose response replaces sheetItem.
	 */
	private View.OnClickListener findClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ExSheetDialog finder = ExSheetDialog.find(getActivity());
			Bundle args = new Bundle();
			args.putString("sheetID", getSheetId());
			args.putInt("id", getRecordId());
			finder.setArguments(args);
			finder.setSelectListener(new ExSheetDialog.ExSheetSelectListener() {

				@Override
				public void onExSheetSelected(String sheetId) {
					Map<String, String> args = new HashMap<String, String>();
					args.put("exSheetID", sheetId);
					args.put("payType", getPayType());
					updateItems(args);
				}
			});
			finder.show(getActivity().getSupportFragmentManager(), "findExSheetID");
		}
	};
	private SaveListener listener;
	/**
	 * Supplied through setAccountList or created by AccountLoadTask; while it is null the spinner
	 * has no rows.
	 */
	AccountList accountList;
	/**
	 * Reads accountList on every call, so after notifyDataSetChanged the spinner shows whatever
	 * list is current.
	 */
	private BaseAdapter accountAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return accountList == null ? 0 : accountList.getCount();
		}

		@Override
		public Object getItem(int i) {
			return accountList == null ? null : accountList.getAccount(i);
		}

		private AccountList.Account getAccount(int i) {
			return (AccountList.Account) getItem(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			TextView txt;
			if (convertView instanceof TextView) {
				txt = (TextView) convertView;
			} else {
				Context ctx = parent.getContext();
				txt = new TextView(ctx);
			}
			// Padding is in raw pixels, not dp.
			int pxPadding = 2;
			txt.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);
			AccountList.Account item = getAccount(i);
			if (item != null) {
				// An account with accId 101 and accName Cash is shown as [101]Cash.
				txt.setText("[" + item.accId + "]" + item.accName);
			} else {
				txt.setText("---");
			}

			return txt;
		}
	};
	/**
	 * Null until an item is loaded or collectForm creates one; a server response can replace it.
	 */
	SheetItem2 sheetItem;

	public SheetItemDialog2() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_sheet_rec_item, null);

		String sheetId = getSheetId();
		int recordId = getRecordId();

		// The save button exists only when a sheetID is present. Its null listener is replaced
		// after show().
		if (!TextUtils.isEmpty(sheetId)) {
			builder.setPositiveButton("保存", null);
		}
		builder.setNegativeButton("取消", null);

		bindViews(view);

		builder.setView(view);
		AlertDialog dialog = builder.create();

		// getButton returns the button only once the dialog is shown. The listener set there
		// replaces the builder's handler, so saving no longer closes the dialog by itself;
		// saveClickListener dismisses it explicitly.
		dialog.show();

		if (!TextUtils.isEmpty(sheetId)) {
			dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
					saveClickListener);

			if (recordId > 0) { // 修改明细
				loadSheetItem(sheetId, recordId, true);
			} else { // 新增明细
				// For a new item, accounts are fetched only when an AccountList was supplied and
				// is empty; a null accountList starts no load here.
				if (accountList != null && accountList.getCount() <= 0) {
					loadAccounts();
				}
			}
		}
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	private void bindViews(View v) {
		payTypeSpinner = (Spinner) v.findViewById(R.id.cmb_paytype);
		exSheetIdLabel = (TextView) v.findViewById(R.id.lbl_exsheetid);
		exSheetIdButton = (Button) v.findViewById(R.id.btn_exsheetid);
		sheetAmountPanel = v.findViewById(R.id.pnl_sheetamo);
		sheetAmountLabel = (TextView) v.findViewById(R.id.lbl_sheetamo);
		payedLabel = (TextView) v.findViewById(R.id.lbl_payed);
		payAmountText = (EditText) v.findViewById(R.id.txt_payamo);
		redBlueGroup = (RadioGroup) v.findViewById(R.id.rdogrp_redblue);
		remarkText = (EditText) v.findViewById(R.id.txt_remark);

		// clearForm uses the views looked up above, so it must follow them.
		clearForm();

		payTypeSpinner.setAdapter(accountAdapter);

		exSheetIdButton.setOnClickListener(findClickListener);
	}

	public void setListener(SaveListener listener) {
		this.listener = listener;
	}

	public void setAccountList(AccountList accountList) {
		this.accountList = accountList;
	}

	private String getSheetId() {
		// Null when there are no arguments or no sheetID key.
		return getArguments() == null ? null : getArguments().getString("sheetID");
	}

	private int getRecordId() {
		// 0 when absent, which onCreateDialog treats as a new item.
		return getArguments() == null ? 0 : getArguments().getInt("id");
	}

	private String getPayType() {
		Object selected = payTypeSpinner.getSelectedItem();
		// v is null when nothing is selected or the selection is not an Account; the fallback then
		// gives an empty string.
		String v = (selected != null && selected instanceof AccountList.Account) ? ((AccountList.Account) selected).accId
				: null;
		return FormatUtil.valueOrDefault(v, "");
	}

	private void refreshForm() {
		if (sheetItem == null) {
			clearForm();
		} else {
			// Selects the first account whose accId equals payType. If none matches, the current
			// selection stays.
			if (accountAdapter.getCount() > 0
					&& !TextUtils.isEmpty(sheetItem.payType)) {
				for (int i = 0, n = accountAdapter.getCount(); i < n; i++) {
					Object item = accountAdapter.getItem(i);
					if (item != null && item instanceof AccountList.Account) {
						AccountList.Account acc = (AccountList.Account) item;
						if (sheetItem.payType.equals(acc.accId)) {
							payTypeSpinner.setSelection(i);
							break;
						}
					}
				}
			}

			// A linked ex-sheet shows its id and the amount panel and locks the red/blue choice.
			// Without one the panel is hidden and the choice stays editable.
			if (TextUtils.isEmpty(sheetItem.exSheetId)) {
				exSheetIdLabel.setText(null);
				sheetAmountPanel.setVisibility(View.GONE);
				setRedBlueEnabled(true);
			} else {
				exSheetIdLabel.setText(sheetItem.exSheetId);
				sheetAmountPanel.setVisibility(View.VISIBLE);
				setRedBlueEnabled(false);
			}
			sheetAmountLabel.setText(FormatUtil.formatAmount(sheetItem.sheetAmount));
			payedLabel.setText(FormatUtil.formatAmount(sheetItem.payed));
			payAmountText.setText(FormatUtil.formatAmount(sheetItem.payAmount));
			// Any redBlue other than -1, such as 1 or 0, checks blue.
			redBlueGroup
					.check(sheetItem.redBlue == -1 ? R.id.rdo_red : R.id.rdo_blue);
			remarkText.setText(sheetItem.remark);
		}
	}

	/**
	 * Changes each child rather than the group, because setEnabled on a ViewGroup does not pass
	 * down to its children.
	 */
	private void setRedBlueEnabled(boolean enable) {
		for (int i = 0, n = redBlueGroup.getChildCount(); i < n; i++) {
			redBlueGroup.getChildAt(i).setEnabled(enable);
		}
	}

	private void collectForm() {
		// A new item starts with id 0, no ex-sheet and zero amounts. An existing item keeps those
		// fields, since only the editable fields are overwritten below.
		if (sheetItem == null) {
			sheetItem = new SheetItem2();
			sheetItem.id = 0;
			sheetItem.exSheetId = "";
			sheetItem.payAmount = BigDecimal.ZERO;
			sheetItem.sheetAmount = BigDecimal.ZERO;
			sheetItem.payed = BigDecimal.ZERO;
		}

		sheetItem.payType = getPayType();

		sheetItem.payAmount = AmountParser
				.parse(payAmountText.getText().toString());
		int rbId = redBlueGroup.getCheckedRadioButtonId();
		// Anything other than red being checked, including nothing checked (-1), stores 1.
		sheetItem.redBlue = rbId == R.id.rdo_red ? -1 : 1;
		sheetItem.remark = remarkText.getText().toString().trim();
	}

	/**
	 * Resets the texts, the panel visibility and whether the radio buttons are enabled; the
	 * spinner selection and the checked radio button stay as they are.
	 */
	private void clearForm() {
		exSheetIdLabel.setText(null);
		sheetAmountPanel.setVisibility(View.GONE);
		sheetAmountLabel.setText(null);
		payedLabel.setText(null);
		payAmountText.setText(null);
		setRedBlueEnabled(true);
		remarkText.setText(null);
	}

	/**
	 * SheetItemLoadTask stores the returned item. If closeOnFailed is set, it closes the dialog
	 * when the load fails.
	 */
	private void loadSheetItem(String sheetId, int recordId,
			boolean closeOnFailed) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("id", Integer.toString(recordId));
		HttpUriRequest request = HttpHelper.postRequest(
				"RecSheet/QuerySheetItem", params);
		new SheetItemLoadTask(this, closeOnFailed).execute(request);
	}

	/**
	 * Adds sheetID and the current item's id unless the caller supplied them; with no sheetItem
	 * the id sent is 0. SheetItemUpdateTask stores the returned item.
	 */
	private void updateItems(Map<String, String> args) {
		if (!args.containsKey("sheetID")) {
			args.put("sheetID", getSheetId());
		}
		if (!args.containsKey("id")) {
			args.put("id", Integer.toString(sheetItem == null ? 0 : sheetItem.id));
		}

		HttpUriRequest request = HttpHelper.postRequest(
				"RecSheet/UpdateItems", args);
		new SheetItemUpdateTask(this).execute(request);
	}

	/**
	 * Leaves sheetItem unchanged when the response has no sheetItem object, and the calling tasks
	 * still report success in that case.
	 */
	void parseSheetItem(JSONObject json) throws JSONException {
		JSONObject jo = json.optJSONObject("sheetItem");
		if (jo != null) {
			sheetItem = SheetItem2.fromJson(jo);
		}
	}

	/**
	 * Returning true lets the dialog close after the save; false keeps it open.
	 */
	public static interface SaveListener {
		boolean onSave(SheetItem2 sheetItem);
	}

	public static class AccountList {
		private ArrayList<Account> items = new ArrayList<Account>();

		public static class Account {
			public String accId;
			public String accName;
			public String accTypeId;
		}

		/**
		 * A null table keeps the previous accounts; a non-null table replaces all of them.
		 */
		public void load(DataTable dt) {
			if (dt != null) {
				items.clear();
				for (Row row : dt.rows) {
					Account item = new Account();
					item.accId = row.getString("AccID");
					item.accName = row.getString("AccName");
					item.accTypeId = row.getString("AccTypeID");
					items.add(item);
				}
			}
		}

		public Account getAccount(int i) {
			// An out-of-range index returns null rather than throwing.
			return i >= 0 && i < items.size() ? items.get(i) : null;
		}

		public int getCount() {
			return items.size();
		}
	}

	/**
	 * A non-empty msg becomes errorMessage and the result is false; otherwise parseItems decides.
	 * On success the form is redrawn from sheetItem.
	 */
	class ResultTask extends ProgressTask {

		public ResultTask() {
			super(getActivity());
			responseType = 1;
		}

		@Override
		protected boolean onJsonObject(JSONObject json) {
			try {
				String msg = JsonReader.optString(json, "msg", (String) null);
				if (TextUtils.isEmpty(msg)) {
					return parseItems(json);
				} else {
					errorMessage = msg;
				}
			} catch (JSONException e) {
				// A JSONException from parseItems also ends as a failure, with a fixed message.
				errorMessage = "返回数据异常....";
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * By default any response is accepted; subclasses override this to read the data.
		 */
		protected boolean parseItems(JSONObject json) throws JSONException {
			return true;
		}

		@Override
		protected void showResult(Boolean result) {
			super.showResult(result);
			if (result) {
				refreshForm();
			}
		}
	}

	/**
	 * Called from onCreateDialog and, through LoadAccountsRunnable, after an item has loaded.
	 */
	final void loadAccounts() {
		HttpUriRequest request = HttpHelper.getRequest("Find/Account", null);
		new AccountLoadTask().execute(request);
	}

	private class AccountLoadTask extends ProgressTask {

		public AccountLoadTask() {
			super(getActivity());
			responseType = 1;
		}

		@Override
		protected boolean onJsonObject(JSONObject json) {
			try {
				// An explicit JSON null msg is treated as no message.
				String msg = json.isNull("msg") ? "" : json.getString("msg");
				if (TextUtils.isEmpty(msg)) {
					return parseItems(json);
				} else {
					errorMessage = msg;
				}
			} catch (JSONException e) {
				errorMessage = "返回数据异常....";
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Creates accountList on first use. A response without dt still succeeds and leaves the
		 * accounts as they were.
		 */
		protected boolean parseItems(JSONObject json) throws JSONException {
			JSONObject jo = json.optJSONObject("dt");
			if (accountList == null) {
				accountList = new AccountList();
			}
			if (jo != null) {
				DataTable dt = DataTable.parse(jo);
				accountList.load(dt);
			}
			return true;
		}

		@Override
		protected void showResult(Boolean result) {
			super.showResult(result);
			if (result) {
				// The adapter is notified before refreshForm, so the spinner already holds the
				// accounts when refreshForm selects the one matching payType.
				accountAdapter.notifyDataSetChanged();
				refreshForm();
			}
		}
	}

	/**
	 * Creates a fresh instance with Fragment.instantiate; the caller then sets the arguments, the
	 * listener and the account list.
	 */
	public static SheetItemDialog2 find(Context ctx) {
		return (SheetItemDialog2) Fragment.instantiate(ctx,
				SheetItemDialog2.class.getName());
	}
}
