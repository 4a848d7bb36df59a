/*
 * When the driver license check notification is dismissed, enqueues a DriverLicenseCheck with
 * result REQUEST_READ and source REQUEST. getPendingIntent builds the broadcast that targets this
 * receiver.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.belmeza.yellowfleetapp.core.driver.DriverLicenseCheck;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

public class OnDismissDriverLicenseCheckReceiver extends BroadcastReceiver {
    /**
     * onReceive does not check the action, so every intent delivered here enqueues the same check.
     */
    public static final String ACTION_DISMISS_DRIVER_LICENSE_CHECK = "de.belmeza.yellowfleetapp.ui.DISMISS_DRIVER_LICENSE_CHECK";
    private static final String TAG = "DriverLicenseManager-Dismissed";

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        Logger.get().d(TAG, "Notification was dismissed by user.");
        new DriverLicenseCheck.Builder()
                .setResult(DriverLicenseCheck.Result.REQUEST_READ)
                .setSource(DriverLicenseCheck.Source.REQUEST)
                .build()
                .enqueue();
    }

    public static PendingIntent getPendingIntent(final Context context) {
        // setClass makes the intent explicit, so only this receiver gets it.
        final Intent intent = new Intent(ACTION_DISMISS_DRIVER_LICENSE_CHECK)
                .setClass(context, OnDismissDriverLicenseCheckReceiver.class);
        // Every call builds an equal intent with request code 0, so the system hands back matching
        // PendingIntents rather than separate ones.
        return PendingIntent.getBroadcast(context, 0, intent, AppUtils.pendingIntentAdjustFlag(0));
    }
}
