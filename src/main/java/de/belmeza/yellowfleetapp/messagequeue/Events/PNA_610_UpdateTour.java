/*
 * Handles an incoming tour-update message. onEventProcessing splits the message text, checks its
 * value count, clears TourFragmentManager state and hands the order id, change type and new value
 * to updateTour. updateTour finds a tour whose status is below 50 by portal id, fills a
 * ContentValues set for the one field the type selects and writes it. For status changes it also
 * replaces the related order-status rows. It then replies with message 652, or with 653 when the
 * tour or type is unknown, requests the tour's workflow state and posts a notification.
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
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.TourTable;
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
 * Update tour<br>
 *
 */
public class PNA_610_UpdateTour extends IEventHandler<Void> {

    private static final String TAG = "PNA_610_UpdateTour";

    /**
     *  Event processing
     *
     * @param done          Completer
     * @param name          Event name
     * @param object        Message data
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> done, String name, Object object) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        // Any failure below is only logged, including a bad number in the values or an exception
        // thrown by updateTour. No reply message is sent from this catch, and the method returns
        // null in every case.
        try {
            // Get the PNA values
            String values[] = Helper.getValues((String) object);

            // Values are positional: index 5 holds the tour's portal id, 6 the change type and 7
            // the new value. The count check against 9 runs before any of them is read.
            Helper.testValueCount(TAG, 610, values, 9);
            TourFragmentManager.cleanup();
            PNA_610_UpdateTour.updateTour(Long.parseLong(values[5]), Integer.parseInt(values[6]), values[7]);
        } catch (Throwable ex) {
            Logger.get().a(TAG, "onEventProcessing", ex);
        }
        return null;
    }

    // -------------------------------------------------------------------------------

    /**
     * Update tour from PNA data
     *
     * @param _lOrderId     Order to update
     * @param iType         Where to change
     * @param sNewParam     New value
     */
    public static void updateTour(long _lOrderId, int iType, String sNewParam) throws Throwable {
        // Holds whichever cursor is open at the moment. The finally block closes only the last one
        // assigned, so an earlier cursor must be closed before this variable is reused.
        Cursor              crsTemp     = null;

        try {
            // Only tours with status below 50 match, so a message for a tour at or above that
            // status is answered as not found.
            crsTemp = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), null, "portalid = ? AND status < ? ", new String[] {String.valueOf(_lOrderId), String.valueOf(50)}, null);

            if (!crsTemp.moveToFirst()) {
                Logger.get().i(TAG, "updateTour() Tour not found.");

                // send error message
                PNAProcessor.number(653).
                        addValues(PNAProcessor.TourType.TOUR.toPna(), _lOrderId, PNAProcessor.TourTypeError.TOUR_ERR.toPna()).
                        handle();
                // Returns before any write, so the tour table stays unchanged.
                return;
            }

            TourTable toTour = TourTable.getItem(crsTemp);
            ContentValues cvUpdate  = new ContentValues();
            ArrayList<OrderStatusTable> alStatus = new ArrayList<>();

            // Every accepted change also refreshes updatetime. The unknown-type branch returns
            // before this set is written.
            cvUpdate.put("updatetime", System.currentTimeMillis());

