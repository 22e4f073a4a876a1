/*
 * Lets React Native JavaScript open a share panel for a web link and returns the outcome as a text
 * message. The constructor gets the share API with the React context. Each share call starts the
 * Umeng SDK if needed, builds the link card, then opens the panel.
 */
package com.dratalin.hulizhushou.wxapi;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class UMShareModule extends ReactContextBaseJavaModule {


  public UMShareModule(ReactApplicationContext reactContext) {
    super(reactContext);
    UMShareAPI.get(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript finds this module in NativeModules under this name.
    return "UMShareModule";
  }

  @ReactMethod
  public void share(String getUrl, String title, String desc, String linkUrl, String imgUrl, Callback callback) {
    // The SDK starts on the first share, using the current activity, and later calls skip this
    // step.
    if(!UMConfigure.isInit) {
      UMConfigure.init(getCurrentActivity(), "YOUR_UMENG_APP_KEY", "hulizhushou",UMConfigure.DEVICE_TYPE_PHONE, "");
    }
    UMWeb umWeb = new UMWeb(linkUrl);
    umWeb.setTitle(title);//标题
    umWeb.setDescription(desc);//描述
    // An empty image URL means the card has no thumbnail.
    if(!imgUrl.isEmpty()) {
      umWeb.setThumb(new UMImage(getCurrentActivity(), imgUrl));
    }
    UMShareListener shareListener = new UMShareListener() {
      @Override
      public void onStart(SHARE_MEDIA platform) {
        //分享开始的回调
      }

      @Override
      public void onResult(SHARE_MEDIA platform) {
        // The callback gets only a text message, so JavaScript tells success, error and cancel
        // apart by the text.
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
    // The panel lists only WeChat, and the listener tells the callback the share's outcome.
    ShareAction shareAction = new ShareAction(getCurrentActivity())
            .withMedia(umWeb).setDisplayList(SHARE_MEDIA.WEIXIN)
            .setCallback(shareListener);
    shareAction.open();
  }
}
