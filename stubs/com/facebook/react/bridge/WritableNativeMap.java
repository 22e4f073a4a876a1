/*
 * merge and copy store nested values as HashMap or ArrayList, so getMap then fails on them. React
 * Native's merge keeps them as maps and arrays.
 */
package com.facebook.react.bridge;

import java.util.Map;

/*
 * Stand-in for React Native's native writable map (libreactnativejni), which can't load on this
 * JVM: writes the entries of NativeMap's Java map.
 */
public class WritableNativeMap extends ReadableNativeMap implements WritableMap {
    @Override
    public void putNull(String key) {
        mEntries.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mEntries.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        mEntries.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mEntries.put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        mEntries.put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
        mEntries.put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
        mEntries.put(key, value);
    }

    @Override
    public void merge(ReadableMap source) {
        for (Map.Entry<String, Object> entry : source.toHashMap().entrySet()) {
            mEntries.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public WritableMap copy() {
        WritableNativeMap copy = new WritableNativeMap();
        copy.merge(this);
        return copy;
    }
}
