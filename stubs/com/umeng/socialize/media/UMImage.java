package com.umeng.socialize.media;

import android.content.Context;

/*
 * Stand-in for the Umeng share SDK, which no registry serves: only the members this app calls.
 */
public class UMImage {
    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
