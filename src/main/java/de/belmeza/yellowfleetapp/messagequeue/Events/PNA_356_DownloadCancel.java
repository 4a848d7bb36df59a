/*
 * Cancels one download or the whole download queue on request from the portal and reports the
 * outcome with a 356 reply. onEventProcessing turns the sixth value into a download id, with an
 * empty value giving 0 for all downloads. downloadCancel selects the matching DownloadProvider
 * rows, collects them and sends a cancel action for each id. mValues keeps the received values so
 * that onPnaError can echo the id when it reports a failure.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.download.DownloadManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.DownloadProvider;

import java.util.ArrayList;

public class PNA_356_DownloadCancel extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PNA_356_DownloadCancel";
    private String[] mValues = {"", "", "", "", "", ""};

    /**
     * \brief    Request from the portal to cancel a single download or the whole download queue.
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");
        mValues = new String[]{"", "", "", "", "", ""};
        mValues = Helper.getValues(argument);
        // Index 5 is read below, after the message number and the expected count of 7 have gone to
        // Helper.testValueCount.
        Helper.testValueCount(TAG, 356, mValues, 7);

        // An empty download id means the whole queue
        downloadCancel(!mValues[5].isEmpty() ? Integer.parseInt(mValues[5]) : 0);

        return null;
    }

    @Override
    public boolean onPnaError(int causeCode, Throwable e) throws Throwable {
        Logger.get().a(TAG, "processPna_DownloadCancel()", e);
        // Failures reply with code 1 and the exception message, and the id is parsed again from
        // the kept values.
        PNAProcessor.number(356)
                .addValues(mValues[5].isEmpty() ? 0 : Integer.parseInt(mValues[5]), 1, e.getMessage())
                .handle();

        return true;
    }

    private static void downloadCancel(int downloadId) {
        Logger.get().d(TAG, "downloadCancel() DownloadId: " + downloadId);

        String selection = (downloadId == 0) ? null : "_id = ? ";
        String[] selectionArgs = (downloadId == 0) ? null : new String[]{String.valueOf(downloadId)};
        ContentResolver contentResolver = YellowFleetApp.getAppContext().getContentResolver();
        // Id 0 leaves the selection null, so every queued download is selected.
        try (Cursor c = contentResolver.query(DownloadProvider.CONTENT_URI, null, selection, selectionArgs, null)) {
            if (c.moveToFirst()) {
                ArrayList<DownloadTable> downloads = new ArrayList<>();
                do {
                    // Just collect all downloads needed to be canceled.
                    // After finishing the collecting send the cancel actions.
                    downloads.add(DownloadTable.getItem(c));
                } while (c.moveToNext());

                Context context = YellowFleetApp.getAppContext();
                for (DownloadTable downloadItem : downloads) {
                    // Cancel actions are sent only after the cursor has been read to its end.
                    DownloadManager.actionCancel(context, downloadItem.Id);
                }

                // Code 0 is sent once, however many downloads were cancelled.
                PNAProcessor.number(356)
                        .addValues(downloadId, 0)
                        .handle();
            } else {
                Logger.get().d(TAG, "downloadOverview() " + (downloadId == 0 ? "Queue is empty." : "Download not found."));
                // An empty queue for id 0 still counts as success with code 0, while a missing
                // single id gets code 2. The id is sent twice, so id 12 not found replies with 12,
                // 2, 12 and the reason.
                PNAProcessor.number(356)
                        .addValues(downloadId, downloadId == 0 ? 0 : 2, downloadId, (downloadId == 0 ? "Queue is empty." : "Download not found."))
                        .handle();
            }
        }
    }
}
