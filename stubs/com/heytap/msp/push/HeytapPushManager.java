package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;

import com.heytap.msp.push.callback.ICallBackResultService;

/*
 * Stand-in for the OPPO (HeyTap) push SDK, which no registry serves: only the members this app calls.
 */
public class HeytapPushManager {
    /** The HeyTap push service runs only on OPPO-family phones; it answers through the callback. */
    public static void init(Context context, boolean debug) {
    }

    public static boolean isSupportPush(Context context) {
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return brand.contains("oppo") || brand.contains("oneplus") || brand.contains("realme");
    }

    /** Registration goes to the HeyTap server, which this machine cannot reach: nothing arrives. */
    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
    }
}
