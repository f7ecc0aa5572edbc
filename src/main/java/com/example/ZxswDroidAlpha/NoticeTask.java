/*
 * Fetches a JSON array of notices in the background and turns each element into a DeviceInfo,
 * collected in the notices list for subclasses to read once the task ends. doInBackground
 * delegates to loadNotices, which builds the query from the before/after/top bounds, requests it
 * through the shared HttpHelper with gzip allowed and hands each array element to parseNotice.
 */
package com.example.ZxswDroidAlpha;

import android.os.AsyncTask;

import com.example.ZxswDroidAlpha.session.DeviceInfo;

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
 * 加载信息
 */
public class NoticeTask extends AsyncTask<Void, String, Boolean> {
    public int before;
    public int after;
    public int top;
    protected List<DeviceInfo> notices;

    public NoticeTask(int before, int after, int top) {
        this.before = before;
        this.after = after;
        this.top = top;
        notices = new ArrayList<DeviceInfo>();
    }

    protected Boolean loadNotices(Void... params) {
        Boolean result = false;
        Map<String, String> mapParam = new HashMap<String, String>();
        // before and after are sent for any value from 0 up, so -1 omits them, while top is sent
        // only when positive; e.g. (-1, 20, 10) sends after=20 and top=10.
        if (before > -1)
            mapParam.put("before", Integer.toString(before));
        if (after > -1)
            mapParam.put("after", Integer.toString(after));
        if (top > 0)
            mapParam.put("top", Integer.toString(top));
        try {
            HttpResponse rp = HttpHelper.getResponseWithGzip("Notice.ashx", mapParam, true);
            String respText = null;
            // The body is gunzipped only when the server actually answered with gzip encoding;
            // otherwise it is read as plain text.
            Header encoding = rp.getFirstHeader("Content-Encoding");
            if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                respText = HttpHelper.readGzipText(rp.getEntity().getContent(), HTTP.UTF_8);
            } else {
                respText = EntityUtils.toString(rp.getEntity());
            }
            try {
                // A response that is not a JSON array fails the cast and lands in the catch below
                // with false; notices added before a failure stay in the list.
                JSONArray pa = (JSONArray) new JSONTokener(respText).nextValue();
                for (int i = 0; i < pa.length(); i++) {
                    JSONObject po = pa.getJSONObject(i);
                    DeviceInfo pi = parseNotice(po);
                    if (pi != null)
                        notices.add(pi);
                }
                // True once the whole array is walked, even when parseNotice dropped some
                // elements; network errors caught below leave it false.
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
     * 解析Json对象为公告对象，失败时返回null
     */
    protected DeviceInfo parseNotice(JSONObject po) {
        // A missing or mistyped field turns the whole element into null, so partial records never
        // reach the list. Mapping: ID to kind, Title to name, Author to address, PublishDate to
        // model, Content to mac.
        DeviceInfo pi = new DeviceInfo();
        try {
            pi.kind = po.getInt("ID");
            pi.name = po.getString("Title");
            pi.address = po.getString("Author");
            pi.model = po.getString("PublishDate");
            pi.mac = po.getString("Content");
        } catch (Exception e) {
            pi = null;
        }
        return pi;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        return loadNotices(params);
    }
}
