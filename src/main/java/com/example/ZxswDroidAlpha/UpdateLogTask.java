/*
 * Downloads update log entries in the background, sending the installed version code and a fixed
 * agent tag, and turns each JSON array element into a PrinterInfo kept in updateLogs.
 * doInBackground delegates to loadUpdateLogs; the body is gunzipped only when the server marks it
 * so, and each element goes through parseUpdateLog.
 */
package com.example.ZxswDroidAlpha;

import android.os.AsyncTask;

import com.example.ZxswDroidAlpha.session.AppState;
import com.example.ZxswDroidAlpha.session.PrinterInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 加载客户端更新时间
 */
public class UpdateLogTask extends AsyncTask<Void, String, Boolean> {
    protected List<PrinterInfo> updateLogs;

    public UpdateLogTask() {
        updateLogs = new ArrayList<PrinterInfo>();
    }

    protected Boolean loadUpdateLogs(Void... params) {
        Boolean result = false;
        Map<String, String> mapParam = new HashMap<String, String>();
        // minVer carries the running app's version code from AppState; agent is a constant tag
        // sent with every request.
        mapParam.put("minVer", Integer.toString(AppState.getInstance().getVersionCode()));
        mapParam.put("agent", "zx4and");
        try {
            HttpResponse rp = HttpHelper.getResponseWithGzip("UpdateLog.ashx", mapParam, true);
            String respText = null;
            Header encoding = rp.getFirstHeader("Content-Encoding");
            if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                respText = HttpHelper.readGzipText(rp.getEntity().getContent(), HTTP.UTF_8);
            } else {
                respText = EntityUtils.toString(rp.getEntity());
            }
            try {
                // A non-array response fails the cast and yields false; elements parsed before a
                // failure stay in updateLogs, and network errors caught below also leave false.
                JSONArray pa = (JSONArray) new JSONTokener(respText).nextValue();
                for (int i = 0; i < pa.length(); i++) {
                    JSONObject po = pa.getJSONObject(i);
                    PrinterInfo pi = parseUpdateLog(po);
                    if (pi != null)
                        updateLogs.add(pi);
                }
                result = true;
            } catch (Exception e) {
                result = false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 解析Json对象为更新日志对象，失败时返回null
     */
    protected PrinterInfo parseUpdateLog(JSONObject po) {
        // A missing or mistyped field drops the whole element as null. Mapping: VerCode to type,
        // VerString to name, UpdateDate to address, Info to model, Agent to mac.
        PrinterInfo pi = new PrinterInfo();
        try {
            pi.type = po.getInt("VerCode");
            pi.name = po.getString("VerString");
            pi.address = po.getString("UpdateDate");
            pi.model = po.getString("Info");
            pi.mac = po.getString("Agent");
        } catch (Exception e) {
            pi = null;
        }
        return pi;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        return loadUpdateLogs(params);
    }
}
