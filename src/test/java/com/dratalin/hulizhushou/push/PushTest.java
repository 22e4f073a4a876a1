/*
 * Covers the push side of the app. Each vendor's registration callback stores an id, and
 * VendorToken returns the id for the manufacturer that Build reports. The Xiaomi config and the
 * device brand come back through the module. An opened notification or a vendor message activity
 * leads to MainActivity, and vendor callbacks write to the log. The module field comes from a new
 * Js for each test.
 */
package com.dratalin.hulizhushou.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dratalin.hulizhushou.HonorPushService;
import com.dratalin.hulizhushou.JPushReceiver;
import com.dratalin.hulizhushou.Js;
import com.dratalin.hulizhushou.MainActivity;
import com.dratalin.hulizhushou.MyJPushReceiver;
import com.dratalin.hulizhushou.XiaomiPushService;
import com.dratalin.hulizhushou.um.MfrMessageActivity;
import com.facebook.react.bridge.ReadableMap;
import com.heytap.msp.push.mode.DataMessage;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

/** VendorToken (M7) over the regId keepers (A3), the vendor callbacks (A2) and entry points (A1, A4). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final VendorPushModule module = new Js().module("VendorToken");

    /**
     * Sets the manufacturer that Build reports, calls getVendorPushInfo and returns its map. The
     * callback is expected in the form (null, map).
     */
    private Map<String, Object> vendorInfo(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        Object[] args = Js.invoke(module::getVendorPushInfo);
        assertNull(args[0]);
        return ((ReadableMap) args[1]).toHashMap();
    }

    @Test
    public void vendorTokenIsWhatEachKeeperStored() {
        // Before any registration, the first callback argument is non-null, not the success form
        // (null, regId) that is checked further down.
        assertNotNull(Js.invoke(module::getXiaomiRegId)[0]);
        // Feeds each vendor's registration callback directly, as that vendor's SDK would. Each
        // receiver should keep its id where the module later reads it.
        new XiaomiPushMessageReceiver().onReceiveRegisterResult(app,
                new MiPushCommandMessage("register", Collections.singletonList("mi-reg"), 0L, null));
        new VivoPushMessageReceiverImpl().onReceiveRegId(app, "vivo-reg");
        new OppoPushCallback(app).onRegister(0, "oppo-reg", app.getPackageName(), null);
        Robolectric.buildService(HonorPushService.class).create().get().onNewToken("honor-token");

        assertEquals("mi-reg", vendorInfo("Xiaomi").get("vendorToken"));
        assertEquals("vivo-reg", vendorInfo("vivo").get("vendorToken"));
        // OnePlus is expected to return the id stored by the OPPO callback.
        assertEquals("oppo-reg", vendorInfo("OnePlus").get("vendorToken"));
        Map<String, Object> honor = vendorInfo("HONOR");
        assertEquals("honor", honor.get("vendor"));
        assertEquals("honor-token", honor.get("vendorToken"));
        // A manufacturer with no push channel of its own gives vendor unknown.
        assertEquals("unknown", vendorInfo("Google").get("vendor"));
        assertArrayEquals(new Object[]{null, "mi-reg"}, Js.invoke(module::getXiaomiRegId));

        ShadowBuild.setManufacturer("Xiaomi");
        // Index 1 carries the status map. Both flags are true once a regId has been stored and
        // Build reports Xiaomi.
        Map<String, Object> status = ((ReadableMap) Js.invoke(module::checkXiaomiPushStatus)[1]).toHashMap();
        assertEquals(true, status.get("isXiaomiDevice"));
        assertEquals(true, status.get("hasRegId"));
    }

    @Test
    public void xiaomiConfigAndDeviceInfoComeFromManifestAndBuild() {
        Map<String, Object> config = ((ReadableMap) Js.invoke(module::getXiaomiConfig)[1]).toHashMap();
        // These values are expected to come from the app's manifest meta-data.
        assertEquals("MI-your_xiaomi_appid", config.get("appId"));
        assertEquals("MI-your_xiaomi_appkey", config.get("appKey"));

        // The brand is set in upper case but expected back in lower case, so getDeviceInfo must
        // lower-case it.
        ShadowBuild.setBrand("OPPO");
        Js.Result device = new Js.Result();
        module.getDeviceInfo(device.promise);
        assertEquals("oppo", ((ReadableMap) device.await().value).getString("brand"));
    }

    @Test
    public void openedNotificationAndVendorMessageStartMainActivity() {
        // An opened-notification broadcast must start MainActivity from the application context.
        new MyJPushReceiver().onReceive(app, new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Created without any intent, the activity must still start MainActivity and then finish
        // itself.
        MfrMessageActivity activity = Robolectric.buildActivity(MfrMessageActivity.class).create().get();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vendorCallbacksAreLogged() {
        // Each callback gets its own distinctive string, so the log search can tell which one was
        // logged.
        new JPushReceiver().onRegister(app, "jp-reg");
        new XiaomiPushService().onReceivePassThroughMessage(app,
                new MiPushMessage("m1", "t", "d", "mi-content", null, null, null));
        Robolectric.buildService(OppoPushMessageService.class).create().get()
                .processMessage(app, new DataMessage("o1", "t", "oppo-content", "d"));
        Robolectric.buildService(OppoPushCompatService.class).create().get()
                .processMessage(app, new DataMessage("o2", "t", "compat-content", "d"));
        StringBuilder log = new StringBuilder();
        // ShadowLog holds every android.util.Log call made so far in this test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            log.append(item.msg).append('\n');
        }
        for (String logged : new String[]{"jp-reg", "mi-content", "oppo-content", "compat-content"}) {
            assertTrue(logged, log.toString().contains(logged));
        }
    }
}
