/*
 * Processes an incoming PNA 862 message that carries the full inventory sync payload. It checks
 * the content type and protocol, decodes the JSON (plain, or Base64 of gzip), skips versions
 * already stored, and parses base profiles and inventory items. The stored rows are then replaced
 * in one batch through the settings content provider. Each outcome ends in a PNA 862 reply:
 * inventoryData sends it on success, the InventorySendPNA862 event covers empty or already-synced
 * data, and onPnaError covers failures. mDbVersion is shared between onEventProcessing and
 * onPnaError, so an error reply carries the version parsed before the failure, or -1.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.database.InventoryTable;
import de.belmeza.yellowfleetapp.inventory.Profile;
import de.belmeza.yellowfleetapp.inventory.ProfileDetail;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PNA_862_InventoryData extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    //region Declaration

    private static final String TAG = "PNA_862_InventoryData";

    /**
     * Version of the message being processed. It is reset at the start of each event and read by
     * onPnaError, so it reflects only the last message this instance handled.
     */
    private long mDbVersion = -1;

    //endregion

    //region Overrides

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventIdent, Object eventData) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        // Reset first so that an exception thrown before the version is parsed reports -1 rather
        // than the previous message's version.
        mDbVersion = -1;

        String[] values = Helper.getValues(eventData);
        // Index 9 is the highest one read below, so this count check guards the array accesses
        // that follow.
        Helper.testValueCount(TAG, 862, values, 11);

        String jsonData;
        boolean setLastSynch;
        // values[8] selects the encoding: 1 means plain JSON in values[9], and 2 means Base64 of
        // gzip-compressed JSON. Any other value fails the whole message. parseShort throws on
        // non-numeric text or values outside the short range.
        int contentType = Short.parseShort(values[8]);
        switch (contentType) {
            case 1: {
                jsonData = values[9];
                break;
            }
            case 2:
                final byte[] byteData = Base64YF.decode(values[9]);
                // new String(byte[]) decodes the decompressed bytes with the platform default
                // charset.
                jsonData = new String(GzipUtils.decompress(byteData));
                break;
            default: {
                throw new Exception("Unknown content type.");
            }
        }

        // These are parsed after the payload is decoded, so a bad content type or broken gzip
        // fails while mDbVersion is still -1.
        int protocolVersion = Integer.parseInt(values[5]);
        mDbVersion = Long.parseLong(values[6]);
        // Only the exact value 1 counts as true; it is passed on to inventoryData as
        // performRequest, which then starts an inventory request.
        setLastSynch = Integer.parseInt(values[7]) == 1;

        if (protocolVersion != 1) {
            throw new Exception("Protocol version not supported.");
        }

        // Any stored row whose version is at or above the incoming one means the data is already
        // present. The handler then replies with code 2 and returns without parsing the JSON. For
        // example, with stored version 15 and incoming version 12, the count is above zero and the
        // payload is skipped.
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/90"), null,
                "version >= ? ",
                new String[]{String.valueOf(mDbVersion)}, null)) {
            if (cursor.getCount() > 0) {
                Logger.get().i(TAG, "processPna_InventoryData() Version " + mDbVersion + " already synced.");
                Graph.instance().start(Void.class, InventorySendPNA862.IDENT, new InventorySendPNA862.Data(2, null, true, mDbVersion));
                return null;
            }
        }

        JSONObject jsonObject = new JSONObject(jsonData);

        // Both top-level arrays must exist even when they are empty; a missing one throws and
        // fails the message.
        if (!jsonObject.has("profiles")) {
            throw new Exception("Profiles doesn't exists.");
        } else if (!jsonObject.has("inventories")) {
            throw new Exception("Inventories doesn't exists.");
        }

        JSONArray profileInput = jsonObject.getJSONArray("profiles");
        JSONArray inventoriesInput = jsonObject.getJSONArray("inventories");
        // The empty reply is sent only when both arrays are empty. Profiles without inventories
        // still go through parsing and reach the check after the loop.
        if (profileInput.length() == 0 && inventoriesInput.length() == 0) {
            Logger.get().i(TAG, "processPna_InventoryData() Sync data empty.");
            Graph.instance().start(Void.class, InventorySendPNA862.IDENT, new InventorySendPNA862.Data(0, "Sync data empty.", true, mDbVersion));
            return null;
        }

        Logger.get().d(TAG, "processPna_InventoryData() Parse base profiles.");
        // Profiles that fail to parse or have no details are dropped here, so inventory profile
        // ids that refer to them find no match below.
        Profile[] profiles = processPna_InventoryData_Profiles(profileInput);

        Logger.get().d(TAG, "processPna_InventoryData() Parse inventories");
        ArrayList<InventoryTable> inventories = new ArrayList<>();
        InventoryTable inventoryItem;
        for (int i = 0; i < inventoriesInput.length(); i++) {
            JSONObject jsonInventory = inventoriesInput.getJSONObject(i);

            inventoryItem = new InventoryTable();
            // UpdateTime is the local processing time, not a value taken from the payload.
            inventoryItem.UpdateTime = System.currentTimeMillis();
            inventoryItem.UUID = jsonInventory.getString("uuid");
            inventoryItem.NfcTag = jsonInventory.getString("nfctag");
            inventoryItem.Title = jsonInventory.getString("title");
            inventoryItem.Version = jsonInventory.getInt("version");

            // Position data is optional. If posdata is missing or is not valid JSON, LastPos stays
            // an empty object. If only gpsdate is missing, LastPos keeps the parsed posdata
            // without gpsdate.
            JSONObject LastPosJson = new JSONObject();
            try {
                String LastPosStr = jsonInventory.getString("posdata");
                LastPosJson = new JSONObject(LastPosStr);
                LastPosJson.put("gpsdate", jsonInventory.getString("gpsdate"));
            } catch (JSONException je) {
                if (Logger.get().isEnabled())
                    Logger.get().d(TAG, "processPna_InventoryData() - error pos data to json: ", je);
            }

            inventoryItem.LastPos = LastPosJson;

            JSONArray inventoryProfiles = jsonInventory.has("profiles") ?
                    jsonInventory.getJSONArray("profiles") : new JSONArray();

            // An item counts as deleted when the payload says so, or when it lists no profiles at
            // all.
            if (!inventoryItem.DeletedFlag && jsonInventory.has("deleted")) {
                inventoryItem.DeletedFlag = jsonInventory.getBoolean("deleted");
            }

            if (!inventoryItem.DeletedFlag && inventoryProfiles.length() == 0) {
                inventoryItem.DeletedFlag = true;
            }

            // Deleted items carry no profiles; inventoryData only removes their rows by UUID.
            if (inventoryItem.DeletedFlag) {
                Logger.get().d(TAG, "processPna_InventoryData() Delete: " + inventoryItem);
                inventories.add(inventoryItem);
            } else {
                ArrayList<Profile> inventoryProfileItems = new ArrayList<>();

                // The outer loop runs in base profile order, so Profiles and Tag follow that order
                // rather than the inventory's own order. Inventory profile ids that have no
                // matching base profile are ignored.
                for (Profile profile: profiles) {
                    for (int y = 0; y < inventoryProfiles.length(); y++) {
                        JSONObject jsonInventoryProfile = inventoryProfiles.getJSONObject(y);

                        if (profile.Id != jsonInventoryProfile.getInt("id")) {
                            continue;
                        }

                        // A matching inventory profile without details is skipped, and the item
                        // gets no copy of that profile.
                        if (!jsonInventoryProfile.has("details")) {
                            continue;
                        }

                        // A new Profile is built from the base profile for each inventory, and
                        // this item's detail values are written into its Details.
                        Profile profileItem = new Profile(profile);

                        JSONArray inventoryDetails = jsonInventoryProfile.getJSONArray("details");
                        // For each detail the first entry with a matching id wins. Details the
                        // inventory does not list keep the value parsed from the base profile.
                        for (ProfileDetail detail : profileItem.Details) {
                            for (int x = 0; x < inventoryDetails.length(); x++) {
                                JSONObject jsonProfileDetail = inventoryDetails.getJSONObject(x);

                                if (detail.Id != jsonProfileDetail.getInt("id")) {
                                    continue;
                                }

                                detail.Value = jsonProfileDetail.getString("value");
                                break;
                            }
                        }

                        inventoryProfileItems.add(profileItem);
                        // Each matched id is appended with a trailing comma. Starting from an
                        // empty Tag, matches for ids 3 and 7 give "3,7,", which the trim below
                        // turns into "3,7".
                        inventoryItem.Tag += profileItem.Id + ",";
                        // The inner loop stops after the first matching entry, so a base profile
                        // is added at most once per inventory even if its id repeats.
                        break;
                    }
                }

                // Drops the trailing comma. The length check leaves an empty Tag unchanged when no
                // profile matched.
                if (inventoryItem.Tag.length() > 0) {
                    inventoryItem.Tag = inventoryItem.Tag.substring(0, inventoryItem.Tag.length() - 1);
                }

                inventoryItem.Profiles = inventoryProfileItems.toArray(new Profile[0]);

                Logger.get().d(TAG, "processPna_InventoryData() " + inventoryItem);

                inventories.add(inventoryItem);
            }
        }

        // Every parsed item is added in one branch or the other, so the list is empty only when
        // inventoriesInput was empty, meaning only profiles were sent.
        if (inventories.size() > 0) {
            inventoryData(setLastSynch, mDbVersion, inventories.toArray(new InventoryTable[0]));
        } else {
            Graph.instance().start(Void.class, InventorySendPNA862.IDENT, new InventorySendPNA862.Data(0, "Inventories empty.", true, mDbVersion));
        }

        return null;
    }

    /**
     * Replies with code 1 and the error message, using mDbVersion as parsed before the failure, or
     * -1. This handler always returns true.
     */
    @Override
    public boolean onPnaError(final int number, final Throwable error) throws Throwable {
        Logger.get().e(TAG, "onEventProcessing()", error);
        Graph.instance().start(Void.class, InventorySendPNA862.IDENT, new InventorySendPNA862.Data(1, error.getMessage(), true, mDbVersion));
        return true;
    }

    //endregion

    //region Private Methods

    private static Profile[] processPna_InventoryData_Profiles(JSONArray profileInput) {
        Logger.get().d(TAG, "processPna_InventoryData_Profiles() Profiles: " + profileInput.length());

        // Declared outside the loop so the catch can log the failing entry's id. If reading the id
        // itself fails, the log shows the previous entry's id, or 0.
        int profileId = 0;
        ArrayList<Profile> profiles = new ArrayList<>();
        for (int i = 0; i < profileInput.length(); i++) {
            try {
                JSONObject profileJson = profileInput.getJSONObject(i);

                profileId = profileJson.getInt("id");

                Profile item = new Profile();
                item.Id = profileId;
                item.Title = profileJson.getString("title");

                Logger.get().d(TAG, "processPna_InventoryData_Profiles() Id: " + profileId + " Title: " + item.Title);

                // A profile without a details key is left out of the result completely, so no
                // inventory can match it.
                if (!profileJson.has("details")) {
                    Logger.get().i(TAG, "processPna_InventoryData_Profiles() Id: " + profileId + " - Empty details.");
                    continue;
                }

                item.Details = processPna_InventoryData_Details(profileId, profileJson.getJSONArray("details"));

                profiles.add(item);
            } catch (Exception ex) {
                // A parse error drops only this profile, and parsing continues with the next
                // entry.
                Logger.get().a(TAG, "processPna_InventoryData_Profiles() Id: " + profileId, ex);
            }
        }

        return profiles.toArray(new Profile[0]);
    }

    private static ProfileDetail[] processPna_InventoryData_Details(int profileId, JSONArray details) {
        Logger.get().d(TAG, "processPna_InventoryData_Details() Profile: " + profileId + " Details: " + details.length());

        // Kept outside the loop for the catch log, in the same way as profileId above.
        int detailId = 0;
        ArrayList<ProfileDetail> profileDetails = new ArrayList<>();
        for (int i = 0; i < details.length(); i++) {
            try {
                JSONObject detailJson = details.getJSONObject(i);

                detailId = detailJson.getInt("id");

                ProfileDetail item = new ProfileDetail();
                item.Id = detailId;
                item.Title = detailJson.getString("title");

                String datatype = detailJson.getString("dataType");
                // Maps the text type to a numeric DataType code. The enum type also reads its
                // allowed values from the defaultValue array. For an unknown type, continue skips
                // to the next loop entry, so the detail is not added.
                switch (datatype) {
                    case "bool":
                        item.DataType = 1;
                        break;
                    case "date":
                        item.DataType = 2;
                        break;
                    case "datetime":
                        item.DataType = 3;
                        break;
                    case "float":
                        item.DataType = 5;
                        break;
                    case "integer":
                        item.DataType = 6;
                        break;
                    case "text":
                        item.DataType = 7;
                        break;
                    case "time":
                        item.DataType = 8;
                        break;
                    case "enum":
                        item.DataType = 4;
                        if (detailJson.has("defaultValue")) {
                            JSONArray values = detailJson.getJSONArray("defaultValue");
                            item.DefaultValue = new String[values.length()];
                            for (int y = 0; y < values.length(); y++) {
                                item.DefaultValue[y] = values.getString(y);
                            }
                        }
                        break;
                    default: {
                        Logger.get().w(TAG, "processPna_InventoryData_Details() Profile: " + profileId + " Detail: " + detailId + " - Unknown data type " + datatype);
                        continue;
                    }
                }

                // These fields are optional; absent keys leave the ProfileDetail defaults
                // unchanged.
                if (detailJson.has("value")) {
                    item.Value = detailJson.getString("value");
                }
                if (detailJson.has("format")) {
                    item.Format = detailJson.getString("format");
                }
                if (detailJson.has("editable")) {
                    item.Editable = detailJson.getBoolean("editable");
                }

                Logger.get().d(TAG, "processPna_InventoryData_Details() Profile: " + profileId + " Detail: " + item);

                profileDetails.add(item);
            } catch (Exception ex) {
                // A failing detail is dropped, and the rest of the profile's details are still
                // parsed.
                Logger.get().a(TAG, "processPna_InventoryData_Details() Profile: " + profileId + " Detail: " + detailId, ex);
            }
        }

        return profileDetails.toArray(new ProfileDetail[0]);
    }

    /**
     * Builds one batch for all items. Deleted items get a delete by UUID; the others get a delete
     * followed by an insert. After the batch is applied, it records the sync time, replies with
     * the version and code 0, and optionally starts an inventory request.
     */
    private static void inventoryData(final boolean performRequest, final long dbVersion, final InventoryTable[] inventories) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (InventoryTable item : inventories) {
            if (item.DeletedFlag) {
                Logger.get().d(TAG, "inventoryData() Delete item " + item.UUID + " Version: " + item.Version);

                ops.add(ContentProviderOperation.newDelete(Uri.parse(SettingsProvider.CONTENT_URI + "/90"))
                        .withSelection("uuid = ? ", new String[]{item.UUID})
                        .build());
            } else {
                // Deleting before inserting replaces any existing row with this UUID instead of
                // adding a second one.
                ops.add(ContentProviderOperation.newDelete(Uri.parse(SettingsProvider.CONTENT_URI + "/90"))
                        .withSelection("uuid = ? ", new String[]{item.UUID})
                        .build());

                ops.add(ContentProviderOperation.newInsert(Uri.parse(SettingsProvider.CONTENT_URI + "/90"))
                        .withValues(item.prepareItem())
                        .build());
            }
        }

        // If applyBatch throws, the sync time, the success reply and the follow-up request below
        // are all skipped.
        YellowFleetApp.getAppContext().getContentResolver().applyBatch("de.belmeza.yellowfleetapp.provider.settings", ops);
        // On this success path the sync time is always updated, regardless of the setLastSynch
        // flag.
        ConfigurationManager.Inventory.lastSyncResponse(System.currentTimeMillis());

        // The success reply sends only the version and code 0, with no message value.
        PNAProcessor.number(862)
                .addValues(dbVersion, 0)
                .handle();

        if (performRequest) {
            Graph.instance().start(Void.class, "yf.graph.event.inventorySendRequest", false);
        }
    }

    //endregion
}
