/*
 * Keeps a rolling log of connection snapshots in the default shared preferences as a string set of
 * JSON objects under pref_connection_log. log builds a snapshot from the current device state,
 * adds it, sorts newest first and keeps at most CONNECTION_LOG_ITEMS entries. getLog reads the set
 * back, sorts it again because a set keeps no order, and parses each entry. getLogContent renders
 * those entries as plain text, and saveToDiskT writes that text to a timestamped file on a
 * background thread.
 */
package de.belmeza.yellowfleetapp.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionLog
{
	private static final String TAG = "ConnectionLog";
	private static final int    CONNECTION_LOG_ITEMS = 20;

	private String mBatteryState;
	private String mConnection;
	private String mMessage;
	private String mTimestamp;
	private int    mConnectionFails;

	/**
	 * Orders JSON entries by timestamp, newest first; numeric timestamps are converted to log
	 * strings so both forms compare as strings, and an entry that fails to parse compares equal to
	 * the other.
	 */
	private static final Comparator<String> sLogComparator = new Comparator<String>() {
		private String getTimestamp(JSONObject j)
		{
			if( j.opt("timestamp") instanceof Long )
			{
				return DateTimeUtils.toLogString(j.optLong("timestamp", 0));
			}
			// Entries without a timestamp get a placeholder string.
			return j.optString("timestamp", "----.--.-- --:--:--");
		}

		@Override
		public int compare(final String e1, final String e2)
		{
			try
			{
				final JSONObject j1 = new JSONObject(e1);
				final JSONObject j2 = new JSONObject(e2);

				// descending
				return -getTimestamp(j1).compareTo(getTimestamp(j2));
			}
			catch( Exception ex )
			{
				Logger.get().a(TAG, "compare()", ex);
			}
			return 0;
		}
	};

	//------------------------------------------------------------------------------------------------------------------
	// ConnectionLog

	public ConnectionLog(final Context context, final int connectionFails, final String message)
	{
		mTimestamp = DateTimeUtils.toLogString(System.currentTimeMillis());
		mConnectionFails = connectionFails;
		mBatteryState = DeviceUtils.getBatteryState(context);
		mMessage = message;

		//--------------------------------------------------------------------------------------------------------------

		mConnection = "";

		// Network details are only gathered for TCP/IP connections; for other types the connection
		// text stays empty.
		if( ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP )
		{
			try
			{
				final NetworkInfo activeNetwork = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

				if( null != activeNetwork )
				{
					// Example: a MOBILE network with subtype LTE in state CONNECTED gives "MOBILE
					// (LTE) CONNECTED "; with an empty subtype the bracket part is dropped. Each
					// part ends in a space so the flags below append cleanly.
					mConnection = activeNetwork.getTypeName() +
					              (activeNetwork.getSubtypeName().isEmpty() ? "" : " (" + activeNetwork.getSubtypeName() + ")") +
					              " ";
					mConnection += activeNetwork.getDetailedState().toString() + " ";
				}

				if( DeviceUtils.airplainModeOn(context) )
				{
					mConnection += "airplanemode ";
				}

				if( !DeviceUtils.mobileDataOn(context) )
				{
					mConnection += "no mobile data ";
				}
			}
			catch( Exception ex )
			{
				// On failure the connection text keeps whatever was built before the exception.
				Logger.get().e(TAG, "ConnectionLog()", ex);
			}
		}
	}

	public ConnectionLog(String logEntryJSON)
	{
		try
		{
			final JSONObject jsonObject = new JSONObject(logEntryJSON);

			// Accepts both numeric and string timestamps, matching the comparator.
			if( jsonObject.opt("timestamp") instanceof Long )
			{
				mTimestamp = DateTimeUtils.toLogString(jsonObject.optLong("timestamp", 0));
			}
			else
			{
				mTimestamp = jsonObject.optString("timestamp", "----.--.-- --:--:--");
			}
			mConnectionFails = jsonObject.getInt("connectionFails");
			mBatteryState = jsonObject.getString("batteryState");
			mConnection = jsonObject.getString("connection");
			mMessage = jsonObject.getString("message");
		}
		catch( JSONException je )
		{
			// Fields read before the failing key keep their values and later ones stay null or 0,
			// so a damaged entry still yields an object.
			Logger.get().e(TAG, "ConnectionLog()", je);
		}
	}

	@Override
	public String toString()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("timestamp", mTimestamp);
			json.put("connectionFails", mConnectionFails);
			json.put("batteryState", mBatteryState);
			json.put("connection", mConnection);
			json.put("message", mMessage);

			return json.toString();
		}
		catch( Exception ex )
		{
			// ignore
		}
		// Callers get null if building the JSON fails.
		return null;
	}

	//------------------------------------------------------------------------------------------------------------------

	public static ArrayList<ConnectionLog> getLog(Context context)
	{
		final ArrayList<ConnectionLog> logList = new ArrayList<>();

		try
		{
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Copied into a list because the set returned by getStringSet must not be modified and
			// cannot be sorted in place.
			List<String>            logs              = new ArrayList<>(sharedPreferences.getStringSet("pref_connection_log", new HashSet<>()));

			Collections.sort(logs, sLogComparator);
			for( final String logEntry : logs )
			{
				logList.add(new ConnectionLog(logEntry));
			}
		}
		catch( Exception ex )
		{
			Logger.get().e(TAG, "getLog()", ex);
		}
		// Errors are logged and produce a partial or empty list instead of an exception.
		return logList;
	}

	public static String getLogContent(Context context)
	{
		StringBuilder stringBuilder = new StringBuilder();

		for( final ConnectionLog log : getLog(context) )
		{
			try
			{
				stringBuilder.append("timestamp: "          + log.mTimestamp + "\n");
				stringBuilder.append("countConnectionFails: " + log.mConnectionFails + "\n");
				stringBuilder.append("batteryState: "       + log.mBatteryState + "\n");
				stringBuilder.append("connection: "         + log.mConnection + "\n");
				stringBuilder.append("message: "            + log.mMessage + "\n");
				stringBuilder.append("\n");
			}
			catch( Exception ex )
			{
				Logger.get().a(TAG, "getLogContent()", ex);
			}
		}
		return stringBuilder.toString();
	}

	public static void log(final Context context, final SharedPreferences sharedPreferences, final int connectionFails, final String message)
	{
		if( Logger.get().isEnabled() )
		{
			Logger.get().d(TAG, "log()");
		}

		try
		{
			Set<String> pStrings = sharedPreferences.getStringSet("pref_connection_log", new HashSet<>());
			// Copy before adding, for the same reason as in getLog.
			List<String> strings = new ArrayList<>(pStrings);
			strings.add(new ConnectionLog(context, connectionFails, message).toString());

			Collections.sort(strings, sLogComparator);
			// Keeps the first CONNECTION_LOG_ITEMS after the descending sort, i.e. the newest;
			// example: 20 stored plus one new gives 21, and subList(0, 20) drops the oldest.
			final List<String> log = strings.size() > CONNECTION_LOG_ITEMS ? strings.subList(0, CONNECTION_LOG_ITEMS) : strings;

			// A new set is stored because subList is only a view; identical JSON strings collapse
			// into one entry.
			sharedPreferences.edit().putStringSet("pref_connection_log", new HashSet<>(log)).apply();
		}
		catch( Exception ex )
		{
			Logger.get().a(TAG, "log()", ex);
		}
	}

	public static void saveToDiskT(final Context context, final String dir)
	{
		if( Logger.get().isEnabled() )
		{
			Logger.get().d(TAG, "saveToDiskT()");
		}

		// The text is built on the calling thread before the worker starts; the worker only writes
		// it.
		final String content = getLogContent(context);

		AppUtils.runOnThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					File folder = new File(dir);
					StorageUtils.mkdir(folder);

					// dir is joined directly to the file name, so it must end with a path
					// separator.
					File logFile = new File(dir + "connectionlog_" + DateTimeUtils.toProtocolDateTimeString(System.currentTimeMillis()) + ".txt");
					StorageUtils.writeFile(logFile, content.getBytes());

					if( 0 != R.string.save_connection_log )
					{
						AppUtils.toast(R.string.save_connection_log, false);
					}
				}
				catch( Exception ex )
				{
					Logger.get().a(TAG, "saveToDiskT()", ex);
					if( 0 != R.string.save_connection_log_error )
					{
						AppUtils.toast(R.string.save_connection_log_error, false);
					}
				}
			}
		});
	}
}
