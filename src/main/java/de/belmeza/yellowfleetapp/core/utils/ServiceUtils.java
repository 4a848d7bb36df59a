/*
 * Starts services with the matching API: on Android 8 and later, intents whose explicit target
 * class extends ForegroundService or ForegroundIntentService go through startForegroundService,
 * all others through startService. The check loads the target class by name through reflection.
 * Any failure of the start is logged and yields null instead of an exception. isDevMode merely
 * exposes the Development flag.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.app.Development;
import de.belmeza.yellowfleetapp.core.base.ForegroundIntentService;
import de.belmeza.yellowfleetapp.core.base.ForegroundService;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Helpers for starting the app's services.
 */
public final class ServiceUtils
{
    private static final String TAG = "ServiceUtils";

    private ServiceUtils() { /* static class */ }

    /**
     * Hands the intent to its service. A service built on ForegroundService or
     * ForegroundIntentService puts itself into the foreground when it starts (API 26 and up), so it
     * is started as a foreground service there; every other service is started the plain way.
     * A start the system refuses is logged, not thrown.
     *
     * @param context the calling context
     * @param intent  the intent naming the service and its action
     * @return the component that was started, or null
     */
    public static ComponentName startService(@NonNull Context context, @NonNull Intent intent)
    {
        try
        {
            // startForegroundService exists only from API 26, so the version check also guards the
            // call itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isForeground(intent))
                return context.startForegroundService(intent);

            return context.startService(intent);
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "startService(" + intent + ")", e);
        }
        return null;
    }

    /**
     * @return true when the app runs in development mode
     */
    public static boolean isDevMode()
    {
        return Development.DEVELOP;
    }

    private static boolean isForeground(@NonNull Intent intent)
    {
        final ComponentName component = intent.getComponent();
        // Implicit intents have no component and are started the plain way.
        if (component == null)
            return false;

        try
        {
            // An unknown class name counts as not foreground rather than failing the start.
            final Class<?> service = Class.forName(component.getClassName());
            return ForegroundService.class.isAssignableFrom(service) || ForegroundIntentService.class.isAssignableFrom(service);
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }
}
