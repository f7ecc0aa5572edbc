/*
 * Lets the user walk the customer class tree one level at a time. The search text goes to
 * Find/CustClass as the parent class, so each request lists that class's children. parseItems
 * marks rows that have children and works out each item's depth from the length of its code, so
 * the list can be shown as a tree.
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

public class ClassFinderDialog extends FindFragment {
	/**
	 * Fragment.instantiate in from() uses this name.
	 */
	private final static String className = ClassFinderDialog.class.getName();
	
	public String sheetTitle;
	
	/**
	 * Auto-search is turned on here, unlike the account and customer finders.
	 */
	public ClassFinderDialog() {
		this.setMode(2);
		this.setAutoSearch(true);
		this.setAutoSelect(false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected String getTitle() {	
		return "查找业务类型";
	}
	
	@Override
	protected HttpUriRequest buildRequest(String keyword) {
		Map<String, String> params = new HashMap<String, String>();
		// The keyword is sent as the parent class ID, not as free text to match.
		params.put("parent", keyword);
		if (!TextUtils.isEmpty(sheetTitle)) {
			params.put("sheetTitle", sheetTitle);
		}
		return HttpHelper.getRequest("Find/CustClass", params);
	}

	@Override
	protected List<FindItem> parseItems(JSONObject json) throws JSONException {
		DataTable dt = DataTable.parse(json.optJSONObject("dt"));
		ArrayList<FindItem> items = new ArrayList<FindItem>();
		
		FindItem item;
		for (Row row : dt.rows) {
			
			item = new FindItem();
			
			item.code = row.getString("ClassID");
			item.name = row.getString("ClassName");
			// Any nonzero hasChild value counts as having children.
			item.hasChildren = row.getInt("hasChild") != 0;
			// each tree level adds four characters to the class ID
			item.level = item.code.length() / 4 - 1;
			
			items.add(item);
		}
		return items;
	}
	
	/**
	 * Creates the fragment by class name through its no-argument constructor.
	 */
	public static ClassFinderDialog from(Context context)
	{
		return (ClassFinderDialog)Fragment.instantiate(context,className);
	}
}
