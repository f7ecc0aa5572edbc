package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONObject;

class DeleteSheetTask extends RecSheetFragment.RecQueryTask {

	private final RecSheetFragment fragment;
	private final String sheetId;

	DeleteSheetTask(RecSheetFragment fragment, String sheetId) {		
		fragment.super();
		this.fragment = fragment;
		this.sheetId = sheetId;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	@Override
	protected boolean parseBody(JSONObject result) {
		// The delete reply carries no data to read.
		return true;
	}

	@Override
	protected void showResult(Boolean succeeded) {
		super.showResult(succeeded);
		// After a successful delete, asks for the next sheet with autoFindPrev set to true.
		if (succeeded) {
			//显示下一张单据
			fragment.loadNextSheet(sheetId, true);
		}
	}
}
