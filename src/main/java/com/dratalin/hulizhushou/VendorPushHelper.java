/*
 * Logs device identity, picks a vendor push family from the build brand and manufacturer, turns on
 * JPush debug logging, prints the configuration hints for that family, and three seconds later
 * logs the JPush registration ID. init is the only entry point, and it calls getVendorType once
 * with the lowercased build strings. Nothing is registered or stored here: each step only writes
 * to the log or sets the debug flag, and no state is kept between calls.
 */
package com.dratalin.hulizhushou;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

/**
 * 厂商推送辅助类
 *
 * 厂商推送配置说明：
 *
 * 厂商推送的 Token 由厂商 SDK 在后台自动获取，无需应用层手动调用。
 * 极光通过以下 Service 自动接收厂商回调：
 * - PluginHuaweiPlatformsService (华为)
 * - PluginXiaomiPlatformsService (小米)
 * - PluginOppoPlatformsService (OPPO)
 * - PluginVivoPushService (VIVO)
 * - PluginHonorPlatformsService (荣耀)
 *
 * 获取 Token 后会自动上报到极光服务器。
 */
public class VendorPushHelper {

    /**
     * Same tag as XiaomiPushService, so output from both files can be filtered together under one
     * log tag.
     */
    private static final String TAG = "JPush-Vendor";

    /**
     * 初始化厂商推送
     */
    public static void init(Context context) {
        Log.d(TAG, "========================================");
        Log.d(TAG, "厂商推送初始化开始");
        Log.d(TAG, "========================================");

        // 获取设备信息
        String brand = android.os.Build.BRAND.toLowerCase();
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        String model = android.os.Build.MODEL;

        // Brand and manufacturer are lowercased above so the substring checks in getVendorType can
        // use lowercase literals; the model is logged exactly as reported.
        Log.d(TAG, "设备品牌: " + brand);
        Log.d(TAG, "设备制造商: " + manufacturer);
        Log.d(TAG, "设备型号: " + model);

        // 判断厂商类型
        String vendorType = getVendorType(brand, manufacturer);
        Log.d(TAG, "厂商类型: " + vendorType);

        // 开启极光调试日志
        JPushInterface.setDebugMode(true);
        Log.d(TAG, "极光调试模式: 已开启");

        Log.d(TAG, "========================================");
        Log.d(TAG, "厂商推送配置说明:");

        // The cases must match the exact strings getVendorType returns; "Other", or any value not
        // listed, falls to the default branch.
        switch (vendorType) {
            case "Huawei":
                Log.d(TAG, "- 华为设备");
                Log.d(TAG, "- 需要配置: HUAWEI_APPID + agconnect-services.json");
                Log.d(TAG, "- Token 获取: 自动通过 PluginHuaweiPlatformsService");
                break;

            case "Xiaomi":
                Log.d(TAG, "- 小米设备");
                Log.d(TAG, "- 需要配置: XIAOMI_APPID + XIAOMI_APPKEY");
                Log.d(TAG, "- 需要在小米开放平台配置 SHA1 证书");
                Log.d(TAG, "- Token 获取: 自动通过 PluginXiaomiPlatformsService");
                break;

            case "OPPO":
                Log.d(TAG, "- OPPO 设备");
                Log.d(TAG, "- 需要配置: OPPO_APPKEY + OPPO_APPID + OPPO_APPSECRET");
                Log.d(TAG, "- Token 获取: 自动通过 PluginOppoPlatformsService");
                break;

            case "VIVO":
                Log.d(TAG, "- VIVO 设备");
                Log.d(TAG, "- 需要配置: VIVO_APPKEY + VIVO_APPID");
                Log.d(TAG, "- Token 获取: 自动通过 PluginVivoPushService");
                break;

            case "Honor":
                Log.d(TAG, "- 荣耀设备");
                Log.d(TAG, "- 需要配置: honor-services.json");
                Log.d(TAG, "- 需要权限: com.hihonor.push.permission.READ_PUSH_NOTIFICATION_INFO");
                Log.d(TAG, "- Token 获取: 自动通过 PluginHonorPlatformsService");
                break;

            default:
                Log.d(TAG, "- 其他设备，将使用极光自有通道");
                break;
        }

        Log.d(TAG, "========================================");
        Log.d(TAG, "重要提示:");
        Log.d(TAG, "1. 厂商 token 由厂商 SDK 在后台自动获取");
        Log.d(TAG, "2. Token 获取后会自动上报到极光服务器");
        Log.d(TAG, "3. 应用层只能看到极光 Registration ID");
        Log.d(TAG, "4. 厂商通道状态请在极光控制台查看");
        Log.d(TAG, "========================================");

        // 延迟获取极光 Registration ID 用于调试
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs on the main thread 3000 ms after init, and the captured context is
                // held until then. Registration may still be in progress, so null and an empty
                // string are both reported as not registered.
                String registrationID = JPushInterface.getRegistrationID(context);
                Log.d(TAG, "========================================");
                Log.d(TAG, "极光 Registration ID: " + registrationID);
                if (registrationID != null && !registrationID.isEmpty()) {
                    Log.d(TAG, "状态: 已注册");
                    Log.d(TAG, "请使用此 ID 在极光控制台查看设备详情");
                } else {
                    Log.d(TAG, "状态: 未注册或正在注册中");
                    Log.d(TAG, "请等待注册完成后重新获取");
                }
                Log.d(TAG, "========================================");
            }
        }, 3000);
    }

    /**
     * 判断厂商类型
     */
    private static String getVendorType(String brand, String manufacturer) {
        // Checks run in order and the first match wins, so Honor is tested before the others. Each
        // test is a substring match; for example, brand "redmi" with manufacturer "xiaomi" returns
        // "Xiaomi" at the second check.
        if (brand.contains("honor") || manufacturer.contains("honor")) {
            return "Honor";
        }
        if (brand.contains("xiaomi") || brand.contains("redmi") || manufacturer.contains("xiaomi")) {
            return "Xiaomi";
        }
        // OPPO, VIVO and Huawei are matched on brand only, so a brand of "realme" or "oneplus" is
        // grouped under "OPPO" whatever the manufacturer says.
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            return "OPPO";
        }
        if (brand.contains("vivo") || brand.contains("iqoo")) {
            return "VIVO";
        }
        if (brand.contains("huawei")) {
            return "Huawei";
        }
        // No substring matched, as with brand "samsung", so init logs the line about using the
        // JPush own channel.
        return "Other";
    }
}
