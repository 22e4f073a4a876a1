/*
 * Handles OPPO pass-through data messages through the standard callback service. It logs them
 * under the same OppoPush tag as the compatibility service, so both paths show up together.
 */
package com.dratalin.hulizhushou.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class OppoPushMessageService extends DataMessageCallbackService {

    private static final String TAG = "OppoPush";

    @Override
    public void processMessage(Context context, DataMessage message) {
        // The superclass processes the message first; the logging below only reads its fields.
        super.processMessage(context, message);
        Log.i(TAG, "========================================");
        Log.i(TAG, "processMessage 回调 - 接收透传消息");
        if (message != null) {
            Log.i(TAG, "消息ID: " + message.getMessageID());
            Log.i(TAG, "消息内容: " + message.getContent());
            Log.i(TAG, "消息描述: " + message.getDescription());
            Log.i(TAG, "消息标题: " + message.getTitle());
        }
        Log.i(TAG, "========================================");
    }
}
