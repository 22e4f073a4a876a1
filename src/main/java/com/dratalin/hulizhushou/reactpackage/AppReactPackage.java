/*
 * Builds one instance of each of the ten app modules per React context, each bound to that
 * context. JS looks them up by the names their getName methods return; StartTest, for example,
 * expects "VendorToken" and "Assistant" among them. The package adds no native view managers.
 */
package com.dratalin.hulizhushou.reactpackage;

import com.dratalin.hulizhushou.ScreenShotNotification;
import com.dratalin.hulizhushou.SdkInitializerModule;
import com.dratalin.hulizhushou.StorageModule;
import com.dratalin.hulizhushou.push.VendorPushModule;
import com.dratalin.hulizhushou.um.UmModule;
import com.dratalin.hulizhushou.wxapi.UMShareModule;
import com.dratalin.hulizhushou.wxapi.WxModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.welnetia.assistant.CommonAPI;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's own native modules, registered with React Native by MainApplication.
 */
public class AppReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Every call returns new module objects, so each React context, including each Js made in
        // the tests, gets its own instances.
        return Arrays.<NativeModule>asList(
                new StorageModule(reactContext),
                new SdkInitializerModule(reactContext),
                new SecurityModule(reactContext),
                new ScreenCaptureModule(reactContext),
                new ScreenShotNotification(reactContext),
                new VendorPushModule(reactContext),
                new UmModule(reactContext),
                new UMShareModule(reactContext),
                new WxModule(reactContext),
                new CommonAPI(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list, because the app contributes native modules only and no native UI
        // components.
        return Collections.emptyList();
    }
}
