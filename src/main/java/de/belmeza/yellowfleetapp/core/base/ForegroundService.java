package de.belmeza.yellowfleetapp.core.base;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Extends the usual Service class by the necessary code snippet for running as a foreground service.
 */
public abstract class ForegroundService extends Service
{
    protected static final String TAG = "ForegroundService";

    // ============================================================================================
    // Lifecycle
    // ============================================================================================


    @Override
    public void onCreate()
    {
        super.onCreate();

        if (canStartForeground())
        {
            try
            {
                startForeground((int) getNotificationId(), getNotification());
            }
            catch (Exception e)
            {
                // The subclass name identifies which service failed. The exception is appended to
                // the message text.
                Logger.get().e(TAG, "onCreate(" + getClass().getSimpleName() + ")" + e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (canStartForeground())
        {
            try
            {
                // Repeated for every start request, not only on creation. The default restart mode
                // from Service is returned unchanged.
                startForeground((int) getNotificationId(), getNotification());
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "onStartCommand(" + getClass().getSimpleName() + ")" + e);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        if (canStartForeground())
        {
            try
            {
                // STOP_FOREGROUND_REMOVE needs API 24, which the API 26 check above guarantees.
                stopForeground(STOP_FOREGROUND_REMOVE);
                Notifications.get().cleanup(getNotificationId());
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "onDestroy(" + getClass().getSimpleName() + ")" + e);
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
        // Overriding this also decides whether onDestroy() stops foreground mode.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
