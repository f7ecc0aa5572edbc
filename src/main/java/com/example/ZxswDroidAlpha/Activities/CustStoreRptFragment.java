/*
 * Drives the customer stock report screen. Buttons collect an end date, a query mode and up to
 * four optional filters: customer, goods, goods class and extended goods class. Each filter picker
 * is opened through the hosting RptActivity with a request code from 1 to 4. onFindResult uses
 * that code to store the picked id and label the matching button, and each clear button resets one
 * filter to null. The fields are shared state that query reads when it builds the parameter map
 * for runRequest, so onCreateView must set endDate and selector before bindViews hands them to the
 * base-class binders.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.example.ZxswDroidAlpha.Controls.DialogHelper;
import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.ServerChoice;
import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Report fragment that queries customer stock up to an end date.
 */
public class CustStoreRptFragment extends BaseRptFragment {

	private static final String TAG = CustStoreRptFragment.class.getName();
	
	/**
	 * Starts as the moment the view is created. The picker callback replaces it, and query formats
	 * it as yyyy-MM-dd.
	 */
	Date endDate;
	/**
	 * Each id stays null until a picker answers, and a clear button sets it back to null. query
	 * passes every one through FormatUtil.toParamValue whether set or not.
	 */
	String custId, goodsId, gdsClassId, gdsClassExtId;
	/**
	 * Its zero-based index is what the server receives as the "type" parameter.
	 */
	ServerChoice selector;
	Button btnDtEnd, btnQueryWay, btnCust, btnGoods, btnGdsClass,
		btnGdsClassExt, btnQuery, btnQueryDetail, btnCustClear, btnGoodsClear,
		btnGdsClassClear, btnGdsClassExtClear;
	
