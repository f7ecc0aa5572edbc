/*
 * Hosts the report parameter panels. onCreate rejects paramIDs below 7 and otherwise adds a
 * PanelFragment that takes the intent's extras as its arguments. PanelFragment picks its layout
 * from paramID, gathers the panel's buttons into one indexed array and routes every click by its
 * index: date buttons open a picker, select buttons open a dialog picker or a finder, and clear
 * buttons drop a filter. Picked values wait in filters until the query button copies them into the
 * panel and runs its request.
 */
package com.example.ZxswDroidAlpha;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.ZxswDroidAlpha.Activities.BaseRptFragment;
import com.example.ZxswDroidAlpha.Activities.CustFindFragment;
import com.example.ZxswDroidAlpha.Activities.RegionSearchFragment;
import com.example.ZxswDroidAlpha.Activities.RptActivity;
import com.example.ZxswDroidAlpha.Activities.SupplierSelectFragment;
import com.example.ZxswDroidAlpha.Controls.AccountSearchPanel;
import com.example.ZxswDroidAlpha.Controls.CustClassPanel;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.EmployeeSearchPanel;
import com.example.ZxswDroidAlpha.Controls.KeyListPanel;
import com.example.ZxswDroidAlpha.Controls.PayReportPanel;
import com.example.ZxswDroidAlpha.Controls.RecReportPanel;
import com.example.ZxswDroidAlpha.Controls.SuppClassPanel;
import com.example.ZxswDroidAlpha.Controls.ValueListener;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Arrays;
import java.util.Date;

/**
 * 菜单参数页面：paramID 7 收款报表，8 付款报表，9 密钥管理；结果表格由RptActivity.showTable显示
 */
