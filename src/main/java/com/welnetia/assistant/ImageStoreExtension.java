/*
 * Writes a Bitmap to a new temporary JPEG and reports its file URI through a callback. It also
 * marks such files, given back by URI, for deletion at process exit.
 */
package com.welnetia.assistant;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class ImageStoreExtension {

    interface Callback {
        public void onComplete(String uri);
    }

    static void storeImage(Bitmap bm, Callback callback) {
        try {
            File temp = File.createTempFile("image.store.extension.", ".jpg");
            try (FileOutputStream fos = new FileOutputStream(temp)) {
                // Uses JPEG quality 80 out of 100. Try-with-resources closes the stream before the
                // URI is reported, and any IOException reports null instead.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.flush();
            }
            callback.onComplete(temp.toURI().toString());
        } catch (IOException e) {
            e.printStackTrace();
            callback.onComplete(null);
        }
    }

    static void removeImageForTag(String uri) {
        URI url = null;
        try {
            url = new URI(uri);
            // Only file URIs map to local files. Other schemes are ignored without any report.
            if ("file".equals(url.getScheme())) {
                File file = new File(url);
                file.deleteOnExit();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

}
