package com.facebook.react.bridge;

/*
 * Stand-in for React Native's native writable array (libreactnativejni), which can't load on this
 * JVM: appends to NativeArray's Java list.
 */
public class WritableNativeArray extends ReadableNativeArray implements WritableArray {
    @Override
    public void pushNull() {
        mItems.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        mItems.add(value);
    }

    @Override
    public void pushDouble(double value) {
        mItems.add(value);
    }

    @Override
    public void pushInt(int value) {
        mItems.add(value);
    }

    @Override
    public void pushString(String value) {
        mItems.add(value);
    }

    @Override
    public void pushArray(ReadableArray value) {
        mItems.add(value);
    }

    @Override
    public void pushMap(ReadableMap value) {
        mItems.add(value);
    }
}
