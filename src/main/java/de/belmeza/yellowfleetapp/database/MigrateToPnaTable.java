/*
 * Moves pending items from older per-feature queue tables into the PNA table during an app
 * upgrade. The features are messages, workflow activities, inventory, events, logbook, fuel,
 * driving protocol and worktime. execute opens one database handle and passes it to each nested
 * migrator. Each migrator queries its source table, turns every row into PNA data with
 * PNAProcessor or DataToJson, and hands the row, the data and the PNA number to
 * PnaTable.storeMigrationPna. Each migrator's work runs inside ChainableFuture.runAsync with a
 * failure logger attached by whenCompleteUI, and execute never waits on the returned futures.
 * deleteAllPnas is a separate entry point that removes rows with a fixed set of PNA numbers
 * through PnaProvider.
 */
package de.belmeza.yellowfleetapp.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.chat.ChatMessage;
import de.belmeza.yellowfleetapp.inventory.DetailValue;
import de.belmeza.yellowfleetapp.inventory.ProfileValue;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.DataToJson;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.workflows.model.OrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points; the nested migrator classes share no fields, only the database
 * handle that execute passes to each of them.
 */
public class MigrateToPnaTable {
    private static final String TAG = "MigrationManager";

    /**
     * Runs the migration only when both conditions hold, otherwise it does nothing. For example,
     * UPGRADE with _version 4113 or 4000 migrates, while UPGRADE with 4114, or any other status
     * with any version, returns at once.
     */
    public static void execute(YellowFleetApp.UpgradeStatus _upgradeStatus, int _version) {
        if(_upgradeStatus == YellowFleetApp.UpgradeStatus.UPGRADE && _version <= 4113)
        {
            // This one handle goes to all nine migrators, and they only query through it. Every
            // new PNA row is handed to PnaTable.storeMigrationPna instead of being written through
            // this handle.
            SQLiteDatabase sqliteDatabase = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase();

            // Each migrate call logs, hands its work to ChainableFuture.runAsync and returns
            // without awaiting the future. The outcome of each migrator is seen only by its own
            // whenCompleteUI logger, and a failure inside one migrator's task does not stop the
            // later calls in this list from being made.
            Messages.migrate(sqliteDatabase);
            Workflow.migrate(sqliteDatabase);
            Inventory.migrate(sqliteDatabase);
            Events.migrate(sqliteDatabase);
            Logbook.migrate(sqliteDatabase);
            Fueldata.migrate(sqliteDatabase);
            DrivingProtocol.migrate(sqliteDatabase);
            WorktimeV2.migrate(sqliteDatabase);
            WorktimeV3.migrate(sqliteDatabase);
        }
    }

    /**
     * Removes from the PNA content provider every row whose pna_number is one of the thirteen
     * listed numbers, whichever code created that row. The filter is written straight into the
     * selection, so the selection-args parameter is null. Nothing in this class calls it; execute
     * does not run it.
     */
    public static void deleteAllPnas()
    {
        YellowFleetApp.getAppContext().getContentResolver().delete(
                PnaProvider.CONTENT_URI,
                "pna_number IN ( 85, 58, 57, 52, 605, 660, 663, 863, 221, 73, 403, 900, 901 )",
                null
        );
    }

