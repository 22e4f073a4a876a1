package com.vivo.push;

/*
 * Stand-in for the vivo push SDK, which no registry serves: only the members this app calls.
 */
public interface IPushActionListener {
    void onStateChanged(int state);
}
