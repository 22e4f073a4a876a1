package cn.jpush.android.api;

import android.content.Context;

/*
 * Stand-in for the JPush SDK, which no registry serves: only the members this app calls.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    static final String PREFS = "jpush_stand_in";

    /** Debug mode only makes the real SDK log more. */
    public static void setDebugMode(boolean debug) {
    }

    /** The ID that the JPush server handed to this device; empty until one was received. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registration_id", "");
    }
}
