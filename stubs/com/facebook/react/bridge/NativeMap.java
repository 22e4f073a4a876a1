package com.facebook.react.bridge;

import java.util.HashMap;

/*
 * Stand-in for React Native's native map (libreactnativejni), which can't load on this JVM: the
 * entries live in a Java map.
 */
public abstract class NativeMap {
    protected final HashMap<String, Object> mEntries = new HashMap<>();

    @Override
    public String toString() {
        return mEntries.toString();
    }
}
