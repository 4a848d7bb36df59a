/*
 * Handles an incoming destination-update message. onEventProcessing splits the message text,
 * checks its value count, clears TourFragmentManager state and passes the order id, destination
 * id, change type and new value to updateDestination. That method first requires a tour with
 * status below 50 for the order id, then a destination with status below 50 for the destination
 * id. It then fills a ContentValues set for the single field the type selects and writes it to the
 * destination table, and for status changes also replaces related order-status rows. Afterwards it
 * replies with 652, requests the destination's workflow state and posts a notification. Failed
 * lookups and unknown types reply with 653 instead.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.workflow.ParseForms;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Update destination<br>
 *
 */
public class PNA_611_UpdateDestination extends IEventHandler<Void> {

    private static final String TAG = "PNA_611_UpdateDestination";

    /**
     *  Event processing
     *
     * @param done          Completer
     * @param event         Event name
     * @param object        Message data
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> done, String event, Object object) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        // Parsing failures and exceptions from updateDestination are only logged here, and the
        // method returns null in every case.
        try {
            String values[] = Helper.getValues((String) object);

            // Positional values: index 5 is the order's portal id, 6 the destination's portal id,
            // 7 the change type and 8 the new value. They are read only after the count check
            // against 10.
            Helper.testValueCount(TAG, 611, values, 10);
            TourFragmentManager.cleanup();
            PNA_611_UpdateDestination.updateDestination(Long.parseLong(values[5]), Long.parseLong(values[6]), Integer.parseInt(values[7]), values[8]);
        } catch (Throwable ex) {
            Logger.get().e(TAG, "onEventProcessing", ex);
        }
        return null;
    }

    // -------------------------------------------------------------------------------

    /**
     * Update Destination from PNA data
     *
     * @param _lOrderId         Order to update
     * @param _lDestinationId   Destination to update
     * @param iType             Where to change
     * @param sNewParam         New value
     */
    public static void updateDestination(long _lOrderId, long _lDestinationId, int iType, String sNewParam) throws Throwable {
        // Reused for three different queries. Each earlier cursor is closed before reassignment,
        // because finally closes only the last one.
        Cursor          crsTemp = null;

        try {
            // The owning tour is checked first. Both error replies below carry the DESTINATION
            // type and the destination id, and differ only in TOUR_ERR versus DESTINATION_ERR.
            crsTemp = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), null, "portalid = ? AND status < ? ", new String[] {String.valueOf(_lOrderId), String.valueOf(50)}, null);

            if (!crsTemp.moveToFirst()) {
                Logger.get().i(TAG, "updateDestination() Tour not found.");

                // send error message
                PNAProcessor.number(653).
                        addValues(PNAProcessor.TourType.DESTINATION.toPna(), _lDestinationId, PNAProcessor.TourTypeError.TOUR_ERR.toPna()).
                        handle();

                return;
            }

