/*
 * Receives WeChat SDK callbacks in an activity. Activity results go to the share API, and the
 * share API is released on destroy. Each WeChat response is handled by the base class first and
 * then passed to WxModule, so mini-program results can reach JavaScript.
 */
package com.dratalin.hulizhushou.wxapi;

import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    private static final String FILE_BRIDGE_TAG = "WXEntry file-bridge";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(FILE_BRIDGE_TAG, "onResp triggered resp=" + (resp == null ? "null" : resp.getClass().getSimpleName()) + " errCode=" + (resp == null ? "null" : resp.errCode));
        super.onResp(resp);
        // emitMiniProgramResult ignores any response that is not a mini-program launch result, so
        // other responses are handled only by the base class.
        WxModule.emitMiniProgramResult(resp);
    }
}
