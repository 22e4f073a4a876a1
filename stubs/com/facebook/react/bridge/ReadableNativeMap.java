/*
 * For a missing key, React Native throws NoSuchKeyException. Here isNull answers true, and
 * getString, getMap and getArray give null.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Stand-in for React Native's native readable map (libreactnativejni), which can't load on this
 * JVM: reads the entries of NativeMap's Java map.
 */
public class ReadableNativeMap extends NativeMap implements ReadableMap {
    @Override
    public boolean hasKey(String name) {
        return mEntries.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return mEntries.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) mEntries.get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) mEntries.get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) mEntries.get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) mEntries.get(name);
    }

    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) mEntries.get(name);
    }

    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) mEntries.get(name);
    }

    @Override
    public Dynamic getDynamic(String name) {
        return DynamicFromMap.create(this, name);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(mEntries.get(name));
    }

    @Override
    public Iterator<Map.Entry<String, Object>> getEntryIterator() {
        return mEntries.entrySet().iterator();
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = mEntries.keySet().iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    /**
     * Numbers stay as stored, such as Integer, where React Native gives Double.
     */
    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : mEntries.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }
}