            // tour exists, its cursor is not needed any more
            crsTemp.close();
            // The destination uses the same status limit as the tour, so a destination at status
            // 50 or higher is treated as missing.
            crsTemp = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), null, "portalid = ? AND status < ? ", new String[] {String.valueOf(_lDestinationId), String.valueOf(50)}, null);

            if (!crsTemp.moveToFirst()) {
                Logger.get().i(TAG, "updateDestination() Destination not found.");

                // send error message
                PNAProcessor.number(653).
                        addValues(PNAProcessor.TourType.DESTINATION.toPna(), _lDestinationId, PNAProcessor.TourTypeError.DESTINATION_ERR.toPna()).
                        handle();

                return;
            }

            // Read before the update, so toDestination.Number in the notification is the value
            // from before this change, even for a type 4 number update.
            DestinationTable    toDestination = DestinationTable.getItem(crsTemp);
            ContentValues       cvUpdate = new ContentValues();
            ArrayList<OrderStatusTable> alStatus = new ArrayList<>();

            // Written with every accepted type; the default branch returns before this set is
            // used.
            cvUpdate.put("updatetime", System.currentTimeMillis());

            switch (iType) {
                case 0: /* sort order */
                    // Parsed as float, so "2.5" is stored as 2.5. A non-numeric value throws
                    // before anything is written, and onEventProcessing only logs it.
                    float dSortorder = Float.parseFloat(sNewParam);

                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateDestination() Update sort order to " + dSortorder);
                    cvUpdate.put("sortorder", dSortorder);
                    break;

                case 1: /* lat/lon */
                    // The limit -1 keeps trailing empty parts, so "52.1;" yields "52.1" and "",
                    // and the empty longitude becomes 0. A value without ";" throws at index 1 and
                    // nothing is written.
                    String sLatStr = sNewParam.split(";", -1)[0];
                    String sLonStr = sNewParam.split(";", -1)[1];

                    sLatStr = sLatStr.equals("") ? "0" : sLatStr;
                    sLonStr = sLonStr.equals("") ? "0" : sLonStr;

                    Double dLat = Double.parseDouble(sLatStr);
                    Double dLon = Double.parseDouble(sLonStr);

                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateDestination() Update lat/lon to " + dLat + " / " + dLon);
                    cvUpdate.put("lat", dLat);
                    cvUpdate.put("lon", dLon);
                    break;

                case 2: /* description */
                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateDestination() Update description to " + sNewParam);
                    cvUpdate.put("description", sNewParam);
                    break;

                case 3: /* dialog id */
                    int  iDialogId;

                    // An empty value selects id -1. The dialog row with that id from the /70 table
                    // is stored as a one-element JSON array, or as "[]" when no row matches.
                    if (!sNewParam.isEmpty()) {
                        iDialogId = Integer.parseInt(sNewParam);
                    } else {
                        iDialogId = -1;
                    }

                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateDestination() Update dialog to " + iDialogId);

                    // destination item was already read, its cursor is not needed any more
                    crsTemp.close();
                    // This query replaces crsTemp, which is why the destination cursor is closed
                    // just before. Its data already lives in toDestination.
                    crsTemp = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/70"), null, "_id = ? ", new String[] {String.valueOf(iDialogId)}, null);

                    if (crsTemp != null && crsTemp.moveToFirst()) {
                        CustomDialogTable toDialog = CustomDialogTable.getItem(crsTemp);
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(toDialog.toJsonObject());
                        cvUpdate.put("dialog", jsonArray.toString());
                    } else {
                        if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateDestination() Dialog with id " + iDialogId + " could not found.");

                        cvUpdate.put("dialog", "[]");
                    }
                    break;

                case 4: /* number */
                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateDestination() Update number to " + sNewParam);
                    cvUpdate.put("number", sNewParam);
                    break;

                case 7: /* destination status */
                    // The status JSON must contain a "forms" array. Rows are built with 30 and the
                    // destination's portal id, and are written only after the destination row
                    // update.
                    JSONObject jsonObjStatus = new JSONObject(sNewParam);
                    alStatus.addAll(Utils.getTourStatusItems(jsonObjStatus, (short) 30, toDestination.PortalId, ParseForms.get(jsonObjStatus.getJSONArray("forms"))));
                    break;

                case 8: /* workflow id */
                    // Only the Id returned by Utils.updateWorkFlow for this destination is stored
                    // in the workflow column.
                    cvUpdate.put("workflow", Utils.updateWorkFlow(sNewParam, _lDestinationId, OrderProvider.CONTENT_DESTINATION).Id);
                    break;

                case 9: /* destination files */
                    // Expected JSON string: {"files":[]}
                    JSONObject object = new JSONObject(sNewParam);
                    // Without a "files" key only updatetime changes in the row.
                    if (object.has("files")) {
                        cvUpdate.put("files", FilesHelper.processFileHashs(object.getJSONArray("files")));
                        FilesHelper.processFiles(object.getJSONArray("files"));
                    }
                    break;

                // An unknown type reports ID_UNKNOWN_ERR and returns before any write, so neither
                // the confirmation nor the notification is sent.
                default:
                    // send error message
                    PNAProcessor.number(653).
                            addValues(PNAProcessor.TourType.DESTINATION.toPna(), _lDestinationId, PNAProcessor.TourTypeError.ID_UNKNOWN_ERR.toPna()).
                            handle();

                    return;
            }

            // update table
            YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), cvUpdate, "portalid = ? ", new String[] {String.valueOf(_lDestinationId)});

            // Rows tied to this destination are removed through Utils.deletedRelatedOrderStates
            // before each new row is inserted into the /60 table. The reverse order would let the
            // deletion hit the new rows.
            if (iType == 7) { /* destination status */
                Utils.deletedRelatedOrderStates(alStatus, _lDestinationId);
                for (OrderStatusTable toStatus : alStatus) {
                    YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/60"), toStatus.prepareItem());
                }
            }

            // Reached only when every step above succeeded. An exception skips the refresh, the
            // 652 reply, the state request and the notification.
            Navigator.get().refreshButtons();
            // send confirmation
            PNAProcessor.number(652).
                    addValues(PNAProcessor.TourType.DESTINATION.toPna(), _lDestinationId).
                    requireGps().
                    handle();

            // Requests the workflow state at destination level for the destination's portal id and
            // publishes the result as Distribution.WHAT_STATE through thenAcceptUI.
            de.belmeza.yellowfleetapp.async.graph.Graph.instance().
                    start(PResponse.class, "yf.workflows.process.state.receive", new Level.Info(Level.WHERE.LEVEL_DESTINATION, _lDestinationId)).
                    thenAcceptUI((r) -> {
                        Flow.instance().
                                publish(Distribution.WHAT_STATE, r);
                    });

            // The destination number is formatted into the same string resource that serves as the
            // notification title.
            EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(), R.string.notification_order_update_title,
                    String.format(YellowFleetApp.getAppContext().getString(R.string.notification_order_update_title), toDestination.Number), "", 0, null, null, null);
        } finally {
            // Close errors are swallowed so they cannot hide an exception already propagating from
            // the try block.
            if (crsTemp != null) {
                try {
                    crsTemp.close();
                } catch (Exception e) {
                    // ignore close errors
                }
            }
        }
    }
}