public class MenuActivity extends RptActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as 0, so it is rejected like every ID below 7. The return keeps a
		// finishing activity from getting a fragment.
		if (getIntent().getIntExtra("paramID", 0) < 7) {
			finish();
			return;
		}
		// On recreation the fragment manager restores the "query" fragment itself, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null)
			replaceFragment(null, Fragment.instantiate(this, PanelFragment.class.getName(), getIntent().getExtras()), "query");
	}

	public static class PanelFragment extends BaseRptFragment implements View.OnClickListener {
		/**
		 * Only one of recPanel and payPanel is set, chosen by paramID. The click handlers use
		 * recPanel != null to tell the Rec layout from the Pay layout.
		 */
		RecReportPanel recPanel;
		PayReportPanel payPanel;
		// query, date0, date1, then select/clear pairs for employee, account, class, region and customer (supplier)
		Button[] buttons;
		/**
		 * Slots are 0 employee, 1 account, 2 class, 3 region and 4 customer or supplier, and null
		 * means no filter. The select button for slot k is buttons[3 + 2k], and its clear button
		 * comes right after it.
		 */
		String[] filters = new String[5];

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			int paramID = getArguments().getInt("paramID");
			// ID 9 gets the key list panel and no click routing: buttons stays null and this
			// fragment is never registered as a listener.
			if (paramID == 9) {
				View view = inflater.inflate(R.layout.panel_key_list, container, false);
				new KeyListPanel(view);
				return view;
			}
			// Any ID other than 7 or 9 gets the Pay layout.
			View view = inflater.inflate(paramID == 7 ? R.layout.panel_rec_report : R.layout.panel_pay_report, container, false);
			if (paramID == 7) {
				recPanel = new RecReportPanel(view);
				recPanel.setButtonListener(this);
				bindChoice(recPanel.typeButton, recPanel.typeOptions);
				// onClick's index arithmetic depends on this order, so both branches must keep the
				// same positions.
				buttons = new Button[]{recPanel.queryButton, recPanel.startDateButton, recPanel.endDateButton,
						recPanel.employeeButton, recPanel.employeeClearButton,
						recPanel.accountButton, recPanel.accountClearButton,
						recPanel.customerClassButton, recPanel.customerClassClearButton,
						recPanel.regionButton, recPanel.regionClearButton,
						recPanel.customerButton, recPanel.customerClearButton};
			} else {
				payPanel = new PayReportPanel(view);
				payPanel.setButtonListener(this);
				bindChoice(payPanel.typeButton, payPanel.typeOptions);
				buttons = new Button[]{payPanel.queryButton, payPanel.startDateButton, payPanel.endDateButton,
						payPanel.employeeButton, payPanel.employeeClearButton,
						payPanel.accountButton, payPanel.accountClearButton,
						payPanel.supplierClassButton, payPanel.supplierClassClearButton,
						payPanel.regionButton, payPanel.regionClearButton,
						payPanel.supplierButton, payPanel.supplierClearButton};
			}
			return view;
		}

		@Override
		public void onClick(View v) {
			// A view that is not in the array gives -1. Since -1 % 2 is -1 in Java, no branch
			// below matches it.
			int i = Arrays.asList(buttons).indexOf(v);
			// Filters reach the panel only here, just before its request is built, so earlier
			// picks and clears take effect on the next query.
			if (i == 0) {
				if (recPanel != null) {
					recPanel.employeeId = filters[0];
					recPanel.payType = filters[1];
					recPanel.customerClass = filters[2];
					recPanel.regionFilter = filters[3];
					recPanel.customerId = filters[4];
					runRequest(recPanel.buildRequest());
				} else {
					payPanel.employeeId = filters[0];
					payPanel.payType = filters[1];
					payPanel.supplierClass = filters[2];
					payPanel.regionFilter = filters[3];
					payPanel.supplierId = filters[4];
					runRequest(payPanel.buildRequest());
				}
			} else if (i == 1 || i == 2) {
				// The button's current text seeds the picker, and text that will not parse opens
				// it at today. The picked date is written back as the button text.
				final Button button = (Button) v;
				DialogHelper.showDatePickerDialog(getActivity(), "日期", FormatUtil.parseDate(button.getText().toString()), "确定",
						new DialogHelper.DateCallback() {
					@Override
					public void onDatePicked(DialogInterface dialog, Date date, int which) {
						button.setText(FormatUtil.formatDate(date));
					}
				}, "取消", null);
			} else if (i > 8 && i % 2 == 1) {
				// Indexes 9 (region) and 11 (customer or supplier) open a finder. The request code
				// (i - 3) / 2 gives 3 and 4, the filter slots that onFindResult fills. Region
				// always uses RegionSearchFragment. Slot 4 uses the customer finder for the Rec
				// layout and the supplier finder otherwise.
				getRptActivity().showFind(this, (i - 3) / 2, (i == 9 ? RegionSearchFragment.class
						: recPanel != null ? CustFindFragment.class : SupplierSelectFragment.class).getName());
			} else if (i > 2 && i % 2 == 1) {
				showPicker((i - 3) / 2);
			} else if (i > 2) {
				filters[(i - 4) / 2] = null;
				setButtonText(buttons[i - 1], null);
			}
		}

		@Override
		public void onFindResult(int reqCode, Bundle data) {
			// reqCode is the slot that was passed to showFind, so it indexes filters directly, and
			// 3 + 2 * reqCode finds the select button; for example, code 3 gives buttons[9], the
			// region button.
			filters[reqCode] = data.getString("selectedValue");
			setButtonText(buttons[3 + reqCode * 2], data.getString("selectedText"));
		}

		private void showPicker(final int kind) {
			// Kind 2 uses the class layout, while employee and account share the search layout.
			// The view is inflated without a parent because the dialog becomes its container.
			View view = LayoutInflater.from(getActivity()).inflate(kind == 2 ? R.layout.panel_class : R.layout.panel_search, null);
			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).show();
			// The listener closes over kind and dialog, so a pick fills that slot, labels its
			// select button and dismisses the dialog.
			ValueListener listener = new ValueListener() {
				@Override
				public void onValueChanged(String label, String value, int valueType) {
					// The slot takes label, while the button shows value and falls back to label
					// when value is null.
					filters[kind] = label;
					setButtonText(buttons[3 + kind * 2], value != null ? value : label);
					dialog.dismiss();
				}
			};
			// For kind 2, the Rec layout gets customer classes and the Pay layout gets supplier
			// classes, matching the finder used for slot 4.
			if (kind == 0)
				new EmployeeSearchPanel(getActivity(), view).setListener(listener);
			else if (kind == 1)
				new AccountSearchPanel(getActivity(), view).setSelectionListener(listener);
			else if (recPanel != null)
				new CustClassPanel(getActivity(), view).setListener(listener);
			else
				new SuppClassPanel(getActivity(), view).setListener(listener);
		}
	}
}
