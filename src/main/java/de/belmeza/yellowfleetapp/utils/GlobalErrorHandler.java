package de.belmeza.yellowfleetapp.utils;

import android.app.Activity;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.logger.Logger;

import java.lang.ref.WeakReference;

/**
 * Default handler of uncaught exceptions, set by the main screen: logs the exception, sends a crash
 * report to the portal and then hands the exception on to the handler that was in place before
 * (the system's, which ends the process).
 */
public class GlobalErrorHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "GlobalErrorHandler";

    private final WeakReference<Activity>         mActivity;
    private final Thread.UncaughtExceptionHandler mPrevious;

    public GlobalErrorHandler(final Activity activity)
    {
        mActivity = new WeakReference<>(activity);

        // The main screen sets a new handler on each creation; chain to the first non-app handler
        // only, so a crash is reported once.
        final Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        mPrevious = (current instanceof GlobalErrorHandler) ? ((GlobalErrorHandler) current).mPrevious : current;
    }

    @Override
    public void uncaughtException(@NonNull final Thread thread, @NonNull final Throwable error)
    {
        try
        {
            final Activity activity = mActivity.get();
            Logger.get().a(TAG, "uncaughtException() in thread '" + thread.getName() + "'"
                                + (activity != null ? " of " + activity.getClass().getSimpleName() : ""), error);
            YFErrorHandler.handleCriticalError(error, YFErrorNumbers.GENERAL_WITHOUT_DESCRIPTION);
        }
        catch (final Throwable ignored)
        {
            // Reporting must not hide the original crash.
        }

        if (mPrevious != null)
            mPrevious.uncaughtException(thread, error);
    }
}
