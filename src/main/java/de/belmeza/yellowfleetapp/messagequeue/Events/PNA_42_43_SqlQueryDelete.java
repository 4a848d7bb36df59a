/*
 * Serves two remote portal commands against the app's local SQLite databases: number 42 runs a
 * query and returns the rows, and number 43 deletes rows and returns the count. onEventProcessing
 * splits the payload with Helper.getValues and dispatches on field 4. Both paths pick the database
 * through getRightDB from field 5 and translate a table alias with getTableNameFromAlias before
 * calling SQLiteDatabase. Every answer, including errors, goes back as a PNA 18 message built with
 * PNAProcessor and sent by handle(), and onPnaError reports failures of sent PNAs the same way.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.Converter;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

public class PNA_42_43_SqlQueryDelete extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
	private static final String TAG = "PNA_42_QuerySql";


	////////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Dispatcher fuer die PNA-Nachrichten 42 und 43,
	 * werfen des Events
	 *
	 * @param eventName Art des Events
	 * @param eventData payload
	 */
	@Override
	public Void onEventProcessing(final Graph.Completer<?> completer, final String eventName, final Object eventData) throws Throwable
	{
		Logger.get().d(TAG, "onEventProcessing()");

		// Parse the string into PNA string array
		String values[] = Helper.getValues(eventData);

		// Field 4 carries the PNA number; a non-numeric value throws NumberFormatException from
		// parseInt, and any number other than 42 or 43 falls through without an answer.
		switch (Integer.parseInt(values[4]))
		{
			case 42 -> processPna_QuerySql(values);
			case 43 -> processPna_DeleteSql(values);


		}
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
	public boolean onPnaError(final int pnaNumber, final Throwable it)
	{
		// Prefixing "0" turns a number like 42 into "PNA 042", which matches the text the handlers
		// below use.
		PNAProcessor.number(18).addValues(
				PNAProcessor.PNA18Type.SYS_LOG.toPna(),
				"PNA 0" + pnaNumber + " Antwort: " + "Exception - " + it.getMessage())
				.handle();
		return true;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// private methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * PNA42: QuerySql - Daten der Datenbank abfragen
	 *
	 * @param pnaValues geparste PNA Daten
	 */
	private static void processPna_QuerySql(final String[] pnaValues) throws Exception
	{
		Logger.get().d(TAG, "processPna_QuerySql()");

		final int expectedCount = 11;

		// Query payload layout: 5 database alias, 6 column list, 7 table alias, 8 where clause, 9
		// where arguments; the count check runs before any of these indexes is read.
		Helper.testValueCount(TAG, 42, pnaValues, expectedCount);

		String[] columns;
		String result;

		SQLiteDatabase db = getRightDB(pnaValues[5]);
		// Only aliases "1", "3" and "4" resolve to a database; this path answers with an
		// ERROR-type PNA 18, while the delete path uses SYS_LOG for the same case.
		if (db == null)
		{
			PNAProcessor.number(18).addValues(
					PNAProcessor.PNA18Type.ERROR.toPna(),
					"PNA 042 Antwort: " + " Datenbank existiert nicht")
					.handle();
			return;
		}

		// splitten der Column-Liste
		columns = pnaValues[6].isEmpty() ? null : pnaValues[6].trim().split(",");

		// DB-Query
		try (Cursor cursor = db.query(getTableNameFromAlias(pnaValues[7]), columns, pnaValues[8].isEmpty() ? null : pnaValues[8],
				pnaValues[9].isEmpty() ? null : pnaValues[9].trim().split(","), null, null, null
				, null))
		{
			// The cursor is read completely into text, gzip-compressed and Base64-encoded inside
			// the try block, so it is already closed before the size checks below.
			result = Base64YF.encode(GzipUtils.compress(Converter.cursorToString(cursor).getBytes()));
		}

		// Check if answer is too big for PNA
		if (result.length() > 30000)
		{
			PNAProcessor.number(18).addValues(
					PNAProcessor.PNA18Type.SYS_LOG.toPna(),
					"PNA 042 Antwort: " + " Antwort der Datenbank Abfrage ist zu gro\u00DF")
					.handle();
			return;
		}

		int maxPNASize = 800;
		// Example: a 2000-character result gives 2000 / 800 + 1 = 3 parts, covering characters
		// 0–800, 800–1600 and 1600–2000.
		int parts = (result.length() / maxPNASize) + 1;

		String part;

		for (int i = 0; i < parts; i++)
		{
			// Only multi-part answers get a " Teil i von n " marker so the receiver can put the
			// pieces back in order.
			if (parts > 1)
			{
				// Counter added
				part = " Teil " + (i + 1) + " von " + (parts) + " ";
			}
			else
			{
				part = "";
			}

			// The last part takes the rest of the string with the one-argument substring, because
			// it may be shorter than 800 characters.
			if (i + 1 == parts)
			{
				PNAProcessor.number(18).addValues(
						PNAProcessor.PNA18Type.SYS_LOG.toPna(),
						"PNA 042 Antwort: " + part + result.substring(i * maxPNASize))
						.handle();
			}
			else
			{
				PNAProcessor.number(18).addValues(
						PNAProcessor.PNA18Type.SYS_LOG.toPna(),
						"PNA 042 Antwort: " + part + result.substring(i * maxPNASize, (i + 1) * maxPNASize))
						.handle();
			}
		}
	}


	/**
	 * PNA43: DeleteSql - Daten der Datenbank loeschen
	 *
	 * @param pnaValues geparste PNA Daten
	 */
	private static void processPna_DeleteSql(final String[] pnaValues)
	{
		Logger.get().d(TAG, "processPna_DeleteSql()");

		final int expectedCount = 10;
		int count;

		// Unlike the query path, every exception here, including a wrong value count, is caught
		// and reported as a PNA 18 log text instead of propagating.
		try
		{
			Helper.testValueCount(TAG, 43, pnaValues, expectedCount);
			SQLiteDatabase db = getRightDB(pnaValues[5]);

			if (db == null)
			{
				PNAProcessor.number(18).addValues(
						PNAProcessor.PNA18Type.SYS_LOG.toPna(),
						"PNA 043 Antwort: " + " Datenbank existiert nicht")
						.handle();
				return;
			}

			// DB-Delete
			count = db.delete(getTableNameFromAlias(pnaValues[6]), pnaValues[7].isEmpty() ? null : pnaValues[7],
					pnaValues[8].isEmpty() ? null : pnaValues[8].trim().split(","));

			PNAProcessor.number(18).addValues(
					PNAProcessor.PNA18Type.SYS_LOG.toPna(),
					"PNA 043 Antwort: " + count + " Eintraege geloescht!")
					.handle();
		}
		catch (Exception e)
		{
			PNAProcessor.number(18).addValues(
					PNAProcessor.PNA18Type.SYS_LOG.toPna(),
					"PNA 043 Antwort: " + "Exception - " + e.getMessage())
					.handle();
			return;
		}
	}


	/**
	 * Ermittelt die zu benutzende Datenbank über einen entsprechenden Alias
	 *
	 * @param alias Alias
	 * @return Datenbank
	 */
	private static SQLiteDatabase getRightDB(final String alias)
	{
		// Maps the alias to one of three database helpers, each reached through its own singleton
		// accessor with the application context; any other alias, including "2", returns null so
		// the callers report that the database does not exist.
		return switch (alias)
		{
			case "1" ->
					DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
			case "3" ->
					de.belmeza.yellowfleetapp.digiFolder.database.DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
			case "4" ->
					de.belmeza.yellowfleetapp.drivingtimeprotocol.database.DatabaseHelper.get(YellowFleetApp.getAppContext()).getWritableDatabase();
			default ->
					null;
		};
	}


	/**
	 * Ermittelt den zu benutzenden Tabellennamen über einen entsprechenden Alias
	 *
	 * @param alias Alias
	 * @return Tabellenname
	 */
	private static String getTableNameFromAlias(final String alias)
	{
		// Unknown aliases pass through unchanged, so a real table name can be sent directly; for
		// example "5" becomes "activities" while "mytable" stays "mytable".
		return switch (alias)
		{
			case "1" -> "drivingtime_booking";
			case "2" -> "drivingtime_protocol_check";
			case "33" -> "worktime";
			case "3" -> "notes";
			case "4" -> "notes_categories";
			case "5" -> "activities";
			case "6" -> "history";
			case "22" -> "logbook";
			case "7" -> "project_activities";
			case "8" -> "project_persons";
			case "9" -> "projects";
			case "11" -> "customdialogqueue";
			case "10" -> "customdialog";
			case "14" -> "drivers";
			case "20" -> "inventory";
			case "25" -> "messagetemplate";
			case "24" -> "messagequeue";
			case "12" -> "destination";
			case "15" -> "errorblacklist";
			case "16" -> "event_keys";
			case "17" -> "fuelcard";
			case "19" -> "inputhistory";
			case "27" -> "orderstatus";
			case "13" -> "download";
			case "30" -> "shipment";
			case "31" -> "tour";
			case "32" -> "update";
			case "34" -> "pnatoyfqueue";
			default -> alias;
		};
	}
}
