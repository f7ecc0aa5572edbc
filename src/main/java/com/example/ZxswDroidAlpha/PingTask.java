/*
 * Times one GET to the echo endpoint under a given base URL, through its own HttpHelper so the
 * probe shares no pool or cookies with the shared instance. After a successful run, getLatency
 * gives the round trip in milliseconds.
 */
package com.example.ZxswDroidAlpha;

import android.os.AsyncTask;

import com.example.ZxswDroidAlpha.util.FormatUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Ping服务器地址
 */
public class PingTask extends AsyncTask<Void, String, Boolean> {
    public String path;
    private HttpHelper helper;
    private long latency;

    public PingTask(String baseUrl, String path) {
        helper = new HttpHelper(baseUrl);
        this.path = path;
    }

    public long getLatency() {
        return latency;
    }

    protected Boolean measure(Void... params) {
        Boolean ok = false;
        String echoUrl = FormatUtil.combinePath(path, "echo.ashx");
        try {
            // Starts as the negated start time and later adds the end time, leaving elapsed
            // nanoseconds; e.g. 250,000,000 ns becomes 250 ms.
            long countTime = 0 - System.nanoTime();
            HttpResponse rsp = helper.fetchGet(echoUrl, null);
            if (rsp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                ok = false;
            } else {
                countTime += System.nanoTime();
                latency = countTime / 1000000;
                ok = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        return measure(params);
    }
}
