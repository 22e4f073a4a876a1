package com.dratalin.hulizhushou;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * JPush 推送消息接收器
 * <p>
 * 说明：厂商 token 由厂商 SDK 自动获取并上报至极光服务器，不需要在客户端进行上报。
 * 该类用于接收来自极光的推送消息、注册成功等回调，并输出到日志。
 */
public class JPushReceiver extends JPushMessageReceiver {
    
    /**
     * Same tag string as HonorPushService, so one logcat filter shows both. Every callback in this
     * class only logs and keeps no state.
     */
    private static final String TAG = "JPush-Vendor";

    /**
     * 收到自定义消息回调
     * @param context 上下文
     * @param customMessage 自定义消息
     */
    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.d(TAG, "[自定义消息] " + customMessage);
    }

    /**
     * 收到通知送达回调
     * @param context 上下文
     * @param notificationMessage 通知消息
     */
    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        Log.d(TAG, "[通知到达] " + notificationMessage);
    }

    /**
     * 通知点击回调
     * @param context 上下文
     * @param notificationMessage 被点击的通知消息
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        Log.d(TAG, "[通知打开] " + notificationMessage);
    }

    /**
     * 收到注册 ID
     * @param context 上下文
     * @param registrationId 注册 ID
     */
    @Override
    public void onRegister(Context context, String registrationId) {
        // The registration ID is only logged here. Nothing is stored or sent, and vendor tokens
        // are not reported from this class.
        Log.d(TAG, "========================================");
        Log.d(TAG, "[注册成功] 极光 Registration ID: " + registrationId);
        Log.d(TAG, "========================================");
        
        // 说明：厂商 token 会自动上报至极光服务器，不需要在客户端进行上报
        Log.d(TAG, "提示: 厂商 token 由厂商 SDK 自动获取并上报到极光服务器");
        Log.d(TAG, "请在极光控制台 -> 设备管理 -> 搜索此 ID 查看厂商通道状态");
        Log.d(TAG, "========================================");
    }

    /**
     * 连接状态改变回调
     * @param context 上下文
     * @param isConnected 是否连接
     */
    @Override
    public void onConnected(Context context, boolean isConnected) {
        // A lost connection is only logged. No reconnect or retry is started here.
        Log.d(TAG, "[连接状态] " + (isConnected ? "已连接" : "未连接"));
    }

    /**
     * 命令结果回调
     * @param context 上下文
     * @param cmdMessage 命令消息
     */
    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        // Command results are logged whole, whatever the command or its outcome.
        Log.d(TAG, "[命令结果] " + cmdMessage);
    }
    
    /**
     * 通知被关闭时回调
     * @param context 上下文
     * @param notificationMessage 通知消息
     */
    @Override
    public void onNotifyMessageDismiss(Context context, NotificationMessage notificationMessage) {
        Log.d(TAG, "[通知关闭] " + notificationMessage);
    }
}
