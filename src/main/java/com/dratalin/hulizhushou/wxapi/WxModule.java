/*
 * Exposes WeChat payment and mini-program launching to React Native JavaScript, and relays the
 * mini-program's reply back as a device event. launchMiniProgram checks its parameters, stores the
 * ticket in the static pendingPickFileTicketId, sends the request, and answers its callback at
 * once with the launch outcome. Later, WXEntryActivity.onResp calls emitMiniProgramResult, which
 * reads that ticket, emits "wxMiniProgramResult" through the static reactContext, and clears the
 * ticket. The static fields are shared between the module instance and the activity, so a result
 * can only be emitted after a module has been constructed.
 */
package com.dratalin.hulizhushou.wxapi;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WxModule extends ReactContextBaseJavaModule{

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String TAG = "WxModule";
    private static final String FILE_BRIDGE_TAG = "WxModule file-bridge";
    private IWXAPI api;
    /**
     * This is static so the static emitMiniProgramResult, called from the activity, can reach the
     * bridge. Each new module instance overwrites it.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Holds the ticket of the launch that is waiting for a reply, or is empty when there is none.
     * Only one is kept, so a second launch before a reply replaces the first.
     */
    private static String pendingPickFileTicketId = "";

    public WxModule(ReactApplicationContext reactContext){
        super(reactContext);
        // Assigns the static field through this, so the most recently constructed module is the
        // one used for events.
        this.reactContext = reactContext;
        this.api =WXAPIFactory.createWXAPI(reactContext, WECHAT_APP_ID);
        this.api.registerApp(WECHAT_APP_ID);
    }

    @Override
    public String getName() {
        return "WxModule";
    }

    /**
     * Masks a ticket for logs. Null or empty gives "<empty>", up to 8 characters gives "***", and
     * longer values keep the first and last four, e.g. "abcdefghij" becomes "abcd***ghij".
     */
    private static String redactTicket(String ticketId) {
        if (ticketId == null || ticketId.length() == 0) {
            return "<empty>";
        }
        if (ticketId.length() <= 8) {
            return "***";
        }
        return ticketId.substring(0, 4) + "***" + ticketId.substring(ticketId.length() - 4);
    }

    public static void emitMiniProgramResult(BaseResp resp) {
        Log.d(FILE_BRIDGE_TAG, "emitMiniProgramResult triggered resp=" + (resp == null ? "null" : resp.getClass().getSimpleName()) + " reactContext=" + (reactContext != null));
        // Only mini-program launch responses are relayed. Anything else, or a reply arriving
        // before any module exists, is dropped, and the pending ticket is left unchanged.
        if (!(resp instanceof WXLaunchMiniProgram.Resp) || reactContext == null) {
            Log.d(FILE_BRIDGE_TAG, "emitMiniProgramResult skipped isMiniProgramResp=" + (resp instanceof WXLaunchMiniProgram.Resp) + " reactContext=" + (reactContext != null));
            return;
        }

        WXLaunchMiniProgram.Resp launchResp = (WXLaunchMiniProgram.Resp) resp;
        // ERR_OK maps to "success", user cancel maps to "cancel", and every other code maps to
        // "error".
        String status = resp.errCode == BaseResp.ErrCode.ERR_OK ? "success" : "error";
        if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            status = "cancel";
        }
        // The default ticket is the one stored by launchMiniProgram.
        String ticketId = pendingPickFileTicketId;
        String message = resp.errStr != null ? resp.errStr : "";

        // The mini program may return a JSON extMsg overriding status, ticket and message
        if (launchResp.extMsg != null && launchResp.extMsg.trim().startsWith("{")) {
            // optString keeps the response-derived value for any key missing from the JSON. A
            // parse failure keeps all three defaults.
            try {
                JSONObject extMsg = new JSONObject(launchResp.extMsg);
                status = extMsg.optString("status", status);
                ticketId = extMsg.optString("ticket_id", ticketId);
                message = extMsg.optString("message", message);
                Log.d(FILE_BRIDGE_TAG, "emitMiniProgramResult extMsg parsed=true status=" + status + " ticket=" + redactTicket(ticketId) + " has_message=" + (message != null && message.length() > 0));
            } catch (JSONException e) {
                Log.w(FILE_BRIDGE_TAG, "emitMiniProgramResult extMsg parsed=false error=" + e.getMessage());
                Log.d(TAG, "parse mini program extMsg failed: " + e.getMessage());
            }
        } else {
            Log.d(FILE_BRIDGE_TAG, "emitMiniProgramResult extMsg parsed=false has_extMsg=" + (launchResp.extMsg != null));
        }

        // Uses the same shape as the callback payload in invokeMiniProgramCallback, so JavaScript
        // can read both the same way. A null ticket is sent as "".
        WritableMap payload = Arguments.createMap();
        payload.putString("type", "pick_file_result");
        payload.putString("status", status);
        payload.putString("ticket_id", ticketId != null ? ticketId : "");
        payload.putString("message", message);
        payload.putInt("errCode", resp.errCode);

        Log.d(FILE_BRIDGE_TAG, "emitMiniProgramResult emit status=" + status + " ticket=" + redactTicket(ticketId) + " errCode=" + resp.errCode + " has_message=" + (message != null && message.length() > 0));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("wxMiniProgramResult", payload);
        // The ticket is cleared only after emitting, so each stored ticket is reported at most
        // once through this path.
        pendingPickFileTicketId = "";
    }

    /**
     * True only when the key is present with a non-null value. Used only in log lines.
     */
    private static boolean hasParam(ReadableMap params, String key) {
        return params != null && params.hasKey(key) && !params.isNull(key);
    }

    /**
     * Builds a log summary of a path by dropping the query string and hiding full URLs. For
     * example, "pages/pick?ticket_id=x" gives "path=pages/pick contains_ticket_id=true".
     */
    private static String describePath(String path) {
        if (path == null || path.length() == 0) {
            return "path=<empty> contains_ticket_id=false";
        }
        String[] queryParts = path.split("\\?", 2);
        String displayPath = queryParts[0].startsWith("http://") || queryParts[0].startsWith("https://") ? "<url>" : queryParts[0];
        return "path=" + displayPath + " contains_ticket_id=" + path.contains("ticket_id=");
    }

    /**
     * Reads a value as trimmed text and returns "" for missing, null, map or array values. Numbers
     * go through double, so 42 becomes "42.0".
     */
    private String getStringParam(ReadableMap params, String key) {
        if (params == null || !params.hasKey(key) || params.isNull(key)) {
            return "";
        }
        if (params.getType(key) == ReadableType.String) {
            return params.getString(key).trim();
        }
        if (params.getType(key) == ReadableType.Number) {
            return String.valueOf(params.getDouble(key)).trim();
        }
        if (params.getType(key) == ReadableType.Boolean) {
            return String.valueOf(params.getBoolean(key)).trim();
        }
        return "";
    }

    // 0 = release, 1 = test, 2 = preview
    private int getMiniProgramType(ReadableMap params) {
        if (params == null || !params.hasKey("miniprogramType") || params.isNull("miniprogramType")) {
            return WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        }
        // Numeric values are returned as given. The strings "test" and "preview" map to their
        // constants, and any other text falls back to release.
        if (params.getType("miniprogramType") == ReadableType.Number) {
            return params.getInt("miniprogramType");
        }
        String value = getStringParam(params, "miniprogramType");
        if ("test".equals(value)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;
        }
        if ("preview".equals(value)) {
            return WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
        }
        return WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
    }

    /**
     * Reports launch outcomes decided inside launchMiniProgram. With a null callback, the outcome
     * is only logged.
     */
    private void invokeMiniProgramCallback(Callback callback, String status, String ticketId, String message, int errCode) {
        Log.d(FILE_BRIDGE_TAG, "launchMiniProgram callback status=" + status + " ticket=" + redactTicket(ticketId) + " errCode=" + errCode + " callback=" + (callback != null));
        if (callback == null) {
            return;
        }
        WritableMap payload = Arguments.createMap();
        payload.putString("type", "pick_file_result");
        payload.putString("status", status);
        payload.putString("ticket_id", ticketId != null ? ticketId : "");
        payload.putString("message", message);
        payload.putInt("errCode", errCode);
        callback.invoke(payload);
    }

    /**
     * Builds a PayReq from the listed string keys and hands it to WeChat. The send result is only
     * logged, and emitMiniProgramResult does not relay the payment response that later reaches
     * onResp.
     */
    @ReactMethod
    public void startWeChatPayment(ReadableMap params) {
        Log.d(TAG, "startWeChatPayment called");

        PayReq request = new PayReq();

        request.appId     = params.getString("appid");
        request.partnerId = params.getString("partnerid");
        request.prepayId  = params.getString("prepayid");
        request.packageValue = params.getString("package");
        request.nonceStr  = params.getString("noncestr");
        request.timeStamp = params.getString("timestamp");
        request.sign      = params.getString("sign");

        // Logs every field except the signature's value, which is shown only as present or null.
        Log.d(TAG, "PayReq details: appId=" + request.appId +
                ", partnerId=" + request.partnerId +
                ", prepayId=" + request.prepayId +
                ", packageValue=" + request.packageValue +
                ", nonceStr=" + request.nonceStr +
                ", timeStamp=" + request.timeStamp +
                ", sign=" + (request.sign != null ? "***" : "null"));

        boolean sendResult = api.sendReq(request);
        Log.d(TAG, "sendReq result: " + sendResult);
    }

    /**
     * Checks run in the order ticket_id, mini_app_id, path, WeChat installed, then API level. The
     * first failure answers the callback with that ticket and returns without touching the pending
     * ticket.
     */
    @ReactMethod
    public void launchMiniProgram(ReadableMap params, Callback callback) {
        String ticketId = getStringParam(params, "ticket_id");
        String userName = getStringParam(params, "mini_app_id");
        String path = getStringParam(params, "path");
        Log.d(FILE_BRIDGE_TAG, "launchMiniProgram params has_ticket_id=" + hasParam(params, "ticket_id") + " ticket=" + redactTicket(ticketId) + " has_mini_app_id=" + hasParam(params, "mini_app_id") + " has_path=" + hasParam(params, "path") + " " + describePath(path) + " callback=" + (callback != null));

        if (ticketId.length() == 0) {
            Log.w(FILE_BRIDGE_TAG, "launchMiniProgram reject missing ticket_id");
            invokeMiniProgramCallback(callback, "error", ticketId, "缺少 ticket_id", BaseResp.ErrCode.ERR_COMM);
            return;
        }
        if (userName.length() == 0) {
            Log.w(FILE_BRIDGE_TAG, "launchMiniProgram reject missing mini_app_id ticket=" + redactTicket(ticketId));
            invokeMiniProgramCallback(callback, "error", ticketId, "缺少 mini_app_id", BaseResp.ErrCode.ERR_COMM);
            return;
        }
        if (path.length() == 0) {
            Log.w(FILE_BRIDGE_TAG, "launchMiniProgram reject missing path ticket=" + redactTicket(ticketId));
            invokeMiniProgramCallback(callback, "error", ticketId, "缺少 path", BaseResp.ErrCode.ERR_COMM);
            return;
        }
        if (api == null || !api.isWXAppInstalled()) {
            Log.w(FILE_BRIDGE_TAG, "launchMiniProgram unsupported wx_installed=false ticket=" + redactTicket(ticketId));
            invokeMiniProgramCallback(callback, "unsupported", ticketId, "未安装微信", BaseResp.ErrCode.ERR_UNSUPPORT);
            return;
        }
        // Minimum WeChat API level able to launch mini programs
        if (api.getWXAppSupportAPI() < Build.LAUNCH_MINIPROGRAM_SUPPORTED_SDK_INT) {
            Log.w(FILE_BRIDGE_TAG, "launchMiniProgram unsupported sdk=" + api.getWXAppSupportAPI() + " required=" + Build.LAUNCH_MINIPROGRAM_SUPPORTED_SDK_INT + " ticket=" + redactTicket(ticketId));
            invokeMiniProgramCallback(callback, "unsupported", ticketId, "当前微信版本不支持打开小程序", BaseResp.ErrCode.ERR_UNSUPPORT);
            return;
        }

        // mini_app_id becomes the request's userName.
        WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
        request.userName = userName;
        request.path = path;
        request.miniprogramType = getMiniProgramType(params);
        Log.d(FILE_BRIDGE_TAG, "launchMiniProgram request miniprogramType=" + request.miniprogramType + " has_mini_app_id=" + (request.userName != null && request.userName.length() > 0) + " " + describePath(request.path) + " ticket=" + redactTicket(ticketId));
        // Stored before sendReq so that emitMiniProgramResult, when the reply arrives, can fall
        // back to this ticket.
        pendingPickFileTicketId = ticketId;
        boolean sendResult = api.sendReq(request);
        Log.d(FILE_BRIDGE_TAG, "launchMiniProgram sendReq result=" + sendResult + " ticket=" + redactTicket(ticketId));
        // "launched" only means WeChat accepted the request. The pick result arrives later as the
        // wxMiniProgramResult event.
        if (sendResult) {
            invokeMiniProgramCallback(callback, "launched", ticketId, "已打开微信小程序", BaseResp.ErrCode.ERR_OK);
        } else {
            // A rejected send clears the ticket so that a later reply does not pick it up.
            pendingPickFileTicketId = "";
            invokeMiniProgramCallback(callback, "error", ticketId, "微信未接受小程序打开请求", BaseResp.ErrCode.ERR_SENT_FAILED);
        }
    }
}
