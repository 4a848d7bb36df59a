// Stand-in for com.brilabex.sdk.remoteapi.model.StopOffPoint of the Brilabex remote API SDK (not
// served by any registry). Only what NavigatorBrilabex calls.
package com.brilabex.sdk.remoteapi.model;

/** A point of an itinerary: its location and type (3 start, 2 finish, 1 stopover). */
public class StopOffPoint {
    private Position mLocation;
    private int mPointType;

    public void setLocation(Position location) {
        mLocation = location;
    }

    public void setPointType(int pointType) {
        mPointType = pointType;
    }
}
