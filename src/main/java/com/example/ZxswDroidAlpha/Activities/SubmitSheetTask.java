/*
 * Submits a sheet for posting. A reply without an error message has its sheet taken as
 * loadedSheet. An error reply still reports failure, because parseMessages returns the base
 * class's false.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class SubmitSheetTask extends RecSheetFragment.RecQueryTask {

	private final RecSheetFragment fragment;
	
	SubmitSheetTask(RecSheetFragment fragment) {
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected boolean parseMessages(JSONObject result, String[] args) {
		if (args.length > 0) {
			Integer.parseInt(args[0]);
		}
		return super.parseMessages(result, args);
	}

	@Override
	protected boolean parseBody(JSONObject result) throws JSONException {
		loadedSheet = fragment.handleSheetResponse(result);
		return true;
	}
}
