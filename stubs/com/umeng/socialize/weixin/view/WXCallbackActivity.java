package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

/*
 * Stand-in for the Umeng share SDK, which no registry serves: only the members this app calls.
 * Like Umeng's activity, it hands WeChat's intent to the WeChat SDK, which calls onReq or onResp;
 * WeChat's answer to a share goes to the listener of the share that ShareAction opened last.
 */
public class WXCallbackActivity extends Activity implements IWXAPIEventHandler {
    public static UMShareListener shareListener;
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        UMShareListener listener = shareListener;
        if (!(resp instanceof SendMessageToWX.Resp) || listener == null) {
            return;
        }
        shareListener = null;
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            listener.onResult(SHARE_MEDIA.WEIXIN);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            listener.onCancel(SHARE_MEDIA.WEIXIN);
        } else {
            listener.onError(SHARE_MEDIA.WEIXIN, new Throwable(resp.errStr));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
