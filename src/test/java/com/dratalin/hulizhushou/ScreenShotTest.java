/*
 * Checks that building a Js starts the screenshot watcher service. The test then runs that
 * service, writes a file under Pictures/Screenshots, and waits for the event to appear among the
 * recorded JS module calls.
 */
package com.dratalin.hulizhushou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** ScreenShotNotification (M5): a new screenshot file is sent to JS. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotTest {
    @Test
    public void newScreenshotEmitsEventToJs() throws Exception {
        Js js = new Js();
        // Creating the modules started the service. The test takes that intent and runs the
        // service by hand, since Robolectric only records service starts.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenShotNotification.ScreenShotService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ScreenShotNotification.ScreenShotService.class, started).create().startCommand(0, 1);

        File shot = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots/shot1.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(1);
        }
        long end = System.currentTimeMillis() + 5000;
        // Polls calls for up to 5 seconds, because the event can arrive some time after the file
        // is written.
        while (js.calls.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Index 2 holds the call's arguments: the event name, then the payload map with fileName
        // and path.
        Object[] event = (Object[]) js.calls.get(0)[2];
        assertEquals("UserDidTakeScreenshotNotification", event[0]);
        ReadableMap payload = (ReadableMap) event[1];
        assertEquals("shot1.png", payload.getString("fileName"));
        assertEquals(shot.getAbsolutePath(), payload.getString("path"));
    }
}
