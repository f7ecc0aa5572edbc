/*
 * Parses the reply text into JSON once and reduces it to a Response. It then turns the Response
 * code into the boolean result that ProgressTask expects, leaving the server's message in
 * errorMessage on failure.
 */
package com.example.ZxswDroidAlpha;

import android.content.Context;

import com.example.ZxswDroidAlpha.data.Response;
import com.example.ZxswDroidAlpha.data.SheetTable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads a reply as a Response, from the dtV2 format or from the legacy SheetTable format.
 */
public class VersionResponseHandler extends ProgressTask {

    public VersionResponseHandler(Context context) {
        super(context);
    }

    @Override
    protected boolean handleResponse(String respText) {
        JsonObject obj = JsonParser.parseString(respText).getAsJsonObject();
        // A top-level "dtV2" key selects Response.parse. Any other reply is read again from the
        // raw text as a SheetTable.
        return handleResponse(obj.has("dtV2") ? Response.parse(obj) : new SheetTable(respText).toPrintData());
    }

    protected boolean handleResponse(Response response) {
        // Any non-zero code is a failure, not only negative ones.
        if (response.code != 0) {
            errorMessage = response.message;
            return false;
        }
        return true;
    }
}
