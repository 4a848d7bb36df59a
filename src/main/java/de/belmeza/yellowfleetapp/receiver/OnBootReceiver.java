/*
 * After the boot broadcast, schedules OnServiceStartReceiver through the app's Alarm helper to run
 * 15 seconds later. Any failure while scheduling is logged and swallowed.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.belmeza.yellowfleetapp.core.utils.Alarm;

public class OnBootReceiver extends BroadcastReceiver
{
	// -----------------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Log.d("OnBootReceiver", "onReceive()");
    	
    	// A null intent, a null action or any action other than ACTION_BOOT_COMPLETED schedules
    	// nothing.
    	if (intent == null || intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
    		return;

    	try
    	{
            // OnServiceStartReceiver uses the same Alarm arguments and request code 10 when it
            // reschedules itself after a failed init.
            new Alarm(1, "OnServiceStartReceiver")
                 .setRequestCode(10)
                 .setIntent(new Intent(context, OnServiceStartReceiver.class))
                 .alarm(System.currentTimeMillis() + 15000L);
        }
    	catch (Exception e)
    	{
    		// The exception is logged and not rethrown, so the broadcast still returns normally.
    		Log.wtf("OnBootReceiver", "onReceive()", e);
    	}
    }
}
