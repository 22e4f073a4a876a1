/*
 * Writes with commit, not apply, so put blocks until the write finishes and turns a failed write
 * into an exception. put refuses to overwrite an existing key unless allowModifyIfExist is TRUE.
 * get returns null for an absent key.
 */
package com.welnetia.assistant;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps text by service and key in the app's private preferences, one file per service.
 */
public class KeyChain {
    private static final String PREFS_PREFIX = "Assistant_KeyChain_";

    private static SharedPreferences prefs(Context context, String service) {
        return context.getSharedPreferences(PREFS_PREFIX + service, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String text, String service, Boolean allowModifyIfExist) throws Exception {
        SharedPreferences prefs = prefs(context, service);
        // A null allowModifyIfExist counts as false, so writing to an existing key then throws.
        if (prefs.contains(key) && !Boolean.TRUE.equals(allowModifyIfExist)) {
            throw new Exception("key already exists: " + key);
        }
        if (!prefs.edit().putString(key, text).commit()) {
            throw new Exception("failed to save key: " + key);
        }
    }

    public static String get(Context context, String key, String service) {
        return prefs(context, service).getString(key, null);
    }

    public static void remove(Context context, String key, String service) {
        prefs(context, service).edit().remove(key).commit();
    }
}
