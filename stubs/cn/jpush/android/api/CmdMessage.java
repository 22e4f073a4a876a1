package cn.jpush.android.api;

/*
 * Stand-in for the JPush SDK, which no registry serves: only the members this app calls.
 */
public class CmdMessage {
}
