/*
 * Stores the JSON bodies of GET responses in an SQLite table under the app's external cache
 * directory, keyed by the imei and a 128-bit MD5 of the request URL, with each body
 * gzip-compressed. Every database access runs through callDB, which holds mLock, opens the
 * database lazily through createStorage and, on any failure, closes it and marks the file so the
 * next call deletes and re-creates it. A caller fetches a Slot, calls adjust with age limits to
 * get an Action, and later passes that same Slot to save. save either replaces the stored body or,
 * for a hashed request whose response reports no change, only refreshes the write time and returns
 * the cached body.
 */
package de.belmeza.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;


import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.QueuedExecutor;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.GzipUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Cache {

    static final String TAG = "BelmeZaAPI-Cache";

    private static final String TABLE = "responses";
    private static final String COLUMN_URL_HASH_HI = "hash_hi";
    private static final String COLUMN_URL_HASH_LO = "hash_lo";
    private static final String COLUMN_IMEI = "imei";
    private static final String COLUMN_TIME_WRITE = "tm_write";
    private static final String COLUMN_RESPONSE = "response";

    /**
     * The primary key is the hash pair alone, so insertWithOnConflict with CONFLICT_REPLACE
     * overwrites any row that has the same URL hash.
     */
    private static final String CREATE_DB = "create table if not exists " +
            TABLE + " (" +
            COLUMN_IMEI + " text not null, " +
            COLUMN_URL_HASH_HI + " integer not null, " +
            COLUMN_URL_HASH_LO + " integer not null, " +
            COLUMN_TIME_WRITE + " integer not null, " +
            COLUMN_RESPONSE + " blob not null, " +
            "primary key (" + COLUMN_URL_HASH_HI + "," + COLUMN_URL_HASH_LO + ") );";
    /**
     * createStorage compares this with the database's user version; a newly created file reports
     * 0, so the table is created and the version is set to 1.
     */
    private static final int VERSION = 1;

    private static Cache gInstance = null;

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls still
     * share one Cache.
     */
    public static synchronized Cache instance() {
        if (gInstance == null)
             gInstance = new Cache();

        return gInstance;
    }

    /**
     * Open database handle; it is null before the first callDB and again after any failure, which
     * forces createStorage to reopen it.
     */
    private SQLiteDatabase          mStorage = null;
    /**
     * Set by callDB on failure; the next createStorage then deletes the database file and starts
     * from an empty one.
     */
    private boolean                 mCacheInvalid = false;
    /**
     * Guards mStorage, mCacheInvalid and every query, so database work from different threads runs
     * one call at a time.
     */
    private final Object            mLock = new Object();

    /**
     * The 16-byte digest held as two longs that map directly onto the hash_hi and hash_lo integer
     * columns; equality is by value.
     */
    public static final class UrlHash {
        public long high() {

            return high;
        }

        public long low() {

            return low;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof UrlHash))
                return false;

            final UrlHash other = (UrlHash) o;
            return high == other.high && low == other.low;
        }

        @Override
        public final int hashCode() {
            return RecordHelper.hashLongPair(high, low);
        }

        @Override
        public final String toString() {
            // Renders, for example, high 1 and low 2 as "UrlHash[high=1, low=2]".
            return RecordHelper.formatRecordString(new Object[]{high, low}, UrlHash.class, "high;low");
        }

        private final long high;
        private final long low;

        public UrlHash(long hi, long lo) {
            high = hi;
            low = lo;
        }
    }
    
    /**
     * Hashes the URL's UTF-8 bytes in 4096-byte steps (1024 << 2); feeding the digest in pieces
     * gives the same result as a single update. It throws if the platform has no MD5 provider.
     */
    public static UrlHash makeKey(final String url) throws NoSuchAlgorithmException {
        final MessageDigest hasher = MessageDigest.getInstance("MD5");

        byte[] data = url.getBytes(StandardCharsets.UTF_8);
        final int chunk = 1024 << 2;
        for (int offset = 0; offset < data.length; offset += chunk) {
            int count = Math.min(chunk, data.length - offset);
            hasher.update(data, offset, count);
        }

        // The 16 digest bytes are split into two big-endian longs
        final byte[] hash = hasher.digest();
        // The & 0xff mask stops sign extension: byte 0x80 is -128, and without the mask its
        // widening to long would fill the upper bits with ones.
        final long hi = ((long) hash[0] & 0xff) << 56 | ((long) hash[1] & 0xff) << 48 | ((long) hash[2] & 0xff) << 40 | ((long) hash[3] & 0xff) << 32
                | ((long) hash[4] & 0xff) << 24 | ((long) hash[5] & 0xff) << 16 | ((long) hash[6] & 0xff) << 8 | ((long) hash[7] & 0xff);
        final long lo = ((long) hash[8] & 0xff) << 56 | ((long) hash[9] & 0xff) << 48 | ((long) hash[10] & 0xff) << 40 | ((long) hash[11] & 0xff) << 32
                | ((long) hash[12] & 0xff) << 24 | ((long) hash[13] & 0xff) << 16 | ((long) hash[14] & 0xff) << 8 | ((long) hash[15] & 0xff);
        return new UrlHash(hi, lo);
    }

    private Cache() {
    }

    /**
     * Runs fun on the open database while holding mLock. Any throwable, including one from opening
     * the database, is logged, sets mCacheInvalid, drops the handle, is reported with code 3006
     * and is rethrown, so one failed query discards all cached data on the next call.
     */
    private <T> T callDB(Supplier<SQLiteDatabase, T> fun) throws Throwable {
        synchronized (mLock) {
            try {
                SQLiteDatabase database = createStorage();
                return fun.supply(database);
            }
            catch (Throwable thr) {
                Logger.get().e(TAG, "DB call failed -> reset DB", thr);

                mCacheInvalid = true;
                try {
                    // Errors from close are swallowed so that the original throwable is the one
                    // rethrown.
                    if (mStorage != null)
                        mStorage.close();

                } catch (Throwable ignore) {
                }

                mStorage = null;
                YFErrorHandler.handleError(thr, 3006);
                throw thr;
            }
        }
    }


    /**
     * Callers must hold mLock. It only does work while mStorage is null and otherwise returns the
     * handle that is already open.
     */
    private SQLiteDatabase createStorage() throws Throwable {

        if (mStorage == null) {
            final File storageFile = getDBFile();
            // After a failure, the existing file is deleted and an empty one is created, so
            // openOrCreateDatabase builds a fresh database with version 0.
            if (mCacheInvalid) {
                mCacheInvalid = false;
                if (storageFile.exists() && !storageFile.delete())
                    throw new IOException("Re-creation of the DB file failed (1).");

                if (!storageFile.createNewFile())
                    throw new IOException("Re-creation of the DB file failed (2).");
            }
            else {
                if (!storageFile.exists()) {
                    if (!storageFile.createNewFile())
                        throw new IOException("Permission denied on create a DB file");
                }
            }

            mStorage = SQLiteDatabase.openOrCreateDatabase(storageFile, null);
            // A new or re-created database gets its table; an existing one is pruned of entries
            // older than 90 days.
            if (mStorage.getVersion() != VERSION) {
                mStorage.execSQL(CREATE_DB);
                mStorage.setVersion(VERSION);
            }
            else {
                cleanUp(mStorage);
            }

            // This runs each time the database is opened, not once per process.
            eliminateOldStuff();
        }

        return mStorage;
    }

    /**
     * Only GET responses are cached; for any other method the response is returned unchanged and
     * the database is not touched. Callers should use the returned object, because it can be the
     * cached body instead of the one passed in.
     */
    JSONObject save(BelmeZaAPIData apiData, String imei, JSONObject response, Slot slot) throws Throwable {
        final BelmeZaAPIData.Method method = apiData.getMethodType();
        if (method != BelmeZaAPIData.Method.GET) {
            Logger.get().a(TAG, "save() with wrong request type " + method);
            return response;
        }

        return callDB(database -> internalSave(database, apiData, imei, response, slot));
    }

    /**
     * Returns an empty Slot when no row matches; its action stays UNKNOWN, or FETCH when an item
     * is found, until adjust is called.
     */
    Slot fetch(BelmeZaAPIData apiData, String imei) throws Throwable {
        return callDB(database -> internalFetch(database, apiData, imei));
    }

    /**
     * Returns true if at least one row was deleted; a null apiData removes every row stored for
     * that imei.
     */
    boolean reset(BelmeZaAPIData apiData, String imei) throws Throwable {
        return callDB(database -> internalReset(database, apiData, imei));
    }

    /**
     * One decoded row. The constructor throws if a column is missing, the blob is not valid gzip
     * or the text is not a JSON object; inside callDB, any of these resets the cache.
     */
    private static class Item {

        private Item(Cursor cursor) throws Exception {
            mWritten = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME_WRITE));

            final byte[] resData = cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE));
            mResponse = new JSONObject(new String(GzipUtils.decompress(resData), StandardCharsets.UTF_8));
        }

        private JSONObject response() {
            return mResponse;
        }

        /**
         * Returns null when the body has no "hash" key; Slot.hash turns that null into "0".
         */
        private String responseHash() {
            if ( mResponse.has("hash") )
                return mResponse.optString("hash", "0");

            return null;
        }

        private long lastWrite() {
            return mWritten;
        }

        private final JSONObject mResponse;
        private final long mWritten;

    }

    /**
     * The "yf_api2_hash" flag in a response means the server reports the body as unchanged; if the
     * flag is missing, it is read as false.
     */
    private static boolean noUpdateNecessary(final JSONObject response) {

        return response.optBoolean("yf_api2_hash", false);
    }

    /**
     * Maps a null or empty imei to "_" so the not-null imei column always gets a value and lookups
     * without an imei match one another.
     */
    private static String imeiToName(final String imei) {
        return (imei != null && !imei.isEmpty()) ? imei : "_";
    }

    /**
     * Creates only the last directory level; if the external cache directory itself is missing,
     * mkdir fails and an IOException is thrown.
     */
    private static File getDBFile() throws IOException {
        final File dir = new File(YellowFleetApp.getAppContext().getExternalCacheDir(), "api_cache");
        if (!dir.isDirectory() && !dir.mkdir())
            throw new IOException("API cache directory could not be made");

        return new File(dir, "apicache.db");
    }

    /**
     * At most one row can match, because the hash pair is the primary key and the imei must also
     * match.
     */
    private Slot internalFetch(SQLiteDatabase database, BelmeZaAPIData apiData, String imei) throws Exception {
        final SelectionData selectionData = SelectionData.make(apiData, imei);
        try (Cursor cursor = database.query(TABLE, null, selectionData.selection(), selectionData.args(), null, null, null)) {
            if (cursor.moveToFirst())
                return new Slot(new Item(cursor));
        }

        return new Slot();
    }

    private JSONObject internalSave(SQLiteDatabase database, BelmeZaAPIData apiData, String imei, JSONObject response, Slot slot) throws Exception {
        final SelectionData selectionData = SelectionData.make(apiData, imei);
        // Only a hashed request whose response carries the unchanged flag keeps the stored body;
        // in every other case the new body replaces it.
        final boolean updateOnly = apiData.isHashed() != BelmeZaAPIData.HashMethod.NOTHING && noUpdateNecessary(response);
        if (updateOnly)
            response = slot.response();

        final long now = System.currentTimeMillis();
        final ContentValues values = new ContentValues();
        values.put(COLUMN_TIME_WRITE, now);
        if (!updateOnly) {
            values.put(COLUMN_URL_HASH_HI, selectionData.key().high());
            values.put(COLUMN_URL_HASH_LO, selectionData.key().low());
            values.put(COLUMN_IMEI, selectionData.imeiKey());

            final byte[] data = GzipUtils.compress(response.toString().getBytes(StandardCharsets.UTF_8));
            values.put(COLUMN_RESPONSE, data);

            // insertWithOnConflict returns -1 on failure, which becomes an SQLException so callDB
            // resets the cache.
            if (database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
                throw new SQLException("Update or insert failed with URL " + selectionData.url());
        }
        else {
            // Only tm_write is written here, and exactly one row must change.
            if (database.update(TABLE, values, selectionData.selection(), selectionData.args()) != 1)
                throw new SQLException("Update on save for " + selectionData.url() + " failed");
        }

        return response;
    }

    private boolean internalReset(SQLiteDatabase database, BelmeZaAPIData apiData, String imei) throws Exception {
        int count;
        // Normalised here for the delete without apiData; SelectionData.make normalises again,
        // which leaves "_" unchanged.
        imei = imeiToName(imei);
        if (apiData != null) {
            final SelectionData selectionData = SelectionData.make(apiData, imei);
            count = database.delete(TABLE, selectionData.selection(), selectionData.args());
        }
        else {
            count = database.delete(TABLE, COLUMN_IMEI + " = ?", new String[]{imei});
        }

        return count > 0;
    }

    private void cleanUp(SQLiteDatabase database) {
        // The cutoff is now minus 7,776,000,000 ms (90 days); rows whose tm_write is older are
        // deleted.
        final long ttl = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90);
        final int count = database.delete(TABLE,
                COLUMN_TIME_WRITE + " < ? ",
                new String[]{String.valueOf(ttl)}
        );

        if (count > 0)
            Logger.get().i(TAG, "cleanUp() has removed " + count + " entries");
    }

    /**
     * Removes an api_cache directory under StorageUtils' ORIGIN path; any error is ignored so
     * opening the cache never fails because of it.
     */
    private static void eliminateOldStuff() {
        try {
            File storage = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), "api_cache");
            if (storage.isDirectory())
                StorageUtils.delete(storage);
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Runs on the "AG.common" pool inside callDB, so the file copy holds mLock and no other call
     * of this class writes during it. A failure here also resets the cache.
     */
    public ChainableFuture<File> createBackup() {
        return ChainableFuture.produceAsync(() ->
                callDB(database -> {
                    final String fmt = "api_cache_" + new SimpleDateFormat("yyyMMdd_HHmmss", Locale.GERMANY).format(System.currentTimeMillis()) + ".db";

                    final File backup = new File(YellowFleetApp.getAppContext().getCacheDir(), fmt);
                    // A file with the same timestamped name in the cache directory is removed
                    // before the copy.
                    if (backup.isFile())
                        if (!backup.delete())
                           throw new IOException("Backup file could not be deleted");

                    StorageUtils.copy(getDBFile(), backup);
                    return backup;
                })
        , QueuedExecutor.Pool.instance().byName("AG.common"));
    }

    /**
     * Set by Slot.adjust: FETCH when there is no usable entry, UPDATE when the entry is usable but
     * due for refresh, FORWARD when it is fresh. UNKNOWN remains only on an empty slot that was
     * never adjusted.
     */
    enum Action {
        UNKNOWN, FORWARD, UPDATE, FETCH
    }

    static class Slot {

        private Slot() {
            mCachedResult = null;
            mAction = Action.UNKNOWN;
        }

        /**
         * The discard limit is checked first. With an update limit of 1 hour and a discard limit
         * of 1 day, an age of 30 minutes gives FORWARD, 2 hours gives UPDATE and 25 hours gives
         * FETCH. If the discard limit is not above the update limit, UPDATE never results. It
         * returns this so the call can be chained.
         */
        Slot adjust(long updateTreshold, long discardTreshold, TimeUnit updateUnit, TimeUnit discardUnit) {
            if (mCachedResult == null)
                mAction = Action.FETCH;
            else {
                long age = System.currentTimeMillis() - mCachedResult.lastWrite();
                if (age >= discardUnit.toMillis(discardTreshold))
                    mAction = Action.FETCH;
                else {
                    mAction = (age >= updateUnit.toMillis(updateTreshold)) ? Action.UPDATE : Action.FORWARD;
                }
            }

            return this;
        }

        JSONObject response() {

            return mCachedResult == null ? null : mCachedResult.response();
        }

        Action action() {

            return mAction;
        }

        /**
         * Returns "0" when there is no cached item or the item has no "hash" key.
         */
        String hash() {
            final String slotHash = mCachedResult != null ? mCachedResult.responseHash() : null;
            return slotHash != null ? slotHash : "0";
        }

        @Override
        public String toString() {
            return "Slot [" + mAction + "]";
        }

        private Slot(Item cachedResult) {
            mCachedResult = cachedResult;
            mAction = Action.FETCH;
        }

        private final Item mCachedResult;
        private Action mAction;

    }

    /**
     * Bundles the WHERE clause and its arguments for one imei and URL, together with the key
     * values that internalSave writes on insert.
     */
    private static final class SelectionData {

        private SelectionData(String selection, String[] args, String url, UrlHash key, String imeiKey) {
            this.selection = selection;
            this.args = args;
            this.url = url;
            this.key = key;
            this.imeiKey = imeiKey;
        }

        private static SelectionData make(BelmeZaAPIData apiData, String imei) throws NoSuchAlgorithmException {
            imei = imeiToName(imei);
            final String url = apiData.getUrl().toExternalForm();
            final UrlHash hash = makeKey(url);

            final String where = COLUMN_IMEI + " = ? AND " + COLUMN_URL_HASH_HI + " = ? AND " + COLUMN_URL_HASH_LO + " = ?";
            // The argument order (imei, hi, lo) matches the placeholders, and the longs are passed
            // as decimal strings.
            return new SelectionData(where, new String[]{imei, String.valueOf(hash.high()), String.valueOf(hash.low())}, url, hash, imei);
        }

        public String selection() {
            return selection;
        }

        public String[] args() {
            return args;
        }

        public String url() {

            return url;
        }

        public UrlHash key() {

            return key;
        }

        public String imeiKey() {

            return imeiKey;
        }

        @Override
        public final boolean equals(Object o) {
            if (!(o instanceof SelectionData))
                return false;

            final SelectionData other = (SelectionData) o;
            return Objects.equals(selection, other.selection) && Objects.equals(args, other.args)
                    && Objects.equals(url, other.url) && Objects.equals(key, other.key)
                    && Objects.equals(imeiKey, other.imeiKey);
        }

        @Override
        public final int hashCode() {
            return RecordHelper.hashObjectQuint(selection, args, url, key, imeiKey);
        }

        @Override
        public final String toString() {
            return RecordHelper.formatRecordString(new Object[]{selection, args, url, key, imeiKey}, SelectionData.class,
                    "selection;args;url;key;imeiKey");
        }

        private final String selection;
        private final String[] args;
        private final String url;
        private final UrlHash key;
        private final String imeiKey;
    }
}
