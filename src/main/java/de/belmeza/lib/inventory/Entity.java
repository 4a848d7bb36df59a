/*
 * Wraps one row of the inventory table. The cursor constructor unpacks the gzip-compressed item
 * and origin JSON and builds Profile objects, each holding ProfileDetailValue features, from the
 * item's "profiles" array. Descriptions from Storage.getProfile fill in titles, types and formats,
 * either during construction or later through extendProfiles. A change made on the device doesn't
 * alter the entity: toJson returns a new item to store, and isModified compares the item with its
 * origin to tell which fields still differ. getLiveLastPos replaces mLastPosition from a
 * background thread, which is why that field is volatile.
 */
package de.belmeza.lib.inventory;

import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.Optional;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One inventory (an asset such as a trailer or a container), as stored in the inventory DB.
 *
 * The stored item is the inventory's JSON as the portal sends it:
 * <pre>
 * {"uuid", "title", "nfcTag", "beaconMac", "dbversion", "deleted",
 *  "lastPosition": {"latitude", "longitude", "timestamp"},
 *  "profiles": [{"id", "uuid", "details": [{"id", "value"}]}]}
 * </pre>
 * A profile groups features (details) of the inventory; the profile's description (title and, per
 * feature, title, type, editability, decimals and the choices of an enumeration) comes from the
 * portal's profile request ({@code /inventory/profiles?uuid=}, first entry of "profiles"):
 * <pre>
 * {"uuid", "id", "title", "details": [{"id", "title", "type", "editable", "decimals", "values": []}]}
 * </pre>
 * Entities read with descriptions carry them at once, others get them by {@link #extendProfiles()}.
 */
public class Entity {
    private static final String TAG = "Inventory-Entity";

    public enum DataTypes {
        TEXT,
        INTEGER,
        FLOAT,
        BOOLEAN,
        DATE,
        TIME,
        DATE_TIME,
        ENUM,
        UNKNOWN;

        /**
         * Reads the type name of a profile description, ignoring case and '_'/'-': "datetime" and
         * "DATE_TIME" both give DATE_TIME; "int"/"number" count as INTEGER, "double"/"decimal" as
         * FLOAT, "bool" as BOOLEAN, "string" as TEXT, "select"/"list" as ENUM. Anything else is
         * UNKNOWN.
         */
        static DataTypes from(@Nullable String name) {
            if (name == null) return UNKNOWN;
            // Separators are removed and the text is lowercased before matching, e.g. "Date-Time"
            // becomes "datetime" and gives DATE_TIME. Locale.ENGLISH keeps the lowercasing
            // independent of the device locale, so "INT" becomes "int" even in a Turkish locale.
            switch (name.replace("_", "").replace("-", "").toLowerCase(Locale.ENGLISH)) {
                case "text": case "string": return TEXT;
                case "integer": case "int": case "number": return INTEGER;
                case "float": case "double": case "decimal": return FLOAT;
                case "boolean": case "bool": return BOOLEAN;
                case "date": return DATE;
                case "time": return TIME;
                case "datetime": return DATE_TIME;
                case "enum": case "select": case "list": return ENUM;
                default: return UNKNOWN;
            }
        }
    }

    /**
     * Number format of a feature: grouping and a fixed count of decimals, in the device's locale.
     */
    public static class DigitFormat extends DecimalFormat {
        private final int mDecimals;

        DigitFormat(int decimals) {
            // With decimals 2 the pattern is "#,##0.00", which formats 1234.5 as "1,234.50" in an
            // English locale. With 0 the pattern is "#,##0" and has no decimal part. Grouping and
            // decimal separators come from the default locale.
            super(decimals > 0 ? "#,##0." + "0".repeat(decimals) : "#,##0");
            mDecimals = decimals;
        }

        public int decimals() {
            return mDecimals;
        }
    }

    /**
     * Last known position of the inventory; a timestamp of 0 and 0/0 mean none.
     */
    public static final class LastPosition {
        private final double mLatitude;
        private final double mLongitude;
        private final long mTimestamp;

        LastPosition(double latitude, double longitude, long timestamp) {
            mLatitude = latitude;
            mLongitude = longitude;
            mTimestamp = timestamp;
        }

        /**
         * Reads {"latitude", "longitude", "timestamp"}; the timestamp may be ISO text or epoch
         * milliseconds. Null gives no position.
         */
        static LastPosition from(@Nullable JSONObject json) {
            // A missing position object becomes the all-zero position, which the class treats as
            // no position.
            if (json == null) return new LastPosition(0, 0, 0);
            final Object ts = json.opt("timestamp");
            // A number is taken as epoch milliseconds and non-empty text is parsed by
            // DateTimeUtils. Anything else, whether missing, empty text or another JSON type,
            // gives 0.
            final long timestamp = ts instanceof Number ? ((Number) ts).longValue()
                                 : (ts instanceof String && !((String) ts).isEmpty()) ? DateTimeUtils.getAsTimeStampUTC((String) ts) : 0;
            // A missing coordinate reads as 0.
            return new LastPosition(json.optDouble("latitude", 0), json.optDouble("longitude", 0), timestamp);
        }

        public double latitude() { return mLatitude; }
        public double longitude() { return mLongitude; }
        public long timestamp() { return mTimestamp; }
    }

    /**
     * One feature of a profile: its description and the inventory's value (raw text, e.g. "1" for
     * a set boolean, "12.5" for a float, an ISO date for dates).
     */
    public static class ProfileDetailValue {
        private final int mId;
        private String mTitle;
        private DataTypes mType;
        private boolean mEditable;
        private DigitFormat mFormat;
        private final List<String> mDefaults = new ArrayList<>();
        private String mRaw;

        ProfileDetailValue(int id, @Nullable String raw) {
            mId = id;
            mTitle = "";
            mType = DataTypes.UNKNOWN;
            mEditable = false;
            mFormat = null;
            // A null value is stored as empty text, so rawValue never returns null.
            mRaw = raw == null ? "" : raw;
        }

        /**
         * Takes title, type, editability, decimals and the choices from a feature description.
         */
        void describe(@NonNull JSONObject description) {
            mTitle = description.optString("title", "");
            mType = DataTypes.from(description.optString("type", null));
            // An omitted "editable" counts as true here, while an undescribed feature keeps the
            // constructor's false and so can't be edited.
            mEditable = description.optBoolean("editable", true);
            // Only a present, non-null "decimals" creates a format, and a negative count is raised
            // to 0, so -1 gives "#,##0". Without it the format is null and formattedValue returns
            // the raw text.
            mFormat = description.has("decimals") && !description.isNull("decimals") ? new DigitFormat(Math.max(0, description.optInt("decimals", 0))) : null;

            final JSONArray values = description.optJSONArray("values");
            // The old choices are cleared first, so describing a feature again replaces its
            // choices instead of adding to them.
            mDefaults.clear();
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    // JSON null entries are skipped, so they never reach optString.
                    if (!values.isNull(i)) mDefaults.add(values.optString(i));
                }
            }
        }

        /**
         * A feature without value and without choices, with the description of the given one.
         */
        public static ProfileDetailValue createEmptyVirtual(@NonNull ProfileDetailValue original) {
            // The copy starts with an empty value and no choices but shares the original's
            // DigitFormat instance.
            final ProfileDetailValue copy = new ProfileDetailValue(original.mId, "");
            copy.mTitle = original.mTitle;
            copy.mType = original.mType;
            copy.mEditable = original.mEditable;
            copy.mFormat = original.mFormat;
            return copy;
        }

        public int id() { return mId; }

        @NonNull
        public String title() { return mTitle; }

        @NonNull
        public DataTypes type() { return mType; }

        public boolean editable() { return mEditable; }

        @Nullable
        public DigitFormat digitalFormat() { return mFormat; }

        /**
         * @return the value as raw text, empty if none
         */
        @NonNull
        public String rawValue() { return mRaw; }

        /**
         * Null is stored as empty text, matching the constructor.
         */
        public void rawValue(@Nullable String value) { mRaw = value == null ? "" : value; }

        /**
         * The choices of an enumeration; for virtual features (filters) the values to choose from.
         */
        @NonNull
        public List<String> defaultRawValue() { return Collections.unmodifiableList(mDefaults); }

        void addDefaultRawValue(@Nullable String value) {
            if (value != null) mDefaults.add(value);
        }

        void setDefaultRawValues(@Nullable Collection<String> values) {
            mDefaults.clear();
            if (values != null) mDefaults.addAll(values);
        }

        /**
         * The value for the user: numbers in the feature's digit format (the raw text without
         * one), other types as the raw text. A number that can't be read stays raw.
         */
        @NonNull
        public String formattedValue(@NonNull Context context) {
            // Without a format even INTEGER and FLOAT values are returned raw. An empty value
            // stays empty.
            if (mFormat == null || mRaw.isEmpty()) return mRaw;
            try {
                switch (mType) {
                    // Long.parseLong accepts no decimal point, so an INTEGER value "12.0" fails
                    // here and is returned raw.
                    case INTEGER: return mFormat.format(Long.parseLong(mRaw.trim()));
                    // Example: raw "12.5" with 2 decimals becomes "12.50"; "abc" throws and is
                    // returned as it is.
                    case FLOAT: return mFormat.format(Double.parseDouble(mRaw.trim()));
                    default: return mRaw;
                }
            } catch (NumberFormatException e) {
                return mRaw;
            }
        }

        JSONObject toJson() throws JSONException {
            // Only id and value are written; the description stays on the device.
            return new JSONObject().put("id", mId).put("value", mRaw);
        }
    }

    /**
     * A profile of the inventory with its features. Virtual profiles are built by the inventory
     * screens to collect the values of many inventories (filters); they are never stored.
     */
    public static class Profile {
        private final int mId;
        private final UUID mUuid;
        private String mTitle;
        private final List<ProfileDetailValue> mValues = new ArrayList<>();
        /** The profile entry of the stored item, kept so that saving writes back all its keys. */
        private final JSONObject mStored;

        Profile(int id, @NonNull UUID uuid, @NonNull String title, @Nullable JSONObject stored) {
            mId = id;
            mUuid = uuid;
            mTitle = title;
            mStored = stored;
        }

        /**
         * Reads a profile entry of the stored item: {"id", "uuid", "details": [{"id", "value"}]}.
         */
        static Profile fromItem(@NonNull JSONObject stored) throws JSONException {
            // "uuid" is required: a missing one makes getString throw JSONException, and malformed
            // text makes UUID.fromString throw. A missing id defaults to 0 and a missing title to
            // empty.
            final Profile profile = new Profile(stored.optInt("id", 0), UUID.fromString(stored.getString("uuid")),
                                                stored.optString("title", ""), stored);
            final JSONArray details = stored.optJSONArray("details");
            if (details != null) {
                for (int i = 0; i < details.length(); i++) {
                    final JSONObject detail = details.getJSONObject(i);
                    // Every detail needs an "id", or getInt throws. isNull catches a JSON null
                    // value so it becomes empty text instead of passing through optString.
                    profile.mValues.add(new ProfileDetailValue(detail.getInt("id"), detail.isNull("value") ? "" : detail.optString("value")));
                }
            }
            return profile;
        }

        /**
         * Takes the profile's title and the features' descriptions. Described features without a
         * value get one with an empty value, so that they can be filled in; values of features
         * the description doesn't name keep the type UNKNOWN.
         */
        void describe(@NonNull JSONObject description) {
            // A missing or empty title keeps the current one.
            if (!description.optString("title", "").isEmpty()) mTitle = description.optString("title");

            final JSONArray details = description.optJSONArray("details");
            if (details == null) return;

            for (int i = 0; i < details.length(); i++) {
                final JSONObject one = details.optJSONObject(i);
                // Entries that are not objects or lack an id are skipped.
                if (one == null || !one.has("id")) continue;

                ProfileDetailValue value = findValue(one.optInt("id"));
                // The new feature is added to the profile and assigned in one step, so the line
                // below describes it like an existing one.
                if (value == null) mValues.add(value = new ProfileDetailValue(one.optInt("id"), ""));
                value.describe(one);
            }
        }

        public static Profile createEmptyVirtual(@NonNull Profile original) {
            // The copy has no features and no stored entry, so createCurrent would start from an
            // empty object.
            return new Profile(original.mId, original.mUuid, original.mTitle, null);
        }

        /**
         * An empty virtual profile with the group tag as title.
         */
        public static Profile createEmptyVirtual(int profileId, @NonNull UUID uuid, @NonNull String groupTag) {
            return new Profile(profileId, uuid, groupTag, null);
        }

        /**
         * A virtual copy of the profile that holds only the given feature, with the fixed group
         * tag as its value (the feature's own value if the tag is null).
         */
        public static Profile createSingleVirtual(@NonNull Profile original, @NonNull ProfileDetailValue feature, @Nullable String fixedGroupTag) {
            final Profile single = createEmptyVirtual(original);
            final ProfileDetailValue value = ProfileDetailValue.createEmptyVirtual(feature);
            // A null tag keeps the feature's own value; an empty tag sets an empty value.
            value.rawValue(fixedGroupTag != null ? fixedGroupTag : feature.rawValue());
            single.mValues.add(value);
            return single;
        }

        public int id() { return mId; }

        @NonNull
        public UUID uuid() { return mUuid; }

        @NonNull
        public String title() { return mTitle; }

        @NonNull
        public List<ProfileDetailValue> allValues() { return Collections.unmodifiableList(mValues); }

        /**
         * @return the feature with this id, null if the profile has none
         */
        @Nullable
        public ProfileDetailValue findValue(int id) {
            // This is a linear search that returns the first match, so a duplicated id always
            // finds the earlier feature.
            for (ProfileDetailValue value : mValues) {
                if (value.id() == id) return value;
            }
            return null;
        }

        void addFeature(@NonNull ProfileDetailValue value) {
            mValues.add(value);
        }

        /**
         * The profile entry for the stored item with the current values.
         */
        @NonNull
        JSONObject createCurrent() throws JSONException {
            // The stored entry is copied through its text form, so mStored stays unchanged and its
            // other keys carry over. The details, however, are rebuilt entirely from mValues.
            final JSONObject current = mStored != null ? new JSONObject(mStored.toString()) : new JSONObject();
            final JSONArray details = new JSONArray();
            for (ProfileDetailValue value : mValues) {
                details.put(value.toJson());
            }
            return current.put("id", mId).put("uuid", mUuid.toString()).put("details", details);
        }
    }

    private final UUID mUuid;
    private final String mTitle;
    private final String mNfc;
    private final String mBle;
    private final long mDbVersion;
    private final long mDeletedAt;
    /**
     * Nonzero means a change on the device that the portal hasn't confirmed; status() reads it.
     */
    private final long mAltering;
    private final JSONObject mItem;
    /**
     * The item as it was before the change on the device; null when the row has none.
     */
    private final JSONObject mOrigin;
    private final List<Profile> mProfiles = new ArrayList<>();
    private volatile LastPosition mLastPosition;
    /**
     * Set by describeProfiles, which can run in the background through extendProfiles.
     */
    private volatile boolean mDescribed = false;

    /**
     * Reads the current row of the inventories table (all columns).
     *
     * @param withProfiles true: the profiles get their descriptions (from the API cache)
     */
    Entity(@NonNull Cursor cursor, boolean withProfiles) throws Exception {
        // The uuid is stored as two long columns, the most and least significant halves.
        mUuid = new UUID(cursor.getLong(cursor.getColumnIndexOrThrow(Storage.COLUMN_UUID_MOST)),
                         cursor.getLong(cursor.getColumnIndexOrThrow(Storage.COLUMN_UUID_LEAST)));
        mTitle = cursor.getString(cursor.getColumnIndexOrThrow(Storage.COLUMN_TITLE));
        mNfc = emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow(Storage.COLUMN_TAG_NFC)));
        mBle = emptyToNull(cursor.getString(cursor.getColumnIndexOrThrow(Storage.COLUMN_TAG_BT)));
        mDbVersion = cursor.getLong(cursor.getColumnIndexOrThrow(Storage.COLUMN_DB_VERSION));
        mDeletedAt = cursor.getLong(cursor.getColumnIndexOrThrow(Storage.COLUMN_REMOVED));
        mAltering = cursor.getLong(cursor.getColumnIndexOrThrow(Storage.COLUMN_ALTERING));
        // The item blob holds gzip-compressed UTF-8 JSON; the origin blob below uses the same
        // encoding.
        mItem = new JSONObject(new String(GzipUtils.decompress(cursor.getBlob(cursor.getColumnIndexOrThrow(Storage.COLUMN_ITEM))), StandardCharsets.UTF_8));

        final int originIndex = cursor.getColumnIndexOrThrow(Storage.COLUMN_ORIGIN);
        mOrigin = cursor.isNull(originIndex) ? null : new JSONObject(new String(GzipUtils.decompress(cursor.getBlob(originIndex)), StandardCharsets.UTF_8));

        final JSONArray profiles = mItem.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) {
                // A malformed profile entry makes the whole constructor throw.
                mProfiles.add(Profile.fromItem(profiles.getJSONObject(i)));
            }
        }
        mLastPosition = LastPosition.from(mItem.optJSONObject("lastPosition"));

        if (withProfiles) {
            // This runs on the calling thread and waits for Storage.getProfile on every profile.
            describeProfiles();
        }
    }

    /**
     * A new inventory, created on the device and not yet sent (status MODIFIED).
     */
    Entity(@NonNull UUID uuid, @NonNull String title, @Nullable String nfc, @Nullable String ble, @Nullable String profileUuid, double latitude, double longitude) throws JSONException {
        mUuid = uuid;
        mTitle = title;
        mNfc = emptyToNull(nfc);
        mBle = emptyToNull(ble);
        mDbVersion = 0;
        mDeletedAt = 0;
        mAltering = InvCore.InventoryStatus.MODIFIED.asDB();
        // An empty origin, rather than null, makes isModified report every field as changed.
        mOrigin = new JSONObject();
        // dbversion is stored as text "0" here, while mDbVersion holds the number 0.
        mItem = new JSONObject().put("uuid", uuid.toString()).put("dbversion", "0").put("profiles", new JSONArray());
        // A position of exactly 0/0 counts as none, so no lastPosition key is written.
        if (latitude != 0 || longitude != 0) {
            final long now = System.currentTimeMillis();
            mItem.put("lastPosition", new JSONObject().put("latitude", latitude).put("longitude", longitude)
                                                      .put("timestamp", now));
            mLastPosition = new LastPosition(latitude, longitude, now);
        } else {
            mLastPosition = new LastPosition(0, 0, 0);
        }

        if (profileUuid != null && !profileUuid.isEmpty()) {
            // The profile has id 0 and no title until a description supplies one.
            final Profile profile = new Profile(0, UUID.fromString(profileUuid), "", null);
            mProfiles.add(profile);
            mItem.getJSONArray("profiles").put(profile.createCurrent());
        }
    }

    @Nullable
    private static String emptyToNull(@Nullable String text) {
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * Gives each profile its description; a profile whose description can't be had keeps its
     * values without titles.
     */
    private void describeProfiles() {
        // Each profile is described on its own, so one failure doesn't stop the others.
        for (Profile profile : mProfiles) {
            try {
                profile.describe(Storage.getProfile(profile.uuid()));
            } catch (Throwable error) {
                InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "describeProfiles(" + profile.uuid() + ") failed", error);
            }
        }
        // This is set even when some profiles failed, so extendProfiles won't try them again.
        mDescribed = true;
    }

    @NonNull
    public UUID uuid() { return mUuid; }

    @NonNull
    public String title() { return mTitle; }

    /** @return the NFC tag, null if none */
    @Nullable
    public String nfc() { return mNfc; }

    /** @return the MAC of the linked beacon, null if none */
    @Nullable
    public String ble() { return mBle; }

    public long dbVersion() { return mDbVersion; }

    /** @return when the inventory was deleted, 0 while it exists */
    public long deletedAt() { return mDeletedAt; }

    @NonNull
    public InvCore.InventoryStatus status() {
        return mAltering != 0 ? InvCore.InventoryStatus.MODIFIED : InvCore.InventoryStatus.SYNCED;
    }

    @NonNull
    public List<Profile> profiles() { return mProfiles; }

    @NonNull
    public LastPosition lastPosition() { return mLastPosition; }

    /**
     * Whether a field was changed on the device and the change is not yet confirmed by the portal:
     * its value differs from the one before the change (an inventory created on the device counts
     * as changed in every field). Title, NFC tag and beacon are the item's fields, the montage is
     * its position.
     */
    public boolean isModified(@NonNull InvCore.InventoryManagedFields field) {
        // An entity that is synced or has no origin has no changed fields.
        if (status() == InvCore.InventoryStatus.SYNCED || mOrigin == null) return false;

        // The switch expression must name every constant of InventoryManagedFields, or it won't
        // compile.
        final String key = switch (field) {
            case IMF_TITLE -> "title";
            case IMF_NFC -> "nfcTag";
            case IMF_BEACON -> "beaconMac";
            case IMF_MONTAGE -> "lastPosition";
        };
        // A missing key and a JSON null both count as null.
        final Object before = mOrigin.isNull(key) ? null : mOrigin.opt(key);
        final Object now = mItem.isNull(key) ? null : mItem.opt(key);
        // An empty origin belongs to an inventory created on the device, so every field counts as
        // changed.
        if (!mOrigin.keys().hasNext()) return true;
        // The values are compared by their text, so 5 and "5" count as equal. The position object
        // compares by its whole JSON text, including the timestamp.
        return !Objects.equals(before == null ? null : before.toString(), now == null ? null : now.toString());
    }

    /**
     * The item to store after a change on the device. A null argument leaves that field as it
     * is; an empty Optional clears a tag; a present profile uuid assigns that profile (the
     * existing entry of it stays); a position other than 0/0 becomes the last position, now.
     */
    @NonNull
    JSONObject toJson(@Nullable String title, @Nullable Optional<String> nfc, @Nullable Optional<String> ble,
                      @Nullable Optional<String> profileUuid, double latitude, double longitude) throws JSONException {
        // The work is done on a copy, so the entity keeps describing the stored state until the
        // row is read again.
        final JSONObject json = new JSONObject(mItem.toString());

        json.put("uuid", mUuid.toString());
        // The title is always written, falling back to the current one.
        json.put("title", title != null ? title : mTitle);
        // An empty Optional writes JSON null, which isModified reads as no value.
        if (nfc != null) json.put("nfcTag", nfc.isPresent() ? nfc.get() : JSONObject.NULL);
        if (ble != null) json.put("beaconMac", ble.isPresent() ? ble.get() : JSONObject.NULL);

        if (profileUuid != null && profileUuid.isPresent()) {
            JSONArray profiles = json.optJSONArray("profiles");
            if (profiles == null) json.put("profiles", profiles = new JSONArray());

            boolean known = false;
            for (int i = 0; i < profiles.length(); i++) {
                // The comparison ignores case. The loop checks every entry and only records
                // whether any of them matched.
                known |= profileUuid.get().equalsIgnoreCase(profiles.getJSONObject(i).optString("uuid"));
            }
            if (!known) {
                // The new entry has neither an id nor a title, so Profile.fromItem later reads id
                // 0.
                profiles.put(new JSONObject().put("uuid", profileUuid.get()).put("details", new JSONArray()));
            }
        }

        // Like the constructor, a position of exactly 0/0 leaves the stored one in place.
        if (latitude != 0 || longitude != 0) {
            json.put("lastPosition", new JSONObject().put("latitude", latitude).put("longitude", longitude)
                                                     .put("timestamp", System.currentTimeMillis()));
        }
        return json;
    }

    /**
     * Loads the descriptions of the profiles in the background, if the entity was read without.
     */
    @NonNull
    public ChainableFuture<Void> extendProfiles() {
        // If the descriptions are already there, the result is an already completed future and no
        // background work starts.
        if (mDescribed) return ChainableFuture.completedFuture(null);
        return ChainableFuture.runAsync(this::describeProfiles);
    }

    /**
     * Asks the portal for the current position of the inventory ({@code /inventory/position?uuid=})
     * and keeps it as the last position; the stored one stays if the portal has none.
     */
    @NonNull
    public ChainableFuture<LastPosition> getLiveLastPos() {
        return ChainableFuture.produceAsync(() -> {
                    final ApiRequest.Builder<?> builder = InvCoreImpl.instance().hostApiCreator().preCreateApiRequest();
                    builder.setUrlPath(InvCoreImpl.ApiCmd.FETCH_INV_LAST_POS);
                    // The uuid goes into the URL parameters in its standard text form.
                    builder.setUrlParameters("uuid=" + mUuid);
                    return builder.create();
                }, ChainableFuture.de())
                .thenApplyAsync(request -> ApiProcessor.request(ChainableFuture.completedFuture(request)).enqueue(InvCoreImpl.instance().ctx()).get())
                .thenApplyAsync(reply -> {
                    // The reply may hold the position under "position" or be the position object
                    // itself.
                    final JSONObject json = reply.optJSONObject("position") != null ? reply.optJSONObject("position") : reply;
                    final LastPosition live = LastPosition.from(json);
                    // An all-zero reply means the portal has no position, so the stored one stays.
                    if (live.timestamp() != 0 || live.latitude() != 0 || live.longitude() != 0) {
                        mLastPosition = live;
                    }
                    // The result is the current field, which is either the new position or the one
                    // kept.
                    return mLastPosition;
                })
                .whenCompleteAsync((pos, error) -> {
                    // Failures are only logged here.
                    if (error != null) {
                        InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "getLiveLastPos(" + mUuid + ") failed", error);
                    }
                });
    }

    @NonNull
    @Override
    public String toString() {
        // Shows uuid, title and the status derived from mAltering.
        return "Inventory[" + mUuid + ", '" + mTitle + "', " + status() + "]";
    }
}
