/*
 * Robolectric tests that drive WxModule, WXEntryActivity and WXPayEntryActivity as if WeChat were
 * on the device. installWeChat adds a WeChat package to Robolectric's package manager.
 * answerFromWeChat has the WeChat SDK's own sender build the reply intent, which Robolectric
 * records instead of starting. Each test first sends a request from the app side, then starts an
 * entry activity with such a reply. It then checks what reaches JavaScript: an emit call recorded
 * by Js, or the arguments passed to a JSObject that stands in for a JS function. Launch and pay
 * tests must call installWeChat first, because before it a launch reports unsupported.
 */
package com.dratalin.hulizhushou.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.dratalin.framework2.nativemodule.controllermanager.NavigationActivity;
import com.dratalin.hulizhushou.Js;
import com.dratalin.webkit.javascriptcore.JSContext;
import com.dratalin.webkit.javascriptcore.JSObject;
import com.dratalin.webkit.javascriptcore.JSValue;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** WxModule (M10), WXEntryActivity (A5) and WXPayEntryActivity (A6) against an installed WeChat app. */
@RunWith(RobolectricTestRunner.class)
public class WxTest {
    /** The WeChat app's public certificate, which the WeChat SDK checks. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Js js = new Js();

    /**
     * Registers WeChat in the shadow package manager with the certificate above as its signature
     * and with the SDK metadata keys. The registration lasts only for this test's Robolectric
     * environment, and after it launches find WeChat.
     */
    public static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(WECHAT_CERT)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** The intent WeChat sends to an entry activity with its answer, built by the SDK's own sender. */
    public static Intent answerFromWeChat(Class<?> entry, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        // The response writes its own fields through toBundle, so the entry activity reads them
        // back in the SDK's format.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        // The wrapper reports WeChat's package name, so the SDK stamps the intent as sent by
        // com.tencent.mm. The start itself still goes through the app, where Robolectric records
        // it.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // Robolectric does not run the activity. This pops the recorded intent, or gives null if
        // the SDK started none.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Calls launchMiniProgram through Js.invoke and turns the first callback value, a ReadableMap,
     * into a HashMap for plain asserts.
     */
    private Map<String, Object> launch(ReadableMap params) {
        WxModule wx = js.module("WxModule");
        return ((ReadableMap) Js.invoke(c -> wx.launchMiniProgram(params, c))[0]).toHashMap();
    }

    @Test
    public void miniProgramIsCheckedLaunchedAndItsResultSentToJs() {
        // Each required field, missing in turn, yields its own message. All three present without
        // WeChat installed yields status unsupported.
        assertEquals("缺少 ticket_id", launch(JavaOnlyMap.of("mini_app_id", "gh_1", "path", "p")).get("message"));
        assertEquals("缺少 mini_app_id", launch(JavaOnlyMap.of("ticket_id", "t1", "path", "p")).get("message"));
        assertEquals("缺少 path", launch(JavaOnlyMap.of("ticket_id", "t1", "mini_app_id", "gh_1")).get("message"));
        assertEquals("unsupported", launch(JavaOnlyMap.of("ticket_id", "t1", "mini_app_id", "gh_1", "path", "p")).get("status"));

        // From here the package exists, so the same kind of request reports launched.
        installWeChat();
        assertEquals("launched", launch(JavaOnlyMap.of("ticket_id", "TK-2026-12-17-A", "mini_app_id", "gh_bar01",
                "path", "pages/pick/index?from=app")).get("status"));
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.errCode = 0;
        // extMsg carries the mini program's JSON answer, whose status and message end up in the
        // emitted payload.
        resp.extMsg = "{\"status\":\"picked\",\"message\":\"2 files\"}";
        // create() alone is enough: the assertions below read what onCreate sent to JS.
        Robolectric.buildActivity(WXEntryActivity.class, answerFromWeChat(WXEntryActivity.class, resp)).create();
        // The last recorded call is the one this reply caused. Index 1 holds the method name, and
        // index 2 holds the emit arguments: event name, then payload.
        Object[] call = js.calls.get(js.calls.size() - 1);
        Object[] event = (Object[]) call[2];
        assertEquals("emit", call[1]);
        assertEquals("wxMiniProgramResult", event[0]);
        Map<String, Object> payload = ((ReadableMap) event[1]).toHashMap();
        // The reply holds no ticket id, so this value comes from the launch above and is kept
        // until WeChat answers.
        assertEquals("TK-2026-12-17-A", payload.get("ticket_id"));
        assertEquals("picked", payload.get("status"));
        assertEquals("2 files", payload.get("message"));
        // errCode is read through Number, so the check holds whether the payload stores an Integer
        // or a Double.
        assertEquals(0, ((Number) payload.get("errCode")).intValue());
    }

    @Test
    public void paymentSendsPayReqToWeChat() {
        installWeChat();
        WxModule wx = js.module("WxModule");
        // All seven pay fields are passed, and the only check is that the started intent targets
        // WeChat's package.
        wx.startWeChatPayment(JavaOnlyMap.of("appid", "wx1", "partnerid", "p", "prepayid", "pp",
                "package", "Sign=WXPay", "noncestr", "n", "timestamp", "1", "sign", "s"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
    }

    @Test
    public void bizPaySendsPayReqAndOnRespCallsTheStoredFunction() {
        installWeChat();
        // bizPay runs with this static set to a live activity.
        NavigationActivity.shareActivity = Robolectric.setupActivity(NavigationActivity.class);
        JSContext context = new JSContext();
        List<JSValue[]> results = new ArrayList<>();
        // Stands in for a JS callback: calling it records its arguments instead of running script.
        JSObject onResult = new JSObject(context) {
            @Override
            public JSValue callAsFunction(JSObject thisObject, JSValue[] args) {
                results.add(args);
                return null;
            }
        };
        JSObject req = new JSObject(context);
        req.property("appid", "YOUR_WECHAT_APP_ID");
        // Every field besides appid gets a value such as partnerid-value.
        for (String field : new String[]{"partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"}) {
            req.property(field, field + "-value");
        }
        JSObject options = new JSObject(context);
        options.property("req", req);
        options.property("onResult", onResult);

        WXPayEntryActivity.bizPay(context, options);
        assertEquals("com.tencent.mm",
                shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        PayResp ok = new PayResp();
        ok.errCode = 0;
        // A success reply calls onResult with no arguments.
        Robolectric.buildActivity(WXPayEntryActivity.class, answerFromWeChat(WXPayEntryActivity.class, ok)).create();
        assertEquals(0, results.get(0).length);

        // A second payment, so the failure's arguments land at results index 1.
        WXPayEntryActivity.bizPay(context, options);
        PayResp failed = new PayResp();
        failed.errCode = -2;
        failed.errStr = "cancelled";
        Robolectric.buildActivity(WXPayEntryActivity.class, answerFromWeChat(WXPayEntryActivity.class, failed)).create();
        // A failure passes one object built from errCode and errStr.
        assertEquals("{\"code\":-2,\"msg\":\"cancelled\"}", results.get(1)[0].toJSON());
    }
}
