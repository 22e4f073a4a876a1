/*
 * Lets JS switch the window's secure flag on or off. forbid and allow both lead into setSecure,
 * which takes the foreground activity, changes the flag on the UI thread and then resolves the
 * promise with null.
 */
package com.dratalin.hulizhushou.reactpackage;

import android.app.Activity;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

/**
 * Forbids or allows screenshots of the current activity's window (FLAG_SECURE).
 */
public class RNForbidShotModule extends ReactContextBaseJavaModule {

    public RNForbidShotModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The name JS uses to find this module among the native modules.
        return "RNForbidShot";
    }

    @ReactMethod
    public void forbid(Promise promise) {
        setSecure(true, promise);
    }

    @ReactMethod
    public void allow(Promise promise) {
        setSecure(false, promise);
    }

    private void setSecure(final boolean secure, final Promise promise) {
        // The activity is read once here, so the runnable changes the window of whichever activity
        // was current when JS called.
        final Activity activity = getCurrentActivity();
        // With no foreground activity, for example before any activity has resumed, the promise is
        // rejected with code NO_ACTIVITY and no flag changes.
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "no current activity");
            return;
        }
        // Window flags are changed on the UI thread. Resolving inside the runnable means JS sees
        // success only after the flag has been set.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (secure) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                promise.resolve(null);
            }
        });
    }
}
