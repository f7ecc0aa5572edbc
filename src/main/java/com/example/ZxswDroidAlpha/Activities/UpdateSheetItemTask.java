/*
 * Saves one sheet item. The reply, requested with returnSheet, holds the whole sheet, which
 * parseBody takes as loadedSheet. After the base showResult refreshes the fragment, a successful
 * save dismisses the edit dialog passed in, and a failed one leaves it open.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.support.v4.app.DialogFragment;
import org.json.JSONException;
import org.json.JSONObject;

class UpdateSheetItemTask extends RecSheetFragment.RecQueryTask {

	private final RecSheetFragment fragment;
	private final DialogFragment dialog;
	UpdateSheetItemTask(RecSheetFragment fragment, DialogFragment dialog) {		
		fragment.super();
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	@Override
	protected boolean parseBody(JSONObject result) throws JSONException {
		loadedSheet = fragment.handleSheetResponse(result);
		return true;
	}

	@Override
	protected void showResult(Boolean succeeded) {
		super.showResult(succeeded);
		if (succeeded && this.dialog != null) {
			//保存成功，关闭编辑对话框
			this.dialog.getDialog().dismiss();
		}
	}

}
