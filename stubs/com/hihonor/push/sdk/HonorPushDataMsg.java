package com.hihonor.push.sdk;

/*
 * Stand-in for the Honor push SDK, which no registry serves: only the members this app calls.
 */
public class HonorPushDataMsg {
    private String data;

    public HonorPushDataMsg(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
