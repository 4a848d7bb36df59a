// Stand-in for com.brilabex.sdk.remoteapi.ApiNavigation of the Brilabex remote API SDK (not served by
// any registry). Only what NavigatorBrilabex calls. The remote protocol of the Brilabex service is not
// part of this build: every query needs a connected service and then reports that it can't be answered.
package com.brilabex.sdk.remoteapi;

import com.brilabex.sdk.remoteapi.model.GpsPosition;
import com.brilabex.sdk.remoteapi.model.RouteInfo;

/** Queries about the navigation state of Brilabex (timeouts in ms). */
public final class ApiNavigation {
    private ApiNavigation() {
    }

    public static GpsPosition getActualGpsPosition(boolean waitForFix, int timeout) {
        throw unanswered(Api.requireConnected(), "getActualGpsPosition");
    }

    /** The route info; a total time of -1 means that no route is active. */
    public static RouteInfo getRouteInfo(boolean alternative, int timeout) {
        throw unanswered(Api.requireConnected(), "getRouteInfo");
    }

    /** The route status as JSON (waypoints with their real-time status). */
    public static String getRouteStatus(int timeout) {
        throw unanswered(Api.requireConnected(), "getRouteStatus");
    }

    /** The route description as JSON (routeParts from..to). */
    public static String getRoute(int from, int to, int timeout) {
        throw unanswered(Api.requireConnected(), "getRoute");
    }

    static UnsupportedOperationException unanswered(Api api, String call) {
        return new UnsupportedOperationException(call + ": the Brilabex remote protocol is not part of this build");
    }
}
