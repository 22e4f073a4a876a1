/*
 * Application entry point that owns the one ReactNativeHost of the process. The host loads the JS
 * entry module "index" with developer support off. It registers three packages: the core
 * MainReactPackage, the screenshot blocker and the app's own modules. onCreate also starts the
 * vendor push helper once per process.
 */
package com.dratalin.hulizhushou;

import android.app.Application;

import com.dratalin.hulizhushou.reactpackage.AppReactPackage;
import com.dratalin.hulizhushou.reactpackage.RNForbidShotPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The order here is the order in which packages are processed into the module
            // registry; the test bridge Js walks this same list.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNForbidShotPackage(),
                    new AppReactPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, so the Application is fully set up before push setup uses it
        // as a context.
        VendorPushHelper.init(this);
    }
}
