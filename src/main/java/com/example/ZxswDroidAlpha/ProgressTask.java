/*
 * Runs one HTTP request in the background while a modal progress dialog shows its stage, then
 * passes the decoded body to hooks that subclasses override. doInBackground calls doRequest, which
 * executes through the shared HttpHelper, decompresses gzip bodies and gives the text to
 * handleResponse; handleResponse parses JSON according to responseType and calls onJsonObject or
 * onJsonArray. Failures set errorMessage, which showResult shows in an alert on the UI thread
 * after the dialog closes. responseType and showProgress must be set before execute, because
 * onPreExecute and the background work read them.
 */
package com.example.ZxswDroidAlpha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ProgressTask extends AsyncTask<HttpUriRequest, String, Boolean> {
    private static final String TAG = ProgressTask.class.getName();
    protected ProgressDialog progressDialog;
    // The screen that started the task: a failure shows no alert on it once it has been left.
    private Context context;
    protected boolean showProgress;
    /**
     * Written on the background thread and read in showResult after the task ends; holds only the
     * latest failure message.
     */
    protected String errorMessage;
    /**
     * 0: 不处理返回字符串
     * 1: 返回对象
     * 2：返回数组，可能没有名称
     */
    public int responseType;

    public ProgressTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("正在查询...");
        // The button requests cancellation without interrupting the running request; AsyncTask
        // then calls onCancelled instead of onPostExecute, so no result handling or error alert
        // follows.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel(false);
                        progressDialog.dismiss();
                    }
                });
        showProgress = true;
    }

    /**
     * 在单独的线程中执行Http请求，连接中断时最多尝试3次
     */
    protected Boolean doRequest(HttpUriRequest... params) {
        // Only the first request is used; any further ones are ignored.
        if (params.length == 0 || params[0] == null)
            return false;
        Boolean result = false;
        int retryTime = 3;
        // The post-decrement allows at most three attempts: after a SocketException retryTime is
        // 2, then 1, so the loop continues twice and the third failure is reported. Every other
        // outcome leaves the loop at once.
        while (retryTime-- > 0){
            try {
                publishProgress("正在连接服务器...");
                params[0].addHeader("Accept-Encoding", "gzip");
                HttpResponse rp = HttpHelper.execute(params[0]);
                int status = rp.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK) {
                    errorMessage = "服务器连接失败..." + status;
                    // Reads and discards the error body so the pooled connection is released
                    // before leaving.
                    EntityUtils.toByteArray(rp.getEntity());
                    break;
                }
                publishProgress("正在分析返回结果...");
                String respText = null;
                Header encoding = rp.getFirstHeader("Content-Encoding");
                if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
                    Log.d(TAG, "response use gzip : " + rp.getEntity().getContentLength() + "bytes");
                    respText = HttpHelper.readGzipText(rp.getEntity().getContent(), HTTP.UTF_8);
                } else {
                    Log.d(TAG, "response no compressing: " + rp.getEntity().getContentLength() + "bytes");
                    respText = EntityUtils.toString(rp.getEntity());
                }

                // Parse failures are reported by handleResponse through errorMessage; the loop
                // ends whatever it returns.
                result = handleResponse(respText);
                break;
            } catch (UnknownHostException e) {
                errorMessage = "请建立网络连接...";
                break;
            } catch (ConnectTimeoutException e) {
                errorMessage = "连接服务器超时...";
                break;
            } catch (SocketException e) {
                if (retryTime > 0)
                    continue;
                errorMessage = "网络连接错误..." + e.toString();
                break;
            } catch (IOException e) {
                errorMessage = "网络连接错误..." + e.toString();
                break;
            } catch (Exception e) {
                errorMessage = "未知错误..." + e.toString();
                e.printStackTrace();
                break;
            }
        }
        return result;
    }

    /**
     * Http请求成功之后处理返回内容
     *
     * @param respText 返回内容
     * @return 成功返回true，否则返回false
     */
    protected boolean handleResponse(String respText) {
        boolean success = true;
        // Type 0 skips parsing and counts as success; 1 and 2 need an object or an array at the
        // top level, and any other value parses the text but calls no hook. Malformed or empty
        // text raises JSONException and fails with the data error message.
        if (responseType != 0) {
            JSONTokener tokener = new JSONTokener(respText);
            try {
                Object obj = tokener.nextValue();
                switch (responseType) {
                    case 1:
                        if (obj instanceof JSONObject)
                            success = onJsonObject((JSONObject) obj);
                        else
                            throw new JSONException("not an object");
                        break;
                    case 2:
                        if (obj instanceof JSONArray)
                            success = onJsonArray((JSONArray) obj);
                        else
                            throw new JSONException("not an array");
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "返回数据异常...";
                success = false;
            }
        }
        return success;
    }

    /**
     * JSON数据处理
     */
    protected boolean onJsonObject(JSONObject json) {
        // Default accepts any object; an override returns false to have errorMessage shown in the
        // failure alert.
        return true;
    }

    /**
     * JSON数组处理
     */
    protected boolean onJsonArray(JSONArray jar) {
        return true;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress)
            progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(HttpUriRequest... params) {
        return doRequest(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }

    protected void showResult(Boolean result) {
        // With showProgress false nothing is shown either way, so failures pass silently.
        if (showProgress) {
            if (result) {
                progressDialog.dismiss();
            } else {
                progressDialog.dismiss();
                // The alert is skipped when the starting Activity is finishing or destroyed,
                // because a dialog cannot be attached to a window that is going away; non-Activity
                // contexts always get it.
                if (!(context instanceof Activity)
                        || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
                    new AlertDialog.Builder(progressDialog.getContext())
                            .setTitle("提示")
                            .setMessage(errorMessage)
                            .setPositiveButton("返回", null)
                            .show();
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first message of each update is shown.
        if (showProgress)
            progressDialog.setMessage(values[0]);
        super.onProgressUpdate(values);
    }
}
