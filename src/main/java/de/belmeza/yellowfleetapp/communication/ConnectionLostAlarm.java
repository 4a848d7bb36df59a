/*
 * Tracks how long connection attempts keep failing while no app screen is in the foreground, and
 * after a minute raises a red emergency notification once per outage. gConnectionLostState moves
 * from IDLE to SHOWING when the notification is shown, back to IDLE in onConnectionLostCompleted,
 * and to DISABLED when the dismiss action reaches DismissEmergency. From DISABLED no further
 * notification is raised, since both transitions out of it require IDLE or SHOWING. crashEmulation
 * is a debug switch, driven by a preference, that makes a caller throw once and then report the
 * emulated state.
 */
package de.belmeza.yellowfleetapp.communication;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.exceptions.ImeiChangedException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.notification.MultiTargetNotify;
import de.belmeza.yellowfleetapp.ui.HomeActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionLostAlarm
{
	private static final String  TAG                  = "TunnelCommunication-ConnectionLost";
	private static final long    MAX_DURATION_TO_RE_LAUNCH = TimeUnit.MINUTES.toMillis(1);
	/**
	 * Holds a ConnectionLostState ordinal; compare-and-set lets only one caller make each
	 * transition.
	 */
	private static final AtomicInteger gConnectionLostState = new AtomicInteger(ConnectionLostState.IDLE.ordinal());
	/**
	 * 0 means the preference is unread or off, 1 means emulation is armed, 2 means it was
	 * consumed.
	 */
	private static       int     gCrashEmulator       = 0;
	/**
	 * Start time of the current wait without a visible GUI, or 0 when no wait is running.
	 */
	private static       long    gFailedConnectionsStart = 0L;

	enum ConnectionLostState { IDLE, SHOWING, DISABLED }

	//------------------------------------------------------------------------------------------------------------------

	public static class DismissEmergency extends BroadcastReceiver
	{
		private static final String ACTION_DISMISS = "de.belmeza.communication.lost.dismiss";

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if( intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_DISMISS) )
			{
				Logger.get().d(TAG, "notifyTunnelEmergency(): DismissEmergency -> disabled");
				gConnectionLostState.set(ConnectionLostState.DISABLED.ordinal());
			}
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Connection lost handling

	public static void onConnectionLostCompleted(final Context context)
	{
		// Clears the wait so the next outage starts a fresh one-minute window; the notification is
		// removed only if it is currently showing.
		gFailedConnectionsStart = 0L;

		if( gConnectionLostState.compareAndSet(ConnectionLostState.SHOWING.ordinal(), ConnectionLostState.IDLE.ordinal()) )
		{
			Logger.get().d(TAG, "onConnectionLostCompleted(): app opened");

			MultiTargetNotify.instance().remove(context, R.string.connection_lost_emergency_title);
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// GUI/notification

	private static PendingIntent createLauncher(final Context context)
	{
		// Opens HomeActivity in a new, cleared task; the dismiss intent below targets
		// DismissEmergency instead.
		return PendingIntent.getActivity(context, 0,
		                                 Intent.makeMainActivity(new ComponentName(context, HomeActivity.class))
		                                       .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
		                                       .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		                                       .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK),
		                                 PendingIntent.FLAG_IMMUTABLE);
	}

	private static PendingIntent createDismiss(final Context context)
	{
		return PendingIntent.getBroadcast(context, 0,
		                                  new Intent(context, DismissEmergency.class).setAction(DismissEmergency.ACTION_DISMISS),
		                                  PendingIntent.FLAG_IMMUTABLE);
	}

	private static void notifyTunnelEmergency()
	{
		Logger.get().i(TAG, "notifyTunnelEmergency(): show notification");

		final Context appContext = YellowFleetApp.getAppContext();

		MultiTargetNotify.instance().show(appContext,
		                                  MultiTargetNotify.NotifyTheme.ACTIONED,
		                                  R.string.connection_lost_emergency_title,
		                                  R.string.connection_lost_emergency_title,
		                                  R.string.connection_lost_emergency_small_text,
		                                  R.string.connection_lost_emergency_big_text,
		                                  createLauncher(appContext),
		                                  createDismiss(appContext),
		                                  R.drawable.ic_launcher_notification,
		                                  0,
		                                  true,
		                                  Color.RED,
		                                  false);
	}

	static void checkGuiActivation(Throwable exception)
	{
		if( exception instanceof ImeiChangedException )
		{
			Logger.get().i(TAG, "checkGuiActivation(): missing IMEI -> re-launch app");

			// Pauses five seconds before restarting, and resets the wait timer so a fresh window
			// starts afterwards.
			try { Thread.sleep(5000L); } catch( Throwable ig ) { }

			gFailedConnectionsStart = 0L;
			AppUtils.restart(null, 500);
		}
		else if( AppUtils.ForegroundDetector.instance().isInForeground() )
		{
			Logger.get().i(TAG, "checkGuiActivation(): GUI exists");
			gFailedConnectionsStart = 0L;
		}
		else if( 0L == gFailedConnectionsStart )
		{
			Logger.get().i(TAG, "checkGuiActivation(): GUI missing -> start waiting...");
			gFailedConnectionsStart = System.currentTimeMillis();
		}
		else if( System.currentTimeMillis() - gFailedConnectionsStart >= MAX_DURATION_TO_RE_LAUNCH )
		{
			// calls only once per drop out
			if( gConnectionLostState.compareAndSet(ConnectionLostState.IDLE.ordinal(), ConnectionLostState.SHOWING.ordinal()) )
			{
				gFailedConnectionsStart = 0L;
				// Resets the emulation counter so crashEmulation reads the preference again on its
				// next call.
				gCrashEmulator = 0;

				notifyTunnelEmergency();
				return;
			}

			gFailedConnectionsStart = System.currentTimeMillis();
		}
	}

	//------------------------------------------------------------------------------------------------------------------

	static boolean crashEmulation(boolean decrement)
	{
		SharedPreferences sharedPreferences = null;
		// While the counter is 0 the preference is read on every call, so switching it on takes
		// effect at the next call.
		if( gCrashEmulator == 0 )
		{
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
			gCrashEmulator = sharedPreferences.getBoolean("pref_debug_crash_emulation", false) ? 1 : 0;
		}

		if( gCrashEmulator > 0 )
		{
			// Example: with the preference on, crashEmulation(false) throws; crashEmulation(true)
			// clears the preference, sets the counter to 2 and returns true, and later calls keep
			// returning true without rereading it.
			if( decrement && gCrashEmulator == 1 )
			{
				if( sharedPreferences == null )
				{
					sharedPreferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
				}

				sharedPreferences.edit().putBoolean("pref_debug_crash_emulation", false).apply();
				gCrashEmulator = 2;
			}
			else if( gCrashEmulator == 1 )
			{
				throw new IllegalStateException("Non-connectivity crash emulation");
			}
		}
		return gCrashEmulator > 0;
	}
}
