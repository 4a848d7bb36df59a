/*
 * Robolectric shadow for GoogleApiAvailability that makes the availability check report
 * ConnectionResult.SUCCESS whatever context is passed.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Google Play services, which Robolectric's device lacks: the start runs
 * on a device that has them, so the app's check of their availability answers SUCCESS.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGooglePlayServices {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
