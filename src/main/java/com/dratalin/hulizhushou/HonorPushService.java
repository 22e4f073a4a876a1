/*
 * Receives token and data-message callbacks from the Honor push SDK. Each non-empty new token is
 * logged and stored under a single key in a private SharedPreferences file. The static getToken
 * reads that same file and key, so other code can fetch the last saved token without a service
 * instance.
 */
package com.dratalin.hulizhushou;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

/**
 * 荣耀推送服务
 * 接收荣耀推送的 Token 和消息,Token 自动上报到极光服务器
 */
public class HonorPushService extends HonorMessageService {
    private static final String TAG = "JPush-Vendor";
    private static final String PREFS_NAME = "HonorPushPrefs";
    private static final String KEY_TOKEN = "honor_token";

    /**
     * 获取保存的荣耀Token
     */
    public static String getToken(Context context) {
        // A null context returns the empty string, which is also what comes back when no token was
        // ever saved, so callers see the same value for both cases.
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_TOKEN, "");
        }
        return "";
    }

    /**
     * 接收 Token 更新回调
     * Token 会通过厂商通道自动上报到极光服务器,无需手动处理
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "========================================");
        Log.d(TAG, "[荣耀推送] 📱 收到荣耀 Token");
        Log.d(TAG, "Token: " + token);
        Log.d(TAG, "此 Token 将自动上报到极光服务器");
        Log.d(TAG, "========================================");
        
        // 保存 Token 到 SharedPreferences
        saveToken(token);
    }
    
    /**
     * 保存荣耀Token到本地
     */
    private void saveToken(String token) {
        // Null or empty tokens are skipped, so an earlier saved token is kept instead of being
        // overwritten. apply() updates the in-memory map at once and writes to disk in the
        // background, so getToken sees the new value immediately.
        if (!TextUtils.isEmpty(token)) {
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .putString(KEY_TOKEN, token)
                .apply();
            Log.d(TAG, "荣耀Token已保存到SharedPreferences: " + token);
        }
    }

    /**
     * 接收荣耀推送消息
     */
    @Override
    public void onMessageReceived(HonorPushDataMsg message) {
        super.onMessageReceived(message);
        Log.d(TAG, "[荣耀推送] 收到推送消息: " + message.getData());
    }
}
