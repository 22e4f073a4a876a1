/*
 * Exposes native actions to React Native JavaScript: sharing text or a link to WeChat through
 * Umeng's share panel, sharing a remote file, and reading the device brand with the JPush
 * registration ID. The text and link methods start Umeng if it is not yet initialized and answer
 * through the share listener. shareFile validates a payload map and downloads the file over HTTPS
 * into a cache folder on a new thread. It then opens the system share chooser with a FileProvider
 * URI and reports a requestId, status and message map on the JS queue thread.
 */
package com.dratalin.hulizhushou.um;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UmModule extends ReactContextBaseJavaModule {
    private static final String WECHAT_APP_ID = "WECHAT_APP_ID_PLACEHOLDER";
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

    /**
     * 10 MiB (10485760 bytes), used as the content length limit of the WeChat SDK file object; it
     * fits in an int for that cast.
     */
    private static final long MAX_SHARE_FILE_BYTES = 10L * 1024 * 1024;
    /**
     * 100 MiB (104857600 bytes), the cap for both the declared byteSize in validation and the
     * bytes actually downloaded.
     */
    private static final long MAX_SYSTEM_SHARE_FILE_BYTES = 100L * 1024 * 1024;

    private static final String SHARE_LAUNCHED_MESSAGE = "已打开微信，请在微信内完成发送";
    
    /**
     * The constructor obtains the UMShareAPI instance with the React context before any share
     * method runs.
     */
    public UmModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // 初始化UMShareAPI
        UMShareAPI.get(reactContext);
    }

    @Override
    public String getName() {
        return "UmModule";
    }

     @ReactMethod
     public void init(Callback callback) {
        try {
            // 注册友盟SDK
            if (!UMConfigure.isInit) {
                 UMConfigure.init(getCurrentActivity(), "UMENG_APP_KEY_PLACEHOLDER", "hulizhushou", UMConfigure.DEVICE_TYPE_PHONE, "UMENG_PUSH_SECRET_PLACEHOLDER");
            }
            // The success text is fixed and is sent whether or not Umeng was initialized by this
            // call.
            callback.invoke("JPush已自动注册厂商通道");
        } catch (Exception e) {
            callback.invoke("初始化失败："+ e.getMessage());
        }
    }

     @ReactMethod
     public void shareText(String appId,String content,Callback callback){
        try {
            if(!UMConfigure.isInit) {
                UMConfigure.init(getCurrentActivity(), "UMENG_APP_KEY_PLACEHOLDER", "hulizhushou", UMConfigure.DEVICE_TYPE_PHONE, "UMENG_PUSH_SECRET_PLACEHOLDER");
            }
            // onStart does nothing, so the callback fires only on result, error or cancel, once
            // per share outcome.
            UMShareListener umShareListener = new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {
                }

                @Override
                public void onResult(SHARE_MEDIA platform) {
                    callback.invoke("Share success!!");
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable t) {
                    callback.invoke("分享失败：" + t.getMessage());
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    callback.invoke("分享已取消");
                }
            };
            // The panel lists WeChat alone; open() returns at once and the outcome arrives later
            // through the listener.
            new ShareAction(getCurrentActivity()).withText(content)
                    .setDisplayList(SHARE_MEDIA.WEIXIN)
                    .setCallback(umShareListener).open();
        } catch (Exception e) {
            callback.invoke("分享失败：" + e.getMessage());
        }
    }

     @ReactMethod
     public void shareUrl(String appId,String title,String desc,String url,String thumbUrl,Callback callback){
        try {
            if(!UMConfigure.isInit) {
                UMConfigure.init(getCurrentActivity(), "UMENG_APP_KEY_PLACEHOLDER", "hulizhushou", UMConfigure.DEVICE_TYPE_PHONE, "UMENG_PUSH_SECRET_PLACEHOLDER");
            }
            UMWeb web = new UMWeb(url);
            web.setTitle(title);//标题
            web.setDescription(desc);//描述
            // A null thumbUrl throws here and lands in the catch below, reported as a share
            // failure.
            if(!thumbUrl.isEmpty()) {
                web.setThumb(new UMImage(getCurrentActivity(), thumbUrl));
            }
            UMShareListener umShareListener = new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA platform) {
                }

                @Override
                public void onResult(SHARE_MEDIA platform) {
                    callback.invoke("Share success!!");
                }

                @Override
                public void onError(SHARE_MEDIA platform, Throwable t) {
                    callback.invoke("分享失败：" + t.getMessage());
                }

                @Override
                public void onCancel(SHARE_MEDIA platform) {
                    callback.invoke("分享已取消");
                }
            };
            new ShareAction(getCurrentActivity()).withMedia(web)
                    .setDisplayList(SHARE_MEDIA.WEIXIN)
                    .setCallback(umShareListener).open();
        } catch (Exception e) {
            callback.invoke("分享失败：" + e.getMessage());
        }
    }

    @ReactMethod
    public void shareFile(ReadableMap payload, Callback callback) {
        // getString yields a trimmed value, or an empty string when the key is missing, null or
        // not a string.
        final String requestId = getString(payload, "requestId");
        final String downloadUrl = getString(payload, "downloadUrl");
        final String fileName = getString(payload, "fileName");
        final String title = getString(payload, "title");
        final String scene = getString(payload, "scene");

        // requestId is checked before the other fields so that every later reply can carry it;
        // this early error replies with an empty requestId.
        if (TextUtils.isEmpty(requestId)) {
            invokeShareFileCallback(callback, "", "error", "缺少 requestId");
            return;
        }

        // An empty result means every payload rule passed.
        final String payloadError = validateShareFilePayload(payload);
        if (!TextUtils.isEmpty(payloadError)) {
            invokeShareFileCallback(callback, requestId, "error", payloadError);
            return;
        }

        // The logged byteSize is -1 when the payload has no numeric byteSize.
        Log.d("ShareFile", "shareFile requestId=" + requestId
            + " byteSize=" + getLong(payload, "byteSize")
            + " downloadLimit=" + MAX_SYSTEM_SHARE_FILE_BYTES
            + " fileName=" + fileName);

        // The blocking download and chooser launch run on a new thread so the bridge call returns
        // at once. Each path below replies exactly once.
        new Thread(() -> {
            try {
                File cachedFile = downloadToCache(downloadUrl, fileName, MAX_SYSTEM_SHARE_FILE_BYTES);
                Log.d("ShareFile", "下载完成 fileSize=" + cachedFile.length() + " → 系统分享");
                shareFileViaSystem(cachedFile, fileName, title);
                // "launched" only means the chooser was opened; it says nothing about whether the
                // file was sent.
                invokeShareFileCallback(callback, requestId, "launched", "已打开系统分享，请在面板中选择微信完成发送");
            } catch (Exception e) {
                Log.e("ShareFile", "分享失败", e);
                invokeShareFileCallback(callback, requestId, "error", "文件分享失败：" + e.getMessage());
            }
        }).start();
    }

    @ReactMethod
    public void enablePush(Callback callback) {
        // 推送功能已迁移至JPush
        callback.invoke("推送功能已迁移至JPush");
    }

    @ReactMethod
    public void disablePush(Callback callback) {
        // 推送功能已迁移至JPush
        callback.invoke("推送功能已迁移至JPush");
    }

     @ReactMethod
     public void getManufacturerInfo(Callback callback) {
        try {
            WritableMap manufacturerInfo = Arguments.createMap();
            // The brand is lowercased so that callers can compare it without caring about case.
            String brandValue = android.os.Build.MANUFACTURER.toLowerCase();
            // 使用JPush获取RegistrationID
            String token = JPushInterface.getRegistrationID(getReactApplicationContext());
            manufacturerInfo.putString("brand", brandValue);
            manufacturerInfo.putString("token", token == null ? "" : token);
            // Replies in error-first form: null and the map on success, or a message and null on
            // failure.
            callback.invoke(null, manufacturerInfo);
        } catch (Exception e) {
            callback.invoke("获取厂商信息失败：" + e.getMessage(), null);
        }
    }

    /**
     * Rules are checked in order and the first failure's message is returned; an empty string
     * means valid.
     */
    private String validateShareFilePayload(ReadableMap payload) {
        if (payload == null) return "分享参数格式错误";
        if (!equalsText(getString(payload, "source"), "ecloud_agent")) return "仅支持 source=ecloud_agent";
        if (!equalsText(getString(payload, "kind"), "file")) return "仅支持 kind=file";
        if (!equalsText(getString(payload, "channel"), "wechat")) return "仅支持 channel=wechat";
        if (!equalsText(getString(payload, "scene"), "session")) return "仅支持 scene=session";
        // contentType is optional, but when present and not null it must be a string.
        if (payload.hasKey("contentType") && !payload.isNull("contentType")
            && payload.getType("contentType") != ReadableType.String) return "contentType 必须是字符串";
        if (!isHttpsUrl(getString(payload, "downloadUrl"))) return "downloadUrl 必须使用 https";
        if (TextUtils.isEmpty(getString(payload, "fileName"))) return "缺少 fileName";
        // A missing byteSize reads as -1 and passes; the real size is enforced again while
        // downloading. For example, byteSize 104857601 is rejected here.
        if (getLong(payload, "byteSize") > MAX_SYSTEM_SHARE_FILE_BYTES) return "文件大小不能超过 100MB";
        return "";
    }

    /** 用系统 ShareSheet 分享文件 */
    private void shareFileViaSystem(File cachedFile, String fileName, String title) throws IOException {
        android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        // The MIME type comes only from the file extension, not from the server response.
        shareIntent.setType(mimeTypeFromFileName(fileName));
        // The authority is the package name plus ".fileprovider"; FileProvider only builds a URI
        // if a provider with that authority exposes the cache path.
        Uri uri = FileProvider.getUriForFile(
            getReactApplicationContext(),
            getReactApplicationContext().getPackageName() + ".fileprovider",
            cachedFile
        );
        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        if (!TextUtils.isEmpty(title)) {
            shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
        }
        // The read grant lets the app chosen in the chooser open the content URI.
        shareIntent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        android.content.Intent chooser = android.content.Intent.createChooser(
            shareIntent, TextUtils.isEmpty(title) ? "分享文件" : title);
        // NEW_TASK is needed for the fallback below, where the chooser starts from the application
        // context rather than an activity.
        chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        android.app.Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.startActivity(chooser);
        } else {
            getReactApplicationContext().startActivity(chooser);
        }
    }

    private File downloadToCache(String downloadUrl, String fileName, long maxDownloadBytes) throws IOException {
        URL url = new URL(downloadUrl);
        // A non-HTTPS URL is refused before any connection is opened.
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IOException("downloadUrl 必须使用 https");
        }

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream output = null;
        File file = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            // Redirects are followed, so the final URL is checked again after connect() to keep
            // the whole download on HTTPS.
            if (!"https".equalsIgnoreCase(connection.getURL().getProtocol())) {
                throw new IOException("downloadUrl 重定向后必须使用 https");
            }

            int responseCode = connection.getResponseCode();
            // Only 2xx responses are accepted; for example, 304 or 404 fails with its code in the
            // message.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("下载失败，HTTP " + responseCode);
            }

            // A missing or unparsable Content-Length gives -1, which passes this check; the read
            // loop still caps the real size.
            long contentLength = parseContentLength(connection);
            if (contentLength > maxDownloadBytes) {
                throw new IOException("文件大小不能超过 " + maxDownloadBytes / 1024 / 1024 + "MB");
            }

            File cacheDir = new File(getReactApplicationContext().getCacheDir(), "share_artifact");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                throw new IOException("无法创建分享缓存目录");
            }
            // The sanitized name is the cache file name, so a later share with the same name
            // overwrites the earlier copy.
            file = new File(cacheDir, sanitizeFileName(fileName));
            long downloadedBytes = 0;
            byte[] buffer = new byte[8192];
            inputStream = connection.getInputStream();
            output = new FileOutputStream(file);
            int bytesRead;
            // The total is counted before each write, so the file never grows past the cap. With a
            // 100 MiB cap, a chunk that brings the total to 104857601 throws before it is written.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                downloadedBytes += bytesRead;
                if (downloadedBytes > maxDownloadBytes) {
                    throw new IOException("文件大小不能超过 " + maxDownloadBytes / 1024 / 1024 + "MB");
                }
                output.write(buffer, 0, bytesRead);
            }
            // A response with no body is treated as a failure rather than shared as an empty file.
            if (downloadedBytes == 0) {
                throw new IOException("下载文件为空");
            }
            output.flush();
            // The stream is closed before returning so the file is complete before sharing;
            // nulling it stops the finally block from closing it twice.
            output.close();
            output = null;
            return file;
        } catch (IOException e) {
            // A partial or empty file is deleted before the IOException is rethrown.
            if (file != null && file.exists()) {
                file.delete();
            }
            throw e;
        } finally {
            // The finally block releases the streams and the connection on both the success and
            // the failure path.
            if (output != null) {
                output.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a cached file to a WeChat chat through the WeChat SDK, passing the file's FileProvider
     * URI as its path.
     */
    private void shareCachedFileToWechat(
        File cachedFile,
        String title,
        String description,
        String scene
    ) throws IOException {
        IWXAPI wxapi = WXAPIFactory.createWXAPI(getReactApplicationContext(), WECHAT_APP_ID, true);
        wxapi.registerApp(WECHAT_APP_ID);
        if (!wxapi.isWXAppInstalled()) {
            throw new IOException("未安装微信");
        }

        Uri uri = FileProvider.getUriForFile(
            getReactApplicationContext(),
            getReactApplicationContext().getPackageName() + ".fileprovider",
            cachedFile
        );
        // The WeChat package gets read access to the content URI so that it can open the file
        // given as a URI string.
        getReactApplicationContext().grantUriPermission(
            WECHAT_PACKAGE_NAME,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        );

        WXFileObject fileObject = new WXFileObject();
        fileObject.setFilePath(uri.toString());
        // The 10 MiB limit goes to the SDK as an int; 10485760 is well within int range.
        fileObject.setContentLengthLimit((int) MAX_SHARE_FILE_BYTES);

        WXMediaMessage wxMediaMessage = new WXMediaMessage(fileObject);
        wxMediaMessage.title = TextUtils.isEmpty(title) ? description : title;
        wxMediaMessage.description = description;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is made unique per millisecond by using the current time.
        req.transaction = "share_file_" + System.currentTimeMillis();
        req.message = wxMediaMessage;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // Only the chat-session scene is accepted; any other value throws after the request has
        // been built and before it is sent.
        if (!"session".equals(scene)) {
            throw new IOException("仅支持 scene=session");
        }
        if (!wxapi.sendReq(req)) {
            throw new IOException("微信未接受文件分享请求");
        }
    }

    /**
     * A missing key, null value or non-string value all come back as an empty string, so callers
     * need no null checks.
     */
    private String getString(ReadableMap payload, String key) {
        if (payload == null || !payload.hasKey(key) || payload.isNull(key)
            || payload.getType(key) != ReadableType.String) return "";
        return payload.getString(key).trim();
    }

    /**
     * -1 marks a missing or non-numeric value. Numbers come through as doubles and are truncated
     * toward zero, so 1.9 becomes 1.
     */
    private long getLong(ReadableMap payload, String key) {
        if (payload == null || !payload.hasKey(key) || payload.isNull(key)
            || payload.getType(key) != ReadableType.Number) return -1;
        return (long) payload.getDouble(key);
    }

    /**
     * The comparison is exact and case-sensitive after trimming; a null actual value is compared
     * as an empty string.
     */
    private boolean equalsText(String actual, String expected) {
        return expected.equals(actual == null ? "" : actual.trim());
    }

    /**
     * A null or malformed URL yields false instead of an exception.
     */
    private boolean isHttpsUrl(String value) {
        try {
            return "https".equalsIgnoreCase(new URL(value).getProtocol());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1 when the header is absent, blank or not a whole number.
     */
    private long parseContentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (TextUtils.isEmpty(value)) return -1;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Each of \ / : * ? " < > | becomes an underscore, so "a/b.pdf" becomes "a_b.pdf". A blank
     * result falls back to "share-file".
     */
    private String sanitizeFileName(String value) {
        String baseName = value == null ? "" : value.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return baseName.isEmpty() ? "share-file" : baseName;
    }

    /**
     * The match is case-insensitive, so "Report.PDF" gives application/pdf; any unknown extension
     * gives application/octet-stream.
     */
    private String mimeTypeFromFileName(String fileName) {
        String lower = fileName == null ? "" : fileName.toLowerCase();
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".docx") || lower.endsWith(".doc")) return "application/msword";
        if (lower.endsWith(".xlsx") || lower.endsWith(".xls")) return "application/vnd.ms-excel";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /**
     * Null requestId or message become empty strings, and the callback is posted to the JS queue
     * thread because shareFile calls this from its worker thread.
     */
    private void invokeShareFileCallback(Callback callback, String requestId, String status, String message) {
        WritableMap payload = Arguments.createMap();
        payload.putString("requestId", requestId == null ? "" : requestId);
        payload.putString("status", status);
        payload.putString("message", message == null ? "" : message);
        getReactApplicationContext().runOnJSQueueThread(() -> callback.invoke(payload));
    }
}
