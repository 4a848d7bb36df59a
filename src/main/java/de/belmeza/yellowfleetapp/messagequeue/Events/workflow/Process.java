/*
 * Takes the JSON of one tour, builds a Base element for the tour, each destination and each
 * shipment, and collects the forms, workflows, status items and file lists they share. The
 * constructor must run first. store() then compares with what the database holds for that tour and
 * applies every insert, update and delete in one applyBatch call, which raises SQLException on a
 * null result. Destinations and shipments stored under the tour but absent from the JSON are set
 * to canceled in that batch, and files are processed only after it returns.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events.workflow;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.database.WorkFlowTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.Utils;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.OrderModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Process
{
    private static final String TAG = "Tour";

    /**
     * Whether the tour row was already stored when this object was built, which is before store()
     * writes anything.
     */
    public boolean TourExists = false;

    private ArrayList<WorkFlowTable> mWorkFlows = new ArrayList<>();

    /**
     * Holds the tour first, then each destination followed by its shipments, in JSON order;
     * store() walks it in this order.
     */
    private final List<Base> mElements = new ArrayList<>();

    /**
     * The Base constructors append one JSONArray per element with files here, and all status items
     * go to the list below.
     */
    private final JSONArray mFiles = new JSONArray();

    private final ArrayList<OrderStatusTable> mCustomStatus = new ArrayList<>();

    private final long mTourPortalId;

    public Process(final JSONObject jData) throws  Exception
    {
        Logger.get().d(TAG, "Process()");
        // Starts empty, so a tour without formDrafts still passes a map to every element.
        HashMap<String, CustomDialogTable> dialogs = new HashMap<>();

        // Dialog parsen
        if(jData.has("formDrafts"))
            dialogs = ParseForms.get(jData.getJSONArray("formDrafts"));
        // Each parsed dialog is given the dialog id type through setIdTypeIfNone before the
        // workflows and elements use the map.
        for(CustomDialogTable dialog : dialogs.values())
            dialog.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);

        // Workflows parsen
        if(jData.has("workflows"))
            mWorkFlows = Utils.getWorkFlows(jData.getJSONArray("workflows"), dialogs);

        // Tour
        final Tour tour = new Tour(jData, dialogs, mFiles, mCustomStatus);
        mTourPortalId = tour.Table.PortalId;
        mElements.add(tour);

        TourExists = tour.exists();

        // Destinations
        final JSONArray jDestinations = jData.getJSONArray("destinations");
        // destinations is required. Each destination gets the tour's portal id and each shipment
        // its destination's, so later runs can find them by reference.
        for(int d = 0; d < jDestinations.length(); d++)
        {
            JSONObject jDestination = jDestinations.getJSONObject(d);
            Destination destination = new Destination(jDestination, tour.Table.PortalId, dialogs, mFiles, mCustomStatus);
            mElements.add(destination);

            // Shipments
            if(jDestination.has("shipments"))
            {
                final JSONArray jShipments = jDestination.getJSONArray("shipments");
                for(int s = 0; s < jShipments.length(); s++)
                {
                    Shipment shipment = new Shipment(jShipments.getJSONObject(s), destination.Table.PortalId, dialogs, mFiles, mCustomStatus);
                    mElements.add(shipment);
                }
            }
        }
    }

    public void store() throws Exception
    {
        // The snapshot is taken before any element is handled, and removing each incoming id from
        // it leaves only the rows that the JSON no longer has. Example: stored destinations 1, 2
        // and 3 with incoming 2, 3 and 4 leave 1, which is canceled below.
        TourFromDB tourFromDB = new TourFromDB(mTourPortalId);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Tour-Elemente
        for (Base tourEntity : mElements)
        {
            // Map mit alten Elementen von den neuen Element kennzeichnen
            if(tourEntity instanceof Destination)
                tourFromDB.Destinations.remove(tourEntity.Table.PortalId);
            else if(tourEntity instanceof Shipment)
                tourFromDB.Shipments.remove(tourEntity.Table.PortalId);

            // Daten vorbereiten
            tourEntity.prepare();

            // exists() queries again after prepare(); a stored row gets an update selected by
            // portal id, and a new one gets an insert.
            ContentValues values = tourEntity.prepareOperations();

            // Transaktion erzeugen
            if(tourEntity.exists())
                operations.add(ContentProviderOperation.newUpdate(tourEntity.ElementLevel.getUri()).withValues(values).withSelection("portalid = ? ", new String[]{String.valueOf(tourEntity.Table.PortalId)}).build());
            else
                operations.add(ContentProviderOperation.newInsert(tourEntity.ElementLevel.getUri()).withValues(values).build());
        }

        // Workflows
        for(final WorkFlowTable workFlow : mWorkFlows)
        {
            // A workflow is inserted only when no row has its _id; a stored workflow is not
            // updated.
            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW), null, "_id = ? ", new String[]{ String.valueOf(workFlow.Id) }, null))
            {
                if (!cursor.moveToFirst())
                {
                    operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW)).withValues(workFlow.prepareItem()).build());
                }
            }
        }
        // Status
        for(final OrderStatusTable status : mCustomStatus)
        {
            // Stored rows with this relation are deleted once, and the relation is then dropped
            // from the set. Because operations run in order, a second item with the same relation
            // would otherwise delete the insert just queued for the first. Example: two items with
            // relation 7 give delete, insert, insert.
            if(tourFromDB.OrderStates.contains(status.Relation))
            {
                operations.add(ContentProviderOperation.newDelete(OrderProvider.getUri(OrderProvider.CONTENT_STATUS)).withSelection("relation = ? ", new String[]{ String.valueOf(status.Relation) }).build());
                tourFromDB.OrderStates.remove(status.Relation);
            }

            operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_STATUS)).withValues(status.prepareItem()).build());
        }

        // nicht mehr vorhandene Aufträge gleich auf Storniert setzen
        ContentValues values = new ContentValues();
        // One ContentValues object serves every cancel update below.
        values.put("status", OrderModel.ORDER_STATE.STATUS_CANCELED.toDB());
        values.put("updatetime", System.currentTimeMillis());

        for(Long portalId : tourFromDB.Destinations)
            operations.add(ContentProviderOperation.newUpdate(Level.WHERE.LEVEL_DESTINATION.getUri()).withValues(values).withSelection("portalid = ? ", new String[]{ String.valueOf(portalId) }).build());

        // Shipments were gathered under all stored destinations of the tour, so the shipments of a
        // dropped destination are canceled too unless the JSON still lists them.
        for(Long portalId : tourFromDB.Shipments)
            operations.add(ContentProviderOperation.newUpdate(Level.WHERE.LEVEL_SHIPMENT.getUri()).withValues(values).withSelection("portalid = ? ", new String[]{ String.valueOf(portalId) }).build());

        // Datenbank modifizieren
        if(YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.order", operations) == null)
            throw new SQLException("Values could not save: Result null");

        // DateienAktion ausführen
        for (int i = 0; i < mFiles.length(); i++)
            FilesHelper.processFiles((JSONArray)mFiles.get(i));
    }

    /**
     * Snapshot of the stored data before store() writes: destination ids under the tour, shipment
     * ids under those destinations, and status relations.
     */
    static class TourFromDB
    {
        public Set<Long> Destinations = new HashSet<>();
        public Set<Long> Shipments    = new HashSet<>();
        /**
         * Filled from every status row whose relation is not 0, not only from this tour's rows.
         */
        public Set<Long> OrderStates;

        TourFromDB(long tourPortalId)
        {
            OrderStates = new HashSet<>();

            // Order-State
            OrderStates.addAll(acquireOrderStates());

            // Destination
            Destinations.addAll(acquire(Level.WHERE.LEVEL_DESTINATION, tourPortalId));
            // Shipments
            for(long portalId : Destinations)
                Shipments.addAll(acquire(Level.WHERE.LEVEL_SHIPMENT, portalId));
        }

        /**
         * Returns the portal ids of rows at the given level whose reference equals the given id;
         * the list is empty when the cursor is null or has no rows.
         */
        private List<Long> acquire(final Level.WHERE level, long pnfId)
        {
            List<Long> portalIds = new ArrayList<>();

            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(level.getUri(), new String[]{ "portalid" }, "reference = ? ", new String[]{ String.valueOf(pnfId) }, null))
            {
                if ((cursor != null) && (cursor.moveToFirst()))
                {
                    do
                        portalIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("portalid")));
                    while (cursor.moveToNext());
                }
                return portalIds;
            }
        }

        /**
         * Same cursor walk as acquire, over the relation column of the status rows.
         */
        private List<Long> acquireOrderStates()
        {
            List<Long> portalIds = new ArrayList<>();

            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(OrderProvider.getUri(OrderProvider.CONTENT_STATUS), new String[]{ "relation" }, "relation != ? ", new String[]{ "0" }, null))
            {
                if ((cursor != null) && (cursor.moveToFirst()))
                {
                    do
                        portalIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("relation")));
                    while (cursor.moveToNext());
                }
                return portalIds;
            }
        }
    }
}
