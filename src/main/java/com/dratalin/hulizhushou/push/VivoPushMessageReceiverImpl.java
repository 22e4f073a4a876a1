/*
 * Receives vivo push SDK callbacks, saves each new registration ID in private SharedPreferences,
 * and only logs notification clicks. The static getRegId reads that value back, so
 * VendorPushModule can get the ID without a receiver instance; it returns "" until onReceiveRegId
 * has saved one.
 */
package com.dratalin.hulizhushou.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class VivoPushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    private static final String TAG = "VivoPush";
    /**
     * getRegId and saveRegId share this file name and key; changing either one leaves IDs saved
     * earlier unreadable.
     */
    private static final String PREFS_NAME = "VivoPushPrefs";
    private static final String KEY_REG_ID = "vivo_reg_id";

    /**
     * 获取vivo推送的RegId（从SharedPreferences）
     */
    public static String getRegId(Context context) {
        // A null context yields "" rather than null, so callers need no null check.
        if (context != null) {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_REG_ID, "");
        }
        return "";
    }
    
    /**
     * 保存RegId到SharedPreferences
     */
    private void saveRegId(Context context, String regId) {
        // Null or empty IDs are ignored, so a blank callback never overwrites a stored ID; apply
        // writes in the background.
        if (context != null && !TextUtils.isEmpty(regId)) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_REG_ID, regId)
                    .apply();
            Log.d(TAG, "RegId已保存到SharedPreferences: " + regId);
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        Log.i(TAG, "========================================");
        Log.i(TAG, "onNotificationMessageClicked 回调");
        // When msg is null, only the separator lines are logged.
        if (msg != null) {
            Log.i(TAG, "消息ID: " + msg.getMsgId());
            Log.i(TAG, "消息标题: " + msg.getTitle());
            Log.i(TAG, "消息内容: " + msg.getContent());
            Log.i(TAG, "跳转类型: " + msg.getSkipType());
            Log.i(TAG, "跳转内容: " + msg.getSkipContent());
        }
        Log.i(TAG, "========================================");
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        Log.i(TAG, "========================================");
        Log.i(TAG, "onReceiveRegId 回调");
        Log.i(TAG, "RegId: " + regId);
        Log.i(TAG, "========================================");
        
        // 保存RegId到SharedPreferences
        saveRegId(context, regId);
    }
}
