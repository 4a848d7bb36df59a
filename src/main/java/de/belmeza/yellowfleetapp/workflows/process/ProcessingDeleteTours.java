/*
 * Deletes finished tours, with their destinations and shipments, once no outgoing message or form
 * still waits to be sent for any of them. The handler loads every tour from TourFactory. A
 * Check4Sent snapshot lists the portal ids that still have pending PNA or PNF rows. A tour is kept
 * for deletion only when its state is 50 or above, it is old enough (checked only when an age in
 * milliseconds is passed as data), and each of its destinations and shipments has no pending row.
 * History rows for the chosen ids are cleared first, then shipments, destinations and tours are
 * deleted, and a tour reload is published at the end.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import android.database.Cursor;
import android.text.TextUtils;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.Utils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.database.Destination;
import de.belmeza.yellowfleetapp.workflows.database.Shipment;
import de.belmeza.yellowfleetapp.workflows.database.Tour;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.TourFactory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * the event handler to delete tours
 */
public class ProcessingDeleteTours extends IEventHandler<Void> {

    /**
     * the ident to delete tours
     */
    public static final String PROCESS_DELETE_TOURS = "yf.workflows.process.tours.delete";

    private static final String TAG = "ProcessingDeleteTours";

    /**
     * constructor
     */
    @SuppressWarnings("unused")
    public ProcessingDeleteTours() {
    }

    /**
     * Snapshot of source and portal ids that still have unsent messages, taken once in the
     * constructor; rows that change later in the run are not seen by areSent.
     */
    private static class Check4Sent {
        private final Set<Long> mPending = new HashSet<>();

        /**
         * Both tables are read eagerly, so a failure in either read propagates out of the
         * constructor and aborts the whole handler before any tour is checked.
         */
        private Check4Sent() throws JSONException {
            mPending.addAll(acquireFromPnaTable());
            mPending.addAll(acquireFromPnfTable());
        }

