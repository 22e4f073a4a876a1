/*
 * Exposes three promise-based methods to React Native JavaScript: recording privacy consent,
 * checking whether startup ran, and running one-time startup of analytics and vendor push SDKs.
 * initializeSDKs reads the persisted flags in PrivacyConsentManager first. It then runs Umeng
 * init, notification channel creation, and Xiaomi, OPPO and vivo push registration in that order,
 * and finally sets the initialized flag. Each vendor helper catches its own exceptions, so one
 * vendor failing does not stop the others or keep the flag from being set. JavaScript must call
 * setPrivacyConsent(true) before initializeSDKs, otherwise the call rejects with NO_CONSENT.
 */
package com.dratalin.hulizhushou;

import android.content.Context;
import android.util.Log;

import com.dratalin.hulizhushou.push.OppoPushCallback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.heytap.msp.push.HeytapPushManager;
import com.umeng.commonsdk.UMConfigure;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * SDK 初始化模块
 * 在用户同意隐私政策后调用，初始化友盟 SDK 和推送 SDK
 */
public class SdkInitializerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SdkInitializer";
    private static final String MODULE_NAME = "SdkInitializer";
    private final ReactApplicationContext reactContext;

    public SdkInitializerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * 创建通知渠道（系统通知显示必需）
     * Android 8.0+ 必须创建通知渠道才能显示推送通知
     */
    private void createNotificationChannels(Context context) {
        // 只有 Android 8.0 (API 26) 及以上才需要创建通知渠道
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Reached only on API 26 and above, where NotificationChannel exists; on older
            // releases this method does nothing.
            android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // If the system service is unavailable, no channel is created and no error is raised.
            if (notificationManager != null) {
                // 创建荣耀推送通道
                android.app.NotificationChannel honorChannel = new android.app.NotificationChannel(
                    "honor_push_channel",
                    "荣耀推送通知",
                    android.app.NotificationManager.IMPORTANCE_HIGH  // 高优先级
                );
                honorChannel.setDescription("用于接收荣耀厂商通道推送通知");
                honorChannel.enableLights(true);
                honorChannel.enableVibration(true);
                honorChannel.setShowBadge(true);
                // Re-creating the channel with the same id on later launches is allowed. Android
                // keeps an existing channel's importance and user settings and only updates its
                // name and description.
                notificationManager.createNotificationChannel(honorChannel);
                Log.d(TAG, "创建通知渠道: honor_push_channel");
            }
        }
    }

    /**
     * 初始化小米推送
     */
    private void initXiaomiPush(Context context) {
        try {
            Log.d("XiaomiPush", "========================================");
            Log.d("XiaomiPush", "设备品牌: " + android.os.Build.MANUFACTURER);
            Log.d("XiaomiPush", "开始注册小米推送 (用户已同意隐私政策)");
            
            String xiaomiAppId = "YOUR_XIAOMI_APP_ID";
            String xiaomiAppKey = "YOUR_XIAOMI_APP_KEY";
            Log.d("XiaomiPush", "AppId: " + xiaomiAppId);
            
            // Registration completes asynchronously, so the RegId read next may still be null or
            // empty; the else branch covers that case.
            MiPushClient.registerPush(context, xiaomiAppId, xiaomiAppKey);
            
            // 获取并打印 RegId
            String regId = MiPushClient.getRegId(context);
            if (regId != null && !regId.isEmpty()) {
                Log.d("XiaomiPush", "RegId: " + regId);
            } else {
                Log.d("XiaomiPush", "RegId暂未获取,等待回调...");
            }
            
            Log.d("XiaomiPush", "小米推送注册请求已发送");
            Log.d("XiaomiPush", "========================================");
        } catch (Exception e) {
            // The exception is logged and swallowed, so initializeSDKs continues with the OPPO and
            // vivo steps.
            Log.e("XiaomiPush", "小米推送初始化异常: " + e.getMessage(), e);
        }
    }

    /**
     * 初始化 OPPO 推送
     */
    private void initOppoPush(Context context) {
        try {
            Log.d("OppoPush", "========================================");
            
            // 初始化 OPPO 推送
            HeytapPushManager.init(context, true);
            
            // 检查当前设备是否支持 OPPO 推送
            if (!HeytapPushManager.isSupportPush(context)) {
                Log.w("OppoPush", "当前设备不支持OPPO推送");
                Log.d("OppoPush", "========================================");
                // On unsupported devices the method returns before reading metadata or
                // registering.
                return;
            }
            
            Log.d("OppoPush", "当前设备支持OPPO推送");
            Log.d("OppoPush", "开始注册OPPO推送 (用户已同意隐私政策)");
            
            // 从 AndroidManifest.xml 读取 AppKey 和 AppSecret
            String oppoAppKey = null;
            String oppoAppSecret = null;
            try {
                // Key and secret come from the OPPO_APPKEY and OPPO_APPSECRET meta-data entries in
                // the manifest. Bundle.getString returns null when an entry is absent or not a
                // string, for example a purely numeric value that the manifest parser stores as a
                // number.
                android.content.pm.ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 
                        android.content.pm.PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    oppoAppKey = appInfo.metaData.getString("OPPO_APPKEY");
                    oppoAppSecret = appInfo.metaData.getString("OPPO_APPSECRET");
                }
            } catch (Exception e) {
                // A lookup failure only logs here; both values stay null, so the check below ends
                // the method.
                Log.e("OppoPush", "读取OPPO推送配置失败: " + e.getMessage());
            }
            
            // If either value is missing, the method returns without registering.
            if (oppoAppKey == null || oppoAppSecret == null) {
                Log.e("OppoPush", "OPPO推送配置不完整");
                Log.d("OppoPush", "========================================");
                return;
            }
            
            Log.d("OppoPush", "AppKey: " + oppoAppKey);
            
            // 注册推送
            HeytapPushManager.register(context, oppoAppKey, oppoAppSecret, new OppoPushCallback(context));
            // The register result arrives later through OppoPushCallback, so this log means only
            // that the request was issued.
            Log.d("OppoPush", "OPPO推送注册请求已发送");
            Log.d("OppoPush", "========================================");
        } catch (Exception e) {
            Log.e("OppoPush", "OPPO推送初始化异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 初始化 VIVO 推送
     */
    private void initVivoPush(Context context) {
        try {
            Log.d("VivoPush", "========================================");
            
            // 检查当前设备是否支持 VIVO 推送
            if (!PushClient.getInstance(context).isSupport()) {
                Log.w("VivoPush", "当前设备不支持VIVO推送");
                Log.d("VivoPush", "========================================");
                return;
            }
            
            Log.d("VivoPush", "当前设备支持VIVO推送");
            Log.d("VivoPush", "开始注册VIVO推送 (用户已同意隐私政策)");
            
            // 开启推送
            PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int returnCode) {
                    // This callback runs after turnOnPush finishes. 0 is treated as success, and
                    // any other code is logged as a failure.
                    if (returnCode == 0) {
                        Log.d("VivoPush", "VIVO推送已开启");
                    } else {
                        Log.e("VivoPush", "VIVO推送开启失败,错误码: " + returnCode);
                    }
                }
            });
            
            Log.d("VivoPush", "========================================");
        } catch (Exception e) {
            // As with the other vendors, the exception is swallowed so startup can still complete.
            Log.e("VivoPush", "VIVO推送初始化异常: " + e.getMessage(), e);
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 初始化所有第三方 SDK
     * 在用户同意隐私政策后调用
     */
    @ReactMethod
    public void initializeSDKs(Promise promise) {
        try {
            Log.d(TAG, "========================================");
            Log.d(TAG, "开始初始化第三方SDK (用户已同意隐私政策)");
            
            // The React context is accepted here because the manager itself keeps only the
            // application context.
            PrivacyConsentManager consentManager = PrivacyConsentManager.getInstance(reactContext);
            
            // 检查 SDK 是否已经初始化过
            if (consentManager.isSdkInitialized()) {
                // This check comes before the consent check. Once the flag is set, the call
                // resolves "already_initialized" even if setPrivacyConsent(false) was called
                // later.
                Log.d(TAG, "SDK已经初始化过,跳过重复初始化");
                promise.resolve("already_initialized");
                return;
            }
            
            // 检查用户是否已同意隐私政策
            if (!consentManager.isConsentGiven()) {
                Log.e(TAG, "用户尚未同意隐私政策,拒绝初始化SDK");
                promise.reject("NO_CONSENT", "用户尚未同意隐私政策");
                return;
            }
            
            // The SDKs receive the application context so none of them holds an Activity.
            Context context = reactContext.getApplicationContext();
            
            // 1. 初始化友盟统计 SDK
            Log.d(TAG, "初始化友盟统计...");
            // Arguments are the app key, the channel name "hulizhushou", the phone device type and
            // a null push secret.
            UMConfigure.init(context, "YOUR_UMENG_APPKEY", "hulizhushou", UMConfigure.DEVICE_TYPE_PHONE, null);
            
            // 2. 创建通知渠道（系统通知显示必需）
            createNotificationChannels(context);
            
            // 3. 初始化小米推送
            initXiaomiPush(context);
            
            // 4. 初始化 OPPO 推送
            initOppoPush(context);
            
            // 5. 初始化 VIVO 推送
            initVivoPush(context);
            
            // 标记 SDK 已初始化
            consentManager.setSdkInitialized(true);
            
            Log.d(TAG, "所有SDK初始化完成");
            Log.d(TAG, "========================================");
            
            // Reaching this point means the initialized flag was saved, so later calls, including
            // calls after an app restart, resolve early.
            promise.resolve("success");
        } catch (Exception e) {
            // Only a throw from Umeng init, channel creation or the flag write lands here, because
            // the vendor helpers catch their own errors. The flag stays unset, so a later call
            // retries the whole sequence.
            Log.e(TAG, "SDK初始化失败: " + e.getMessage(), e);
            promise.reject("INIT_ERROR", "SDK初始化失败: " + e.getMessage());
        }
    }

    /**
     * 检查 SDK 是否已初始化
     */
    @ReactMethod
    public void isSDKInitialized(Promise promise) {
        try {
            PrivacyConsentManager consentManager = PrivacyConsentManager.getInstance(reactContext);
            // Resolves false when startup never ran or after reset() cleared the prefs.
            promise.resolve(consentManager.isSdkInitialized());
        } catch (Exception e) {
            promise.reject("CHECK_ERROR", e.getMessage());
        }
    }

    /**
     * 设置用户隐私政策同意状态
     */
    @ReactMethod
    public void setPrivacyConsent(boolean consentGiven, Promise promise) {
        try {
            PrivacyConsentManager consentManager = PrivacyConsentManager.getInstance(reactContext);
            // Only the consent flag changes; no SDK is started or stopped, and the initialized
            // flag is left as it was.
            consentManager.setConsentGiven(consentGiven);
            Log.d(TAG, "隐私政策同意状态已更新: " + consentGiven);
            promise.resolve(consentGiven);
        } catch (Exception e) {
            promise.reject("SET_CONSENT_ERROR", e.getMessage());
        }
    }
}
