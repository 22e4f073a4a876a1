/*
 * Tests SecurityModule's environment checks, its request signature and its background check loop.
 * It also tests SecureDataManager's buffers, which wipe their contents. The call helper runs a
 * promise method through Js, fails if the promise rejected, and returns the resolved value.
 */
package com.dratalin.hulizhushou.security;

import static org.junit.Assert.*;

import com.dratalin.hulizhushou.Js;
import com.dratalin.hulizhushou.reactpackage.SecurityModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

/** SecurityModule (M3) and SecureDataManager (P2) over security-lib. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private final Js js = new Js();
    private final SecurityModule module = js.module("SecurityModule");

    private Object call(java.util.function.Consumer<Js.Result> method) {
        Js.Result result = Js.call(method);
        assertNull(result.code);
        return result.value;
    }

    @Test
    public void checksPassOnThisMachineAndNoDetectorFires() {
        // On the test machine the environment check must pass. Every entry in checkFrida's map
        // must be false, including the combined detected flag.
        assertEquals(true, call(r -> module.securityCheck(r.promise)));
        Map<String, Object> frida = ((ReadableMap) call(r -> module.checkFrida(r.promise))).toHashMap();
        for (String key : new String[]{"nativeDetection", "javaDetection", "portDetection", "fileDetection",
                "processDetection", "mapsDetection", "threadDetection", "libraryDetection",
                "stackTraceDetection", "detected"}) {
            assertEquals(key, false, frida.get(key));
        }
    }

    @Test
    public void signatureFollowsTheParams() {
        // The same pairs in a different insertion order must give the same signature, so the
        // result must not depend on map order. A changed value must change the signature. It is 32
        // characters long.
        Object first = call(r -> module.generateSignature(JavaOnlyMap.of("b", 2.0, "a", "1"), r.promise));
        Object again = call(r -> module.generateSignature(JavaOnlyMap.of("a", "1", "b", 2.0), r.promise));
        Object changed = call(r -> module.generateSignature(JavaOnlyMap.of("a", "1", "b", 3.0), r.promise));
        assertEquals(first, again);
        assertNotEquals(first, changed);
        assertEquals(32, ((String) first).length());
    }

    @Test
    public void stopEndsTheCheckLoop() throws Exception {
        // The loop thread is held in a private field, so reflection reads it; it is expected to be
        // running as soon as the module exists.
        Field field = SecurityModule.class.getDeclaredField("securityMonitorThread");
        field.setAccessible(true);
        Thread loop = (Thread) field.get(module);
        assertTrue(loop.isAlive());
        module.stopSecurityMonitoring();
        // Waits up to 2 seconds for the thread to notice the stop and end.
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void secureDataIsZeroedAndRefusedAfterClear() {
        ByteBuffer direct = ByteBuffer.allocateDirect(6);
        // Position 2 and limit 5 leave bytes 3, 4 and 5 remaining. clearDirectBuffer must zero
        // only those, which leaves 1, 2 and 6 untouched.
        direct.put(new byte[]{1, 2, 3, 4, 5, 6}).position(2).limit(5);
        SecureDataManager.clearDirectBuffer(direct);
        byte[] left = new byte[6];
        // clear resets position and limit, so all six bytes can be read back.
        direct.clear();
        direct.get(left);
        assertArrayEquals(new byte[]{1, 2, 0, 0, 0, 6}, left);

        SecureDataManager.SecureCharBuffer chars = new SecureDataManager.SecureCharBuffer("secret");
        // The array reference is kept from before close, to show that close zeroes this very
        // array.
        char[] held = chars.getBuffer();
        chars.close();
        assertArrayEquals(new char[6], held);
        // After close or clear, getBuffer must throw IllegalStateException instead of returning
        // the wiped buffer.
        assertThrows(IllegalStateException.class, chars::getBuffer);
        SecureDataManager.SecureByteBuffer bytes = new SecureDataManager.SecureByteBuffer(new byte[]{7});
        bytes.clear();
        assertThrows(IllegalStateException.class, bytes::getBuffer);
    }
}
