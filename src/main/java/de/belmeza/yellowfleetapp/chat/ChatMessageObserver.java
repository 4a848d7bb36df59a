/*
 * Keeps an in-memory model of chat messages built from queued PNA rows (57 incoming, 58 outgoing,
 * 52 status) and publishes it through Flow events, and also purges old chat rows from the queue.
 * Two observers feed it: message rows go through insertFromDB, preFilter and loadCompleted, which
 * swaps in a fresh MsgCollect, and file rows go through insertFileFromDb and filesChanged. Both
 * paths end in provideAnyChanges, which attaches file entries to incoming messages on the
 * AG.common executor, publishes the sorted list, then the unread count. The static fetchOrDelete
 * either counts or deletes old, complete conversations, and gTimeSpanToDelete lets a newer count
 * request abort an older one.
 */
package de.belmeza.yellowfleetapp.chat;

import android.database.Cursor;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.JsonToData;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.FileProvider;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton; observation starts when instance() first constructs it and is not tied to any
 * lifecycle.
 */
public class ChatMessageObserver {
    private static final String TAG = "ChatMessageModule-DBObserver";

    private static ChatMessageObserver mInstance;

    /**
     * Latest cutoff passed to checkOlderThen; counting scans compare their own cutoff against it
     * and throw ChangedValueException once a newer request has replaced it.
     */
    private static final AtomicLong gTimeSpanToDelete = new AtomicLong(0);
    
    /**
     * Readers always see one whole collection, because loadCompleted replaces the reference
     * instead of editing the old collection; it starts out empty until the first load.
     */
    private final AtomicReference<MsgCollect> mMsgCollect = new AtomicReference<>(new MsgCollect());
    /**
     * File entries keyed by their Hash, rebuilt by filesChanged and copied before any async use.
     */
    private final Map<String, FileHashTable> mFileHashTables = new HashMap<>();
    /**
     * Built lazily by getOrCreateUnescape and stays null if building fails.
     */
    private JsonToData mPna58Unescape = null;
    
    /**
     * Watches rows with pna_number 58, 57 or 52 in insert order, so later rows of the same message
     * id overwrite earlier ones in preFilter.
     */
    private final EntryStatusObserver<ChatTransData> mMsgObserver = new EntryStatusObserver<>(TAG, PnaProvider.URI,
            "pna_number IN ( 58, 57, 52 )",null, "inserttime ASC",
            this::makeForDB, this::insertFromDB, this::preFilter, this::loadCompleted);
    /**
     * Watches every file row and hands the gathered list to filesChanged.
     */
    private final EntryStatusObserver<List<FileHashTable>> mFileObserver = new EntryStatusObserver<>(TAG, FileProvider.getUri(FileProvider.CONTENT_FILE),
            null, null,null,
            () -> new ArrayList<>(), ChatMessageObserver::insertFileFromDb, this::filesChanged);
    
    /**
     * Both observers start immediately, so the first loads may run before instance() returns to
     * its caller.
     */
    private ChatMessageObserver() {
        Logger.get().d(TAG, "Start the permanent observation.");
        mMsgObserver.initWithoutLifeCycle();
        mFileObserver.initWithoutLifeCycle();
    }

    /**
     * Synchronized so concurrent first calls cannot build two observers.
     */
    public static synchronized ChatMessageObserver instance() {
        var inst = mInstance;
        if (inst == null)
            mInstance = inst = new ChatMessageObserver();
        return inst;
    }

    /**
     * Looks only at incoming (57) messages of the last load, keyed by their messageId; the HashMap
     * gives null for unknown ids.
     */
    public ChatMessage getInMsgById(long messageId) {
        return mMsgCollect.get().mMsgIn.get(messageId);
    }

    public boolean alreadyReceived(long messageId) {
        return mMsgCollect.get().mMsgIn.containsKey(messageId);
    }

    /**
     * The read set can hold ids with no incoming message (for example ones added by sendRead), so
     * the difference is clamped at zero.
     */
    int getUnreadCount() {
        var collect = mMsgCollect.get();
        return Math.max(collect.mMsgIn.size() - collect.mMsgRead.size(), 0);
    }

    /**
     * Uses the read flags that preFilter set from the 52 read confirmations.
     */
    public List<ChatMessage> getUnreadMessages() {
        var tmpMsgIds = new ArrayList<ChatMessage>();
        for (var msgInCollection : mMsgCollect.get().mMsgIn.values() )
            if (  ! msgInCollection.read() )
                tmpMsgIds.add( msgInCollection );
        return tmpMsgIds;
    }

