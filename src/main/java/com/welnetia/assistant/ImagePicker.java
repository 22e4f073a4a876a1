/*
 * Opens the camera or an image chooser for a React Native caller and settles that caller's promise
 * from the activity result. Each request registers a listener keyed by its request code and then
 * starts the activity. When the matching result arrives, the listener unregisters itself and loads
 * a Bitmap, from the camera's output file or from the chosen content URI. It then writes the
 * Bitmap through ImageStoreExtension to a temporary JPEG and resolves with a JSON string of uri
 * and size. The camera file path is a static field shared by takePhoto and the listener.
 */
package com.welnetia.assistant;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.dratalin.hulizhushou.R;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker {
    /**
     * Set by takePhoto and read when the camera result arrives. A second takePhoto before the
     * first result replaces it.
     */
    static String imageFilePath;


    public static void takePhoto(final ReactApplicationContext context, String key, Promise promise) {
        // The listener is registered before the activity starts, so the result cannot arrive
        // before anyone is listening.
        context.addActivityEventListener(new OnResultEventListener(context, promise, R.integer.ImagePickerTakePhotoRequest));
        // The key names the file: key u42 gives u42_avatar.jpg at the root of external storage.
        // EXTRA_OUTPUT asks the camera to write the full image there.
        imageFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + key + "_avatar.jpg";
        File temp = new File(imageFilePath);
        Uri imageFileUri = Uri.fromFile(temp);
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
        context.startActivityForResult(it, R.integer.ImagePickerTakePhotoRequest, null);
    }

    public static void pickImage(ReactApplicationContext context, String key, Promise promise) {
        context.addActivityEventListener(new OnResultEventListener(context, promise, R.integer.ImagePickerPickImageRequest));
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the chooser to images from the external media store. The chosen item comes back
        // as a URI in the result data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        context.startActivityForResult(intent, R.integer.ImagePickerPickImageRequest, null);
    }

    static class OnResultEventListener implements ActivityEventListener {
        /**
         * A field rather than a local so the anonymous storeImage callback can read the Bitmap's
         * width and height.
         */
        Bitmap bm = null;
        ReactApplicationContext context;
        Promise promise;
        int requestCode;

        OnResultEventListener(ReactApplicationContext context, Promise promise, int requestCode) {
            this.context = context;
            this.promise = promise;
            this.requestCode = requestCode;
        }

        @Override
        public void onActivityResult(final Activity activity, int requestCode, int resultCode, final Intent data) {
            // Results for other request codes are ignored and leave this listener registered, so a
            // camera request and a picker request can wait at the same time.
            if (requestCode == this.requestCode) {
                context.removeActivityEventListener(this);
                if (resultCode == activity.RESULT_CANCELED) {
                    // Code 1 marks a cancel. Code 2 is used both for read failures and for any
                    // other result code.
                    promise.reject("1", "已取消");
                } else if (resultCode == activity.RESULT_OK) {
                    try {
                        if (this.requestCode == R.integer.ImagePickerTakePhotoRequest) {
                            bm = BitmapFactory.decodeFile(imageFilePath);
                            File file = new File(imageFilePath);
                            // The file is only marked for deletion at process exit, because the
                            // decoded Bitmap already holds the pixels.
                            file.deleteOnExit();
                        } else {
                            //从相册里面取照片
                            ContentResolver resolver = activity.getContentResolver();
                            //获得图片uri
                            Uri originalUri = data.getData();
                            bm = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                        }
                        // decodeFile gives null, with no exception, for a missing or undecodable file.
                        if (bm == null) {
                            throw new IOException("image could not be decoded");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Returning here skips storeImage, so the promise is settled only once.
                        promise.reject("2", "读取缓存失败，请重新操作");
                        return;
                    }

                    // storeImage calls back on this same thread. If the write fails, uri is null
                    // and putOpt adds no uri key, so the result holds only size.
                    ImageStoreExtension.storeImage(bm, new ImageStoreExtension.Callback() {
                        @Override
                        public void onComplete(String uri) {
                            Log.d("ImagePicker","" + uri);
                            JSONObject res = new JSONObject();
                            try {
                                res.putOpt("uri", uri);
                                JSONObject size = new JSONObject();
                                size.put("width", bm.getWidth());
                                size.put("height", bm.getHeight());
                                res.put("size", size);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Resolved as text such as
                            // {"uri":"file:/.../image.store.extension.123.jpg","size":{"width":640,"height":480}},
                            // which JavaScript must parse.
                            promise.resolve(res.toString());
                        }
                    });


                } else {
                    promise.reject("2", "请重新操作");
                }
            }
        }

        /**
         * Picking depends only on activity results, so new intents are ignored.
         */
        @Override
        public void onNewIntent(Intent intent) {

        }
    }
}
