/*
 * Handles push broadcasts from JPushInterface. Custom messages and received notifications are only
 * printed, and opening a notification brings MainActivity forward. Registration-ID broadcasts are
 * ignored, and any other action is logged at debug level. A separate helper reports whether a
 * given package's task is in the foreground, in the background, or absent, by scanning up to 20
 * running tasks.
 */
package com.dratalin.hulizhushou;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import java.util.List;

public class MyJPushReceiver extends BroadcastReceiver {
    private static String TAG = "pushreceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // 注册ID的广播不做处理
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            System.out.println("收到了自定义消息。消息内容是：" + bundle.getString(JPushInterface.EXTRA_MESSAGE));
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            System.out.println("收到了通知");
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            System.out.println("用户点击打开了通知");
            // A receiver's context is not an Activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; setFlags also replaces any other flags on this new intent.
            Intent i = new Intent(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Log.d(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    /**
     * 获取app的运行状态
     *
     * @param context
     * @return 返回1：运行在前台，2：运行在后台，3:其他
     */
    public int getAppSatus(Context context, String pageName) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Tasks come back most recent first, so index 0 is the one on screen; only 20 are checked,
        // so a package whose only task is older than that yields 3.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(20);

        // 判断程序是否在栈顶
        if (!list.isEmpty() && list.get(0).topActivity.getPackageName().equals(pageName)) {
            return 1;
        } else {
            // 遍历所有任务
            for (ActivityManager.RunningTaskInfo taskInfo : list) {
                // Only a task's top activity is compared, so a task where the package sits below
                // another app's activity does not count as background.
                if (taskInfo.topActivity.getPackageName().equals(pageName)) {
                    return 2; // 后台运行
                }
            }
        }
        return 3;
    }

}
