/*
 * On the first start command it lists Pictures/Screenshots, then a daemon thread relists the
 * folder every 300 ms and reports each name not seen before, calling onScreenShotTaken on that
 * thread; onDestroy interrupts it.
 */
package com.luseen.screenshotobserver;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/*
 * Stand-in for the screenshot observer library, which no registry serves: only the members this
 * app calls. It polls the screenshot folder, so it also runs where inotify events don't arrive.
 */
public abstract class ScreenshotObserverService extends Service {
    private Thread watcher;

    protected abstract void onScreenShotTaken(String path, String fileName);

    /** Watches the screenshot folder and reports each new file. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (watcher == null) {
            final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            dir.mkdirs();
            final Set<String> seen = new HashSet<>(Arrays.asList(list(dir)));
            watcher = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        for (String fileName : list(dir)) {
                            if (seen.add(fileName)) {
                                onScreenShotTaken(new File(dir, fileName).getAbsolutePath(), fileName);
                            }
                        }
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "screenshot-observer");
            watcher.setDaemon(true);
            watcher.start();
        }
        return START_STICKY;
    }

    private static String[] list(File dir) {
        String[] names = dir.list();
        return names != null ? names : new String[0];
    }

    @Override
    public void onDestroy() {
        if (watcher != null) {
            watcher.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
