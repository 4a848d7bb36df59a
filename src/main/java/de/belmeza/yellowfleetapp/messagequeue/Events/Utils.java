/*
 * Static helpers that turn server JSON into workflow, status, dialog and inventory records, and
 * that add or cancel tour entries through the order content provider. Workflow parsing runs from
 * updateWorkFlow or getWorkFlows into getWorkFlow, which uses getForms to collect the forms each
 * node opens from a map keyed by lowercase form name. addDestination and addShipment first check
 * that the parent tour exists with a status below 50 (and, for shipments, the destination too) and
 * that the new item is not already stored. They then insert the rows and send a 652 message, while
 * a failed check sends a 653 message instead. cancelTour sets status 50 on a tour and its open
 * destinations and shipments, the same threshold the add methods use to treat a tour as closed.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.database.TourTable;
import de.belmeza.yellowfleetapp.database.WorkFlowTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.workflow.ParseForms;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;
import de.belmeza.yellowfleetapp.workflows.model.WorkFlowModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless class; every member is static and the only shared value is TAG.
 */
public class Utils
{
    /**
     * Log tag used by every log call in this class.
     */
    private final static String TAG = "UtilsTourAndForm";

    /**
     * Maps each element of content, in order, to a WorkFlowTable; the first element that fails to
     * parse throws and no list is returned. Forms are looked up by lowercased name, so map entries
     * with uppercase keys are never found.
     */
    public static ArrayList<WorkFlowTable> getWorkFlows(JSONArray content, HashMap<String, CustomDialogTable> forms) throws Exception
    {
        final ArrayList<WorkFlowTable> workflows = new ArrayList<>();

        for (int i = 0; i < content.length(); i++)
            workflows.add(getWorkFlow(content.getJSONObject(i), forms));

        return workflows;
    }

    /**
     * Builds one workflow row: id, mode, the raw links and nodes arrays kept as JSON text, and
     * Forms, which holds the serialized forms opened by the nodes' actions.
     */
    private static WorkFlowTable getWorkFlow(JSONObject content, HashMap<String, CustomDialogTable> forms) throws Exception
    {
        final ArrayList<String>       formData = new ArrayList<>();
        final WorkFlowTable           workflow = new WorkFlowTable();

        workflow.Id    = content.getInt("id");
        // The mode string is resolved by the JSON-side enum, and its item value is then handed to
        // fromDB of the database-side enum.
        workflow.Mode  = WorkFlowTable.WOKFLOW_MODE.fromDB(WorkFlowModel.WOKFLOW_MODE.fromJSON(content.getString("mode")).item);
        workflow.Links = content.getJSONArray("links").toString();
        workflow.Nodes = content.getJSONArray("nodes").toString();

        // Each node must carry a params object, or getJSONObject throws and the whole workflow
        // fails.
        final JSONArray nodes = content.getJSONArray("nodes");

        for (int i = 0; i < nodes.length(); i++)
        {
            final JSONObject params = nodes.getJSONObject(i).getJSONObject("params");

            // A node with actions is read only from that list. Condition nodes need both
            // actionsFail and actionsSuccess, and a node with just one of them contributes no
            // forms. Fail forms are appended before success forms.
            if (params.has("actions"))
                formData.addAll(getForms(params.getJSONArray("actions"), forms));
            else if (params.has("actionsFail") && params.has("actionsSuccess"))
            {
                Logger.get().d(TAG, "getWorkFlow() - has condition with actions");

                formData.addAll(getForms(params.getJSONArray("actionsFail"), forms));
                formData.addAll(getForms(params.getJSONArray("actionsSuccess"), forms));
            }
        }

        // Each entry of the resulting array is a JSON string holding a serialized form object, not
        // a nested object; with no forms the text is an empty array.
        workflow.Forms = new JSONArray(formData).toString();

        return workflow;
    }

