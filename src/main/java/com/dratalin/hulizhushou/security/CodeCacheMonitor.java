/*
 * Watches the app's code cache directory for dex and jar files being created, modified or deleted.
 * startMonitoring records MD5 hashes of the dex files already present, then installs a
 * FileObserver whose callback passes each matching event to handleFileEvent. A file whose name
 * contains one of SUSPICIOUS_KEYWORDS is deleted if it still exists and is reported to
 * SecurityEventHandler. Any other created or modified file is hashed; if the hash is new it is
 * logged and added to the known set. startMonitoring must run before any event is handled, because
 * the handlers use the stored context.
 */
package com.dratalin.hulizhushou.security;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

/**
 * Code Cache 监控器
 * 监控 /data/data/<package>/code_cache/ 目录
 * 检测动态加载的恶意 DEX 文件
 */
public class CodeCacheMonitor {

    private static final String TAG = "CodeCacheMonitor";
    /**
     * Kept so stopMonitoring can stop the same observer. It stays null if startMonitoring returned
     * early.
     */
    private FileObserver fileObserver;
    private Context context;

    // 已知的 DEX 文件哈希
    private Set<String> knownDexFiles = new HashSet<>();

    // 可疑 DEX 文件的特征
    private static final String[] SUSPICIOUS_KEYWORDS = {
        "inject", "hook", "frida", "xposed", "substrate",
        "malicious", "payload"
    };

    /**
     * 开始监控 Code Cache 目录
     * @param context 上下文
     */
    public void startMonitoring(Context context) {
        this.context = context;
        File codeCacheDir = context.getCodeCacheDir();

        // If the directory does not exist, nothing is hashed and no observer is created, so a
        // later stopMonitoring does nothing.
        if (!codeCacheDir.exists()) {
            Log.w(TAG, "Code cache directory does not exist");
            return;
        }

        Log.d(TAG, "Starting monitoring on: " + codeCacheDir.getAbsolutePath());

        // 收集已知的 DEX 文件
        collectKnownDexFiles(codeCacheDir);

        // 监听目录变化
        fileObserver = new FileObserver(codeCacheDir.getAbsolutePath(),
                FileObserver.CREATE | FileObserver.MODIFY | FileObserver.DELETE) {
            @Override
            public void onEvent(int event, String path) {
                // path is relative to the watched directory and may be null. Only names ending in
                // .dex or .jar go on. The startup scan hashed .dex files only, so a pre-existing
                // .jar that is modified counts as unknown.
                if (path != null && (path.endsWith(".dex") || path.endsWith(".jar"))) {
                    handleFileEvent(event, path);
                }
            }
        };

        fileObserver.startWatching();
        Log.d(TAG, "Code cache monitoring started successfully");
    }

    /**
     * 收集现有的 DEX 文件及其哈希
     */
    private void collectKnownDexFiles(File dir) {
        // listFiles returns null when the directory cannot be read. Subdirectories are not
        // descended into.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".dex")) {
                    String hash = calculateFileHash(file);
                    if (hash != null) {
                        knownDexFiles.add(hash);
                        Log.d(TAG, "Known DEX file: " + file.getName() + " -> " + hash);
                    }
                }
            }
        }
    }

    /**
     * 计算文件哈希值
     */
    private String calculateFileHash(File file) {
        try {
            // Reads the file in 8 KB chunks into an MD5 digest and renders the 16 digest bytes as
            // 32 lowercase hex digits.
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;

            while ((len = fis.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            fis.close();

            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, which gives ff. A
                // byte of 10 gives a, and the padding below makes it 0a.
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }

            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error calculating file hash", e);
            // Null tells callers to skip the file: it is neither recorded as known nor reported as
            // unknown.
            return null;
        }
    }

    /**
     * 处理文件变化事件
     */
    private void handleFileEvent(int event, String path) {
        String eventName = getEventName(event);
        Log.d(TAG, "File event: " + eventName + " -> " + path);

        // 检查是否是可疑文件
        if (isSuspiciousFile(path)) {
            // The keyword test runs first, so a suspicious name is handled for every event type,
            // DELETE included. Its hash is never added to the known set.
            handleSuspiciousFile(event, path);
        } else if (event == FileObserver.CREATE || event == FileObserver.MODIFY) {
            // 检查新文件是否为未知文件
            checkNewDexFile(path);
        }
    }

    /**
     * 获取事件名称
     */
    private String getEventName(int event) {
        // The whole event value is compared, so a value combining several bits falls to the
        // default branch and is logged as a number.
        switch (event) {
            case FileObserver.CREATE:
                return "CREATE";
            case FileObserver.MODIFY:
                return "MODIFY";
            case FileObserver.DELETE:
                return "DELETE";
            default:
                return "UNKNOWN(" + event + ")";
        }
    }

    /**
     * 检查新 DEX 文件的哈希是否已知
     */
    private void checkNewDexFile(String path) {
        // A file removed before this runs is skipped without any log.
        File file = new File(context.getCodeCacheDir(), path);
        if (!file.exists()) return;

        String hash = calculateFileHash(file);
        if (hash != null && !knownDexFiles.contains(hash)) {
            // A new hash is logged once and then remembered, so the same content appearing again
            // under any name is not reported again.
            Log.w(TAG, "Unknown DEX file detected: " + path);
            Log.w(TAG, "  Hash: " + hash);

            // 记录新的已知文件
            knownDexFiles.add(hash);
        }
    }

    /**
     * 处理可疑文件
     */
    private void handleSuspiciousFile(int event, String path) {
        Log.e(TAG, "!!!!! SUSPICIOUS DEX FILE DETECTED !!!!!");
        Log.e(TAG, "  Event: " + getEventName(event));
        Log.e(TAG, "  File: " + path);

        File file = new File(context.getCodeCacheDir(), path);

        // Deletion is tried only for CREATE or MODIFY, and only while the file still exists. The
        // security event below is raised on every call, DELETE included.
        if (event == FileObserver.CREATE || event == FileObserver.MODIFY) {
            if (file.exists()) {
                Log.e(TAG, "  Size: " + file.length() + " bytes");
                Log.e(TAG, "  Path: " + file.getAbsolutePath());

                String hash = calculateFileHash(file);
                if (hash != null) {
                    Log.e(TAG, "  Hash: " + hash);
                }

                // 尝试删除可疑文件
                try {
                    if (file.delete()) {
                        Log.w(TAG, "Suspicious file deleted successfully");
                    } else {
                        Log.e(TAG, "Failed to delete suspicious file");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error deleting suspicious file", e);
                }
            }
        }

        // 触发安全事件
        SecurityEventHandler.handleInjectionDetected("Suspicious DEX file detected: " + path);
    }

    /**
     * 检查文件是否可疑
     */
    private boolean isSuspiciousFile(String path) {
        // Matching is case-insensitive against the relative name. For example, FooHook.dex
        // lowercases to foohook.dex and matches hook.
        String lowercasePath = path.toLowerCase();
        for (String keyword : SUSPICIOUS_KEYWORDS) {
            if (lowercasePath.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 停止监控
     */
    public void stopMonitoring() {
        // Does nothing when startMonitoring never created an observer.
        if (fileObserver != null) {
            fileObserver.stopWatching();
            Log.d(TAG, "Code cache monitoring stopped");
        }
    }
}
