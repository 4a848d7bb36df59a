/*
 * Handles an incoming 605 message that carries a tour. It splits the raw message into values and
 * extracts a JSON payload, either plain or Base64-encoded GZIP. From that payload it builds a tour
 * record with nested destination and shipment records, status items, workflows, dialogs and
 * inventory links. processTour then marks every record as received and skips the write if the tour
 * is marked for deletion or is already stored. Otherwise it inserts everything in one
 * content-provider batch and replies with a 605 acknowledgement carrying a result code. Failures
 * inside the try block are answered with result code 1, and the raw values are kept in the "tours"
 * shared preferences.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.files.FilesHelper;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.database.TourTable;
import de.belmeza.yellowfleetapp.database.WorkFlowTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.workflow.ParseForms;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.order.OrderObserver;
import de.belmeza.yellowfleetapp.provider.OrderProvider;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;
import de.belmeza.yellowfleetapp.workflows.Distribution;
import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.PResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PNA 605: Tour
 *
 * Wert 6 gibt den Inhaltstyp an (1 = JSON, 2 = GZIP in Base64),
 * Wert 7 enthält die Tour-Daten.
 */
public class PNA_605_Tour extends IEventHandler<Void>
{
    /**
     * Used as the log tag and passed to the value-count check, so messages from this handler are
     * attributable in both places.
     */
    private static final String TAG = "PNA_605_Tour";