        /**
         * Collects SourceId from every form row whose source id is non-zero and whose status is
         * neither complete nor do-not-send; several forms for one tour part collapse into one set
         * entry.
         */
        private static Set<Long> acquireFromPnfTable() throws JSONException {
            final Set<Long> ret = new HashSet<>();

            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                    .query(PnfProvider.URI,
                            null,
                            "sourceid <> 0 AND status <> ? and status <> ? ",
                            new String[]{String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()),
                                    String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB())},
                            null)) {
                // A null cursor or an empty result leaves the set empty, so nothing counts as
                // pending from this table.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        final PnfTable item = PnfTable.getItem(cursor);
                        ret.add(item.SourceId);
                        Logger.get().d(TAG, "Running form: " + item.PnfId + " for tour-part: " + item.SourceId);
                    } while (cursor.moveToNext());
                }
            }

            return ret;
        }

        /**
         * Collects the portalId of every workflow PNA row whose status is neither complete nor
         * do-not-send; the IN list of PNA numbers comes from HISTORY_MODULE.WORKFLOW.getPnas().
         */
        private static Set<Long> acquireFromPnaTable() {
            final Set<Long> ret = new HashSet<>();

            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                    .query(PnaProvider.URI,
                            null,
                            "pna_number IN (" + HISTORY_MODULE.WORKFLOW.getPnas() + ")",
                            null,
                            null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // A row that fails to parse, or that has no portalId, is skipped without
                        // logging and so adds nothing to the pending set.
                        try {
                            final PnaTable item = PnaTable.getItem(cursor);
                            // The portal id is not a column; it is read from the parsed message
                            // body, so every matching row has to be parsed.
                            final long portalId = ParsePNA.execute(item.Pna, null).getLong("portalId");
                            final MSG_STATE status = MSG_STATE.fromDB
                                    (cursor.getShort(cursor.getColumnIndexOrThrow("status")));

                            if (status != MSG_STATE.STATUS_COMPLETE && status != MSG_STATE.STATUS_DO_NOT_SEND) {
                                ret.add(portalId);
                                Logger.get().d(TAG, "Running tour part: " + portalId);
                            }
                        } catch (Exception ignore) {
                        }
                    } while (cursor.moveToNext());
                }
            }

            return ret;
        }

        /**
         * True when id has no pending row in either table; an id that never appears in them also
         * counts as sent.
         */
        private boolean areSent(long id) {
            boolean ret = !mPending.contains(id);
            Logger.get().d(TAG, "The source " + id + " can be removed: " + ret);
            return ret;
        }
    }

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventId, Object data) throws Throwable {
        // 1. find the tour portal ids to delete
        final Map<Long, Tour> allTours = TourFactory.getInstance().getAllTours();
        // One snapshot serves every tour, so the two tables are queried only once per run.
        final Check4Sent check4Sent = new Check4Sent();
        // These sets gather ids across all tours, but only tours that pass every check add to
        // them.
        final Set<Long> tourIds = new HashSet<>();
        final Set<Long> destinationIds = new HashSet<>();
        final Set<Long> shipmentIds = new HashSet<>();

        for (final Tour tour : allTours.values()) {
            // 1.1 check if the tour and their parts are completed
            if (tour.State < 50) {
                // Tours with a state below 50 are left untouched.
                continue;
            }

            // When data is a Long it is a minimum age in milliseconds, and the cutoff is now minus
            // data. Example: now 1,000,000 and data 600,000 give a cutoff of 400,000, so a tour
            // with ReceivedAt 500,000 is kept. Any other data, including null, turns the age check
            // off.
            if (data instanceof Long) {
                final long age = System.currentTimeMillis() - (long) data;
                // 1.2 check the age of tour. do not delete newest tours
                if (tour.ReceivedAt > age) {
                    continue;
                }
            }
            Logger.get().w(TAG, "Begin check the remove-ability...");
            // 1.3 check the status of the tour-parts
            boolean result = true;
            // Ids are gathered per tour and merged only when the whole tour passes, so a tour that
            // fails leaves no ids in the result sets.
            final Set<Long> parts = new HashSet<>();
            final Set<Long> targets = new HashSet<>();
            // A tour without destinations keeps result true and is deleted on its own.
            for (final Destination dest : tour.DestinationsMap.values()) {
                // Leaves the destination loop when a shipment of the previous destination was
                // pending.
                if (!result) {
                    break;
                }
                // 1.3.1 check destination
                result = check4Sent.areSent(dest.PortalId);
                if (!result) {
                    break;
                }
                // 1.3.2 check their shipments
                for (final Shipment shipment : dest.ShipmentsMap.values()) {
                    result = check4Sent.areSent(shipment.PortalId);
                    if (!result) {
                        break;
                    }
                    // A shipment id is recorded only after that shipment passed the check.
                    parts.add(shipment.PortalId);
                }
                // Also reached after a pending shipment broke the inner loop, but result is then
                // false and the tour's collected ids are dropped.
                targets.add(dest.PortalId);
            }
            Logger.get().w(TAG, "Ability to remove: " + result);
            if (result) {
                tourIds.add(tour.PortalId);
                destinationIds.addAll(targets);
                shipmentIds.addAll(parts);
            }
        }

        // 2. deleting them
        // construct the lists
        final String tours = TextUtils.join(",", tourIds);
        final String targets = TextUtils.join(",", destinationIds);
        final String parts = TextUtils.join(",", shipmentIds);

        // History is cleared for tour, destination and shipment ids together in one set.
        final Set<Long> ids = new HashSet<>(tourIds);
        ids.addAll(destinationIds);
        ids.addAll(shipmentIds);

        final String strIds = TextUtils.join(",", ids);
        // The two history clears run first, and the deletes start only after both have finished.
        // Shipments go first, then destinations, then tours. When no tour qualifies, the sets are
        // empty and the chain still runs to the reload.
        ChainableFuture.allOf(Utils.clearWorkflowHistoryFromPnaTable(ids, allTours), Utils.clearHistoryPfnTableByPortalIds(strIds))
                .thenAcceptAsync(nil -> {
                    // 2.1 delete parts
                    // 2.1.1 shipments
                    YellowFleetApp.getAppContext().getContentResolver()
                            .delete(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT),
                                    " portalid IN ( " + parts + " )",
                                    null);
                    // 2.1.2 destinations
                    YellowFleetApp.getAppContext().getContentResolver()
                            .delete(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION),
                                    " portalid IN ( " + targets + " )",
                                    null);
                    // 2.2 delete tour
                    YellowFleetApp.getAppContext().getContentResolver()
                            .delete(OrderProvider.getUri(OrderProvider.CONTENT_TOUR),
                                    " portalid IN ( " + tours + " )",
                                    null);
                }).whenCompleteAsync((des, err) -> {
                    // 3. send the deleted state for each tour
                    if (err != null) {
                        Logger.get().e(TAG, "failed on delete", err);
                    } else {
                        // Runs only when the clears and deletes finished without error, and queues
                        // one 663 message per deleted tour with ident "deleted" and status type
                        // 10.
                        for (final Long id : tourIds) {
                            final PNA663 pna = new PNA663.Builder(Level.WHERE.LEVEL_TOUR, id, Node.ACTION.AC_CUSTOM_NOTHING, "deleted")
                                    .setIdent("deleted")
                                    .setStatusType(10)
                                    .create();
                            PNAProcessor.number(663).addValues(pna.getLevel(),
                                    pna.getPortalid(),
                                    pna.getTitle(),
                                    pna.getAction(),
                                    pna.getActionId(),
                                    pna.getIdent(),
                                    pna.getLocale(),
                                    pna.getTranslation()).handle();
                        }
                    }
                    // 4. reload tours
                    Flow.instance().publish(Distribution.RELOAD_TOURS, null);
                });
        // Returns right away; the deletion and the reload finish asynchronously after the handler
        // has returned.
        return null;
    }
}
