package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/*
 * Stand-in for the Umeng share SDK, which no registry serves: only the members this app calls.
 */
public class ShareAction {
    private final Activity activity;
    private String text;
    private UMWeb media;
    private SHARE_MEDIA[] displayList;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** The share panel is another program's screen: it needs an activity to show over. */
    public void open() {
        if (activity == null) {
            throw new IllegalStateException("no activity to open the share panel over");
        }
        callback.onStart(displayList[0]);
        // WeChat answers through the WeChat callback activity, which tells this listener.
        WXCallbackActivity.shareListener = callback;
    }
}
