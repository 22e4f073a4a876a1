package com.facebook.react.bridge;

import java.util.ArrayList;

/*
 * Stand-in for React Native's native array (libreactnativejni), which can't load on this JVM:
 * the items live in a Java list.
 */
public abstract class NativeArray {
    protected final ArrayList<Object> mItems = new ArrayList<>();

    @Override
    public String toString() {
        return mItems.toString();
    }
}
