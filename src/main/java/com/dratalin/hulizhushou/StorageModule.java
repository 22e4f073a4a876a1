/*
 * Gives JavaScript a string key-value cache backed by the private SharedPreferences file
 * "MyPrefs", using callbacks. saveCache and deleteCache report (null, message) on success and
 * ("Error", message) on failure. getCache passes the stored string, or null when the key is
 * absent.
 */
package com.dratalin.hulizhushou;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * 存储模块
 * 提供 JavaScript 可调用的本地缓存功能
 */
public class StorageModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "StorageModule";
    private SharedPreferences sharedPreferences;

    public StorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The prefs file is opened once, and all three methods share that handle.
        sharedPreferences = reactContext.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 保存缓存
     */
    @ReactMethod
    public void saveCache(String key, String data, Callback callback) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Passing null as data makes putString behave like remove, so the key is deleted instead
        // of stored.
        editor.putString(key, data);
        // commit() writes synchronously on the calling thread and returns whether the disk write
        // succeeded. That return value decides which callback form is sent.
        if (editor.commit()) {
            callback.invoke(null, "Cache saved successfully");
        } else {
            callback.invoke("Error", "Failed to save cache");
        }
    }

    /**
     * 获取缓存
     */
    @ReactMethod
    public void getCache(String key, Callback callback) {
        // The callback's only argument is the value itself, not an error slot as in save and
        // delete, so a missing key arrives as a single null.
        String cache = sharedPreferences.getString(key, null);
        callback.invoke(cache);
    }

    /**
     * 删除缓存
     */
    @ReactMethod
    public void deleteCache(String key, Callback callback) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing a key that does not exist still commits and reports success.
        editor.remove(key);
        if (editor.commit()) {
            callback.invoke(null, "Cache deleted successfully");
        } else {
            callback.invoke("Error", "Failed to delete cache");
        }
    }
}
