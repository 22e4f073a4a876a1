package com.luseen.screenshotobserver;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;

import java.io.File;

/*
 * Stand-in for the screenshot observer library, which no registry serves: only the members this app calls.
 */
public abstract class ScreenshotObserverService extends Service {
    private FileObserver observer;

    protected abstract void onScreenShotTaken(String path, String fileName);

    /** Watches the screenshot folder and reports each new image file. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (observer == null) {
            final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            dir.mkdirs();
            observer = new FileObserver(dir, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String fileName) {
                    if (fileName != null) {
                        onScreenShotTaken(new File(dir, fileName).getAbsolutePath(), fileName);
                    }
                }
            };
            observer.startWatching();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (observer != null) {
            observer.stopWatching();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
