/*
 * A smoke test of app start. The Robolectric application must be MainApplication, and launching
 * MainActivity must put a MainView first under android.R.id.content. A fresh Js must also yield
 * every expected module name.
 */
package com.dratalin.hulizhushou;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MainApplication from the manifest, MainActivity with MainView, the packages' modules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startOpensMainActivityAndCreatesTheModules() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The printed lines only go to the test log; the assertions decide whether the test
        // passes.
        System.out.println("MainActivity open, root view: " + content.getChildAt(0).getClass().getSimpleName());
        assertTrue(content.getChildAt(0) instanceof MainView);
        StringBuilder names = new StringBuilder();
        // Each name is followed by a space, so the contains check below matches a whole name and
        // not just the start of a longer one.
        for (NativeModule module : new Js().modules.getAllModules()) {
            names.append(module.getName()).append(' ');
        }
        System.out.println("Modules: " + names);
        for (String name : new String[]{"RNForbidShot", "StorageModule", "SdkInitializer", "SecurityModule",
                "ScreenCaptureModule", "ScreenShotNotification", "VendorToken", "UmModule", "UMShareModule",
                "WxModule", "Assistant"}) {
            assertTrue(name, names.toString().contains(name + " "));
        }
    }
}
