/*
 * Handles the reply to openPrevSheet. Any non-null "sheet" is parsed into loadedSheet, and a reply
 * without one leaves the current sheet on screen.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class PrevSheetTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;

    PrevSheetTask(EcSheetFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }
    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
}
