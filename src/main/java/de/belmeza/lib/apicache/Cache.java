/*
 * Keeps server JSON responses to GET requests in an SQLite database in the app's cache directory,
 * gzip-compressed. Each row is keyed by the instance name and a 128-bit MD5 hash of the URL, split
 * into two longs. A process-wide singleton runs every database call through callDB. callDB opens
 * the database lazily via createStorage and, on any failure, closes it and marks the cache
 * invalid, so the next open deletes and recreates the file. fetch returns a Slot, and the caller's
 * adjust with soft and hard TTLs picks the Action. save either writes a full row or, for a hashed
 * request whose reply signals no change, only refreshes the stored write time and hands back the
 * cached response.
 */
package de.belmeza.lib.apicache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.RunOnce;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The cache is used to save responses from the API.
 */
class Cache
{
    static final String TAG = "LibYfApi-Cache";

    private static Cache gInstance = null;

    /**
     * Lazy singleton, synchronized so that concurrent first calls share one instance; only the
     * context of the very first call is kept.
     */
    static synchronized Cache instance(Context context)
    {
        if (gInstance == null)
            gInstance = new Cache(context);

        return gInstance;
    }

    /**
     * Chooses external or internal cache storage from the fs setting and ensures the
     * "api_cache_lib" subdirectory exists. mkdir creates one level only, so the cache root itself
     * must already exist, otherwise an IOException is thrown.
     */
    private static File getDBFile(Context context, boolean logToOut) throws IOException
    {
        final File root = ApiCore.instance().fs().useExternalStorage() ?
                context.getExternalCacheDir() :
                context.getCacheDir() ;

        // createBackup passes false here, so only opening the database logs the cache root.
        if (logToOut)
            ApiCore.instance().logOut(TAG, IExLogger.LogLevel.INFO, "getDBFile() cache-root: " + root, null) ;

        final File dbDir = new File(root, "api_cache_lib") ;

        if (!dbDir.isDirectory())
        {
            if (!dbDir.mkdir())
                throw new IOException("API cache directory could not be made") ;
        }

        return new File(dbDir, "apicache.db") ;
    }

    enum Action
    {
        UNKNOWN,
        FORWARD,
        UPDATE,
        FETCH
    }

    /**
     * Result of fetch: the cached Item, or none, plus the Action that adjust chooses from the
     * entry's age.
     */
    static class Slot
    {
        private final Item      mCachedResult ;
        private       Action    mAction ;

        /**
         * A found entry starts as FETCH and keeps that until adjust is called.
         */
        private Slot(Item result)
        {
            mCachedResult = result ;
            mAction = Action.FETCH ;
        }

        /**
         * An empty slot stays UNKNOWN until adjust switches it to FETCH.
         */
        private Slot()
        {
            mCachedResult = null ;
            mAction = Action.UNKNOWN ;
        }

        /**
         * The hard TTL is tested first, so UPDATE is only reachable when the soft TTL is shorter
         * than the TTL. Example: soft 5 minutes, TTL 1 hour, entry written 10 minutes ago: age
         * 600000 ms is below 3600000 but at least 300000, so the result is UPDATE. Returns this so
         * the call can be chained onto fetch.
         */
        Slot adjust(long softTtlValue, long ttlValue, TimeUnit softTtlUnit, TimeUnit ttlUnit)
        {
            if (mCachedResult == null)
            {
                mAction = Action.FETCH ;
                return this ;
            }

            // Age comes from wall-clock time, so a clock set back below the write time gives a
            // negative age and thus FORWARD.
            final long age = System.currentTimeMillis() - mCachedResult.lastWrite() ;

            if (age >= ttlUnit.toMillis(ttlValue))
                mAction = Action.FETCH ;
            else if (age >= softTtlUnit.toMillis(softTtlValue))
                mAction = Action.UPDATE ;
            else
                mAction = Action.FORWARD ;

            return this ;
        }

        JSONObject response()
        {
            return (mCachedResult == null) ? null : mCachedResult.response() ;
        }

