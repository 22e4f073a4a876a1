package com.xiaomi.mipush.sdk;

import java.util.List;

/*
 * Stand-in for the Xiaomi push SDK, which no registry serves: only the members this app calls.
 */
public class MiPushCommandMessage {
    private String command;
    private List<String> commandArguments;
    private long resultCode;
    private String reason;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode, String reason) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }
}
