package com.umeng.socialize.bean;

/*
 * Stand-in for the Umeng share SDK, which no registry serves: only the members this app calls.
 */
public enum SHARE_MEDIA {
    WEIXIN
}
