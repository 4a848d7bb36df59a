package de.belmeza.yellowfleetapp.core.ui.utils;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

/**
 * {@link Navigation} represents class for starting a navigation.
 */
public class Navigation
{
    static private final String TAG = "Navigation";

    /**
     * Starts the navigation to the given position. If no valid position is given no navigation will be started.
     * @param context The context to use.
     * @param lat The latitude of the navigation destination.
     * @param lon The longitude of the navigation destination.
     * @param pointName The name of the destination.
     */
    public static void start(Activity context, double lat, double lon, String pointName) throws Exception
    {
        // Any failure below, including a context that is not an AppCompatActivity, shows an error
        // dialog, goes to the error handler and is rethrown as a plain Exception.
        try
        {
            if (Logger.get().isEnabled())
                Logger.get().d(TAG, String.format(YellowFleetApp.PortalMassageLocale, "start() lat: %f, lon: %f, title: %s", lat, lon, pointName));

            // A zero in either coordinate counts as no position. The user gets an info dialog, no
            // navigation starts and no exception is thrown.
            if (lat == 0 || lon == 0)
            {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.navigation)
                        .setMessage(R.string.navigation_empty_position)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            }

            Navigator.get().navigation((AppCompatActivity) context, lat, lon, pointName);
        }
        catch (Exception e)
        {
            if (Logger.get().isEnabled()) Logger.get().a(TAG, "startNavigation()", e);
            new AlertDialog.Builder(context)
                    .setTitle(context.getTitle())
                    .setMessage(R.string.navigation_start_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

            // The dialog is already showing before the error is reported.
            YFErrorHandler.handleError(e, 2003);
            throw new Exception("navigation could not be started");
        }
    }

    /**
     * Starts the navigation on the main loop.
     * @param lat Latitude.
     * @param lon Longitude.
     * @param pointName Location title.
     */
    public static void startT(double lat, double lon, String pointName)
    {
        // Posted to the main loop because start() builds dialogs. Exceptions from start() are only
        // logged here.
        AppUtils.runOnMainLoop(() -> {
            try
            {
                Navigation.start((Activity) YellowFleetApp.getAppContext(), lat, lon, pointName);
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "startT()", e);
            }
        });
    }
}
