package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class CreateSheetTask extends RecSheetFragment.RecQueryTask {
	
	private final RecSheetFragment fragment;

	CreateSheetTask(RecSheetFragment fragment) {		
		fragment.super();
		this.fragment = fragment;
	}

	@Override
	protected boolean parseBody(JSONObject result) throws JSONException {
		// Makes the newly created sheet from the reply the shown sheet, if present.
		fragment.handleSheetResponse(result);
		return true;
	}

}
