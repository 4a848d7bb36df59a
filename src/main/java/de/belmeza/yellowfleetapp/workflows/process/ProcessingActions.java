/*
 * Turns workflow node actions into queued order updates, staged form dialog rows and state-change
 * responses, then commits them in one pass. Callers invoke add once per action. Order and
 * workflow-step changes go to mUpdates, form rows to mDialogs and response entries to
 * mChangedStateData, while PNA messages are handed to PNAProcessor at once. Calling execute
 * afterwards pushes the dialogs on a background future and applies all queued updates as one batch
 * against the order provider. ChildrenToBeClosed finds the open destinations and shipments below a
 * level, and WorkFlowSteps reads the step stored on the level's row.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.model.DialogManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.workflows.model.Form;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;
import de.belmeza.yellowfleetapp.workflows.model.TrailerCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessingActions {

    private static final String TAG = "ProcessingAction";

    public ProcessingActions() {
        if(Logger.get().isEnabled())
            Logger.get().d(TAG,"ProcessingAction()");
    }

    /**
     * Nothing reaches the provider here: setOrderState and setWorkFlowStep only queue operations,
     * which execute applies later. levelInfo and action are dereferenced unconditionally, so
     * neither may be null. forms is only read for AC_OPEN_FORM and parameters only for
     * AC_SEND_PNA.
     */
    public void add(Node.Info stateInfo, Level.Info levelInfo, Node.ACTION action, List<Form.Container> forms, int NodeId, Node.TYPE type, JSONObject parameters) throws Throwable {

        if(Logger.get().isEnabled())
            Logger.get().d(TAG,String.format("add() stateInfo: %s, levelInfo %s, action %s",
                       stateInfo == null ? "" : stateInfo.toString(), levelInfo.toString(), action.toString()));

        // Built before the switch, so the level's row is queried for every action, even actions
        // that never use the steps.
        final WorkFlowSteps steps = new WorkFlowSteps(NodeId, levelInfo, action);

        switch(action) {
            case AC_SET_WORKFLOW_STEP:

                // Workflow step is not set for a constant state
                if(type != Node.TYPE.CONST_STATE)
                    setWorkFlowStep(stateInfo, levelInfo, steps);

                // sendPNA663 already logs and returns on a null stateInfo, so this check only
                // avoids that error log.
                if(stateInfo != null)
                    sendPNA663(stateInfo, levelInfo, Node.ACTION.AC_SET_WORKFLOW_STEP);

                break;

            case AC_SET_READ:
                // Queues the read state, then sends PNA 660 with flag 0.
                setOrderState(stateInfo, levelInfo, action);
                sendRead(levelInfo);
                break;

            case AC_SET_ACTIVE:
            case AC_CUSTOM_NOTHING:

                // Stop processing for a constant state > just notify
                if(type == Node.TYPE.CONST_STATE) {
                    sendPNA663(stateInfo, levelInfo, action);
                    return;
                }

                setOrderState(stateInfo, levelInfo, action);

                // Is it a Sys_Active > send another pna
                if(action == Node.ACTION.AC_SET_ACTIVE && type == Node.TYPE.SYS_RECEIVED)
                    sendSysActive(levelInfo);
                else
                    sendPNA663(stateInfo, levelInfo, action);
                break;
            case AC_SET_DELETE:

                // The level itself is closed first, then each open child gets its own queued
                // delete and, when stateInfo exists, its own 663 message.
                setOrderState(stateInfo, levelInfo, action);
                sendPNA663(stateInfo, levelInfo, action);

                // Find out all children which have to be closed too
                final ChildrenToBeClosed children = new ChildrenToBeClosed(levelInfo);

                for(Level.Info data : children.IDs) {
                    setOrderState(stateInfo, data, Node.ACTION.AC_SET_DELETE);

                    if(stateInfo != null)
                        sendPNA663(stateInfo, data, Node.ACTION.AC_SET_DELETE);
                }
                break;

            case AC_OPEN_FORM:

                // Form result already available > save and send it
                for(Form.Container c : forms) {
                    // Each container's result becomes dialog rows keyed by this level's ID. The
                    // rows are only pushed when execute runs.
                    addFormData(c.FormResult, levelInfo.ID, c.Table.getIdType());
                }
                break;

            // Unlike AC_SET_DELETE, the level's own state is left unchanged. Only its open
            // children are set to deleted, and then a single 663 reports this action for the
            // parent.
            case AC_DELETE_OPEN_CHILDS:

                // Find out all children which have to be closed too
                final ChildrenToBeClosed children1 = new ChildrenToBeClosed(levelInfo);

                for(Level.Info data : children1.IDs) {
                    setOrderState(stateInfo, data, Node.ACTION.AC_SET_DELETE);

                    if(stateInfo != null)
                        sendPNA663(stateInfo, data, Node.ACTION.AC_SET_DELETE);
                }

                if(stateInfo != null)
                    sendPNA663(stateInfo, levelInfo, action);
                break;

            case AC_TRIGGER_STATUS:
                // Reported as AC_CUSTOM_NOTHING and with no queued update, so only the
                // notification goes out.
                sendPNA663(stateInfo, levelInfo, Node.ACTION.AC_CUSTOM_NOTHING);
                break;

            case AC_SEND_PNA:
                sendPNA(parameters);
                break;
        }
    }

    /**
     * Call this once all add calls are done. The dialog push runs on a future that is not awaited,
     * so this method can return before any form is sent, and push failures are only logged.
     * applyBatch runs on the calling thread and its exceptions propagate to the caller.
     */
    public void execute() throws Exception {

        Logger.get().d(TAG,"execute()");

        if(!mDialogs.isEmpty()) {

            final int parentIdFilter = -1;
            final boolean sentOnly = true;

            // First insert the form elements of any dialog being active
            ChainableFuture.produceAsync(() ->
                        DialogManager.pushMessage(mDialogs.toArray(new ContentValues[0])))
                    .thenAcceptAsync(savedDialogId -> {

                        // A saved dialog ID of 0 ends the chain without looking up sub-forms.
                        if(savedDialogId == 0)
                            return;

                        final List<PnfTable> subForms = FormUtils.fetchAnySubForms(savedDialogId, parentIdFilter, sentOnly);

                        if(!subForms.isEmpty()) {

                            final Driver.Storage driver = Driver.get().getDriver();

                            for(PnfTable t : subForms) {
                                // The stored copy of each sub-form is deleted before it is resent
                                // with its original dialog, source, parent and PNF IDs.
                                FormUtils.deleteSavedForm(t);

                                FormUtils.sendAnyForm(t.DialogId, t.Title, driver, Arrays.asList(t.Data),
                                        t.SourceType, t.SourceId, t.Type, null, t.ParentPnfId, t.PnfId, t.ChangedTitle);
                            }
                        }
                    })
            .whenCompleteAsync(Logger.onFailedResult(TAG, "Send form(s) failed"));
        }

        // The order updates can therefore be applied before the asynchronous dialog push has
        // finished.
        if(!mUpdates.isEmpty())
            YellowFleetApp.getAppContext()
                    .getContentResolver()
                    .applyBatch("de.belmeza.yellowfleetapp.provider.order", mUpdates);
    }

    /**
     * Returns the internal list itself, so later add calls keep appending to the list the caller
     * holds.
     */
    public List<PResponse.Data> getProcessingResponse() {
        return mChangedStateData;
    }

    /**
     * Expects parameters shaped like {"pna":N,"data":[{"index":i,"value":v},...]}, and a missing
     * key throws JSONException. The TreeMap orders values by index, so data
     * [{index:2,value:"c"},{index:0,value:"a"}] is sent as "a","c". Gaps are dropped rather than
     * padded, and a repeated index keeps the later value.
     */
    public static void sendPNA(JSONObject parameters) throws JSONException {

        Logger.get().d(TAG, "sendPna() - params: " + parameters.toString());

        final int pna = parameters.getInt("pna");
        final JSONArray source = parameters.getJSONArray("data");

        final Map<Integer, Object> data = new TreeMap<>();
        for(int i = 0; i < source.length(); i++) {
            final JSONObject object = source.getJSONObject(i);
            final int index = object.getInt("index");
            final Object value = object.get("value");

            data.put(index, value);
        }
        // Use the data sorted by index
        PNAProcessor.number(pna)
                .addValues(data.values().toArray(new Object[0]))
                .requireGps()
                .handle();
    }

    private void addFormData(Form.Data formData, long levelId, PnfTable.ID_TYPE idType) throws Throwable {

        final Driver.Storage driver = Driver.get().getDriver();

        // DialogManager.save returns the rows for this form, which are only staged here and are
        // pushed together in execute.
        final ContentValues[] dialogs = DialogManager.save(formData.DialogId, formData.DialogTitle, driver, formData.DialogResults,
                                                           formData.SourceType, levelId, idType, null, 0, formData.PnfId, null);
        mDialogs.addAll(Arrays.asList(dialogs));
    }

    /**
     * Queues one update that sets updatetime, status from the action's mapped order state, and
     * statustext when stateInfo exists. The row is matched by portalid on the level's URI. A
     * matching response entry is recorded, with an empty label when stateInfo is null.
     */
    private void setOrderState(Node.Info stateInfo, Level.Info levelInfo, Node.ACTION action) throws JSONException {
        final ContentValues updateOrder = new ContentValues();

        updateOrder.put("updatetime", System.currentTimeMillis());
        updateOrder.put("status", action.getOrderStateFromAction().toDB());

        if(stateInfo != null)
            updateOrder.put("statustext", stateInfo.Label);

        mUpdates.add(ContentProviderOperation
                .newUpdate(Objects.requireNonNull(levelInfo.Where.getUri()))
                .withValues(updateOrder)
                .withSelection(" portalid = ? ", new String[]{String.valueOf(levelInfo.ID)})
                .build());

        final PResponse.Data data = new PResponse.Data
                .Builder(levelInfo)
                .setOrderState(action.getOrderStateFromAction(), stateInfo != null ? stateInfo.Label : "", true)
                .create();

        mChangedStateData.add(data);
    }

    /**
     * Returns early when the node's step equals the stored one. This also covers the -1/-1 case
     * where the row was missing or had no workflow. Example: stored step 3 and node step 5 queue
     * workflowlaststep 3 and workflowstep 5, plus a response carrying 5 and 3.
     */
    private void setWorkFlowStep(Node.Info stateInfo, Level.Info levelInfo, WorkFlowSteps steps) {

        Logger.get().d(TAG,"setWorkFlowStep()");

        if(steps.Current == steps.Last)
            return;

        final ContentValues updateOrder = new ContentValues();

        updateOrder.put("updatetime", System.currentTimeMillis());
        updateOrder.put("workflowlaststep", steps.Last);
        updateOrder.put("workflowstep", steps.Current);

        // Reset the state of the trailercheck if the TrailerCheck is finished
        if(TrailerCheck.trailerCheckIsFinished(levelInfo))
            updateOrder.put("trailercheckresult", DestinationTable.TRAILER_CHECK_STATE.IDLE.item);

        if(stateInfo != null)
            updateOrder.put("statustext", stateInfo.Label);

        mUpdates.add(ContentProviderOperation
                .newUpdate(Objects.requireNonNull(levelInfo.Where.getUri()))
                .withValues(updateOrder)
                .withSelection(" portalid = ? ", new String[]{String.valueOf(levelInfo.ID)})
                .build());

        final PResponse.Data data = new PResponse.Data.Builder(levelInfo)
                .setWorkFlowState(steps.Current, steps.Last, stateInfo != null ? stateInfo.Label : "")
                .create();

        mChangedStateData.add(data);
    }

    /**
     * Sends PNA 660 with the level's PNA code minus one, the level ID, the German R.string.read
     * text and flag 0. sendSysActive differs only in the text (R.string.active) and flag 1.
     */
    private void sendRead(Level.Info levelInfo) {

        PNAProcessor
                .number(660)
                .addValues(levelInfo.Where.toPNA() - 1,
                           levelInfo.ID,
                           Language.getLocaleStringResource(Locale.GERMAN, R.string.read, YellowFleetApp.getAppContext()),
                           0)
        .requireGps()
        .handle();
    }

    private void sendSysActive(Level.Info levelInfo) {

        PNAProcessor
                .number(660)
                .addValues(levelInfo.Where.toPNA() - 1,
                           levelInfo.ID,
                           Language.getLocaleStringResource(Locale.GERMAN, R.string.active, YellowFleetApp.getAppContext()),
                           1)
        .requireGps()
        .handle();
    }

    /**
     * Static, so it can be called without an instance. A null stateInfo logs an error and sends
     * nothing. An Ident holding the literal string "null" is sent as empty. Values go out in the
     * fixed order level, portal ID, title, action, action ID, ident, locale, translation.
     */
    public static void sendPNA663(Node.Info stateInfo, Level.Info levelInfo, Node.ACTION action) {

        if(stateInfo == null) {
            Logger.get().e(TAG, "sendPNA663() - no data");
            return;
        }

        final PNA663 p = new PNA663
                .Builder(levelInfo.Where, levelInfo.ID, action, stateInfo.Label)
                .setIdent(stateInfo.Ident.equals("null") ? "" : stateInfo.Ident)
                .setStatusType(10)
                .setActionId(stateInfo.ActionId)
                .setLanguage(stateInfo.Locale, stateInfo.Label, stateInfo.German)
                .create();

        PNAProcessor
                .number(663)
                .addValues(p.getLevel(),
                           p.getPortalid(),
                           p.getTitle(),
                           p.getAction(),
                           p.getActionId(),
                           p.getIdent(),
                           p.getLocale(),
                           p.getTranslation())
        .requireGps()
        .handle();
    }

    /**
     * Collects the open descendants of a level into IDs. A tour yields its destinations and those
     * destinations' shipments, a destination yields its shipments, and any other level yields
     * nothing because getUri returns null.
     */
    private static class ChildrenToBeClosed {

        private ChildrenToBeClosed(Level.Info levelInfo) {
            final Uri childUri = getUri(levelInfo.Where);

            if(childUri == null)
                return;

            // For a destination this fills mShipments directly. For a tour it fills mDestinations,
            // which the next block walks.
            aquire(levelInfo.ID, childUri, levelInfo.Where);

            // After all destinations being collected, collect the shipments
            if(levelInfo.Where == Level.WHERE.LEVEL_TOUR) {
                final Uri shipmentUri = getUri(Level.WHERE.LEVEL_DESTINATION);

                for(long id : mDestinations)
                    aquire(id, shipmentUri, Level.WHERE.LEVEL_DESTINATION);
            }

            // Save all destinations (next to its parent data without any knowledge of its parent)
            for(long id : mDestinations)
                IDs.add(new Level.Info(Level.WHERE.LEVEL_DESTINATION, id));

            // The same goes for the shipments
            for(long id : mShipments)
                IDs.add(new Level.Info(Level.WHERE.LEVEL_SHIPMENT, id));
        }

        /**
         * Maps a level to the URI of its child table: tour to destination, destination to
         * shipment, any other level to null.
         */
        private Uri getUri(Level.WHERE level) {
            switch(level) {
                case LEVEL_TOUR:
                    return Level.WHERE.LEVEL_DESTINATION.getUri();
                case LEVEL_DESTINATION:
                    return Level.WHERE.LEVEL_SHIPMENT.getUri();
            }
            return null;
        }

        /**
         * Selects child rows whose reference equals parent, excluding status 60 and 50, and adds
         * each portalid to the list for forLevel. Any other forLevel adds nothing, as does a null
         * or empty cursor.
         */
        private void aquire(long parent, Uri uri, Level.WHERE forLevel) {
            try (final Cursor rc = YellowFleetApp.getAppContext()
                                    .getContentResolver()
                                        .query(uri,
                                               null,
                                                " reference = ? and status != 60 and status != 50",
                                        new String[]{String.valueOf(parent)},
                                        null)) {

                if(rc != null && rc.moveToFirst()) {
                    do {
                        final long id = rc.getLong(rc.getColumnIndexOrThrow("portalid"));

                        switch(forLevel) {
                            case LEVEL_TOUR:
                                mDestinations.add(id);
                                break;
                            case LEVEL_DESTINATION:
                                mShipments.add(id);
                                break;
                        }
                    }
                    while(rc.moveToNext());
                }
            }
        }

        /**
         * Destinations come before shipments here, so callers close destinations first.
         */
        private final List<Level.Info> IDs = new ArrayList<>();

        private final List<Long> mShipments = new ArrayList<>();
        private final List<Long> mDestinations = new ArrayList<>();
    }

    /**
     * Current takes the node's step and Last the stored workflowstep. Both stay -1 when the row is
     * absent or its workflow column is -1.
     */
    private static class WorkFlowSteps {

        private WorkFlowSteps(int step, Level.Info levelInfo, Node.ACTION action) {
            try(final Cursor stepCursor = YellowFleetApp.getAppContext()
                    .getContentResolver()
                    .query(Objects.requireNonNull(levelInfo.Where.getUri()),
                            null,
                            " portalid = ? ",
                            new String[]{String.valueOf(levelInfo.ID)},
                            null)) {

                if(stepCursor != null && stepCursor.moveToFirst()) {

                    // Left on minus one > no workflow active
                    final long workflowID = stepCursor.getLong(stepCursor.getColumnIndexOrThrow("workflow"));

                    if(workflowID != -1) {
                        Current = step;
                        // The stored step is read as a short and widened to int.
                        Last = stepCursor.getShort(stepCursor.getColumnIndexOrThrow("workflowstep"));
                    }
                }
            }
            // Keep the last workflow step for AC_SET_READ
            if(action == Node.ACTION.AC_SET_READ)
                Current = Last;
        }

        private int Last = -1;
        private int Current = -1;
    }

    /**
     * Provider operations in queue order, applied as one batch by execute.
     */
    private final ArrayList<ContentProviderOperation> mUpdates = new ArrayList<>();
    /**
     * Dialog rows from addFormData, pushed together in execute.
     */
    private final ArrayList<ContentValues> mDialogs = new ArrayList<>();
    /**
     * One entry per queued state or workflow-step change, in the order queued.
     */
    private final List<PResponse.Data> mChangedStateData = new ArrayList<>();
}
