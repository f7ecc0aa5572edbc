/*
 * Searches customers by keyword, turning each row of the reply's "dt" table into a FindItem with
 * CustID as its code and CustName as its name. buildRequest sends the keyword to Find/Cust,
 * together with an optional sheet title and customer ID. This finder turns auto-select on, unlike
 * the account finder.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerFinderDialog extends FindFragment{
	private final static String className = CustomerFinderDialog.class.getName();
	
	/**
	 * Both filters are optional; each is sent only when it is non-empty.
	 */
	public String sheetTitle;
	public String custId;
	
	public CustomerFinderDialog() {
		this.setMode(1);
		this.setAutoSelect(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected String getTitle() {	
		return "查找客户";
	}

	@Override
	protected HttpUriRequest buildRequest(String keyword) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("keyword", keyword);
		if (!TextUtils.isEmpty(sheetTitle)) {
			params.put("sheetTitle", sheetTitle);
		}
		// A null or empty custId leaves the custID parameter out.
		if (!TextUtils.isEmpty(custId)) {
			params.put("custID", custId);
		}
		return HttpHelper.getRequest("Find/Cust", params);
	}

	@Override
	protected List<FindItem> parseItems(JSONObject json) throws JSONException {
		DataTable dt = DataTable.parse(json.optJSONObject("dt"));
		ArrayList<FindItem> items = new ArrayList<FindItem>();
		
		FindItem item ;
		// Gives one FindItem per row, in row order; an empty table gives an empty list.
		for (Row row : dt.rows) {
			
			item = new FindItem();
			
			item.code = row.getString("CustID");
			item.name = row.getString("CustName");
			
			items.add(item);
		}
		return items;
	}
	/**
	 * Creates the fragment by class name and casts it; this needs the public no-argument
	 * constructor.
	 */
	public static CustomerFinderDialog from(Context context)
	{
		return (CustomerFinderDialog)Fragment.instantiate(context,className);
	}

}
