/*
 * Loads a sheet: handleSheetResponse turns the reply's "sheet" object into loadedSheet, and
 * RecQueryTask.showResult then makes it the fragment's shown sheet.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class LoadSheetTask extends RecSheetFragment.RecQueryTask {
	
	private final RecSheetFragment fragment;

	LoadSheetTask(RecSheetFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected boolean parseBody(JSONObject result) throws JSONException {
		loadedSheet = fragment.handleSheetResponse(result);
		return true;
	}
}
