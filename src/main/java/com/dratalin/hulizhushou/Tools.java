/*
 * Bridges JavaScript calls to the Rong IM and JPush SDKs. conversationWithRongIM connects to IM
 * with a token taken from a JS options object. Once connected, it opens a group chat and reports
 * each sent message to a JS callback. setIMkitOnReceive registers a receive listener that packs
 * incoming text or image messages into a JS notification object and hands it to the function held
 * in the static NotificatioinHandler. setJPushRemoteAlias sets the push alias and answers a JS
 * callback on success. Both chat paths use imageContents to turn an image message into a path or
 * URI string, and all UI-facing work goes through NavigationActivity.shareActivity.
 */
package com.dratalin.hulizhushou;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.MainThread;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;

import java.util.Set;

public class Tools {
    private String TAG = "Tools";
    protected static boolean successConnect = false;
    /**
     * JS function that received IM messages are passed to; it is read on every message rather than
     * captured at registration, so replacing it takes effect from the next message.
     */
    static JSValue NotificatioinHandler;

    /**
     * Expects options shaped as {options: {token, fromUserId, fromUserName, fromUserAvatar,
     * toUserId, toUserName, toUserAvatar, title}, callbacks: {onMsgDidSend}}. It only starts the
     * connection and returns null at once; the chat opens later in onSuccess, and onTokenIncorrect
     * or onError call nothing on the JS side.
     */
    @MainThread
    public static JSObject conversationWithRongIM(final JSContext context, JSValue options) {
        // Both are final so the connect callback can still read them after this method has
        // returned.
        final JSValue conversation_options = options.toObject().property("options");
        final JSValue callbacks_options = options.toObject().property("callbacks");
        String token = conversation_options.toObject().property("token").toString();
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            // A null value or one that converts to the text "undefined" becomes the fixed string
            // "ecloudName"; for example, options without a title open a chat titled ecloudName.
            private String getStringParams(String param_str) {
                if (param_str == null || param_str.equals("undefined")) {
                    param_str = "ecloudName";
                }
                return param_str;
            }

            @Override
            public void onTokenIncorrect() {
                Log.d("LoginActivity", "--onTokenIncorrect");
            }

            @Override
            public void onSuccess(String userid) {
                Log.d("LoginActivity", "--onSuccess" + userid);
                try {
                    String formUserId = conversation_options.toObject().property("fromUserId").toString();
                    formUserId = getStringParams(formUserId);
                    String formUserName = conversation_options.toObject().property("fromUserName").toString();
                    formUserName = getStringParams(formUserName);
                    String formUseAvatar = conversation_options.toObject().property("fromUserAvatar").toString();
                    formUseAvatar = getStringParams(formUseAvatar);
                    String toUserId = conversation_options.toObject().property("toUserId").toString();
                    toUserId = getStringParams(toUserId);
                    String toUserName = conversation_options.toObject().property("toUserName").toString();
                    toUserName = getStringParams(toUserName);
                    String toUserAvatar = conversation_options.toObject().property("toUserAvatar").toString();
                    toUserAvatar = getStringParams(toUserAvatar);
                    String title = conversation_options.toObject().property("title").toString();
                    title = getStringParams(title);
                    // The group input bar is reset to offer just image and camera extensions.
                    InputProvider.ExtendProvider[] provider = {
                            new ImageInputProvider(RongContext.getInstance()),//图片
                            new CameraInputProvider(RongContext.getInstance()),//相机
                    };
                    RongIM.resetInputExtensionProvider(Conversation.ConversationType.GROUP, provider);
                    // toUserId is used as the group target id and title as the shown chat name,
                    // opened from the shared navigation activity.
                    RongIM.getInstance().startGroupChat(NavigationActivity.shareActivity, toUserId, title);
                    System.out.println("收到了自定义消息。消息内容是：" + formUserId);
                    // The sender's id, name and avatar become the current user, are attached to
                    // outgoing messages and refresh the cached profile for that id.
                    UserInfo fromUserInfo = new UserInfo(formUserId, formUserName, Uri.parse(formUseAvatar));
                    RongIM.getInstance().setCurrentUserInfo(fromUserInfo);
                    RongIM.getInstance().setMessageAttachedUserInfo(true);
                    RongIM.getInstance().refreshUserInfoCache(fromUserInfo);
                    // 设置消息发送成功或者失败的监听。
                    RongIM.OnSendMessageListener sendMessageListener = new RongIM.OnSendMessageListener() {
                        @Override
                        public Message onSend(Message message) {

                            // Returns the message unchanged, so it is sent as composed.
                            return message;
                        }

                        @Override
                        public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {

                            // Read on every send, so the callback in effect when the message
                            // finishes is the one called.
                            JSObject onMsgDidSend = callbacks_options.toObject().property("onMsgDidSend").toObject();
                            JSObject paramObj = new JSObject(onMsgDidSend.getContext());
                            // A failed send reports only stateCode 1. A successful one reports
                            // stateCode 0, receiver_id, method "chat/add", and for text or image a
                            // message_type and contents. For example, text "hi" to group g1 gives
                            // {receiver_id: g1, method: chat/add, stateCode: 0, message_type:
                            // text, contents: hi}; other content types omit the last two.
                            if (message.getSentStatus() == Message.SentStatus.FAILED) {
                                paramObj.property("stateCode", 1);
                            } else {
                                paramObj.property("receiver_id", message.getTargetId());
                                paramObj.property("method", "chat/add");
                                paramObj.property("stateCode", 0);
                                io.rong.imlib.model.MessageContent messageContent = message.getContent();

                                if (messageContent instanceof TextMessage) {
                                    TextMessage textMessage = (TextMessage) messageContent;
                                    paramObj.property("message_type", "text");
                                    paramObj.property("contents", textMessage.getContent());
                                } else if (messageContent instanceof io.rong.message.ImageMessage) {
                                    io.rong.message.ImageMessage imageMessage = (io.rong.message.ImageMessage) messageContent;
                                    paramObj.property("message_type", "image");
                                    paramObj.property("contents", imageContents(imageMessage));
                                }
                            }
                            if (onMsgDidSend != null) {
                                onMsgDidSend.callAsFunction(null, new JSValue[]{paramObj});
                            }

                            return false;
                        }
                    };
                    RongIM.getInstance().setSendMessageListener(sendMessageListener);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }
        });

