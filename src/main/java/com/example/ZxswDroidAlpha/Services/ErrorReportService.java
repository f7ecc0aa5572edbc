/*
 * A started service that posts error strings to a server and then stops itself. onStartCommand
 * reads serverUrl and the error array from the intent extras. If either is missing it queues
 * message 1, and the handler turns that into stopSelf. Otherwise an AsyncTask posts the errors in
 * the background, and onPostExecute queues the same message whether or not the post succeeded.
 */
package com.example.ZxswDroidAlpha.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.example.ZxswDroidAlpha.HttpHelper;

import java.util.HashMap;

/**
 * 错误报告服务
 */
public class ErrorReportService extends Service {
    private static final String TAG = ErrorReportService.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "create");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "start");

        // a restarted service may be handed a null intent
        Bundle bundle = intent == null ? null : intent.getExtras();
        if (bundle == null) {
            // Stopping goes through the handler, so stopSelf runs only after onStartCommand has
            // returned.
            handler.sendEmptyMessage(1);
        } else {
            final String serverUrl = bundle.getString("serverUrl");
            final String[] errors = bundle.getStringArray("error");

            // An empty but non-null array still goes on, and an empty map is posted.
            if (TextUtils.isEmpty(serverUrl) || errors == null) {
                handler.sendEmptyMessage(1);
            } else {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            HttpHelper helper = new HttpHelper(serverUrl);

                            HashMap<String, String> map = new HashMap<String, String>();
                            // The first entry is keyed "error", and later ones are "error0",
                            // "error1" and so on. For example, three errors give the keys error,
                            // error0 and error1.
                            for (int i = 0; i < errors.length; i++) {
                                String key = "error";
                                if (i > 0) {
                                    key = "error" + (i - 1);
                                }
                                map.put(key, errors[i]);
                            }

                            helper.fetchPost("ErrorReport.ashx", map);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // onPostExecute runs on the main thread, the same thread the handler is
                        // bound to.
                        handler.sendEmptyMessage(1);
                    }
                }.execute();
            }
        }

        // Service's default start mode allows the system to restart the service with a null
        // intent, which the check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "destroy");
    }

    /**
     * Created without a Looper, this handler is bound to the thread that builds the service.
     * Overriding dispatchMessage skips handleMessage and message callbacks; only what == 1 does
     * anything.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    stopSelf();
                    break;
            }
        }
    };
}
