/*
 * Holds one vivo notification's fields, set once by the constructor and read back through getters.
 */
package com.vivo.push.model;

/*
 * Stand-in for the vivo push SDK, which no registry serves: only the members this app calls.
 */
public class UPSNotificationMessage {
    private long msgId;
    private String title;
    private String content;
    private int skipType;
    private String skipContent;

    public UPSNotificationMessage(long msgId, String title, String content, int skipType, String skipContent) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.skipType = skipType;
        this.skipContent = skipContent;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getSkipType() {
        return skipType;
    }

    public String getSkipContent() {
        return skipContent;
    }
}
