/*
 * Supplies a device identifier that stays the same across calls.
 */
package com.example.ZxswDroidAlpha.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {

    /** ANDROID_ID, or else a random id made once and kept in the "sn" preferences. */
    public static String getFallbackId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // An empty or null ANDROID_ID falls through to the stored id.
        if (!TextUtils.isEmpty(id))
            return id;
        SharedPreferences prefs = context.getSharedPreferences("sn", Context.MODE_PRIVATE);
        id = prefs.getString("deviceUUID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is saved before it is returned and later
            // calls read the same value.
            prefs.edit().putString("deviceUUID", id).commit();
        }
        return id;
    }
}
