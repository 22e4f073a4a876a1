/*
 * Handles Xiaomi push SDK callbacks and keeps the registration ID in private SharedPreferences so
 * other classes can read it through the static getRegId. A successful "register" result from
 * either onCommandResult or onReceiveRegisterResult saves the ID under the same key, so whichever
 * callback runs later overwrites the other. Other command results and message callbacks only
 * update instance fields and log them. getRegId prefers the stored value and, when none exists,
 * asks MiPushClient and stores any non-empty answer.
 */
package com.dratalin.hulizhushou.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XiaomiPushMessageReceiver extends PushMessageReceiver {
    private static final String TAG = "XiaomiPush";
    private static final String PREFS_NAME = "XiaomiPushPrefs";
    private static final String KEY_REG_ID = "xiaomi_reg_id";
    
    /**
     * These instance fields are set from callbacks and used only for logging here; the ID that
     * other classes need is kept in SharedPreferences instead.
     */
    private String mRegId;
    private String mAlias;
    private String mTopic;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;

    /**
     * 获取小米推送的RegId
     * 优先从SharedPreferences获取（广播保存的），如果没有则尝试从MiPushClient获取
     */
    public static String getRegId(Context context) {
        // Starting from "" means a null context returns "" rather than null.
        String regId = "";
        if (context != null) {
            // 首先从SharedPreferences获取（onCommandResult/onReceiveRegisterResult保存的）
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            regId = prefs.getString(KEY_REG_ID, "");
            
            // 如果SharedPreferences中没有，尝试从MiPushClient获取
            if (TextUtils.isEmpty(regId)) {
                // If MiPushClient also returns null, that null is what this method returns, since
                // only a non-empty value is cached.
                regId = MiPushClient.getRegId(context);
                // Once cached, later calls return the stored ID and skip the SDK, even if the SDK
                // would now report a different one.
                if (!TextUtils.isEmpty(regId)) {
                    // 同步保存到SharedPreferences
                    prefs.edit().putString(KEY_REG_ID, regId).apply();
                }
            }
        }
        return regId;
    }
    
    /**
     * 保存RegId到SharedPreferences
     */
    private void saveRegId(Context context, String regId) {
        // Null or empty IDs are skipped, so a failed or argument-less result never erases a stored
        // ID.
        if (context != null && !TextUtils.isEmpty(regId)) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_REG_ID, regId)
                    .apply();
            Log.d(TAG, "RegId已保存到SharedPreferences: " + regId);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.d(TAG, "onCommandResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The arguments are null when the list is null or too short; a "register" success with no
        // arguments therefore stores nothing, because saveRegId skips null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        Log.d(TAG, "命令: " + command);
        Log.d(TAG, "结果码: " + message.getResultCode());
        
        // The code treats result code 0 as success; for "register", the first argument carries the
        // registration ID.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.i(TAG, "========================================");
                Log.i(TAG, "小米推送注册成功!");
                Log.i(TAG, "小米RegId: " + mRegId);
                Log.i(TAG, "========================================");
                
                // 保存RegId到SharedPreferences
                saveRegId(context, mRegId);
            } else {
                Log.e(TAG, "小米推送注册失败，错误码: " + message.getResultCode());
                Log.e(TAG, "失败原因: " + message.getReason());
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                Log.d(TAG, "设置别名成功: " + mAlias);
            } else {
                Log.e(TAG, "设置别名失败，错误码: " + message.getResultCode());
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                mAlias = cmdArg1;
                Log.d(TAG, "取消别名成功: " + mAlias);
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                Log.d(TAG, "订阅主题成功: " + mTopic);
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                mTopic = cmdArg1;
                Log.d(TAG, "取消订阅主题成功: " + mTopic);
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                mStartTime = cmdArg1;
                // This is the only command that uses both arguments, storing them as the start and
                // end of the time window.
                mEndTime = cmdArg2;
                Log.d(TAG, "设置接收时间成功: " + mStartTime + " - " + mEndTime);
            }
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.d(TAG, "onNotificationMessageArrived");
        Log.d(TAG, "消息内容: " + message.getContent());
        // Only the first non-empty field among topic, alias and user account is recorded; a
        // message with both a topic and an alias updates only mTopic.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.d(TAG, "onNotificationMessageClicked");
        Log.d(TAG, "消息内容: " + message.getContent());
        // Same precedence as onNotificationMessageArrived, with the chosen value also logged.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
            Log.d(TAG, "Topic: " + mTopic);
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
            Log.d(TAG, "Alias: " + mAlias);
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
            Log.d(TAG, "UserAccount: " + mUserAccount);
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.d(TAG, "onReceiveRegisterResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        
        // Repeats the register handling of onCommandResult with the same key, so the ID is saved
        // whichever of the two callbacks the SDK delivers.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.i(TAG, "========================================");
                Log.i(TAG, "小米推送注册成功(onReceiveRegisterResult)!");
                Log.i(TAG, "小米RegId: " + mRegId);
                Log.i(TAG, "========================================");
                
                // 保存RegId到SharedPreferences
                saveRegId(context, mRegId);
            } else {
                Log.e(TAG, "小米推送注册失败，错误码: " + message.getResultCode());
                Log.e(TAG, "失败原因: " + message.getReason());
            }
        }
    }
}