        return null;
    }

    /**
     * Registers the listener only in the app's main process, whose name equals the package name,
     * or in the io.rong.push process. A null context or any other process leaves it unregistered.
     */
    @MainThread
    public void setIMkitOnReceive(final Context context) {
        if (context == null) {
            return;
        }
        if (!context.getApplicationInfo().packageName.equals(getCurProcessName(context.getApplicationContext())) &&
                !"io.rong.push".equals(getCurProcessName(context.getApplicationContext()))) {
            return;
        }

        RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {

            /**
             * 收到消息的处理，把消息转发给 JS 的通知回调。
             */
            @Override
            public boolean onReceived(final Message message, int left) {

                String contenType;
                String contents;

                io.rong.imlib.model.MessageContent messageContent = message.getContent();
                // Text gives its body, an image its path or URI via imageContents, and any other
                // type "other" with empty contents.
                if (messageContent instanceof TextMessage) {//文本消息
                    contenType = "text";
                    contents = ((TextMessage) message.getContent()).getContent();
                } else if (messageContent instanceof ImageMessage) {//图片消息
                    contenType = "image";
                    contents = imageContents((ImageMessage) message.getContent());
                } else {
                    contenType = "other";
                    contents = "";
                }
                try {
                    // NotificatioinHandler must be set by the time a message arrives; otherwise
                    // the exception is caught below and the message is not forwarded.
                    final JSObject handle = NotificatioinHandler.toObject();
                    // Only the sender id is available here, so userName and userPortraitUri go out
                    // as empty strings.
                    JSObject senderUserInfo = new JSObject(handle.getContext());
                    senderUserInfo.property("senderUserId", message.getSenderUserId());
                    JSObject userInfo = new JSObject(handle.getContext());
                    userInfo.property("userId", message.getSenderUserId());
                    userInfo.property("userName", "");
                    userInfo.property("userPortraitUri", "");

                    JSObject contentInfos = new JSObject(handle.getContext());
                    contentInfos.property("contents", contents);
                    contentInfos.property("contentType", contenType);
                    JSObject messageInfos = new JSObject(handle.getContext());
                    messageInfos.property("userInfo", userInfo);
                    messageInfos.property("senderUserInfo", senderUserInfo);
                    messageInfos.property("contents", contentInfos);
                    // The JS handler receives {name: "ECROIMDidRecievedMsgNotification", notiInfo:
                    // {userInfo, senderUserInfo, contents: {contents, contentType}}}.
                    final JSObject messageParams = new JSObject(handle.getContext());
                    messageParams.property("name", "ECROIMDidRecievedMsgNotification");
                    messageParams.property("notiInfo", messageInfos);
                    Log.d(TAG, "onReceived: messageInfo");

                    if (handle != null) {
                        // The JS call is posted to the shared activity's UI thread instead of
                        // running in the listener's thread; handle and messageParams are final so
                        // the Runnable can capture them.
                        NavigationActivity.shareActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handle.callAsFunction(null, new JSValue[]{messageParams});
                            }
                        });
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Returns true for every message, including ones whose forwarding threw.
                return true;
            }
        });

    }

    /**
     * The image's local file path; an image with no local file yet (not downloaded or not stored)
     * gives its remote URI, and one with neither gives "".
     */
    private static String imageContents(ImageMessage imageMessage) {
        Uri uri = imageMessage.getLocalUri() != null ? imageMessage.getLocalUri() : imageMessage.getRemoteUri();
        return uri == null ? "" : uri.toString().replace("file://", "");
    }

    /**
     * Finds this process's name by matching its pid among the running app processes, returning
     * null when no entry matches.
     */
    @MainThread
    public static String getCurProcessName(Context context) {

        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * The string form of options.options is passed as the alias. options.onResponse gets (error,
     * result) as ({}, {status: "success"}) only when the result code is 0; other codes call
     * nothing. Returns null immediately, with the outcome arriving later.
     */
    public static JSValue setJPushRemoteAlias(JSContext context, JSValue options) {
        String token = options.toObject().property("options").toString();
        final JSObject handle = options.toObject().property("onResponse").toObject();
        // Built before the asynchronous call, in the JS context of the response callback, so
        // gotResult can fill it in later.
        final JSObject paramsObj = new JSObject(handle.getContext());
        JPushInterface.setAlias(NavigationActivity.shareActivity, token, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String s, Set<String> set) {
                if (responseCode == 0) {
                    paramsObj.property("status", "success");
                    // An empty object as the first argument tells the callback there was no error.
                    JSObject errObj = new JSObject(handle.getContext());
                    if (handle != null) {
                        handle.callAsFunction(null, new JSValue[]{errObj, paramsObj});
                    }
                }
            }
        });
        return null;
    }


}
