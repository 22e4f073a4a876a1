/*
 * Walks ScreenCaptureModule through the media-projection consent flow. With no activity it
 * rejects, and a cancelled consent resolves authorization_false. A granted consent starts
 * ScreenRecorder; the test feeds one frame into its virtual display, and the promise resolves with
 * a Base64 PNG as tall as the screen.
 */
package com.dratalin.hulizhushou.reactpackage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;

import com.dratalin.hulizhushou.Js;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

/** ScreenCaptureModule and the ScreenRecorder service (M4, A7). */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private final Js js = new Js();
    private final ScreenCaptureModule module = js.module("ScreenCaptureModule");

    /**
     * Starts a capture and checks that consent was requested with request code 100. It answers
     * through the context's activity-result hook, then idles the main looper for 300 ms so delayed
     * follow-up work runs.
     */
    private Js.Result answerConsent(Activity activity, int resultCode, Intent data) {
        Js.Result result = new Js.Result();
        module.startScreenCapture(result.promise);
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        js.context.onActivityResult(activity, 100, resultCode, data);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return result;
    }

    /** The system's consent screen hands back a projection binder. */
    private static Intent consentGranted() {
        // The binder carries the proxy as its local interface, so asInterface on it returns the
        // proxy directly, without any IPC.
        Binder binder = new Binder();
        // The proxy answers asBinder with that binder, boolean methods with true, int methods with
        // 0 and every other method with null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    if (m.getName().equals("asBinder")) return binder;
                    if (m.getReturnType() == boolean.class) return true;
                    return m.getReturnType() == int.class ? 0 : null;
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // Under this extra key the platform's MediaProjectionManager reads the projection binder
        // from the consent result.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    @Test
    public void consentDecidesTheCapture() throws Exception {
        Js.Result noActivity = new Js.Result();
        module.startScreenCapture(noActivity.promise);
        // No activity is current yet, so the module rejects with code 003.
        assertEquals("003", noActivity.await().code);

        Activity activity = Robolectric.setupActivity(Activity.class);
        js.context.onHostResume(activity);
        assertEquals("authorization_false", answerConsent(activity, Activity.RESULT_CANCELED, null).await().value);

        Js.Result granted = answerConsent(activity, Activity.RESULT_OK, consentGranted());
        Intent record = shadowOf(activity).getNextStartedService();
        // Other services may have started first, so intents are skipped until the one for
        // ScreenRecorder.
        while (!record.getComponent().getClassName().equals(ScreenRecorder.class.getName())) {
            record = shadowOf(activity).getNextStartedService();
        }
        ScreenRecorder recorder = Robolectric.buildService(ScreenRecorder.class, record).create().get();
        // One shot: the system is not to restart the service, without its intent, once it is gone.
        assertEquals(Service.START_NOT_STICKY, recorder.onStartCommand(record, 0, 1));
        assertNotNull(shadowOf(recorder).getLastForegroundNotification());
        // The screen: the system mirrors one frame into the virtual display's surface.
        Field display = ScreenRecorder.class.getDeclaredField("virtualDisplay");
        display.setAccessible(true);
        // The virtual display is held in a private field, so the test reads it by reflection to
        // get the surface it draws into.
        Surface surface = ((VirtualDisplay) display.get(recorder)).getSurface();
        Canvas canvas = surface.lockCanvas(null);
        // Posting one blue frame gives the recorder an image to encode.
        canvas.drawColor(Color.BLUE);
        surface.unlockCanvasAndPost(canvas);

        // The resolved value is Base64 text of a PNG, and the decoded image must be as tall as the
        // display in pixels.
        byte[] png = Base64.decode((String) granted.await().value, Base64.DEFAULT);
        assertEquals(recorder.getResources().getDisplayMetrics().heightPixels,
                BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
    }
}
