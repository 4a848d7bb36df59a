/*
 * Answers a portal request for the state of the download queue. onEventProcessing reads an
 * optional download id from the sixth value, with 0 standing for every download. downloadOverview
 * queries the DownloadProvider for the matching rows and joins them one per line. It then replies
 * with a 355 message holding the id, code 0 and the Base64 text, or code 2 and a reason when
 * nothing matches. mValues keeps the last received values so that onPnaError can echo the id in
 * its own code 2 reply.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentResolver;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.DownloadProvider;
import de.belmeza.yellowfleetapp.utils.Base64YF;

public class PNA_355_DownloadOverview extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PNA_355_DownloadOverview";
    private String[] mValues = {"", "", "", "", "", ""};

    /**
     * \brief    Request from the portal for the status of the download queue or of a single download.
     * The answer contains one line per download, Base64 encoded.
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object argument) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");
        mValues = new String[]{"", "", "", "", "", ""};
        mValues = Helper.getValues(argument);
        // Index 5 is read below, after the message number and the expected count of 7 have gone to
        // Helper.testValueCount.
        Helper.testValueCount(TAG, 355, mValues, 7);

        // An empty download id means the whole queue
        downloadOverview(!mValues[5].isEmpty() ? Integer.parseInt(mValues[5]) : 0);

        return null;
    }

    @Override
    public boolean onPnaError(int causeCode, Throwable e) throws Throwable {
        Logger.get().a(TAG, "onEventProcessing()", e);
        // The id is parsed again from the kept values, and an empty id is echoed as 0.
        PNAProcessor.number(355)
                .addValues(mValues[5].isEmpty() ? 0 : Integer.parseInt(mValues[5]), 2, e.getMessage())
                .handle();

        return true;
    }

    private static void downloadOverview(int downloadId) {
        Logger.get().d(TAG, "downloadOverview() DownloadId: " + downloadId);

        // A null selection matches every row; otherwise only the row with that _id is returned.
        String selection = (downloadId == 0) ? null : "_id = ? ";
        String[] selectionArgs = (downloadId == 0) ? null : new String[]{String.valueOf(downloadId)};

        ContentResolver contentResolver = YellowFleetApp.getAppContext().getContentResolver();
        try (Cursor c = contentResolver.query(DownloadProvider.CONTENT_URI, null, selection, selectionArgs, null)) {
            if (c.moveToFirst()) {
                StringBuilder builder = new StringBuilder();
                do {
                    DownloadTable downloadItem = DownloadTable.getItem(c);
                    Logger.get().i(TAG, "downloadOverview() " + downloadItem);
                    // Newlines inside an item's text become spaces, so each download takes exactly
                    // one line and two downloads give their texts separated by a single newline.
                    builder.append(downloadItem.toString().replace("\n", " ")).append("\n");
                } while (c.moveToNext());

                // trim drops the final newline before the text is Base64 encoded.
                byte[] downloadsJsonArray = builder.toString().trim().getBytes();
                PNAProcessor.number(355)
                        .addValues(downloadId, 0, Base64YF.encode(downloadsJsonArray, 0, downloadsJsonArray.length))
                        .handle();
            } else {
                Logger.get().d(TAG, "downloadOverview() " + (downloadId == 0 ? "Queue is empty." : "Download not found."));
                // An empty queue and a missing id both reply with code 2; only the reason text
                // differs.
                PNAProcessor.number(355)
                        .addValues(downloadId, 2, (downloadId == 0 ? "Queue is empty." : "Download not found."))
                        .handle();
            }
        }
    }
}
