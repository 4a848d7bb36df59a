/*
 * Deletes history entries from the PNA and PNF tables through the app's content resolver. PNA rows
 * are deleted synchronously by module and status, or in the background by workflow portal id. Form
 * deletion has two stages: a producer future collects form ids, then deleteForms removes each
 * form's raw-data directory and its table rows on the chosen executor. makeSQL4Delete and
 * isRunningState read the same RemoveFormWith flags, so the status selection of top-level forms
 * matches the check of their sub-forms.
 */
package de.belmeza.yellowfleetapp.history;

import android.content.ContentResolver;
import android.database.Cursor;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.workflows.database.Tour;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
	private static final String TAG = "History-Utils";

	/**
	 * Deletes only completed rows whose pna_number is one of the module's PNA numbers, e.g. FUEL
	 * yields "status = <complete code> and pna_number IN ( 403 )". Returns true when at least one
	 * row was deleted.
	 */
	public static boolean clearHistoryFromPnaTable(HISTORY_MODULE item) {
		Logger.get().d(TAG, "clearHistoryFromPnaTable()");
		if (item == HISTORY_MODULE.CUSTOM_DIALOGS) /* Formulartable ist seperat */
			return false;

		final String WHERE = String.format(YellowFleetApp.PortalMassageLocale, "%s = %d and %s IN ( %s )",
				"status", MSG_STATE.STATUS_COMPLETE.toDB(),
				"pna_number", item.getPnas());
		ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
		boolean ret = resolver.delete(PnaProvider.URI, WHERE, null) > 0;

		return ret;
	}


	/**
	 * Deletes the workflow history (the PNA rows of HISTORY_MODULE.WORKFLOW) of the given tour,
	 * destination and shipment portal ids, whatever their status: the rows are parsed and those whose
	 * "portalId" is one of portalIds go. allTours are the tours the ids were taken from. Rows that
	 * can't be parsed stay.
	 */
	public static ChainableFuture<Void> clearWorkflowHistoryFromPnaTable(final Set<Long> portalIds, final Map<Long, Tour> allTours) {
		// Runs entirely on the default executor; the query takes every workflow PNA number, and
		// the portal id filter is applied in Java to the value read from each parsed row.
		return ChainableFuture.runAsync(() -> {
			Logger.get().d(TAG, "clearWorkflowHistoryFromPnaTable(" + portalIds.size() + " ids of " + allTours.size() + " tours)");
			if (portalIds.isEmpty())
				return;
			final List<String> rowIds = new ArrayList<>();
			final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
			try (Cursor cursor = resolver.query(PnaProvider.URI, null,
					PnaTable.COLUMN_PNA_NUMBER + " IN ( " + HISTORY_MODULE.WORKFLOW.getPnas() + " )", null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					do {
						final PnaTable pnaTable = PnaTable.getItem(cursor);
						try {
							if (portalIds.contains(ParsePNA.execute(pnaTable.Pna, null).getLong("portalId")))
								rowIds.add(String.valueOf(pnaTable.Id));
						} catch (Exception e) {
							Logger.get().w(TAG, "clearWorkflowHistoryFromPnaTable() - row " + pnaTable.Id + " not readable: " + e);
						}
					} while (cursor.moveToNext());
				}
			}
			// Rows are deleted in one statement after the cursor is closed; with no match no
			// delete is issued.
			if (!rowIds.isEmpty())
				resolver.delete(PnaProvider.URI, "_id IN ( " + String.join(",", rowIds) + " )", null);
		}, DefaultExecutor.instance());
	}

	/**
	 * mustFilter holds RemoveFormWith flags; the ids are collected on one future and deleted by
	 * deleteForms on the default executor.
	 */
	public static ChainableFuture<Void> clearHistoryFromPnfTable(final Set<Object> mustFilter) {
		return deleteForms(ChainableFuture.produceAsync(() -> {
			Logger.get().d(TAG, "clearHistoryFromPnfTable(" + Arrays.toString(mustFilter.toArray()) + ")");
			Set<Long> allPnfIds = new HashSet<>();
			Map<Long, AtomicInteger> frgIds = new HashMap<>();
			List<String> whereArgs = new ArrayList<>();
			String WHERE = makeSQL4Delete(mustFilter, whereArgs);
			ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
			try (Cursor cursor = resolver.query(PnfProvider.URI, null, WHERE,
					whereArgs.toArray(new String[0]), null)) {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							PnfTable pnfTable = PnfTable.getItem(cursor);
							// A form stored in one fragment qualifies at once; a form in n
							// fragments qualifies only when all n of its rows matched, e.g. with
							// FragmentCounter 3 the id is added on the third row and its counter
							// dropped, while a form with only two matching rows is never added.
							if (pnfTable.FragmentCounter == 1) {
								allPnfIds.add(pnfTable.PnfId);
								continue;
							}
							AtomicInteger cnt = frgIds.get(pnfTable.PnfId);
							if (cnt == null) {
								frgIds.put(pnfTable.PnfId, cnt = new AtomicInteger(0));
							}
							if (cnt.incrementAndGet() == pnfTable.FragmentCounter) {
								allPnfIds.add(pnfTable.PnfId);
								frgIds.remove(pnfTable.PnfId);
							}
						} while (cursor.moveToNext());
					}
				}
			}
			/* Jetzt noch alles prüfen auf Running-Forms die als Sub-Forms hängen anhand der
			gefulteren Hauptformen */
			Set<Long> forRemove = new HashSet<>();
			// A top-level form is removed together with all its sub-forms, but if any sub-form is
			// still running under the chosen flags, the form and all its sub-forms are kept.
			for (Long id : allPnfIds) {
				List<PnfTable> subForms = FormUtils.fetchAnySubForms(id, -1, false);

				Iterator<PnfTable> subIter = subForms.iterator();
				boolean mustNoIns = false;
				while (subIter.hasNext()) {
					if (isRunningState(subIter.next().Status, mustFilter)) {
						mustNoIns = true;
						break;
					}
				}

				if (!mustNoIns) { /* kein Running also rein */
					forRemove.add(id);
					for (PnfTable pnfTable : subForms) {
						forRemove.add(pnfTable.PnfId);
					}
				}
			}
			return forRemove;
		}), false);
	}

	/**
	 * portalIds is a comma-separated id list placed verbatim into an IN clause; an empty string
	 * returns a completed future at once, since "IN ( )" is not valid SQL. Every form whose
	 * sourceid matches is deleted whatever its status, with query and deletion both on the
	 * ChainableFuture.de() executor.
	 */
	public static ChainableFuture<Void> clearHistoryPfnTableByPortalIds(final String portalIds) {
		Logger.get().d(TAG, "clearHistoryPfnTableByPortalIds(" + portalIds + ")");
		if (portalIds.isEmpty())
			return ChainableFuture.completedFuture(null);
		return deleteForms(ChainableFuture.produceAsync(() -> {
			Set<Long> result = new HashSet<>();
			ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
			try (Cursor cursor = resolver.query(PnfProvider.URI, null,
					"sourceid IN ( " + portalIds + " ) ", null, null)) {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							PnfTable pnfTable = PnfTable.getItem(cursor);
							result.add(pnfTable.PnfId);
						} while (cursor.moveToNext());
					}
				}
			}
			return result;
		}, ChainableFuture.de()), true);
	}

	/**
	 * Deletes every form whose source type is tour, destination or shipment, with no check of
	 * status, parent, dialog id or sub-forms, using the ChainableFuture.de() executor for both
	 * stages.
	 */
	public static ChainableFuture<Void> clearHistoryPfnTableByAllTours() {
		Logger.get().d(TAG, "clearHistoryPfnTableByAllTours()");
		return deleteForms(ChainableFuture.produceAsync(() -> {
			Set<Long> result = new HashSet<>();
			ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
			try (Cursor cursor = resolver.query(PnfProvider.URI, null,
					"sourcetype = ? OR " +
							"sourcetype = ? OR " +
							"sourcetype = ?",
					new String[]{String.valueOf(FormSrcType.TOUR.toDB()),
							String.valueOf(FormSrcType.DESTINATION.toDB()),
							String.valueOf(FormSrcType.SHIPMENT.toDB())}, null)) {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							PnfTable pnfTable = PnfTable.getItem(cursor);
							result.add(pnfTable.PnfId);
						} while (cursor.moveToNext());
					}
				}
			}
			return result;
		}, ChainableFuture.de()), true);
	}


	/**
	 * Mirrors the status part of makeSQL4Delete: with FAILED, complete and error count as
	 * finished, otherwise only complete; any other status counts as running.
	 */
	private static boolean isRunningState(MSG_STATE status, Set<Object> mustFilters) {
		if (mustFilters.contains(RemoveFormWith.FAILED)) { /* Fehlgeschlagene + gesendet */
			switch (status) {
				case STATUS_COMPLETE:
				case STATUS_ERROR:
					return false;
				default:
					return true;
			}
		} else /* nur gesendete */ {
			return status != MSG_STATE.STATUS_COMPLETE;
		}
	}

	/**
	 * Appends the bound values to whereArgs in placeholder order, so both must change together.
	 * With {FAILED} the result is "(status = ? OR status = ?) AND (sourcetype <> ? AND sourcetype
	 * <> ? AND sourcetype <> ?) AND (dialogid <> ? AND parentpnfid = 0)" with six arguments; with
	 * TOURED present the sourcetype part and its three arguments are left out.
	 */
	private static String makeSQL4Delete(final Set<Object> mustFilters, List<String> whereArgs) {
		String STATUS_CMP = null;
		String TOURED_CMP = null;
		if (mustFilters.contains(RemoveFormWith.FAILED)) {
			STATUS_CMP = "(status = ? OR status = ?)";
			whereArgs.add(String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()));
			whereArgs.add(String.valueOf(MSG_STATE.STATUS_ERROR.toDB()));
		} else {
			STATUS_CMP = "status = ?";
			whereArgs.add(String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()));
		}

		if (!mustFilters.contains(RemoveFormWith.TOURED)) { /* mit Touren nicht weg */
			TOURED_CMP = "(sourcetype <> ? AND " +
					"sourcetype <> ? AND " +
					"sourcetype <> ?)";
			whereArgs.add(String.valueOf(FormSrcType.TOUR.toDB()));
			whereArgs.add(String.valueOf(FormSrcType.DESTINATION.toDB()));
			whereArgs.add(String.valueOf(FormSrcType.SHIPMENT.toDB()));
		}
		/* dialog id excluded from deletion */
		whereArgs.add(String.valueOf(-15));

		// parentpnfid = 0 limits the query to top-level forms; their sub-forms are added later
		// from FormUtils.fetchAnySubForms.
		if (TOURED_CMP != null) {
			return STATUS_CMP + " AND " + TOURED_CMP + " AND (" +
					"dialogid <> ? AND " +
					"parentpnfid = 0)";
		}
		return STATUS_CMP + " AND (" +
				"dialogid <> ? AND " +
				"parentpnfid = 0)";
	}

	/**
	 * For each id, removes the raw-data directory from DialogManager.getDirectory when it exists,
	 * then deletes all rows in one statement, e.g. ids {5, 9} give "pnfid IN (5,9)". An empty
	 * collection returns before the clause is built. onChainableDirect picks the
	 * ChainableFuture.de() executor, otherwise the default executor.
	 */
	private static <C extends Collection<Long>> ChainableFuture<Void> deleteForms(
			ChainableFuture<C> forDeletesSource, boolean onChainableDirect) {
		return forDeletesSource.thenAcceptAsync((C forDeletes) -> {
			Logger.get().d(TAG, "deleteForms(" + forDeletes.size() + ")");
			if (forDeletes.isEmpty())
				return;
			StringBuilder pnfIds = new StringBuilder();
			for (long id : forDeletes) {
				File formRawData = DialogManager.getDirectory(id);
				if ((formRawData != null) && formRawData.exists()) {
					StorageUtils.delete(formRawData);
				}
				if (pnfIds.length() > 0)
					pnfIds.append(',');
				pnfIds.append(id);
			}
			pnfIds.insert(0, '(').append(')');
			ContentResolver contentResolver = YellowFleetApp.getAppContext().getContentResolver();
			contentResolver.delete(PnfProvider.URI, "pnfid" +
					" IN " + pnfIds, null);
		}, onChainableDirect ? ChainableFuture.de() : DefaultExecutor.instance());
	}


	/**
	 * Flags placed in the mustFilter set: FAILED also selects forms in error state, TOURED also
	 * allows forms sourced from tours, destinations and shipments.
	 */
	public enum RemoveFormWith {
		FAILED /* Fehlgeschlagene  */,
		TOURED /* Touren-Forms */
	}
}
