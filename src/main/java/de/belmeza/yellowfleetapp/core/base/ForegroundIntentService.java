package de.belmeza.yellowfleetapp.core.base;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Extends the usual IntentService class by the necessary code snippet for running as a foreground service.
 */
public abstract class ForegroundIntentService extends IntentService
{
    protected static final String TAG = "ForegroundIntentService";

    public ForegroundIntentService(String name)
    {
        super(name);
    }

    // ============================================================================================
    // Lifecycle
    // ============================================================================================

    /**
     * Method to start the service as foreground service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Foreground mode is only attempted from API 26 on. A failure is logged and the service
        // keeps running as a normal service.
        if (canStartForeground())
        {
            try
            {
                // The long id is cast to int, so larger values wrap, for example 4294967297L
                // becomes 1.
                startForeground((int) getNotificationId(), getNotification());
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "onCreate()", e);
            }
        }
    }

    /**
     * Method to start the service as foreground service.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs again for every intent on the worker thread, re-posting the same notification id.
        // Subclasses that override this must call super to keep the foreground call.
        if (canStartForeground())
        {
            try
            {
                startForeground((int) getNotificationId(), getNotification());
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "onHandleIntent()", e);
            }
        }
    }

    /**
     * Method to stop the foreground service.
     */
    @Override
    public void onDestroy()
    {
        if (canStartForeground())
        {
            try
            {
                // Removes the notification along with foreground state, then cleans up by the same
                // id, before super.onDestroy().
                stopForeground(true);
                Notifications.get().cleanup(getNotificationId());
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "onDestroy()", e);
            }
        }

        super.onDestroy();
    }

    // ============================================================================================
    // Internal
    // ============================================================================================

    /**
     * Method to get the Notification, which handles this foreground service.
     * 
     * @return Notification object
     */
    protected abstract Notification getNotification();

    /**
     * Method to get the identifier from the Notification, which handles this foreground service.
     * 
     * @return Identifier
     */
    protected abstract long getNotificationId();

    /**
     * Method to check if the service can be a foreground service.
     */
    protected boolean canStartForeground()
    {
        // Overriding this also changes the stop step in onDestroy(), so the start and stop checks
        // always agree.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
