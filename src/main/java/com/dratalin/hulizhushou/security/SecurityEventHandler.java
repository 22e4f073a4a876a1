package com.dratalin.hulizhushou.security;

import android.util.Log;

/**
 * 安全事件处理器
 *
 * 当检测到安全威胁时的处理逻辑
 *
 * 模式说明：
 * - LOG_ONLY: 仅记录日志，不执行其他操作（用于开发调试）
 * - EXIT_ON_DETECT: 检测到威胁后清理数据并退出（用于生产环境）
 * - REPORT_ONLY: 上报服务器后继续运行（用于数据收集）
 *
 * 注意：
 * - 生产环境建议使用 EXIT_ON_DETECT 模式
 * - 开发时可使用 LOG_ONLY 模式避免频繁退出
 * - 修改检测模式后需要重新编译应用
 */
public class SecurityEventHandler {

    private static final String TAG = "SecurityEventHandler";

    // ============================================
    // 这里开关注入检测！！！
    // ============================================
    private static final Mode DETECTION_MODE = Mode.EXIT_ON_DETECT;

    // 检测模式枚举
    public enum Mode {
        LOG_ONLY,           // 仅记录日志，不执行其他操作（开发阶段使用）
        EXIT_ON_DETECT,     // 检测到威胁后清理数据并退出
        REPORT_ONLY         // 上报服务器后继续运行（数据收集）
    }

    /**
     * 处理检测到的注入
     *
     * 根据 DETECTION_MODE 执行不同的操作：
     * - LOG_ONLY: 仅记录日志
     * - EXIT_ON_DETECT: 清理数据并退出应用
     * - REPORT_ONLY: 上报服务器后继续运行
     *
     * @param reason 检测原因/详细信息
     */
    public static void handleInjectionDetected(String reason) {
        Log.e(TAG, "======================================");
        Log.e(TAG, "!!!!! INJECTION DETECTED !!!!!");
        // The reason is logged verbatim in every mode, so callers must keep sensitive data out of
        // it.
        Log.e(TAG, "Reason: " + reason);
        Log.e(TAG, "Mode: " + DETECTION_MODE);
        Log.e(TAG, "======================================");

        // 根据模式执行不同的处理
        switch (DETECTION_MODE) {
            case LOG_ONLY:
                // 仅记录日志，不执行其他操作
                Log.w(TAG, "Running in LOG_ONLY mode, continuing execution...");
                break;

            // Data is cleared before System.exit, because exit does not return.
            case EXIT_ON_DETECT:
                // 清理数据并退出应用
                Log.e(TAG, "Exiting application due to security threat");

                // 1. 清理敏感数据
                clearSensitiveData();

                // 2. 退出应用
                System.exit(1);
                break;

            case REPORT_ONLY:
                // 上报服务器
                reportToServer(reason);
                break;
        }
    }

    /**
     * 上报安全事件到服务器（目前仅记录日志）
     *
     * @param reason 检测原因
     */
    private static void reportToServer(String reason) {
        // Only writes to the debug log; no network call is made.
        Log.d(TAG, "Reporting security event to server: " + reason);
    }

    /**
     * 清理敏感数据
     *
     * 在应用退出前调用，目前仅记录日志
     */
    private static void clearSensitiveData() {
        try {
            Log.d(TAG, "Clearing sensitive data...");

        } catch (Exception e) {
            Log.e(TAG, "Error clearing sensitive data", e);
        }
    }

    /**
     * 获取当前检测模式
     *
     * @return 当前检测模式
     */
    public static Mode getDetectionMode() {
        return DETECTION_MODE;
    }
}
