/*
 * Updates one header field of a sheet. The reply's sheet, read by handleSheetResponse, becomes
 * loadedSheet and replaces the shown sheet in showResult.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class UpdateSheetTask extends RecSheetFragment.RecQueryTask {

	private final RecSheetFragment fragment;

	UpdateSheetTask(RecSheetFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected boolean parseBody(JSONObject result) throws JSONException {
		loadedSheet = fragment.handleSheetResponse(result);
		return true;
	}
}
