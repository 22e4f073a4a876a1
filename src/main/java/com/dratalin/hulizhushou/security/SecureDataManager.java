package com.dratalin.hulizhushou.security;

import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 安全数据管理工具
 *
 * 提供敏感数据的安全存储和清理功能
 *
 * 使用方法：
 * 1. 字符串数据：使用 SecureCharBuffer 或 char[]
 * 2. 字节数据：使用 SecureByteBuffer 或 byte[]
 * 3. 使用完毕后调用 clear() 方法清理
 *
 * 注意：
 * - 避免使用 String 存储敏感数据（无法清理）
 * - 使用 DirectByteBuffer 便于 JNI 直接访问和清理
 * - 不要将敏感数据写入日志
 * - 不要在异常信息中包含敏感数据
 */
public class SecureDataManager {

    private static final String TAG = "SecureDataManager";

    static {
        try {
            // The library supplies nativeClearMemory. A failed load is only logged, so the class
            // still loads, and clearDirectBuffer later catches the resulting UnsatisfiedLinkError.
            System.loadLibrary("security-lib");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library", e);
        }
    }

    // JNI 方法
    private static native void nativeClearMemory(ByteBuffer buffer, int offset, int length);

    /**
     * 安全的字符数组容器
     *
     * 使用 char[] 替代 String，使用完毕后可清理
     *
     * 示例：
     * <pre>
     * try (SecureCharBuffer buffer = new SecureCharBuffer("password")) {
     *     char[] password = buffer.getBuffer();
     *     // 使用 password
     * } // 自动清理
     * </pre>
     */
    public static class SecureCharBuffer implements AutoCloseable {
        private char[] buffer;
        private boolean cleared;

        /**
         * 创建空的安全字符缓冲区
         */
        public SecureCharBuffer(int capacity) {
            this.buffer = new char[capacity];
            this.cleared = false;
        }

        /**
         * 从 char 数组创建安全字符缓冲区
         */
        public SecureCharBuffer(char[] source) {
            if (source != null) {
                // The source is copied, so clear() zeroes only this copy and the caller still has
                // to clear its own array. A null source becomes an empty array, so size() and
                // getBuffer() still work.
                this.buffer = Arrays.copyOf(source, source.length);
            } else {
                this.buffer = new char[0];
            }
            this.cleared = false;
        }

        /**
         * 从 String 创建安全字符缓冲区
         */
        public SecureCharBuffer(String source) {
            if (source != null) {
                // toCharArray gives a separate array. The String keeps its characters, and this
                // class cannot zero them.
                this.buffer = source.toCharArray();
            } else {
                this.buffer = new char[0];
            }
            this.cleared = false;
        }

        /**
         * 获取内部的 char 数组
         */
        public char[] getBuffer() {
            // Once cleared, getBuffer throws instead of returning null, so use after close() fails
            // at once.
            if (cleared) {
                throw new IllegalStateException("Buffer has been cleared");
            }
            // This is the internal array, not a copy. Writes through it change the buffer, and
            // clear() zeroes the array the caller holds.
            return buffer;
        }

        /**
         * 获取缓冲区大小
         */
        public int size() {
            // Returns 0 once cleared, because clear() drops the array.
            return buffer != null ? buffer.length : 0;
        }

        /**
         * 清理所有数据
         */
        public void clear() {
            // The cleared flag makes clear() run once, so close() followed by finalize() zeroes
            // the array a single time.
            if (!cleared && buffer != null) {
                clearCharArray(buffer);
                buffer = null;
                cleared = true;
            }
        }

        @Override
        public void close() {
            clear();
        }