            switch (iType) {
                case 0: /* tour name */
                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateTour() Update tour name to " + sNewParam);
                    cvUpdate.put("description", sNewParam);
                    break;

                case 1: /* dialog id */
                    int  iDialogId;

                    // An empty value selects id -1. The matching dialog row from the settings
                    // provider's /70 table is stored as a one-element JSON array. For example, an
                    // empty value becomes -1, and if no dialog has that id the column is set to
                    // "[]".
                    if (!sNewParam.isEmpty()) {
                        iDialogId = Integer.parseInt(sNewParam);
                    } else {
                        iDialogId = -1;
                    }
                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateTour() Update dialog to " + iDialogId);

                    // tour item was already read, the tour cursor is not needed any more
                    crsTemp.close();
                    // Replaces crsTemp, which is why the tour cursor is closed just before;
                    // finally only sees this newer cursor.
                    crsTemp = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/70"), null, "_id = ? ", new String[] {String.valueOf(iDialogId)}, null);

                    if (crsTemp != null && crsTemp.moveToFirst()) {
                        CustomDialogTable toDialog = CustomDialogTable.getItem(crsTemp);

                        JSONArray jsonArray = new JSONArray();
                        jsonArray.put(toDialog.toJsonObject());

                        cvUpdate.put("dialog", jsonArray.toString());
                    } else {
                        if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateTour() Dialog with id " + iDialogId + " could not found.");

                        cvUpdate.put("dialog", "[]");
                    }
                    break;

                case 2: /* tour number */
                    if (Logger.get().isEnabled()) Logger.get().d(TAG, "updateTour() Update number to " + sNewParam);
                    cvUpdate.put("number", sNewParam);
                    break;

                case 5: /* tour status */
                    // The status JSON must contain a "forms" array. The parsed rows stay in
                    // alStatus and are only written after the tour row update below.
                    JSONObject jsonObjStatus = new JSONObject(sNewParam);

                    alStatus.addAll(Utils.getTourStatusItems(jsonObjStatus, (short) 20, toTour.PortalId, ParseForms.get(jsonObjStatus.getJSONArray("forms"))));
                    break;

                case 6: /* workflow id */
                    // Only the Id of the object returned by Utils.updateWorkFlow for this tour is
                    // stored in the workflow column.
                    cvUpdate.put("workflow", Utils.updateWorkFlow(sNewParam, _lOrderId, OrderProvider.CONTENT_TOUR).Id);
                    break;

                case 7: /* tour files */
                    // Expected JSON string: {"files":[]}
                    JSONObject object = new JSONObject(sNewParam);
                    // Without a "files" key the files column is left as it was, though updatetime
                    // is still written.
                    if (object.has("files")) {
                        cvUpdate.put("files", FilesHelper.processFileHashs(object.getJSONArray("files")));
                        FilesHelper.processFiles(object.getJSONArray("files"));
                    }
                    break;

                // An unknown type reports ID_UNKNOWN_ERR and returns without writing, so no 652
                // confirmation follows.
                default:
                    // send error message
                    PNAProcessor.number(653).
                            addValues(PNAProcessor.TourType.TOUR.toPna(), _lOrderId, PNAProcessor.TourTypeError.ID_UNKNOWN_ERR.toPna()).
                            handle();
                    return;
            }

            // update table
            YellowFleetApp.getAppContext().getContentResolver().update(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), cvUpdate, "portalid = ? ", new String[] {String.valueOf(_lOrderId)});

            // Rows tied to this tour are first removed through Utils.deletedRelatedOrderStates,
            // then each new row is inserted into the /60 table. This order keeps the deletion from
            // removing the rows just inserted.
            if (iType == 5) { /* tour status */
                Utils.deletedRelatedOrderStates(alStatus, _lOrderId);
                for (OrderStatusTable toStatus : alStatus) {
                    YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/60"), toStatus.prepareItem());
                }
            }

            // Reached only after the write succeeded. An exception in any earlier step skips the
            // refresh, the confirmation, the state request and the notification.
            Navigator.get().refreshButtons();
            // send confirmation
            PNAProcessor.number(652).
                    addValues(PNAProcessor.TourType.TOUR.toPna(), _lOrderId).
                    requireGps().
                    handle();

            // Requests the workflow state at tour level for this portal id and publishes the
            // result as Distribution.WHAT_STATE through thenAcceptUI.
            de.belmeza.yellowfleetapp.async.graph.Graph.instance().
                    start(PResponse.class, "yf.workflows.process.state.receive", new Level.Info(Level.WHERE.LEVEL_TOUR, _lOrderId)).
                    thenAcceptUI((r) -> {
                        Flow.instance().
                                publish(Distribution.WHAT_STATE, r);
                    });

            // toTour was read before the update, so after a type 2 change the notification still
            // formats the previous tour number into the title string.
            EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(), R.string.notification_order_update_title,
                    String.format(YellowFleetApp.getAppContext().getString(R.string.notification_order_update_title), toTour.Number), "", 0, null, null, null);
        } finally {
            // Close errors are swallowed so they cannot replace an exception already leaving the
            // try block.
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
