/*
 * Robolectric tests of the Assistant module and of JSExecutor, each driven through a Js instance
 * that hosts the module. Promise-based methods go through Js.call, and the tests read the code
 * field, null where success is expected, and the value field. Image picking needs a current
 * activity, and the test feeds the outcome back through onActivityResult.
 */
package com.welnetia.assistant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dratalin.hulizhushou.Js;
import com.dratalin.hulizhushou.R;
import com.facebook.react.bridge.JavaOnlyArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** Assistant (M11) and JSExecutor (P1). */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {
    private final Js js = new Js();
    /**
     * The Assistant module under test, taken from this test's own Js.
     */
    private final CommonAPI assistant = js.module("Assistant");

    @Test
    public void udidStaysTheSame() {
        // Constants sit in a nested map under the key constants.
        Object udid = ((Map<?, ?>) assistant.getConstants().get("constants")).get("UDID");
        assertNotNull(udid);
        // A second Js builds a fresh module whose UDID must match, so the value outlives one
        // module instance.
        assertEquals(udid, ((Map<?, ?>) new Js().<CommonAPI>module("Assistant").getConstants().get("constants")).get("UDID"));
    }

    @Test
    public void openUrlStartsAViewIntent() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Gives the React context a current activity. openURL starts from that activity, so the
        // intent is recorded on its shadow.
        js.context.onHostResume(activity);
        assistant.openURL("https://example.org/a");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/a", started.getDataString());
    }

    @Test
    public void sqliteRunsBoundStatementsAndReturnsRowsAsJson() throws Exception {
        // Open resolves to a reference string that names the database in the later calls.
        String ref = (String) Js.call(r -> assistant.Storage_Sqlite3_open("db/test.db", r.promise)).value;
        assertNull(Js.call(r -> assistant.Storage_Sqlite3_executeSQL(ref,
                "CREATE TABLE t (name TEXT, n INTEGER)", new JavaOnlyArray(), r.promise)).code);
        // The quote in a'b would break a statement built by splicing text into SQL, so success
        // here shows the values are bound.
        assertNull(Js.call(r -> assistant.Storage_Sqlite3_executeSQL(ref,
                "INSERT INTO t VALUES (?, ?)", JavaOnlyArray.of("a'b", 7), r.promise)).code);
        // A select resolves to a JSON string holding an array of objects keyed by column name.
        JSONArray rows = new JSONArray((String) Js.call(r -> assistant.Storage_Sqlite3_executeSQL(ref,
                "SELECT name, n FROM t WHERE name = ?", JavaOnlyArray.of("a'b"), r.promise)).value);
        assertEquals(1, rows.length());
        assertEquals("a'b", rows.getJSONObject(0).getString("name"));
        assertNull(Js.call(r -> assistant.Storage_Sqlite3_close(ref, r.promise)).code);
        // Closing a reference that was never opened rejects.
        assertNotNull(Js.call(r -> assistant.Storage_Sqlite3_close("no-such-ref", r.promise)).code);
    }

    @Test
    public void keyChainPutsGetsRemovesAndRefusesOverwrite() {
        assertNull(Js.call(r -> assistant.Storage_KeyChain_put("k", "v1", "svc", false, r.promise)).code);
        // With overwrite false, a second put to the same key and service rejects and keeps v1.
        // With overwrite true, the later put replaces the value.
        assertNotNull(Js.call(r -> assistant.Storage_KeyChain_put("k", "v2", "svc", false, r.promise)).code);
        assertEquals("v1", Js.call(r -> assistant.Storage_KeyChain_get("k", "svc", r.promise)).value);
        // Values are kept per service, so the same key under another service reads as null.
        assertNull(Js.call(r -> assistant.Storage_KeyChain_get("k", "other", r.promise)).value);
        assertNull(Js.call(r -> assistant.Storage_KeyChain_put("k", "v2", "svc", true, r.promise)).code);
        assertEquals("v2", Js.call(r -> assistant.Storage_KeyChain_get("k", "svc", r.promise)).value);
        Js.call(r -> assistant.Storage_KeyChain_remove("k", "svc", r.promise));
        assertNull(Js.call(r -> assistant.Storage_KeyChain_get("k", "svc", r.promise)).value);
    }

    @Test
    public void imagePickerResolvesUriAndSizeOrRejectsOnCancel() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        js.context.onHostResume(activity);

        Js.Result photo = new Js.Result();
        assistant.ImagePicker_takePhoto("u1", photo.promise);
        // Stands in for the camera: the PNG must exist at ImagePicker.imageFilePath before the
        // result arrives.
        writePng(new File(ImagePicker.imageFilePath), 4, 3);
        js.context.onActivityResult(activity, R.integer.ImagePickerTakePhotoRequest, Activity.RESULT_OK, null);
        // The resolved value is a JSON string with a file: uri and the image's size.
        JSONObject taken = new JSONObject((String) photo.await().value);
        assertEquals(4, taken.getJSONObject("size").getInt("width"));
        assertTrue(taken.getString("uri").startsWith("file:"));
        String uri = taken.getString("uri");
        assertNull(Js.call(r -> assistant.ImageStore_removeImageForTag(uri, r.promise)).code);

        Js.Result unreadable = new Js.Result();
        assistant.ImagePicker_takePhoto("u2", unreadable.promise);
        // Nothing is written at the photo path for this call, and the promise rejects with code 2.
        js.context.onActivityResult(activity, R.integer.ImagePickerTakePhotoRequest, Activity.RESULT_OK, null);
        assertEquals("2", unreadable.await().code);

        File picked = new File(activity.getCacheDir(), "picked.png");
        writePng(picked, 1, 1);
        Js.Result pick = new Js.Result();
        assistant.ImagePicker_pickImage("u1", pick.promise);
        // A picked image comes back as the data uri of the result intent.
        js.context.onActivityResult(activity, R.integer.ImagePickerPickImageRequest, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertTrue(new JSONObject((String) pick.await().value).getJSONObject("size").has("height"));

        Js.Result cancelled = new Js.Result();
        assistant.ImagePicker_pickImage("u1", cancelled.promise);
        // A cancelled pick rejects with code 1.
        js.context.onActivityResult(activity, R.integer.ImagePickerPickImageRequest, Activity.RESULT_CANCELED, null);
        assertEquals("1", cancelled.await().code);
    }

    private static void writePng(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void jsExecutorEvaluatesThroughJavaScriptCore() {
        // The sum comes back as a string.
        assertEquals("3", JSExecutor.stringByExecuteScript("1+2"));
    }
}