    /**
     * Expects param to be the raw message string and always returns null. Index 5 holds the id
     * used in every reply, index 6 the content type and index 7 the tour data.
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String what, Object param) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");

        // The id is read before the try block so the catch block can still use it for the error
        // reply and the saved preferences entry. The count check itself only runs inside the try.
        String[] tourData = Helper.getValues((String) param);
        String tourDataId = tourData[5];

        // From here on any Throwable is caught below and turned into a 605 reply with result 1, so
        // nothing escapes to the graph caller.
        try
        {
            // Message-Definition prüfen
            Helper.testValueCount(TAG, 605, tourData, 9);

            // Runs before any parsing, so it happens even when the payload later turns out to be
            // invalid.
            TourFragmentManager.cleanup();
            // Collects one JSONArray per tour, destination or shipment that has "files". They are
            // processed only after the database write, in the loop near the end of the method.
            JSONArray files = new JSONArray();

            // Jetzt holen wir uns die Daten je nach Fall aus der PNA
            String attachedJsonStr;
            // A non-numeric type makes parseShort throw, and an unknown number hits the default
            // branch; both end in the catch block. For example "2" selects the Base64 plus GZIP
            // path.
            switch (Short.parseShort(tourData[6]))
            {
                case 1:
                    // Hier müssen wir nix machen, da die Daten als JSON empfangen wurden
                    attachedJsonStr = tourData[7];
                    break;
                case 2:
                    // Hier decompressen wir unsere GZIP-Daten die in b64 empfangen wurden
                    byte[] decoded64 = Base64YF.decode(tourData[7]);
                    byte[] decompressed = GzipUtils.decompress(decoded64);
                    // Uses the platform default charset, which is UTF-8 on Android, to turn the
                    // decompressed bytes back into JSON text.
                    attachedJsonStr = new String(decompressed);
                    break;
                default:
                    throw new Exception("Unknown content type.");
            }

            // The guard avoids building a possibly large concatenated string when logging is
            // disabled.
            if( Logger.get().isEnabled() )
                Logger.get().d(TAG, "processPna_Tour() " + attachedJsonStr);

            // Touren Objekt anhand des JSONs zusammenbauen
            TourTable pnaTour = null;
            ArrayList<DestinationTable> pnaDestinations = new ArrayList<>();
            ArrayList<ShipmentTable> pnaShipments = new ArrayList<>();
            ArrayList<CustomDialogTable> dialogs = new ArrayList<>();
            ArrayList<OrderStatusTable> pnaTourItemStatus = new ArrayList<>();
            HashMap<String, CustomDialogTable> forms = new HashMap<>();
            ArrayList<WorkFlowTable> workFlows = new ArrayList<>();

            // Throws JSONException on malformed text. Keys read with getLong/getString (id,
            // createdOn, number) are mandatory, while keys read through has() or optLong fall back
            // to defaults.
            JSONObject jsonTour = new JSONObject(attachedJsonStr);
            pnaTour = new TourTable();

            // General
            pnaTour.CreatedBy = 10;
            pnaTour.PortalId = jsonTour.getLong("id");
            pnaTour.CreatedOn = jsonTour.getLong("createdOn");

            // Header
            pnaTour.Number = jsonTour.getString("number");
            // A missing "workflow" becomes -1, and both step fields start at -1 for every new
            // record.
            pnaTour.WorkFlow = jsonTour.optLong("workflow", -1);
            pnaTour.WorkFlowStep = -1;
            pnaTour.WorkFlowLastStep = -1;

            // Dialogs
            if( jsonTour.has("dialogs") )
            {
                // The dialogs list accumulates dialogs from the tour, then each destination, then
                // each shipment in parse order. A later "dialogIds" lookup can therefore only find
                // dialogs defined on the same item or on items parsed before it.
                HashMap<String, CustomDialogTable> tmpDiags = ParseForms.get(jsonTour.getJSONArray("dialogs"));
                for( CustomDialogTable d : tmpDiags.values() )
                    dialogs.add(d);
            }

            pnaTour.Description = jsonTour.has("description") ?
                        jsonTour.getString("description") :
                        "";

            // Falls back to the literal "[]" when there is no "files" key. When the key exists,
            // the value is replaced just below by the result of processFileHashs, and the raw
            // array is queued in files.
            pnaTour.Files = jsonTour.has("files") ?
                        jsonTour.getString("files") :
                        "[]";

            if( jsonTour.has("files") )
            {
                pnaTour.Files = FilesHelper.processFileHashs(jsonTour.getJSONArray("files"));
                files.put(jsonTour.getJSONArray("files"));
            }

            // Defaults to empty arrays so the inventory loops in processTour can iterate without
            // null checks when the JSON has no form, dialogIds or inventories.
            pnaTour.Dialogs = new CustomDialogTable[0];
            pnaTour.Inventories = new OrderTable.InventoryLink[0];

            // Forms must be parsed before workflows because Utils.getWorkFlows receives this map.
            // The "form" lookups lowercase the id, so they only match keys that ParseForms stored
            // in lower case.
            if( jsonTour.has("forms") )
                forms = ParseForms.get(jsonTour.getJSONArray("forms"));

            // WorkFlow
            if( jsonTour.has("workflows") )
                workFlows = Utils.getWorkFlows(jsonTour.getJSONArray("workflows"), forms);

            // Form according to its ID
            if( jsonTour.has("form") && !forms.isEmpty() && forms.containsKey(jsonTour.getString("form").toLowerCase()) )
            {
                // A matching form becomes the single dialog. If "dialogIds" is also present, the
                // assignment below replaces this array entirely rather than adding to it.
                pnaTour.Dialogs = new CustomDialogTable[1];
                pnaTour.Dialogs[0] = forms.get(jsonTour.getString("form").toLowerCase());
            }

            // Dialogs by its ID
            if( jsonTour.has("dialogIds") )
                pnaTour.Dialogs = Utils.getDialogsFromIds(dialogs, jsonTour.getJSONArray("dialogIds"));

            // Inventories
            if( jsonTour.has("inventories") )
                pnaTour.Inventories = Utils.getInventories(jsonTour.getJSONArray("inventories"));

            // Ziele
            if( !jsonTour.has("destinations") )
            {
                // The error code becomes the exception message, which the catch block sends back
                // in the 605 error reply. An empty "destinations" array is accepted and yields a
                // tour without destinations.
                throw new Exception("ER-0017-DESTINATIONS_NOT_FOUND");
            }

            JSONArray destinations = jsonTour.getJSONArray("destinations");

            for( int i = 0; i < destinations.length(); i++ )
            {
                JSONObject jsonDestination = destinations.getJSONObject(i);

                // Each destination is built the same way as the tour: mandatory id, createdOn,
                // position and number, and defaults for everything else.
                DestinationTable pnaDestination = new DestinationTable();
                pnaDestination.CreatedBy = 10;
                // Links the destination to its tour by the tour's portal id, not by a local
                // database row id.
                pnaDestination.Reference = pnaTour.PortalId;

                // Header
                pnaDestination.PortalId = jsonDestination.getLong("id");
                pnaDestination.CreatedOn = jsonDestination.getLong("createdOn");
                // Position is kept as a float sort order, so a value such as 1.5 can sit between
                // positions 1 and 2.
                pnaDestination.SortOrder = (float) jsonDestination.getDouble("position");

                // Data
                pnaDestination.Number = jsonDestination.getString("number");
                pnaDestination.WorkFlow = jsonDestination.optLong("workflow", -1);
                pnaDestination.WorkFlowStep = -1;
                pnaDestination.WorkFlowLastStep = -1;

                // Dialogs
                if( jsonDestination.has("dialogs") )
                {
                    HashMap<String, CustomDialogTable> tmpDiags = ParseForms.get(jsonDestination.getJSONArray("dialogs"));
                    for( CustomDialogTable d : tmpDiags.values() )
                        dialogs.add(d);
                }

                pnaDestination.Description = jsonDestination.has("description") ?
                        jsonDestination.getString("description") :
                        "";

                // Missing coordinates default to 0.0 for both lat and lon.
                pnaDestination.Lat = jsonDestination.has("lat") ?
                        jsonDestination.getDouble("lat") :
                        0.0d;

                pnaDestination.Lon = jsonDestination.has("lon") ?
                        jsonDestination.getDouble("lon") :
                        0.0d;

                pnaDestination.Files = jsonDestination.has("files") ?
                        jsonDestination.getString("files") :
                        "[]";

                if( jsonDestination.has("files") )
                {
                    pnaDestination.Files = FilesHelper.processFileHashs(jsonDestination.getJSONArray("files"));
                    files.put(jsonDestination.getJSONArray("files"));
                }

                // Same default and override rules as for the tour: empty arrays first, then
                // "form", then "dialogIds" replacing it, then "inventories".
                pnaDestination.Dialogs = new CustomDialogTable[0];
                pnaDestination.Inventories = new OrderTable.InventoryLink[0];

                // Form according to its ID
                if( jsonDestination.has("form") && !forms.isEmpty() && forms.containsKey(jsonDestination.getString("form").toLowerCase()) )
                {
                    pnaDestination.Dialogs = new CustomDialogTable[1];
                    pnaDestination.Dialogs[0] = forms.get(jsonDestination.getString("form").toLowerCase());
                }

                // Dialogs by its ID
                if( jsonDestination.has("dialogIds") )
                    pnaDestination.Dialogs = Utils.getDialogsFromIds(dialogs, jsonDestination.getJSONArray("dialogIds"));

                // Inventories
                if( jsonDestination.has("inventories") )
                    pnaDestination.Inventories = Utils.getInventories(jsonDestination.getJSONArray("inventories"));

                // The destination is added before its shipments are checked. A missing "shipments"
                // key still aborts the whole message, because processTour is never reached and
                // nothing is written.
                pnaDestinations.add(pnaDestination);

                // Sendungen
                // *********

                if( !jsonDestination.has("shipments") )
                {
                    // Every destination must carry a "shipments" key, even if it is an empty
                    // array.
                    throw new Exception("ER-0017-SHIPMENTS_NOT_FOUND_FOR_DESTINATION");
                }

                JSONArray shipments = jsonDestination.getJSONArray("shipments");
                for( int j = 0; j < shipments.length(); j++ )
                {
                    JSONObject jsonShipment = shipments.getJSONObject(j);

                    ShipmentTable pnaShipment = new ShipmentTable();
                    pnaShipment.CreatedBy = 10;
                    // Links the shipment to its destination's portal id, just as destinations
                    // reference the tour.
                    pnaShipment.Reference = pnaDestination.PortalId;

                    // Header
                    pnaShipment.PortalId = jsonShipment.getLong("id");
                    pnaShipment.CreatedOn = jsonShipment.getLong("createdOn");
                    pnaShipment.SortOrder = (float) jsonShipment.getDouble("position");

                    // Data
                    pnaShipment.Number = jsonShipment.getString("number");
                    pnaShipment.WorkFlow = jsonShipment.optLong("workflow", -1);
                    pnaShipment.WorkFlowStep = -1;
                    pnaShipment.WorkFlowLastStep = -1;

                    // Dialogs
                    if( jsonShipment.has("dialogs") )
                    {
                        HashMap<String, CustomDialogTable> tmpDiags = ParseForms.get(jsonShipment.getJSONArray("dialogs"));
                        for( CustomDialogTable d : tmpDiags.values() )
                            dialogs.add(d);
                    }

                    pnaShipment.Description = jsonShipment.has("description") ?
                            jsonShipment.getString("description") :
                            "";

                    pnaShipment.ActionText = jsonShipment.has("actionText") ?
                            jsonShipment.getString("actionText") :
                            "";

                    // Package counts are stored as float, so fractional values survive; a missing
                    // key gives 0.
                    pnaShipment.PackageCount = jsonShipment.has("packageCount") ?
                            (float) jsonShipment.getDouble("packageCount") :
                            0;

                    pnaShipment.Unit = jsonShipment.has("unit") ?
                            jsonShipment.getString("unit") :
                            "";

                    pnaShipment.Name1 = jsonShipment.has("name1") ?
                            jsonShipment.getString("name1") :
                            "";

                    pnaShipment.Name2 = jsonShipment.has("name2") ?
                            jsonShipment.getString("name2") :
                            "";

                    pnaShipment.Contact = jsonShipment.has("contact") ?
                            jsonShipment.getString("contact") :
                            "";

                    pnaShipment.Street = jsonShipment.has("street") ?
                            jsonShipment.getString("street") :
                            "";

                    pnaShipment.HouseNumber = jsonShipment.has("houseNumber") ?
                            jsonShipment.getString("houseNumber") :
                            "";

                    pnaShipment.ZipCode = jsonShipment.has("zipCode") ?
                            jsonShipment.getString("zipCode") :
                            "";

                    pnaShipment.City = jsonShipment.has("city") ?
                            jsonShipment.getString("city") :
                            "";

                    pnaShipment.Country = jsonShipment.has("country") ?
                            jsonShipment.getString("country") :
                            "";

                    // Delivery dates default to 0 when absent and are scaled by 1000 further down.
                    // For example 5 becomes 5000, while 0 stays 0.
                    pnaShipment.DeliveryDateFrom = jsonShipment.has("deliveryDateFrom") ?
                            jsonShipment.getLong("deliveryDateFrom") :
                            0;

                    pnaShipment.DeliveryDateTo = jsonShipment.has("deliveryDateTo") ?
                            jsonShipment.getLong("deliveryDateTo") :
                            0;

                    pnaShipment.Files = jsonShipment.has("files") ?
                            jsonShipment.getString("files") :
                            "[]";

                    if( jsonShipment.has("files") )
                    {
                        pnaShipment.Files = FilesHelper.processFileHashs(jsonShipment.getJSONArray("files"));
                        files.put(jsonShipment.getJSONArray("files"));
                    }

                    pnaShipment.Dialogs = new CustomDialogTable[0];
                    pnaShipment.Inventories = new OrderTable.InventoryLink[0];

                    // Scaling happens after the defaults are applied, so a missing date remains 0
                    // instead of becoming a multiple of 1000.
                    pnaShipment.DeliveryDateFrom *= 1000;
                    pnaShipment.DeliveryDateTo *= 1000;

                    if( jsonShipment.has("action") )
                    {
                        // Maps the incoming code 0 to 20, 1 to 10 and anything else to 0. Without
                        // an "action" key the field keeps whatever value ShipmentTable starts
                        // with, and a non-integer value makes getInt throw.
                        switch (jsonShipment.getInt("action"))
                        {
                            case 0:
                                pnaShipment.Action = 20;
                                break;
                            case 1:
                                pnaShipment.Action = 10;
                                break;
                            default:
                                pnaShipment.Action = 0;
                        }
                    }

                    // Form according to its ID
                    if( jsonShipment.has("form") && !forms.isEmpty() && forms.containsKey(jsonShipment.getString("form").toLowerCase()) )
                    {
                        pnaShipment.Dialogs = new CustomDialogTable[1];
                        pnaShipment.Dialogs[0] = forms.get(jsonShipment.getString("form").toLowerCase());
                    }

                    // Dialogs by its ID
                    if( jsonShipment.has("dialogIds") )
                        pnaShipment.Dialogs = Utils.getDialogsFromIds(dialogs, jsonShipment.getJSONArray("dialogIds"));

                    // Inventories
                    if( jsonShipment.has("inventories") )
                        pnaShipment.Inventories = Utils.getInventories(jsonShipment.getJSONArray("inventories"));

                    // Status items are appended bottom-up: shipments with level 40 first, then
                    // their destination with 30, and the tour with 20 last. A tour with one
                    // destination and two shipments yields the order S1, S2, D1, T.
                    pnaTourItemStatus.addAll(Utils.getTourStatusItems(jsonShipment, (short) 40, pnaShipment.PortalId, forms));
                    pnaShipments.add(pnaShipment);
                }

                pnaTourItemStatus.addAll(Utils.getTourStatusItems(jsonDestination, (short) 30, pnaDestination.PortalId, forms));
            }

            pnaTourItemStatus.addAll(Utils.getTourStatusItems(jsonTour, (short) 20, pnaTour.PortalId, forms));

            // Tour in DB schreiben
            processTour(pnaTour, pnaDestinations, pnaShipments, pnaTourItemStatus, workFlows);

            // Reached whenever processTour returns normally, including its early returns for a
            // tour marked for deletion or already stored. Queued files are therefore processed in
            // those cases too.
            for( int i = 0; i < files.length(); i++ )
                FilesHelper.processFiles(files.getJSONArray(i));

            if( Logger.get().isEnabled() )
                Logger.get().d(TAG, "processPna_Tour() " + pnaTour);
        }
        catch( Throwable t )
        {
            // Logs the Throwable, which may be a parse error, a missing-key error code or a
            // database failure from processTour.
            Logger.get().a(TAG, "processPna_Tour()", t);

            // Replies with the message id, result 1 and the exception message, for example
            // "ER-0017-DESTINATIONS_NOT_FOUND".
            PNAProcessor.number(605)
                        .addValues(Long.parseLong(tourDataId), 1, t.getMessage())
                        .requireGps()
                        .handle();

            // Tour noch in den Prefs speichern
            YellowFleetApp.getAppContext().getSharedPreferences("tours", Context.MODE_PRIVATE).edit().putString(tourDataId, Arrays.toString(tourData)).apply();

            // Hands the Throwable and the fixed code 6000 to the shared error handler after the
            // reply and the preferences write.
            YFErrorHandler.handleError(t, 6000);
        }

        return null;
    }

    /**
     * Writes a parsed tour, and throws on any database failure so that onEventProcessing can send
     * the error reply. The steps run in a fixed order: mark records received, collect inventory
     * UUIDs, check the deletion mark, check for an existing tour, prune known UUIDs, then build
     * and apply one batch.
     */
    protected static void processTour(TourTable tour, ArrayList<DestinationTable> destinations, ArrayList<ShipmentTable> shipments, ArrayList<OrderStatusTable> tourItemStatus, ArrayList<WorkFlowTable> workFlows)
            throws Throwable
    {
        // Alle Inventar-UUIDs, die zu der Tour gehören
        ArrayList<String> inventoryUUIDs = new ArrayList<>();
        // Holds whichever query cursor was opened last, so the finally block can close it on any
        // exit path.
        Cursor cursor = null;
        ContentResolver cr = null;

        // Alle Einträge werden gesammelt in einem Batch eingefügt
        ArrayList<ContentProviderOperation> operations;

        try
        {
            // DELIVERED (Tour)
            tour.ReceivedOn = System.currentTimeMillis();
            // Every tour, destination and shipment gets status 10 with an empty status text and
            // Read set to false. Each ReceivedOn comes from its own currentTimeMillis call, so the
            // stamps can differ slightly.
            tour.Status = 10;
            tour.StatusText = "";
            tour.Read = false;

            // Inventar -> sammeln aller Inventar UUIDs (Tour)
            for( OrderTable.InventoryLink il : tour.Inventories )
                if( !inventoryUUIDs.contains(il.UUID) )
                    inventoryUUIDs.add(il.UUID);

            // Destinations
            for( DestinationTable dest : destinations )
            {
                // DELIVERED (Destination)
                dest.ReceivedOn = System.currentTimeMillis();
                // Same received stamp as the tour; the destination's inventory UUIDs are merged
                // into the same list without duplicates.
                dest.Status = 10;
                dest.StatusText = "";
                dest.Read = false;

                // Inventar -> sammeln aller Inventar UUIDs (Destination)
                for( OrderTable.InventoryLink il : dest.Inventories )
                    if( !inventoryUUIDs.contains(il.UUID) )
                        inventoryUUIDs.add(il.UUID);
            }

            // Shipments
            for( ShipmentTable ship : shipments )
            {
                // DELIVERED (Shipment)
                ship.ReceivedOn = System.currentTimeMillis();
                // Shipments receive the same stamp, and their inventory UUIDs are merged into the
                // shared list as well.
                ship.Status = 10;
                ship.StatusText = "";
                ship.Read = false;

                // Inventar -> sammeln aller Inventar UUIDs (Shipment)
                for( OrderTable.InventoryLink il : ship.Inventories )
                    if( !inventoryUUIDs.contains(il.UUID) )
                        inventoryUUIDs.add(il.UUID);
            }

            // Checked after stamping but before any database access, so a tour marked for deletion
            // causes no queries at all.
            TourMustBeDeleted tbd = new TourMustBeDeleted();

            // Prüfen ob die Tour zum Löschen vorgemerkt ist
            if( tbd.containsTourId(tour.PortalId) )
            {
                // The mark is removed, and the tour is acknowledged with result 0 just as a stored
                // one would be, without inserting anything. A PNA 18 info entry records the
                // deletion.
                tbd.deleteTourId(tour.PortalId);
                // Tour wird nicht in die DB geschrieben
                PNAProcessor.number(605)
                            .addValues(tour.PortalId, 0)
                            .requireGps()
                            .handle();

                // Log informieren
                PNAProcessor.number(18)
                            .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Tour gelöscht mit Id: " + tour.PortalId)
                            .handle();

                // Returning here skips the insert batch, the workflow state request and the
                // notification.
                return;
            }

            // Bei schon vorhandener Tour verwenden wir die neue Tour nicht
            cr = YellowFleetApp.getAppContext().getContentResolver();
            // Looks up existing tours only by portal id; getCount is then called on the returned
            // cursor without a null check.
            cursor = cr.query(OrderProvider.getUri(OrderProvider.CONTENT_TOUR), null, "portalid = ? ", new String[]{String.valueOf(tour.PortalId)}, null);

            // An existing tour is never merged or updated. The new data is discarded and the reply
            // carries result 2.
            if( cursor.getCount() > 0 )
            {
                if( Logger.get().isEnabled() )
                    Logger.get().i(TAG, "processTour() Tour (" + tour.PortalId + ") already exists");

                cursor.close();
                // Tour wird nicht in die DB geschrieben
                PNAProcessor.number(605)
                            .addValues(tour.PortalId, 2)
                            .requireGps()
                            .handle();

                return;
            }
            // Closed before the cursor variable is reused for the inventory queries below.
            cursor.close();

            // Inventar-UUIDs, die schon in der Datenbank liegen, aus der Liste entfernen
            for( int i = inventoryUUIDs.size() - 1; i >= 0; --i )
            {
                // Runs one settings query per UUID. The loop walks backwards so that remove(i)
                // never shifts an index still to be visited; for [a, b, c] with c stored, index 2
                // is removed and 1 and 0 are unaffected.
                cursor = cr.query(Uri.parse(SettingsProvider.CONTENT_URI + "/90"), null, "uuid = ? ", new String[]{ inventoryUUIDs.get(i) }, null);
                boolean exists = cursor.getCount() > 0;
                cursor.close();

                if( exists )
                    inventoryUUIDs.remove(i);
            }

            // The batch inserts the tour first, then destinations, shipments, status items and new
            // workflows, all in the order they were parsed.
            operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_TOUR)).withValues(tour.prepareItem()).build());

            for( DestinationTable dest : destinations )
                operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_DESTINATION)).withValues(dest.prepareItem()).build());

            for( ShipmentTable ship : shipments )
                operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_SHIPMENT)).withValues(ship.prepareItem()).build());

            for( OrderStatusTable iis : tourItemStatus )
                operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_STATUS)).withValues(iis.prepareItem()).build());

            // Go through list of workflows and put it in db if it is not there already
            for( WorkFlowTable wft : workFlows )
            {
                // Each workflow is checked by _id with its own query, and try-with-resources
                // closes the cursor. A null cursor or an empty result counts as missing. The check
                // only sees existing rows, not inserts already queued in this batch.
                try( Cursor c = cr.query(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW), null, "_id = ? ", new String[]{ String.valueOf(wft.Id) }, null) )
                {
                    if( c == null || !c.moveToFirst() )
                        operations.add(ContentProviderOperation.newInsert(OrderProvider.getUri(OrderProvider.CONTENT_WORKFLOW)).withValues(wft.prepareItem()).build());
                }
            }

            // applyBatch can also throw on its own; like the SQLException for a null result, that
            // reaches the caller's catch block and produces the result-1 reply.
            if( cr.applyBatch("de.belmeza.yellowfleetapp.provider.order", operations) != null )
            {
                // Runs only after a successful batch, so the buttons and the workflow state
                // request see the newly written tour.
                Navigator.get().refreshButtons();

                // Starts the workflow state request asynchronously at tour level for this portal
                // id and publishes the PResponse under Distribution.WHAT_STATE through
                // thenAcceptUI. The reply below does not wait for it.
                de.belmeza.yellowfleetapp.async.graph.Graph.instance()
                     .start(PResponse.class, "yf.workflows.process.state.receive", new Level.Info(Level.WHERE.LEVEL_TOUR, tour.PortalId))
                     .thenAcceptUI(r -> Flow.instance().publish(Distribution.WHAT_STATE, r));

                // es lief alles glatt, dann geben wir noch Bescheid
                PNAProcessor.number(605)
                            .addValues(tour.PortalId, 0)
                            .requireGps()
                            .handle();

                // Systemnachricht
                int count = OrderObserver.getCount(OrderObserver.CountType.ACTIVE);
                // The title is built from the current count of active orders after the insert,
                // with 0 as the third argument.
                String title = OrderObserver.makeOrderNotificationTitle(YellowFleetApp.getAppContext(), count, 0);
                // Shows a system notification under the order module mask with the fixed id 29489
                // and an empty message text.
                EventNotifications.showNotification(ModuleManager.EModule.ORDER.mask(),
                                                    29489L,
                                                    title,
                                                    "",
                                                    0,
                                                    null,
                                                    null,
                                                    0);
            }
            else
                throw new SQLException("Values could not save: Result null");
        }
        finally
        {
            // Closes the last cursor on every exit path, including exceptions; close errors are
            // swallowed so they cannot hide the original Throwable.
            if( cursor != null )
            {
                try
                {
                    cursor.close();
                }
                catch( Exception ignored ) {}
            }
        }
    }
}
