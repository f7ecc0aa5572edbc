/*
 * Handles the reply to deleteSheetItem. The returned "sheet" is parsed into loadedSheet, so the
 * redraw shows the server's updated sheet, and a reply without one keeps the current sheet.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class DeleteSheetItemTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;

    DeleteSheetItemTask(EcSheetFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }
    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
}
