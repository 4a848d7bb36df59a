/*
 * Treats an external navigator app as a Navigator driven only by intents. isLogiBallNavigator
 * checks a fixed package and stores its label, which the constructor passes on, so it must run
 * first. navigation, location and open (which sends location with 0,0) all send one ACTION_SEND
 * intent of type geo/extended on the UI thread. There is no ETA, and start/stop do nothing.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.navigator.Eta;

class NavigatorLogiBall extends Navigator {
    private static final String TAG = "NavigatorLogiBall";
    private static String sApplicationName;

    public static boolean isLogiBallNavigator() {
        boolean found = false;
        try {
            PackageManager pckManager = YellowFleetApp.getAppContext().getPackageManager();
            PackageInfo pckInfo = pckManager.getPackageInfo("de.logiball.navigator", 0);

            if (pckInfo == null)
                return false;
            // found is set before the label is read, so a failure in loadLabel, such as a null
            // applicationInfo, still reports the package as present.
            found = true;
            sApplicationName = pckInfo.applicationInfo.loadLabel(pckManager).toString();
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        catch (Exception e) {
            Logger.get().a("NavigatorLogiBall", "isLogiBallNavigator()", e);
            return found;
        }
    }

    protected NavigatorLogiBall() {
        // The version is always 0; the name is null unless isLogiBallNavigator found the package.
        super(Type.LOGIBALL, sApplicationName, 0);
    }

    @Override
    public boolean open(@NonNull AppCompatActivity activity) {
        // Opening sends a location request for 0,0 with an empty address.
        return location(activity, 0, 0, "");
    }

    @Override
    public boolean navigation(@NonNull AppCompatActivity activity, double latitude, double longitude, String address) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "navigation()");
        startLogiball(activity, latitude, longitude, false);
        return true;
    }

    @Override
    public boolean location(@NonNull AppCompatActivity activity, double latitude, double longitude, String address) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "location()");
        startLogiball(activity, latitude, longitude, true);
        return true;
    }

    private void startLogiball(@NonNull AppCompatActivity activity, double latitude, double longitude, boolean location) {
        ChainableFuture.runAsyncUI(() -> {
            String logiballIntentActionExtensionKey = "geo/extended/location";
            String logiballIntentAppStateExtensionKey = "geo/extended/appState";
            String logiballIntentDialogDelayExtensionKey = "geo/extended/dialogDelay";
            String logiballIntentNavigationDelayExtensionKey = "geo/extended/navigationDelay";
            String logiballIntentLocationFormat = "%s|%s";
            int logiballLaunchDelayDialog = 3000;
            int logiballLaunchDelayNavigation = 5000;
            int logiballIntentLaunchState = 1;

            // %s formats each double with Double.toString, so the extra is lat|lon such as
            // 52.5|13.4 whatever the locale.
            String logiballLocationExtra = String.format(logiballIntentLocationFormat, latitude, longitude);
            Intent logiballIntent = new Intent(Intent.ACTION_SEND);
            logiballIntent.setType("geo/extended");
            logiballIntent.putExtra(logiballIntentActionExtensionKey, logiballLocationExtra);
            logiballIntent.putExtra(logiballIntentAppStateExtensionKey, logiballIntentLaunchState);
            logiballIntent.putExtra(logiballIntentDialogDelayExtensionKey, logiballLaunchDelayDialog);
            // App state 1 and the 3000 dialog delay are always sent. The 5000 navigation delay is
            // added only for navigation, and it is the only difference from a location request.
            if (!location)
                logiballIntent.putExtra(logiballIntentNavigationDelayExtensionKey, logiballLaunchDelayNavigation);
            // NEW_TASK starts the navigator in its own task.
            logiballIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(logiballIntent);
        });
    }

    @Nullable
    @Override
    public Eta getEta() {
        // This navigator has no ETA source, so callers always get null.
        return null;
    }

    @Override
    public void start() {
        // Not needed for LogiBall
    }

    @Override
    public void stop() {
        // Not needed for LogiBall
    }
}
