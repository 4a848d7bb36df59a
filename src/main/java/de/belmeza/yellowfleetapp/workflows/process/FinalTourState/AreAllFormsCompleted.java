/*
 * Decides whether every form whose source id is in the given list, plus every child form of each,
 * has status STATUS_COMPLETE or STATUS_DO_NOT_SEND, and leaves the answer in Result. The
 * constructor loads the forms through getForms, then checks each one's own status before asking
 * allChildFormsAreClosed about its children. It stops at the first form that fails either check.
 * Result starts false and is set true only after every form passes, so an exception, which is
 * logged, also leaves it false.
 */
package de.belmeza.yellowfleetapp.workflows.process.FinalTourState;

import android.database.Cursor;
import android.text.TextUtils;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;

import java.util.ArrayList;
import java.util.List;

public class AreAllFormsCompleted {
    /**
     * Read this after construction; it is false unless every check passed.
     */
    public boolean Result = false;
    private static final String TAG = "AreAllFormsCompleted";

    public AreAllFormsCompleted(List<Long> ids) {
        try {
            List<PnfTable> forms = getForms(ids);
            for (PnfTable item : forms) {
                // A form that passes its own status check is still rejected if any of its children
                // are open.
                if (item.Status != MSG_STATE.STATUS_COMPLETE && item.Status != MSG_STATE.STATUS_DO_NOT_SEND) {
                    Logger.get().d(TAG, "AreAllFormsCompleted() - form is not in state 'STATUS_COMPLETE' and 'STATUS_DO_NOT_SEND' - pnf id: " + item.PnfId);
                    return;
                }

                if (!allChildFormsAreClosed(item.PnfId)) return;
            }

            // An empty form list skips the loop, so no matching rows also gives true.
            Result = true;
        } catch (Exception e) {
            Logger.get().e(TAG, "AreAllFormsCompleted()", e);
        }

    }

    private List<PnfTable> getForms(List<Long> ids) throws Exception {
        // For example, ids [4, 7] give the selection "sourceid in ( 4,7 ) ", with the values
        // written into the SQL text rather than bound as arguments.
        String inClause = TextUtils.join(",", ids);
        List<PnfTable> forms = new ArrayList<>();

        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(
                PnfProvider.URI,
                null,
                "sourceid in ( " + inClause + " ) ",
                new String[0], null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    forms.add(PnfTable.getItem(cursor));
                } while (cursor.moveToNext());

                Logger.get().d(TAG, "getForms() - forms count: " + forms.size());
                return forms;
            }
        }

        return forms;
    }

    /**
     * Answers false as soon as any child row has a status other than the two closed ones. An empty
     * result means all children are closed or there are none.
     */
    private boolean allChildFormsAreClosed(long parentPnfId) {

        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(
                PnfProvider.URI,
                null,
                "parentpnfid = ? and status != ? and status != ? ",
                new String[]{String.valueOf(parentPnfId), String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()), String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB())},
                null)) {
            if (cursor.moveToFirst()) {
                Logger.get().d(TAG, "allChildFormsAreClosed() parentPnfId: " + parentPnfId + " are not closed");
                return false;
            }
        }

        Logger.get().d(TAG, "allChildFormsAreClosed() parentPnfId: " + parentPnfId + " are ok - ins state 'STATUS_COMPLETE' or 'STATUS_DO_NOT_SEND'");
        return true;
    }
}
