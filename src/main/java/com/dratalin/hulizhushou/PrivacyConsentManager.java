/*
 * Persists two independent boolean flags, privacy consent and SDK-initialized, in a private
 * SharedPreferences file behind a process-wide singleton. Both flags read as false until set, and
 * reset() clears the file so both fall back to false.
 */
package com.dratalin.hulizhushou;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 隐私政策同意状态管理器
 * 用户同意后才能初始化第三方 SDK
 */
public class PrivacyConsentManager {
    private static final String PREFS_NAME = "privacy_consent_prefs";
    private static final String KEY_CONSENT_GIVEN = "consent_given";
    private static final String KEY_SDK_INITIALIZED = "sdk_initialized";
    
    private static PrivacyConsentManager instance;
    private SharedPreferences prefs;
    
    private PrivacyConsentManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * synchronized makes concurrent first callers share one instance.
     */
    public static synchronized PrivacyConsentManager getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds an Activity.
            // Contexts passed on later calls are ignored.
            instance = new PrivacyConsentManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * 检查用户是否已同意隐私政策
     */
    public boolean isConsentGiven() {
        return prefs.getBoolean(KEY_CONSENT_GIVEN, false);
    }
    
    /**
     * 设置用户同意状态
     */
    public void setConsentGiven(boolean consentGiven) {
        // apply() is asynchronous, but a read right after it already returns the new value.
        prefs.edit().putBoolean(KEY_CONSENT_GIVEN, consentGiven).apply();
    }
    
    /**
     * 检查 SDK 是否已初始化
     */
    public boolean isSdkInitialized() {
        return prefs.getBoolean(KEY_SDK_INITIALIZED, false);
    }
    
    /**
     * 设置 SDK 初始化状态
     */
    public void setSdkInitialized(boolean initialized) {
        prefs.edit().putBoolean(KEY_SDK_INITIALIZED, initialized).apply();
    }
    
    /**
     * 清除所有状态
     */
    public void reset() {
        prefs.edit().clear().apply();
    }
}
