/*
 * Reads one preference value requested by the portal and sends it back as PNA 49 with the key and
 * a compressed JSON object holding the type code and the value. onEventProcessing stores the
 * requested key in mKey before reading it through getValueByKey. This lets onPnaError, which
 * replies PNA 49 with status 1, that key and the error message, name the key that failed. A key of
 * the form file#key addresses a named preferences file instead of the default one.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.Context;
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class PNA_49_GetPreferenceValue extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
	private static final String TAG = "PNA_49_GetPreferenceValue";

	/**
	 * Shared by onEventProcessing and onPnaError on the same instance; it is reset to "" at the
	 * start of each event, so a failure before field 5 is read reports an empty key rather than
	 * the previous one.
	 */
	private String mKey = "";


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

		mKey = "";

		String[] values = Helper.getValues(eventData);
		Helper.testValueCount("PNA_49_GetPreferenceValue", 49, values, 7);
		mKey = values[5];

		String result = getValueByKey(mKey);

		PNAProcessor.number(49).addValues(0, mKey, result).handle();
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
		Logger.get().a(TAG, "processPna_GetPreferenceValue()", it);
		PNAProcessor.number(49).addValues(1, mKey, it.getMessage()).handle();
		return true;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Liest einen Preference Wert mit vorgegebenen Schlüssel aus und liefert diesen
	 * komprimiert und Base 64 codiert zurück
	 *
	 * @param key Schlüssel zu welchem der Wert gesucht werden soll
	 * @return komprimierter und Base 64 codierter Wert mit Typ
	 * @throws Exception wenn der Schlüssel nicht gefunden wurde
	 */
	private static String getValueByKey(String key) throws Exception
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

		// Exactly one "#" selects a named preferences file: "settings#lang" reads key "lang" from
		// file "settings". With no "#" or with several, such as "a#b#c", the default preferences
		// are searched for the whole string.
		if (key.split("#").length == 2)
		{
			prefs = YellowFleetApp.getAppContext().getSharedPreferences(key.split("#")[0], Context.MODE_PRIVATE);
			key = key.split("#")[1];
		}

		Map<String, ?> prefsMap = prefs.getAll();
		Set<String> alleKeys = prefsMap.keySet();

		JSONObject jsonKey = new JSONObject();

		// A missing key throws out of onEventProcessing, so no status-0 reply is sent for it.
		if (prefsMap.get(key) == null)
		{
			throw new Exception("Preference key \"" + key + "\" not found.");
		}

		for (String curKey : alleKeys)
		{
			if (!curKey.equals(key))
				continue;

			// Same type codes as PNA 48; booleans are sent as 1 or 0 rather than as JSON true or
			// false.
			if (prefsMap.get(curKey) instanceof Boolean)
			{
				jsonKey.put("type", 0);
				jsonKey.put("value", prefs.getBoolean(curKey, false) ? 1 : 0);
			}
			else if (prefsMap.get(curKey) instanceof Float)
			{
				jsonKey.put("type", 1);
				// Going through the float's string form keeps its short decimal text: 0.1f becomes
				// 0.1, whereas widening it directly to double would give 0.10000000149011612.
				jsonKey.put("value", Double.valueOf("" + prefs.getFloat(curKey, 0.0f)));
			}
			else if (prefsMap.get(curKey) instanceof Integer)
			{
				jsonKey.put("type", 2);
				jsonKey.put("value", prefs.getInt(curKey, 0));
			}
			else if (prefsMap.get(curKey) instanceof Long)
			{
				jsonKey.put("type", 3);
				jsonKey.put("value", Long.valueOf("" + prefs.getLong(curKey, 0L)));
			}
			else if (prefsMap.get(curKey) instanceof String)
			{
				jsonKey.put("type", 4);
				jsonKey.put("value", prefs.getString(curKey, ""));
			}
			else if (prefsMap.get(curKey) instanceof Set)
			{
				jsonKey.put("type", 5);
				jsonKey.put("value", prefs.getStringSet(curKey, new HashSet<String>()));
			}
			else
			{
				// Values of any other class get type -1 and no "value" entry.
				jsonKey.put("type", -1);
			}

		}

		// Example: an Integer 5 under "count" yields {"type":2,"value":5}, which is then
		// gzip-compressed and Base64-encoded; the key itself is not in this object and travels in
		// its own PNA field.
		byte[] gzipBytes = GzipUtils.compress(jsonKey.toString().getBytes());
		return Base64YF.encode(gzipBytes, 0, gzipBytes.length);
	}
}
