package com.xiaomi.mipush.sdk;

import android.content.Context;

/*
 * Stand-in for the Xiaomi push SDK, which no registry serves: only the members this app calls.
 */
public class MiPushClient {
    static final String PREFS = "mipush_stand_in";

    /** Records the app's credentials; the regId arrives later from the Xiaomi server, if ever. */
    public static void registerPush(Context context, String appId, String appKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("app_id", appId).putString("app_key", appKey).apply();
    }

    /** The regId the Xiaomi server handed out, or null before one arrived. */
    public static String getRegId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("reg_id", null);
    }
}
