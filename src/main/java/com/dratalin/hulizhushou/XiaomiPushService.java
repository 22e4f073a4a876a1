/*
 * Receives Xiaomi push SDK callbacks and, after passing each one to the superclass, writes it to
 * the shared JPush-Vendor log tag. Only the registration callback branches: it logs the RegId on
 * success, or the result code and reason on failure. The other callbacks just log a line each.
 */
package com.dratalin.hulizhushou;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 小米推送自定义服务
 *
 * 用于处理小米推送的回调，包括：
 * 1. RegId 注册结果
 * 2. 接收通知消息
 * 3. 通知点击事件
 */
public class XiaomiPushService extends PushMessageReceiver {

    private static final String TAG = "JPush-Vendor";

    /**
     * 接收注册结果
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // The superclass runs first, so the logging below always follows the library's own
        // handling.
        super.onReceiveRegisterResult(context, message);

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The RegId is the first command argument; a null or empty argument list leaves it null,
        // and it is then logged as "null".
        String regId = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;

        // Other commands delivered to this callback are ignored. A result code of 0 is treated as
        // success; any other code is logged as a failure along with the reason.
        if ("register".equals(command)) {
            Log.d(TAG, "========================================");
            Log.d(TAG, "[小米推送] 📱 注册结果");
            if (message.getResultCode() == 0) {
                Log.d(TAG, "状态: ✅ 注册成功");
                Log.d(TAG, "RegId: " + regId);
                Log.d(TAG, "此 RegId 将自动上报到极光服务器");
                // 不需要手动上报，极光会自动处理
            } else {
                Log.e(TAG, "状态: ❌ 注册失败");
                Log.e(TAG, "错误码: " + message.getResultCode());
                Log.e(TAG, "原因: " + message.getReason());
            }
            Log.d(TAG, "========================================");
        }
    }

    /**
     * 透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
        Log.d(TAG, "[小米推送] 收到透传消息: " + message.getContent());
    }

    /**
     * 通知消息到达
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
        Log.d(TAG, "[小米推送] 通知到达");
    }

    /**
     * 点击通知消息
     */
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
        Log.d(TAG, "[小米推送] 通知被点击");
    }

    /**
     * 命令结果
     */
    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
        // Logs the command name and result code for every command result, including commands this
        // class does not otherwise act on.
        Log.d(TAG, "[小米推送] 命令结果: " + message.getCommand() + ", 结果码: " + message.getResultCode());
    }
}
