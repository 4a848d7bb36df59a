/*
 * Keeps outgoing portal messages in three content-provider tables, keyed by the codes 200, 210 and
 * 100, and keeps the persisted rolling message counter. getNextMessages first prunes old completed
 * rows and marks rows that were retried too often or have waited too long as errors. It then
 * queries each table for rows in sendable states and wraps each row in a PortalMsgOut.
 * setAcknowledge moves rows that carry an acknowledged counter to their next state and queues
 * deletion of listed completed PNA rows. The counter is shared between a static field and
 * SharedPreferences; loadMsgEnum makes the next call reload it.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.BaseCommunication;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.database.LocationQueueTable;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.LocationProvider;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class MessageQueueManager
{
    private static final String TAG = "TunnelCommunication-MessageQueueManager";

    /**
     * Read in the static initializer, so the application context must already be available when
     * this class is first touched.
     */
    private static final SharedPreferences              sPreferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
    public static final String                          KEY_MESSAGE_COUNTER = "yfmessageenum";
    /**
     * Minimum gap of 3 hours between two clearMessages runs, measured against
     * YellowFleetApp.gLastMsgCleanUp.
     */
    private static final long                           CLEAN_UP_AFTER = TimeUnit.HOURS.toMillis(3);
    /**
     * -1 means the counter has not been loaded from preferences yet; getNextMsgEnum loads it
     * lazily on first use.
     */
    private static int                                  sMsgEnum = -1;

    /**
     * A new map is built on each call. Its keys are the codes getNextMessages compares to choose
     * the row parser. HashMap iteration order is unspecified, so the tables are not visited in a
     * fixed order.
     */
    public static Map<Integer, Uri> getUris()
    {
        Map<Integer, Uri> uriMap = new HashMap<>();
        uriMap.put(200, PnaProvider.URI);
        uriMap.put(210, PnfProvider.URI);
        uriMap.put(100, LocationProvider.URI);
        return uriMap;
    }

    /**
     * Synchronized so that loading, incrementing and persisting never interleave between threads.
     * The result stays in 1..9999: a stored 0 yields 1, and a stored 9999 increments to 10000,
     * wraps to 1 and requests an asynchronous tunnel restart.
     */
    public static synchronized int getNextMsgEnum()
    {
        try
        {
            if (sMsgEnum == -1)
                sMsgEnum = sPreferences.getInt(KEY_MESSAGE_COUNTER, 0);

            sMsgEnum++;
            if (sMsgEnum > 9999)
            {
                sMsgEnum = 1;
                Logger.get().d(TAG, "getNextMsgEnum(): MSG enum = 1 -> restart tunnel");
                CommunicationService.actionRestartAsync(YellowFleetApp.getAppContext());
            }

            // apply() persists in the background, so within this process the static field, not the
            // stored value, is authoritative.
            sPreferences.edit().putInt(KEY_MESSAGE_COUNTER, sMsgEnum).apply();
            return sMsgEnum;
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "getNextMsgEnum()", e);
            // Any exception yields 1 without persisting, so callers always receive a usable
            // counter.
            return 1;
        }
    }

    /**
     * Only clears the in-memory value; the stored counter is untouched and is read again on the
     * next getNextMsgEnum call.
     */
    public static synchronized void loadMsgEnum(boolean restartTunnel)
    {
        Logger.get().d(TAG, "loadMsgEnum(): MSG enum = -1 -> restart tunnel");
        sMsgEnum = -1;
        if (restartTunnel)
            CommunicationService.actionRestartAsync(YellowFleetApp.getAppContext());
    }

    public static YfPortalMessage[] getNextYfaMessages(boolean includeSent)
    {
        List<YfPortalMessage> yfMessages = new ArrayList<>();
        for (PortalMsgOut pnmContent : getNextMessages(includeSent))
        {
            final YfPortalMessage yfPortalMessage = new YfPortalMessage();
            yfPortalMessage.setPnaPortalMessage(pnmContent);
            yfMessages.add(yfPortalMessage);
        }
        return yfMessages.toArray(new YfPortalMessage[0]);
    }

    /**
     * Cleanup and error marking run before the queries, so rows just switched to ERROR are no
     * longer selected. An exception stops the remaining tables, but messages already collected are
     * still returned; the result is never null.
     */
    public static PortalMsgOut[] getNextMessages(boolean includeSent)
    {
        Logger.get().d(BaseCommunication.tag(), "getNextMessages(" + includeSent + ")");

        clearMessages();
        setIncorrectMessages();

        List<PortalMsgOut> lstPortalMsgOuts = new ArrayList<>();

        try
        {
            for (Map.Entry<Integer, Uri> provider : getUris().entrySet())
            {
                // try-with-resources closes each cursor; a null cursor or an empty result
                // contributes nothing.
                try (Cursor cursor = getNextCursorMessages(provider.getValue(), includeSent))
                {
                    if (cursor != null && cursor.moveToFirst())
                    {
                        do
                        {
                            PortalMsgOut portalMsgOut = null;
                            if (provider.getKey() == 200)
                                portalMsgOut = new PortalMsgOut(PnaTable.getItem(cursor), PnaProvider.URI);
                            else if (provider.getKey() == 210)
                                portalMsgOut = new PortalMsgOut(PnfTable.getItem(cursor), PnfProvider.URI);
                            else if (provider.getKey() == 100)
                                portalMsgOut = new PortalMsgOut(LocationQueueTable.getItem(cursor), LocationProvider.URI);

                            if (portalMsgOut != null)
                            {
                                PBaseTable message = portalMsgOut.getMessage();
                                // Forms still waiting for a portal response are re-offered only 2
                                // minutes after their last update. Last updated 90 s ago: continue
                                // jumps to moveToNext and the row is skipped. Last updated 150 s
                                // ago: it is flagged for resend and included.
                                if (provider.getKey() == 210 && message.Status == MSG_STATE.STATUS_WAIT_OF_PORTAL_RESPONSE)
                                {
                                    if (System.currentTimeMillis() - message.UpdateTime > TimeUnit.MINUTES.toMillis(2))
                                    {
                                        Logger.get().d(BaseCommunication.tag(), "getNextMessages()  Id: " + message.Id + " - Resend now");
                                        portalMsgOut.reSend(true);
                                    }
                                    else continue;
                                }
                                lstPortalMsgOuts.add(portalMsgOut);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().a(BaseCommunication.tag(), "getNextMessages", e);
        }

        return lstPortalMsgOuts.toArray(new PortalMsgOut[0]);
    }

    /**
     * Two independent passes, each with its own catch, so a failure in the first does not block
     * the second. Pass one sets rows with more than 100 tries and a status above ERROR and at most
     * SENT to ERROR. Pass two does the same for forms still awaiting a portal response that have
     * more than one try and were inserted over 2 hours ago.
     */
    private static void setIncorrectMessages()
    {
        ContentValues newMsg = new ContentValues();
        newMsg.put("status", MSG_STATE.STATUS_ERROR.toDB());
        // The same ContentValues, status ERROR with the current time, is written by both passes.
        newMsg.put("updatetime", System.currentTimeMillis());

        try
        {
            for (Uri provider : getUris().values())
            {
                Context context = YellowFleetApp.getAppContext();
                String selection = "trycounter > ? AND status > ? AND status <= ? ";
                // Bound as a parameter and compared against trycounter, so the try limit is 100.
                String limit = "100";
                String[] selectionArgs = new String[]{limit, String.valueOf(MSG_STATE.STATUS_ERROR.toDB()), String.valueOf(MSG_STATE.STATUS_SENT.toDB())};
                // An exception here leaves the remaining tables of this pass unchanged.
                context.getContentResolver().update(provider, newMsg, selection, selectionArgs);
            }
        }
        catch (Exception e)
        {
            Logger.get().a(BaseCommunication.tag(), "setIncorrectMessages()", e);
        }

        try
        {
            Context context = YellowFleetApp.getAppContext();
            String selection = "trycounter > 1 AND inserttime < ? AND status = ?";
            final long thresholdTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2); // = 2 * 60 * 60 * 1000
            String[] selectionArgs = new String[]{String.valueOf(thresholdTime), String.valueOf(MSG_STATE.STATUS_WAIT_OF_PORTAL_RESPONSE.toDB())};
            int goodCount = context.getContentResolver().update(PnfProvider.URI, newMsg, selection, selectionArgs);
            if (goodCount > 0)
                Logger.get().w(BaseCommunication.tag(), "setIncorrectMessages(): " + goodCount + " forms was marked as corrupt.");
        }
        catch (Throwable ex)
        {
            Logger.get().e(BaseCommunication.tag(), "setIncorrectMessages(): forms without confirmation", ex);
        }
    }

    /**
     * Builds a selection of OR-joined status equalities with bound arguments, adding SENT only
     * when includeSent is true. The least-tried rows come first, then the oldest updates. The
     * caller must close the returned cursor.
     */
    private static Cursor getNextCursorMessages(Uri provider, boolean includeSent)
    {
        Context context = YellowFleetApp.getAppContext();

        final String SEPARATE = " OR ";
        final String ORDERBY = "trycounter ASC, updatetime ASC ";

        StringBuilder selectionBuilder = new StringBuilder();
        List<String> selectionArgs = new ArrayList<>();
        selectionBuilder.append("( ");
        selectionBuilder.append("status");
        selectionBuilder.append(" = ? ");
        selectionArgs.add(String.valueOf(MSG_STATE.STATUS_WAIT_OF_CONNECTION.toDB()));

        selectionBuilder.append(SEPARATE);
        selectionBuilder.append("status");
        selectionBuilder.append(" = ? ");
        selectionArgs.add(String.valueOf(MSG_STATE.STATUS_READY_TO_SEND.toDB()));

        selectionBuilder.append(SEPARATE);
        selectionBuilder.append("status");
        selectionBuilder.append(" = ? ");
        selectionArgs.add(String.valueOf(MSG_STATE.STATUS_WAIT_OF_PORTAL_RESPONSE.toDB()));

        if (includeSent)
        {
            selectionBuilder.append(SEPARATE);
            selectionBuilder.append("status");
            selectionBuilder.append(" = ? ");
            selectionArgs.add(String.valueOf(MSG_STATE.STATUS_SENT.toDB()));
        }

        selectionBuilder.append(" ) ");

        // A null projection returns all columns, which the table getItem parsers read.
        return context.getContentResolver().query(provider, null, selectionBuilder.toString(), selectionArgs.toArray(new String[0]), ORDERBY);
    }

    /**
     * Returns the number of rows changed across all three tables, or -1 on an exception. A row is
     * matched only if its status lies strictly between ERROR and the target status. A row already
     * at or past the target value is therefore skipped, and a repeated acknowledgment for the same
     * counter counts 0 for it.
     */
    public static int setAcknowledge(int msg_enum)
    {
        try
        {
            final List<Pair<Uri, ContentValues>> lstMessages = new ArrayList<>();

            // mark a pna
            ContentValues cvSend = new ContentValues();
            cvSend.put("updatetime", System.currentTimeMillis());
            cvSend.put("status", MSG_STATE.STATUS_COMPLETE.toDB());
            lstMessages.add(Pair.create(PnaProvider.URI, cvSend));

            // mark a form
            ContentValues cvConfirm = new ContentValues();
            cvConfirm.put("updatetime", System.currentTimeMillis());
            // Forms are not completed here; they move only to the waiting state and stay in the
            // send query.
            cvConfirm.put("status", MSG_STATE.STATUS_WAIT_OF_PORTAL_RESPONSE.toDB()); // second answer (execution) is coming
            lstMessages.add(Pair.create(PnfProvider.URI, cvConfirm));

            // mark a location
            lstMessages.add(Pair.create(LocationProvider.URI, cvSend));

            int        transferCount = 0, msgCount;
            for (Pair<Uri, ContentValues> res : lstMessages)
            {
                String              selection       = "yfcounter = ? AND status > ? AND status < ? ";
                String[]            selectionArgs   = new String[]{String.valueOf(msg_enum), String.valueOf(MSG_STATE.STATUS_ERROR.toDB()),
                                                                   String.valueOf(res.second.getAsInteger("status"))};

                msgCount = YellowFleetApp.getAppContext().getContentResolver().update(res.first, res.second, selection, selectionArgs);
                if (msgCount > 0)
                {
                    transferCount += msgCount;
                    Logger.get().i(BaseCommunication.tag(), msgCount + " acknowledge(s) for " +
                            msg_enum + " on table " + res.first.getPath() + " to state " +
                            MSG_STATE.fromDB(res.second.getAsInteger("status")));
                }
            }

            // Runs after the updates so that the PNA rows just set to COMPLETE qualify for
            // deletion; the deletion itself is asynchronous.
            clearResponseMessages();

            return transferCount;
        }
        catch (Exception e)
        {
            Logger.get().a(BaseCommunication.tag(), "setAcknowledge()", e);
        }

        return -1;
    }

    /**
     * Deletes COMPLETE PNA rows whose pna_number appears in gPnasToBeDeletedAfterAck. The numbers
     * are comma-joined into the IN list of the SQL text, while the status is bound. The deleted
     * count is logged on ChainableFuture.de(), and failures are logged by the final stage.
     */
    private static void clearResponseMessages()
    {
        final String pnaString = TextUtils.join(",", YellowFleetApp.gPnasToBeDeletedAfterAck);

        ChainableFuture.produceAsync(() -> YellowFleetApp.getAppContext().getContentResolver().delete(PnaProvider.URI, "status = ? AND " +
                "pna_number IN (" + pnaString + ")", new String[]{ String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB())}))
                .thenAcceptAsync((r) -> Logger.get().i(TAG, "clearResponseMessages(" + r + ") successfully"), ChainableFuture.de())
                .whenCompleteAsync(Logger.onFailedResult(TAG, "clearResponseMessages()"));
    }

    private static void clearMessages()
    {
        // Skips unless no cleanup has run yet (0) or the last one is at least 3 hours old.
        // Example: last run at T, call at T+2h, so now-3h = T-1h < T and the method returns.
        if (System.currentTimeMillis() - CLEAN_UP_AFTER < YellowFleetApp.gLastMsgCleanUp && YellowFleetApp.gLastMsgCleanUp != 0)
            return;

        Logger.get().d(TAG, "clearMessages()");

        // Stamped before the asynchronous deletes start, so even a failed run blocks the next
        // attempt for 3 hours.
        YellowFleetApp.gLastMsgCleanUp = System.currentTimeMillis();
        final long TIME_PERIOD_60_DAYS_MS = TimeUnit.DAYS.toMillis(60); // = 60 * 24 * 60 * 60 * 1000
        final long TIME_PERIOD_90_DAYS_MS = TimeUnit.DAYS.toMillis(90); // = 90 * 24 * 60 * 60 * 1000

        ChainableFuture.runAsync(() ->
        {
            // Completed locations are deleted regardless of age, while completed PNAs are kept 60
            // days and completed forms 90 days, measured by updatetime.
            YellowFleetApp.getAppContext().getContentResolver().delete(LocationProvider.URI, "status = ?",
                    new String[]{String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB())});

            int pnaCount = YellowFleetApp.getAppContext().getContentResolver().delete(PnaProvider.URI, "status = ? AND updatetime < ?",
                    new String[]{String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()), String.valueOf(System.currentTimeMillis() - TIME_PERIOD_60_DAYS_MS)});

            int pnfCount = YellowFleetApp.getAppContext().getContentResolver().delete(PnfProvider.URI, "status = ? AND updatetime < ?",
                    new String[]{String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()), String.valueOf(System.currentTimeMillis() - TIME_PERIOD_90_DAYS_MS)});

            Logger.get().d(TAG, "clearMessages() - in PNF table were rows deleted: " + pnfCount);
            Logger.get().d(TAG, "clearMessages() - in PNA table were rows deleted: " + pnaCount);
        })
        .whenCompleteAsync(Logger.onFailedResult(TAG,"failure on clearMessages()"));
    }

    /** __________________________________________ Connection handling ________________________________________ */

    public static void updateOnConnectionChanged(boolean isConnected)
    {
        // Only a transition to connected publishes GLOBAL_MESSAGE_ADDED, with no payload. Anything
        // thrown while publishing is swallowed, and a disconnect does nothing.
        if (isConnected)
        {
            try
            {
                Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);
            }
            catch (Throwable e) {}
        }
    }

    /**
     * Lazily created process-wide singleton, guarded by the class lock in instance().
     */
    public static class SerialMessage
    {
        private static SerialMessage gInstance;

        public static synchronized SerialMessage instance()
        {
            if (gInstance == null)
                gInstance = new SerialMessage();
            return gInstance;
        }

        private final Queue<String> mPending = new LinkedList<>();

        private SerialMessage() {}

        /**
         * Publishing happens while holding the queue lock. If publish returns nonzero, the message
         * is not queued and true is returned. If it returns 0, the message is queued; since
         * LinkedList.add always returns true, the result is then false.
         */
        public boolean add(String msg) throws Throwable
        {
            synchronized (mPending)
            {
                if (Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_SERIAL_ADD, msg) == 0)
                    return (mPending.add(msg) == false);
                return true;
            }
        }

        // hands every pending message to the handler, finishing with a null
        public void getPending(Consumer<String> handler) throws Throwable
        {
            // The lock is held during every handler call, so add blocks until the drain ends. An
            // empty queue yields a single null call, and an exception from the handler leaves the
            // remaining messages queued.
            synchronized (mPending)
            {
                String msg;
                do
                {
                    msg = mPending.poll();
                    handler.consume(msg);
                }
                while (msg != null);
            }
        }
    }
}
