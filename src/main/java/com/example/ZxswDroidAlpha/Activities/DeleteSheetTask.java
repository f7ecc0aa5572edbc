package com.example.ZxswDroidAlpha.Activities;

import org.json.JSONObject;

/**
 * Ignores the response body, so refreshUi first redraws the deleted sheet. On success it requests
 * the sheet after the deleted id with autoFindPrev set, if the fragment is still attached.
 */
class DeleteSheetTask extends EcSheetFragment.SheetRequestTask {
    final String sheetId;
    final EcSheetFragment fragment;

    DeleteSheetTask(EcSheetFragment fragment, String sheetId) {
        fragment.super();
        this.fragment = fragment;
        this.sheetId = sheetId;
    }

    @Override
    protected boolean handleResponse(JSONObject response) {
        return true;
    }

    @Override
    protected void showResult(Boolean succeeded) {
        super.showResult(succeeded);
        if (succeeded && this.fragment.getActivity() != null) {
            this.fragment.openNextSheet(this.sheetId, true);
        }
    }
}
