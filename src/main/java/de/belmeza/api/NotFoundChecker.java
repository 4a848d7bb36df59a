/*
 * Remembers, per IMEI and lowercased URL, when a request last ended in 404, and fails repeat
 * requests locally for 8 hours. The markers live in an SQLite table in the app cache directory.
 * The connection is reference counted by mRef: instance() increments it, close() decrements it,
 * and the database closes when the count reaches zero. Every access to mRef, mStorage and
 * mSelfFired404 runs as a task on the executor from dbExecutor(). A caller runs makeRequest, which
 * may throw a local 404 and stores the URL in the given token, then passes that URL and the
 * outcome to markAs to insert, refresh or delete the marker.
 */
package de.belmeza.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.QueuedExecutor;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class NotFoundChecker implements DefaultLifecycleObserver, AutoCloseable {

    private static final String EXECUTABLE_CONTEXT = "#NotFndChk";

    private static final long CACHE_DURATION = TimeUnit.HOURS.toMillis(8); // 8h

    private static final String TAG = "BelmeZaAPI-NotFndChk";

    private static final String TABLE = "entities";
    private static final String COLUMN_IMEI = "imei";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_URL = "url";

    private static NotFoundChecker gInstance = null;

    private static final String CREATE_TABLE = "create table if not exists " + TABLE + " (" +
            COLUMN_ID        + " integer primary key autoincrement, " +
            COLUMN_IMEI      + " text not null, " +
            COLUMN_TIME      + " integer not null, "+
            COLUMN_URL       + " text not null " + ");";


    /**
     * Each call adds one reference, so each call should be matched by one close(). The increment
     * is only queued on the DB executor when this returns.
     */
    public static synchronized NotFoundChecker instance() {
        if (gInstance == null) {
            gInstance = new NotFoundChecker();
        }

        return gInstance.open();
    }


    /**
     * Creates an empty file if none exists so both the database open and createBackup have a file
     * to work on. A false result from createNewFile is reported as IOException.
     */
    private static File getDBFile() throws IOException {
        File dir = YellowFleetApp.getAppContext().getCacheDir();
        File dbFile = new File(dir, "not_found_check.db");
        if (!dbFile.exists()) {
            if (!dbFile.createNewFile()) {
                throw new IOException("Permission denied");
            }
        }

        return dbFile;
    }


    private static Executor dbExecutor() {
        return QueuedExecutor.Pool.instance().byName(EXECUTABLE_CONTEXT, () -> 1);
    }


    private int mRef = 0;
    private SQLiteDatabase mStorage = null;

    /**
     * Maps a lowercased URL to the time a 404 was raised locally from a fresh marker, so markAs
     * can tell that 404 apart from one the request itself produced. Keyed by URL only, not by
     * IMEI.
     */
    private final Map<String, Long> mSelfFired404;


    private NotFoundChecker() {
        mSelfFired404 = new HashMap<>();
    }


    private NotFoundChecker open() {
        ChainableFuture.runAsync( () -> mRef++, dbExecutor());

        return this;
    }


    /**
     * A new database file reports version 0, so the table is created and version 1 stored; later
     * opens of the same file skip this.
     */
    private SQLiteDatabase getOrCreate() throws IOException {
        if (mStorage == null) {
            mStorage = SQLiteDatabase.openOrCreateDatabase(getDBFile(), null);
            if (mStorage.getVersion() != 1) {
                mStorage.execSQL(CREATE_TABLE);
                mStorage.setVersion(1);
            }

            Logger.get().w(TAG, "getOrCreate() DB opened");
        }

        return mStorage;
    }


    private void closeStorage() {
        // The database closes only when the last reference is released; until then each close just
        // lowers the count.
        if (--mRef == 0) {
            if (mStorage != null) {
                Logger.get().w(TAG, "closeStorage() DB closed");
                mStorage.close();
                mStorage = null;
            }
        }
    }


    /**
     * Runs supplier on the DB executor with the lazily opened database. Once every reference has
     * been released, the task fails with java.sql.SQLException instead of reopening the database.
     */
    private <T> ChainableFuture<T> callDB(ChainableFuture.Supplier<SQLiteDatabase, T> supplier) {
        return ChainableFuture.produceAsync( () -> {
            if (mRef <= 0) {
                throw new SQLException("DB is not in use.");
            }
            return supplier.supply(getOrCreate());
        }, dbExecutor() );
    }

    ChainableFuture<BelmeZaAPIData> makeRequest(boolean bForcedRefresh, AtomicReference<String> token, String restToken, ChainableFuture.Producer<BelmeZaAPIData> request) {
        return callDB(db -> {
            // The request object is produced on the DB executor. Its URL, lowercased, is both the
            // lookup key and the value handed back through token for a later markAs call.
            BelmeZaAPIData data = request.make();
            String url = data.getUrl().toExternalForm().toLowerCase(Locale.ENGLISH);
            long timeEntry = 0;
            token.set(url);

            // If the fetch not forced perform entity check
            if (!bForcedRefresh) {
                try (Cursor cursor = db.query(TABLE, null, COLUMN_IMEI + " = ? AND " + COLUMN_URL + " = ?", new String[]{String.valueOf(ApiToken.fetchImei(restToken)), url}, null, null, null);) {
                    if (cursor.moveToFirst()) {
                        timeEntry = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME));
                        // A marker counts for CACHE_DURATION. One written at 10:00 blocks requests
                        // up to and including 18:00, and a request at 18:01 goes through.
                        if (System.currentTimeMillis() - timeEntry <= CACHE_DURATION) {
                            Logger.get().e(TAG, "makeRequest() not found entity detected -> fire exception");
                            // We have a fresh NOT FOUND marker for this request in the DB;
                            // remember the self fired exception so it does not refresh the marker

                            mSelfFired404.put(url, System.currentTimeMillis());
                            // Thrown inside the DB task, so the returned future fails with code
                            // 404, the same code markAs checks for.
                            throw new FailedResult(404, null);
                        }
                    }
                }
            }

            // The request is really performed, so a previous self fired exception no longer applies
            mSelfFired404.remove(url);

            return data;
        });
    }

    /**
     * An outcome counts as not found only when the origin exception is a FailedResult with code
     * 404. Success and every other failure delete the marker for this IMEI and URL, and blank URLs
     * finish at once without touching the database.
     */
    ChainableFuture<Void> markAs(String rqUrl, String restToken, Throwable failThrowable) {
        if ((rqUrl == null) || (rqUrl.isBlank())) {
            return ChainableFuture.completedFuture(null);
        }

        boolean isNotFound = failThrowable != null &&
                             ChainableFuture.extractOriginException(failThrowable) instanceof FailedResult fr &&
                             fr.error() == 404;

        return callDB(db -> {
            String url = rqUrl.toLowerCase(Locale.ENGLISH);
            // Removing the entry consumes the self-fired timestamp, so it affects only this one
            // markAs call.
            Long lastSelfFired404 = mSelfFired404.remove(url);
            String imei = ApiToken.fetchImei(restToken);

            long id = -1;
            long time = 0;

            try (Cursor cursor = db.query(TABLE, null, COLUMN_IMEI + " = ? AND " + COLUMN_URL + " = ?", new String[]{String.valueOf(imei), url}, null, null, null);) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
                    time = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME));
                }
            }

            if (isNotFound)
                Logger.get().e(TAG, "markAs(" + rqUrl + ") was not found");
            else
                Logger.get().d(TAG, "markAs(" + rqUrl + ") succeeded");

            if (isNotFound) {
                // Not found detected
                ContentValues values = new ContentValues();
                values.put(COLUMN_TIME, System.currentTimeMillis());

                // id stays -1 when no row matched the IMEI and URL.
                if (id == -1) {
                    // Create a new entry for this not found entity
                    values.put(COLUMN_IMEI, imei);
                    values.put(COLUMN_URL, url);
                    db.insert(TABLE, null, values);
                } else {
                    // Update the old entry if no self fired exception has been thrown
                    if ((lastSelfFired404 == null) || (lastSelfFired404 <= time)) {
                        // Skipped when the 404 was raised locally after the marker was written.
                        // For a marker at 10:00 and a local 404 at 12:00, 12:00 > 10:00, so the
                        // time stays 10:00 and the marker still expires at 18:00 instead of being
                        // renewed by its own effect.
                        db.update(TABLE, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
                    } else {
                        // Skip this update due to a self fired exception
                        Logger.get().d(TAG, "markAs(" + rqUrl + ") skip this update due to self fired exception");
                    }
                }
            } else {
                // No 404 error occurred
                if (id != -1) {
                    // The old entry for the entity will be removed as obsolete
                    db.delete(TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
                }
            }

            return null;
        });
    }

    /**
     * Deletes every marker for the IMEI of restToken. The returned future is not kept, so a
     * failure, such as running after all references were released, does not reach the caller.
     */
    public void removeAll(String restToken) {
        callDB(db -> {
            int count = db.delete(TABLE, COLUMN_IMEI + " = ?", new String[]{String.valueOf(ApiToken.fetchImei(restToken))});
            if (count > 0) {
                Logger.get().i(TAG, "removeAll(): " + count);
            }

            return null;
        } );
    }


    @Override
    public void onDestroy(LifecycleOwner lifecycleOwner) {
        // Unregisters first, then releases this owner's reference; any exception from close is
        // ignored.
        lifecycleOwner.getLifecycle().removeObserver(this);
        try {
            close();
        } catch(Throwable ignore) {}
    }

    @Override
    public void close() throws Exception {
        // Only queues the decrement, so the database may still be open when this returns.
        ChainableFuture.runAsync( this::closeStorage, dbExecutor() );
    }

    public ChainableFuture<File> createBackup() {
        // Runs on a separate shared executor, not the DB executor. It copies the database file
        // into the cache directory under a name built from the current time, deleting an existing
        // file with that name first.
        return ChainableFuture.produceAsync(() -> {
            String fileName = "nfcheck_" + new SimpleDateFormat("yyyMMdd_HHmmss", Locale.GERMANY).format(System.currentTimeMillis()) + ".db";
            File backup = new File(YellowFleetApp.getAppContext().getCacheDir(), fileName);
            if (backup.isFile()) {
                if (!backup.delete()) {
                    throw new IOException("Backup file could not be deleted");
                }
            }

            StorageUtils.copy(getDBFile(), backup);

            return backup;
        }, QueuedExecutor.Pool.instance().byName("AG.common"));
    }
}