    /**
     * Counts without deleting on the AG.common executor; the returned pair is (messages to delete,
     * messages in scope), excluding 52 rows. A later call with another cutoff makes this run fail
     * with ChangedValueException.
     */
    public static ChainableFuture<Pair<Integer, Integer>> checkOlderThen(long before) {
        gTimeSpanToDelete.set(before);
        return ChainableFuture.produceAsync(() -> fetchOrDelete(before, true), QueuedExecutor.Pool.instance().byName("AG.common"));
    }

    /**
     * Deletes for real and only logs failures; it does not touch gTimeSpanToDelete and runs with
     * pretend false, so it is never aborted by a newer cutoff.
     */
    public static void deleteOlderThen(long before) {
        ChainableFuture.produceAsync(() -> fetchOrDelete(before, false))
                .whenCompleteAsync(Logger.onFailedResult(TAG, "deleteOlderThen() failed"));
    }

    /**
     * Builds a map of queue row _id to a JSON summary, removes orphan 52s and incomplete
     * conversations from scope, selects rows created before the cutoff, then adjusts the selection
     * so conversations with newer replies survive. Only when pretend is false are files and rows
     * removed.
     */
    private static Pair<Integer, Integer> fetchOrDelete(long before, boolean pretend) throws Exception {
        Map<Integer, JSONObject> inRecords = new HashMap<>();
        Map<Integer, JSONObject> toDelete = new HashMap<>();
        boolean changed = false;

        // A counting run only needs read access; deletion needs the writable database.
        var db = pretend ? DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase()
                : DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();

        // Any exception, including ChangedValueException, skips setTransactionSuccessful, so
        // nothing is committed.
        db.beginTransactionNonExclusive();
        try {

            // Fetch all chat data from the queue...
            try (var cursor = db.query("pnatoyfqueue", new String[]{"_id", "status", "pna_number", "pna"},
                    "pna_number IN (58, 57, 52)", null, null, null, null)) {
                fetchOrDelete_fromDB(before, pretend, cursor, inRecords);
            }

            // Stray 52 with no 57 in scope? Flag and remove them!
            Map<Integer, JSONObject> strayMessages = fetchOrDelete_removeOrphan(before, pretend, inRecords);

            // Drop incomplete or unconfirmed conversations from the scope
            fetchOrDelete_removeIncomplete(before, pretend, inRecords);

            // Cook the list of things to be deleted "raw"
            for (var pnaRow : inRecords.entrySet()) {
                // 52 summaries carry createdOn 0, so they never enter toDelete here; they come in
                // only through includePna52 or as strays.
                if (pnaRow.getValue().getLong("createdOn") > 0 && pnaRow.getValue().getLong("createdOn") < before)
                    toDelete.put(pnaRow.getKey(), pnaRow.getValue());
                if (pretend && (gTimeSpanToDelete.get() != before))
                    throw new ChangedValueException();
            }

            // Keep all 57 that still have a newer 58 in their communication path, and the 58 of such kept 57
            fetchOrDelete_excludeBeyond(before, pretend, inRecords, toDelete);

            // Also delete all 52 that belong to a 57 being deleted
            fetchOrDelete_includePna52(before, pretend, inRecords, toDelete);

            // Add stray PnAs which can't be matched to any PnA to the list to be deleted
            toDelete.putAll(strayMessages);

            // Now, as the dust is settling, it's time to clean things up.
            if (( ! toDelete.isEmpty() ) && ( ! pretend )) {
                // Only 57 and 58 rows are inspected; each non-empty message value is collected, 58
                // values after unescaping, and the set is passed to Localization before the rows
                // are deleted.
                final var filesToDelete = new HashSet<String>();
                for (var toSet : toDelete.values()) {
                    int pnaNumber = toSet.optInt("pna");
                    if (pnaNumber != 58 && pnaNumber != 57)
                        continue; // Only 57 and 58 carry message texts
                    var factory = toSet.optString("message");
                    if ( ! factory.isEmpty() ) {
                        if (pnaNumber == 58)
                            factory = CompressibleJSONObject.unescape(factory, true);
                        filesToDelete.add(factory);
                    }
                }
                Localization.instance().delete(filesToDelete);

                // Rows are deleted one by one by their queue _id, inside the same transaction.
                for (Integer removeMessageId : toDelete.keySet())
                    db.delete("pnatoyfqueue", "_id= ?", new String[]{String.valueOf(removeMessageId)});

                changed = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after endTransaction so observers reload committed data, and only when rows were
        // actually deleted.
        if (changed)
            YellowFleetApp.getAppContext().getContentResolver().notifyChange(PnaProvider.URI, null);

        // Example: a deletable 57 with its 58 and two 52s in a scope of five rows gives (2, 3)
        // when one other 57 stays.
        return Pair.create(extractRealCount(toDelete), extractRealCount(inRecords));
    }

    /**
     * Turns each 58, 57 or 52 row into a JSON summary keyed by its _id, tagged with pna and status
     * for the later passes.
     */
    private static void fetchOrDelete_fromDB(long before, boolean pretend, Cursor cursor, Map<Integer, JSONObject> inRecords) throws Exception {
        if (cursor.moveToFirst())
            do {
                if (pretend && (gTimeSpanToDelete.get() != before))
                    throw new ChangedValueException();

                int pnaNumber = cursor.getInt(cursor.getColumnIndexOrThrow("pna_number"));
                var pna = cursor.getString(cursor.getColumnIndexOrThrow("pna"));
                JSONObject queuedRecord = null;
                switch (pnaNumber) {
                    // 58 rows are pipe-separated with the JSON payload in field 5, which may be
                    // gzip-compressed first.
                    case 58 -> queuedRecord = new JSONObject(decompressOrDeliver(pna.split("\\|"))[5]);
                    case 57 -> queuedRecord = new JSONObject(pna);
                    // 52 rows hold the message id in field 4 and a status in field 5; status 2
                    // counts as confirmed.
                    case 52 -> queuedRecord = new JSONObject()
                            .put("id", Long.parseLong(pna.split("\\|")[4]))
                            .put("createdOn", 0L)
                            .put("confirmed", Integer.parseInt(pna.split("\\|")[5]) == 2);
                }
                if (queuedRecord != null)
                    inRecords.put(cursor.getInt(cursor.getColumnIndexOrThrow("_id")), queuedRecord
                            .put("pna", pnaNumber)
                            .put("status", cursor.getInt(cursor.getColumnIndexOrThrow("status"))));
            } while (cursor.moveToNext());
    }

    /**
     * Moves each 52 whose id matches no 57 in scope into the returned stray map; those are deleted
     * regardless of age.
     */
    private static Map<Integer, JSONObject> fetchOrDelete_removeOrphan(long before, boolean pretend, Map<Integer, JSONObject> inRecords) throws Exception {
        Map<Integer, JSONObject> strayMessages = new HashMap<>();
        for (Iterator<Map.Entry<Integer, JSONObject>> iterator = inRecords.entrySet().iterator(); iterator.hasNext();) {
            var pnaRow = iterator.next();
            boolean keep52 = false;
            if (pnaRow.getValue().getInt("pna") == 52) {
                long foreignKey = pnaRow.getValue().getLong("id");
                for (var pnaSearch : inRecords.values()) {
                    if ((pnaSearch.getInt("pna") == 57)
                            && (pnaSearch.getLong("id") == foreignKey)) {
                        keep52 = true;
                        break;
                    }
                    if (pretend && (gTimeSpanToDelete.get() != before))
                        throw new ChangedValueException();
                }
                if ( ! keep52 ) {
                    strayMessages.put(pnaRow.getKey(), pnaRow.getValue());
                    // Safe because the inner scan over values has finished before the outer
                    // iterator removes the entry.
                    iterator.remove();
                }
            }
            if (pretend && (gTimeSpanToDelete.get() != before))
                throw new ChangedValueException();
        }
        return strayMessages;
    }

    /**
     * Groups each 57 with its 52s (same id) and 58s (threadId equal to the id) into one scope, and
     * drops the whole scope if any member is not STATUS_COMPLETE or no 52 in it is confirmed.
     */
    private static void fetchOrDelete_removeIncomplete(long before, boolean pretend, Map<Integer, JSONObject> inRecords) throws Exception {
        Set<Integer> scheduledToRemove = new HashSet<>();
        Set<Integer> alreadyFoundInScope = new HashSet<>();
        for (var pnaRow : inRecords.entrySet()) {
            if (alreadyFoundInScope.contains(pnaRow.getKey()))
                continue;

            var scope = new HashSet<Integer>();
            var confirmed = false;
            // A row's own status counts too, so one unfinished row keeps its whole conversation
            // out of scope.
            var partial = (pnaRow.getValue().getInt("status") != MSG_STATE.STATUS_COMPLETE.toDB());
            scope.add(pnaRow.getKey());
            // A 58 points to its conversation through threadId, while 57 and 52 use id, so any
            // member leads to the same group.
            var foreignKey = (pnaRow.getValue().getInt("pna") == 58)
                        ? pnaRow.getValue().getLong("threadId")
                        : pnaRow.getValue().getLong("id");
            
            // A 58 with threadId 0 forms a scope of itself, decided only by its own status, with
            // no confirmation needed.
            if (foreignKey != 0) {
                for (var scanIn : inRecords.entrySet()) {
                    var pnaNumber = scanIn.getValue().getInt("pna");
                    if ((pnaNumber == 52)
                            && (scanIn.getValue().getLong("id") == foreignKey)) {
                            scope.add(scanIn.getKey());
                            confirmed |= scanIn.getValue().getBoolean("confirmed");
                            partial |= scanIn.getValue().getInt("status") != MSG_STATE.STATUS_COMPLETE.toDB();
                    } else if ((pnaNumber == 58)
                            && (scanIn.getValue().getLong("threadId") == foreignKey)) {
                            scope.add(scanIn.getKey());
                            partial |= scanIn.getValue().getInt("status") != MSG_STATE.STATUS_COMPLETE.toDB();
                    } else if ((pnaNumber == 57)
                            && (scanIn.getValue().getLong("id") == foreignKey)) {
                            scope.add(scanIn.getKey());
                    }
                    if (pretend && (gTimeSpanToDelete.get() != before))
                        throw new ChangedValueException();
                }
                // Example: a complete 57 with id 7 whose only 52 has status 1 is not confirmed, so
                // id 7's rows are removed from scope and neither counted nor deleted.
                if ( ! confirmed )
                    partial = true;
            }

            if (partial)
                scheduledToRemove.addAll(scope);

            // Every row of a decided scope is skipped later, so each conversation is judged once.
            alreadyFoundInScope.addAll(scope);

            if (pretend && (gTimeSpanToDelete.get() != before))
                throw new ChangedValueException();
        }

        // And remove all the data scheduled for removal, that have been collected in one of the scans
        for (Iterator<Map.Entry<Integer, JSONObject>> iterator = inRecords.entrySet().iterator(); iterator.hasNext();) {
            var pnaRow = iterator.next();
            if (scheduledToRemove.contains(pnaRow.getKey()))
                iterator.remove();
            if (pretend && (gTimeSpanToDelete.get() != before))
                throw new ChangedValueException();
        }
    }

    /**
     * First pass spares any 57 that still has a 58 reply at or after the cutoff; the second pass
     * then spares old 58 replies whose 57 is still in scope but not being deleted.
     */
    private static void fetchOrDelete_excludeBeyond(long before, boolean pretend, Map<Integer, JSONObject> inRecords, Map<Integer, JSONObject> toDelete) throws Exception {
        for (Iterator<Map.Entry<Integer, JSONObject>> iterator = toDelete.entrySet().iterator(); iterator.hasNext();) {
            var pnaRow = iterator.next();
            if (pnaRow.getValue().getInt("pna") == 57) {
                long foreignKey = pnaRow.getValue().getLong("id");
                for (var pnaSearch : inRecords.values()) {
                    if ((pnaSearch.getInt("pna") == 58)
                            && (pnaSearch.getLong("threadId") == foreignKey)
                            && (pnaSearch.getLong("createdOn") >= before)) {
                        iterator.remove();
                        break;
                    }
                    if (pretend && (gTimeSpanToDelete.get() != before))
                        throw new ChangedValueException();
                }
            }
            if (pretend && (gTimeSpanToDelete.get() != before))
                throw new ChangedValueException();
        }
        // A 58 whose 57 is also being deleted stays selected; one whose 57 is absent from the
        // scope also stays selected.
        for (Iterator<Map.Entry<Integer, JSONObject>> iterator = toDelete.entrySet().iterator(); iterator.hasNext();) {
            var pnaRow = iterator.next();
            boolean keep58 = false;
            if ((pnaRow.getValue().getInt("pna") == 58) && (pnaRow.getValue().getLong("threadId") != 0)) {
                long foreignKey = pnaRow.getValue().getLong("threadId");
                for (var pnaSearch : toDelete.values()) {
                    if ((pnaSearch.getInt("pna") == 57)
                            && (pnaSearch.getLong("id") == foreignKey)) {
                        keep58 = true;
                        break;
                    }
                    if (pretend && (gTimeSpanToDelete.get() != before))
                        throw new ChangedValueException();
                }
                if ( ! keep58 )
                    for (var pnaSearch : inRecords.values())
                        if ((pnaSearch.getInt("pna") == 57)
                                && (pnaSearch.getLong("id") == foreignKey)) {
                            iterator.remove();
                            break;
                        }
            }
            if (pretend && (gTimeSpanToDelete.get() != before))
                throw new ChangedValueException();
        }
    }

    /**
     * Adds every 52 whose 57 is selected for deletion, since those status rows belong to the
     * removed message.
     */
    private static void fetchOrDelete_includePna52(long before, boolean pretend, Map<Integer, JSONObject> inRecords, Map<Integer, JSONObject> toDelete) throws Exception {
        for (var pnaRow : inRecords.entrySet()) {
            if (pnaRow.getValue().getInt("pna") == 52) {
                long foreignKey = pnaRow.getValue().getLong("id");
                for (var pnaSearch : toDelete.values()) {
                    if ((pnaSearch.getInt("pna") == 57)
                            && (pnaSearch.getLong("id") == foreignKey)) {
                        // The loop breaks right after the put, so the values() iteration is not
                        // continued after the map changed.
                        toDelete.put(pnaRow.getKey(), pnaRow.getValue());
                        break;
                    }
                    if (pretend && (gTimeSpanToDelete.get() != before))
                        throw new ChangedValueException();
                }
            }
            if (pretend && (gTimeSpanToDelete.get() != before))
                throw new ChangedValueException();
        }
    }

    /**
     * Counts messages only; 52 status rows are left out of both returned numbers.
     */
    private static int extractRealCount(Map<Integer, JSONObject> records) throws JSONException {
        int result = 0;
        for (var messageData : records.values())
            if (messageData.getInt("pna") != 52)
                result ++;
        return result;
    }
    
    /**
     * Marks the message read locally at once and queues a 52 with MSG_READ; an id already in the
     * read set sends nothing.
     */
    public void sendRead(long messageId) {
        var msgCollect = mMsgCollect.get();
        if ( ! msgCollect.mMsgRead.contains(messageId) ) {
            msgCollect.mMsgRead.add(messageId);
            PNAProcessor.number( 52 ).addValues( messageId, ChatMessage.MsgStatus.MSG_READ.toPNA() ).handle();
        }
    }

    /**
     * A failed build leaves the field null, so the next call tries again; callers get null until
     * it succeeds.
     */
    private JsonToData getOrCreateUnescape()  {
        if (mPna58Unescape == null) {
            try {
                mPna58Unescape = JsonToData.build(58);
            } catch (Throwable ignore) {
                mPna58Unescape = null;
            }
        }
        return mPna58Unescape;
    }

    private ChatTransData makeForDB() {
        return new ChatTransData();
    }

    /**
     * Collects raw rows for preFilter; rows tagged with another device's IMEI are skipped, while
     * rows with an empty IMEI are kept.
     */
    private void insertFromDB(ChatTransData transTarget, Cursor cursor) throws Exception {
        PnaTable pna = PnaTable.getItem(cursor);
        if (( ! pna.Imei.isEmpty()
                && ! pna.Imei.equals(ApiUtils.fetchImei(null) )))
            return;

        // 58 rows are stored decompressed so ChatMessage parses plain text.
        if (pna.PnaNumber == 58)
            pna.Pna = String.join("|", decompressOrDeliver(pna.Pna.split("\\|")));

        transTarget.mDbEntries.add(pna);
    }

    /**
     * Field 4 is the encoding flag: 2 means field 5 is Base64YF-encoded gzip. The array is changed
     * in place and returned.
     */
    private static String[] decompressOrDeliver(String[] data) {
        if (Integer.parseInt(data[4]) == 2) {
            String decompressed;
            try {
                decompressed = new String(GzipUtils.decompress(Base64YF.decode(data[5])), StandardCharsets.UTF_8);
            } catch (Throwable t) {
                decompressed = data[5];
            }
            // Even if decoding fails and the raw text is kept, the row is marked as flag 1 from
            // here on.
            data[4] = "1";
            data[5] = decompressed;
        }
        return data;
    }

    /**
     * Builds the new MsgCollect from the rows insertFromDB gathered; loadCompleted then publishes
     * it.
     */
    private ChatTransData preFilter(ChatTransData transTarget) throws Exception {
        // Filter out any PnA 52 that do not...
        List<PnaTable> dbEntry = transTarget.mDbEntries;
        updatePData:
        for (var pIt = dbEntry.listIterator(); pIt.hasNext(); ) {
            var pna = pIt.next();
            if (pna.PnaNumber == 52) {
                // ...belong to a known PnA 57
                var messageId = ParsePNA.execute(pna.Pna, null).getLong("messageId");
                for (var pna57 : dbEntry)
                    if ((pna57.PnaNumber == 57)
                            && (new JSONObject(pna57.Pna).getLong("id") == messageId))
                        continue updatePData;
                pIt.remove();
            }
        }

        // 52 rows only add to the read set when their indent is MSG_READ; other status values are
        // ignored here.
        var collector = transTarget.mCollection;
        for (var pna : dbEntry)
            switch (pna.PnaNumber) {
                case 52:
                    var msgReadData = ParsePNA.execute(pna.Pna, null);
                    if (msgReadData.getInt("indent") == ChatMessage.MsgStatus.MSG_READ.toPNA())
                        collector.mMsgRead.add(msgReadData.getLong("messageId"));
                    break;
                
                case 57:
                    var newMessage = new ChatMessage(pna, null);
                    // Duplicate ids overwrite, so with rows in insert order the newest 57 wins.
                    collector.mMsgIn.put(newMessage.messageId(), newMessage);
                    break;
                
                case 58:
                    collector.mMsgOut.add(new ChatMessage(pna, getOrCreateUnescape()));
            }
        
        // Incoming messages are read when a read confirmation exists for their id.
        for (var message : collector.mMsgIn.values())
            message.read(collector.mMsgRead.contains(message.messageId()));
        
        // Outgoing messages count as read up to the last read-confirmation time, inclusive; later
        // ones stay unread.
        var levelTime = ConfigurationManager.Chat.lastReadConfirmation();
        for (var msgOut : collector.mMsgOut)
            msgOut.read(msgOut.createdOn() <= levelTime );
        
        // A reply is attached to its incoming message only when threadId is nonzero and that
        // message is in this load.
        for (var msgOut : collector.mMsgOut) {
            if (msgOut.threadId() == 0)
                continue; // Nonviable response
            var msgIn = collector.mMsgIn.get(msgOut.threadId());
            if (msgIn == null)
                continue; // Nonviable response
            msgIn.setResponseData(msgOut);
        }
        
        return null;
    }

    /**
     * Runs after preFilter has filled the collection, then publishes it with the current file
     * entries.
     */
    private void loadCompleted(ChatTransData transTarget) {
        Logger.get().d(TAG, "loadCompleted(): publishing anything");
        
        // Replaces the whole collection, so sendRead marks made on the old one are carried over
        // only if a 52 row for them has been loaded.
        mMsgCollect.set(transTarget.mCollection);

        provideAnyChanges();
    }

    private static void insertFileFromDb(List<FileHashTable> target, Cursor cursor) {
        target.add(FileHashTable.getItem(cursor));
    }

    /**
     * Rebuilds the hash map from the full file list; with duplicate hashes the last row wins.
     */
    private void filesChanged(List<FileHashTable> transTarget) {
        Logger.get().d(TAG, "filesChanged(): publishing anything");

        mFileHashTables.clear();

        for (var fht : transTarget)
            mFileHashTables.put(fht.Hash, fht);

        provideAnyChanges();
    }

    /**
     * Snapshots the file map, maps it onto the messages on AG.common, publishes the sorted list
     * and then the unread count via thenAcceptUI.
     */
    private void provideAnyChanges() {
        // The copy keeps a later filesChanged from clearing the map under the async task;
        // Map.copyOf rejects null keys or values.
        var hashTables = Map.copyOf(mFileHashTables);
        internalPublish(false,
                ChainableFuture.<MsgCollect>produceAsync(() -> {
                    return mapFileHashTablesToMsg(hashTables);
                }, QueuedExecutor.Pool.instance().byName("AG.common")))
                .thenAcceptUI(ignore -> provideUnreadCount())
                .whenCompleteAsync(Logger.onFailedResult(TAG, "loadCompleted() failed"));
    }

    /**
     * Works on whatever collection is current when the task runs and edits its messages in place.
     */
    private MsgCollect mapFileHashTablesToMsg(Map<String, FileHashTable> hashTables) {
        MsgCollect msgCollect = mMsgCollect.get();
        for (var message : msgCollect.mMsgIn.values()) {
            // Cleared first so file entries removed since the last run do not linger.
            message.hashTables().clear();
            for (var fileId : message.files()) {
                var fht = hashTables.get(fileId);
                if (fht != null)
                    message.hashTables().add(fht);
            }
        }
        return msgCollect;
    }

    /**
     * Unlike getUnreadCount, this value is not clamped at zero.
     */
    private void provideUnreadCount() throws Throwable {
        var msgCollect = mMsgCollect.get();
        Flow.instance().publish(FlowEvent.UNREAD_MESSAGE_COUNT, msgCollect.mMsgIn.size() - msgCollect.mMsgRead.size());
    }

    /**
     * Lists incoming messages plus standalone outgoing ones; replies with a threadId are reached
     * only through their incoming message.
     */
    private List<ChatMessage> collectAndSortMessages(boolean resetShowTranslate, MsgCollect msgCollect) {
        var buffer = new ArrayList<ChatMessage>();
        for (var msgEntry : msgCollect.mMsgOut)
            if (msgEntry.threadId() == 0)
                buffer.add(msgEntry);

        buffer.addAll(msgCollect.mMsgIn.values());
        buffer.sort(new MessageComparator());

        if (resetShowTranslate)
            for (var chatMessage : buffer)
                chatMessage.resetShowTranslation();

        return buffer;
    }

    /**
     * Sorting runs on AG.common, and the MESSAGE_MODEL_CHANGED publish goes through thenAcceptUI;
     * failures are only logged.
     */
    private ChainableFuture<Void> internalPublish(boolean resetShowTranslate, ChainableFuture<MsgCollect> msgCollect) {
        return msgCollect
                .thenApplyAsync(collect -> collectAndSortMessages(resetShowTranslate, collect), QueuedExecutor.Pool.instance().byName("AG.common"))
                .thenAcceptUI(messages -> Flow.instance().publish(FlowEvent.MESSAGE_MODEL_CHANGED, messages))
                .whenCompleteAsync(Logger.onFailedResult(TAG, "publish("+resetShowTranslate+") failed"));
    }

    /**
     * Republishes the current collection without rereading the database.
     */
    public void publish(boolean resetShowTranslate) {
        internalPublish(resetShowTranslate,
                ChainableFuture.completedFuture(mMsgCollect.get())
        );
    }

    /**
     * Only the message observer is recreated; file entries stay as the last filesChanged left
     * them.
     */
    public void rescan() {
        Logger.get().i(TAG, "Forced rescanning of chat messages.");
        mMsgObserver.recreate(null);
    }

    /**
     * Signals that a newer checkOlderThen cutoff has superseded a running count.
     */
    public static class ChangedValueException extends Exception {}

    /**
     * Scratch state of one message load: raw rows from insertFromDB and the collection preFilter
     * builds from them.
     */
    private static class ChatTransData {
        private final List<PnaTable> mDbEntries = new ArrayList<>();
        private final MsgCollect mCollection = new MsgCollect();
    }

    /**
     * Outgoing 58 messages, incoming 57 messages by messageId, and ids confirmed as read.
     */
    private static class MsgCollect {
        private final List<ChatMessage> mMsgOut = new ArrayList<>();
        private final Map<Long, ChatMessage> mMsgIn = new HashMap<>();
        private final Set<Long> mMsgRead = new HashSet<>();
    }

    /**
     * Orders by createdOn ascending; comparing Dates of the millisecond values matches comparing
     * the longs.
     */
    private static class MessageComparator implements Comparator<ChatMessage> {
        @Override
        public int compare(ChatMessage message1, ChatMessage message2) {
            return new Date(message1.createdOn()).compareTo(new Date(message2.createdOn()));
        }
    }
}
