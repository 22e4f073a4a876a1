package com.facebook.react.bridge;

import com.facebook.jni.HybridData;

/*
 * Stand-in for the base of React Native's native arrays (libreactnativejni), which can't load on
 * this JVM: the type alone, so that the bridge's interfaces that name it load.
 */
public abstract class NativeArray {
    protected NativeArray(HybridData hybridData) {
    }
}
