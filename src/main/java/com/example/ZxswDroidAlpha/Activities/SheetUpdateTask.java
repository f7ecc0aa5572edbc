/*
 * Handles the reply to updateSheetField's POST. The returned "sheet" is parsed into loadedSheet,
 * so the edited field's shown name comes from the server, not from the picked code.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class SheetUpdateTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;
    SheetUpdateTask(EcSheetFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }
    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
}