    /**
     * Returns the serialized forms of the OPEN_FORM actions in action order. A form referenced
     * twice appears twice, and names missing from forms are dropped without error.
     */
    private static List<String> getForms(JSONArray actions, HashMap<String, CustomDialogTable> forms) throws JSONException
    {
        final List<String> formData = new ArrayList<>();

        for (int i = 0; i < actions.length(); i++)
        {
            final JSONObject action = actions.getJSONObject(i);

            // Actions of other types, and OPEN_FORM actions without a p object, are skipped; every
            // action still needs an a field or getString throws.
            if (!action.getString("a").equals("OPEN_FORM") || !action.has("p"))
                continue;

            final JSONObject params = action.getJSONObject("p");
            // Lowercasing the form name makes the lookup case-insensitive only when the map keys
            // are lowercase.
            final CustomDialogTable dialog = forms.get(params.getString("form").toLowerCase());

            if (dialog != null)
                formData.add(dialog.toJsonObject().toString());
        }

        return formData;
    }

    /**
     * Reads item.status into OrderStatusTable rows tied to relation and type. Any failure,
     * including an empty title, is logged and ends parsing, so the list keeps only the entries
     * before the failing one. A missing status key yields an empty list.
     */
    public static ArrayList<OrderStatusTable> getTourStatusItems(JSONObject item, short type, long relation, HashMap<String, CustomDialogTable> dialogs)
    {
        final ArrayList<OrderStatusTable> states = new ArrayList<>();

        try
        {
            if (item.has("status"))
            {
                final JSONArray status = item.getJSONArray("status");

                for (int i = 0; i < status.length(); i++)
                {
                    final JSONObject itemStatus = status.getJSONObject(i);

                    final int      sId    = itemStatus.getInt("id");
                    // ident is optional and defaults to empty; id, aid, a, s and form are required
                    // and throw when absent.
                    final String   ident  = itemStatus.optString("ident", "");
                    final int      aId    = itemStatus.getInt("aid");
                    final int      a      = itemStatus.getInt("a");
                    final JSONArray s     = itemStatus.getJSONArray("s");

                    final OrderStatusTable state = new OrderStatusTable(sId, type, ident, aId, a, s);

                    final String formName = itemStatus.getString("form");

                    // An empty form name leaves Form as the constructor set it; an unknown name
                    // sets it to null through the map lookup.
                    if (!formName.isEmpty())
                        state.Form = dialogs.get(formName.toLowerCase());

                    state.Relation = relation;
                    state.Type     = type;

                    // Long titles are shortened: a 25-character title becomes its first 19
                    // characters.
                    if (state.Title.length() > 20)
                        state.Title = state.Title.substring(0, 19);

                    // The throw exists to reach the catch below, which stops the loop at this
                    // entry and drops all later entries.
                    if (state.Title.length() == 0)
                        throw new Exception("Incorrect length of title.");

                    states.add(state);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.get().d(TAG, "fehler", ex);
        }

        return states;
    }

    /**
     * Stores the workflow in content, parsed together with its own forms array, for the order of
     * kind pad whose portalid is tId. If a workflow with the same id already exists, nothing is
     * written and the parsed object is returned. Otherwise the order's previous workflow row is
     * deleted and the new one is inserted.
     */
    public static WorkFlowTable updateWorkFlow(String content, long tId, int pad) throws Exception
    {
        // Add workflow and forms
        final JSONObject workflowMain = new JSONObject(content);

        final HashMap<String, CustomDialogTable> forms = ParseForms.get(workflowMain.getJSONArray("forms"));

        final JSONObject workflowSub = workflowMain.getJSONObject("workflow");

        // Workflow aus JSON erstellen
        WorkFlowTable workflow = getWorkFlow(workflowSub, forms);

        // Check ob Workflow noch vorhanden

        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW), null, " _id = ?", new String[]{String.valueOf(workflow.Id)}, null))
        {
            // An existing id returns early, so the stored row keeps its old content and the
            // order's current workflow is left in place.
            if (cursor.moveToFirst()) // Vorhanden
                return workflow;
        }

