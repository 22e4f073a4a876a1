/*
 * Starts a screenshot from JavaScript in two steps. startScreenCapture saves the promise in
 * PromiseManager and opens the system screen-capture consent screen with request code 100. The
 * activity listener receives the user's answer and, 200 ms later, either starts the ScreenRecorder
 * foreground service with the granted result or resolves the promise with "authorization_false".
 * ScreenRecorder later settles the same promise through PromiseManager.
 */
package com.dratalin.hulizhushou.reactpackage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ScreenCaptureModule extends ReactContextBaseJavaModule {
    // 申请截屏权限 request code
    private static final int SCREEN_CAPTURE_REQUEST_CODE = 100;
    private MediaProjectionManager mediaProjectionManager;
    // Promise
    private Promise capturePromise;

    public ScreenCaptureModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mediaProjectionManager = (MediaProjectionManager) reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Field initializers run before the constructor body, so mActivityEventListener is already
        // set when it is registered here.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    // ScreenCapture related event listener
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        // callback function after closing the authorization popup
        @Override
        public void onActivityResult(
                Activity activity, final int requestCode, final int resultCode, final Intent intent) {
            // Results with other request codes are ignored, so other activity results pass through
            // untouched.
            if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
                // after the authorization result, the service is started after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (resultCode == Activity.RESULT_OK) {
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                WindowManager mWindowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                                mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);

                                Intent recordIntent = new Intent(activity, ScreenRecorder.class);
                                // ScreenRecorder reads these two extras; RESULT_OK is -1, so a
                                // granted code passes its check, which rejects a code of 0.
                                recordIntent.putExtra("code", resultCode);
                                recordIntent.putExtra("data", intent);
                                // A service started this way must call startForeground soon, which
                                // ScreenRecorder does before it asks for the projection.
                                activity.startForegroundService(recordIntent);
                            } else {
                                // authorization denied
                                capturePromise.resolve("authorization_false");
                            }
                        } catch (Exception e) {
                            // reject promise
                            capturePromise.reject("001", "系统错误！");
                        }
                    }
                }, 200);
            }
        }
    };

    @Override
    public String getName() {
        return "ScreenCaptureModule";
    }

    @ReactMethod
    public void startScreenCapture(Promise promise) {
        // The singleton copy lets ScreenRecorder, which holds no reference to this module, settle
        // the promise; a new call replaces any earlier promise stored there.
        capturePromise = PromiseManager.getInstance().setCapturePromise(promise);

        Activity currentActivity = getCurrentActivity();

        // Without a foreground activity the consent screen can't be shown, so the call ends with
        // code 003.
        if (currentActivity == null) {
            // reject promise
            capturePromise.reject("003", "活动不存在！");
            return;
        }

        try {
            mediaProjectionManager =
                    (MediaProjectionManager) currentActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
            currentActivity.startActivityForResult(permissionIntent, SCREEN_CAPTURE_REQUEST_CODE);
        } catch (Exception e) {
            // reject promise
            capturePromise.reject("004", e);
            // Only this module's field is cleared; PromiseManager still holds the rejected
            // promise.
            capturePromise = null;
        }
    }
}
