/*
 * Serves as a base for helpers that resolve string resources and send or receive broadcasts inside
 * the app process through LocalBroadcastManager. The context and the manager are looked up again
 * on each call instead of being stored, so subclasses need no setup. String lookups and sending
 * log any failure and return a fallback value instead of throwing.
 */
package de.belmeza.yellowfleetapp.core.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

public abstract class LocalBroadcaster
{

    private static final String TAG = "LocalBroadcaster";

    protected Context getContext()
    {
        return YellowFleetApp.getAppContext();
    }

    /**
     * Resource id 0 means no resource and returns "" without a lookup; a failing lookup also
     * returns "" after logging.
     */
    protected String getString(int id)
    {
        if (id != 0)
        {
            try
            {
                return getContext().getString(id);
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "getString()", e);
            }
        }

        return "";
    }

    /**
     * The quantity selects the plural form, so quantity 1 and quantity 5 can yield different
     * strings.
     */
    protected String getQuantityString(int id, int quantity)
    {
        if (id != 0)
        {
            try
            {
                return getContext().getResources().getQuantityString(id, quantity);
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "getQuantityString()", e);
            }
        }

        return "";
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Only a receiver instance previously passed to registerReceiver is removed.
     */
    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    // ===========================================================================================

    protected boolean sendBroadcast(String action, Bundle extra)
    {
        // A null extra is replaced by an empty Bundle before putExtras is called. The result is
        // LocalBroadcastManager's result, which is true when some receiver matched, or false after
        // any Throwable is logged.
        try
        {
            return LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent(action).putExtras(extra != null ? extra : new Bundle()));
        }
        catch (Throwable t)
        {
            Logger.get().e(TAG, "sendBroadcast()", t);
        }

        return false;
    }

}