        Action action()
        {
            return mAction ;
        }

        String hash()
        {
            final String hash ;

            // Yields "0" both for an empty slot and for a cached response without a "hash" key.
            return (mCachedResult == null || (hash = mCachedResult.responseHash()) == null) ?
                    "0" : hash ;
        }

        @Override
        public String toString()
        {
            return "Slot [" + mAction + ']' ;
        }
    }

    /**
     * One decoded row. The constructor throws when a column is missing or the blob is not valid
     * gzip or JSON, and callDB then resets the whole database.
     */
    private static class Item
    {
        private final long                  mWritten ;
        private final JSONObject            mResponse ;

        private Item(Cursor cursor)
            throws Exception
        {
            mWritten = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME_WRITE)) ;
            mResponse = new JSONObject(new String(
                    GzipUtils.decompress(
                        cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_RESPONSE))
                    ),
                    StandardCharsets.UTF_8)
            );
        }

        private JSONObject response()
        {
            return mResponse ;
        }

        private String responseHash()
        {
            // Returns null when the key is absent, which Slot.hash turns into "0".
            return mResponse.has("hash") ? mResponse.optString("hash", "0") : null ;
        }

        private long lastWrite()
        {
            return mWritten ;
        }
    }

    //----------------------------------------------------------------------------------

    private static final String TABLE = "responses" ;

    /**
     * Compared with SQLite's user version. A mismatch, including a brand-new file, runs CREATE_DB
     * and stores this value.
     */
    private static final int    VERSION = 1 ;
    private static final String COLUMN_URL_HASH_HI = "hash_hi";
    private static final String COLUMN_URL_HASH_LO = "hash_lo";
    private static final String COLUMN_INSTANCE = "instance" ;
    private static final String COLUMN_TIME_WRITE = "tm_write" ;
    private static final String COLUMN_RESPONSE = "response" ;

    /**
     * The primary key covers only the two URL-hash columns; the instance column is matched through
     * the selection in SelectionData.
     */
    private static final String CREATE_DB =
            "create table if not exists " + TABLE + " (" +
                COLUMN_INSTANCE + " text not null, " +
                COLUMN_URL_HASH_HI + " integer not null, " +
                COLUMN_URL_HASH_LO + " integer not null, " +
                COLUMN_TIME_WRITE + " integer not null, " +
                COLUMN_RESPONSE + " blob not null, " +
                "primary key (" + COLUMN_URL_HASH_HI + "," + COLUMN_URL_HASH_LO + ") " +
            ");" ;

    private final Context               mContext ;
    /**
     * Guards mStorage and mCacheInvalid; callDB holds it for every database call, including
     * createStorage.
     */
    private final Object                mLock ;
    private       SQLiteDatabase        mStorage = null ;
    /**
     * Set after a failed call, so the next createStorage deletes and recreates the database file
     * instead of reopening it.
     */
    private       boolean               mCacheInvalid = false ;
    private final RunOnce mNotifyFatalError = new RunOnce();

    public record UrlHash(long high, long low)
    {
    }

    /**
     * Bundles the WHERE clause and arguments that match the instance name and both hash halves,
     * plus the URL and key for inserts and error messages.
     */
    private record SelectionData(String selection,
                                 String[] args,
                                 String url,
                                 UrlHash key,
                                 String instanceKey)
    {
        private static Cache.SelectionData make(ApiRequest request, String instance)
            throws NoSuchAlgorithmException
        {
            // Rows are stored and matched under this converted name, not the raw instance
            // argument.
            final String instanceKey = ApiCore.instanceToName(instance);
            final String url = request.getUrl().toExternalForm();
            final Cache.UrlHash key = Cache.makeKey(url);

            return new Cache.SelectionData(
                    COLUMN_INSTANCE + " = ? AND "
                            + Cache.COLUMN_URL_HASH_HI + " = ? AND "
                            + Cache.COLUMN_URL_HASH_LO + " = ?",
                    new String[]{
                            String.valueOf(instanceKey),
                            String.valueOf(key.high()),
                            String.valueOf(key.low())
                    },
                    url,
                    key,
                    instanceKey);
        }
    }

    /**
     * MD5 digest of the UTF-8 URL bytes. Feeding it in 4096-byte chunks gives the same digest as a
     * single update, and an empty URL simply skips the loop.
     */
    static public Cache.UrlHash makeKey(String urlStr)
        throws NoSuchAlgorithmException
    {
        // MD5 digest of the URL
        final MessageDigest tmp = MessageDigest.getInstance("MD5") ;
        final byte[] data = urlStr.getBytes(StandardCharsets.UTF_8) ;

        // Update the digest in chunks of 4096 bytes
        for(int i = 0 ; i < data.length ; i += 4096)
            tmp.update(data, i, Math.min(4096, data.length - i)) ;

        final byte[] hashBytes = tmp.digest() ;

        // Split the 16 digest bytes into two big-endian longs
        long hi = ((long) hashBytes[0]) & 0xFF ;
        // The 0xFF mask stops sign extension: byte 0x80 adds 128 rather than all-ones high bits.
        // Either long may still come out negative when its first byte is 0x80 or higher.
        hi = (hi << 8) | (((long) hashBytes[1]) & 0xFF) ;
        hi = (hi << 8) | (((long) hashBytes[2]) & 0xFF) ;
        hi = (hi << 8) | (((long) hashBytes[3]) & 0xFF) ;
        hi = (hi << 8) | (((long) hashBytes[4]) & 0xFF) ;
        hi = (hi << 8) | (((long) hashBytes[5]) & 0xFF) ;
        hi = (hi << 8) | (((long) hashBytes[6]) & 0xFF) ;
        hi = (hi << 8) | (((long) hashBytes[7]) & 0xFF) ;

        long lo = ((long) hashBytes[8]) & 0x000000FF;
        lo = (lo << 8) | (((long) hashBytes[9]) & 0xFF);
        lo = (lo << 8) | (((long) hashBytes[10]) & 0xFF);
        lo = (lo << 8) | (((long) hashBytes[11]) & 0xFF);
        lo = (lo << 8) | (((long) hashBytes[12]) & 0xFF);
        lo = (lo << 8) | (((long) hashBytes[13]) & 0xFF);
        lo = (lo << 8) | (((long) hashBytes[14]) & 0xFF);
        lo = (lo << 8) | (((long) hashBytes[15]) & 0xFF);

        return new UrlHash(hi, lo) ;
    }

    /**
     * Keeps the application context, since the singleton outlives any caller's context.
     */
    private Cache(Context context)
    {
        mContext = context.getApplicationContext() ;
        mLock = new Object() ;
    }

    private <T> T callDB(Supplier<SQLiteDatabase, T> supplier)
            throws Throwable
    {
        T value ;

        synchronized(mLock)
        {
            // Catches Throwable, so errors as well as exceptions from the supplier or from opening
            // the database trigger the reset below.
            try { value = supplier.supply(createStorage()) ; } catch (Throwable ex)
            {
                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "DB call failed -> reset DB", ex) ;
                mCacheInvalid = true ;

                try
                {
                    // Closing errors are ignored; the handle is dropped either way so the next
                    // call reopens the database.
                    if (mStorage != null)
                        mStorage.close() ;
                }
                catch(Throwable ignored) {}

                mStorage = null ;

                mNotifyFatalError.run(() -> ApiCore.instance().notifyFatalError(ex));

                // The original failure still reaches the caller after the reset.
                throw ex ;
            }
        }

        return value ;
    }

    /**
     * Only called from callDB under mLock. It opens the database once and reuses mStorage until a
     * failure clears it.
     */
    private SQLiteDatabase createStorage()
        throws Throwable
    {
        if (mStorage == null)
        {
            final File f = getDBFile(mContext, true) ;

            if (mCacheInvalid)
            {
                mCacheInvalid = false ;

                // True when there is no file or it was deleted; a new empty file is then created,
                // so the version check below rebuilds the table.
                boolean flag = !f.exists() || f.delete() ;
                if (!flag)
                    throw new IOException("Re-creation of the DB file failed (1).");

                flag =f.createNewFile() ;
                if (!flag)
                    throw new IOException("Re-creation of the DB file failed (2).");
            }
            else
            if (!f.exists() && !f.createNewFile())
                throw new IOException("Permission denied on create a DB file");

            mStorage = SQLiteDatabase.openOrCreateDatabase(f, null) ;
            final int version = mStorage.getVersion() ;

            // Tables are created only on a version mismatch. An existing database at the right
            // version is pruned of entries older than 90 days instead, once per open.
            if (version != VERSION)
            {
                mStorage.execSQL(CREATE_DB) ;
                mStorage.setVersion(VERSION);
            }
            else
                cleanUp(mStorage);

            // Runs on every open; any error while removing the "api_cache" directory is swallowed.
            eliminateOldStuff();
        }

        return mStorage ;
    }

    /**
     * Store JSON object (response from the server) in the cache. Returns closing response (do not
     * store hashed responses).
     *
     * @param request request that gave the response (used to construct the key).
     * @param instanceName instance name of the application
     * @param response the response to store
     * @throws Throwable if saving response failed
     */
    JSONObject save(ApiRequest request,
                 String instanceName,
                 JSONObject response,
                 Cache.Slot slot
    )
        throws Throwable
    {
        // Only GET responses are cached; other methods get their response back unchanged and
        // nothing is written.
        if (request.getMethodType() != ApiRequest.Method.GET)
        {
            ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR,
                    "save() with wrong request type " + request.getMethodType(), null) ;

            return response ;
        }

        return callDB(database -> internalSave(database, request, instanceName, response, slot));
    }

    /**
     * Fetch response from cache.
     *
     * @param request request that gave the response (used to construct the key).
     * @param instanceName instance name of the application
     * @throws Throwable if fetching response failed
     */
    Cache.Slot fetch(ApiRequest request, String instanceName)
        throws Throwable
    {
        return callDB(database -> internalFetch(database, request, instanceName));
    }

    /**
     * Erase the response from the cache.
     *
     * @param request request that gave the response (used to construct the key).
     * @param instanceName instance name of the application
     * @throws Throwable if erasing response failed
     */
    boolean reset(ApiRequest request, String instanceName) throws Throwable
    {
        return callDB(database -> internalReset(database, request, instanceName));
    }

    /**
     * True only when the response has "yf_api2_hash" set true; a missing key counts as false.
     */
    private static boolean noUpdateNecessary(JSONObject response)
    {
        return response.optBoolean("yf_api2_hash", false) ;
    }

    private
    Cache.Slot internalFetch(
                                   SQLiteDatabase database,
                                   ApiRequest request,
                                   String instanceName
    )
        throws Exception
    {
        final SelectionData data = SelectionData.make(request, instanceName);

        // Only the first matching row is used. The cursor is closed by try-with-resources before
        // the Slot is returned.
        try (Cursor c = database.query(TABLE, null, data.selection(), data.args(),
                null, null, null))
        {
            if (c.moveToFirst())
                return new Cache.Slot(new Item(c)) ;
        }

        return new Cache.Slot();
    }

    private JSONObject internalSave(
            SQLiteDatabase database,
            ApiRequest request,
            String instanceName,
            JSONObject response,
            Cache.Slot slot
    )
        throws Exception
    {
        final SelectionData  data = SelectionData.make(request, instanceName) ;
        // The slot must come from fetch for the same request. When update is chosen and the slot
        // is empty, response becomes null and the row update below finds no row and throws.
        final boolean        update = (request.isHashed() != ApiRequest.HashMethod.NOTHING) &&
                                                       noUpdateNecessary(response) ;

        if (update)
            response = slot.response();

        final long       now = System.currentTimeMillis() ;
        final ContentValues values = new ContentValues() ;

        // Write action time
        values.put(COLUMN_TIME_WRITE, now) ;

        if (!update)
        {
            values.put(COLUMN_URL_HASH_HI, data.key().high());
            values.put(COLUMN_URL_HASH_LO, data.key().low());
            values.put(COLUMN_INSTANCE, data.instanceKey());

            values.put(COLUMN_RESPONSE, GzipUtils.compress(response.toString().getBytes(StandardCharsets.UTF_8)));

            // CONFLICT_REPLACE overwrites any row with the same URL-hash key; -1 signals a failed
            // write, and the thrown exception makes callDB reset the database.
            if (database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1)
                throw new SQLException("Update or insert failed with URL " + data.url());
        }
        else
        if (database.update(TABLE, values, data.selection(), data.args()) != 1)
            throw new SQLException("Update on save for " + data.url() + " failed");

        // The caller receives the cached body when the server reply only said nothing changed.
        return response ;
    }

    private
    boolean internalReset(
            SQLiteDatabase database,
            ApiRequest request,
            String instanceName
    )
        throws Exception
    {
        final int        affected ;
        final String instance = ApiCore.instanceToName(instanceName);

        // With a request, one entry is removed. Without one, a null instance name or a blank
        // converted name clears the whole table; otherwise only that instance's rows go. The
        // result is true when at least one row was deleted.
        if (request != null)
        {
            final SelectionData data = SelectionData.make(request, instanceName);

            affected = database.delete(TABLE, data.selection(), data.args());
        }
        else
        if (instanceName == null || instance.isBlank())
            affected = database.delete(TABLE, "1", null) ;
        else
            affected = database.delete(TABLE, COLUMN_INSTANCE + " = ?", new String[] { instance }) ;

        return affected > 0 ;
    }

    private void cleanUp(SQLiteDatabase database)
    {
        // Example: with 90 days, any entry whose write time is more than 7776000000 ms before now
        // is deleted.
        final long deleteBeforeTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(90) ;
        final int removed = database.delete(TABLE, COLUMN_TIME_WRITE + " < ? ",
                                            new String[] { String.valueOf(deleteBeforeTime) }) ;

        if (removed > 0)
            ApiCore.instance().logOut(TAG, IExLogger.LogLevel.INFO, "cleanUp() has removed " + removed + " entries", null) ;
    }

    private static void eliminateOldStuff()
    {
        try
        {
            final File f = new File(ApiCore.instance().fs().getRootDataPath(), "api_cache");
            if (f.isDirectory())
                ApiCore.deleteFiles(f);
        }
        catch (Throwable ex) { /* intentionally suppressed */ }
    }

    /**
     * Create a copy of the database in the cache directory
     * @param caller executor the copy runs on
     * @return file or an error
     */
    ChainableFuture<File> createBackup(Executor caller)
    {
        // Copies the database file inside callDB, so the lock is held and the database is open
        // during the copy. A failed copy also triggers the database reset. The copy always goes to
        // the internal cache directory, whatever the external-storage setting.
        final ChainableFuture<java.io.File> fut ;

        fut = ChainableFuture.produceAsync(() -> callDB((db) ->
                            {
                                // In SimpleDateFormat only a two-letter year pattern is truncated,
                                // so "yyy" prints the full year; names differ only per second.
                                final String DATEFORMAT = "yyyMMdd_HHmmss";

                                final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.GERMANY);
                                final String out = sdf.format(System.currentTimeMillis());
                                final String backupName = "api_cache_lib_" + out + ".db";

                                final File backup = new File(mContext.getCacheDir(), backupName);

                                // If backup exists from an old export -> remove it
                                if (backup.isFile() && !backup.delete())
                                    throw new java.io.IOException("Backup file could not be deleted");

                                // Backup DB file
                                ApiCore.copyFile(getDBFile(mContext, false), backup);

                                return backup;
                            }), caller);

        return fut;}
}
