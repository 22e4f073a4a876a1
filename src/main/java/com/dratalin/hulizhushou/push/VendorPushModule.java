/*
 * Exposes push-registration details and device details to React Native JavaScript under the module
 * name "VendorToken". getVendorPushInfo lower-cases the manufacturer and matches it against brand
 * substrings to pick one vendor, then asks that vendor's receiver or service for its saved token
 * and returns it with the JPush registration ID. The Xiaomi-specific methods read the registration
 * ID from the receiver's SharedPreferences and from MiPushClient, read the app ID and key from
 * manifest meta-data, and report status for debugging. The callback methods are error-first:
 * invoke(null, result) on success, invoke(message, null) when an exception is caught;
 * getDeviceInfo uses a Promise instead.
 */
package com.dratalin.hulizhushou.push;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.dratalin.hulizhushou.HonorPushService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.xiaomi.mipush.sdk.MiPushClient;

public class VendorPushModule extends ReactContextBaseJavaModule {

    /**
     * Serves both as the log tag and as the module name returned by getName, so renaming it also
     * changes the name JavaScript uses to reach this module.
     */
    private static final String TAG = "VendorToken";

    public VendorPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * 获取厂商推送信息（Vendor Token）
     * 返回：brand, model, jpushId, vendor, vendorToken
     */
    @ReactMethod
    public void getVendorPushInfo(Callback callback) {
        try {
            // Every value goes into one fresh map that reaches JavaScript as a single object; an
            // exception from any lookup jumps to the catch, so no partial map is ever sent.
            WritableMap info = Arguments.createMap();
            
            // 获取设备品牌
            String brand = Build.MANUFACTURER.toLowerCase();
            // The brand here comes from Build.MANUFACTURER, while getDeviceInfo uses Build.BRAND,
            // so the two methods can report different "brand" values for the same device.
            info.putString("brand", brand);
            
            // 获取设备型号
            String model = Build.MODEL;
            info.putString("model", model);
            
            // 获取极光ID
            String jpushId = JPushInterface.getRegistrationID(getReactApplicationContext());
            // A null registration ID becomes an empty string, so JavaScript always receives a
            // string for jpushId.
            info.putString("jpushId", jpushId != null ? jpushId : "");
            
            // Both values stay empty unless a branch sets them: a "huawei" match keeps the token
            // as "", and an unmatched brand gets vendor "unknown" and token "".
            String vendor = "";
            // Branches are tested in order with contains, so the first match wins: "oneplus" or
            // "realme" lands in the oppo branch, and a manufacturer containing both "huawei" and
            // "honor" is reported as huawei.
            String vendorToken = "";
            
            // 根据品牌获取对应的vendor token
            if (brand.contains("xiaomi") || brand.contains("redmi")) {
                // 小米设备 - 使用小米推送的 regId
                vendor = "xiaomi";
                // Reads the stored Xiaomi ID; when none is stored, that lookup asks MiPushClient
                // and caches any non-empty answer.
                vendorToken = XiaomiPushMessageReceiver.getRegId(getReactApplicationContext());
            } else if (brand.contains("vivo")) {
                // vivo设备 - 使用vivo推送的 regId
                vendor = "vivo";
                // Returns "" until the vivo receiver's onReceiveRegId has saved an ID.
                vendorToken = VivoPushMessageReceiverImpl.getRegId(getReactApplicationContext());
            } else if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
                // OPPO设备 - 使用OPPO推送的 regId
                vendor = "oppo";
                // OPPO, realme and OnePlus manufacturers share this one token source and all
                // report vendor "oppo".
                vendorToken = OppoPushCallback.getRegId(getReactApplicationContext());
            } else if (brand.contains("huawei")) {
                // 华为设备 - 暂不获取token
                vendor = "huawei";
            } else if (brand.contains("honor")) {
                // 荣耀设备 - 使用荣耀推送的 token
                vendor = "honor";
                // Reached only when the manufacturer contains "honor" but not "huawei", because
                // the huawei test runs first.
                vendorToken = HonorPushService.getToken(getReactApplicationContext());
            } else {
                // 其他品牌设备，vendor token为空
                vendor = "unknown";
            }
            
            info.putString("vendor", vendor);
            info.putString("vendorToken", vendorToken);
            
            Log.d(TAG, "厂商推送信息:");
            Log.d(TAG, "  品牌: " + brand);
            Log.d(TAG, "  型号: " + model);
            Log.d(TAG, "  极光ID: " + jpushId);
            Log.d(TAG, "  厂商: " + vendor);
            Log.d(TAG, "  厂商Token: " + vendorToken);
            
            // The null first argument tells the JavaScript side that the call succeeded.
            callback.invoke(null, info);
        } catch (Exception e) {
            Log.e(TAG, "获取厂商推送信息失败: " + e.getMessage());
            e.printStackTrace();
            // On failure the partly built map is dropped and JavaScript receives only the message.
            callback.invoke("获取厂商推送信息失败：" + e.getMessage(), null);
        }
    }

    /**
     * 获取设备信息
     * 返回：brand, manufacturer, model
     */
    @ReactMethod
    public void getDeviceInfo(Promise promise) {
        try {
            // Brand is Build.BRAND lower-cased, while manufacturer is passed with its original
            // case, so a sub-brand device can report a brand that differs from its manufacturer.
            WritableMap deviceInfo = Arguments.createMap();
            
            // 获取设备品牌（小写）
            String brand = Build.BRAND.toLowerCase();
            deviceInfo.putString("brand", brand);
            
            // 获取制造商
            String manufacturer = Build.MANUFACTURER;
            deviceInfo.putString("manufacturer", manufacturer);
            
            // 获取设备型号
            String model = Build.MODEL;
            deviceInfo.putString("model", model);
            
            Log.d(TAG, "✅ 设备信息: brand=" + brand + ", manufacturer=" + manufacturer + ", model=" + model);
            
            promise.resolve(deviceInfo);
        } catch (Exception e) {
            Log.e(TAG, "❌ 获取设备信息失败: " + e.getMessage());
            e.printStackTrace();
            // The fixed code GET_DEVICE_INFO_ERROR lets JavaScript tell this failure apart from
            // others without parsing the message.
            promise.reject("GET_DEVICE_INFO_ERROR", "获取设备信息失败：" + e.getMessage(), e);
        }
    }

    /**
     * 获取小米推送RegId（SharedPreferences与MiPushClient）
     */
    @ReactMethod
    public void getXiaomiRegId(Callback callback) {
        try {
            Log.d(TAG, "========================================");
            Log.d(TAG, "尝试获取小米RegId...");
            
            // 从SharedPreferences获取（广播会保存）
            String regId = XiaomiPushMessageReceiver.getRegId(getReactApplicationContext());
            Log.d(TAG, "从SharedPreferences获取: " + (regId != null && !regId.isEmpty() ? regId : "null或空"));
            
            // 同时尝试从MiPushClient获取（双重验证）
            String miPushRegId = MiPushClient.getRegId(getReactApplicationContext());
            Log.d(TAG, "从MiPushClient.getRegId()获取: " + (miPushRegId != null && !miPushRegId.isEmpty() ? miPushRegId : "null或空"));
            
            // 优先使用MiPushClient的值
            if (miPushRegId != null && !miPushRegId.isEmpty()) {
                // A non-empty SDK value always replaces the stored one; the stored value is used
                // only when the SDK returns null or "".
                regId = miPushRegId;
            }
            
            // When both sources come back empty the callback gets a retry message and null, not an
            // empty string.
            if (regId != null && !regId.isEmpty()) {
                Log.d(TAG, "✅ 成功获取小米RegId: " + regId);
                Log.d(TAG, "========================================");
                callback.invoke(null, regId);
            } else {
                Log.w(TAG, "❌ 小米RegId为空");
                Log.w(TAG, "可能原因:");
                Log.w(TAG, "1. 不是小米设备");
                Log.w(TAG, "2. 小米推送尚未注册成功(需要等待回调)");
                Log.w(TAG, "3. 网络问题导致注册失败");
                Log.w(TAG, "4. AppId/AppKey配置错误");
                Log.w(TAG, "========================================");
                callback.invoke("小米RegId为空，请稍后重试", null);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取小米RegId失败: " + e.getMessage());
            e.printStackTrace();
            callback.invoke("获取小米RegId失败：" + e.getMessage(), null);
        }
    }

    /**
     * 获取小米推送配置信息（用于调试）
     */
    @ReactMethod
    public void getXiaomiConfig(Callback callback) {
        try {
            // GET_META_DATA is required, or ApplicationInfo.metaData is not filled in; a
            // NameNotFoundException from this lookup is handled by the catch.
            WritableMap info = Arguments.createMap();
            
            // 从AndroidManifest读取配置（需要PackageManager）
            ApplicationInfo ai = getReactApplicationContext()
                .getPackageManager()
                .getApplicationInfo(
                    getReactApplicationContext().getPackageName(), 
                    android.content.pm.PackageManager.GET_META_DATA
                );
            
            // Raw values are fetched with get so their runtime classes can be reported; Android
            // parses numeric-looking manifest meta-data as numbers, and then getString returns
            // null.
            Object appId = null;
            Object appKey = null;
            
            if (ai.metaData != null) {
                // 检查原始类型
                appId = ai.metaData.get("XIAOMI_APPID");
                appKey = ai.metaData.get("XIAOMI_APPKEY");
                
                // 尝试当作String读取
                String appIdStr = ai.metaData.getString("XIAOMI_APPID");
                String appKeyStr = ai.metaData.getString("XIAOMI_APPKEY");
                
                // A missing or non-string value is sent as the text "null", not as a JSON null, so
                // callers must compare against that string.
                info.putString("appId", appIdStr != null ? appIdStr : "null");
                info.putString("appKey", appKeyStr != null ? appKeyStr : "null");
                info.putString("appIdType", appId != null ? appId.getClass().getSimpleName() : "null");
                info.putString("appKeyType", appKey != null ? appKey.getClass().getSimpleName() : "null");
            
                Log.d(TAG, "========================================");
                Log.d(TAG, "AndroidManifest中的小米推送配置:");
                Log.d(TAG, "  XIAOMI_APPID: " + appIdStr);
                Log.d(TAG, "  XIAOMI_APPID类型: " + (appId != null ? appId.getClass().getName() : "null"));
                Log.d(TAG, "  XIAOMI_APPKEY: " + appKeyStr);
                Log.d(TAG, "  XIAOMI_APPKEY类型: " + (appKey != null ? appKey.getClass().getName() : "null"));
                Log.d(TAG, "========================================");
            } else {
                // With no meta-data bundle the map holds only this error key, yet it is still
                // returned through the success slot of the callback.
                info.putString("error", "metaData为null");
            }
            
            callback.invoke(null, info);
        } catch (Exception e) {
            Log.e(TAG, "读取小米配置失败: " + e.getMessage());
            e.printStackTrace();
            callback.invoke("读取失败：" + e.getMessage(), null);
        }
    }

    /**
     * 检查小米推送服务状态（调试用）
     */
    @ReactMethod
    public void checkXiaomiPushStatus(Callback callback) {
        try {
            WritableMap status = Arguments.createMap();
            
            // 检查是否是小米设备
            String brand = Build.MANUFACTURER.toLowerCase();
            // Uses the same manufacturer substrings as the xiaomi branch of getVendorPushInfo, so
            // both methods agree on which devices count as Xiaomi.
            boolean isXiaomi = brand.contains("xiaomi") || brand.contains("redmi");
            status.putString("brand", brand);
            status.putBoolean("isXiaomiDevice", isXiaomi);
            
            // 检查SharedPreferences中的regId
            String regId = XiaomiPushMessageReceiver.getRegId(getReactApplicationContext());
            status.putString("regId", regId != null ? regId : "");
            // The lookup runs whatever isXiaomiDevice says; hasRegId is true only for a non-null,
            // non-empty ID.
            status.putBoolean("hasRegId", regId != null && !regId.isEmpty());
            
            // 检查极光ID
            String jpushId = JPushInterface.getRegistrationID(getReactApplicationContext());
            status.putString("jpushId", jpushId != null ? jpushId : "");
            
            Log.d(TAG, "========================================");
            Log.d(TAG, "小米推送状态检查:");
            Log.d(TAG, "  设备品牌: " + brand);
            Log.d(TAG, "  是否小米设备: " + isXiaomi);
            Log.d(TAG, "  小米RegId: " + (regId != null && !regId.isEmpty() ? regId : "未获取到"));
            Log.d(TAG, "  极光ID: " + jpushId);
            Log.d(TAG, "========================================");
            
            callback.invoke(null, status);
        } catch (Exception e) {
            Log.e(TAG, "检查小米推送状态失败: " + e.getMessage());
            e.printStackTrace();
            callback.invoke("检查失败：" + e.getMessage(), null);
        }
    }
}
