package com.example.ZxswDroidAlpha.Activities;

import android.support.v4.a.i;
import android.support.v4.a.j;

import com.example.ZxswDroidAlpha.util.FormatUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies the saved sheet, then on success closes the item editor. An i target has its b()
 * dismissed. Otherwise the in-page editor is swapped back to the sheet and the activity refreshed.
 */
class SheetItemsSubmitTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;
    final j target;

    SheetItemsSubmitTask(EcSheetFragment fragment, j target) {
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
            if (target instanceof i) {
                ((i) target).b().dismiss();
            } else {
                SheetActivity sa = (SheetActivity) fragment.k();
                sa.showSheet(target, true);
                FormatUtil.refreshActivity(sa);
            }
        }
    }
}
