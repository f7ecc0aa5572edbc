/*
 * Loads one sheet item into its owner dialog. On success it may fetch accounts, focuses and
 * selects the pay amount, and opens the keyboard. On failure it can close the dialog.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.Dialog;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

// 加载
class SheetItemLoadTask extends SheetItemDialog2.ResultTask {

	final SheetItemDialog2 owner;
	final boolean dismissOnFail;

	SheetItemLoadTask(SheetItemDialog2 owner, boolean dismissOnFail) {
		owner.super();
		this.owner = owner;
		this.dismissOnFail = dismissOnFail;
	}

	@Override
	protected boolean parseItems(JSONObject json) throws JSONException {
		owner.parseSheetItem(json);
		return true;
	}

	@Override
	protected void showResult(Boolean result) {
		super.showResult(result);
		if (result) {
			// Accounts are loaded only when the owner has a non-null, empty list. Both posts run
			// 100 ms later on the Handler's thread, outside this callback.
			if (owner.accountList != null && owner.accountList.getCount() <= 0) {
				new Handler().postDelayed(new LoadAccountsRunnable(this), 100);
				
			}
			owner.payAmountText.requestFocus();
			owner.payAmountText.selectAll();

			new Handler().postDelayed(new ShowKeyboardRunnable(this), 100);
		} else {
			if (dismissOnFail) {
				Dialog diag = owner.getDialog();
				if (diag != null) {
					diag.dismiss();
				}
			}
		}
	}

	
}
