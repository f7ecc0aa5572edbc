package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class NextSheetTask extends RecSheetFragment.RecQueryTask {

	private final RecSheetFragment fragment;

	NextSheetTask(RecSheetFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected boolean parseBody(JSONObject result) throws JSONException {
		// Shows the next sheet from the reply; with no "sheet" the current one stays.
		fragment.handleSheetResponse(result);
		return true;
	}
}