    /**
     * Re-creates every sendqueue row that carries PNA 85 as a new PNA 85, passing the row's Data
     * string through as the only value.
     */
    private static class WorktimeV3{
        private static final String TAG = "Migration - Events";

        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {
                // The "85" filter is bound through the placeholder as a string argument.
                // Try-with-resources closes the cursor on every exit, including the early return
                // and any exception thrown while storing.
                try (Cursor c0 = _sqLiteDatabase.query(
                        "sendqueue",
                        null,
                        "pna = ? ",
                        new String[] { "85" },
                        null,
                        null,
                        null
                )) {
                    // A null cursor or an empty result ends the task with nothing stored.
                    // moveToFirst has already placed the cursor on row one, so that row is handled
                    // here and the while loop handles rows two onward, which covers every row
                    // once.
                    if (c0 == null || !c0.moveToFirst()) return;

                    // SendQueueTable.getItem(c0) reads the row the cursor is on, so both calls
                    // here see the same row: one supplies the source item and the other its Data
                    // for the PNA value.
                    PnaTable.storeMigrationPna(SendQueueTable.getItem(c0),
                            PNAProcessor.number(85)
                                    .addValues(SendQueueTable.getItem(c0).Data)
                                    .create(),
                            85);
                    while (c0.moveToNext()) {
                        PnaTable.storeMigrationPna(SendQueueTable.getItem(c0),
                                PNAProcessor.number(85)
                                        .addValues(SendQueueTable.getItem(c0).Data)
                                        .create(),
                                85);
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }
    }

    /**
     * Turns every worktimequeue row into PNA 81 or PNA 82, depending on the row's Type.
     */
    private static class WorktimeV2{
        private static final String TAG = "Migration - WorktimeV2";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {
                // The query has no selection, so every worktimequeue row is migrated.
                try (Cursor c0 = _sqLiteDatabase.query(
                        "worktimequeue",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                )) {
                    if (c0 == null || !c0.moveToFirst()) return;

                    String dataString;

                    // A Type of 0 produces PNA 81 with Key and PersonKey joined directly. Every
                    // other Type, not just 1, produces PNA 82 with a hyphen and Information
                    // appended. For example, Key "K", PersonKey "12" and Information "x" give
                    // "K12" for Type 0 and "K12-x" otherwise. In both cases WorktimeId is the
                    // first value and the joined string the second.
                    if (WorktimeQueueTable.getItem(c0).Type == 0)
                    {
                        dataString = String.format("%s%s",
                                WorktimeQueueTable.getItem(c0).Key,
                                WorktimeQueueTable.getItem(c0).PersonKey);

                        PnaTable.storeMigrationPna(WorktimeQueueTable.getItem(c0),
                                PNAProcessor.number(81)
                                        .addValues(
                                                WorktimeQueueTable.getItem(c0).WorktimeId,
                                                dataString)
                                        .create(),
                                81);
                    }
                    else
                    {
                        dataString = String.format("%s%s-%s",
                                WorktimeQueueTable.getItem(c0).Key,
                                WorktimeQueueTable.getItem(c0).PersonKey,
                                WorktimeQueueTable.getItem(c0).Information);

                        PnaTable.storeMigrationPna(WorktimeQueueTable.getItem(c0),
                                PNAProcessor.number(82)
                                        .addValues(
                                                WorktimeQueueTable.getItem(c0).WorktimeId,
                                                dataString)
                                        .create(),
                                82);
                    }
                    // Applies the same Type split to each remaining row. dataString is reassigned
                    // for every row, so nothing carries over from the previous row.
                    while (c0.moveToNext()) {
                        if (WorktimeQueueTable.getItem(c0).Type == 0)
                        {
                            dataString = String.format("%s%s",
                                    WorktimeQueueTable.getItem(c0).Key,
                                    WorktimeQueueTable.getItem(c0).PersonKey);

                            PnaTable.storeMigrationPna(WorktimeQueueTable.getItem(c0),
                                    PNAProcessor.number(81)
                                            .addValues(
                                                    WorktimeQueueTable.getItem(c0).WorktimeId,
                                                    dataString)
                                            .create(),
                                    81);
                        }
                        else
                        {
                            dataString = String.format("%s%s-%s",
                                    WorktimeQueueTable.getItem(c0).Key,
                                    WorktimeQueueTable.getItem(c0).PersonKey,
                                    WorktimeQueueTable.getItem(c0).Information);

                            PnaTable.storeMigrationPna(WorktimeQueueTable.getItem(c0),
                                    PNAProcessor.number(82)
                                            .addValues(
                                                    WorktimeQueueTable.getItem(c0).WorktimeId,
                                                    dataString)
                                            .create(),
                                    82);
                        }
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "fialed on migration"));
        }
    }

    /**
     * Migrates queued order activities, but only those whose portalid belongs to a tour,
     * destination or shipment that is neither completed nor canceled.
     */
    private static class Workflow{
        private static final String TAG = "Migration - Workflow";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {
                List<Long> ids = new ArrayList<>();

                // The ids from the three tables go into one list. An id that appears in more than
                // one table appears more than once, which does not change which rows the IN filter
                // matches.
                ids.addAll(getOpenWorkflowElementIds("tour", _sqLiteDatabase));
                ids.addAll(getOpenWorkflowElementIds("destination", _sqLiteDatabase));
                ids.addAll(getOpenWorkflowElementIds("shipment", _sqLiteDatabase));

                // With no open tour, destination or shipment, no activity row could match, so the
                // task ends before querying orderactivityqueue.
                if(ids.size() == 0) {
                    return;
                }

                // The ids are formatted into the SQL text rather than bound. TextUtils.join writes
                // each Long with its toString, so ids [12, 34] give "portalid IN ( 12,34 )" and
                // only digits and commas enter the statement.
                try (Cursor c0 = _sqLiteDatabase.query(
                        "orderactivityqueue",
                        null,
                        String.format("portalid IN ( %s )",
                                TextUtils.join(",", ids)),
                        null,
                        null,
                        null,
                        null
                )) {
                    // Same first-row handling as the other migrators: the first matching row is
                    // stored here and the while loop below handles the rest.
                    if (c0 == null || !c0.moveToFirst()) return;

                    // Dispatches on the row's Type. 605 stores PortalId followed by a constant 0.
                    // 663 stores eight values: the converted order type, PortalId, then six fields
                    // taken from the row's Data JSON. 660 stores the converted order type,
                    // PortalId, Description and an entry id.
                    if (OrderActivityQueueTable.getItem(c0).Type == 605)
                    {
                        PnaTable.storeMigrationPna(OrderActivityQueueTable.getItem(c0),
                                PNAProcessor.number(605)
                                        .addValues(
                                                OrderActivityQueueTable.getItem(c0).PortalId,
                                                0)
                                        .create(),
                                605);
                    }
                    else if (OrderActivityQueueTable.getItem(c0).Type == 663)
                    {
                        // convertOrderType throws for any OrderType other than 10, 20 or 30. That
                        // exception ends the whole task at this row, not just this row.
                        int orderType = convertOrderType(OrderActivityQueueTable.getItem(c0).OrderType);
                        // "title" is the only required key here: getString throws JSONException
                        // when it is absent, which ends the task. The other keys fall back to 0 or
                        // an empty string when missing.
                        String state = OrderActivityQueueTable.getItem(c0).Data.getString("title");
                        int messageType = OrderActivityQueueTable.getItem(c0).Data.optInt("action", 0);
                        String msgId = OrderActivityQueueTable.getItem(c0).Data.optString("actionId", "");
                        String folder = OrderActivityQueueTable.getItem(c0).Data.optString("ident", "");
                        String language = OrderActivityQueueTable.getItem(c0).Data.optString("locale", "");
                        String translation = OrderActivityQueueTable.getItem(c0).Data.optString("trans", "");

                        PnaTable.storeMigrationPna(OrderActivityQueueTable.getItem(c0),
                                PNAProcessor.number(663)
                                        .addValues(
                                                orderType,
                                                OrderActivityQueueTable.getItem(c0).PortalId,
                                                state,
                                                messageType,
                                                msgId,
                                                folder,
                                                language,
                                                translation)
                                        .create(),
                                663);
                    }
                    else if (OrderActivityQueueTable.getItem(c0).Type == 660)
                    {
                        int orderType = convertOrderType(OrderActivityQueueTable.getItem(c0).OrderType);
                        // The protocol entry id comes from the Data key "action" and defaults to 0
                        // when that key is missing.
                        int protocolEntryId = OrderActivityQueueTable.getItem(c0).Data.optInt("action", 0);

                        PnaTable.storeMigrationPna(OrderActivityQueueTable.getItem(c0),
                                PNAProcessor.number(660)
                                        .addValues(
                                                orderType,
                                                OrderActivityQueueTable.getItem(c0).PortalId,
                                                OrderActivityQueueTable.getItem(c0).Description,
                                                protocolEntryId)
                                        .create(),
                                660);
                    }
                    else
                    {
                        // An unknown Type ends the task at this row. PNAs already stored for
                        // earlier rows remain, and later rows are not migrated.
                        throw new Exception("protocol id not implemented");
                    }
                    // Repeats the same three-way dispatch for each remaining row, with the same
                    // exceptions for unknown Types, unknown order types and a missing title.
                    while (c0.moveToNext()) {
                        if (OrderActivityQueueTable.getItem(c0).Type == 605)
                        {
                            PnaTable.storeMigrationPna(OrderActivityQueueTable.getItem(c0),
                                    PNAProcessor.number(605)
                                            .addValues(
                                                    OrderActivityQueueTable.getItem(c0).PortalId,
                                                    0)
                                            .create(),
                                    605);
                        }
                        else if (OrderActivityQueueTable.getItem(c0).Type == 663)
                        {
                            int orderType = convertOrderType(OrderActivityQueueTable.getItem(c0).OrderType);
                            String state = OrderActivityQueueTable.getItem(c0).Data.getString("title");
                            int messageType = OrderActivityQueueTable.getItem(c0).Data.optInt("action", 0);
                            String msgId = OrderActivityQueueTable.getItem(c0).Data.optString("actionId", "");
                            String folder = OrderActivityQueueTable.getItem(c0).Data.optString("ident", "");
                            String language = OrderActivityQueueTable.getItem(c0).Data.optString("locale", "");
                            String translation = OrderActivityQueueTable.getItem(c0).Data.optString("trans", "");

                            PnaTable.storeMigrationPna(OrderActivityQueueTable.getItem(c0),
                                    PNAProcessor.number(663)
                                            .addValues(
                                                    orderType,
                                                    OrderActivityQueueTable.getItem(c0).PortalId,
                                                    state,
                                                    messageType,
                                                    msgId,
                                                    folder,
                                                    language,
                                                    translation)
                                            .create(),
                                    663);
                        }
                        else if (OrderActivityQueueTable.getItem(c0).Type == 660)
                        {
                            int orderType = convertOrderType(OrderActivityQueueTable.getItem(c0).OrderType);
                            int protocolEntryId = OrderActivityQueueTable.getItem(c0).Data.optInt("action", 0);

                            PnaTable.storeMigrationPna(OrderActivityQueueTable.getItem(c0),
                                    PNAProcessor.number(660)
                                            .addValues(
                                                    orderType,
                                                    OrderActivityQueueTable.getItem(c0).PortalId,
                                                    OrderActivityQueueTable.getItem(c0).Description,
                                                    protocolEntryId)
                                            .create(),
                                    660);
                        }
                        else {
                            throw new Exception("protocol id not implemented");
                        }
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }

        /**
         * Returns the portalid of every row in _table whose status differs from both the completed
         * and the canceled codes of OrderModel.ORDER_STATE. The codes are bound as strings through
         * the two placeholders. A null cursor or no matching rows gives an empty list. _table goes
         * into the query as the table name and is called only with the three fixed names above.
         */
        private static List<Long> getOpenWorkflowElementIds(String _table, SQLiteDatabase _sqLiteDatabase)
        {
            Logger.get().d(TAG, String.format("getOpenWorkflowElementIds() - table: %s", _table));

            List<Long> list = new ArrayList<>();

            try (Cursor cursor = _sqLiteDatabase.query(_table,
                    null,
                    "status != ? and status != ? ",
                    new String[] { String.valueOf(OrderModel.ORDER_STATE.STATUS_COMPLETED.toDB()),
                            String.valueOf(OrderModel.ORDER_STATE.STATUS_CANCELED.toDB())},
                    null,
                    null,
                    null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // getColumnIndexOrThrow throws IllegalArgumentException if _table has no
                        // portalid column, which fails the calling migration task.
                        list.add(cursor.getLong(cursor.getColumnIndexOrThrow("portalid")));
                    } while ( cursor.moveToNext() );
                }
            }
            return list;
        }

        /**
         * Maps the stored order type codes 10, 20 and 30 to 1, 2 and 3; for example, 20 becomes 2.
         * Any other value, including 0, throws. The short is widened to int for the switch.
         */
        private static int convertOrderType(short orderType) throws Exception {
            switch ((int)orderType)
            {
                case 10:
                    return 1;
                case 20:
                    return 2;
                case 30:
                    return 3;
            }
            throw new Exception("no order type found");
        }
    }

    /**
     * Migrates messagequeue rows. A row with Source 20 becomes a PNA 57, plus a PNA 52 if it was
     * read; every other row becomes a PNA 58.
     */
    private static class Messages{
        private static final String TAG = "Migration - Messages";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate() ");
            ChainableFuture.runAsync(() -> {
                // File metadata is loaded once before the message query, so each file reference
                // can be looked up in memory instead of querying per message. A JSONException here
                // ends the task before any message is migrated.
                Map<String, JSONObject> files = getFiles(_sqLiteDatabase);

                try (Cursor c0 = _sqLiteDatabase.query(
                        "messagequeue",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                )) {
                    if (c0 == null || !c0.moveToFirst()) return;
                    // The current row is read once into queueItem and its fields copied into
                    // locals. The while loop reassigns these same locals for each later row.
                    MessageQueueTable queueItem = MessageQueueTable.getItem(c0);
                    long tid = queueItem.ThreadId;
                    long mid = queueItem.MessageId;
                    long created = queueItem.CreatedOn;
                    String sender = queueItem.Sender;
                    String message = queueItem.Message;
                    String[] responses = queueItem.Responses;
                    String[] fileRefs = queueItem.Files;

                    // For Source 20, the PNA 57 payload is built with the DataToJson "pna_57_json"
                    // builder instead of PNAProcessor. The finished Payload is wrapped in
                    // ChainableFuture.completedFuture, so storeMigrationPna receives the
                    // already-built data in future form.
                    if(queueItem.Source == 20){
                        JSONArray fileInfos = new JSONArray();
                        // Each reference in Files is looked up in the map from getFiles, and the
                        // array keeps the order of Files. A reference with no matching filehash
                        // row produces a null lookup.
                        if(fileRefs.length > 0) {
                            for (String ref : fileRefs) {
                                JSONObject info = files.get(ref);
                                fileInfos.put(info);
                            }
                        }

                        PnaTable.storeMigrationPna(
                                queueItem,
                                ChainableFuture.completedFuture(DataToJson.Builder("pna_57_json")
                                        .valuesAsObjects(mid,
                                        created,
                                        sender,
                                        message,
                                        responses,
                                        fileInfos)
                                        .execute().Payload),
                                57
                        );

                        // A read message also gets a PNA 52 with its MessageId and the MSG_READ
                        // status, stored right after its PNA 57.
                        if(queueItem.Read){
                            PnaTable.storeMigrationPna(queueItem,
                                    PNAProcessor.number(52)
                                    .addValues(queueItem.MessageId, ChatMessage.MsgStatus.MSG_READ.toPNA())
                                    .create(),
                                    52);
                        }
                    }
                    else {

                        // Every source other than 20 produces a PNA 58 with a constant 1, the
                        // creation time, the message text and the thread id. This is the only PNA
                        // in this file that is built with requireGps.
                        PnaTable.storeMigrationPna(queueItem,
                                PNAProcessor.number(58)
                                        .addValues(1, created, message, tid)
                                        .requireGps()
                                        .create(),
                                58);
                    }
                    // Handles the remaining rows exactly as the first one, rebuilding fileInfos
                    // for each row so that one message's files never appear in another's PNA.
                    while (c0.moveToNext()) {
                        queueItem = MessageQueueTable.getItem(c0);
                        tid = queueItem.ThreadId;
                        mid = queueItem.MessageId;
                        created = queueItem.CreatedOn;
                        sender = queueItem.Sender;
                        message = queueItem.Message;
                        responses = queueItem.Responses;
                        fileRefs = queueItem.Files;

                        if(queueItem.Source == 20){
                            JSONArray fileInfos = new JSONArray();
                            if(fileRefs.length > 0) {
                                for (String ref : fileRefs) {
                                    JSONObject info = files.get(ref);
                                    fileInfos.put(info);
                                }
                            }

                            PnaTable.storeMigrationPna(
                                    queueItem,
                                    ChainableFuture.completedFuture(DataToJson.Builder("pna_57_json")
                                            .valuesAsObjects(
                                                    mid,
                                                    created,
                                                    sender,
                                                    message,
                                                    responses,
                                                    fileInfos)
                                            .execute().Payload),
                                    57
                            );

                            if(queueItem.Read){
                                PnaTable.storeMigrationPna(queueItem,
                                        PNAProcessor.number(52)
                                                .addValues(queueItem.MessageId, ChatMessage.MsgStatus.MSG_READ.toPNA())
                                                .create(),
                                        52);
                            }
                        }
                        else {
                            PnaTable.storeMigrationPna(queueItem,
                                    PNAProcessor.number(58)
                                            .addValues(1, created, message, tid)
                                            .requireGps()
                                            .create(),
                                    58);
                        }
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }

        /**
         * Builds a map from hash to {size, name, ref} covering every filehash row. For example, a
         * row with Hash "h1", Name "a.pdf" and FileSize 10 becomes key "h1" mapped to
         * {"size":10,"name":"a.pdf","ref":"h1"}. If two rows share a Hash, the later row replaces
         * the earlier one.
         */
        private static Map<String, JSONObject> getFiles(SQLiteDatabase _sqLiteDatabase) throws JSONException {
            Map<String, JSONObject> fileArray = new HashMap<>();
            try (Cursor c0 = _sqLiteDatabase.query(
                    "'filehash'",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            )) {
                // An empty table or a null cursor gives an empty map. Every later file lookup then
                // finds nothing.
                if (c0 == null || !c0.moveToFirst()) return fileArray;

                FileHashTable table = FileHashTable.getItem(c0);

                JSONObject res = new JSONObject();
                res.put("size", table.FileSize);
                res.put("name", table.Name);
                res.put("ref", table.Hash);

                fileArray.put(table.Hash, res);

                while (c0.moveToNext()) {
                    table = FileHashTable.getItem(c0);

                    JSONObject res2 = new JSONObject();
                    res2.put("size", table.FileSize);
                    res2.put("name", table.Name);
                    res2.put("ref", table.Hash);

                    fileArray.put(table.Hash, res2);
                }
            }
            return fileArray;
        }
    }

    /**
     * Turns every logbookqueue row into a PNA 73 carrying Id, Identifier, Title and Reason, in
     * that order.
     */
    private static class Logbook{
        private static final String TAG = "Migration - Logbook";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {
                try (Cursor c0 = _sqLiteDatabase.query(
                        "logbookqueue",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                )) {
                    // No rows means nothing is stored. Otherwise the first row is stored here and
                    // the loop below stores each further row the same way.
                    if (c0 == null || !c0.moveToFirst()) return;

                    PnaTable.storeMigrationPna(LogbookQueueTable.getItem(c0),
                            PNAProcessor.number(73)
                                    .addValues(
                                            LogbookQueueTable.getItem(c0).Id,
                                            LogbookQueueTable.getItem(c0).Identifier,
                                            LogbookQueueTable.getItem(c0).Title,
                                            LogbookQueueTable.getItem(c0).Reason)
                                    .create(),
                            73);
                    while (c0.moveToNext()) {
                        PnaTable.storeMigrationPna(LogbookQueueTable.getItem(c0),
                                PNAProcessor.number(73)
                                        .addValues(
                                                LogbookQueueTable.getItem(c0).Id,
                                                LogbookQueueTable.getItem(c0).Identifier,
                                                LogbookQueueTable.getItem(c0).Title,
                                                LogbookQueueTable.getItem(c0).Reason)
                                        .create(),
                                73);
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }
    }

    /**
     * Turns every inventoryqueue row into a PNA 863, with the row's profile changes serialized
     * into one JSON string.
     */
    private static class Inventory{
        private static final String TAG = "Migration - Inventory";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {
                try (Cursor c0 = _sqLiteDatabase.query(
                        "inventoryqueue",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                )) {
                    if (c0 == null || !c0.moveToFirst()) return;

                    // Builds an array of {"id", "details"} objects, where details is an array of
                    // {"id", "value"}. For example, profile 3 with detail 7 set to "x" gives
                    // [{"id":3,"details":[{"id":7,"value":"x"}]}]. An empty ProfileChanges gives
                    // "[]".
                    JSONArray profilesarray = new JSONArray();

                    for (ProfileValue profile : InventoryQueueTable.getItem(c0).ProfileChanges){
                        JSONArray profileDetails = new JSONArray();

                        for(DetailValue detail : profile.DetailValues){
                            JSONObject detailobj = new JSONObject();
                            detailobj.put("id", detail.Id);
                            detailobj.put("value", detail.Value);
                            profileDetails.put(detailobj);
                        }

                        JSONObject profileobj = new JSONObject();
                        profileobj.put("id", profile.Id);
                        profileobj.put("details", profileDetails);
                        profilesarray.put(profileobj);
                    }

                    // The values go in this order: UUID, Version, the profiles JSON text,
                    // SourceType and SourceId.
                    PnaTable.storeMigrationPna(InventoryQueueTable.getItem(c0),
                            PNAProcessor.number(863)
                                    .addValues(
                                            InventoryQueueTable.getItem(c0).UUID,
                                            InventoryQueueTable.getItem(c0).Version,
                                            profilesarray.toString(),
                                            InventoryQueueTable.getItem(c0).SourceType,
                                            InventoryQueueTable.getItem(c0).SourceId)
                                    .create(),
                            863);
                    while (c0.moveToNext()) {
                        // A fresh array is started for each row, so profiles from the previous row
                        // are not carried into this row's PNA.
                        profilesarray = new JSONArray();

                        for (ProfileValue profile : InventoryQueueTable.getItem(c0).ProfileChanges){
                            JSONArray profileDetails = new JSONArray();

                            for(DetailValue detail : profile.DetailValues){
                                JSONObject detailobj = new JSONObject();
                                detailobj.put("id", detail.Id);
                                detailobj.put("value", detail.Value);
                                profileDetails.put(detailobj);
                            }

                            JSONObject profileobj = new JSONObject();
                            profileobj.put("id", profile.Id);
                            profileobj.put("details", profileDetails);
                            profilesarray.put(profileobj);
                        }

                        PnaTable.storeMigrationPna(InventoryQueueTable.getItem(c0),
                                PNAProcessor.number(863)
                                        .addValues(
                                                InventoryQueueTable.getItem(c0).UUID,
                                                InventoryQueueTable.getItem(c0).Version,
                                                profilesarray.toString(),
                                                InventoryQueueTable.getItem(c0).SourceType,
                                                InventoryQueueTable.getItem(c0).SourceId)
                                        .create(),
                                863);
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }
    }

    /**
     * Turns every fuelqueue row into a PNA 403 with six values in order: Amount, Summary, Mileage,
     * Card, AmountAdBlue and SummaryAdBlue.
     */
    private static class Fueldata{
        private static final String TAG = "Fueldata - Logbook";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {

                try (Cursor c0 = _sqLiteDatabase.query(
                        "fuelqueue",
                        null,
                        null,
                        null,
                        null,
                        null,
                        null
                )) {
                    // A null cursor or an empty fuelqueue ends the task with nothing stored.
                    // Otherwise the first row is stored here and the loop below stores the rest.
                    if (c0 == null || !c0.moveToFirst()) return;

                    PnaTable.storeMigrationPna(FuelQueueTable.getItem(c0),
                            PNAProcessor.number(403)
                                    .addValues(
                                            FuelQueueTable.getItem(c0).Amount,
                                            FuelQueueTable.getItem(c0).Summary,
                                            FuelQueueTable.getItem(c0).Mileage,
                                            FuelQueueTable.getItem(c0).Card,
                                            FuelQueueTable.getItem(c0).AmountAdBlue,
                                            FuelQueueTable.getItem(c0).SummaryAdBlue)
                                    .create(),
                            403);
                    while (c0.moveToNext()) {
                        PnaTable.storeMigrationPna(FuelQueueTable.getItem(c0),
                                PNAProcessor.number(403)
                                        .addValues(
                                                FuelQueueTable.getItem(c0).Amount,
                                                FuelQueueTable.getItem(c0).Summary,
                                                FuelQueueTable.getItem(c0).Mileage,
                                                FuelQueueTable.getItem(c0).Card,
                                                FuelQueueTable.getItem(c0).AmountAdBlue,
                                                FuelQueueTable.getItem(c0).SummaryAdBlue)
                                        .create(),
                                403);
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }
    }

    /**
     * Re-creates every sendqueue row that carries PNA 221 as a new PNA 221, passing the row's Data
     * string as the only value.
     */
    private static class Events{
        private static final String TAG = "Migration - Events";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {

                // Like WorktimeV3, this reads sendqueue, but it binds a different PNA number, so
                // the two migrators pick up separate rows.
                try (Cursor c0 = _sqLiteDatabase.query(
                        "sendqueue",
                        null,
                        "pna = ? ",
                        new String[] { "221" },
                        null,
                        null,
                        null
                )) {
                    if (c0 == null || !c0.moveToFirst()) return;

                    PnaTable.storeMigrationPna(SendQueueTable.getItem(c0),
                            PNAProcessor.number(221)
                                    .addValues(SendQueueTable.getItem(c0).Data)
                                    .create(),
                            221);
                    while (c0.moveToNext()) {
                        PnaTable.storeMigrationPna(SendQueueTable.getItem(c0),
                                PNAProcessor.number(221)
                                        .addValues(SendQueueTable.getItem(c0).Data)
                                        .create(),
                                221);
                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }
    }

    /**
     * Re-creates sendqueue rows with PNA 900 or 901 under their own number. Only the nested "data"
     * object of each row's stored JSON is passed on.
     */
    private static class DrivingProtocol{
        private static final String TAG = "Migration - DrivingProtocol";
        private static void migrate(SQLiteDatabase _sqLiteDatabase) {
            Logger.get().d(TAG, "migrate()");

            ChainableFuture.runAsync(() -> {
                // The two numbers are written into the selection directly, so no selection
                // arguments are bound.
                try (Cursor c0 = _sqLiteDatabase.query(
                        "sendqueue",
                        null,
                        "pna IN ( 900, 901 )",
                        null,
                        null,
                        null,
                        null
                )) {
                    if (c0 == null || !c0.moveToFirst()) return;

                    // Data must parse as a JSON object that contains a "data" object. If it does
                    // not, a JSONException ends the task at this row, and rows stored before it
                    // remain. For example, Data {"data":{"a":1}} passes {"a":1} on as the value.
                    JSONObject object = new JSONObject(SendQueueTable.getItem(c0).Data)
                            .getJSONObject("data");

                    // The PNA number is taken from the row itself, so a 900 row stays 900 and a
                    // 901 row stays 901, both in the builder and in the number passed to
                    // storeMigrationPna.
                    PnaTable.storeMigrationPna(SendQueueTable.getItem(c0),
                            PNAProcessor.number(SendQueueTable.getItem(c0).PNA)
                                    .addValues(object)
                                    .create(),
                            SendQueueTable.getItem(c0).PNA);
                    // Each remaining row is parsed on its own, and object is replaced each time,
                    // so a failed parse stops the task at that row only after earlier rows have
                    // been stored.
                    while (c0.moveToNext()) {
                        object = new JSONObject(SendQueueTable.getItem(c0).Data)
                                .getJSONObject("data");

                        PnaTable.storeMigrationPna(SendQueueTable.getItem(c0),
                                PNAProcessor.number(SendQueueTable.getItem(c0).PNA)
                                        .addValues(object)
                                        .create(),
                                SendQueueTable.getItem(c0).PNA);

                    }
                }
            }).whenCompleteUI(Logger.onFailedResult(TAG, "failed on migration"));
        }
    }
}
