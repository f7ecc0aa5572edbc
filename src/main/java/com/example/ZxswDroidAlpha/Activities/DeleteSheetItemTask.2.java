package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteSheetItemTask extends RecSheetFragment.RecQueryTask {
	final RecSheetFragment fragment;

	DeleteSheetItemTask(RecSheetFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected boolean parseBody(JSONObject result) throws JSONException {
		// Shows the sheet returned after the item is removed, if the reply includes one.
		fragment.handleSheetResponse(result);
		return true;
	}
}
