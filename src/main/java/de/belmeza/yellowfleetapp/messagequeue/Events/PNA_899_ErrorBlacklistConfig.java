/*
 * Handles portal message 899, which edits an error blacklist stored through SettingsProvider at
 * CONTENT_URI + "/100". Command 0 adds error numbers, 1 deletes some or all of them, and 2 lists
 * them. Value 5 selects the command and value 6 carries a comma-separated list. Every outcome
 * answers with an 899 reply carrying status, command type and content. onPnaError reads the same
 * fields to build the failure reply.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.database.Cursor;
import android.net.Uri;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.ErrorBlacklistTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.util.ArrayList;

public class PNA_899_ErrorBlacklistConfig extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PNA_899_ErrorBlacklistConfig";

    /**
     * Kept as fields so onPnaError can echo them. onEventProcessing resets them first, so a
     * failure before parsing reports -1 and an empty string rather than values from an earlier
     * message.
     */
    private int     mCommandType    = -1;
    private String  mCommandContent = "";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        mCommandType    = -1;
        mCommandContent = "";

        // Command - 0 SETZE BLACKLIS, 1 LÖSCHE -> BLACKLIST, 2 FRAGE BLACKLIST AN

        String[] lnValues = Helper.getValues(data);

        Helper.testValueCount(TAG, 899, lnValues, 8);

        mCommandType    = Integer.parseInt(lnValues[5]);
        mCommandContent = lnValues[6];

        switch (mCommandType) {
        case 0: {   // AddErrorBlacklist -----------------------------------------------------------------------

            if (lnValues[6].isEmpty())
                throw new Exception("Empty list of errors to set in PNA 899 message.");
            else {
                // Empty pieces are skipped, so "12,,7" yields 12 and 7. All numbers are parsed
                // before any insert, so one bad entry aborts the whole add.
                String[] values = lnValues[6].split(",");
                ArrayList<ErrorBlacklistTable> items = new ArrayList<>();

                for (String value : values)
                    if (value.length() > 0) {
                        ErrorBlacklistTable table = new ErrorBlacklistTable();
                        table.ErrorNumber = Integer.parseInt(value);
                        items.add(table);
                    }

                processErrorBlacklistConfigAdd(items);
            }

        } break;

        case 1: {   // DelErrorBlacklist --------------------------------------------------- -------- -------

            // An empty list deletes every row, and an entry of 0 does the same, because
            // processErrorBlacklistConfigDelete treats 0 as no filter. Deletes run one at a time,
            // so with "5,x" error 5 is already deleted when x throws.
            if (mCommandContent.isEmpty())     // delete all entries
                processErrorBlacklistConfigDelete(0);
            else
                for (String entry : lnValues[6].split(","))
                    if (entry.length() > 0)
                        processErrorBlacklistConfigDelete(Integer.parseInt(entry));

        } break;

        case 2: {   // GetErrorBlacklist ---- ---------- --------- -------- -------------------------

            mCommandContent = processErrorBlacklistConfigQuery();

            // 997 characters plus "..." keep the reply at exactly 1000 characters.
            if (mCommandContent.length() > 1000)
                mCommandContent = mCommandContent.substring(0, 997) + "...";

        } break;
        default: {
            throw new Exception("Incorrect command >" + lnValues[5] + "< in PNA 899 message.");
        }
        }

        // For add and delete, the content is the list that was received; for a query, it is the
        // current blacklist.
        PNAProcessor.number(899).addValues(0, mCommandType, mCommandContent)
                                .handle();

        return null;
    }

    @Override
    public boolean onPnaError(int errorCode, Throwable t) throws Throwable {
        // Error in processing. Log with details and signal the error
        Logger.get().a(TAG, "processPna_ErrorBlacklistConfig()", t);

        PNAProcessor.number(899).addValues(1, mCommandType, mCommandContent)
                                .handle();

        return true;
    }

    // ---------- ErrorBlacklistConfig ----------

    private static void processErrorBlacklistConfigDelete(int liErrorNumber) {
        // 0 means no where clause, so every row is deleted.
        if (liErrorNumber == 0)
            YellowFleetApp.getAppContext().getContentResolver().delete(Uri.parse(SettingsProvider.CONTENT_URI + "/100"), null, null);
        else
            YellowFleetApp.getAppContext().getContentResolver().delete(Uri.parse(SettingsProvider.CONTENT_URI + "/100"), "errornumber=" + liErrorNumber, null);
    }

    private static void processErrorBlacklistConfigAdd(ArrayList<ErrorBlacklistTable> list) {
        for (ErrorBlacklistTable item : list)
            YellowFleetApp.getAppContext().getContentResolver().insert(Uri.parse(SettingsProvider.CONTENT_URI + "/100"), item.prepareItem());
    }

    private static String processErrorBlacklistConfigQuery() {
        // Rows come back sorted by errornumber, and try-with-resources closes the cursor on every
        // return.
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/100"), null, null, null, "errornumber")) {
            if (cursor == null || cursor.getCount() == 0)
                return "";
            else {
                StringBuilder sb = new StringBuilder();

                // A comma goes before every item except the first, so rows 3, 8 and 12 give
                // "3,8,12". The loop ends when moveToNext finds no further row.
                for (cursor.moveToFirst(); ; ) {
                    if (sb.length() > 0) sb.append(',');

                    sb.append(ErrorBlacklistTable.getItem(cursor).ErrorNumber);

                    if (!cursor.moveToNext())
                        break;
                }

                return sb.toString();
            }
        }
    }
}
