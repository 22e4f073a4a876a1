/*
 * Registers RNForbidShotModule with React Native as this package's single native module, built
 * with the application context; the package adds no view managers.
 */
package com.dratalin.hulizhushou.reactpackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNForbidShotPackage implements ReactPackage{
    // 作为模块注册进RN
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is created each time React Native asks this package for its
        // modules.
        return Arrays.asList(new NativeModule[]{new RNForbidShotModule(reactContext)});
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