	/**
	 * Opens a date dialog seeded with the current endDate. Confirming stores the picked date and
	 * rewrites the button label. The cancel button gets a null callback, so cancelling changes
	 * nothing.
	 */
	private OnClickListener endDateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			DialogHelper.showDatePickerDialog(getActivity(), "结束日期",
					endDate, "确定",
					new DialogHelper.DateCallback() {
						@Override
						public void onDatePicked(DialogInterface dialog, Date date, int which){										
							endDate=date;
							btnDtEnd.setText(FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
						}		
					}, "取消", null);
		}
	};
	/**
	 * Request code 1 must match the customer case in onFindResult. Nothing opens if getRptActivity
	 * returns null.
	 */
	private OnClickListener custListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			RptActivity ra = getRptActivity();
			if (ra != null) {
				ra.showFind(CustStoreRptFragment.this, 1, CustFindFragment.class.getName());
			}
		}
	};
	/**
	 * Resets the stored id, so the next query sends no customer, and blanks the label by giving
	 * setSelectedText no texts.
	 */
	private OnClickListener clearCustListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			custId = null;
			setSelectedText(btnCust, null);
		}
	};
	/**
	 * Goods search goes through showFindFragment because it takes an extra Bundle, here propCode
	 * 1. Request code 2 routes the answer to goodsId.
	 */
	private OnClickListener goodsListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			RptActivity ra = getRptActivity();
			if (ra != null) {
				Bundle data = new Bundle();
				data.putInt("propCode", 1);
				ra.showFindFragment(CustStoreRptFragment.this, 2,
						GoodsSearchFragment.class.getName(), data);
			}
		}
	};
	private OnClickListener clearGoodsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			goodsId = null;
			setSelectedText(btnGoods, null);
		}
	};
	/**
	 * Request code 3 routes the picked category to gdsClassId in onFindResult.
	 */
	private OnClickListener gdsClassListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			RptActivity ra = getRptActivity();
			if (ra != null) {
				ra.showFind(CustStoreRptFragment.this, 3, GoodsCategorySearchFragment.class.getName());
			}
		}
	};
	private OnClickListener clearGdsClassListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			gdsClassId = null;
			setSelectedText(btnGdsClass, null);
		}
	};
	/**
	 * Request code 4 routes the picked extended category to gdsClassExtId.
	 */
	private OnClickListener gdsClassExtListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			RptActivity ra = getRptActivity();
			if (ra != null) {
				ra.showFind(CustStoreRptFragment.this, 4, CategoryExtSearchFragment.class.getName());
			}
		}
	};
	private OnClickListener clearGdsClassExtListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			gdsClassExtId = null;
			setSelectedText(btnGdsClassExt, null);
		}
	};
	/**
	 * The summary and detail buttons share query and differ only in the queryState flag they
	 * cause.
	 */
	private OnClickListener queryListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			query(false);
		}
	};
	private OnClickListener queryDetailListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			query(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createView");
		
		View view = inflater.inflate(R.layout.fragment_rpt_cust_store, container, false);
		
		// These two must be set before bindViews, because bindDate and bindChoice receive them.
		// The date starts as today and the mode starts at index 0.
		endDate = new Date();
		// With three labels the index runs from 0 to 2; choosing the third label, by customer,
		// sends type "2".
		selector = new ServerChoice(0, new String[] { "按商品方式", "按商品类别方式",
				"按客户方式" }, "查询方式");
		
		bindViews(view);
		
		return view;
		
	}

	private void bindViews(View rootView) {

		btnDtEnd = (Button) rootView.findViewById(R.id.btn_dtend);
		btnQueryWay = (Button) rootView.findViewById(R.id.btn_query_way);
		btnCust = (Button) rootView.findViewById(R.id.btn_cust);
		btnCustClear = (Button) rootView.findViewById(R.id.btn_cust_clear);
		btnGoods = (Button) rootView.findViewById(R.id.btn_goods);
		btnGoodsClear = (Button) rootView.findViewById(R.id.btn_goods_clear);
		btnGdsClass = (Button) rootView.findViewById(R.id.btn_gdsclass);
		btnGdsClassClear = (Button) rootView.findViewById(R.id.btn_gdsclass_clear);
		btnGdsClassExt = (Button) rootView.findViewById(R.id.btn_gdsclassext);
		btnGdsClassExtClear = (Button) rootView.findViewById(R.id.btn_gdsclassext_clear);
		btnQuery = (Button) rootView.findViewById(R.id.btn_query);
		btnQueryDetail = (Button) rootView.findViewById(R.id.btn_query_detail);
		
		bindDate(btnDtEnd, endDate, endDateListener);
		bindChoice(btnQueryWay, selector);
		btnCust.setOnClickListener(custListener);
		btnCustClear.setOnClickListener(clearCustListener);
		btnGoods.setOnClickListener(goodsListener);
		btnGoodsClear.setOnClickListener(clearGoodsListener);
		btnGdsClass.setOnClickListener(gdsClassListener);
		btnGdsClassClear.setOnClickListener(clearGdsClassListener);
		btnGdsClassExt.setOnClickListener(gdsClassExtListener);
		btnGdsClassExtClear.setOnClickListener(clearGdsClassExtListener);
		btnQuery.setOnClickListener(queryListener);	
		btnQueryDetail.setOnClickListener(queryDetailListener);
	}
	
	/**
	 * Reads the current field values at click time. For example, a detail query in the first mode
	 * with only a customer picked sends queryState "1", type "0", the customer id, and
	 * toParamValue of null for the other three ids.
	 */
	private void query(boolean isDetail) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		
		paramsMap.put("dtEnd", FormatUtil.formatDate(endDate, "yyyy-MM-dd"));
		paramsMap.put("type", Integer.toString(selector.getIndex()));
		paramsMap.put("queryState", Integer.toString(isDetail ? 1 : 0));		
		paramsMap.put("custID", FormatUtil.toParamValue(custId));
		paramsMap.put("goodsID", FormatUtil.toParamValue(goodsId));
		paramsMap.put("gdsClass", FormatUtil.toParamValue(gdsClassId));
		paramsMap.put("gdsClassExt", FormatUtil.toParamValue(gdsClassExtId));
		
		// The handler name selects the stock report on the server. runRequest, inherited from
		// BaseRptFragment, executes the built request.
		runRequest(HttpHelper.getRequest("CustStoreRpt.ashx", paramsMap));
	}
	
	/**
	 * Receives the request code that was passed when the picker was opened.
	 */
	@Override
	public void onFindResult(int requestCode, Bundle data) {
		Log.d(TAG, "onFindResult:" + requestCode);
		Button assoiatedButton = null;
		String[] texts = null;
		switch (requestCode) {
			case 1: // customer
				// Bundle.getString yields null for a missing key, which leaves this filter unset.
				custId = data.getString("selectedValue");
				assoiatedButton = btnCust;
				texts = data.getStringArray("selectedTexts");
				break;
			case 2: // goods
				goodsId = data.getString("selectedValue");
				assoiatedButton = btnGoods;
				texts = data.getStringArray("selectedTexts");
				break;
			case 3: // goods class
				gdsClassId = data.getString("selectedValue");
				assoiatedButton = btnGdsClass;
				texts = data.getStringArray("selectedTexts");
				break;
			case 4: // extended goods class
				gdsClassExtId = data.getString("selectedValue");
				assoiatedButton = btnGdsClassExt;
				texts = data.getStringArray("selectedTexts");
				break;
			// An unknown code changes no field and leaves the button null, so no label is touched.
			default:
				break;
		}
		if (assoiatedButton != null)
			setSelectedText(assoiatedButton, texts);

	}

}
