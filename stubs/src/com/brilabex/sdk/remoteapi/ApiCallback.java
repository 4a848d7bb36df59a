// Stand-in for com.brilabex.sdk.remoteapi.ApiCallback of the Brilabex remote API SDK (not served by
// any registry). Only what NavigatorBrilabex calls.
package com.brilabex.sdk.remoteapi;

/** Told when the Brilabex service connects or disconnects and of the events that it sends. */
public interface ApiCallback {
    void onServiceConnected();

    void onServiceDisconnected();

    /** event: one of com.brilabex.sdk.remoteapi.events.ApiEvents; data: its payload. */
    void onEvent(int event, String data);
}
