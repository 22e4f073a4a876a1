package com.facebook.react.bridge;

import java.util.HashMap;

/*
 * Stand-in for React Native's native map (libreactnativejni), which can't load on this JVM: the
 * entries live in a Java map.
 */
public abstract class NativeMap {
    protected final HashMap<String, Object> mEntries = new HashMap<>();

    /** The JS type of a stored value. */
    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        }
        return ReadableType.Array;
    }

    /** A stored value as plain Java: nested maps and arrays become HashMap and ArrayList. */
    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }

    @Override
    public String toString() {
        return mEntries.toString();
    }
}
