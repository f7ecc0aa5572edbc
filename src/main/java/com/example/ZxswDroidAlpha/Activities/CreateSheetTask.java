/*
 * Handles the reply to createSheet's "EcSheet/CreateNewSheet" request. Any returned "sheet" is
 * parsed into loadedSheet, which the base showResult then displays.
 */
package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONException;
import org.json.JSONObject;

class CreateSheetTask extends EcSheetFragment.SheetRequestTask {
    final EcSheetFragment fragment;

    CreateSheetTask(EcSheetFragment fragment) {
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {
        loadedSheet = fragment.applySheetJson(response);
        return true;
    }
}
