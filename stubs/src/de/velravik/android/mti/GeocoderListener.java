/*
 * Stand-in for the MapTrip MTI SDK's GeocoderListener (navigation-app SDK, served by no registry).
 * Its callers only register and remove listeners (Geocoder); none of its callbacks is called in
 * the app, so it names none.
 */
package de.velravik.android.mti;

/**
 * Listener of the geocoder's results, registered at {@link Geocoder}.
 */
public interface GeocoderListener
{
}
