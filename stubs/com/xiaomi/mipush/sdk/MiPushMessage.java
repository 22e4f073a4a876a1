/*
 * Holds one Xiaomi push message's seven fields, fixed by the constructor and read back through
 * getters.
 */
package com.xiaomi.mipush.sdk;

/*
 * Stand-in for the Xiaomi push SDK, which no registry serves: only the members this app calls.
 */
public class MiPushMessage {
    private String messageId;
    private String title;
    private String description;
    private String content;
    private String alias;
    private String topic;
    private String userAccount;

    public MiPushMessage(String messageId, String title, String description, String content,
                         String alias, String topic, String userAccount) {
        this.messageId = messageId;
        this.title = title;
        this.description = description;
        this.content = content;
        this.alias = alias;
        this.topic = topic;
        this.userAccount = userAccount;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public String getAlias() {
        return alias;
    }

    public String getTopic() {
        return topic;
    }

    public String getUserAccount() {
        return userAccount;
    }
}
