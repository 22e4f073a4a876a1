/*
 * React Native module "SecurityModule" that connects native checks from the security-lib library
 * with Java-side detectors. The static block loads the library before any native method runs. The
 * constructor then starts native protection, a filesystem monitor on the code cache directory and
 * the Java injection protection, which launches a daemon thread that repeats six checks every 5
 * seconds and reports hits to SecurityEventHandler. JavaScript can request a debugger check, a
 * detailed Frida report, or a signature built natively from the parameters and a hash of the app's
 * signing certificate.
 */
package com.dratalin.hulizhushou.reactpackage;

import android.content.pm.Signature;
import android.util.Log;

import com.dratalin.hulizhushou.security.ClassLoaderChecker;
import com.dratalin.hulizhushou.security.CodeCacheMonitor;
import com.dratalin.hulizhushou.security.FridaDetector;
import com.dratalin.hulizhushou.security.SecurityEventHandler;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class SecurityModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SecurityModule";

    // 反注入相关
    private CodeCacheMonitor codeCacheMonitor;
    /**
     * Kept so the thread can be interrupted out of its sleep when monitoring stops.
     */
    private Thread securityMonitorThread;
    /**
     * volatile so the monitor thread sees the false written by stopSecurityMonitoring from another
     * thread.
     */
    private volatile boolean monitoringEnabled = true;

    static {
        // Runs once when the class is initialized, so the library is in place before the
        // constructor calls any native method.
        System.loadLibrary("security-lib");
    }

    public SecurityModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // 初始化原生安全模块
        try {
            // The steps run in order inside one try; an exception at any step skips every later
            // one, including initInjectionProtection, and is only logged.
            nativeInitSecurity();
            Log.d(TAG, "Native security protection initialized");

            // 启动内存防护
            nativeInitMemoryProtection();
            Log.d(TAG, "Memory dump protection initialized");

            // 启动文件系统监控
            String codeCacheDir = reactContext.getCodeCacheDir().getAbsolutePath();
            // Given the absolute path of this app's code cache directory.
            nativeStartFilesystemMonitor(codeCacheDir);
            Log.d(TAG, "Filesystem monitor started for: " + codeCacheDir);

            // 检查可疑文件
            if (nativeCheckSuspiciousFiles(codeCacheDir)) {
                Log.w(TAG, "Found suspicious files in code_cache");
            }

            // 初始化注入防护
            initInjectionProtection();

            Log.d(TAG, "Security protection fully initialized");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize security protection", e);
        }
    }

    @Override
    public String getName() {
        return "SecurityModule";
    }

    @ReactMethod
    public void securityCheck(Promise promise) {
        try {
            // true means the native check passed; false is still a resolved result, not a
            // rejection.
            boolean secure = nativeSecurityCheck();
            promise.resolve(secure);
        } catch (Exception e) {
            promise.reject("SECURITY_CHECK_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void checkFrida(Promise promise) {
        try {
            // Keys: nativeDetection, javaDetection, the seven per-method flags from FridaDetector,
            // and detected.
            WritableNativeMap result = new WritableNativeMap();

            // Native 层检测
            boolean nativeFrida = nativeCheckFrida();
            result.putBoolean("nativeDetection", nativeFrida);

            // Java 层检测（详细版本）
            FridaDetector.FridaDetectionResult detailedResult =
                    FridaDetector.getDetailedResult(getReactApplicationContext());

            result.putBoolean("javaDetection", detailedResult.detected);
            result.putBoolean("portDetection", detailedResult.portDetection);
            result.putBoolean("fileDetection", detailedResult.fileDetection);
            result.putBoolean("processDetection", detailedResult.processDetection);
            result.putBoolean("mapsDetection", detailedResult.mapsDetection);
            result.putBoolean("threadDetection", detailedResult.threadDetection);
            result.putBoolean("libraryDetection", detailedResult.libraryDetection);
            result.putBoolean("stackTraceDetection", detailedResult.stackTraceDetection);

            // 综合判断
            boolean isFrida = nativeFrida || detailedResult.detected;
            result.putBoolean("detected", isFrida);

            if (isFrida) {
                Log.w(TAG, "Frida detection result:\n" + detailedResult.toString());
            }

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("FRIDA_CHECK_ERROR", e.getMessage());
        }
    }


    @ReactMethod
    public void generateSignature(ReadableMap params, Promise promise) {
        try {
            // 生成签名前先检查环境安全性
            boolean isSecure = nativeSecurityCheck();
            if (!isSecure) {
                Log.w(TAG, "Security check failed - potential debugger detected");
                // 这里继续执行
            }

            // 转换 ReadableMap 为 Map
            Map<String, String> paramsMap = new HashMap<>();
            ReadableMapKeySetIterator iterator = params.keySetIterator();

            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                ReadableType type = params.getType(key);

                switch (type) {
                    case String:
                        paramsMap.put(key, params.getString(key));
                        break;
                    case Number:
                        paramsMap.put(key, String.valueOf(params.getDouble(key)));
                        break;
                    case Boolean:
                        paramsMap.put(key, String.valueOf(params.getBoolean(key)));
                        break;
                    case Null:
                        paramsMap.put(key, "");
                        break;
                }
            }

            // 获取应用签名
            String appSignature = getAppSignature();
            if (appSignature == null) {
                promise.reject("SIGNATURE_ERROR", "Failed to get app signature.");
                return;
            }

            // The native side receives the string map and the certificate hash, and its result
            // resolves the promise as is.
            String signature = nativeGenerateSignature(paramsMap, appSignature);
            promise.resolve(signature);
        } catch (Exception e) {
            promise.reject("SIGNATURE_GEN_ERROR", e.getMessage());
        }
    }

    /**
     * Hashes the package name followed by the first signing certificate's character form with MD5
     * and returns 32 lowercase hex characters; with no certificates or on any exception it returns
     * an empty string.
     */
    private String getAppSignature() {
        try {
            String packageName = getReactApplicationContext().getPackageName();
            android.content.pm.PackageInfo packageInfo =
                    getReactApplicationContext().getPackageManager().getPackageInfo(
                            packageName,
                            android.content.pm.PackageManager.GET_SIGNATURES
                    );

            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                Signature signature = packageInfo.signatures[0];
                String signatureStr = packageName + signature.toCharsString();

                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(signatureStr.getBytes());
                byte[] digest = md.digest();

                StringBuilder hexString = new StringBuilder();
                for (byte b : digest) {
                    // 0xFF & b turns a signed byte into 0–255, so -1 becomes 255 and "ff"; a
                    // single digit such as "a" from 10 is padded to "0a", so every byte takes two
                    // characters.
                    String hex = Integer.toHexString(0xFF & b);
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }
                return hexString.toString();
            }
        } catch (Exception e) {
            // 忽略
        }
        return "";
    }

    // 初始化注入防护
    private void initInjectionProtection() {
        try {
            // 启动 Code Cache 监控
            codeCacheMonitor = new CodeCacheMonitor();
            codeCacheMonitor.startMonitoring(getReactApplicationContext());
            Log.d(TAG, "Code cache monitor started");

            // 检查 ClassLoader 链
            String chainInfo = ClassLoaderChecker.getClassLoaderChainInfo();
            Log.d(TAG, chainInfo);

            // 启动定期安全检查线程
            startPeriodicSecurityCheck();
        } catch (Exception e) {
            Log.e(TAG, "Failed to init injection protection", e);
        }
    }

    // 启动定期安全检查线程
    private void startPeriodicSecurityCheck() {
        securityMonitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Security monitor thread started");

                // The flag is read once per pass, and the sleep comes first, so the first checks
                // run 5 seconds after start.
                while (monitoringEnabled) {
                    try {
                        // 每5秒检查一次
                        Thread.sleep(5000);

                        // 检查 1: ClassLoader 篡改
                        if (ClassLoaderChecker.isClassLoaderTampered()) {
                            // The six checks are independent, so one pass can report several hits,
                            // each with its own message.
                            SecurityEventHandler.handleInjectionDetected(
                                    "ClassLoader tampering detected");
                        }

                        // 检查 2: Native 安全检查
                        if (!nativeSecurityCheck()) {
                            SecurityEventHandler.handleInjectionDetected(
                                    "Native security check failed");
                        }

                        // 检查 3: DEX 注入检测
                        if (nativeCheckDexInjection()) {
                            SecurityEventHandler.handleInjectionDetected(
                                    "DEX injection detected");
                        }

                        // 检查 4: Frida 检测 (Native)
                        if (nativeCheckFrida()) {
                            SecurityEventHandler.handleInjectionDetected(
                                    "Frida detected (Native)");
                        }

                        // 检查 5: Frida 检测 (Java)
                        if (FridaDetector.isFridaPresent(getReactApplicationContext())) {
                            SecurityEventHandler.handleInjectionDetected(
                                    "Frida detected (Java)");
                        }

                        // 检查 6: 内存转储检测
                        if (nativeCheckMemoryDump()) {
                            SecurityEventHandler.handleInjectionDetected(
                                    "Memory dump attack detected");
                        }

                    } catch (InterruptedException e) {
                        // stopSecurityMonitoring interrupts the thread, which ends the loop even
                        // in the middle of a sleep.
                        Log.d(TAG, "Security monitor thread interrupted");
                        break;
                    } catch (Exception e) {
                        // Any other failure is logged and the loop goes on to the next pass.
                        Log.e(TAG, "Error in security monitor thread", e);
                    }
                }

                Log.d(TAG, "Security monitor thread stopped");
            }
        });

        // A daemon thread does not keep the process's VM from exiting.
        securityMonitorThread.setDaemon(true);
        securityMonitorThread.start();
    }

    // 停止安全监控
    public void stopSecurityMonitoring() {
        // Clearing the flag ends the loop at its next check, and the interrupt below also wakes
        // the thread from a sleep.
        monitoringEnabled = false;

        if (codeCacheMonitor != null) {
            codeCacheMonitor.stopMonitoring();
        }

        if (securityMonitorThread != null) {
            securityMonitorThread.interrupt();
        }

        // Both native stop calls run unconditionally, even when the Java side was never started.
        nativeStopFilesystemMonitor();
        nativeStopFridaMonitor();

        Log.d(TAG, "Security monitoring stopped");
    }

    public native boolean nativeCheckDexInjection(); // 检查DEX注入
    public native boolean nativeCheckFrida(); // 检测Frida框架
    public native boolean nativeCheckMemoryDump(); // 检测内存转储攻击
    public native boolean nativeCheckSuspiciousFiles(String path); // 检查可疑文件
    public native boolean nativeSecurityCheck(); // 检查调试器
    public native void nativeInitMemoryProtection(); // 初始化内存保护
    public native void nativeStartFridaMonitor(); // 启动Frida监控
    public native void nativeStopFridaMonitor(); // 停止Frida监控
    public native void nativeInitAntiFrida(); // 初始化反Frida
    public native void nativeStartFilesystemMonitor(String path); // 启动文件系统监控
    public native void nativeStopFilesystemMonitor(); // 停止文件系统监控
    public native void nativeInitSecurity(); // 初始化原生安全模块
    /**
     * Receives the flattened parameter map and the hex certificate hash built by
     * generateSignature.
     */
    public native String nativeGenerateSignature(Map<String, String> params, String appSignature); // 生成接口签名
}
