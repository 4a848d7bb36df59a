/*
 * Watches the status column of the rows matched by a content-provider query and mirrors it into
 * the action queue. Rows are classed as running, failed or succeeded against the error status and
 * a caller-given threshold. While any row runs, the observer stays attached to an ActionManager
 * entry and re-queries on each content change; once none runs, it ends the entry with success or
 * failure. Instances come only from make() and are kept referenced by ObserverStorage while
 * attached.
 */
package de.belmeza.yellowfleetapp.async.notify;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Helper class to register an observer than accepts the content provider value on demand. Fetches from content and
 * informs the notification area that work is active or inactive. Is intended to support multiple different
 * value sources.
 */
public class MessageQueueObserver extends ObserverStorage.Observer {

    /**
     * Callers do not keep the instance; its constructor runs the first check at once.
     */
    public static void make(ModuleIdentifiers module, String messageOnError, Uri uri, String selectColumns, String[] selectArgs, int minStatusForComplete) {
        new MessageQueueObserver(uri, selectColumns, selectArgs, minStatusForComplete, module,  messageOnError);
    }

    private enum Completion {
        RUNNING,
        SUCCESS,
        FAILED
    }


    private static final String TAG = "ActionManager";


    private MessageQueueObserver(Uri uri, String selectColumns, String[] selectArgs, int minStatusForComplete, ModuleIdentifiers module, String messageOnError) {
        mUri = uri;
        mSelect = selectColumns;
        mArg = selectArgs;
        // The threshold is the lowest status that counts as complete; rows above the error status
        // and below it count as running.
        mMinStatusForRunning = minStatusForComplete;
        mMessageOnError = messageOnError;
        mModuleId = module;

        // Attaches only when work is running now; a failure found on this first check is attached
        // and failed inside checkStatus, and a success found here creates no entry.
        if(checkStatus()) {
            attach(mModuleId);
        }
    }

    private void onChange() {
        // The cursor that carried the notification is unregistered and closed before checkStatus
        // replaces mCursor with a fresh query.
        mCursor.unregisterContentObserver(mDbObserver);
        mCursor.close();

        checkStatus();
    }

    private boolean checkStatus() {
        // Defaults to FAILED, so a null cursor or a query with no rows ends as a failure.
        Completion isActive = Completion.FAILED;

        mCursor = YellowFleetApp.getAppContext().getContentResolver().query(mUri, new String[] { "status" }, mSelect, mArg, null);
        if(mCursor != null && mCursor.moveToFirst()) {
            boolean failed = false;
            do {
                final short status = mCursor.getShort(mCursor.getColumnIndexOrThrow("status"));
                Logger.get().logDebug(TAG, "DB observer, row found with status " + status + ", running: " + (status > MSG_STATE.STATUS_ERROR.toDB() && status < mMinStatusForRunning));

                // One running row is enough: the scan stops and the cursor stays open for
                // observing.
                if(status > MSG_STATE.STATUS_ERROR.toDB() && status < mMinStatusForRunning) {
                    // Process is active, stop immediately
                    isActive = Completion.RUNNING;
                    break;
                }

                // A row at exactly the error status marks failure unless some row is running; rows
                // only at or above the threshold give SUCCESS.
                if(!failed) {
                    failed = (status == MSG_STATE.STATUS_ERROR.toDB());
                }
            }
            while(mCursor.moveToNext());

            if(isActive != Completion.RUNNING) {
                isActive = failed ? Completion.FAILED : Completion.SUCCESS;
            }
        }

        if(isActive == Completion.RUNNING) {
            // mValid is set only after registration, so the content observer acts on one change
            // per registration.
            mCursor.registerContentObserver(mDbObserver);
            mValid.set(true);

            return true;
        }

        if(mCursor != null) {
            mCursor.close();
        }

        // Attaching right before dismissing lets a failure found on the first check still create
        // an entry that is then failed; on later checks attach does nothing because an entry
        // already exists.
        if(isActive == Completion.FAILED) {
            attach(mModuleId);
        }

        // A success ends the entry, or does nothing if none was attached; the error message is
        // only passed on as the fail reason.
        dismiss(isActive == Completion.FAILED, mMessageOnError);
        return false;
    }

    private final Uri mUri;
    private final String mSelect;
    private final String[] mArg;
    private final int mMinStatusForRunning;
    private final String mMessageOnError;
    private final ContentObserver mDbObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            // The compare-and-set collapses a burst of notifications into one re-check, which runs
            // asynchronously rather than on the notifying thread.
            if(mValid.compareAndSet(true, false)) {
                ChainableFuture.runAsync(() -> MessageQueueObserver.this.onChange());
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };
    private final ModuleIdentifiers mModuleId;

    private Cursor mCursor;
    private final AtomicBoolean mValid = new AtomicBoolean(false);
}
