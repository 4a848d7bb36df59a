/*
 * Processes an incoming 603 portal message that carries a tour, and answers it with its own 603
 * reply. The raw message is split into fields, and the tour JSON is taken from field 7, either as
 * plain text or Base64-encoded gzip. The tour is then handled in one of three ways. If it is
 * flagged for deletion, the deletion is acknowledged. If a local copy has status 50 or 60, it is
 * ignored. Otherwise it is stored, the navigator buttons and the workflow state are refreshed, a
 * reply is sent and a notification is shown. onPnaError reads mPna and mTourPortalId, so its reply
 * depends on how far onEventProcessing got before it failed.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.order.OrderObserver;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;

import org.json.JSONObject;

public class PNA_603_TourAllOperations extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PMA_603_TourAllLevelAddUpdate";

    /**
     * Tour Add / Update
     * PNA  603 - Antwort
     * Type 0: neue Tour
     * Type 1: Fehler
     * Type 2: Tour geändert
     */

    private String mPna;
    /**
     * Set from the tour JSON "id". onPnaError sends its type-1 reply only when this is nonzero.
     */
    private long mTourPortalId;

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String topic, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        mPna = (String)data;
        String[] values = Helper.getValues(mPna);
        // The field count is checked against 9 before indexes 6 and 7 are read.
        Helper.testValueCount(TAG, 603, values, 9);
        String TourPna;

        // Field 6 selects how field 7 is encoded: 1 is plain JSON and 2 is Base64 over gzip. Any
        // other value, or a non-numeric one that makes parseShort fail, throws and ends in
        // onPnaError.
        short TourFormat = Short.parseShort(values[6]);
        switch (TourFormat) {
            case 1 :
                TourPna = values[7];
                break;
            case 2 :
                byte[] gzip = Base64YF.decode(values[7]);
                // The decompressed bytes are decoded with the platform default charset.
                TourPna = new String(GzipUtils.decompress(gzip));
                break;
            default :
                throw new Exception("Unknown content type.");
        }

        Logger.get().d(TAG, String.format("onEventProcessing() - tour: %s", TourPna));
        JSONObject jsonTour = new JSONObject(TourPna);
        mTourPortalId = jsonTour.getLong("id");

        // Ist die Tour bereits mit der Flag "MUSS GELÖSCHT WERDEN" vermerkt?
        TourMustBeDeleted tourMustBeDeleted = new TourMustBeDeleted();
        // A tour flagged for deletion is removed from that list and is never stored. It is
        // acknowledged with type 0 and reported through an INFO 18 message.
        if (tourMustBeDeleted.containsTourId(mTourPortalId)) {
            tourMustBeDeleted.deleteTourId(mTourPortalId);

            PNAProcessor.number(603)
                .addValues(mTourPortalId, 0)
                .requireGps()
                .handle();

            PNAProcessor.number(18)
                .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Tour gelöscht mit Id: " + mTourPortalId)
                .handle();

            return null;
        }


        String selection = "portalid = ? AND ( status = ? OR status = ? ) ";

        // The statuses are passed as strings because selection arguments are String[]. The query
        // matches the tour id with status 50 or status 60.
        String[] selectionArgs = new String[] {String.valueOf(mTourPortalId), String.valueOf(50), String.valueOf(60)};


        // Ist uns die Tour bekannt und hat sie Status 50 oder 60?
        // Dann aktualisieren wir die Tour NICHT
        try (final Cursor csr = YellowFleetApp.getAppContext().getContentResolver().query(Level.WHERE.LEVEL_TOUR.getUri(), null, selection, selectionArgs, null)) {
            // A matching row means the local tour is in status 50 or 60, so it is left unchanged
            // and no 603 reply is sent. The cursor is closed by try-with-resources, and a null
            // cursor counts as no match.
            if (csr != null && csr.moveToFirst()) return null;
        }

        // Wir haben eine neue / geänderte Tour - legen Sie in der Datenbank ab
        de.belmeza.yellowfleetapp.messagequeue.Events.workflow.Process process =
            new de.belmeza.yellowfleetapp.messagequeue.Events.workflow.Process(jsonTour);
        // process.TourExists, read below, chooses between the new-tour and changed-tour reply.
        process.store();

        // aktualisieren die Buttons des Navigators
        Navigator.get().refreshButtons();

        // Tour-Engine - Prozess
        de.belmeza.yellowfleetapp.async.graph.Graph.instance().start(PResponse.class, "yf.workflows.process.state.receive", new Level.Info(Level.WHERE.LEVEL_TOUR, mTourPortalId))
            .thenAcceptUI(resView -> Flow.instance().publish(Distribution.WHAT_STATE, resView));

        //---------------------------------------------------------
        // Benachrichtigung erzeugen
        //---------------------------------------------------------
        int no501 = 0;
        String tickerText;
        int TME_RECEIVE_NO501_TYPE;
        // no501 stays 0 on this path. A new tour gets type 0 and a title built from the active
        // order count, while a changed tour gets type 2 and the tour_update text.
        if (!process.TourExists) {
            TME_RECEIVE_NO501_TYPE           = 0;    // 0 - neuer Auftrag
            int no = OrderObserver.getCount(OrderObserver.CountType.ACTIVE);
            tickerText = OrderObserver.makeOrderNotificationTitle(YellowFleetApp.getAppContext(), no, no501);
        }
        else {
            tickerText                       = YellowFleetApp.getAppContext().getString(R.string.tour_update);
            TME_RECEIVE_NO501_TYPE           = 2;    // 2 - Auftrag ändern
        }

        //---------------------------------------------------------
        // PNA 603 senden
        //---------------------------------------------------------
        PNAProcessor.number(603)
            .addValues(mTourPortalId, TME_RECEIVE_NO501_TYPE)
            .requireGps()
            .handle();

        //---------------------------------------------------------
        // Benachrichtigung senden
        //---------------------------------------------------------
        EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(), 29489L, tickerText, "", 0, null, null, 0);
        return null;
    }

    @Override
    public boolean onPnaError(int pna, Throwable ex) throws Throwable {
        Logger.get().a(TAG, String.format("processPna_Tour() - pna: %s", mPna), ex);
        // The type-1 reply carries the exception message as a third value, next to the id and the
        // type.
        if (mTourPortalId != 0) PNAProcessor.number(603).addValues(mTourPortalId, 1, ex.getMessage()).requireGps().handle();
        YFErrorHandler.handleError(ex, 6010);
        return true;
    }
}
