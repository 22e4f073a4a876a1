package com.welnetia.assistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device id for JS: made once, then kept in the app's private preferences, so it stays the same
 * across calls and runs of the app.
 */
public class UDID {
    private static final String PREFS_NAME = "Assistant_UDID";
    private static final String KEY_UDID = "udid";

    public static synchronized String getUDID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(KEY_UDID, null);
        if (udid == null) {
            udid = UUID.randomUUID().toString().toUpperCase();
            prefs.edit().putString(KEY_UDID, udid).commit();
        }
        return udid;
    }
}
