/*
 * Lists every key in the app's default shared preferences together with a numeric type code and
 * returns that list to the portal. onEventProcessing sends PNA 48 with status 0 and the string
 * built by getAll; onPnaError logs the failure and sends PNA 48 with status 1 and the error
 * message. getAll builds the list as a JSON array, then gzip-compresses it and Base64-encodes it.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PNA_48_GetPreferenceKeys extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
	private static final String TAG = "PNA_48_GetPreferenceKeys";


	////////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Werfen des Events
	 *
	 * @param eventName Art des Events
	 * @param eventData payload
	 */
	@Override
	public Void onEventProcessing(final Graph.Completer<?> completer, final String eventName, final Object eventData) throws Throwable
	{
		Logger.get().d(TAG, "onEventProcessing()");

		PNAProcessor.number(48).addValues(0, getAll()).handle();
		return null;
	}


	/**
	 * Fehlerhandler fuer gesendete PNAs
	 * Das TRUE zeigt an, dass die Behandlung abgeschlossen ist
	 *
	 * @param pnaNumber Nummer des fehlgeschlagenen PNAs
	 * @param it   Zusatzinfos ueber den Fehler
	 * @return immer true
	 */
	@Override
	public boolean onPnaError(final int pnaNumber, final Throwable it) throws Throwable
	{
		Logger.get().a(TAG, "processPna_GetPreferenceKeys()", it);
		PNAProcessor.number(48).addValues(1, it.getMessage()).handle();
		return true;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Liest alle Preference Schlüssel und deren Typen komprimiert aus und liefert sie zurück
	 *
	 * @return Komprimierte Liste der Preference Schlüssel und deren Typen
	 * @throws IOException
	 * @throws JSONException
	 */
	private static String getAll() throws IOException, JSONException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
		// Only the key names and the runtime class of each value are used; the values themselves
		// are never put into the answer.
		Map<String, ?> prefsMap = prefs.getAll();
		Set<String> alleKeys = prefsMap.keySet();

		JSONObject jsonKey;
		JSONArray jsonAllKeys = new JSONArray();
		for (String key : alleKeys)
		{
			jsonKey = new JSONObject();
			jsonKey.put("key", key);

			// Type codes: 0 Boolean, 1 Float, 2 Integer, 3 Long, 4 String, 5 Set, -1 anything
			// else; PNA 49 uses the same codes, so both lists must change together.
			if (prefsMap.get(key) instanceof Boolean)
			{
				jsonKey.put("type", 0);
			}
			else if (prefsMap.get(key) instanceof Float)
			{
				jsonKey.put("type", 1);
			}
			else if (prefsMap.get(key) instanceof Integer)
			{
				jsonKey.put("type", 2);
			}
			else if (prefsMap.get(key) instanceof Long)
			{
				jsonKey.put("type", 3);
			}
			else if (prefsMap.get(key) instanceof String)
			{
				jsonKey.put("type", 4);
			}
			else if (prefsMap.get(key) instanceof Set)
			{
				jsonKey.put("type", 5);
			}
			else
			{
				jsonKey.put("type", -1);

			}

			// Example: a Boolean key "sound" adds {"key":"sound","type":0}; with no preferences
			// the array stays empty and "[]" is still compressed and sent.
			jsonAllKeys.put(jsonKey);
		}

		// The JSON text becomes bytes in the platform default charset, is gzip-compressed, and the
		// whole compressed array is Base64-encoded.
		byte[] gzipBytes = GzipUtils.compress(jsonAllKeys.toString().getBytes());
		return Base64YF.encode(gzipBytes, 0, gzipBytes.length);
	}
}
