/*
 * Handles replies to loadSheet, both the default load with no id and a refresh by id. Any returned
 * "sheet" is parsed into loadedSheet for display.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class SheetLoadTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;
    SheetLoadTask(EcSheetFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }
    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
}
