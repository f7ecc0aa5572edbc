/*
 * Handles the reply to submitSheet. The returned "sheet" is parsed into loadedSheet, so the state
 * label reflects the server's reply after showResult redraws.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class SheetSubmitTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;
    SheetSubmitTask(EcSheetFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }
    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
}
