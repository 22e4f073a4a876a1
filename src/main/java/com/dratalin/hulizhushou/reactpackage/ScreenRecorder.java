/*
 * Foreground service that takes one screenshot from a granted screen-capture result.
 * onStartCommand turns the passed result code and data into a MediaProjection and mirrors the
 * screen into a virtual display that draws into a one-image ImageReader. On a frame it encodes the
 * image as Base64 PNG, settles the promise from PromiseManager and stops itself, and onDestroy
 * then releases the display, reader and projection.
 */
package com.dratalin.hulizhushou.reactpackage;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import com.dratalin.hulizhushou.R;
import com.facebook.react.bridge.Promise;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenRecorder extends Service {
    // 截屏相关
    private MediaProjection mediaProjection;
    /**
     * Both live from onStartCommand until onDestroy; the virtual display draws into the reader's
     * surface.
     */
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    // Promise
    private Promise capturePromise;

    // 前台服务通知相关配置
    private static final int NOTIFICATION_ID = 12346;
    /**
     * The same id creates the channel and builds the notification, so the two must match.
     */
    private static final String CHANNEL_ID = "ScreenRecorderChannel";

    // 创建前台服务通知通道
    private void createNotificationChannel() {
        // android 8.0+需要创建通知通道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "屏幕截图",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    // 根据用户给出的权限获取MediaProjection
    private MediaProjection getMediaProjection(int resultCode, Intent data) {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Returns null unless the result came from a granted request; the caller checks for that.
        return projectionManager.getMediaProjection(resultCode, data);
    }

    // 将Image转换为bitmap
    private Bitmap imageToBitmap(Image image) {
        Image.Plane[] planes = image.getPlanes();
        final ByteBuffer byteBuffer = planes[0].getBuffer();
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int pixelStride = planes[0].getPixelStride();
        final int rowStride = planes[0].getRowStride();
        // Row stride can exceed the pixel bytes: at width 1080 with 4-byte pixels, a rowStride of
        // 4352 gives 4352 − 4320 = 32 bytes of padding per row.
        final int rowPadding = rowStride - pixelStride * width;

        // The bitmap is widened by the padding in pixels (32 / 4 = 8 columns, 1088 wide) so
        // copyPixelsFromBuffer consumes each padded row whole. The extra columns are then cut off,
        // so the returned bitmap is as wide as the screen.
        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (null != virtualDisplay) {
            // The virtual display is released before the reader whose surface it draws into is
            // closed, and the projection is stopped last; fields are nulled so a repeated release
            // is skipped.
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (null != imageReader) {
            imageReader.close();
            imageReader = null;
        }
        if (null != mediaProjection) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A missing extra yields 0, which the check below treats as no grant.
            int resultCode = intent.getIntExtra("code", 0);
            Intent data = intent.getParcelableExtra("data");
            // 获取Promise
            capturePromise = PromiseManager.getInstance().getCapturePromise();

            // Without a result or data no projection can be made, so the service stops before
            // entering the foreground.
            if (resultCode == 0 || data == null) {
                this.stopSelf();
                return Service.START_NOT_STICKY;
            }
            // 检查notification channel，一次性的，创建后就不需要再创建了
            // android 8.0+需要创建notification channel
            createNotificationChannel();

            // 立即调用startForeground
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("屏幕截图")
                    .setContentText("正在截取屏幕")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            // The service enters the foreground before the projection is requested, since recent
            // Android versions refuse a media projection to a service that isn't already in the
            // foreground.
            startForeground(NOTIFICATION_ID, notification);

            mediaProjection = getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                this.stopSelf();
                return Service.START_NOT_STICKY;
            }
            // Reader and display both take the full screen size from these metrics, so each frame
            // maps one to one onto the screen.
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // 创建 ImageReader ，最大支持画面数量为1，像素格式为 RGBA_8888（常见 32 位 ARGB 格式，Bitmap 原生格式）
            imageReader = ImageReader.newInstance(displayMetrics.widthPixels, displayMetrics.heightPixels, PixelFormat.RGBA_8888, 1);
            // Android 14+ refuses a virtual display until a callback is registered.
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
            // 创建 VirtualDisplay
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "ScreenRecorder",
                    displayMetrics.widthPixels,
                    displayMetrics.heightPixels,
                    displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    imageReader.getSurface(),
                    null,
                    null
            );

            // With a null handler the listener runs on the looper of the calling thread, which for
            // onStartCommand is the main thread.
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader imageReader) {
                    // acquireLatestImage returns the newest frame and drops older ones, or null
                    // when none is ready, in which case nothing happens.
                    Image image = imageReader.acquireLatestImage();
                    if (image != null) {
                        try {
                            Bitmap bitmap = imageToBitmap(image);
                            if (bitmap != null) {
                                // 图片转换成png
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // PNG 格式
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream); // 100为压缩率，PNG忽略
                                byte[] byteArray = byteArrayOutputStream.toByteArray();
                                // bitmap 转换成 Base64
                                String base64Image = Base64.encodeToString(byteArray, Base64.DEFAULT);
                                // The DEFAULT flag inserts a line break every 76 characters of the
                                // Base64 text.
                                capturePromise.resolve(base64Image);
                            }
                        } catch (Exception e) {
                            // A conversion or encoding failure rejects with code 005; the image is
                            // closed either way.
                            capturePromise.reject("005", "截图失败！");
                        } finally {
                            // 释放资源
                            image.close();
                        }
                        // 只捕获一张
                        ScreenRecorder.this.stopSelf();
                    }

                }
            }, null);

        } catch (Exception e) {
            // Any failure during setup stops the service and rejects with code 006.
            this.stopSelf();
            capturePromise.reject("006", "截图失败！");
        }

        // One shot: once the service is gone, the system does not restart it without its intent.
        return Service.START_NOT_STICKY;
    }
}
