/*
 * Robolectric tests of the inventory Entity, built either from a database row or from constructor
 * arguments. row() fills a MatrixCursor with the Storage columns, holding the item and its origin
 * as gzip-compressed JSON blobs. item() supplies the item JSON with one profile of two detail
 * values. The tests read fields, attach a profile description, edit values and turn the entity
 * back into JSON.
 */
package de.belmeza.lib.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.MatrixCursor;

import de.belmeza.lib.common.virtual.Optional;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntityTest {

    /**
     * Used both as the row's key halves and as the uuid inside the item JSON, so the two agree.
     */
    private static final UUID INV = UUID.fromString("6f1c1f7e-0000-4000-8000-000000000001");
    private static final String PROFILE = "6f1c1f7e-0000-4000-8000-0000000000aa";

    /**
     * A null origin leaves the origin column null; altering is stored as given, and the tests pass
     * 0 or the current time.
     */
    private static MatrixCursor row(JSONObject item, JSONObject origin, long altering) throws Exception {
        final MatrixCursor cursor = new MatrixCursor(new String[]{
                Storage.COLUMN_UUID_MOST, Storage.COLUMN_UUID_LEAST, Storage.COLUMN_TITLE, Storage.COLUMN_TAG_NFC,
                Storage.COLUMN_TAG_BT, Storage.COLUMN_DB_VERSION, Storage.COLUMN_REMOVED, Storage.COLUMN_ITEM,
                Storage.COLUMN_ORIGIN, Storage.COLUMN_ALTERING});
        // Values follow the column order above; the NFC column copies the item's nfcTag, the BT
        // column is empty, and the item and origin are compressed like stored rows.
        cursor.addRow(new Object[]{INV.getMostSignificantBits(), INV.getLeastSignificantBits(), item.getString("title"),
                item.optString("nfcTag", ""), "", 7L, 0L, GzipUtils.compress(item.toString().getBytes(StandardCharsets.UTF_8)),
                origin == null ? null : GzipUtils.compress(origin.toString().getBytes(StandardCharsets.UTF_8)), altering});
        // A fresh cursor stands before its first row, so it is moved onto the only row before
        // Entity reads it.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * The profile with id 3 stores detail 11 as "12.5" and detail 12 as "1"; beaconMac is null.
     */
    private static JSONObject item(String title) throws Exception {
        return new JSONObject("{\"uuid\":\"" + INV + "\",\"title\":\"" + title + "\",\"nfcTag\":\"04AB\",\"beaconMac\":null,"
                + "\"lastPosition\":{\"latitude\":52.5,\"longitude\":13.4,\"timestamp\":\"2020-08-10T14:59:54Z\"},"
                + "\"profiles\":[{\"id\":3,\"uuid\":\"" + PROFILE + "\",\"details\":[{\"id\":11,\"value\":\"12.5\"},{\"id\":12,\"value\":\"1\"}]}]}");
    }

    /** A stored row gives the inventory, its profile values and, with the description, titles, types and formats. */
    @Test
    public void readsStoredInventoryWithDescribedProfile() throws Exception {
        final Entity entity = new Entity(row(item("Trailer 4"), null, 0), false);

        assertEquals(INV, entity.uuid());
        assertEquals("04AB", entity.nfc());
        // ble() is null although the BT column holds an empty string.
        assertNull(entity.ble());
        // A row with no origin and altering 0 reads as SYNCED.
        assertEquals(InvCore.InventoryStatus.SYNCED, entity.status());
        // The ISO timestamp string in lastPosition is parsed into epoch milliseconds.
        assertEquals(1597071594000L, entity.lastPosition().timestamp());

        final Entity.Profile profile = entity.profiles().get(0);
        // The description names detail 13, which has no stored value, alongside the two stored
        // ones.
        profile.describe(new JSONObject("{\"title\":\"Cargo\",\"details\":["
                + "{\"id\":11,\"title\":\"Weight\",\"type\":\"float\",\"decimals\":2},"
                + "{\"id\":12,\"title\":\"Cooled\",\"type\":\"boolean\",\"editable\":false},"
                + "{\"id\":13,\"title\":\"Colour\",\"type\":\"enum\",\"values\":[\"red\",\"blue\"]}]}"));

        assertEquals("Cargo", profile.title());
        // Stored details 11 and 12 plus the described detail 13 give three values.
        assertEquals(3, profile.allValues().size());
        final Entity.ProfileDetailValue weight = profile.findValue(11);
        assertEquals(Entity.DataTypes.FLOAT, weight.type());
        assertEquals("12.5", weight.rawValue());
        assertFalse(profile.findValue(12).editable());
        assertEquals(Entity.DataTypes.ENUM, profile.findValue(13).type());
        assertEquals(2, profile.findValue(13).defaultRawValue().size());
        // Detail 13 has no stored value, so its raw value is empty while its default lists the two
        // enum values.
        assertEquals("", profile.findValue(13).rawValue());
    }

    /** Saving writes the changed values back into the stored profile entry. */
    @Test
    public void currentProfileCarriesChangedValues() throws Exception {
        final Entity entity = new Entity(row(item("Trailer 4"), null, 0), false);
        final Entity.Profile profile = entity.profiles().get(0);
        // The one-argument rawValue overload sets the value that createCurrent writes out.
        profile.findValue(11).rawValue("13");

        final JSONObject current = profile.createCurrent();
        assertEquals(PROFILE, current.getString("uuid"));
        assertEquals(3, current.getInt("id"));
        // Index 0 is detail 11, because the stored order of the details is kept.
        assertEquals("13", current.getJSONArray("details").getJSONObject(0).getString("value"));
    }

    /** A field changed on the device is read-only until the portal confirms it; a new local inventory is changed in every field. */
    @Test
    public void modifiedFieldsCompareWithTheOrigin() throws Exception {
        // The origin keeps the title "Trailer 4" while the item has "Trailer 5"; the NFC tag is
        // the same in both.
        final Entity edited = new Entity(row(item("Trailer 5"), item("Trailer 4"), System.currentTimeMillis()), false);
        assertTrue(edited.isModified(InvCore.InventoryManagedFields.IMF_TITLE));
        assertFalse(edited.isModified(InvCore.InventoryManagedFields.IMF_NFC));

        final Entity created = new Entity(UUID.randomUUID(), "New", null, null, PROFILE, 0, 0);
        // An entity made from arguments instead of a row starts as MODIFIED, so every managed
        // field counts as changed.
        assertEquals(InvCore.InventoryStatus.MODIFIED, created.status());
        assertTrue(created.isModified(InvCore.InventoryManagedFields.IMF_BEACON));
        // Without an origin there is nothing to compare with, so the title counts as unchanged.
        assertFalse(new Entity(row(item("Trailer 4"), null, 0), false).isModified(InvCore.InventoryManagedFields.IMF_TITLE));
    }

    /** The stored item after a change: null keeps a field, an empty Optional clears a tag, a position becomes the last one. */
    @Test
    public void changedItemKeepsClearsAndSetsFields() throws Exception {
        final Entity entity = new Entity(row(item("Trailer 4"), null, 0), false);
        // The null title keeps "Trailer 4", the empty Optional clears nfcTag, the given profile
        // uuid joins the one stored profile, and the two doubles become latitude and longitude of
        // lastPosition.
        final JSONObject json = entity.toJson(null, Optional.empty(), null, Optional.of("6f1c1f7e-0000-4000-8000-0000000000bb"), 48.1, 11.6);

        assertEquals("Trailer 4", json.getString("title"));
        assertTrue(json.isNull("nfcTag"));
        assertEquals(2, json.getJSONArray("profiles").length());
        assertEquals(48.1, json.getJSONObject("lastPosition").getDouble("latitude"), 0);
    }

    /** The inventory filter picks one feature of a profile with a fixed value. */
    @Test
    public void singleVirtualProfileHoldsTheChosenValue() throws Exception {
        final Entity.Profile profile = new Entity(row(item("Trailer 4"), null, 0), false).profiles().get(0);
        // Takes detail 12 of the profile and fixes its value to "0".
        final Entity.Profile single = Entity.Profile.createSingleVirtual(profile, profile.findValue(12), "0");

        assertEquals(profile.uuid(), single.uuid());
        assertEquals(1, single.allValues().size());
        assertEquals(12, single.allValues().get(0).id());
        assertEquals("0", single.allValues().get(0).rawValue());
        // The source profile still holds "1", so the single profile's value is separate from the
        // original's.
        assertEquals("1", profile.findValue(12).rawValue());
    }
}
