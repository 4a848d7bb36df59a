/*
 * Queues a one-time tour message (PNA 663 with ident system:tour_transmission_finished) once a
 * tour and everything under it has been fully sent. The tour portal id is resolved from
 * FinalTourStateData through DetermineTourId. The handler then stops at the first failed check:
 * the id is zero, the tour row is not completed, the final message already exists, any portal id
 * of the tour still has a 663 message that is not complete, or AreAllFormsCompleted reports an
 * open form. Even when every check passes, the message is queued only while the configuration flag
 * is set.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.OrderModel;
import de.belmeza.yellowfleetapp.workflows.process.FinalTourState.AreAllFormsCompleted;
import de.belmeza.yellowfleetapp.workflows.process.FinalTourState.DetermineTourId;
import de.belmeza.yellowfleetapp.workflows.process.FinalTourState.GetAllPortalIdsForTour;

import java.util.List;

public class ProcessingFinalTourState extends IEventHandler<Void> {

    public static final String EVENT = "yf.workflows.process.final";

    private static final String TAG = "ProcessingFinalTourState";

    public ProcessingFinalTourState() {
    }

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventId, Object data) throws Throwable {

        // data must be a FinalTourStateData; any other type makes the cast throw out of the
        // handler.
        FinalTourStateData finalTourStateData = (FinalTourStateData) data;

        final DetermineTourId tourIdChecker = new DetermineTourId(finalTourStateData);
        long tourPortalId = tourIdChecker.TourId;

        Logger.get().d(TAG, "tour portal id: " + tourPortalId + " check type: "+ finalTourStateData.CheckType);
        // A zero id means no tour could be determined, so nothing is checked or sent.
        if (tourPortalId == 0)  {
            return null;
        }

        // The tour's own table must mark it completed before any message rows are scanned.
        if (!isTourCompleted(tourPortalId)) {
            return null;
        }

        // Keeps the final message from being queued twice; any existing 663 row counts, whatever
        // its status.
        if (finalStateIsSent(tourPortalId)) {
            return null;
        }
        Logger.get().d(TAG, "tour is completed");

        final GetAllPortalIdsForTour allIdsChecker = new GetAllPortalIdsForTour(tourPortalId);
        // IDs holds the portal ids returned by GetAllPortalIdsForTour for this tour.
        if (!allTourStatesAreCompleted(allIdsChecker.IDs)) {
            return null;
        }
        Logger.get().d(TAG, "all states are sent to yf");

        final AreAllFormsCompleted allFormsChecker = new AreAllFormsCompleted(allIdsChecker.IDs);
        if (!allFormsChecker.Result) {
            return null;
        }
        Logger.get().d(TAG, "all forms are sent to yf");

        // With the flag off, the handler still returns normally after all checks, and nothing is
        // queued.
        if (ConfigurationManager.Order.getSendFinalState()) {
            final PNA663 pna663 = new PNA663.Builder(Level.WHERE.LEVEL_TOUR, tourPortalId, Node.ACTION.AC_CUSTOM_NOTHING, "\u00dcbertragung abgeschlossen")
                    .setIdent("system:tour_transmission_finished")
                    .setStatusType(40)
                    .create();

            PNAProcessor.number(663)
                    .addValues(pna663.getLevel(),
                            pna663.getPortalid(),
                            pna663.getTitle(),
                            pna663.getAction(),
                            pna663.getActionId(),
                            pna663.getIdent(),
                            pna663.getLocale(),
                            pna663.getTranslation()).handle();
        }
        Logger.get().d(TAG, "final tour state is sent to yf");

        return null;
    }

    /**
     * True when a tour row with this portal id has the completed order status; a null cursor or no
     * match gives false.
     */
    private boolean isTourCompleted(long tourPortalId) {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                .query(Level.WHERE.LEVEL_TOUR.getUri(),
                        null,
                        "portalid = ? and status = ? ",
                        new String[]{String.valueOf(tourPortalId), String.valueOf(OrderModel.ORDER_STATE.STATUS_COMPLETED.toDB())},
                        null)) {

            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every 663 row, parses its portalId, and needs both a matching id and the ident text
     * somewhere in the raw message. An exception on any row is logged and makes the method return
     * false.
     */
    private boolean finalStateIsSent(long tourPortalId) {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                .query(PnaProvider.URI,
                        null,
                        "pna_number = ?",
                        new String[]{String.valueOf(663)},
                        null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final PnaTable table = PnaTable.getItem(cursor);

                    long portalId = ParsePNA.execute(table.Pna, null).getLong("portalId");

                    if (portalId == tourPortalId && table.Pna.contains("system:tour_transmission_finished")) {
                        return true;
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.get().e(TAG, "finalStateIsSent()", ex);
        }
        return false;
    }

    /**
     * Returns false at the first 663 row that is not complete and belongs to one of the given ids.
     * A null or empty cursor gives true, and so does an exception, which is logged.
     */
    private boolean allTourStatesAreCompleted(List<Long> allTourPortalIds) {
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver()
                .query(PnaProvider.URI,
                        null,
                        "pna_number = ? and status != ? ",
                        new String[]{String.valueOf(663), String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB())},
                        null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final PnaTable table = PnaTable.getItem(cursor);

                    long portalId = ParsePNA.execute(table.Pna, null).getLong("portalId");

                    if (allTourPortalIds.contains(portalId)) {
                        return false;
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Logger.get().e(TAG, "allTourStatesAreCompleted()", ex);
        }
        return true;
    }
}
