/*
 * Handles the reply to openNextSheet, which the next button and DeleteSheetTask both call. Any
 * returned "sheet" becomes loadedSheet for the base showResult.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class NextSheetTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;

    NextSheetTask(EcSheetFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }
    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
}
