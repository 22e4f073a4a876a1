/*
 * Receives OPPO push SDK results and logs each one. The only state it keeps is the registration ID
 * from a successful onRegister, written to the private OppoPushPrefs preferences file. The static
 * getRegId reads that same file and key, so other code can fetch the stored ID without an
 * instance; it returns an empty string when nothing has been saved or the read fails.
 */
package com.dratalin.hulizhushou.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

public class OppoPushCallback implements ICallBackResultService {

    private static final String TAG = "OppoPush";
    private static final String PREFS_NAME = "OppoPushPrefs";
    private static final String KEY_REG_ID = "oppo_reg_id";

    /**
     * Holds the application context taken in the constructor, so saveRegId can reach preferences
     * later; a null argument to the constructor throws there.
     */
    private Context mContext;

    public OppoPushCallback(Context context) {
        this.mContext = context.getApplicationContext();
    }

    /**
     * 获取保存的RegId
     * @param context Context
     * @return RegId或空字符串
     */
    public static String getRegId(Context context) {
        // A null context, a missing key or any read exception all yield "", so callers only need
        // an emptiness check.
        if (context == null) return "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return prefs.getString(KEY_REG_ID, "");
        } catch (Exception e) {
            Log.e(TAG, "读取RegId失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * 保存RegId到SharedPreferences
     * @param regId 注册ID
     */
    private void saveRegId(String regId) {
        // Null or empty IDs are skipped, so a blank value never replaces a stored one. apply()
        // queues the write without blocking the callback thread.
        if (mContext == null || TextUtils.isEmpty(regId)) return;
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putString(KEY_REG_ID, regId).apply();
            Log.d(TAG, "RegId已保存到SharedPreferences: " + regId);
        } catch (Exception e) {
            Log.e(TAG, "保存RegId失败: " + e.getMessage());
        }
    }

    /**
     * The extra argument is received but not logged.
     */
    @Override
    public void onError(int code, String errorMessage, String packageName, String extra) {
        Log.e(TAG, "========================================");
        Log.e(TAG, "onError 回调 - 错误");
        Log.e(TAG, "错误码: " + code);
        Log.e(TAG, "错误信息: " + errorMessage);
        Log.e(TAG, "包名: " + packageName);
        Log.e(TAG, "========================================");
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        Log.i(TAG, "========================================");
        Log.i(TAG, "onGetNotificationStatus 回调 - 通知栏状态");
        Log.i(TAG, "响应码: " + code);
        Log.i(TAG, "通知栏状态: " + status + " (0-打开, 1-关闭)");
        Log.i(TAG, "========================================");
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        Log.i(TAG, "========================================");
        Log.i(TAG, "onGetPushStatus 回调 - 推送状态");
        Log.i(TAG, "响应码: " + code);
        Log.i(TAG, "推送状态: " + status + " (0-启动, 1-暂停, 2-停止)");
        Log.i(TAG, "========================================");
    }

    @Override
    public void onRegister(int code, String registerId, String packageName, String extra) {
        Log.i(TAG, "========================================");
        Log.i(TAG, "onRegister 回调 - 注册结果");
        Log.i(TAG, "响应码: " + code);
        Log.i(TAG, "RegisterID: " + registerId);
        Log.i(TAG, "包名: " + packageName);
        Log.i(TAG, "========================================");

        // Only code 0 saves the ID. For example, code 0 with registerId "abc" stores "abc", while
        // any other code logs an error and leaves the stored value unchanged.
        if (code == 0) {
            Log.i(TAG, "OPPO推送注册成功");
            // 保存RegId
            saveRegId(registerId);
        } else {
            Log.e(TAG, "OPPO推送注册失败，错误码: " + code);
        }
    }

    @Override
    public void onSetPushTime(int code, String pushTime) {
        Log.i(TAG, "========================================");
        Log.i(TAG, "onSetPushTime 回调 - 设置推送时间");
        Log.i(TAG, "响应码: " + code);
        Log.i(TAG, "推送时间: " + pushTime);
        Log.i(TAG, "========================================");
    }

    @Override
    public void onUnRegister(int code, String packageName, String extra) {
        Log.i(TAG, "========================================");
        Log.i(TAG, "onUnRegister 回调 - 注销结果");
        Log.i(TAG, "响应码: " + code);
        Log.i(TAG, "包名: " + packageName);
        Log.i(TAG, "========================================");

        // Unregistering only logs the outcome; the RegId saved by onRegister stays in preferences
        // either way.
        if (code == 0) {
            Log.i(TAG, "OPPO推送注销成功");
        } else {
            Log.e(TAG, "OPPO推送注销失败，错误码: " + code);
        }
    }
}
