/*
 * Searches accounts by keyword through overrides of FindFragment's hooks. buildRequest turns the
 * keyword into a request for Find/Account, adding the optional sheet title. parseItems turns each
 * row of the reply's "dt" table into a FindItem, with AccID as its code and AccName as its name.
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

public class AccountFinderDialog extends FindFragment {
	/**
	 * Fragment.instantiate in from() looks up the class by this name.
	 */
	private final static String className = AccountFinderDialog.class.getName();
	
	/**
	 * Optional filter set by the caller before a search runs; it is sent only when it is
	 * non-empty.
	 */
	public String sheetTitle;
	
	/**
	 * Fragment.instantiate builds instances through this public no-argument constructor, so
	 * instances made by from() get this mode and auto-select setting.
	 */
	public AccountFinderDialog() {
		this.setMode(1);
		this.setAutoSelect(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected String getTitle() {	
		return "查找账户";
	}
	
	@Override
	protected HttpUriRequest buildRequest(String keyword) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("keyword", keyword);
		// A null or empty title leaves the parameter out rather than sending an empty value.
		if (!TextUtils.isEmpty(sheetTitle)) {
			params.put("sheetTitle", sheetTitle);
		}
		return HttpHelper.getRequest("Find/Account", params);
	}

	@Override
	protected List<FindItem> parseItems(JSONObject json) throws JSONException {
		DataTable dt = DataTable.parse(json.optJSONObject("dt"));
		ArrayList<FindItem> items = new ArrayList<FindItem>();
		
		FindItem item ;
		// Gives one FindItem per row, in row order; an empty table gives an empty list.
		for (Row row : dt.rows) {
			
			item = new FindItem();
			
			item.code = row.getString("AccID");
			item.name = row.getString("AccName");
			
			items.add(item);
		}
		return items;
	}
	
	/**
	 * Creates the fragment by class name and casts the result, because instantiate returns a plain
	 * Fragment.
	 */
	public static AccountFinderDialog from(Context context)
	{
		return (AccountFinderDialog)Fragment.instantiate(context,className);
	}
}