        // Alten Workflow der Order entfernen
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(pad), null, "portalid = ? ", new String[]{String.valueOf(tId)}, null))
        {
            // The id of the workflow to drop is read from the order's workflow column. If no order
            // matches, nothing is deleted, but the insert below still runs.
            if (cursor.moveToFirst())
                YellowFleetApp.getAppContext().getContentResolver().delete(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW), "_id = ? ", new String[]{String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("workflow")))});
        }

        // The delete comes first, so the order's old workflow row is already gone when the new row
        // built by prepareItem is inserted.
        YellowFleetApp.getAppContext().getContentResolver().insert(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW), workflow.prepareItem());

        return workflow;
    }

    /**
     * Fügt eine Destination einer bestehende Tour hinzu.
     *
     * @param oItems - Destination/Shipment | Hier wird geschaut welche Objecte in der Destination enthalten sind
     */
    protected static void addDestination(OrderTable[] oItems)
    {
        try
        {
            // If oItems holds more than one DestinationTable, the last one sets tRef and tId. With
            // none, both stay 0 and the tour check below looks up portalid 0.
            long tRef = 0; // Tour Referenz
            long tId  = 0; // Destination ID

            for (OrderTable item : oItems)
            {
                // Every incoming item is marked as newly received, with status 10 and unread,
                // before any check runs, so the array is changed even when the add is rejected.
                item.CreatedBy  = 10;
                item.ReceivedOn = System.currentTimeMillis();
                item.Status     = 10;
                item.StatusText = "";
                item.Read       = false;

                if (item instanceof DestinationTable)
                {
                    tRef = ((DestinationTable) item).Reference;
                    tId  = item.PortalId;
                }
            }

            // Tour Check
            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), null, "portalid = ? AND status < ? ", new String[]{String.valueOf(tRef), String.valueOf(50)}, null))
            {
                // A status below 50 counts as an open tour; cancelTour sets 50, so a destination
                // cannot join a canceled tour. A miss sends 653 with TOUR_ERR.
                if (!cursor.moveToFirst())
                {
                    Logger.get().i(TAG, "addDestination() Tour not found.");

                    PNAProcessor.number(653).
                            addValues(PNAProcessor.TourType.DESTINATION.toPna(), tId, PNAProcessor.TourTypeError.TOUR_ERR.toPna()).
                            handle();

                    return;
                }

                // Tour mode is read before the cursor closes; only mode 1 below leads to stored
                // status rows.
                final int tourType = cursor.getInt(cursor.getColumnIndexOrThrow("mode"));

                // Dublikat Check
                try (Cursor cursorD = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), null, "portalid = ? ", new String[]{String.valueOf(tId)}, null))
                {
                    // The duplicate check matches portalid at any status, unlike addShipment, so
                    // even a canceled destination with the same id blocks the add and sends
                    // DESTINATION_ERR.
                    if (cursorD.getCount() > 0)
                    {
                        Logger.get().i(TAG, "addDestination() Destination already exists.");

                        PNAProcessor.number(653).
                                addValues(PNAProcessor.TourType.DESTINATION.toPna(), tId, PNAProcessor.TourTypeError.DESTINATION_ERR.toPna()).
                                handle();

                        return;
                    }

                }

                // States from every item, the destination and its shipments alike, are gathered
                // into one list.
                final ArrayList<OrderStatusTable> statusList = new ArrayList<>();

                for (OrderTable item : oItems)
                    statusList.addAll(item.States);


                // All inserts go into one batch; items that are neither DestinationTable nor
                // ShipmentTable are not inserted.
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

                // Add
                for (OrderTable oItem : oItems)
                {
                    if (oItem instanceof DestinationTable)
                    {
                        final DestinationTable item = (DestinationTable) oItem;

                        operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION))
                                                               .withValues(item.prepareItem())
                                                               .build());
                    }
                    else if (oItem instanceof ShipmentTable)
                    {
                        final ShipmentTable item = (ShipmentTable) oItem;

                        operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT))
                                                               .withValues(item.prepareItem())
                                                               .build());
                    }
                }

                // Status rows are written only for tours whose mode is 1; for any other mode the
                // items' states are not stored.
                if (tourType == 1)
                {
                    for (OrderStatusTable state : statusList)
                        operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_STATUS))
                                                               .withValues(state.prepareItem())
                                                               .build());
                }

                // The authority string must match the provider behind the OrderProvider URIs for
                // the batch to reach it.
                ContentProviderResult[] results = YellowFleetApp.getAppContext().getContentResolver().
                                                                 applyBatch("de.belmeza.yellowfleetapp.provider.order", operations);

                // A null result array is turned into an exception, which the outer catch logs, so
                // the success steps below are skipped.
                if (results == null)
                    throw new SQLException("Values could not save: Result null");

                // On success the navigator buttons are refreshed and 652 is sent for the
                // destination with GPS required. Then the destination's workflow states are
                // requested and published on the UI thread, and the common order notification is
                // shown.
                Navigator.get().refreshButtons();

                PNAProcessor.number(652).
                        addValues(PNAProcessor.TourType.DESTINATION.toPna(), tId).
                        requireGps().
                        handle();

                Graph.instance().
                        start(PResponse.class, "yf.workflows.process.state.receive", new Level.Info(Level.WHERE.LEVEL_DESTINATION, tId)).
                        thenAcceptUI(result -> Flow.instance().publish(Distribution.WHAT_STATE, result));

                EventNotifications.addCommonOrder();
            }
        }
        catch (Throwable ex)
        {
            // Every failure, including the SQLException above, ends here and is only logged; the
            // caller gets no result or exception.
            Logger.get().d(TAG, "addDestination()", ex);
        }
    }

    /**
     * Fügt einen Shipment einer bestehenden Tour+Destination hinzu.
     *
     * @param tId - Tour
     * @param rId - Destination
     * @param item - Shipment
     * @throws Throwable - Error
     */
    protected static void addShipment(long tId, long rId, ShipmentTable item) throws Throwable
    {
        // One cursor variable is reused for three queries. Each cursor is closed before the next
        // is assigned, and the finally block closes the last one.
        Cursor cursor = null;

        try
        {
            // Same received-item defaults as in addDestination, applied before any check.
            item.CreatedBy  = 10;
            item.ReceivedOn = System.currentTimeMillis();
            item.Status     = 10;
            item.StatusText = "";
            item.Read       = false;

            // Tour Check
            //noinspection ConstantConditions
            cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), null, "portalid = ? AND status < ? ", new String[]{String.valueOf(tId), String.valueOf(50)}, null);

            // The tour must exist by portalid tId with a status below 50; otherwise 653 with
            // TOUR_ERR is sent for this shipment.
            if (!cursor.moveToFirst())
            {
                Logger.get().i(TAG, "addShipment() Tour not found.");

                PNAProcessor.number(653).
                        addValues(PNAProcessor.TourType.SHIPMENT.toPna(), item.PortalId, PNAProcessor.TourTypeError.TOUR_ERR.toPna()).
                        handle();

                return;
            }

            final int tourType = cursor.getInt(cursor.getColumnIndexOrThrow("mode"));

            // Destination Check
            cursor.close();
            // The destination must exist by portalid rId and still be open (status below 50);
            // otherwise DESTINATION_ERR is sent.
            cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), null, "portalid = ? AND status < ? ", new String[]{String.valueOf(rId), String.valueOf(50)}, null);

            if (!cursor.moveToFirst())
            {
                Logger.get().i(TAG, "addShipment() Destination not found.");

                PNAProcessor.number(653).
                        addValues(PNAProcessor.TourType.SHIPMENT.toPna(), item.PortalId, PNAProcessor.TourTypeError.DESTINATION_ERR.toPna()).
                        handle();

                return;
            }

            // Dublikat Check
            cursor.close();
            cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT), null, "portalid = ? AND status < ? ", new String[]{String.valueOf(item.PortalId), String.valueOf(50)}, null);

            // Unlike addDestination, only open shipments count as duplicates, so a shipment
            // canceled earlier can be added again with the same portalid.
            if (cursor.getCount() > 0)
            {
                Logger.get().i(TAG, "addShipment() Shipment already exists.");

                PNAProcessor.number(653).
                        addValues(PNAProcessor.TourType.SHIPMENT.toPna(), item.PortalId, PNAProcessor.TourTypeError.SHIPMENT_ERR.toPna()).
                        handle();

                return;
            }

            // Add
            YellowFleetApp.getAppContext().getContentResolver().insert(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT), item.prepareItem());

            // The shipment insert and the status inserts are separate calls rather than one batch;
            // an exception propagates to the caller after whatever inserts already ran.
            if (tourType == 1)
                for (OrderStatusTable state : item.States)
                    YellowFleetApp.getAppContext().getContentResolver().insert(OrderProvider.getUri(OrderProvider.CONTENT_STATUS), state.prepareItem());

            // Same success steps as addDestination, except that no workflow state request is
            // started.
            Navigator.get().refreshButtons();

            PNAProcessor.number(652).
                    addValues(PNAProcessor.TourType.SHIPMENT.toPna(), item.PortalId).
                    requireGps().
                    handle();

            EventNotifications.addCommonOrder();
        } finally
        {
            // Errors from close are swallowed, so they cannot replace an exception thrown in the
            // try block.
            if (cursor != null)
                try
                { cursor.close(); }
                catch (Exception ignore)
                { }
        }
    }

    /**
     * Deletes every status row whose relation matches a relation in states. With an empty list, a
     * placeholder carrying relation is appended to the caller's list, so the call then deletes the
     * states of relation itself.
     */
    public static void deletedRelatedOrderStates(ArrayList<OrderStatusTable> states, long relation)
    {
        // Wenn items leer
        if (states.size() == 0)
        {
            OrderStatusTable item = new OrderStatusTable();
            item.Relation = relation;

            states.add(item);
        }

        // Check
        ArrayList<String> checkRefs       = new ArrayList<>();
        // Example: two states give " IN (  ?,  ?, ", and trimming the last two characters gives "
        // IN (  ?,  ? ) ". Duplicate relations simply repeat a placeholder.
        String            questionsSyntax = " IN ( ";

        for (OrderStatusTable item : states)
        {
            checkRefs.add(String.valueOf(item.Relation));
            questionsSyntax += " ?, ";
        }

        if (checkRefs.size() != 0)
        {
            // Remove last ,
            questionsSyntax = questionsSyntax.substring(0, questionsSyntax.length() - 2) + " ) ";

            // To array
            final String[] checkRefsArray = checkRefs.toArray(new String[0]);

            YellowFleetApp.getAppContext().getContentResolver().delete(OrderProvider.getUri(OrderProvider.CONTENT_STATUS), "relation" + questionsSyntax, checkRefsArray);
        }
    }

    /**
     * Returns, in the order of dialogIds, the first dialog whose Id equals each id. Ids with no
     * match are skipped, and repeated ids repeat the dialog; the cost grows with ids times
     * dialogs.
     */
    public static CustomDialogTable[] getDialogsFromIds(ArrayList<CustomDialogTable> dialogs, JSONArray dialogIds) throws JSONException
    {
        final ArrayList<CustomDialogTable> smallDialogs = new ArrayList<>();

        int dialogId;

        for (int i = 0; i < dialogIds.length(); i++)
        {
            dialogId = dialogIds.getInt(i);

            for (CustomDialogTable dialog : dialogs)
            {
                if (dialog.Id == dialogId)
                {
                    smallDialogs.add(dialog);
                    break;
                }
            }
        }

        return smallDialogs.toArray(new CustomDialogTable[smallDialogs.size()]);
    }

    /**
     * Each element must have uuid and title strings, else a JSONException ends the whole
     * conversion.
     */
    public static OrderTable.InventoryLink[] getInventories(JSONArray items) throws JSONException
    {
        final ArrayList<OrderTable.InventoryLink> inventories = new ArrayList<>();

        for (int i = 0; i < items.length(); i++)
        {
            final JSONObject item = items.getJSONObject(i);

            final OrderTable.InventoryLink inventory = new OrderTable.InventoryLink();
            inventory.UUID  = item.getString("uuid");
            inventory.Title = item.getString("title");

            inventories.add(inventory);
        }

        return inventories.toArray(new OrderTable.InventoryLink[inventories.size()]);
    }

    /**
     * Marks tour tourId and its open destinations and shipments as canceled: status 50, read, the
     * given text and the current update time. Returns false when no open tour matches, after
     * recording the id in TourMustBeDeleted. Otherwise it returns true after the updates, a button
     * refresh, a RELOAD_TOURS publish and an optional notification.
     */
    public static boolean cancelTour(long tourId, String statusText, boolean showNotification) throws Throwable
    {
        TourTable tour;

        final ArrayList<DestinationTable> destinations = new ArrayList<>();
        final ArrayList<ShipmentTable>    shipments    = new ArrayList<>();

        // The provider calls run inside a non-exclusive transaction on the app database.
        // setTransactionSuccessful is reached only when every step succeeds, and the finally block
        // ends the transaction and closes the database on every path, including return false.
        SQLiteDatabase sqLiteDatabase = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
        sqLiteDatabase.beginTransactionNonExclusive();

        try
        {
            // Tour Check
            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), null, "portalid = ? AND status < ? ", new String[]{String.valueOf(tourId), String.valueOf(50)}, null))
            {
                // A tour already at status 50 or above is treated like a missing one.
                if (!cursor.moveToFirst())
                {
                    Logger.get().d(TAG, "cancelTour() Tour not found - id: " + tourId);

                    new TourMustBeDeleted().addTourId(tourId);

                    return false;
                }

                tour = TourTable.getItem(cursor);
            }


            // Check Tour/Destination under main tour

            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION), null, "reference = ? AND status < ? ", new String[]{String.valueOf(tour.PortalId), String.valueOf(50)}, null))
            {
                // Destinations are found by reference to the tour's PortalId, not its row Id.
                // Shipments are then found by reference to each open destination's PortalId, so
                // shipments under an already closed destination are not updated.
                if (cursor.moveToFirst())
                {
                    do
                    {
                        destinations.add(DestinationTable.getItem(cursor));
                    } while (cursor.moveToNext());
                }
            }

            for (DestinationTable destination : destinations)
            {
                // Check Shipment/Destination under main tour

                try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT), null, "reference = ? AND status < ? ", new String[]{String.valueOf(destination.PortalId), String.valueOf(50)}, null))
                {
                    if (cursor.moveToFirst())
                    {
                        do
                        {
                            shipments.add(ShipmentTable.getItem(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            }

            // A null statusText falls back to the German text of R.string.canceled, whatever the
            // device locale.
            if (statusText == null)
                statusText = Language.getLocaleStringResource(Locale.GERMAN, R.string.canceled, YellowFleetApp.getAppContext());

            // One ContentValues instance is shared by all update operations, so every row gets the
            // same timestamp and text.
            final ContentValues values = new ContentValues();
            values.put("updatetime", System.currentTimeMillis());
            values.put("status", 50);
            values.put("statustext", statusText);
            values.put("read", 1);

            final ArrayList<ContentProviderOperation> mainOperations = new ArrayList<>();

            // Updates select rows by local _id, unlike the lookups above, which use portalid or
            // reference.
            mainOperations.add(ContentProviderOperation.newUpdate(OrderProvider.getUri(OrderProvider.CONTENT_TOUR))
                                               .withValues(values)
                                               .withSelection("_id = ? ", new String[]{String.valueOf(tour.Id)})
                                               .build());

            for (DestinationTable destination : destinations)
            {
                mainOperations.add(ContentProviderOperation.newUpdate(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION))
                                                   .withValues(values)
                                                   .withSelection("_id = ? ", new String[]{String.valueOf(destination.Id)})
                                                   .build());
            }

            for (ShipmentTable shipment : shipments)
            {
                mainOperations.add(ContentProviderOperation.newUpdate(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT))
                                                   .withValues(values)
                                                   .withSelection("_id = ? ", new String[]{String.valueOf(shipment.Id)})
                                                   .build());
            }

            // An exception here leaves the transaction unmarked and skips the refresh, reload and
            // notification that follow the finally block.
            YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.order", mainOperations);

            sqLiteDatabase.setTransactionSuccessful();
        } finally
        {
            sqLiteDatabase.endTransaction();
            sqLiteDatabase.close();
        }

        // Reached only after the transaction has ended without an exception.
        Navigator.get().refreshButtons();

        Flow.instance().publish(Distribution.RELOAD_TOURS, null);

        if (showNotification)
        {
            // The notification title resource also serves as the format string, with the tour
            // Number as its argument.
            String message = String.format(YellowFleetApp.getAppContext().getString(R.string.notification_order_cancel_title), tour.Number);

            EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(), R.string.notification_order_cancel_title, message, "", 0, null, null, null);
        }

        return true;
    }
}
