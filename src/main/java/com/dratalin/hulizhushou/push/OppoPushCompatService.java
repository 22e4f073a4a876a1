/*
 * Handles OPPO pass-through data messages delivered through the compatibility callback service. It
 * logs the message ID, content, description and title after the superclass has processed the
 * message.
 */
package com.dratalin.hulizhushou.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class OppoPushCompatService extends CompatibleDataMessageCallbackService {

    private static final String TAG = "OppoPush";

    @Override
    public void processMessage(Context context, DataMessage message) {
        super.processMessage(context, message);
        Log.i(TAG, "========================================");
        Log.i(TAG, "processMessage 回调 - 接收透传消息(兼容版本)");
        // A null message still gets both banner lines; only the field lines are skipped.
        if (message != null) {
            Log.i(TAG, "消息ID: " + message.getMessageID());
            Log.i(TAG, "消息内容: " + message.getContent());
            Log.i(TAG, "消息描述: " + message.getDescription());
            Log.i(TAG, "消息标题: " + message.getTitle());
        }
        Log.i(TAG, "========================================");
    }
}
