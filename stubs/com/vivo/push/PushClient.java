package com.vivo.push;

import android.content.Context;
import android.os.Build;

/*
 * Stand-in for the vivo push SDK, which no registry serves: only the members this app calls.
 */
public class PushClient {
    /** The code the vivo push service gives when the phone has no such service. */
    public static final int NOT_SUPPORTED = 101;

    private static PushClient instance;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public boolean isSupport() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("vivo");
    }

    /** The vivo push service is another program; without it the answer is "not supported". */
    public void turnOnPush(IPushActionListener listener) {
        listener.onStateChanged(NOT_SUPPORTED);
    }
}
