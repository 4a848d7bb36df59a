// Stand-in for com.brilabex.sdk.remoteapi.model.GpsPosition of the Brilabex remote API SDK (not served
// by any registry). Only what NavigatorBrilabex calls.
package com.brilabex.sdk.remoteapi.model;

/** A GPS fix of Brilabex: coordinates and course in 1/100000 degree, speed in km/h. */
public class GpsPosition {
    private final int mLongitude;
    private final int mLatitude;
    private final int mSatellites;
    private final double mSpeed;
    private final int mCourse;

    public GpsPosition(int longitude, int latitude, int satellites, double speed, int course) {
        mLongitude = longitude;
        mLatitude = latitude;
        mSatellites = satellites;
        mSpeed = speed;
        mCourse = course;
    }

    public int getLongitude() {
        return mLongitude;
    }

    public int getLatitude() {
        return mLatitude;
    }

    public int getSatellites() {
        return mSatellites;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public int getCourse() {
        return mCourse;
    }
}