        @Override
        public void finalize() throws Throwable {
            try {
                // This is a fallback for buffers that were never closed. When it runs depends on
                // the garbage collector.
                clear();
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * 安全的字节数组容器
     *
     * 使用 byte[] 替代 String，使用完毕后可清理
     */
    public static class SecureByteBuffer implements AutoCloseable {
        private byte[] buffer;
        private boolean cleared;

        /**
         * 创建空的安全字节缓冲区
         */
        public SecureByteBuffer(int capacity) {
            this.buffer = new byte[capacity];
            this.cleared = false;
        }

        /**
         * 从 byte 数组创建安全字节缓冲区
         */
        public SecureByteBuffer(byte[] source) {
            if (source != null) {
                // The source is copied, as in SecureCharBuffer, so the caller's array is not
                // cleared here.
                this.buffer = Arrays.copyOf(source, source.length);
            } else {
                this.buffer = new byte[0];
            }
            this.cleared = false;
        }

        /**
         * 获取内部的 byte 数组
         */
        public byte[] getBuffer() {
            if (cleared) {
                throw new IllegalStateException("Buffer has been cleared");
            }
            // This is the internal array, not a copy, so clear() zeroes what the caller holds.
            return buffer;
        }

        /**
         * 获取缓冲区大小
         */
        public int size() {
            return buffer != null ? buffer.length : 0;
        }

        /**
         * 清理所有数据
         */
        public void clear() {
            if (!cleared && buffer != null) {
                clearByteArray(buffer);
                buffer = null;
                cleared = true;
            }
        }

        @Override
        public void close() {
            clear();
        }

        @Override
        public void finalize() throws Throwable {
            try {
                clear();
            } finally {
                super.finalize();
            }
        }
    }

    /**
     * 清理 char 数组
     *
     * @param data char 数组
     */
    public static void clearCharArray(char[] data) {
        // Null and empty arrays are ignored, so callers need no checks of their own.
        if (data != null && data.length > 0) {
            Arrays.fill(data, '\0');
        }
    }

    /**
     * 清理 byte 数组
     *
     * @param data byte 数组
     */
    public static void clearByteArray(byte[] data) {
        if (data != null && data.length > 0) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * 清理 DirectByteBuffer
     *
     * @param buffer ByteBuffer
     */
    public static void clearDirectBuffer(ByteBuffer buffer) {
        // Heap buffers are skipped silently; only direct buffers reach native code.
        if (buffer != null && buffer.isDirect()) {
            try {
                // Only the bytes from position to limit are cleared. For example, position 4 and
                // limit 20 clear 16 bytes. Call ByteBuffer.clear() first to cover the whole
                // capacity.
                int position = buffer.position();
                int limit = buffer.limit();
                int length = limit - position;
                if (length > 0) {
                    // 使用 JNI 直接清理 native 内存
                    nativeClearMemory(buffer, position, length);
                    Log.d(TAG, "DirectByteBuffer cleared: " + length + " bytes");
                }
            } catch (UnsatisfiedLinkError e) {
                // Failures are logged and not rethrown, so this method never throws to its caller.
                Log.e(TAG, "Native method not available", e);
            } catch (Exception e) {
                Log.e(TAG, "Failed to clear DirectByteBuffer", e);
            }
        }
    }

    /**
     * 清理多个 char 数组
     *
     * @param arrays 可变数量的 char 数组
     */
    public static void clearCharArrays(char[]... arrays) {
        // A null varargs array returns at once. Null elements are skipped by clearCharArray.
        if (arrays == null) return;
        for (char[] array : arrays) {
            clearCharArray(array);
        }
    }

    /**
     * 清理多个 byte 数组
     *
     * @param arrays 可变数量的 byte 数组
     */
    public static void clearByteArrays(byte[]... arrays) {
        if (arrays == null) return;
        for (byte[] array : arrays) {
            clearByteArray(array);
        }
    }

    /**
     * 清理 String 使用的内部数组（char[] 或 byte[]）
     *
     * 此方法在部分 Android 环境下可能无效，请优先使用 SecureCharBuffer
     *
     * @param str 要清理的字符串
     */
    public static void clearString(String str) {
        // Null and empty strings have nothing to clear.
        if (str == null || str.isEmpty()) {
            return;
        }

        // 警告：String 是不可变的
        // 如果必须清理 String，可以通过反射访问内部数组
        // 但这在不同平台上行为不一致
        // 强烈建议使用 SecureCharBuffer 替代 String
        try {
            // 使用反射清理 String 内部的数组
            Field field = String.class.getDeclaredField("value");
            field.setAccessible(true);
            Object value = field.get(str);
            // The field is char[] or byte[] depending on the runtime, and each type is zeroed with
            // its own fill.
            if (value instanceof char[]) {
                Arrays.fill((char[]) value, '\0');
            } else if (value instanceof byte[]) {
                Arrays.fill((byte[]) value, (byte) 0);
            }
            Log.d(TAG, "String cleared via reflection");
        } catch (NoSuchFieldException e) {
            // Every reflection failure ends in a warning, so this method never throws.
            Log.w(TAG, "String.value field not found (Android version incompatible)");
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Cannot access String.value field (reflection restricted)");
        } catch (Exception e) {
            Log.w(TAG, "Failed to clear string: " + e.getMessage());
        }
    }

    /**
     * 使用示例 - 正确做法
     */
    private static void goodExample1() {
        // 使用 char[] 而不是 String
        char[] password = "user_password_123".toCharArray();
        try {
            // 使用 password 进行加密等操作
        } finally {
            // 清理敏感数据
            clearCharArray(password);
        }
    }

    private static void goodExample2() {
        // 使用 SecureCharBuffer（推荐）
        try (SecureCharBuffer password = new SecureCharBuffer("user_password_123")) {
            char[] data = password.getBuffer();
            // 使用 data 进行操作
        } // 自动清理
    }

    private static void goodExample3() {
        // 使用 byte[] 存储密钥
        byte[] key = getAesKey();
        try {
            // 使用 key 进行加密等操作
        } finally {
            // 清理密钥
            clearByteArray(key);
        }
    }

    private static void goodExample4() {
        // 使用 SecureByteBuffer（推荐）
        try (SecureByteBuffer keyBuffer = new SecureByteBuffer(32)) {
            byte[] key = keyBuffer.getBuffer();
            // 使用 key 进行操作
        } // 自动清理
    }

    /**
     * 使用示例 - 错误做法
     */
    private static void badExample() {
    }

    /**
     * 模拟获取 AES 密钥
     */
    private static byte[] getAesKey() {
        // 实际应该从安全存储获取
        return new byte[32];
    }
}
