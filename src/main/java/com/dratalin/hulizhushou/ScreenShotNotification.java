/*
 * React Native module that turns screenshot notices from a background service into JavaScript
 * events. Building the module stores its context in a static field of the nested service and then
 * starts that service. The service later reads that field to emit an event carrying the event
 * name, path and file name, so the module must be built before the service can emit anything.
 */
package com.dratalin.hulizhushou;

import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.luseen.screenshotobserver.ScreenshotObserverService;


public class ScreenShotNotification extends ReactContextBaseJavaModule{

    private static String EVENT = "UserDidTakeScreenshotNotification";
    
    public ScreenShotNotification(final ReactApplicationContext reactContext){
        super(reactContext);

        ScreenShotService.reactContext = reactContext;
        reactContext.startService(new Intent(reactContext, ScreenShotService.class));
    }

    /** Created by Android from the manifest, so a static class that reaches the module's context. */
    public static class ScreenShotService extends ScreenshotObserverService {
        /**
         * Static handoff from module to service. It is set before startService and is overwritten
         * if another module instance is built.
         */
        static ReactApplicationContext reactContext;

        @Override
        protected void onScreenShotTaken(String path, String fileName) {

            // JavaScript listeners receive the keys event, path and fileName. EVENT also names the
            // emitter channel they subscribe to.
            WritableMap map = Arguments.createMap();
            map.putString("event", EVENT);
            map.putString("path", path);
            map.putString("fileName", fileName);
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT, map);
        }
    }

    @Override
    public String getName() {
        // JavaScript finds the module under this name among the native modules.
        return "ScreenShotNotification";
    }



}
