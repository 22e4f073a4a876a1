/*
 * Tests sharing. UmModule.shareFile checks its payload, downloads the file over HTTPS from a local
 * MockWebServer into the cache, and opens a chooser through the app's FileProvider. Text, link and
 * UMShareModule shares answer only once a WeChat response reaches WXEntryActivity. Each test
 * resumes its own activity on a new Js, and the server is shut down after every test.
 */
package com.dratalin.hulizhushou.um;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dratalin.hulizhushou.Js;
import com.dratalin.hulizhushou.wxapi.UMShareModule;
import com.dratalin.hulizhushou.wxapi.WXEntryActivity;
import com.dratalin.hulizhushou.wxapi.WxTest;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** UmModule (M8), the FileProvider (A7) and UMShareModule (M9). */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Js js = new Js();
    private final UmModule um = js.module("UmModule");
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final MockWebServer server = new MockWebServer();

    {
        // Instance initializers run after the field initializers above them, so the activity
        // already exists when it becomes the context's current one.
        js.context.onHostResume(activity);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * shareFile answers with a single map argument that holds status and, on failure, message.
     */
    private Map<String, Object> shareFile(JavaOnlyMap payload) {
        return ((ReadableMap) Js.invoke(c -> um.shareFile(payload, c))[0]).toHashMap();
    }

    /** Shares, then WeChat answers with errCode: what the callback says, which stays silent until then. */
    private static Object shareAnswered(Consumer<Callback> share, int errCode, String errStr) {
        // Collects what the callback says. The list must still be empty after share returns, since
        // nothing should arrive before WeChat answers.
        List<Object> said = new ArrayList<>();
        share.accept(args -> said.add(args[0]));
        assertTrue(said.isEmpty());
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        // Creating WXEntryActivity with an intent that carries resp delivers WeChat's reply. The
        // share's callback is expected to fire during create.
        Robolectric.buildActivity(WXEntryActivity.class, WxTest.answerFromWeChat(WXEntryActivity.class, resp)).create();
        return said.get(0);
    }

    private static JavaOnlyMap payload(String url, double byteSize) {
        return JavaOnlyMap.of("requestId", "r1", "source", "ecloud_agent", "kind", "file", "channel", "wechat",
                "scene", "session", "downloadUrl", url, "fileName", "report.pdf", "byteSize", byteSize);
    }

    @Test
    public void shareFileRulesDownloadAndShareSheet() throws Exception {
        // Each rule is checked with only that field wrong: a missing requestId, the wrong source,
        // plain http, and a byteSize of 200e6, which is over the 100 MB limit.
        assertEquals("缺少 requestId", shareFile(new JavaOnlyMap()).get("message"));
        JavaOnlyMap wrongSource = payload("https://x/a", 1);
        wrongSource.putString("source", "other");
        assertEquals("仅支持 source=ecloud_agent", shareFile(wrongSource).get("message"));
        assertEquals("downloadUrl 必须使用 https", shareFile(payload("http://x/a", 1)).get("message"));
        assertEquals("文件大小不能超过 100MB", shareFile(payload("https://x/a", 200e6)).get("message"));

        // A certificate is made for localhost. The server presents it and the default HTTPS socket
        // factory trusts it, so HttpsURLConnection downloads from the mock server complete their
        // handshake.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        // Two responses are queued: the small PDF for the first share, then for the second a body
        // whose Content-Length claims 209715200 bytes, which is 200 MiB.
        server.enqueue(new MockResponse().setBody("%PDF-1.4 report"));
        server.enqueue(new MockResponse().setBody("x").setHeader("Content-Length", "209715200"));
        server.start();
        // The host is rewritten to localhost so it matches the certificate's subject alternative
        // name.
        String url = server.url("/report.pdf").newBuilder().host("localhost").build().toString();

        // The declared byteSize of 15 matches the 15-byte body "%PDF-1.4 report".
        Map<String, Object> launched = shareFile(payload(url, 15));
        assertEquals("launched", launched.get("status"));
        File cached = new File(activity.getCacheDir(), "share_artifact/report.pdf");
        assertTrue(cached.exists());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, and that intent's stream Uri must use the app's
        // FileProvider authority.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dratalin.hulizhushou.fileprovider", shared.getAuthority());

        // Deleting the cached file forces a new download, which gets the oversized Content-Length.
        // The share must fail and leave no file behind.
        cached.delete();
        assertEquals("error", shareFile(payload(url, 15)).get("status"));
        assertFalse(cached.exists());
    }

    @Test
    public void textUrlInitPushAndManufacturer() {
        // Makes WeChat count as installed, so the shares below can reach the point of waiting for
        // its answer.
        WxTest.installWeChat();
        assertEquals("Share success!!", shareAnswered(c -> um.shareText("app", "hello", c), 0, null));
        // errCode -3 must become a failure text that includes errStr. For UMShareModule, -2 is
        // reported as cancelled and 0 as success.
        assertEquals("分享失败：send failed", shareAnswered(c -> um.shareUrl("app", "t", "d", "https://e.org", "", c), -3, "send failed"));
        assertEquals("JPush已自动注册厂商通道", Js.invoke(um::init)[0]);
        assertEquals("推送功能已迁移至JPush", Js.invoke(um::enablePush)[0]);
        assertEquals("推送功能已迁移至JPush", Js.invoke(um::disablePush)[0]);
        ShadowBuild.setManufacturer("Xiaomi");
        // The brand comes back as the manufacturer in lower case.
        assertEquals("xiaomi", ((ReadableMap) Js.invoke(um::getManufacturerInfo)[1]).getString("brand"));
        UMShareModule share = js.module("UMShareModule");
        assertEquals("分享已取消", shareAnswered(c -> share.share("", "t", "d", "https://e.org", "", c), -2, null));
        assertEquals("Share success!!", shareAnswered(c -> share.share("", "t", "d", "https://e.org", "", c), 0, null));
        // A new Js has no resumed activity, so shareText must fail at once with the failure
        // prefix.
        UmModule noActivity = new Js().module("UmModule");
        assertTrue(((String) Js.invoke(c -> noActivity.shareText("app", "hello", c))[0]).startsWith("分享失败"));
    }
}
