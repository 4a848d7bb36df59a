/*
 * At launch, looks up stored work of selected modules and re-creates observers for work still in
 * progress, so the action queue reflects it again. notifyForRunning() runs asynchronously and
 * visits each ModuleIdentifiers value in turn. Work-time queue entries and incomplete form uploads
 * each get a MessageQueueObserver that follows their database rows until completion or error.
 */
package de.belmeza.yellowfleetapp.async.notify;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.ApiRequestQueueProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.HashSet;

/**
 * The first launch activation for long running processes. Look into DB, what is happening and activate the results.
 */
public class LaunchActivator {
    private static final String TAG = "ActionManager";
    public static void notifyForRunning() {
        ChainableFuture.runAsync(() -> {
            for(final var ID : ModuleIdentifiers.values()) {
                activateFor(ID);
            }
        });
    }

    /**
     * Each module must be listed here: a value without a case logs an error and terminates the
     * process, while an exception from one module is logged without stopping the loop over the
     * others.
     */
    private static void activateFor(ModuleIdentifiers module) {
        try {
            switch (module) {
                case WORK_TIME -> activateForWT();
                case FORM_UPLOAD -> activateForForm();

                case UPLOAD_MANAGER, DEV_CONTENT_UPLOAD, DRIVER_LOG_IN, DRIVER_LICENSE_CHECK, API_QUEUE_GPS, VIRTUAL_CAR_CONNECTION, UPDATE_DOWNLOADING, INVENTORY_SYNC -> {
                    // Nothing to activate for these modules on launch.
                }

                default -> {
                    Logger.get().logError(TAG, "[LAUNCH] Missing handler for module: " + module);
                    System.exit(-1);
                }
            }
        }
        catch(Throwable tr) {
            Logger.get().logAssert(TAG, "[LAUNCH] Activation for " + module + " failed.", tr);
        }
    }

    private static void activateForWT() throws Throwable {
        final var pair = Utils.fetchRunning();
        if(pair.first.isEmpty() && pair.second.isEmpty()) return;

        // Entries from pair.second are watched when there are any, otherwise those from
        // pair.first; each entry gets its own observer on its send-queue row by id, running until
        // that row reaches the completed status.
        for (ApiRequestQueueTable entry : !pair.second.isEmpty() ? pair.second : pair.first) {
            final var MSG = YellowFleetApp.getAppContext().getString(R.string.booking_not_possible);

            MessageQueueObserver.make(ModuleIdentifiers.WORK_TIME,
                    MSG,
                    ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND),
                    "_id = ?", new String[]{String.valueOf(entry.id())},
                    ApiRequestQueueTable.Status.STATUS_COMPLETED.toDB());
        }
    }

    private static void activateForForm() {
        // Selects forms whose status lies strictly between error and wait-of-upload, the same
        // range MessageQueueObserver treats as running with this threshold; the cursor is closed
        // by try-with-resources.
        try (final var cursor = YellowFleetApp.getAppContext().getContentResolver().query(PnfProvider.URI,
                    new String[] {"title", "pnfid"},
                    "status > ? AND status < ?",
                    new String[] {String.valueOf(MSG_STATE.STATUS_ERROR.toDB()), String.valueOf(MSG_STATE.STATUS_WAIT_OF_UPLOAD.toDB())},
                    null)) {

            // A null or empty cursor means no form upload is in progress.
            if(cursor == null || !cursor.moveToFirst()) return;

            final var veto = new HashSet<Long>();
            do {
                final Long pnfId = cursor.getLong(cursor.getColumnIndexOrThrow("pnfid"));

                // Several rows can share one pnfid; the veto set gives each pnfid a single
                // observer, which itself watches all rows of that pnfid.
                if(veto.contains(pnfId)) continue;
                veto.add(pnfId);

                final var TITLE = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                Logger.get().logDebug(TAG, "[LAUNCH] Incomplete PNF found: " + TITLE);

                final var MSG = YellowFleetApp.getAppContext().getString(R.string.activities_notify_form_error, TITLE);
                MessageQueueObserver.make(ModuleIdentifiers.FORM_UPLOAD,
                        MSG,
                        PnfProvider.URI,
                        "pnfid = ? ", new String[] {String.valueOf(pnfId)},
                        MSG_STATE.STATUS_WAIT_OF_UPLOAD.toDB());
            }
            while (cursor.moveToNext());
        }
    }
}
