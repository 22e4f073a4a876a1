/*
 * Binds functions of the JavaScriptCore C API from the native library jsc through JNA direct
 * mapping. It uses them to evaluate one script and return the result as a Java string. Each call
 * creates and releases its own global context, so no state carries over from one script to the
 * next.
 */
package com.welnetia.assistant;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public class JSExecutor {

    static {
        // Direct mapping binds every static native method below to the library. It runs once, when
        // the class is first loaded.
        Native.register(JSExecutor.class, "jsc");
    }

    static native boolean JSCheckScriptSyntax(Pointer ctx, Pointer script, Pointer sourceURL, int startingLineNumber, Memory exception);

    static native Pointer JSEvaluateScript(Pointer ctx, Pointer script, Pointer thisObject, Pointer sourceURL, int startingLineNumber, Memory exception);

    static native Pointer JSGlobalContextCreate(Pointer globalObjectClass);

    static native void JSGlobalContextRelease(Pointer ctx);

    static native Pointer JSStringCreateWithUTF8CString(String string);

    static native long JSStringGetLength(Pointer string);

    static native long JSStringGetMaximumUTF8CStringSize(Pointer string);

    static native long JSStringGetUTF8CString(Pointer string, byte buffer[], long bufferSize);

    static native boolean JSStringIsEqual(Pointer a, Pointer b);

    static native boolean JSStringIsEqualToUTF8CString(Pointer a, String b);

    static native void JSStringRelease(Pointer string);

    static native Pointer JSStringRetain(Pointer string);

    static native Pointer JSValueToStringCopy(Pointer ctx, Pointer value, Memory exception);


    public static String stringByExecuteScript(String script) {
        Pointer ctx = JSGlobalContextCreate(null);
        Pointer jsscript = JSStringCreateWithUTF8CString(script);
        Pointer jsres = JSEvaluateScript(ctx, jsscript, null, null, 0, null);
        Pointer jsstring = JSValueToStringCopy(ctx, jsres, null);
        // The maximum UTF-8 size includes room for the terminating NUL byte.
        long length = JSStringGetMaximumUTF8CStringSize(jsstring);
        byte[] buffer = new byte[(int) length];
        // Returns the number of bytes written including the NUL, which is why the String below
        // takes length - 1. A result of ok writes 3 bytes and yields 2 characters.
        length = JSStringGetUTF8CString(jsstring, buffer, length);
        // Released only after the bytes are copied into buffer. The context goes last because the
        // strings were used with it.
        JSStringRelease(jsstring);
        JSStringRelease(jsscript);
        JSGlobalContextRelease(ctx);
        return new String(buffer, 0, (int) length - 1);
    }

}
