// Stand-in for com.obsatro.navapp.Routeable of the TomTom NavApp client SDK (not served by any
// registry). Only what NavigatorTomTom calls.
package com.obsatro.navapp;

/** A point that a trip can be routed to, in degrees. */
public interface Routeable {
    double getLatitude();

    double getLongitude();
}
