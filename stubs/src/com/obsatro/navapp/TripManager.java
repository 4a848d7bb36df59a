// Stand-in for com.obsatro.navapp.TripManager of the TomTom NavApp client SDK (not served by any
// registry). Only what NavigatorTomTom calls.
package com.obsatro.navapp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the listeners that the NavApp tells of its trips. */
public class TripManager {
    final List<Trip.Listener> mTripListeners = new CopyOnWriteArrayList<>();
    final List<Trip.ProgressListener> mProgressListeners = new CopyOnWriteArrayList<>();

    public void registerTripListener(Trip.Listener listener) {
        if (!mTripListeners.contains(listener))
            mTripListeners.add(listener);
    }

    public void registerTripProgressListener(Trip.ProgressListener listener) {
        if (!mProgressListeners.contains(listener))
            mProgressListeners.add(listener);
    }
}
