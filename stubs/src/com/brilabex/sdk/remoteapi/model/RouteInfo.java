// Stand-in for com.brilabex.sdk.remoteapi.model.RouteInfo of the Brilabex remote API SDK (not served
// by any registry). Only what NavigatorBrilabex calls.
package com.brilabex.sdk.remoteapi.model;

/** Summary of the active route; a total time of -1 means that no route is active. */
public class RouteInfo {
    private final int mTotalTime;

    public RouteInfo(int totalTime) {
        mTotalTime = totalTime;
    }

    public int getTotalTime() {
        return mTotalTime;
    }
}
