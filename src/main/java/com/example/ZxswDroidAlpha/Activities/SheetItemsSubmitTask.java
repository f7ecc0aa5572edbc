package com.example.ZxswDroidAlpha.Activities;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.example.ZxswDroidAlpha.util.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the saved sheet, then on success closes the item editor. A DialogFragment target has its dialog
 * dismissed. Otherwise the in-page editor is swapped back to the sheet and the activity refreshed.
 */
class SheetItemsSubmitTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;
    final Fragment target;

    SheetItemsSubmitTask(EcSheetFragment fragment, Fragment target) {
        fragment.super();
        this.fragment = fragment;
        this.target = target;
    }
    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
    @Override
    protected void showResult(Boolean succeeded) {
        super.showResult(succeeded);
        if (succeeded) {
            if (target instanceof DialogFragment) {
                ((DialogFragment) target).getDialog().dismiss();
            } else {
                SheetActivity sa = (SheetActivity) fragment.getActivity();
                sa.showSheet(target, true);
                FormatUtil.refreshActivity(sa);
            }
        }
    }
}
