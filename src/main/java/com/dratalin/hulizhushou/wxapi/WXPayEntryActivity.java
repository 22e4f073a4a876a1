/*
 * Starts in-app payments from JavaScript through IWXAPI and delivers their outcome back to it.
 * bizPay parses the JS req object and rejects it unless its appid equals APP_ID. It then stores
 * the JS onResult callback in OnBizPayResult and sends a PayReq. The SDK later opens this
 * activity, whose onCreate or onNewIntent passes the intent to handleIntent, which calls onResp.
 * onResp closes the activity, calls the stored callback, and clears it. That static field is the
 * only link between the two halves, so one payment can be pending at a time.
 */
package com.dratalin.hulizhushou.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.hulizhushou.R;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntryActivity  extends Activity implements IWXAPIEventHandler{

    private static final String TAG = "WXPayEntryActivity";

    /**
     * JS callback of the pending payment: set by bizPay, called and then cleared by onResp.
     */
    static JSValue OnBizPayResult;
    /**
     * Every request's appid must equal this value, or bizPay sends nothing.
     */
    private static String APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        // The SDK reports results by delivering an intent here; handleIntent decodes it and calls
        // back onReq or onResp on this activity.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(APP_ID);
        api.handleIntent(getIntent(), this);
        Log.d(getClass().getSimpleName(), "onCreate");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent when an existing instance is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
        Log.d(getClass().getSimpleName(), "onNewIntent");
    }


    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(getClass().getSimpleName(), "onReq");
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onPayFinish, errCode = " + resp.errCode + " errstr: " + resp.errStr + " transaction: " + resp.transaction + " openId: " + resp.openId);
        // finish only schedules the activity to close; the rest of this method still runs.
        this.finish();
        // Only pay responses reach JS; for any other type the callback is cleared below without
        // being called.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) { //支付回调

            // Success calls onResult with no arguments; failure passes one object {code: errCode,
            // msg: errStr}.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                OnBizPayResult.toObject().callAsFunction(null, new JSValue[0]);
            } else {
                final JSObject error = new JSObject(OnBizPayResult.getContext());
                error.property("code", resp.errCode);
                error.property("msg", resp.errStr);
                OnBizPayResult.toObject().callAsFunction(null, new JSValue[]{error});
            }
        }

        OnBizPayResult = null;
    }

    /**
     * Expects optionsValue as {req: {appid, partnerid, prepayid, package, noncestr, timestamp,
     * sign}, onResult}. If req fails to parse or has another appid, the method returns early and
     * onResult is never called.
     */
    public static void bizPay(JSContext context, JSValue optionsValue) {
        JSObject options = optionsValue.toObject();
        // req is serialized to JSON text and reparsed so each field can be read with optString,
        // which yields an empty string for a missing field.
        String reqStr = options.property("req").toJSON();
        Log.d(TAG, "req string: " + reqStr);

        try {
            JSONObject req = new JSONObject(reqStr);
            String appid = req.optString("appid");

            if (!appid.equals(APP_ID)) {
                Log.d(TAG, "invalid app_id: " + appid);
                return;
            }

            Log.d(TAG, "create wxapi ...");
            // Created on the shared navigation activity because this static method has no context
            // of its own; the registerApp result is only logged.
            IWXAPI api = WXAPIFactory.createWXAPI(NavigationActivity.shareActivity, null);
            Log.d(WXPayEntryActivity.class.getSimpleName(), "registerApp: " + api.registerApp(APP_ID));
            PayReq request = new PayReq();
            request.appId = APP_ID;
            request.partnerId = req.optString("partnerid");
            request.prepayId = req.optString("prepayid");
            request.packageValue = req.optString("package");
            request.nonceStr = req.optString("noncestr");
            request.timeStamp = req.optString("timestamp");
            request.sign = req.optString("sign");

            // Stored just before sending so onResp finds it; a later bizPay call overwrites it.
            OnBizPayResult = options.property("onResult");

            Log.d(TAG, "发起请求...");
            // status only tells whether the request was handed to the SDK; the payment result
            // arrives later through onResp.
            boolean status = api.sendReq(request);

            Log.d(TAG, "api.sendReq: " + status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
