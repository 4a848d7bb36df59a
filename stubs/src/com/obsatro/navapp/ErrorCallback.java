// Stand-in for com.obsatro.navapp.ErrorCallback of the TomTom NavApp client SDK (not served by any
// registry). Only what NavigatorTomTom calls.
package com.obsatro.navapp;

/** Receives the errors of a NavAppClient. */
public interface ErrorCallback {
    void onError(NavAppError error);
}
