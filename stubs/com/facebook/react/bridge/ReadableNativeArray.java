/*
 * Numbers come back as stored, so an Integer stays an Integer. React Native's arrays give every
 * number as a Double.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

/*
 * Stand-in for React Native's native readable array (libreactnativejni), which can't load on this
 * JVM: reads the items of NativeArray's Java list.
 */
public class ReadableNativeArray extends NativeArray implements ReadableArray {
    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public boolean isNull(int index) {
        return mItems.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) mItems.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) mItems.get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) mItems.get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) mItems.get(index);
    }

    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) mItems.get(index);
    }

    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) mItems.get(index);
    }

    @Override
    public Dynamic getDynamic(int index) {
        return DynamicFromArray.create(this, index);
    }

    @Override
    public ReadableType getType(int index) {
        return NativeMap.typeOf(mItems.get(index));
    }

    @Override
    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : mItems) {
            list.add(NativeMap.toJava(value));
        }
        return list;
    }
}
