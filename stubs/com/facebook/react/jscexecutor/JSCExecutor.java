package com.facebook.react.jscexecutor;

import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.ReadableNativeMap;

/*
 * Stand-in for React Native's JSC executor, whose native engine (libjscexecutor) can't load on
 * this JVM: it lets ReactInstanceManager be built; it runs no JavaScript.
 */
public class JSCExecutor extends JavaScriptExecutor {
    public JSCExecutor(ReadableNativeMap jscConfig) {
        super(null);
    }

    public static void loadLibrary() {
    }

    @Override
    public String getName() {
        return "JSCExecutor";
    }
}
