// Stand-in for com.brilabex.sdk.remoteapi.ApiItinerary of the Brilabex remote API SDK (not served by
// any registry). Only what NavigatorBrilabex calls. The remote protocol of the Brilabex service is not
// part of this build: every call needs a connected service and then reports that it can't be sent.
package com.brilabex.sdk.remoteapi;

import com.brilabex.sdk.remoteapi.model.StopOffPoint;

import java.util.ArrayList;

/** Named itineraries (lists of stop-off points) in Brilabex. */
public final class ApiItinerary {
    private ApiItinerary() {
    }

    public static void addItinerary(ArrayList<StopOffPoint> points, String name, int timeout) {
        throw ApiNavigation.unanswered(Api.requireConnected(), "addItinerary");
    }

    public static void deleteItinerary(String name, int timeout) {
        throw ApiNavigation.unanswered(Api.requireConnected(), "deleteItinerary");
    }

    public static void setRoute(String name, int routeIndex, int timeout) {
        throw ApiNavigation.unanswered(Api.requireConnected(), "setRoute");
    }
}
