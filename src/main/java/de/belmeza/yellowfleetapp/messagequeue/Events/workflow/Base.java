/*
 * Turns one tour, destination or shipment JSON object into an OrderTable row and works out how it
 * meets the stored data. The constructor copies the common fields, appends the element's file list
 * to a shared array and its status items to a shared list. prepare() then either carries progress
 * fields over from a stored row with the same portal id or sets start values. exists() and
 * loadElementFromDB() find that row under the URI of the element's level, and subclasses supply
 * the values to write through prepareOperations().
 */
package de.belmeza.yellowfleetapp.messagequeue.Events.workflow;

import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.database.TourTable;
import de.belmeza.yellowfleetapp.messagequeue.Events.Utils;
import de.belmeza.yellowfleetapp.workflows.model.Level;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Base
{
    private static final String TAG = "Base";

    // JSON
    protected final JSONObject JsonData;

    // Database
    protected final OrderTable       Table;
    /**
     * Chosen from the concrete table class in the constructor; a table of any other class leaves
     * it null, and every lookup here uses its URI.
     */
    protected final Level.WHERE      ElementLevel;

    Base(final JSONObject jData, final OrderTable table, final HashMap<String, CustomDialogTable> dialogs, JSONArray files, ArrayList<OrderStatusTable> status) throws JSONException
    {
        // JSON
        this.JsonData = jData;

        // Database
        this.Table = table;
        this.ElementLevel = (table instanceof TourTable) ? Level.WHERE.LEVEL_TOUR : (table instanceof DestinationTable) ? Level.WHERE.LEVEL_DESTINATION : (table instanceof ShipmentTable) ? Level.WHERE.LEVEL_SHIPMENT : null;

        // Set fields
        this.Table.CreatedBy = 10;
        // "id" is required, since getLong throws when it is missing; it must be set before the
        // status items at the end are built, because they take it as an argument.
        this.Table.PortalId = jData.getLong("id");
        if(jData.has("createdOn"))
            this.Table.CreatedOn = jData.getLong("createdOn");
        // isNull is true both for a missing key and for JSON null, so either case gives -1 here
        // and an empty inventory array below.
        if(jData.isNull("workflow"))
            this.Table.WorkFlow = -1L;
        else
            this.Table.WorkFlow = jData.getLong("workflow");
        if(jData.isNull("inventories"))
            this.Table.Inventories = new OrderTable.InventoryLink[0];
        else
            this.Table.Inventories = Utils.getInventories(jData.getJSONArray("inventories"));

        ArrayList<CustomDialogTable> dialogArray = new ArrayList<>(dialogs.values());

        // Without formDraftIds, Dialogs keeps whatever the new table holds; the lookup uses only
        // the map's values, not its lowercased-title keys.
        if(jData.has("formDraftIds") && !jData.isNull("formDraftIds"))
            this.Table.Dialogs = Utils.getDialogsFromIds(dialogArray, jData.getJSONArray("formDraftIds"));

        // Files
        if (jData.has("files") && !jData.isNull("files"))
        {
            this.Table.Files = FilesHelper.processFileHashs(jData.getJSONArray("files"));
            // put adds the whole array as one element, so the shared array holds one JSONArray per
            // element that has files; Process casts each entry back to JSONArray.
            files.put(jData.getJSONArray("files"));
        }
        else
            this.Table.Files = "";

        status.addAll(Utils.getTourStatusItems(jData, (short) 30, table.PortalId, dialogs));
    }

    void prepare() throws JSONException
    {
        // A stored row keeps its workflow steps, receive time, status and read flag, so a resent
        // element does not reset them; only UpdateTime moves to now.
        if(exists())
        {
            OrderTable oldData = loadElementFromDB();

            this.Table.WorkFlowStep     = oldData.WorkFlowStep;
            this.Table.WorkFlowLastStep = oldData.WorkFlowLastStep;
            this.Table.ReceivedOn       = oldData.ReceivedOn;
            this.Table.UpdateTime       = System.currentTimeMillis();
            this.Table.Status           = oldData.Status;
            this.Table.StatusText       = oldData.StatusText;
            this.Table.Read             = oldData.Read;
        }
        else
        {
            // Start values for a row not yet stored: both workflow steps -1, received now and
            // unread.
            this.Table.WorkFlowStep     = -1;
            this.Table.WorkFlowLastStep = -1;
            this.Table.ReceivedOn       = System.currentTimeMillis();
            this.Table.Status           = 10;
            this.Table.StatusText       = "";
            this.Table.Read             = false;
        }
    }

    protected boolean exists()
    {
        // A null cursor or an empty result means absent; any matching row gives true, even when
        // several share the portal id.
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(ElementLevel.getUri(), null, "portalid = ? ", new String[]{String.valueOf(Table.PortalId)}, null))
        {
            return ((cursor != null) && (cursor.moveToFirst()));
        }
    }

    OrderTable loadElementFromDB() throws JSONException
    {
        try(Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(ElementLevel.getUri(), null, "portalid = ? ", new String[]{String.valueOf(Table.PortalId)}, null))
        {
            // Returns null when no row matches; otherwise only the first row is read, through the
            // getItem of the table class for the level.
            if(cursor == null || !cursor.moveToFirst())
                return null;

            switch (ElementLevel)
            {
                case LEVEL_TOUR:
                    return TourTable.getItem(cursor);
                case LEVEL_DESTINATION:
                    return DestinationTable.getItem(cursor);
                case LEVEL_SHIPMENT:
                    return ShipmentTable.getItem(cursor);
            }
        }

        return null;
    }

    /**
     * Process writes these values as an update or an insert, depending on exists().
     */
    abstract ContentValues prepareOperations() throws JSONException;
}
