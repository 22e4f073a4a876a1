package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

/*
 * Stand-in for the Umeng share SDK, which no registry serves: only the members this app calls.
 */
public class UMShareAPI {
    private static UMShareAPI instance;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
