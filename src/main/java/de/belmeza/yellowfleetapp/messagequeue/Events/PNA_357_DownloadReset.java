/*
 * Resets one download or every resettable download in the queue on request from the portal and
 * confirms this with a 357 reply. onEventProcessing reads the download id from the sixth value,
 * where an empty value means 0, the whole queue. downloadReset walks the matching DownloadProvider
 * rows, keeps only those with status 70 or 50 and sends a reset action for each. mValues keeps the
 * received values so that onPnaError can echo the id in its failure reply.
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

public class PNA_357_DownloadReset extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PNA_357_DownloadReset";
    private String[] mValues = {"", "", "", "", "", ""};

    /**
     * \brief    Request from the portal to reset a single download or all resettable downloads of the queue.
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");
        mValues = new String[]{"", "", "", "", "", ""};
        mValues = Helper.getValues(argument);
        // Index 5 is read below, after the message number and the expected count of 7 have gone to
        // Helper.testValueCount.
        Helper.testValueCount(TAG, 357, mValues, 7);

        // An empty download id means the whole queue
        downloadReset(!mValues[5].isEmpty() ? Integer.parseInt(mValues[5]) : 0);

        return null;
    }

    @Override
    public boolean onPnaError(int causeCode, Throwable e) throws Throwable {
        Logger.get().a(TAG, "onEventProcessing()", e);
        // Failures reply with code 1 and the exception message.
        PNAProcessor.number(357)
                .addValues(mValues[5].isEmpty() ? 0 : Integer.parseInt(mValues[5]), 1, e.getMessage())
                .handle();

        return true;
    }

    /**
     * Being protected, this method can also be called by other classes of the package.
     */
    protected static void downloadReset(int downloadId) {
        Logger.get().d(TAG, "downloadReset() DownloadId: " + downloadId);

        String selection = (downloadId == 0) ? null : "_id = ? ";
        String[] selectionArgs = (downloadId == 0) ? null : new String[]{String.valueOf(downloadId)};

        ContentResolver contentResolver = YellowFleetApp.getAppContext().getContentResolver();
        try (Cursor c = contentResolver.query(DownloadProvider.CONTENT_URI, null, selection, selectionArgs, null)) {
            if (c.moveToFirst()) {
                ArrayList<DownloadTable> downloads = new ArrayList<>();
                do {
                    // Just collect all downloads needed to be reset (status 70 or 50).
                    // After finishing the collecting send the reset action.
                    DownloadTable downloadItem = DownloadTable.getItem(c);
                    // Rows with other statuses are skipped but still count as found, so a queue
                    // with none that can be reset still gets code 0.
                    if (downloadItem.Status == 70 || downloadItem.Status == 50)
                        downloads.add(downloadItem);
                } while (c.moveToNext());

                Context context = YellowFleetApp.getAppContext();
                for (DownloadTable downloadItem : downloads) {
                    // Each reset is sent only after the cursor has been fully read.
                    DownloadManager.actionReset(context, downloadItem.Id);
                }

                PNAProcessor.number(357)
                        .addValues(downloadId, 0)
                        .handle();
            } else {
                Logger.get().d(TAG, "downloadReset() " + (downloadId == 0 ? "Queue is empty." : "Download not found."));
                // With no matching rows, code 3 is sent for an empty queue with id 0 and code 2
                // for a missing single id.
                PNAProcessor.number(357)
                        .addValues(downloadId, (downloadId == 0 ? 3 : 2))
                        .handle();
            }
        }
    }
}
