package com.facebook.soloader;

import android.content.Context;

/*
 * Stand-in for SoLoader under Robolectric: the real one unpacks the app's Android native
 * libraries, which this JVM has none of. Libraries load from java.library.path instead.
 */
public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }

    public static boolean loadLibrary(String shortName) {
        System.loadLibrary(shortName);
        return true;
    }
}
