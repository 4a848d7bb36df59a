/*
 * Converts the app's legacy SQLite tour data and sort preferences into the JSON documents that
 * TourStorage keeps for the tour library. execute first empties TourStorage, then writes the sort
 * settings and the global custom states. It then loads workflows, tours, destinations and
 * shipments into lookup maps, and for each tour builds an export tree of tour, destinations and
 * shipments carrying files, inventories, states, form drafts and referenced workflows. Alongside
 * that tree it builds a progress JSON and stores both per tour. Form drafts from every level are
 * deduplicated by id through one set per tour and reshaped by convertOneForm, while
 * orderFromTables builds an order and progress pair of the same shape from UI input.
 */
package de.belmeza.yellowfleetapp.tours.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.files.FileDownloadUtils;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.DestinationTable;
import de.belmeza.yellowfleetapp.database.FileHashTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.OrderTable;
import de.belmeza.yellowfleetapp.database.ShipmentTable;
import de.belmeza.yellowfleetapp.database.TourTable;
import de.belmeza.yellowfleetapp.database.WorkFlowTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.ui.legacy.TourCreateData;
import de.belmeza.yellowfleetapp.utils.RandomUtils;
import de.belmeza.yellowfleetapp.utils.YfMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrateToTourLib {

    /**
     * Log tag used by every log call in this class, including the error logged by createProgress.
     */
    public static final String TAG = "CrossTour-Migration";

    /**
     * Keys of each workflow object written into a tour's "workflows" array.
     */
    private static final String WF_ID    = "id";
    private static final String WF_MODE  = "mode";
    private static final String WF_LINKS = "links";
    private static final String WF_NODES = "nodes";

    /**
     * JSON keys shared by exported tours, destinations and shipments and by the order built from
     * UI data.
     */
    private static final String J_ID                 = "id";
    private static final String J_CREATED            = "createdOn";
    private static final String J_NUMBER             = "number";
    private static final String J_DESCRIPTION        = "description";
    private static final String J_ACTION             = "action";
    private static final String J_PACKAGE_COUNT      = "packageCount";
    private static final String J_UNIT               = "unit";
    private static final String J_NAME1              = "name1";
    private static final String J_NAME2              = "name2";
    private static final String J_CONTACT            = "contact";
    private static final String J_STREET             = "street";
    private static final String J_HOUSE_NUMBER       = "houseNumber";
    private static final String J_ZIP_CODE           = "zipCode";
    private static final String J_CITY               = "city";
    private static final String J_COUNTRY            = "country";
    private static final String J_DELIVERY_DATE_FROM = "deliveryDateFrom";
    private static final String J_DELIVERY_DATE_TO   = "deliveryDateTo";
    private static final String J_STD_CUSTOM_FORM    = "standardFormId";
    private static final String J_LAT                = "lat";
    private static final String J_LON                = "lon";
    private static final String J_WORKFLOW           = "workflow";
    private static final String J_DESTINATIONS       = "destinations";
    private static final String J_SHIPMENTS          = "shipments";
    private static final String J_POSITION           = "position";
    private static final String J_FORM_DRAFTS        = "formDrafts";
    private static final String J_FORM_DRAFT_IDS     = "formDraftIds";
    private static final String J_INVENTORIES        = "inventories";
    private static final String J_TRAILERS           = "trailers";
    private static final String J_FILES              = "files";
    private static final String J_STATUS             = "status";
    private static final String J_WORKFLOWS          = "workflows";


// ######################################################################################
// public
// ######################################################################################

    /**
     * Builds an order with one destination and one shipment from the UI data.
     *
     * @param tour     data from UI
     * @param formDraft custom form, not mandatory
     * @return pair of the order JSON and its progress JSON
     */
    public static Pair<JSONObject, JSONObject> orderFromTables(@NonNull TourCreateData tour,
                                                               @Nullable CustomDialogTable formDraft) throws JSONException {

        // The order id doubles as "tourId" in the returned progress JSON, so both halves of the
        // pair refer to the same order.
        final long   id      = generateRandomID();
        // One creation timestamp in milliseconds, as a string, is shared by the order, its
        // destination and its shipment.
        final String created = String.valueOf(System.currentTimeMillis());

        JSONObject imitatedOrder = new JSONObject().put(J_ID, id).put(J_CREATED, created).put(J_NUMBER, tour.Number);
        addIfAvailable(tour.Description, J_DESCRIPTION, imitatedOrder);

        // The single destination and single shipment both get position 1 and inherit the order's
        // number and description.
        final JSONObject destination      = new JSONObject().put(J_ID, generateRandomID()).put(J_CREATED, created)
                                                            .put(J_POSITION, 1).put(J_NUMBER, tour.Number);
        addIfAvailable(tour.Description, J_DESCRIPTION, destination);
        final JSONArray  update           = new JSONArray();
        // Kept in a variable because the progress object below uses the shipment id as its
        // "portalId".
        final long       idShipment       = generateRandomID();
        final JSONObject shipment         = new JSONObject().put(J_ID, idShipment).put(J_CREATED, created)
                                                            .put(J_POSITION, 1).put(J_NUMBER, tour.Number);
        addIfAvailable(tour.Description, J_DESCRIPTION, shipment);
        // Only action codes 10 and 20 are translated, 10 to 1 and 20 to 0; any other value leaves
        // "action" out of the shipment.
        switch (tour.Action) {
            case 10 -> shipment.put(J_ACTION, 1);
            case 20 -> shipment.put(J_ACTION, 0);
        }
        // A unit count of 0 is treated as not set and omitted.
        if (tour.UnitCount != 0) {
            shipment.put(J_PACKAGE_COUNT, tour.UnitCount);
        }
        if (tour.Unit != null) {
            addIfAvailable(tour.Unit, J_UNIT, shipment);
        }
        // Both name lines go into the single name1 field: Name1 "A" and Name2 "B" give "A\nB",
        // only Name2 "B" gives "B", and two blank names write nothing. Name1 and Name2 must be
        // non-null because isBlank is called on them directly.
        String name = null;
        if (!tour.Name1.isBlank() || !tour.Name2.isBlank()) {
            if (!tour.Name1.isBlank()) {
                name = tour.Name1;
            }
            if (!tour.Name2.isBlank()) {
                if (name != null) {
                    name += "\n" + tour.Name2;
                }
                else {
                    name = tour.Name2;
                }
            }
            addIfAvailable(name, J_NAME1, shipment);
        }
        addIfAvailable(tour.Contact, J_CONTACT, shipment);
        addIfAvailable(tour.Street, J_STREET, shipment);
        addIfAvailable(tour.HouseNumber, J_HOUSE_NUMBER, shipment);
        addIfAvailable(tour.ZipCode, J_ZIP_CODE, shipment);
        addIfAvailable(tour.City, J_CITY, shipment);
        addIfAvailable(tour.Country, J_COUNTRY, shipment);
        // A time of 0 ms counts as unset; other values are stored in whole seconds, e.g. 5000 ms
        // becomes 5.
        if (tour.DateFrom.getTime().getTime() != 0) {
            shipment.put(J_DELIVERY_DATE_FROM, tour.DateFrom.getTime().getTime() / 1000);
        }
        if (tour.DateTo.getTime().getTime() != 0) {
            shipment.put(J_DELIVERY_DATE_TO, tour.DateTo.getTime().getTime() / 1000);
        }
        // With a draft, its id is both the only entry of formDraftIds and the standard form;
        // without one, standardFormId is written as 0.
        if (formDraft != null) {
            shipment.put(J_FORM_DRAFT_IDS, new JSONArray().put(formDraft.Id));
            shipment.put(J_STD_CUSTOM_FORM, formDraft.Id);
        }
        else {
            shipment.put(J_STD_CUSTOM_FORM, 0);
        }
        // Nesting is built bottom-up: the shipment goes into the destination's shipments array and
        // the destination into the order's destinations array.
        update.put(shipment);
        destination.put(J_SHIPMENTS, update);
        JSONArray updateDestination = new JSONArray();
        updateDestination.put(destination);
        imitatedOrder.put(J_DESTINATIONS, updateDestination);

        // in UI and in the legacy table every order has only one destination and one shipment

        if (formDraft != null) {
            // The full draft is converted to the tour-library form layout and attached at order
            // level, next to the id reference on the shipment.
            JSONArray drafts = new JSONArray();
            drafts.put(convertOneForm(formDraft.toJsonObject()));
            imitatedOrder.put(J_FORM_DRAFTS, drafts);
        }

        // A new order starts in state "neu" with currentWFStep -1, which is not above 0 and so
        // does not count as a workflow step in progress.
        JSONObject progress = new JSONObject().put("stateText", "neu").put("state", "neu")
                                              .put("portalId", idShipment).put("currentWFStep", -1);

        // The progress wrapper matches the compact single-shipment shape used by execute: order,
        // destinations and shipments are null and the shipment progress sits under "tour".
        return Pair.create(imitatedOrder,
                           new JSONObject("{\"destinations\": null,\"order\": null,\"shipments\": null,\"tourId\": " + id
                                          + "}")
                                   .put("tour", progress));
    }


    /**
     * Do the migration.
     */
    public void execute(@NonNull SQLiteDatabase database) throws Exception {

        final Logger logger = Logger.get();
        logger.d(TAG, "started");

        /*
         * Delete all old data first
         * */
        TourStorage.instance().deleteAll();
        // Stored tours, configurations and settings are cleared first, so a rerun starts from
        // empty storage; configs and tour states are written again by the two migrate calls below.
        TourStorage.instance().removeConfigurations();
        TourStorage.instance().removeSettings();

        // Must run after the clearing above, because removeConfigurations would otherwise drop the
        // configs it stores.
        migrateSettings();
        logger.d(TAG, "Settings (sort mode) migrated successfully");

        // custom states grouped by the portal id they are related to
        final Map<Long, List<OrderStatusTable>> relationship = migrateStates(database);
        // The returned map is read by extendAboutCustomStates for every tour, destination and
        // shipment below.
        logger.d(TAG, "State migrated successfully");


            // Workflows are keyed by id, tours by local id, destinations by the owning tour's
            // PortalId and shipments by the owning destination's PortalId, matching the lookups in
            // the loop below.
            final Map<Long, WorkFlowTable> workFlowMap = getWorkflows(database);
            final Map<Integer, TourTable> tourMap = getTours(database);
            final Map<Long, List<DestinationTable>> destinationsMap = getDestinations(database);
            final Map<Long, List<ShipmentTable>> shipmentMap = getShipments(database);
            // Declared outside the tour loop, so it gathers workflow ids across tours, and each
            // tour's workflows array lists every id gathered up to and including that tour.
            final Set<Long> uniquDependencies = new HashSet<>();

            // add a tour
            for (TourTable tourTable : tourMap.values()) {
                // tourProgress is filled in place by createProgress; destinationProgress and
                // tourShipments collect the progress objects of destinations and shipments, not
                // their export objects.
                final JSONObject tourProgress = new JSONObject();
                final JSONArray tourDestinations = new JSONArray();
                final JSONArray destinationProgress = new JSONArray();
                final JSONArray tourShipments = new JSONArray();

                final JSONArray formDrafts = new JSONArray();
                // Shared by tour, destination, shipment, state and workflow forms, in that order,
                // so a draft id seen again later is not added twice and the first copy wins.
                final Set<Long> formDraftIdSet = new HashSet<>();
                final JSONArray tourFormDraftIds = new JSONArray();
                final JSONArray tourFiles = new JSONArray();
                final JSONArray tourInventories = new JSONArray();

                // Every dialog id is listed in formDraftIds even when repeated, while its draft
                // body is kept only once.
                if (tourTable.Dialogs != null) {
                    for (CustomDialogTable customDialogTable : tourTable.Dialogs) {
                        tourFormDraftIds.put(customDialogTable.Id);

                        JSONObject json = customDialogTable.toJsonObject();
                        if (formDraftIdSet.add(json.getLong("id"))) {
                            formDrafts.put(json);
                        }
                    } // custom form TOUR
                }
                // Files holds a JSON array of file names as text; blank or null means no
                // attachments.
                if (tourTable.Files != null && !tourTable.Files.isBlank()) {
                    final JSONArray fromUI = new JSONArray(tourTable.Files);
                    extendAboutFiles(database, tourFiles, fromUI);
                }
                extendAboutInventory(tourInventories, tourTable.Inventories);
                // Custom states bound to this tour's PortalId; their form drafts join the same
                // deduplicated list.
                final JSONArray tourStatus = extendAboutCustomStates(relationship, tourTable.PortalId, formDraftIdSet, formDrafts);

                // destinations and shipments with sub information
                boolean allEqual = true;

                // Tour fields are copied as they are, with created converted to a string as for
                // the generated orders.
                final JSONObject exportTour = new JSONObject()
                        .put(J_ID, tourTable.PortalId)
                        .put(J_CREATED, String.valueOf(tourTable.CreatedOn))
                        .put(J_NUMBER, tourTable.Number)
                        .put(J_DESCRIPTION, tourTable.Description)
                        .put(J_FORM_DRAFT_IDS, tourFormDraftIds)
                        .put(J_FILES, tourFiles)
                        .put(J_INVENTORIES, tourInventories)
                        .put(J_STATUS, tourStatus)
                        .put(J_WORKFLOW, tourTable.WorkFlow);
                uniquDependencies.add(tourTable.WorkFlow);

                // Fills tourProgress directly; the tour itself never gets the "opened" flag.
                createProgress(tourTable, tourProgress, false);
                // Decides whether the first destination's progress receives "opened": true.
                boolean openChildOnWFStep = openChildOnWFStep(tourTable, workFlowMap);

                // Every tour needs at least one destination row; otherwise requireNonNull throws
                // and execute aborts after settings, states and earlier tours were already stored.
                for (final DestinationTable destination : Objects.requireNonNull(destinationsMap.get(tourTable.PortalId))) {
                    // Stays true only while every destination and shipment number equals the tour
                    // number; together with the counts it selects the compact progress shape
                    // further down.
                    allEqual = allEqual && tourTable.Number.equals(destination.Number);
                    final JSONArray formDraftIds_DES = new JSONArray();
                    final JSONArray files_DES        = new JSONArray();
                    final JSONArray inventories_DES  = new JSONArray();

                    // Destination dialogs are handled like the tour's: every id is listed, and a
                    // body is kept only for ids not yet seen.
                    if (destination.Dialogs != null) {
                        for (CustomDialogTable customForm : destination.Dialogs) {
                            formDraftIds_DES.put(customForm.Id);

                            JSONObject json = customForm.toJsonObject();
                            if (formDraftIdSet.add(json.getLong("id"))) {
                                formDrafts.put(json);
                            }
                        } // custom form DESTINATION
                    }
                    if (destination.Files != null && !destination.Files.isBlank()) {
                        final JSONArray fromUI = new JSONArray(destination.Files);
                        extendAboutFiles(database, files_DES, fromUI);
                    }
                    extendAboutInventory(inventories_DES, destination.Inventories);
                    // The returned states array is empty when no custom state refers to this
                    // destination.
                    final JSONArray status_DES = extendAboutCustomStates(relationship, destination.PortalId, formDraftIdSet, formDrafts);

                    final JSONObject exportDestination = new JSONObject()
                            .put(J_ID, destination.PortalId)
                            .put(J_CREATED, String.valueOf(destination.CreatedOn))
                            .put(J_POSITION, destination.SortOrder)
                            .put(J_DESCRIPTION, destination.Description)
                            .put(J_NUMBER, destination.Number)
                            .put(J_LAT, destination.Lat)
                            .put(J_LON, destination.Lon)
                            .put(J_FORM_DRAFT_IDS, formDraftIds_DES)
                            .put(J_FILES, files_DES)
                            .put(J_INVENTORIES, inventories_DES)
                            .put(J_STATUS, status_DES)
                            .put(J_WORKFLOW, destination.WorkFlow);

                    // Trailers must be non-null here and hold a JSON array as text; an empty array
                    // is left out of the export.
                    if (!destination.Trailers.isBlank()) {
                        JSONArray array_TRA = new JSONArray(destination.Trailers);
                        if (array_TRA.length() > 0) {
                            exportDestination.put(J_TRAILERS, array_TRA);
                        }
                    }

                    uniquDependencies.add(destination.WorkFlow);
                    // Appends the destination progress to destinationProgress; the opened flag can
                    // only reach the first destination because the flag is reset after each pass.
                    createProgress(destination, destinationProgress, openChildOnWFStep);
                    // Computed per destination to mark only its first shipment as opened.
                    boolean openShipmentOnWFStep = openChildOnWFStep(destination, workFlowMap);

                    final JSONArray exportShipments = new JSONArray();
                    // Every destination needs at least one shipment row, for the same reason as
                    // destinations per tour.
                    for (final ShipmentTable shipment : Objects.requireNonNull(shipmentMap.get(destination.PortalId))) {

                        // Shipment numbers feed the same check as destination numbers.
                        allEqual = allEqual && tourTable.Number.equals(shipment.Number);
                        final JSONArray formDraftIds_SHI = new JSONArray();
                        final JSONArray files_SHI        = new JSONArray();
                        final JSONArray inventories_SHI  = new JSONArray();

                        if (shipment.Dialogs != null) {
                            for (CustomDialogTable customForm : shipment.Dialogs) {
                                formDraftIds_SHI.put(customForm.Id);

                                JSONObject json = customForm.toJsonObject();
                                if (formDraftIdSet.add(json.getLong("id"))) {
                                    formDrafts.put(json);
                                }
                            } // custom form SHIPMENT
                        }
                        if (shipment.Files != null && !shipment.Files.isBlank()) {
                            final JSONArray fromUI = new JSONArray(shipment.Files);
                            extendAboutFiles(database, files_SHI, fromUI);
                        }
                        extendAboutInventory(inventories_SHI, shipment.Inventories);
                        final JSONArray status_SHI = extendAboutCustomStates(relationship, shipment.PortalId, formDraftIdSet, formDrafts);

                        // Delivery dates are stored in the legacy table in milliseconds and
                        // exported in seconds.
                        final JSONObject exportShipment = new JSONObject()
                                .put(J_ID, shipment.PortalId)
                                .put(J_CREATED, String.valueOf(shipment.CreatedOn))
                                .put(J_POSITION, shipment.SortOrder)
                                .put(J_DESCRIPTION, shipment.Description)
                                .put(J_NUMBER, shipment.Number)
                                .put(J_ACTION, shipment.Action)
                                .put(J_PACKAGE_COUNT, shipment.PackageCount)
                                .put(J_UNIT, shipment.Unit)
                                .put(J_NAME1, shipment.Name1)
                                .put(J_NAME2, shipment.Name2)
                                .put(J_CONTACT, shipment.Contact)
                                .put(J_STREET, shipment.Street)
                                .put(J_HOUSE_NUMBER, shipment.HouseNumber)
                                .put(J_ZIP_CODE, shipment.ZipCode)
                                .put(J_CITY, shipment.City)
                                .put(J_COUNTRY, shipment.Country)
                                .put(J_DELIVERY_DATE_FROM, shipment.DeliveryDateFrom / 1000L)
                                .put(J_DELIVERY_DATE_TO, shipment.DeliveryDateTo / 1000L)
                                .put(J_FORM_DRAFT_IDS, formDraftIds_SHI)
                                .put(J_FILES, files_SHI)
                                .put(J_INVENTORIES, inventories_SHI)
                                .put(J_STATUS, status_SHI)
                                .put(J_WORKFLOW, shipment.WorkFlow);

                        uniquDependencies.add(shipment.WorkFlow);
                        // Shipment progress from all destinations of the tour ends up in the one
                        // tourShipments array.
                        createProgress(shipment, tourShipments, openShipmentOnWFStep);
                        exportShipments.put(exportShipment);
                        // After the first shipment of a destination, later shipments never get
                        // "opened".
                        openShipmentOnWFStep = false;
                    }
                    exportDestination.put(J_SHIPMENTS, exportShipments);
                    tourDestinations.put(exportDestination);
                    // After the first destination, later destinations never get "opened".
                    openChildOnWFStep = false;
                }
                exportTour.put(J_DESTINATIONS, tourDestinations);

                // Ids without a workflow row are skipped; Links and Nodes are stored as JSON text
                // and parsed here.
                final JSONArray workflows = new JSONArray();
                for (long id : uniquDependencies) {
                    final WorkFlowTable wf = workFlowMap.get(id);
                    if (wf == null) {
                        continue;
                    }
                    workflows.put(new JSONObject()
                                          .put(WF_ID, wf.Id)
                                          .put(WF_MODE, wf.Mode)
                                          .put(WF_LINKS, new JSONArray(wf.Links))
                                          .put(WF_NODES, new JSONArray(wf.Nodes)));

                    // Forms is a JSON array of strings, each holding one form object that is
                    // parsed and deduplicated like the others.
                    final JSONArray wfForms = new JSONArray(wf.Forms);
                    for (int idx = 0; idx < wfForms.length(); ++idx) {
                        final JSONObject json = new JSONObject(wfForms.getString(idx));
                        if (formDraftIdSet.add(json.getLong("id"))) {
                            formDrafts.put(json);
                        }
                    }
                }

                // Every collected draft, whatever its level, is reshaped once into the
                // tour-library layout.
                final JSONArray onlyOnePattern = new JSONArray();
                for (int idx = 0; idx < formDrafts.length(); ++idx) {
                    onlyOnePattern.put(convertOneForm(formDrafts.getJSONObject(idx)));
                }

                final JSONObject tourComplete;
                final String tourState;
                exportTour.put(J_WORKFLOWS, workflows);
                exportTour.put(J_FORM_DRAFTS, onlyOnePattern);

                // One destination and one shipment, all numbered like the tour, use the shipment
                // progress as the tour's progress, e.g. tour, destination and shipment all "T1".
                // Any other layout stores the full tour, destination and shipment progress.
                if (allEqual && tourDestinations.length() == 1 && tourShipments.length() == 1) {
                    final JSONObject shipmentProgress = tourShipments.getJSONObject(0);
                    tourComplete = new JSONObject("{\"order\": null,\"destinations\": null,\"shipments\": null,\"tourId\": "
                                                  + tourTable.PortalId + "}").put("tour", shipmentProgress);
                    tourState = shipmentProgress.getString("state");
                }
                else {
                    tourComplete = new JSONObject("{\"order\": null,\"tourId\": " + tourTable.PortalId + "}")
                            .put("tour", tourProgress)
                            .put("destinations", destinationProgress)
                            .put("shipments", tourShipments);
                    // If createProgress met an unknown status, tourProgress is still empty and
                    // getString throws, aborting the migration.
                    tourState = tourProgress.getString("state");
                }

                logger.d(TAG, "execute() - tour state: " + tourState);
                // Enum valueOf needs the state text to match a constant name exactly, otherwise it
                // throws IllegalArgumentException.
                IStorage.Progress progress = IStorage.Progress.valueOf(tourState);
                // Stores the export tree and its progress under the tour's PortalId, together with
                // the parsed progress state.
                TourStorage.instance().store(tourTable.PortalId, exportTour.toString(), tourComplete.toString(), progress);
            }

        // successfully done
        logger.d(TAG, "successfully done");
    }

    /**
     * Apply new Json format for form.
     *
     * @param formDraftFromDB content from database
     * @return result from tour lib
     */
    private static JSONObject convertOneForm(@NonNull JSONObject formDraftFromDB) throws JSONException {
        // The legacy keys are renamed: title becomes name and driverAuthentication becomes
        // driverMandatory, defaulting to 0. id, title and entries must exist or getters throw
        // JSONException.
        JSONObject onlyOneDraft = new JSONObject().put("id", formDraftFromDB.getLong("id"))
                                                  .put("name", formDraftFromDB.getString("title"))
                                                  .put("driverMandatory", formDraftFromDB.optInt("driverAuthentication", 0));

        JSONArray entries = new JSONArray();
        // The array is attached before it is filled; entries put into it later still appear
        // because the object keeps the same array.
        onlyOneDraft.put("entries", entries);
        JSONArray fromDB = formDraftFromDB.getJSONArray("entries");
        for (int idx = 0; idx < fromDB.length(); ++idx) {
            JSONObject entryFromDB = fromDB.getJSONObject(idx);

            // Each entry needs position, type and title; its title becomes "label" and mandatory
            // defaults to 0.
            JSONObject entry = new JSONObject().put("position", entryFromDB.getInt("position"))
                                               .put("type", entryFromDB.getInt("type"))
                                               .put("label", entryFromDB.getString("title"))
                                               .put("mandatory", entryFromDB.optInt("mandatory", 0));
            // The numeric type selects which extra fields are copied; other element types keep
            // only the four base fields.
            final CustomDialogTable.CustomDialogEntry.FORM_ELEMENT element =
                    CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.get(entry.getInt("type"));
            if (element == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SPINNER) {
                // Spinner options move from "entries" to "subEntries", with an empty array when
                // none exist.
                entry.put("subEntries",
                          entryFromDB.has("entries") ? entryFromDB.getJSONArray("entries") : new JSONArray());
            }
            else if (element == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM) {
                // Subform bounds are written as strings, e.g. min 1 becomes "1".
                entry.put("min", String.valueOf(entryFromDB.getInt("min")));
                entry.put("max", String.valueOf(entryFromDB.getInt("max")));
                // The nested form is converted recursively, so subforms inside subforms get the
                // same layout.
                entry.put("childDraft", convertOneForm(entryFromDB.getJSONObject("form")));
            }
            entries.put(entry);
        }

        return onlyOneDraft;
    }

// ######################################################################################
// private
// ######################################################################################

    /**
     * Current time in seconds plus a random number.
     */
    private static long generateRandomID() {
        // Seconds since the epoch plus a random part, so two ids made in the same second differ
        // only by that random part.
        return System.currentTimeMillis() / 1000 + RandomUtils.getRandomNumber(4, false);
    }

    /**
     * Null or blank values such as "  " are skipped, so the key is absent rather than empty.
     */
    private static void addIfAvailable(@Nullable String value, @NonNull String tag, @NonNull JSONObject jsonObject) throws JSONException {
        if (value != null && !value.isBlank()) {
            jsonObject.put(tag, value);
        }
    }

    /**
     * Maps Status 10, 20, 30, 40, 50 and 60 to neu, read, custom, active, canceled and completed.
     * Any other code logs an error and returns without touching the object.
     */
    private void createProgress(@NonNull OrderTable orderTable, @NonNull Object object, boolean openedOnWFStep) throws JSONException {
        final String text;
        switch (orderTable.Status) {
            case 10 -> text = "neu";
            case 20 -> text = "read";
            case 30 -> text = "custom";
            case 40 -> text = "active";
            case 50 -> text = "canceled";
            case 60 -> text = "completed";
            default -> text = "";
        }
        if (text.isBlank()) {
            Logger.get().e(TAG, "createProgress() - no valid state - number: " + orderTable.Status);
            return;
        }
        // A positive workflow step with status below 30 means a step already started, so the state
        // becomes custom, e.g. Status 20 with step 3 gives "custom".
        String state = text;
        if (orderTable.WorkFlowStep > 0 && orderTable.Status < 30) {
            state = "custom";
        }
        JSONObject progress;
        // A JSONObject argument is filled in place; for an array a fresh object is built and
        // appended below.
        if (object instanceof JSONObject jObject) {
            progress = jObject;
        }
        else {
            progress = new JSONObject();
        }
        // A blank StatusText is replaced by the app's "unread" string resource, while "state"
        // keeps the mapped value.
        progress.put("stateText", orderTable.StatusText.isBlank()
                ? YellowFleetApp.getAppContext().getString(R.string.unread)
                : orderTable.StatusText)
                .put("state", state)
                .put("portalId", orderTable.PortalId)
                .put("currentWFStep", orderTable.WorkFlowStep);
        if (openedOnWFStep) {
            progress.put("opened", true);
        }

        // Only destination and shipment rows are appended, which matches the arrays execute passes
        // for them.
        if (object instanceof JSONArray update) {
            if (orderTable instanceof DestinationTable) {
                update.put(progress);
            }
            else if (orderTable instanceof ShipmentTable) {
                update.put(progress);
            }
        }
    }

    /**
     * A null inventory list leaves the array unchanged; each link becomes an object with uuid and
     * title.
     */
    private static void extendAboutInventory(@NonNull JSONArray update, @Nullable OrderTable.InventoryLink[] inventories) throws JSONException {
        if (inventories == null) {
            return;
        }
        for (OrderTable.InventoryLink inventory : inventories) {
            update.put(new JSONObject().put("uuid", inventory.UUID).put("title", inventory.Title));
        }
    }

    /**
     * Resolves the file names to their file hash entries in the new format.
     */
    private static void extendAboutFiles(@NonNull SQLiteDatabase database, @NonNull JSONArray update, @NonNull JSONArray fromUI) throws JSONException {
        // File names from the legacy JSON array are looked up in the file hash table all at once.
        List<String> names = new ArrayList<>();
        for (int idx = 0; idx < fromUI.length(); ++idx) {
            names.add(fromUI.getString(idx));
        }
        List<FileHashTable> hashList = FileDownloadUtils.getFileHashTableItem(database, names.toArray(new String[]{}));
        // Any name without a hash entry makes the counts differ and throws, aborting the whole
        // migration; e.g. 3 names with 2 hashes fail.
        if (hashList.size() != fromUI.length()) {
            throw new IllegalArgumentException("At least one attachment missing, expected: " + fromUI.length() + ", provided: " + hashList.size());
        }
        // Output follows the order of the lookup result, not the order of the names.
        for (FileHashTable item : hashList) {
            update.put(new JSONObject().put("name", item.Name).put("size", item.FileSize).put("ref", item.Hash).put("type", item.Mime));
        }
    }

    /**
     * Extend about custom states (from {@link OrderStatusTable}) attached to tour, destination or shipment.
     */
    private static @NonNull JSONArray extendAboutCustomStates(@NonNull Map<Long, List<OrderStatusTable>> relationship,
                                                              long portalID, @NonNull Set<Long> uniqueFormDraftIds,
                                                              @NonNull JSONArray formDrafts) throws JSONException {

        // Without states for this portal id the result stays an empty array.
        JSONArray status_TOR = new JSONArray();
        final List<OrderStatusTable> contain = relationship.get(portalID);
        if (contain != null && !contain.isEmpty()) {
            for (OrderStatusTable state : contain) {
                // State forms are added to the shared draft list so the export holds every form a
                // state refers to.
                if (state.Form != null) {
                    JSONObject json = state.Form.toJsonObject();
                    if (uniqueFormDraftIds.add(json.getLong("id"))) {
                        formDrafts.put(json);
                    }
                }
            }
            // States bound to an object carry form title and sort order in their JSON.
            status_TOR = statusJson(contain, true);
        }
        return status_TOR;
    }

    /**
     * Returns true only when the current step is above 0, its workflow exists, a node has the step
     * as its id, that node's type is STATE, CONSTANT_STATE or REPEAT_ABLE, and one of its params
     * actions has "a" equal to GO_TO_CHILD.
     */
    private static boolean openChildOnWFStep(final @NonNull OrderTable table, final @NonNull Map<Long, WorkFlowTable> workFlowMap) throws JSONException {
        if (table.WorkFlowStep <= 0) {
            return false;
        }
        final WorkFlowTable workFlow = workFlowMap.get(table.WorkFlow);
        if (workFlow == null) {
            return false;
        }
        final JSONArray nodes = new JSONArray(workFlow.Nodes);
        for (int idx = 0; idx < nodes.length(); ++idx) {
            final JSONObject node = nodes.getJSONObject(idx);
            // The first node whose id matches decides the result, even when it has no matching
            // action.
            if (node.getInt("id") == table.WorkFlowStep) {
                final String      typ    = node.getString("type");

                if (typ.equals("STATE") || typ.equals("CONSTANT_STATE") || typ.equals("REPEAT_ABLE")) {
                    final JSONArray actions = node.getJSONObject("params").getJSONArray("actions");
                    for (int i = 0; i < actions.length(); ++i) {
                        if (actions.getJSONObject(i).getString("a").equals("GO_TO_CHILD")) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

// ######################################################################################
// import
// ######################################################################################

    private @NonNull Map<Long, WorkFlowTable> getWorkflows(final @NonNull SQLiteDatabase database) {
        // Reads the whole workflow table and keys each row by its id widened to long, matching the
        // long workflow ids on tours and orders.
        final Map<Long, WorkFlowTable> result = new HashMap<>();
        try (final Cursor cursor = database.query("workflow", null, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final WorkFlowTable item = WorkFlowTable.getItem(cursor);
                    result.put((long) item.Id, item);
                }
                while(cursor.moveToNext());
            }
        }
        return result;
    }

    private @NonNull Map<Integer, TourTable> getTours(final @NonNull SQLiteDatabase database) throws JSONException {
        // Tours are keyed by local id; HashMap iteration gives execute no defined tour order.
        final Map<Integer, TourTable> result = new HashMap<>();
        try (final Cursor cursor = database.query("tour", null, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final TourTable item = TourTable.getItem(cursor);
                    result.put(item.Id, item);
                }
                while(cursor.moveToNext());
            }
        }
        return result;
    }

    private @NonNull Map<Long, List<DestinationTable>> getDestinations(final @NonNull SQLiteDatabase database) throws JSONException {

        final Map<Long, List<DestinationTable>> result = new HashMap<>();
        try (final Cursor cursor = database.query("destination", null, null, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final DestinationTable item = DestinationTable.getItem(cursor);
                    // Rows are grouped by Reference, which execute matches against the tour's
                    // PortalId.
                    YfMap.getEntryFromMap(result, item.Reference).add(item);
                }
                while(cursor.moveToNext());
            }
        }
        return result;
    }

    private @NonNull Map<Long, List<ShipmentTable>> getShipments(final @NonNull SQLiteDatabase database) throws JSONException {

        final Map<Long, List<ShipmentTable>> result = new HashMap<>();
        try (final Cursor cursor = database.query("shipment", null, null, null, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final ShipmentTable item = ShipmentTable.getItem(cursor);
                    // Rows are grouped by Reference, which execute matches against the
                    // destination's PortalId.
                    YfMap.getEntryFromMap(result, item.Reference).add(item);
                }
                while(cursor.moveToNext());
            }
        }
        return result;
    }

    private @NonNull Map<Long, List<OrderStatusTable>> migrateStates(@NonNull SQLiteDatabase database) throws JSONException {

        // Rows with no relation are split by Type: type 10 goes to the simple list, any other type
        // to the tour list.
        List<OrderStatusTable> noTourRelation   = new ArrayList<>();
        List<OrderStatusTable> tourStateAtTheTop = new ArrayList<>();
        Map<Long, List<OrderStatusTable>> result  = new HashMap<>();

        try (final Cursor cursor = database.query("orderstatus", null, null, null, null, null, null)) {
            // step 1. prepare

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    OrderStatusTable status = OrderStatusTable.getItem(cursor);
                    // A non-zero Relation is the portal id of the tour, destination or shipment
                    // the state belongs to, as used by extendAboutCustomStates.
                    if (status.Relation != 0) {
                        List<OrderStatusTable> collect = result.get(status.Relation);
                        if (collect == null) {
                            collect = new ArrayList<>();
                            result.put(status.Relation, collect);
                        }
                        collect.add(status);
                    }
                    else if (status.Type == 10) {
                        noTourRelation.add(status);
                    }
                    else {
                        tourStateAtTheTop.add(status);
                    }
                }
                while(cursor.moveToNext());
            }
        }

        // simple and tour are stored as JSON text inside the JSON object, not as nested objects,
        // and custom is always an empty object as text.
        JSONObject custom_STA = new JSONObject()
                .put("simple", new JSONObject().put("entries", statusJson(noTourRelation, false)).toString())
                .put("tour", new JSONObject().put("entries", statusJson(tourStateAtTheTop, false)).toString())
                .put("custom", "{}");

        // Global state lists are stored once, while related states are returned for the per-object
        // export.
        TourStorage.instance().store(custom_STA.toString(), IStorage.StoreType.tour_states);
        return result;
    }

    private void migrateSettings() throws JSONException {
        // Missing preferences fall back to sorting allowed, mode 0 and 0 description lines.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        boolean sortIsAllowed = sharedPreferences.getBoolean("cfg_order_enable_sort", true);

        int mode = sharedPreferences.getInt("cfg_workflow_sort_mode", 0);
        String sortMode;
        // Unknown mode numbers fall back to OLDEST, the same as mode 0.
        switch (mode) {
            case 0 -> sortMode = "OLDEST";
            case 1 -> sortMode = "NEWEST";
            case 2 -> sortMode = "DESC_AZ";
            case 3 -> sortMode = "DESC_ZA";
            case 4 -> sortMode = "DATE_UP";
            case 5 -> sortMode = "DATE_DOWN";
            default -> sortMode = "OLDEST";
        }

        int linesToShow = sharedPreferences.getInt("order_desc_lines_key", 0);

        final JSONObject configs = new JSONObject().put("linesToShow", linesToShow).put("sortIsAllowed", sortIsAllowed).put("sortMode", sortMode);
        TourStorage.instance().store(configs.toString(), IStorage.StoreType.configs);
    }

    public static @NonNull JSONArray statusJson(@NonNull List<OrderStatusTable> states, boolean withFormDraftAndSort) throws JSONException {
        // An empty list gives an empty array without further work.
        JSONArray result = new JSONArray();
        if (states.isEmpty()) {
            return result;
        }
        int sort = 1;
        for (OrderStatusTable state : states) {
            // A null ident or the literal text "null" is exported as an empty string.
            final String idenTo = ((state.Ident == null || state.Ident.equals("null")) ? "" : state.Ident);
            // "a" is Action/10 - 1, e.g. 30 gives 2; ActionId must be numeric text, otherwise
            // Long.parseLong throws NumberFormatException.
            JSONObject rec = new JSONObject().put("id", state.Id)
                                             .put("ident", idenTo)
                                             .put("a", (state.Action / 10) - 1)
                                             .put("aid", Long.parseLong(state.ActionId));
            // With the flag, "sort" counts from 1 in list order, e.g. the third state gets 3, and
            // "form" falls back to an empty string.
            if (withFormDraftAndSort) {
                rec.put("form", state.Form == null ? "" : state.Form.Title).put("sort", sort).put("l", state.Title);
                ++sort;
            }
            else {
                // Without the flag, "t" is Type/10 - 1, e.g. 10 gives 0.
                rec.put("t", (state.Type / 10) - 1);
            }
            // Each translation entry becomes an object of key "l" and value "t"; "s" is written
            // even when there are none.
            JSONArray trans = new JSONArray();
            if (state.Translations != null) {
                for (var entry : state.Translations.entrySet()) {
                    trans.put(new JSONObject().put("l", entry.getKey()).put("t", entry.getValue()));
                }
            }
            rec.put("s", trans);
            result.put(rec);
        }
        return result;
    }
}
