/*
 * Drives three modules through the test bridge Js the way JS would. It runs a cache round trip on
 * StorageModule, checks SdkInitializer's consent gate and run-once rule, and toggles
 * RNForbidShot's secure window flag. JUnit makes a new test object for each method, so each test
 * gets a new Js and new module instances.
 */
package com.dratalin.hulizhushou;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.WindowManager;

import com.dratalin.hulizhushou.reactpackage.RNForbidShotModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StorageModule (M1), SdkInitializer (M2) and RNForbidShot (M6). */
@RunWith(RobolectricTestRunner.class)
public class AppModulesTest {
    private final Js js = new Js();

    @Test
    public void storageSavesReadsAndDeletes() {
        StorageModule storage = js.module("StorageModule");
        // saveCache and deleteCache report success by calling back with null as the first
        // argument. getCache passes only the value, or null once the key has been deleted.
        assertNull(Js.invoke(c -> storage.saveCache("token", "abc", c))[0]);
        assertArrayEquals(new Object[]{"abc"}, Js.invoke(c -> storage.getCache("token", c)));
        assertNull(Js.invoke(c -> storage.deleteCache("token", c))[0]);
        assertNull(Js.invoke(c -> storage.getCache("token", c))[0]);
    }

    @Test
    public void sdksStartOnlyAfterConsentAndOnce() {
        SdkInitializerModule sdk = js.module("SdkInitializer");
        Js.Result refused = new Js.Result();
        // Consent has not been given yet, so initialisation must be refused with code NO_CONSENT.
        sdk.initializeSDKs(refused.promise);
        assertEquals("NO_CONSENT", refused.await().code);

        sdk.setPrivacyConsent(true, new Js.Result().promise);
        Js.Result first = new Js.Result();
        sdk.initializeSDKs(first.promise);
        assertEquals("success", first.await().value);
        // Initialising is expected to create the notification channel honor_push_channel as a side
        // effect.
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("honor_push_channel"));
        Js.Result initialized = new Js.Result();
        sdk.isSDKInitialized(initialized.promise);
        assertEquals(true, initialized.await().value);
        Js.Result second = new Js.Result();
        // A second call must not start the SDKs again; it has to resolve with already_initialized
        // instead.
        sdk.initializeSDKs(second.promise);
        assertEquals("already_initialized", second.await().value);
    }

    @Test
    public void forbidShotSetsAndClearsFlagSecure() {
        RNForbidShotModule shot = js.module("RNForbidShot");
        Js.Result noActivity = new Js.Result();
        // No activity has been resumed on this context yet, so forbid has to reject.
        shot.forbid(noActivity.promise);
        assertEquals("NO_ACTIVITY", noActivity.await().code);

        Activity activity = Robolectric.setupActivity(Activity.class);
        // This makes the activity the context's current one, which is the activity
        // getCurrentActivity returns inside the module.
        js.context.onHostResume(activity);
        Js.Result forbidden = new Js.Result();
        shot.forbid(forbidden.promise);
        // await idles the main looper, which runs the module's UI-thread runnable before the flag
        // is read.
        forbidden.await();
        // The flags are masked with FLAG_SECURE, giving nonzero after forbid and zero after allow.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        Js.Result allowed = new Js.Result();
        shot.allow(allowed.promise);
        allowed.await();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
