/*
 * Walks the parent chain of the loader that loaded this class, at most MAX_DEPTH levels, either to
 * build a printable report or to decide whether the chain looks injected. Both walks share
 * getDexPath, which reads the first dex entry's file name by reflecting on private runtime fields.
 * isClassLoaderTampered flags a loader only when two things hold: its class name matches a
 * suspicious substring, and isOwnClassLoader cannot place its dex path under the app install
 * directory or the system partition. An unexpected exception during that check counts as
 * tampering.
 */
package com.dratalin.hulizhushou.security;

import android.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * ClassLoader 检查器
 * 用于检测恶意的 ClassLoader 注入
 */
public class ClassLoaderChecker {

    private static final String TAG = "ClassLoaderChecker";

    // 白名单的 ClassLoader (合法的)
    private static final Set<String> ALLOWED_LOADERS = new HashSet<>();

    static {
        // 系统 ClassLoader
        ALLOWED_LOADERS.add("dalvik.system.PathClassLoader");
        ALLOWED_LOADERS.add("java.lang.BootClassLoader");

        // Android Instant Run
        ALLOWED_LOADERS.add("com.android.tools.ir.server.InstantRunContentProvider");
    }

    // 最大检查层数
    private static final int MAX_DEPTH = 10;

    /**
     * 获取应用的 ClassLoader 链信息
     * @return ClassLoader 信息字符串
     */
    public static String getClassLoaderChainInfo() {
        StringBuilder info = new StringBuilder();
        info.append("ClassLoader Chain:\n");

        try {
            // 从当前类的 ClassLoader 开始
            ClassLoader current = ClassLoaderChecker.class.getClassLoader();
            int depth = 0;

            // The depth cap ends the walk after ten loaders even if getParent never returns null.
            // Entry [0] is this class's own loader, and each later entry is the parent of the one
            // before it.
            while (current != null && depth < MAX_DEPTH) {
                String className = current.getClass().getName();
                info.append("  [").append(depth).append("] ").append(className);

                // 尝试获取 dex 路径
                if (current instanceof BaseDexClassLoader) {
                    // Only BaseDexClassLoader subclasses carry a path list. Other loaders get just
                    // their class name on the line, and a null path adds no Path line.
                    String dexPath = getDexPath((BaseDexClassLoader) current);
                    if (dexPath != null) {
                        info.append("\n      Path: ").append(dexPath);
                    }
                }

                info.append("\n");

                // 获取父 ClassLoader
                current = current.getParent();
                depth++;
            }

        } catch (Exception e) {
            // A failure ends the walk, but the lines gathered so far are kept and the error
            // message follows them.
            info.append("Error: ").append(e.getMessage());
        }

        return info.toString();
    }

    /**
     * 获取 DexClassLoader 的 dex 路径
     */
    private static String getDexPath(BaseDexClassLoader classLoader) {
        try {
            // Follows four private fields by name: pathList on the loader, dexElements on that
            // object, dexFile on the first element, then mFileName. If any name is missing or
            // access is refused, the exception is caught below and null is returned.
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object pathListObj = pathListField.get(classLoader);

            if (pathListObj != null) {
                Field dexElementsField = pathListObj.getClass().getDeclaredField("dexElements");
                dexElementsField.setAccessible(true);
                Object[] dexElements = (Object[]) dexElementsField.get(pathListObj);

                if (dexElements != null && dexElements.length > 0) {
                    // Only the first element is examined, so a loader with several dex entries is
                    // judged by the first one alone.
                    Object dexElement = dexElements[0];
                    Field dexFileField = dexElement.getClass().getDeclaredField("dexFile");
                    dexFileField.setAccessible(true);
                    Object dexFile = dexFileField.get(dexElement);

                    if (dexFile != null) {
                        Field mFileNameField = dexFile.getClass().getDeclaredField("mFileName");
                        mFileNameField.setAccessible(true);
                        return (String) mFileNameField.get(dexFile);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not get dex path: " + e.getMessage());
        }
        return null;
    }

    /**
     * 检查 ClassLoader 是否被篡改
     * @return true 如果检测到可疑的 ClassLoader
     */
    public static boolean isClassLoaderTampered() {
        try {
            // 检查当前类的 ClassLoader
            ClassLoader current = ClassLoaderChecker.class.getClassLoader();
            int depth = 0;

            while (current != null && depth < MAX_DEPTH) {
                String className = current.getClass().getName();
                // Stops at the first loader that is matched by name and not vouched for by its dex
                // path. Loaders further up the chain are then not examined.
                Log.d(TAG, "Checking ClassLoader [" + depth + "]: " + className);

                // 检查是否是可疑的 ClassLoader
                if (isSuspiciousClassLoader(className) && !isOwnClassLoader(current)) {
                    Log.e(TAG, "Suspicious ClassLoader detected: " + className);
                    return true;
                }

                current = current.getParent();
                depth++;
            }

            return false;

        } catch (Exception e) {
            Log.e(TAG, "ClassLoader check error", e);
            // An exception while walking the chain is reported as tampering rather than as no
            // finding.
            return true;
        }
    }

    /**
     * 检查是否是应用自己的 ClassLoader
     */
    private static boolean isOwnClassLoader(ClassLoader classLoader) {
        try {
            // BaseDexClassLoader 需要验证其 dex 路径
            if (classLoader instanceof BaseDexClassLoader) {
                // Returns false only when a dex path is found and lies outside both accepted
                // locations. A loader that is not a BaseDexClassLoader, a null path and an
                // exception all fall through to true.
                String dexPath = getDexPath((BaseDexClassLoader) classLoader);

                // For example, a path under /data/app/ that contains the package name is accepted,
                // and so is anything under /system/. A path like /data/local/tmp/x.dex passes
                // neither test and is rejected.
                if (dexPath != null) {
                    Log.d(TAG, "ClassLoader dex path: " + dexPath);

                    // 检查是否来自应用自己的 APK
                    if (dexPath.startsWith("/data/app/") && dexPath.contains("com.dratalin.hulizhushou")) {
                        return true;
                    }

                    // 检查是否来自系统库
                    if (dexPath.startsWith("/system/")) {
                        return true;
                    }

                    Log.w(TAG, "Suspicious dex path: " + dexPath);
                    return false;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error checking ClassLoader ownership", e);
        }

        // Defaulting to true means a loader whose path cannot be read is not blamed, so
        // isClassLoaderTampered moves on past it.
        return true;
    }

    /**
     * 检查是否是可疑的 ClassLoader
     */
    private static boolean isSuspiciousClassLoader(String className) {
        // 检测常见的注入框架 ClassLoader
        if (className.contains("DexClassLoader")) {
            // These are plain substring tests on the fully qualified class name, so any name
            // containing DexClassLoader counts here, BaseDexClassLoader included. isOwnClassLoader
            // then clears or confirms it.
            return true;
        }
        if (className.contains("InMemoryDexClassLoader")) {
            return true;
        }
        if (className.contains("CustomClassLoader")) {
            return true;
        }
        if (className.contains("DynamicClassLoader")) {
            return true;
        }
        if (className.contains("XposedBridge")) {
            return true;
        }
        if (className.contains("EdXposed")) {
            return true;
        }
        return false;
    }
}
