// Stand-in for com.obsatro.navapp.Trip of the TomTom NavApp client SDK (not served by any
// registry). Only what NavigatorTomTom calls.
package com.obsatro.navapp;

/** A trip planned in the NavApp. */
public interface Trip {
    Routeable getDestination();

    /** Told when the active trip changes; null when no trip is active any more. */
    interface Listener {
        void onTripActive(Trip trip);
    }

    /** Told of the progress of the active trip and of the arrival at its destination. */
    interface ProgressListener {
        void onTripProgress(Trip trip, long timeToDest_sec, int distToDest_m);

        void onTripArrival(Trip trip);
    }
}
