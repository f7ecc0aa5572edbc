/*
 * Sends an item update and stores the item the server returns in the owner; ResultTask then
 * redraws the form.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

// 更新
class SheetItemUpdateTask extends SheetItemDialog2.ResultTask {
	final SheetItemDialog2 owner;

	SheetItemUpdateTask(SheetItemDialog2 owner) {
		owner.super();
		this.owner = owner;
	}

	@Override
	protected boolean parseItems(JSONObject json) throws JSONException {
		owner.parseSheetItem(json);
		return true;
	}
}
