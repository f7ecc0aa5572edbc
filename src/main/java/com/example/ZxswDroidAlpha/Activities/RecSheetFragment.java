/*
 * Shows one SaleSheet, with its header labels and a scrollable table of item rows, and edits it
 * through server requests. Most actions build a parameter map, send it through HttpHelper to a
 * "RecSheet" endpoint, and run it with a RecQueryTask subclass. That task's showResult swaps in
 * the parsed sheet and calls refreshViews. The sheet field is the shared state: click listeners,
 * menu preparation and the item adapter all read it, and they do nothing or hide options while it
 * is null. bindViews must run before the first load, because refreshViews and the adapter use the
 * bound views and the header row.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.Controls.Base.FixedRptRow;
import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.Controls.LviSheetRecItem;
import com.example.ZxswDroidAlpha.Controls.RowContainer;
import com.example.ZxswDroidAlpha.Controls.TextStyles;
import com.example.ZxswDroidAlpha.data.JsonReader;
import com.example.ZxswDroidAlpha.data.SaleSheet;
import com.example.ZxswDroidAlpha.data.SheetItem2;
import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecSheetFragment extends Fragment implements SheetActivity.SheetShownListener {

	private static final String TAG = SheetExFragment.class.getName();
	/**
	 * Current sheet; null until a response carries one. Every handler reads it at click time
	 * rather than capturing it.
	 */
	private SaleSheet sheet;
	/**
	 * Created on the first item click, then reused for every later item dialog.
	 */
	private SheetItemDialog2.AccountList accountList;

	TextView lblHedge;
	TextView lblIsRef;
	TextView lblAudit;
	TextView lblPrepayBlue;
	TextView lblPrepayRed;
	TextView lblSheetState;
	TextView lblSheetId;
	TextView lblDate;
	TextView lblCustId;
	TextView lblPassBy;
	TextView lblRemark;
	TextView lblSumAmo;
	/**
	 * Column-title row. measureColumns sets its widths, and its horizontal scroll is mirrored to
	 * each item row.
	 */
	LviSheetRecItem header;
	ListView sheetItemsList;
	Button btnPrev;
	Button btnNext;

	/**
	 * One instance serves both the header and the list. itemClickListener ignores clicks while its
	 * moved flag is true.
	 */
	private FixedRptRow.TouchSyncListener touchListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "create");
		super.onCreate(savedInstanceState);
		super.setHasOptionsMenu(true);
		// Sets up the action bar at creation as well as whenever the host activity reports the
		// sheet as shown.
		onShown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createView");
		View v = inflater.inflate(R.layout.fragment_sheet_rec, container, false);
		bindViews(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after bindViews, so the views the response refreshes already exist.
		loadLatest();
	}

	@Override
	public void onShown() {
		// getActivity() may be null here, so the action bar is set only when it is not.
		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * Looks up every label, the header row, the list and the paging buttons, then wires their
	 * listeners and the adapter.
	 */
	private void bindViews(View v) {
		lblHedge = (TextView) v.findViewById(R.id.lbl_hedge);
		lblIsRef = (TextView) v.findViewById(R.id.lbl_isref);
		lblAudit = (TextView) v.findViewById(R.id.lbl_audit);
		lblPrepayBlue = (TextView) v.findViewById(R.id.lbl_isprepay_blue);
		lblPrepayRed = (TextView) v.findViewById(R.id.lbl_isprepay_red);
		lblSheetState = (TextView) v.findViewById(R.id.lbl_sheetstate);
		lblSheetId = (TextView) v.findViewById(R.id.lbl_sheetid);
		lblDate = (TextView) v.findViewById(R.id.lbl_date);
		lblCustId = (TextView) v.findViewById(R.id.lbl_custid);
		lblPassBy = (TextView) v.findViewById(R.id.lbl_passby);
		lblRemark = (TextView) v.findViewById(R.id.lbl_remark);

		//合计金额
		lblSumAmo = (TextView) v.findViewById(R.id.lbl_sumamo);

		//单据内容标题栏
		header = (LviSheetRecItem) v.findViewById(R.id.lv_header);
		//单据内容
		sheetItemsList = (ListView) v.findViewById(R.id.lv_sheetitems);

		//翻页按钮
		btnPrev = (Button) v.findViewById(R.id.btn_prev);
		btnNext = (Button) v.findViewById(R.id.btn_next);

		// Each editable header field is underlined by TextStyles.underline and gets a click
		// handler. The handlers do nothing while no sheet is loaded.
		TextStyles.underline(lblDate);
		lblDate.setOnClickListener(dateClickListener);

		TextStyles.underline(lblPassBy);
		lblPassBy.setOnClickListener(passByClickListener);

		TextStyles.underline(lblCustId);
		lblCustId.setOnClickListener(custClickListener);

		TextStyles.underline(lblRemark);
		lblRemark.setOnClickListener(remarkClickListener);

		// Sharing one listener between header and list lets the moved flag reflect touches on
		// either of them.
		touchListener = new FixedRptRow.TouchSyncListener(header);
		header.setOnTouchListener(touchListener);

		sheetItemsList.setAdapter(itemAdapter);
		sheetItemsList.setOnItemClickListener(itemClickListener);
		sheetItemsList.setOnItemLongClickListener(itemLongClickListener);
		sheetItemsList.setOnTouchListener(touchListener);


		btnPrev.setOnClickListener(prevClickListener);
		btnNext.setOnClickListener(nextClickListener);
	}

	/**
	 * The "itemID" extra is the list position put there by itemLongClickListener's context menu. A
	 * missing extra gives -1 and the selection is not handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = item.getIntent();
		int id = intent.getIntExtra("itemID", -1);
		if (id < 0)
			return false;
		final SheetItem2 selected = (SheetItem2) itemAdapter.getItem(id);
		switch (item.getItemId()) {
		// Item id 0 is the only one the context menu adds. After confirmation the item's server
		// id, not its position, is sent.
		case 0:	//delete item
			DialogHelper.showDualButtonAlert(getActivity(), "是否要删除这条记录？", "提示", "确定", 
					new DialogInterface.OnClickListener() {
		    	@Override
				public void onClick(DialogInterface dialog, int which) {
		    		deleteSheetItem(sheet.sheetId, selected.id);
				}
		    }, "取消", null);
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_rec_sheet, menu);
	}

	/**
	 * Only group 0 items are handled. Each toggle sends the inverted current value as a string:
	 * prepay true sends "false", and an audited sheet sends audit "0", otherwise "1". The reply
	 * replaces the sheet, and refreshViews then rebuilds the menu state.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == 0) {
			Intent intent;
			switch (item.getItemId()) {
			case R.id.menu_new_sheet:
				createNewSheet();
				break;
			case R.id.menu_sheet_isprepay:
				if (sheet != null) {
					updateSheetField("isPrepay", Boolean.toString(
							!sheet.prepay));
				}
				break;
			case R.id.menu_sheet_isref:
				if (sheet != null) {
					updateSheetField("isRef", Boolean.toString(
							!sheet.ref));
				}
				break;
			case R.id.menu_sheet_audit:
				if (sheet != null) {
					updateSheetField("audit", 
							sheet.isAudited() ? "0" : "1");
				}
				break;
			case R.id.menu_submit_sheet:
				if (sheet != null) {
					DialogHelper.showDualButtonAlert(getActivity(), "您真的要入账吗？", "提示", "确定", 
							new DialogInterface.OnClickListener() {
				    	@Override
						public void onClick(DialogInterface dialog, int which) {
				    		submitSheet(sheet.sheetId);
						}
				    }, "取消", null);
				}
				break;
			// Acts only on an intent whose action is "update" or "copy". With "update", the
			// intent's redBlue extra is sent, defaulting to 0.
			case R.id.menu_sheet_redblue:
				intent = item.getIntent();
				if (sheet != null && intent != null) {
					if ("update".equalsIgnoreCase(intent.getAction())) {
						updateSheetField("redBlue", Integer.toString(
								intent.getIntExtra("redBlue", 0)));
					} else if ("copy".equalsIgnoreCase(intent.getAction())) {
						DialogHelper.showDualButtonAlert(getActivity(), "您真的要对冲此单据吗？", "提示", "确定", 
								new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
							}
					    }, "取消", null);
					}
				}
				break;
			case R.id.menu_print:
				printSheet();
				break;
			case R.id.menu_delete_sheet:
				if (sheet != null) {
					DialogHelper.showDualButtonAlert(getActivity(), "将要删除单据" + sheet.sheetId + "，是否继续？", 
							"提示", "确定", 
							new DialogInterface.OnClickListener() {
				    	@Override
						public void onClick(DialogInterface dialog, int which) {
				    		deleteSheet(sheet.sheetId);
						}
				    }, "取消", null);
				} else {
					Toast.makeText(getActivity(), "未加载单据", Toast.LENGTH_SHORT).show();
				}
				break;
			// Reloads the current sheet by id, or the latest sheet when none is loaded.
			case R.id.menu_refresh:
				if (sheet != null) {
					loadSheet(sheet.sheetId);
				} else {
					loadLatest();
				}
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilt after each refresh, because refreshViews invalidates the menu. With a sheet: submit
	 * and delete show only in draft state, prepay only when the sheet is deletable, and isref only
	 * when redBlue is -1. Print shows in draft state only if AppState.beforeAccPrint is set.
	 * Without a sheet, only submit and redblue are hidden; the other items keep their
	 * menu-resource state.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Log.d(TAG, "prepare menu");
		AppState state = AppState.getInstance();
		MenuItem item;
		Intent intent;
	
		if (sheet != null) {
			item = menu.findItem(R.id.menu_submit_sheet);
			item.setVisible(sheet.isDraftState());
	
			item = menu.findItem(R.id.menu_sheet_isprepay);
			item.setVisible(sheet.isDeletable()).
				setChecked(sheet.prepay);
			
			item = menu.findItem(R.id.menu_sheet_isref);
			item.setVisible(sheet.redBlue == -1).
				setChecked(sheet.ref);
	
			item = menu.findItem(R.id.menu_sheet_audit);
			item.setChecked(sheet.isAudited());
	
			item = menu.findItem(R.id.menu_delete_sheet);
			item.setVisible(sheet.isDraftState());
			
			// The red/blue item stays visible but disabled, and it carries a fresh Intent with no
			// action.
			item = menu.findItem(R.id.menu_sheet_redblue);
			item.setVisible(true).
				setEnabled(false);
			intent = new Intent();
			if (sheet.isDraftState()) {
				menu.findItem(R.id.menu_print).setVisible(state.beforeAccPrint);
			} else {
				menu.findItem(R.id.menu_print).setVisible(true);
			}
			item.setIntent(intent);
		} else {
			menu.findItem(R.id.menu_submit_sheet).setVisible(false);
			menu.findItem(R.id.menu_sheet_redblue).setVisible(false);
		}
	}

	/**
	 * Reuses the fragment tagged "print" or instantiates a PrintManagerFragment. It hands over the
	 * current sheet as it is, then asks the host, cast to SheetActivity, to swap this fragment for
	 * it.
	 */
	private void printSheet() {
		SheetActivity activity = (SheetActivity) getActivity();
		Fragment sheetFragment = this;
		Fragment printFragment = getActivity().getSupportFragmentManager().findFragmentByTag("print");
		if (printFragment == null) {
			printFragment = Fragment.instantiate(getActivity(), PrintManagerFragment.class.getName());
		}
		((PrintManagerFragment) printFragment).setSheet(sheet);
		activity.replaceFragment(sheetFragment, printFragment, "print");
	}

	//更新单据显示
	private void refreshViews() {
		if (sheet == null) {
			clearViews();
		} else {
			// Each flag label shows only when its condition holds. The prepay labels also depend
			// on redBlue: 1 shows the blue label, -1 the red one, and any other value shows
			// neither.
			lblHedge.setVisibility(sheet.hasRedSheetId() ? View.VISIBLE : View.GONE);
			lblIsRef.setVisibility(sheet.ref ? View.VISIBLE : View.GONE);
			lblAudit.setVisibility(sheet.isAudited() ? View.VISIBLE : View.GONE);
			if (sheet.prepay) {
				lblPrepayBlue.setVisibility(
						sheet.redBlue == 1 ? View.VISIBLE : View.GONE);
				lblPrepayRed.setVisibility(
						sheet.redBlue == -1 ? View.VISIBLE : View.GONE);
			} else {
				lblPrepayBlue.setVisibility(View.GONE);
				lblPrepayRed.setVisibility(View.GONE);
			}
			// Visible when the state is not zero, but only "1" and "2" get text; any other nonzero
			// state is hidden again by the else branch.
			lblSheetState.setVisibility(sheet.isStateZero() ? View.GONE : View.VISIBLE);
			if ("1".equals(sheet.sheetState)) {
				lblSheetState.setText("已结算");
			} else if ("2".equals(sheet.sheetState)) {
				lblSheetState.setText("挂账");
			} else {
				lblSheetState.setVisibility(View.GONE);
				lblSheetState.setText("");
			}
		
			lblSheetId.setText(sheet.sheetId);
			lblDate.setText(sheet.passDate);
			lblCustId.setText(sheet.custName);
			lblPassBy.setText(sheet.passByName);
			lblRemark.setText(sheet.remark);
			lblSumAmo.setText(FormatUtil.formatAmount(sheet.payAmount));
		
			ColorStateList colorStates;
		
			// A redBlue of -1 switches the header texts to the red color list; every other value
			// uses the normal one.
			switch (sheet.redBlue) {
			case -1:
				colorStates = getActivity().getResources().getColorStateList(R.color.clickable_text_redsheet);
				break;
			default:
				colorStates = getActivity().getResources().getColorStateList(R.color.clickable_text);
				break;
			}
		
			for (TextView v : new TextView[] { lblSheetId, lblDate, lblCustId, 
					lblPassBy, lblRemark, lblSumAmo }) {
				v.setTextColor(colorStates);
			}
		
			// The adapter's override remeasures the columns before relaying the change.
			// Invalidating the menu reruns onPrepareOptionsMenu.
			itemAdapter.notifyDataSetChanged();
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Runs only from refreshViews when no sheet is loaded. It blanks every label and resets the
	 * colors, and lblSumAmo keeps whatever color it had.
	 */
	private void clearViews() {
		lblHedge.setVisibility(View.GONE);
		lblIsRef.setVisibility(View.GONE);
		lblAudit.setVisibility(View.GONE);
		lblPrepayBlue.setVisibility(View.GONE);
		lblPrepayRed.setVisibility(View.GONE);
		lblSheetState.setVisibility(View.GONE);
		lblSheetState.setText("");
	
		lblSheetId.setText("");
		lblDate.setText("");
		lblCustId.setText("");
		lblPassBy.setText("");
		lblRemark.setText("");
		lblSumAmo.setText("");
	
		ColorStateList colorStates = getActivity().getResources().getColorStateList(R.color.clickable_text);
	
		for (TextView v : new TextView[] { lblSheetId, lblDate, lblCustId, 
				lblPassBy, lblRemark }) {
			v.setTextColor(colorStates);
		}
	
		itemAdapter.notifyDataSetChanged();
	
		getActivity().supportInvalidateOptionsMenu();
	}

	private void loadLatest() {
		loadSheet((String) null);
	}

	/**
	 * A null id sends no "sheetID" parameter, so the server chooses the sheet, as loadLatest
	 * relies on.
	 */
	private void loadSheet(String sheetId) {
		Map<String, String> params = new HashMap<String, String>();
		if (sheetId != null) {
			params.put("sheetID", sheetId);
		}
		(new LoadSheetTask(this)).execute(HttpHelper.getRequest("RecSheet", params));
	}

	//从返回数据中读取单据，由任务的 showResult 更新当前单据
	SaleSheet handleSheetResponse(JSONObject obj) throws JSONException {
		// A reply without a "sheet" object gives null and leaves the current sheet unchanged. Once
		// loaded, sheet therefore never goes back to null.
		JSONObject objSheet = obj.optJSONObject("sheet");
		return objSheet != null ? SaleSheet.fromJson(objSheet) : null;
	}

	/**
	 * 更新单据字段。
	 * @param field 提交的字段名。
	 * @param value 字段值。
	 */
	private void updateSheetField(String field, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("SheetID", sheet.sheetId);
		params.put(field, value);
		(new UpdateSheetTask(this)).execute(
				HttpHelper.postRequest("RecSheet/Update", params));
	}

	/**
	 * redBlue is sent only when the item has no exSheetId; for example, an empty exSheetId
	 * includes it. returnSheet asks for the whole sheet in the reply, and the dialog goes to the
	 * task so it can be closed on success.
	 */
	private void updateSheetItem(String sheetId, SheetItem2 item, final DialogFragment dialog) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("id", Integer.toString(item.id));
		params.put("payType",  item.payType);
		params.put("payAmo", item.payAmount.toString());
		//红蓝
		if (TextUtils.isEmpty(item.exSheetId)) {
			params.put("redBlue", Integer.toString(item.redBlue));
		}
		params.put("remark", item.remark);
		params.put("returnSheet", "true");
		
		(new UpdateSheetItemTask(this, dialog)).execute(HttpHelper.postRequest("RecSheet/UpdateItems", params));
	}

	/**
	 * Package-private so DeleteSheetTask can call it. It passes autoFindPrev true after a delete
	 * and false from the next button.
	 */
	void loadNextSheet(String sheetId, boolean autoFindPrev) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("autoFindPrev", Boolean.toString(autoFindPrev));
		(new NextSheetTask(this)).execute(HttpHelper.getRequest("RecSheet/NextSheet", params));
	}

	private void loadPrevSheet(String sheetId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		(new PrevSheetTask(this)).execute(HttpHelper.getRequest("RecSheet/PrevSheet", params));
	}

	/**
	 * The id is also kept in the task, which uses it after success to fetch the sheet that
	 * follows.
	 */
	private void deleteSheet(String sheetId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		(new DeleteSheetTask(this, sheetId)).execute(HttpHelper.postRequest("RecSheet/DeleteSheet", params));
	}

	private void deleteSheetItem(String sheetId, int id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		params.put("id", Integer.toString(id));
		(new DeleteSheetItemTask(this)).execute(HttpHelper.postRequest("RecSheet/DeleteSheetItem", params));
	}

	/**
	 * Posts an empty map; the reply carries the new sheet, which becomes current.
	 */
	private void createNewSheet() {
		HashMap<String, String> params = new HashMap<String, String>();
		(new CreateSheetTask(this)).execute(HttpHelper.postRequest("RecSheet/CreateNewSheet", params));
	}

	private void submitSheet(String sheetId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("sheetID", sheetId);
		(new SubmitSheetTask(this)).execute(HttpHelper.postRequest("RecSheet/Submit", params));
	}

	/**
	 * 客户选择事件
	 */
	private View.OnClickListener custClickListener = 
			new View.OnClickListener() {
				public void onClick(View v) {
					if (sheet != null) {
						CustomerFinderDialog dlg = CustomerFinderDialog.from(getActivity());
						dlg.sheetTitle = "RS";
						dlg.setListener(new FindFragment.ItemSelectListener() {
							@Override
							public void onItemSelected(FindFragment.FindItem item) {
								updateSheetField("custID", item.code);
							}
						});
						dlg.show(getFragmentManager(), "find");
					}
				}
			};

	/**
	 * 日期更改事件
	 */
	private View.OnClickListener dateClickListener = 
			new View.OnClickListener() {
				public void onClick(View v) {
					if (sheet == null) {
						return;
					}
					// The current passDate preselects the picker. The picked date is formatted
					// back and sent only if it differs, so choosing the same day sends no request.
					// The sheet is checked again because the dialog can outlive a reload.
					DialogHelper.showDatePickerDialog(getActivity(), "单据日期", FormatUtil.parseDate(sheet.passDate),
							"确定", new DialogHelper.DateCallback() {
						@Override
						public void onDatePicked(DialogInterface dialog, Date date,
								int id) {
							String str = FormatUtil.formatDate(date);
							if (sheet != null) {
								if (!str.equals(sheet.passDate)) {
									updateSheetField("passDate", str);
								}
							}
						}
					}, "取消", null);
				}
			};

	/**
	 * 经手人选择事件
	 */
	private View.OnClickListener passByClickListener = 
			new View.OnClickListener() {
				// Opens the employee finder with automatic search, no automatic selection and the
				// sheet's custId, then sends the chosen code as passBy.
				public void onClick(View v) {
					if (sheet != null) {
						EmployeeFindFragment dlg = EmployeeFindFragment.getInstance(getActivity());
						dlg.setAutoSearch(true);
						dlg.setAutoSelect(false);
						dlg.sheetTitle = "RS";
						dlg.custId = sheet.custId;
						dlg.setListener(new FindFragment.ItemSelectListener() {
							@Override
							public void onItemSelected(FindFragment.FindItem item) {
								updateSheetField("passBy", item.code);
							}
						});
						dlg.show(getFragmentManager(), "find");
					}
				}
			};
		
	/**
	 * 备注事件
	 */
	private View.OnClickListener remarkClickListener = 
			new View.OnClickListener() {
				public void onClick(View v) {
					if (sheet != null) {
						// The trimmed text is sent even when unchanged, unlike the date.
						DialogHelper.showInputDialog(getActivity(), 
								sheet.remark, "修改备注", "确定", new DialogHelper.InputCallback() {
							@Override
							public void onTextEntered(DialogInterface dialog,
									EditText text, int id) {
								String remark = text.getText().toString().trim();
								updateSheetField("remark", remark);
							}
						}, "取消", null);
					}
				}
			};

	/**
	 * With no sheet loaded, both paging buttons fall back to loading the latest sheet.
	 */
	private View.OnClickListener prevClickListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sheet != null) {
				loadPrevSheet(sheet.sheetId);
			} else {
				loadLatest();
			}
		}
	};

	private View.OnClickListener nextClickListener =
			new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (sheet != null) {
				loadNextSheet(sheet.sheetId, false);				
			} else {
				loadLatest();
			}
		}
	};

	/**
	 * In state zero, the row count is the item count plus one blank trailing row, which getItem
	 * reports as null. For example, 3 items in state zero give a count of 4, and position 3 gets
	 * the blank row used to add an item.
	 */
	private BaseAdapter itemAdapter = 
			new BaseAdapter() {

		// Widest text per column in pixels, filled by measureColumns; null before the first
		// notifyDataSetChanged.
		float[] columnWidths;
		
		@Override
		public int getCount() {
			int count = 0;
			if (sheet != null) {
				if (sheet.items != null) {
					count = sheet.items.length;
				}
				//可编辑时末尾多一空行，用于新增记录
				if (sheet.isStateZero()) {
					count += 1;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			if (sheet != null && sheet.items != null && position < sheet.items.length) {
				return sheet.items[position];
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LviSheetRecItem v;
			final LviSheetRecItem itemRef;
			// Reused rows already mirror the header's scroll; only newly created rows register a
			// listener on the header's row container.
			if (convertView instanceof LviSheetRecItem) {
				v = (LviSheetRecItem) convertView;
			} else {
				v = new LviSheetRecItem(getActivity(), null);
				itemRef = v;
				header.scrollableRow.rowContainer.addScrollListener(
						new RowContainer.OnScrollListener() {
					@Override
					public void onScroll(int scrollX, int scrollY, int oldX, int oldY) {
						itemRef.scrollableRow.rowContainer.smoothScrollTo(scrollX, scrollY);
					}
				});
			}
			SheetItem2 item = (SheetItem2) getItem(position);
			if (item == null) {
				bindEmptyRow(position, v);
			} else {
				bindRow(position, v, item);
			}

			if (columnWidths != null) {
				TextView[] columns = columnViews(v);
				for (int i = 0; i < columns.length; i++) {
					// Same formula as the header in measureColumns, so columns line up: a measured
					// 57.3 gives ceil 58 + 20 = 78.
					columns[i].setWidth((int) Math.ceil(columnWidths[i]) + 20);
				}
			}

			return v;
		}

		private void bindEmptyRow(int position, LviSheetRecItem v) {
			v.noLabel.setText(Integer.toString(position + 1));
			v.accNameLabel.setText(null);
			v.exSheetIdLabel.setText(null);
			v.sheetAmoLabel.setText(null);
			v.payedLabel.setText(null);
			v.payAmoLabel.setText(null);
			v.redBlueLabel.setText(null);
			v.remarkLabel.setText(null);

			// The blank row takes its color from the sheet's redBlue (red for -1), while item rows
			// use the item's own redBlue.
			int color = Color.rgb(0x30, 0x30, 0x30);
			if (sheet != null) {
				switch (sheet.redBlue) {
				case -1:
					color = Color.RED;
					break;
				}
			}
			TextView[] columns = columnViews(v);
			for (TextView tv : columns) {
				tv.setTextColor(color);
			}

		}

		private void bindRow(int position, LviSheetRecItem v, SheetItem2 item) {
			v.noLabel.setText(Integer.toString(position + 1));
			v.accNameLabel.setText(item.accName);
			v.exSheetIdLabel.setText(item.exSheetId);
			// Sheet amount and paid amount show only for items that carry an exSheetId.
			if (!TextUtils.isEmpty(item.exSheetId)) {
				v.sheetAmoLabel.setText(FormatUtil.formatAmount(item.sheetAmount));
				v.payedLabel.setText(FormatUtil.formatAmount(item.payed));
			} else {
				v.sheetAmoLabel.setText(null);
				v.payedLabel.setText(null);
			}
			v.payAmoLabel.setText(FormatUtil.formatAmount(item.payAmount));
			v.redBlueLabel.setText(FormatUtil.formatRedBlue(item.redBlue));
			v.remarkLabel.setText(item.remark);
			int color;
			switch (item.redBlue) {
			case -1:
				color = Color.RED;
				break;
			default:
				color = Color.rgb(0x30, 0x30, 0x30);
				break;
			}
			TextView[] columns = columnViews(v);
			for (TextView tv : columns) {
				tv.setTextColor(color);
			}
		}

		@Override
		public void notifyDataSetChanged() {
			measureColumns();
			super.notifyDataSetChanged();
		}

		// Binds each real item into one off-screen row and measures its label texts. The Paint
		// comes from a fresh TextView, so the widths reflect that default paint. Header titles set
		// the minimum width of each column, and the blank row is skipped. The header and the rows
		// must yield the same number of columns from columnViews.
		private void measureColumns() {
			FragmentActivity context = getActivity();
			LviSheetRecItem recItem = new LviSheetRecItem(context, null);
			Paint p = new TextView(context).getPaint();
			
			TextView[] columns = columnViews(header);
			TextView[] labels = columnViews(recItem);
			int colCount = labels.length;
			columnWidths = new float[colCount];
			for (int i = 0; i < colCount; i++) {
				columnWidths[i] = p.measureText(
						columns[i].getText().toString());
			}
			
			int rowCount = getCount();
			for (int i = 0; i < rowCount; i++) {
				SheetItem2 item = (SheetItem2) getItem(i);
				if (item != null) {
					bindRow(i, recItem, item);
					for (int j = 0; j < colCount; j++) {
						float w = p.measureText(
								labels[j].getText().toString());
						columnWidths[j] = Math.max(columnWidths[j], w);
					}
				}
			}
			
			for (int i = 0; i < labels.length; i++) {
				columns[i].setWidth((int) Math.ceil(columnWidths[i]) + 20);
			}
		}

		// The fixed order gives index i the same column in header and row, which the width arrays
		// depend on.
		private TextView[] columnViews(LviSheetRecItem v) {
			return new TextView[] { 
					v.noLabel,
					v.accNameLabel,
					v.exSheetIdLabel,
					v.sheetAmoLabel,
					v.payedLabel,
					v.payAmoLabel,
					v.redBlueLabel,
					v.remarkLabel
			};
		}
	};

	/**
	 * Requires a chosen customer. The blank row opens the dialog with id 0, a real row with the
	 * item's id. Saving calls updateSheetItem with the dialog so UpdateSheetItemTask can dismiss
	 * it after success.
	 */
	private AdapterView.OnItemClickListener itemClickListener = 
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					if (!touchListener.moved) {
						if (sheet != null) {
							if (TextUtils.isEmpty(sheet.custId)) {
								Toast.makeText(getActivity(), "请先选择客户。", Toast.LENGTH_SHORT).show();
							} else {
								// 弹出编辑对话框
								final SheetItemDialog2 dialog = SheetItemDialog2.find(getActivity());
								if (accountList == null) {//科目——初始化
									accountList = new SheetItemDialog2.AccountList();
								}
								dialog.setAccountList(accountList);
								// 赋值
								Bundle args = new Bundle();
								SheetItem2 item = (SheetItem2) itemAdapter.getItem(position);
								args.putString("sheetID", sheet.sheetId);
								if (item == null) {
									args.putInt("id", 0);
								} else {
									args.putInt("id", item.id);
								}
								dialog.setArguments(args);
								dialog.setListener(new SheetItemDialog2.SaveListener() {
									@Override
									public boolean onSave(SheetItem2 item) {
										updateSheetItem(sheet.sheetId, item, dialog);
										return false;
									}
								});
								dialog.show(getFragmentManager(),	"SheetItem");
							}
						}
					}
				}
			};

	private AdapterView.OnItemLongClickListener itemLongClickListener = 
			new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						final int position, long id) {
					// The context-menu listener is cleared first and set again only for a real
					// item in state zero, so the blank row and non-zero-state sheets get no menu.
					// Returning false leaves the long press unconsumed, letting the list go on to
					// open its context menu.
					sheetItemsList.setOnCreateContextMenuListener(null);
					if (sheet != null && sheet.isStateZero()) {
						final SheetItem2 item = (SheetItem2) itemAdapter.getItem(position);
						if (item != null) {
							sheetItemsList.setOnCreateContextMenuListener(
									new View.OnCreateContextMenuListener() {
								@Override
								public void onCreateContextMenu(ContextMenu menu, View v,
										ContextMenu.ContextMenuInfo menuInfo) {
									Intent intent = new Intent();
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									// Stores the list position; onContextItemSelected maps it back
									// through itemAdapter.getItem.
									intent.putExtra("itemID", position);
									MenuItem deleteItem = menu.add(0, 0, 0, "删除");
									deleteItem.setIntent(intent);
								}
							});
						}
					}
					return false;
				};
			};

	/**
	 * Base task for every request here; being an inner class, subclasses must be built with
	 * fragment.super(). With no "msg" in the reply, onJsonObject hands the body to parseBody. With
	 * one, it records the message as errorMessage and passes the "msgEx" strings to parseMessages.
	 * A JSONException gives a generic message and false.
	 */
	class RecQueryTask extends ProgressTask {
		// Parsed on the task's own thread; made the shown sheet only in showResult.
		SaleSheet loadedSheet;

		/**
		 * Takes the activity at construction, so tasks must be created while the fragment is
		 * attached.
		 */
		public RecQueryTask() {
			super(getActivity());
			this.responseType = 1;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		@Override
		protected boolean onJsonObject(JSONObject result) {
			boolean succeeded = false;
			Log.d(TAG, "HttpQueryBaseRec:" + result.toString());
	
			try {
				String message = JsonReader.optString(result, "msg", (String) null);
				if (TextUtils.isEmpty(message)) {
					//获取返回数据
					succeeded = parseBody(result);
				} else {
					//错误处理
					this.errorMessage = message;
					// For example, msgEx ["12","x"] gives args {"12","x"}; a missing msgEx gives
					// an empty array.
					JSONArray arrMsg = result.optJSONArray("msgEx");
					String[] args;
					if (arrMsg != null) {
						args = new String[arrMsg.length()];
						for (int i = 0; i < args.length; i++) {
							args[i] = arrMsg.getString(i);
						}
					} else {
						args = new String[0];
					}
					succeeded = parseMessages(result, args);
				}
			} catch (JSONException e) {
				this.errorMessage = "返回数据异常....";
				e.printStackTrace();
			}
			return succeeded;
		}

		/**
		 * Default: an error reply counts as failure.
		 */
		protected boolean parseMessages(JSONObject result, String[] args) {
			return false;
		}

		/**
		 * Default: success with no sheet; most subclasses set loadedSheet here.
		 */
		protected boolean parseBody(JSONObject result) throws JSONException {
			return true;
		}

		/**
		 * loadedSheet is set only in parseBody, so a failed or sheet-less reply keeps the current
		 * sheet.
		 */
		@Override
		protected void showResult(Boolean succeeded) {
			super.showResult(succeeded);
			if (loadedSheet != null) {
				sheet = loadedSheet;
			}
			// The views refresh after every request, whether it succeeded or not, while the
			// fragment is still attached.
			if (getActivity() != null)
				refreshViews();
		}
	}

	/**
	 * Static nested subclasses keep the fragment explicitly, since they extend the inner
	 * RecQueryTask. Here the reply's new sheet becomes current.
	 */
	static class CreateSheetTask extends RecSheetFragment.RecQueryTask {
	
		private final RecSheetFragment fragment;

		CreateSheetTask(RecSheetFragment fragment) {		
			fragment.super();
			this.fragment = fragment;
		}

		@Override
		protected boolean parseBody(JSONObject result) throws JSONException {
			loadedSheet = fragment.handleSheetResponse(result);
			return true;
		}

	}

	/**
	 * The reply carries the sheet without the deleted item.
	 */
	static class DeleteSheetItemTask extends RecSheetFragment.RecQueryTask {
		final RecSheetFragment fragment;

		DeleteSheetItemTask(RecSheetFragment fragment) {
			fragment.super();
			this.fragment = fragment;
		}

		@Override
		protected boolean parseBody(JSONObject result) throws JSONException {
			loadedSheet = fragment.handleSheetResponse(result);
			return true;
		}
	}

	/**
	 * parseBody ignores the body, so the deleted sheet stays shown until the reply to
	 * loadNextSheet replaces it.
	 */
	static class DeleteSheetTask extends RecSheetFragment.RecQueryTask {

		private final RecSheetFragment fragment;
		private final String sheetId;

		DeleteSheetTask(RecSheetFragment fragment, String sheetId) {		
			fragment.super();
			this.fragment = fragment;
			this.sheetId = sheetId;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		@Override
		protected boolean parseBody(JSONObject result) {
			return true;
		}

		@Override
		protected void showResult(Boolean succeeded) {
			super.showResult(succeeded);
			// After a successful delete, asks for the next sheet with autoFindPrev set to true, if
			// the fragment is still attached.
			if (succeeded && fragment.getActivity() != null) {
				//显示下一张单据
				fragment.loadNextSheet(sheetId, true);
			}
		}
	}

	/**
	 * The reply's sheet becomes current; a reply with no sheet keeps the one shown.
	 */
	static class NextSheetTask extends RecSheetFragment.RecQueryTask {

		private final RecSheetFragment fragment;

		NextSheetTask(RecSheetFragment fragment) {
			fragment.super();
			this.fragment = fragment;
		}

		@Override
		protected boolean parseBody(JSONObject result) throws JSONException {
			loadedSheet = fragment.handleSheetResponse(result);
			return true;
		}
	}

	/**
	 * Same as NextSheetTask but for the previous sheet; a reply with no sheet keeps the current
	 * one.
	 */
	static class PrevSheetTask extends RecSheetFragment.RecQueryTask {

		private final RecSheetFragment fragment;

		PrevSheetTask(RecSheetFragment fragment) {
			fragment.super();
			this.fragment = fragment;
		}

		@Override
		protected boolean parseBody(JSONObject result) throws JSONException {
			loadedSheet = fragment.handleSheetResponse(result);
			return true;
		}
	}
}
