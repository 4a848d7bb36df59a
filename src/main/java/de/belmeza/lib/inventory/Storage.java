/*
 * Keeps inventories and beacon records in one SQLite file under the app's data root, and answers
 * lookups, local edits and merges of sync data against it. Every database access goes through
 * callDB, which holds a single lock and opens and migrates the file on first use; createStorage
 * rejects any thread that has a Looper. Sync data is first loaded into in-memory databases from
 * createSyncDB through insertInMemObject and insertInMemBeacon, then copied over by mergeOnUpdate.
 * Local create, alter and delete mark a row with a nonzero altering value and keep the earlier
 * item in origin until concatenateRemoveResult settles it. After a change, observers held by weak
 * references are queried again and receive fresh Entity lists.
 */
package de.belmeza.lib.inventory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through instance(); the file database, the observer set and the
 * lock are shared by all callers.
 */
class Storage {
	private static final String TAG = "Inventory-Storage";

	private static final String TABLE_INVENTORIES = "inventories";
	private static final String TABLE_BEACONS = "beacons";

	static final String COLUMN_ID = "_id";

	/**
	 * A UUID is stored as two signed 64-bit halves, and the pair is the primary key of the
	 * inventories table, so an insert with CONFLICT_REPLACE overwrites the row that has the same
	 * UUID.
	 */
	static final String COLUMN_UUID_MOST = "uuid_most";
	static final String COLUMN_UUID_LEAST = "uuid_least";
	static final String COLUMN_TITLE = "title";
	static final String COLUMN_TAG_NFC = "nfc";
	static final String COLUMN_TAG_BT = "bt";
	/**
	 * Version number that comes with the sync data; retrieveMaxDBVersion returns the largest value
	 * across all rows.
	 */
	static final String COLUMN_DB_VERSION = "version";
	/**
	 * Zero means live, and every query for live rows filters on removed = 0. A sync item stores
	 * its parsed "deleted" time here, while deleteInventory stores the same value it writes to
	 * altering.
	 */
	static final String COLUMN_REMOVED = "removed";
	/**
	 * Gzip-compressed JSON of the item as it was before the first unsynced local edit; it is null
	 * for synced rows. createNewInventory stores an empty JSON object here, and
	 * concatenateRemoveResult treats that as "nothing to restore".
	 */
	static final String COLUMN_ORIGIN = "origin";
	static final String COLUMN_ITEM = "item";
	/**
	 * Zero marks a synced row. Other values come from InventoryStatus.asDB(), and
	 * cleanUpDangledInventories compares them with the current time in milliseconds.
	 */
	static final String COLUMN_ALTERING = "altering";

	static final String COLUMN_BEACON_MAC = "beacon_mac";
	static final String COLUMN_BEACON_STATE = "state";
	static final String COLUMN_BEACON_VALID_FROM = "valid_from";
	/**
	 * Beacon JSON text; updateBeaconOnInventoryChanges rewrites its "state" and "uuid" keys so
	 * that it stays in line with the state and link columns.
	 */
	static final String COLUMN_BEACON_RAW_DATA = "raw_data";
	/**
	 * The link columns are nullable. A beacon counts as unlinked when either column is null or
	 * both halves are zero.
	 */
	static final String COLUMN_BEACON_LINK_MOST = "link_most";
	static final String COLUMN_BEACON_LINK_LEAST = "link_least";

	/**
	 * One hour. Rows whose nonzero altering value is older than now minus this are deleted by
	 * cleanUpDangledInventories.
	 */
	private static final long MODIFIED_TTL = TimeUnit.HOURS.toMillis(1);

	/**
	 * Turns one sync JSON item into an inventories row in the given (usually in-memory) database.
	 * A null or missing nfcTag or beaconMac becomes "" because those columns are not null.
	 * "dbversion" must be a decimal string, otherwise Long.parseLong throws. The whole JSON is
	 * gzipped into the item column, and origin and altering are set to mark the row as synced.
	 * Returns false only when the insert reports -1.
	 */
	static boolean insertInMemObject(@NonNull SQLiteDatabase db, @NonNull JSONObject item) throws JSONException, IOException {
		final UUID uuid = UUID.fromString(item.getString("uuid"));
		final String title = item.getString("title");
		final String nfcTag = item.isNull("nfcTag") ? "" : item.optString("nfcTag");
		final String beacon = item.isNull("beaconMac") ? "" : item.optString("beaconMac");
		final long version = Long.parseLong(item.getString("dbversion"));
		final byte[] compated = GzipUtils.compress(item.toString().getBytes(StandardCharsets.UTF_8));
		// A null, missing or blank "deleted" gives 0, which makes the row live; any other value is
		// parsed as a UTC timestamp.
		final long removed = !item.isNull("deleted") && !item.optString("deleted").isBlank() ? DateTimeUtils.getAsTimeStampUTC(item.getString("deleted")) : 0;

		ContentValues values = new ContentValues();

		values.put(COLUMN_UUID_MOST, uuid.getMostSignificantBits());
		values.put(COLUMN_UUID_LEAST, uuid.getLeastSignificantBits());
		values.put(COLUMN_TITLE, title);
		values.put(COLUMN_TAG_NFC, nfcTag);
		values.put(COLUMN_TAG_BT, beacon);
		values.put(COLUMN_DB_VERSION, version);
		values.put(COLUMN_REMOVED, removed);
		values.put(COLUMN_ITEM, compated);
		values.putNull(COLUMN_ORIGIN);
		values.put(COLUMN_ALTERING, 0L);

		return db.insertWithOnConflict(TABLE_INVENTORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	/**
	 * Writes one sync beacon into the beacons table, looking up an existing row by exact MAC text.
	 * If a row is found it is logged as a duplicate and updated in place, keeping its _id;
	 * otherwise a new row is inserted. The result is true when the insert returned a row id, or
	 * when the update changed exactly one row.
	 */
	static boolean insertInMemBeacon(@NonNull SQLiteDatabase db, @NonNull JSONObject beacon) throws JSONException {
		long beaconId = -1;
		final String mac = beacon.getString("beaconmac");

		try (Cursor cursor = db.query(TABLE_BEACONS, new String[]{ COLUMN_ID }, COLUMN_BEACON_MAC + " = ?", new String[]{ mac }, null, null, null) ) {
			if( cursor.moveToFirst() ) {
				beaconId = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));

				InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "insertInMemBeacon() double found: " + mac + " at " + beaconId, null);
			}
		}

		final InvCore.BeaconState state = InvCore.BeaconState.from( beacon.getString("state") );
		final long since = DateTimeUtils.getAsTimeStampUTC( beacon.getString("since") );
		// A null, missing or blank "uuid" means no link. The link columns are then left out of the
		// values, so a new row gets nulls and an updated row keeps whatever link it had before.
		final UUID link = !beacon.isNull( "uuid" ) && !beacon.optString("uuid").isBlank() ? UUID.fromString( beacon.getString("uuid") ) : null;

		ContentValues values = new ContentValues();

		if( link != null ) {
			values.put(COLUMN_BEACON_LINK_MOST, link.getMostSignificantBits());
			values.put(COLUMN_BEACON_LINK_LEAST, link.getLeastSignificantBits());
		}

		values.put(COLUMN_BEACON_MAC, mac);
		values.put(COLUMN_BEACON_STATE, state.raw());
		values.put(COLUMN_BEACON_VALID_FROM, since);
		values.put(COLUMN_BEACON_RAW_DATA, beacon.toString());

		if( beaconId == -1 ) {
			return db.insert(TABLE_BEACONS, null, values) != -1;
		} else {
			return db.update(TABLE_BEACONS, values, COLUMN_ID + " = ?", new String[]{ String.valueOf(beaconId) }) == 1;
		}
	}

	/**
	 * Reads MAX(version) over the whole table, removed rows included, so the caller learns the
	 * newest sync version stored locally.
	 */
	long retrieveMaxDBVersion() {
		return callDB(db -> {
			long version = 0;

			try (Cursor cursor = db.query(TABLE_INVENTORIES, new String[]{ "MAX(" + COLUMN_DB_VERSION + ") AS max_version" }, null, null, null, null, null) ) {
				if( cursor.moveToFirst() ) {
					version = cursor.getLong( cursor.getColumnIndexOrThrow("max_version") );
				}
			}

			return version;
		});
	}

	/**
	 * Copies one row from a sync database into ContentValues for the file database. It resets
	 * origin and altering so that the copy counts as synced, and raises dbVersion whenever the
	 * row's version is higher; for example, rows with versions 5, 9 and 7 leave it at 9. For live
	 * rows it unzips the item and adds every profile UUID to profileUuids. An item without a
	 * "profiles" array throws JSONException, which aborts the surrounding merge.
	 */
	@NonNull
	private static ContentValues fromInventory(@NonNull Cursor src, @NonNull Set<UUID> profileUuids, AtomicLong dbVersion) throws IOException, JSONException {
		final ContentValues dst = new ContentValues();

		dst.put(COLUMN_UUID_MOST, src.getLong(src.getColumnIndexOrThrow(COLUMN_UUID_MOST)) );
		dst.put(COLUMN_UUID_LEAST, src.getLong(src.getColumnIndexOrThrow(COLUMN_UUID_LEAST)) );
		dst.put(COLUMN_TITLE, src.getString(src.getColumnIndexOrThrow(COLUMN_TITLE)) );
		dst.put(COLUMN_TAG_NFC, src.getString(src.getColumnIndexOrThrow(COLUMN_TAG_NFC)) );
		dst.put(COLUMN_TAG_BT, src.getString(src.getColumnIndexOrThrow(COLUMN_TAG_BT)) );

		// DBVersion
		final long version = src.getLong(src.getColumnIndexOrThrow(COLUMN_DB_VERSION));

		// The AtomicLong only serves as a mutable result holder across calls; all calls happen
		// under callDB's lock.
		if( version > dbVersion.get() ) {
			dbVersion.set(version);
		}

		dst.put(COLUMN_DB_VERSION, version );

		// Removed
		final long removed = src.getLong(src.getColumnIndexOrThrow(COLUMN_REMOVED));

		dst.put(COLUMN_REMOVED, removed );

		// Item
		final byte[] item = src.getBlob( src.getColumnIndexOrThrow(COLUMN_ITEM) );

		dst.put(COLUMN_ITEM, item);

		// Nulls...
		dst.putNull(COLUMN_ORIGIN);
		dst.put(COLUMN_ALTERING, 0L);

		// Fetching the list of profiles for download on demand later (make sure those inventories are not deleted)
		if( removed == 0 ) {
			final JSONArray profiles = new JSONObject(new String(GzipUtils.decompress(item), StandardCharsets.UTF_8)).getJSONArray("profiles");

			for( int index = 0; index < profiles.length(); index++ ) {
				profileUuids.add(UUID.fromString(profiles.getJSONObject(index).getString("uuid")));
			}
		}

		return dst;
	}

	/**
	 * Copies a sync beacon row without its _id, so an insert gets a fresh id and an update keeps
	 * the target's id. The link halves are copied only when both are non-null. The MAC is returned
	 * as the second element for the caller's duplicate lookup.
	 */
	@NonNull
	private static Pair<ContentValues, String> fromBeacon(@NonNull Cursor src) {
		final ContentValues values = new ContentValues();
		final String mac = src.getString(src.getColumnIndexOrThrow(COLUMN_BEACON_MAC));

		values.put(COLUMN_BEACON_MAC, mac);
		values.put(COLUMN_BEACON_STATE, src.getInt(src.getColumnIndexOrThrow(COLUMN_BEACON_STATE)));
		values.put(COLUMN_BEACON_VALID_FROM, src.getLong(src.getColumnIndexOrThrow( COLUMN_BEACON_VALID_FROM)));
		values.put(COLUMN_BEACON_RAW_DATA, src.getString(src.getColumnIndexOrThrow(COLUMN_BEACON_RAW_DATA)));
		if( !src.isNull(src.getColumnIndexOrThrow(COLUMN_BEACON_LINK_MOST)) && !src.isNull(src.getColumnIndexOrThrow(COLUMN_BEACON_LINK_LEAST)) ) {
			values.put(COLUMN_BEACON_LINK_MOST, src.getLong(src.getColumnIndexOrThrow(COLUMN_BEACON_LINK_MOST)));
			values.put(COLUMN_BEACON_LINK_LEAST, src.getLong(src.getColumnIndexOrThrow(COLUMN_BEACON_LINK_LEAST)));
		}

		return Pair.create(values, mac);
	}

	/**
	 * Merges sync databases into the file database: other[0] must hold inventories and other[1]
	 * beacons or null. All row copying happens in one transaction. After the commit, profiles are
	 * fetched if full profiles are in use, stale unsynced rows are purged and observers are
	 * notified with withRemove. Any exception reaches the caller wrapped by callDB.
	 */
	void mergeOnUpdate(@NonNull SQLiteDatabase[] other, boolean onErase, boolean withRemove) {
		callDB(db -> {
			if( other.length != 2 ) {
				throw new IllegalArgumentException("Two databases are expected, " + other.length + " provided.");
			}

			// Read once, so the logging and the profile fetch after the transaction agree even if
			// the setting changes meanwhile.
			final boolean withProfiles = InvCoreImpl.instance().useFullProfiles();
			final Set<UUID> profiles = new HashSet<>();
			final AtomicLong dbVersion = new AtomicLong(0);

			int removed = 0;
			int inserted = 0;
			int beacons = 0;

			db.beginTransaction();

			try {
				if( onErase ) {
					// With onErase every inventory row goes, including rows that carry unsynced
					// local edits, so the table ends up mirroring other[0].
					db.delete(TABLE_INVENTORIES, null, null);
				}

				try( Cursor cursor = other[0].query(TABLE_INVENTORIES, null, null, null, null, null, null) ) {
					if( cursor.moveToFirst() ) {
						do {
							final ContentValues values = fromInventory(cursor, profiles, dbVersion);
							// REPLACE on the UUID key overwrites a local row together with its
							// origin and altering, so a merged inventory always ends up marked as
							// synced.
							if (db.insertWithOnConflict(TABLE_INVENTORIES, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
								throw new SQLException("Merge inventories failed");
							}
							if (values.getAsLong(COLUMN_REMOVED) == 0) {
								inserted++;
							} else {
								removed++;
							}
						} while (cursor.moveToNext());
					}
				}

				if( other[1] != null ) {
					if( onErase ) {
						// The where clause "1" matches every row, so this empties the beacons
						// table.
						db.delete(TABLE_BEACONS, "1", null);
					}

					try (Cursor cursor = other[1].query(TABLE_BEACONS, null, null, null, null, null, null)) {
						if (cursor.moveToFirst()) {
							do {
								final Pair<ContentValues, String> oneBeacon = fromBeacon(cursor);
								long beaconId = -1;

								// Without erase, an existing beacon is matched by MAC ignoring
								// case and updated in place. After an erase the table is empty, so
								// the lookup is skipped and every beacon is inserted.
								if (!onErase) {
									try (Cursor dup = db.query(TABLE_BEACONS, new String[]{COLUMN_ID}, "UPPER(" + COLUMN_BEACON_MAC + ") = ?", new String[]{oneBeacon.second.toUpperCase(Locale.ENGLISH)}, null, null, null)) {
										if (dup.moveToFirst()) {
											beaconId = dup.getLong(dup.getColumnIndexOrThrow(COLUMN_ID));
										}
									}

									// The update must hit exactly one row; otherwise the exception
									// ends the transaction without setTransactionSuccessful, and
									// the whole merge rolls back.
									if (beaconId != -1 && db.update(TABLE_BEACONS, oneBeacon.first, COLUMN_ID + " = ?", new String[]{String.valueOf(beaconId)}) != 1) {
										throw new SQLException("Merge beacons failed (update)");
									}
								}

								if (beaconId == -1 && db.insert(TABLE_BEACONS, null, oneBeacon.first) == -1) {
									throw new SQLException("Merge beacons failed (insert)");
								}
								beacons++;
							} while (cursor.moveToNext());
						}
					}
				}

				// Marked successful before logging; endTransaction in the finally block then
				// commits, while an exception thrown earlier leaves the flag unset and rolls
				// everything back.
				db.setTransactionSuccessful();

				if( withProfiles ) {
					InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "mergeOnUpdate(new DB: " + dbVersion.get() + ") removed: " + removed + ", inserted: " + inserted + "; profiles: " + profiles.size() + "; beacons: " + beacons, null);
				} else {
					InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "mergeOnUpdate(new DB: " + dbVersion.get() + ") removed: " + removed + ", inserted: " + inserted + "; profiles: NOT USED; beacons: " + beacons, null);
				}
			} finally {
				db.endTransaction();
			}

			// Runs after the commit and makes one blocking request per profile. If a request
			// throws, the merged rows stay committed but the cleanup and observer notification
			// below are skipped.
			if( withProfiles ) {
				updateProfiles( profiles );
			}

			// Runs after every merge, so rows left unsynced for more than MODIFIED_TTL are dropped
			// even when no sync touched them.
			cleanUpDangledInventories( db );

			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "mergeOnUpdate() profiles updated", null);

			notifyObservers(db, withRemove);

			return null;
		});
	}

	/**
	 * Deletes rows whose altering value is nonzero and older than now minus MODIFIED_TTL. For
	 * example, at 10,000,000 ms the cutoff is 6,400,000, so a row marked 6,000,000 goes and one
	 * marked 7,000,000 stays. Failures are only logged, so a merge never fails because of this
	 * step.
	 */
	private void cleanUpDangledInventories(@NonNull SQLiteDatabase db) {
		try {
			final int killed = db.delete(TABLE_INVENTORIES, COLUMN_ALTERING + " <> 0 AND " + COLUMN_ALTERING + " < ?", new String[]{ String.valueOf(System.currentTimeMillis() - MODIFIED_TTL) });

			if( killed > 0 ) {
				InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "cleanUpDangledInventories(" + killed + ")", null);
			}
		} catch ( Throwable error ) {
			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "cleanUpDangledInventories() failed", error);
		}
	}

	/**
	 * Deletes every inventory row, and every beacon row when beacons are in use. Observers are
	 * notified, with `all` passed as withRemove, only if at least one row was removed.
	 */
	void erase(boolean all) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		callDB( db -> {
			int totalRemoved = db.delete( TABLE_INVENTORIES, "1", null );

			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "erase(INVENTORIES) removed: " + totalRemoved, null);

			if( InvCoreImpl.instance().useBeacons() ) {
				final int beacons = db.delete(TABLE_BEACONS, "1", null);

				InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "erase(BEACONS) removed: " + beacons, null);

				totalRemoved += beacons;
			}

			if( totalRemoved > 0 ) {
				notifyObservers(db, all);
			}

			return null;
		} );
	}

	/**
	 * Fetches each profile in turn with a soft TTL of 0 and a hard TTL of 30 days. The first
	 * failure throws and stops the loop. A response without profiles yields an empty object, whose
	 * missing "title" also makes getString throw.
	 */
	static void updateProfiles(@NonNull Set<UUID> profiles) throws Throwable {
		for( final UUID profile : profiles ) {
			final JSONObject json = oneProfile( profile, 0, TimeUnit.DAYS.toMillis(30) );

			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "updateProfiles(" + profile + ") success '" + json.getString("title") + "'", null);
		}
	}

	/**
	 * Same fetch with a soft TTL of one hour, so a cached copy can be returned without a new
	 * request for that long, subject to CacheTTL's rules.
	 */
	static JSONObject getProfile(UUID profile) throws Throwable {
		return oneProfile(profile, TimeUnit.HOURS.toMillis(1), TimeUnit.DAYS.toMillis(30));
	}

	/**
	 * Builds the profile request for one UUID, runs it through ApiProcessor with the cache policy
	 * from the TTLs, and takes the first entry of the response's "profiles" array, or an empty
	 * JSONObject if the array is empty. get() blocks the calling thread until the chain completes.
	 * Errors are logged in whenCompleteAsync and then thrown from get().
	 */
	private static JSONObject oneProfile(@NonNull UUID profile, final long softTtlMs, final long hardTtlMs) throws Throwable {
		final ApiRequest.Builder builder = InvCoreImpl.instance().hostApiCreator().preCreateApiRequest();
		builder.setUrlPath(InvCoreImpl.ApiCmd.FETCH_INV_PROFILES);
		builder.setUrlParameters("uuid=" + profile);

		return ApiProcessor.request( ChainableFuture.produceAsync(builder::create, ChainableFuture.de()) )
				.enqueueBackgroundWithCache(InvCoreImpl.instance().ctx(), new CacheTTL.InPlaceCacheUsage(softTtlMs, hardTtlMs, TimeUnit.MILLISECONDS, TimeUnit.MILLISECONDS))
				.thenApplyAsync( response -> {
					final JSONArray profiles = response.getJSONArray("profiles");

					if( profiles.length() > 0 ) {
						return profiles.getJSONObject(0);
					} else {
						return new JSONObject();
					}
				} )
				.whenCompleteAsync( (response, error) -> {
					if( error != null ) {
						InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "oneProfile(" + profile + ", SoftTTL: " + softTtlMs + ") failed", error);
					}
				} )
				.get();
	}

	/**
	 * Live inventories only; a removed row with the same UUID returns null.
	 */
	@Nullable
	Entity findInventoryByUuid(@NonNull UUID uuid) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		return callDB(db -> findInventoryByUuidDirect(db, uuid, false));
	}

	/**
	 * cs=true compares the title exactly; otherwise both sides are upper-cased. Removed rows are
	 * not filtered out here, and only the first matching row is returned.
	 */
	@Nullable
	Entity findInventoryByTitle(@NonNull String title,  boolean cs) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		return callDB(db -> {
			final String column = cs ? COLUMN_TITLE : ("UPPER(" + COLUMN_TITLE + ")");
			final String where = cs ? title : title.toUpperCase();

			try (Cursor cursor = db.query(TABLE_INVENTORIES, null, column + " = ?", new String[]{ where }, null, null, null) ) {

				if (!cursor.moveToFirst()) {
					return null;
				}

				return new Entity(cursor, InvCoreImpl.instance().useFullProfiles());
			}
		});
	}

	/**
	 * Follows the beacon's linked inventory UUID and returns the row even if it is removed. A
	 * beacon without a link gives null without touching the database.
	 */
	@Nullable
	Entity findInventoryByBeacon(@NonNull InvCore.OneBeacon beacon) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		if( beacon.inventory() == null ) {
			return null;
		}

		return callDB(db -> findInventoryByUuidDirect(db, beacon.inventory(), true));
	}

	/**
	 * anyState=false adds removed = 0, so only live rows match; checkConsistency and
	 * findInventoryByBeacon pass true to see removed rows as well.
	 */
	@Nullable
	private Entity findInventoryByUuidDirect(@NonNull SQLiteDatabase db, @NonNull UUID uuid, boolean anyState) throws Throwable {
		try( Cursor cursor = db.query(TABLE_INVENTORIES, null, anyState ? (COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?") : (COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ? AND " + COLUMN_REMOVED + " = 0"), new String[]{ String.valueOf(uuid.getMostSignificantBits()), String.valueOf(uuid.getLeastSignificantBits()) }, null, null, null) ) {
			if (!cursor.moveToFirst()) {
				return null;
			}

			return new Entity(cursor, InvCoreImpl.instance().useFullProfiles());
		}
	}

	@Nullable
	Entity findForNfc(@NonNull String nfc) {
		return findForAny(nfc, COLUMN_TAG_NFC);
	}

	@Nullable
	Entity findForBle(@NonNull String ble) {
		return findForAny(ble, COLUMN_TAG_BT);
	}

	/**
	 * Shared by the NFC and BLE lookups; the column name is one of the tag constants, and only
	 * live rows are searched.
	 */
	@Nullable
	private Entity findForAny(@NonNull String any, @NonNull String column) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		return callDB(db -> findForAnyDirect(db, any, column, false));
	}

	@Nullable
	private Entity findForAnyDirect(@NonNull SQLiteDatabase db, @NonNull String any, @NonNull String column, boolean anyState) throws Throwable {
		// Both sides are upper-cased, so "aa:bb" finds a stored "AA:bb". Only the first matching
		// row is returned.
		try( Cursor cursor = db.query(TABLE_INVENTORIES, null, anyState ? ("UPPER(" + column + ") = ?") : ("UPPER(" + column + ") = ? AND " + COLUMN_REMOVED + " = 0"), new String[]{ any.toUpperCase(Locale.ENGLISH) }, null, null, null) ) {

			if (!cursor.moveToFirst()) {
				return null;
			}

			return new Entity(cursor, InvCoreImpl.instance().useFullProfiles());
		}
	}

	/**
	 * Reports, for each given MAC, whether a beacon with that MAC (ignoring case) has valid_from
	 * at or after `since`. Each input starts as false under its own spelling, and each matching
	 * row adds true under the stored spelling. So input "aa:bb" with a stored "AA:BB" yields
	 * {"aa:bb"=false, "AA:BB"=true}. An empty input returns an empty map without a query.
	 */
	@NonNull
	Map<String, Boolean> areOwnBeacons(long since, @NonNull String... beacons) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		return callDB( db -> {
			final Map<String, Boolean> result = new HashMap<>();

			if( beacons.length > 0 ) {
				final Set<String> macs = new HashSet<>();

				for( String one : beacons ) {
					macs.add( one.toUpperCase(Locale.ENGLISH) );
					result.put(one, false);
				}

				// The MAC arguments come first and `since` last, matching the order of the IN
				// placeholders and the trailing "?".
				final List<String> args = new ArrayList<>(macs);
				args.add( String.valueOf( since ) );

				try (Cursor cursor = db.query(TABLE_BEACONS, new String[]{COLUMN_BEACON_MAC}, "UPPER(" + COLUMN_BEACON_MAC + ") IN (" + TextUtils.join(",", Collections.nCopies(macs.size(), "?")) + ") AND " + COLUMN_BEACON_VALID_FROM + " >= ?", args.toArray(new String[0]), null, null, null)) {
					if( cursor.moveToFirst() ) {
						do {
							result.put( cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BEACON_MAC)), true );
						} while( cursor.moveToNext() );
					}
				}
			}

			return Collections.unmodifiableMap( result );
		} );
	}

	/**
	 * Loads beacons whose MAC matches any given tag ignoring case, optionally annotated by
	 * checkConsistency. The map is keyed by each beacon's tag(), which holds the stored MAC
	 * spelling rather than the caller's.
	 */
	@NonNull
	Map<String, InvCore.OneBeacon> retrieveBeaconByBLE(boolean check, @NonNull String... beacons) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		return callDB(db -> {
			Set<InvCore.OneBeacon> one = new HashSet<>();

			if( beacons.length > 0 ) {
				final Set<String> macs = new HashSet<>();

				for( String tag : beacons ) {
					macs.add( tag.toUpperCase(Locale.ENGLISH) );
				}

				try( Cursor cursor = db.query(TABLE_BEACONS, null,  "UPPER(" + COLUMN_BEACON_MAC + ") IN (" + TextUtils.join(",", Collections.nCopies(macs.size(), "?")) + ")", macs.toArray(new String[0]), null, null, null) ) {
					if( cursor.moveToFirst() ) {
						do {
							final String mac = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BEACON_MAC));
							final InvCore.BeaconState state = InvCore.BeaconState.from( cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BEACON_STATE)) );
							final long since = cursor.getLong(cursor.getColumnIndexOrThrow( COLUMN_BEACON_VALID_FROM));
							final int ndxMost = cursor.getColumnIndexOrThrow(COLUMN_BEACON_LINK_MOST);
							final int ndxLeast = cursor.getColumnIndexOrThrow(COLUMN_BEACON_LINK_LEAST);

							UUID inventory = null;
							if( !cursor.isNull(ndxMost) && !cursor.isNull(ndxLeast) ) {
								inventory = new UUID( cursor.getLong(ndxMost), cursor.getLong(ndxLeast) );

								// An all-zero UUID in the link columns counts the same as no link.
								if( inventory.getMostSignificantBits() == 0 && inventory.getLeastSignificantBits() == 0 ) {
									inventory = null;
								}
							}

							one.add( new InvCore.OneBeacon(mac, state, since, inventory, InvCore.BeaconStateMisalignment.UNKNOWN)  );
						} while( cursor.moveToNext() );
					}
				}

				if( check ) {
					one = checkConsistency( db, one );
				}
			}

			final Map<String, InvCore.OneBeacon> result = new HashMap<>();
			for( InvCore.OneBeacon beacon : one ) {
				result.put(beacon.tag(), beacon);
			}

			return Collections.unmodifiableMap( result );
		});
	}

	/**
	 * Loads beacons whose state is in the `states` mask and whose valid_from is at or after
	 * `since`. An empty mask gives an empty set without a query; a mask with every state drops the
	 * state filter; since=0 drops the time filter. With two states and since=100 the clause
	 * becomes "(state = ? OR state = ?) AND valid_from >= ?" with arguments [raw1, raw2, "100"].
	 */
	@NonNull
	Set<InvCore.OneBeacon> retrieveBeaconsOf(long since, int states, boolean check) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		return callDB( db -> {
			Set<InvCore.OneBeacon> result = new HashSet<>();

			final InvCore.BeaconState[] match = InvCore.BeaconState.separate( states );

			if( match.length > 0 ) {
				final StringBuilder where = new StringBuilder();
				final List<String> args = new ArrayList<>();

				if( match.length < InvCore.BeaconState.values().length ) {
					for (InvCore.BeaconState state : match) {
						if (where.length() > 0) {
							where.append(" OR ");
						}

						where.append(COLUMN_BEACON_STATE).append(" = ?");
						args.add(String.valueOf(state.raw()));
					}
				}

				if( since != 0 ) {
					// The parentheses keep the OR group from binding to the AND; without them, "a
					// OR b AND c" would match state a at any time.
					if( where.length() > 0 ) {
						where.insert(0, '(').append(") AND ");
					}

					where.append(COLUMN_BEACON_VALID_FROM).append(" >= ?");
					args.add(String.valueOf(since));
				}

				// With neither filter, the selection and arguments are null and every beacon is
				// returned.
				try( Cursor cursor = db.query(TABLE_BEACONS, null, where.length() > 0 ? where.toString() : null, args.isEmpty() ? null : args.toArray(new String[0]), null, null, null) ) {
					if( cursor.moveToFirst() ) {
						do {
							final String mac = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BEACON_MAC));
							final InvCore.BeaconState state = InvCore.BeaconState.from( cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_BEACON_STATE)) );
							final long valid = cursor.getLong(cursor.getColumnIndexOrThrow( COLUMN_BEACON_VALID_FROM));
							final int ndxMost = cursor.getColumnIndexOrThrow(COLUMN_BEACON_LINK_MOST);
							final int ndxLeast = cursor.getColumnIndexOrThrow(COLUMN_BEACON_LINK_LEAST);

							UUID inventory = null;
							if( !cursor.isNull(ndxMost) && !cursor.isNull(ndxLeast) ) {
								inventory = new UUID( cursor.getLong(ndxMost), cursor.getLong(ndxLeast) );

								if( inventory.getMostSignificantBits() == 0 && inventory.getLeastSignificantBits() == 0 ) {
									inventory = null;
								}
							}

							result.add( new InvCore.OneBeacon(mac, state, valid, inventory, InvCore.BeaconStateMisalignment.UNKNOWN)  );
						} while( cursor.moveToNext() );
					}
				}

				if( check ) {
					result = checkConsistency( db, result );
				}
			}

			return result;
		});
	}

	/**
	 * Builds a new set in which each beacon carries a misalignment status; the input set is not
	 * changed. A linked beacon whose inventory is missing or removed becomes REMOTE_LINKED. An
	 * unlinked beacon whose MAC is the BLE tag of some inventory, removed or not, becomes
	 * LOCAL_LINKED and takes that inventory's UUID. Every other beacon is SYNCED.
	 */
	@NonNull
	private Set<InvCore.OneBeacon> checkConsistency(@NonNull SQLiteDatabase db, @NonNull Set<InvCore.OneBeacon> data) throws Throwable {
		final Set<InvCore.OneBeacon> result = new HashSet<>();

		for( InvCore.OneBeacon beacon : data ) {
			UUID uuid = beacon.inventory();
			InvCore.BeaconStateMisalignment status = InvCore.BeaconStateMisalignment.SYNCED;

			if( uuid != null ) {
				final Entity findUuid = findInventoryByUuidDirect( db, uuid, true );

				if( findUuid == null || findUuid.deletedAt() != 0 ) {
					status = InvCore.BeaconStateMisalignment.REMOTE_LINKED;
				}
			} else {
				final Entity findTag = findForAnyDirect( db, beacon.tag(), COLUMN_TAG_BT, true );
				if( findTag != null ) {
					uuid = findTag.uuid();
					status = InvCore.BeaconStateMisalignment.LOCAL_LINKED;
				}
			}

			result.add( new InvCore.OneBeacon(beacon.tag(), beacon.state(), beacon.validSince(), uuid, status) );
		}

		return result;
	}

	/**
	 * Used both for the file database and for in-memory sync copies; "if not exists" makes it
	 * harmless on an existing table.
	 */
	private static final String CREATE_INVENTORY = "create table if not exists " + TABLE_INVENTORIES + " (" + COLUMN_UUID_MOST + " integer, " + COLUMN_UUID_LEAST + " integer, " + COLUMN_TITLE + " text not null, " + COLUMN_TAG_NFC + " string not null, " + COLUMN_TAG_BT + " string not null, " + COLUMN_DB_VERSION + " integer not null, " + COLUMN_REMOVED + " integer not null, " + COLUMN_ITEM + " blob not null, " + COLUMN_ORIGIN + " blob, " + COLUMN_ALTERING + " integer not null, primary key (" + COLUMN_UUID_MOST + "," + COLUMN_UUID_LEAST + ") );";
	/**
	 * MAC carries no unique constraint, so duplicates are avoided only by the lookups in
	 * insertInMemBeacon and mergeOnUpdate.
	 */
	private static final String CREATE_BEACONS = "create table if not exists " + TABLE_BEACONS + " (" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_BEACON_MAC + " text not null, " + COLUMN_BEACON_STATE + " integer not null, " + COLUMN_BEACON_VALID_FROM + " integer not null, " + COLUMN_BEACON_LINK_MOST + " integer, " + COLUMN_BEACON_LINK_LEAST + " integer, " + COLUMN_BEACON_RAW_DATA + " text not null );";

	/**
	 * Creates an in-memory database with either the inventories or the beacons table, for loading
	 * sync data before mergeOnUpdate. From API 27 it opens through OpenParams with an error
	 * handler that only logs, and from API 33 with a MEMORY journal; older versions use
	 * SQLiteDatabase.create(null).
	 */
	static SQLiteDatabase createSyncDB(boolean inventory) {
		final SQLiteDatabase syncDB;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			final SQLiteDatabase.OpenParams.Builder builder = new SQLiteDatabase.OpenParams.Builder()
					.setOpenFlags(SQLiteDatabase.CREATE_IF_NECESSARY)
					.setErrorHandler(corruptedDb -> InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "LocalErrorHandler: error in DB", null));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				builder.setJournalMode("MEMORY");
			}

			syncDB = SQLiteDatabase.createInMemory(builder.build());
		} else {
			syncDB = SQLiteDatabase.create(null);
		}

		syncDB.execSQL( inventory ? CREATE_INVENTORY : CREATE_BEACONS );

		return syncDB;
	}

	/**
	 * Schema version stored with setVersion; createStorage migrates whenever the stored value
	 * differs from it.
	 */
	private static final int VERSION = 2;
	private static Storage gInstance = null;

	synchronized static Storage instance() {
		if( gInstance == null ) {
			gInstance = new Storage();
		}

		return gInstance;
	}

	/**
	 * Held by callDB around every database call, so database work from different threads runs one
	 * at a time.
	 */
	private final Object mLock = new Object();

	/**
	 * Opened lazily by createStorage on the first callDB and then reused.
	 */
	private SQLiteDatabase mStorage = null;

	private Storage() {
		// Singleton
	}

	/**
	 * Weak references let an observer drop out once nothing else holds it, so callers must keep
	 * the returned observer to keep getting updates. Cleared entries are removed on registration
	 * and during notification.
	 */
	private final Set<WeakReference<InventoryObserver<?>>> mObservers = Collections.synchronizedSet(new HashSet<>());

	<T> InventoryObserver<T> obtainAnyObserver(@NonNull String name, boolean details, @NonNull Supplier<Object, T> initial, @NonNull BiConsumer<T, Entity> inserter, @NonNull Supplier<T, T> end, @Nullable BiConsumer<T, Boolean> remote ) {
		// Registers an observer over all live inventories; `details` is passed to the observer.
		// Cleared references are purged before the new one is added, and the new observer first
		// receives data at the next notifyObservers.
		final InventoryObserver<T> observer = new InventoryObserver<>(name, details, initial, inserter, end, remote);

		synchronized( mObservers ) {
			final Iterator<WeakReference<InventoryObserver<?>>> iterObservers = mObservers.iterator();

			while (iterObservers.hasNext()) {
				if( iterObservers.next().get() == null ) {
					iterObservers.remove();
				}
			}

			mObservers.add( new WeakReference<>(observer ) );
		}

		return observer;
	}

	<T> InventoryObserver<T> obtainSingleObserver(@NonNull String name, @NonNull Supplier<Object, T> initial, @NonNull BiConsumer<T, Entity> inserter, @NonNull Supplier<T, T> end, @Nullable BiConsumer<T, Boolean> remote, @NonNull UUID... inventories) {
		// Like obtainAnyObserver, but the observer is built for the listed inventory UUIDs only.
		final InventoryObserver<T> observer = new InventoryObserver<>(name, initial, inserter, end, remote, inventories);

		synchronized( mObservers ) {
			final Iterator<WeakReference<InventoryObserver<?>>> iterObservers = mObservers.iterator();

			while (iterObservers.hasNext()) {
				if( iterObservers.next().get() == null ) {
					iterObservers.remove();
				}
			}

			mObservers.add( new WeakReference<>(observer ) );
		}

		return observer;
	}

	<T> void fetchContent( @NonNull InventoryObserver.Notificator<T> manualNotificator ) {
		// Runs one notificator at once with withRemove=false; it is not added to mObservers.
		callDB(db -> {
			directNotify(db, Set.of(manualNotificator), false);

			return null;
		});
	}

	/**
	 * For each notificator, queries live rows with its static and dynamic SQL fragments ANDed on,
	 * giving "removed = 0 AND (F) AND (D)", and inserts an Entity for each row. It then sorts and
	 * delivers. The fragments are embedded as raw SQL with no bound arguments, and a null fragment
	 * is left out.
	 */
	private void directNotify( @NonNull SQLiteDatabase db, @NonNull Set<InventoryObserver.Notificator<?>> notificators, boolean withRemove ) throws Throwable {
		for( InventoryObserver.Notificator<?> one : notificators ) {
			final String filter = one.select();
			final String dynamic = one.dynamicFilterSelect();

			final StringBuilder where = new StringBuilder(COLUMN_REMOVED + " = 0");
			if( filter != null ) {
				where.append(" AND (").append(filter).append(')');
			}

			if( dynamic != null ) {
				where.append(" AND (").append(dynamic).append(')');
			}

			try (
					final Cursor cursor = db.query(TABLE_INVENTORIES, null, where.toString(), null, null, null, null)
			) {
				if (cursor.moveToFirst()) {
					do {
						one.insert(new Entity(cursor, one.withProfileDesc()));
					} while (cursor.moveToNext());
				}
			}

			one.sort();
			one.delivery(withRemove);
		}

		if( !notificators.isEmpty() ) {
			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "directNotify(remote: " + withRemove + ") " + notificators.size() + " observer(s) notified", null);
		}
	}

	/**
	 * Collects a notificator from every live observer while holding the set's lock, then runs the
	 * queries after releasing it. The queries still run under callDB's lock, so the data stays
	 * unchanged during delivery. An observer whose startUpdate returns null is skipped this round.
	 */
	private void notifyObservers( @NonNull SQLiteDatabase db, boolean withRemove ) throws Throwable {
		final Set<InventoryObserver.Notificator<?>> toDelivery = new HashSet<>();

		synchronized( mObservers ) {
			final Iterator<WeakReference<InventoryObserver<?>>> iterObservers = mObservers.iterator();

			while( iterObservers.hasNext() ) {
				final WeakReference<InventoryObserver<?>> link = iterObservers.next();

				final InventoryObserver<?> strong = link.get();

				if( strong == null ) {
					iterObservers.remove();
				} else {
					final InventoryObserver.Notificator<?> observer = strong.startUpdate( null );
					if( observer != null ) {
						toDelivery.add(observer);
					}
				}
			}
		}

		directNotify( db, toDelivery, withRemove );
	}

	/**
	 * Hands each live inventory to the consumer while the cursor is open and callDB's lock is
	 * held, so the consumer must not call back into Storage from another thread and wait for it.
	 */
	void iterateOver(@NonNull Consumer<Entity> consumer) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		callDB( db -> {
			final boolean withProfiles = InvCoreImpl.instance().useFullProfiles();

			try (Cursor cursor = db.query(TABLE_INVENTORIES, null, COLUMN_REMOVED + " = 0", null, null, null, null)) {
				if (cursor.moveToFirst()) {
					do {
					consumer.consume( new Entity(cursor, withProfiles) );
					} while (cursor.moveToNext());
				}
			}

			return null;
		} );
	}

	/**
	 * Fills only the counters that are not null: live rows, live rows with a non-empty BLE tag,
	 * and live rows with a non-empty NFC tag.
	 */
	void getStatistics(AtomicLong totalInventories, AtomicLong bleLinkedInventories, AtomicLong nfcLinkedInventories) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		callDB( db -> {
			if( totalInventories != null ) {
				totalInventories.set( DatabaseUtils.queryNumEntries(db, TABLE_INVENTORIES, COLUMN_REMOVED + " = 0") );
			}

			if( bleLinkedInventories != null ) {
				bleLinkedInventories.set( DatabaseUtils.queryNumEntries(db, TABLE_INVENTORIES, COLUMN_REMOVED + " = 0 AND " + COLUMN_TAG_BT + " <> ''") );
			}

			if( nfcLinkedInventories != null ) {
				nfcLinkedInventories.set( DatabaseUtils.queryNumEntries(db, TABLE_INVENTORIES, COLUMN_REMOVED + " = 0 AND " + COLUMN_TAG_NFC + " <> ''") );
			}

			return null;
		});
	}

	/**
	 * Loads the given beacons by MAC ignoring case, keyed by the stored MAC spelling, each with
	 * its raw JSON and row id. It throws when no row matches at all; a partial match returns only
	 * the rows found.
	 */
	@NonNull
	private Map<String, Pair<JSONObject, Long>> getLocalBeacons(@NonNull SQLiteDatabase db, @NonNull String... beacons) throws Exception {
		final Set<String> localUpdates = new HashSet<>();

		for( String one : beacons ) {
			localUpdates.add( one.toUpperCase(Locale.ENGLISH) );
		}

		try( Cursor cursor = db.query(TABLE_BEACONS, null,  "UPPER(" + COLUMN_BEACON_MAC + ") IN (" + TextUtils.join(",", Collections.nCopies(localUpdates.size(), "?")) + ")", localUpdates.toArray(new String[0]), null, null, null) ) {
			if (!cursor.moveToFirst()) {
				throw new IllegalArgumentException("Beacon(s) was not found");
			}

			final Map<String, Pair<JSONObject, Long>> result = new HashMap<>();

			do {
				final String mac = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BEACON_MAC));
				final JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_BEACON_RAW_DATA)));
				final long id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));

				result.put( mac,  Pair.create(json, id) );
			} while (cursor.moveToNext());

			return result;
		}
	}

	/**
	 * Moves the beacon link of an inventory from oldBle to newBle inside the caller's transaction.
	 * The old beacon becomes DECOUPLED with its link cleared, and the new one becomes LINKED to
	 * uuid, with raw_data updated to match. It returns false without a query when both are blank
	 * or the two are equal ignoring case. Each update must change exactly one row, otherwise
	 * SQLException rolls back the caller's transaction.
	 */
	private boolean updateBeaconOnInventoryChanges(@NonNull SQLiteDatabase db, @NonNull UUID uuid, @Nullable String oldBle, @NonNull String newBle) throws Exception {
		if( (oldBle == null || oldBle.isBlank()) && newBle.isBlank() ) { // Nothing to do
			return false;
		}

		if( oldBle != null && (oldBle.compareToIgnoreCase( newBle ) == 0) ) {
			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "updateBeaconOnInventoryChanges(EXIT) same BLE: " + oldBle, null);

			return false;
		}

		final Map<String, Pair<JSONObject, Long>> beacons = oldBle == null ? getLocalBeacons(db, newBle) : getLocalBeacons(db, oldBle, newBle);
		final LongSparseArray<ContentValues> realUpdates = new LongSparseArray<>();

		if( oldBle != null ) {
			// The map is keyed by the stored MAC, so the tag must match the stored spelling
			// exactly, or requireNonNull throws.
			final Pair<JSONObject, Long> one = Objects.requireNonNull( beacons.get( oldBle ) );

			one.first.put("state", "unlinked");

			final ContentValues values = new ContentValues();
			values.put(COLUMN_BEACON_STATE, InvCore.BeaconState.DECOUPLED.raw());
			values.put(COLUMN_BEACON_RAW_DATA, one.first.toString());
			values.putNull(COLUMN_BEACON_LINK_MOST);
			values.putNull(COLUMN_BEACON_LINK_LEAST);

			realUpdates.put( one.second, values );

			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "updateBeaconOnInventoryChanges(UNLINK): " + oldBle, null);
		}

		// A blank newBle only unlinks, which is how deleteInventory and concatenateRemoveResult
		// release a beacon.
		if( !newBle.isBlank() ) {
			final Pair<JSONObject, Long> one = Objects.requireNonNull( beacons.get( newBle ) );

			one.first.put("state", "linked");
			one.first.put("uuid", uuid.toString());

			final ContentValues values = new ContentValues();
			values.put(COLUMN_BEACON_STATE, InvCore.BeaconState.LINKED.raw());
			values.put(COLUMN_BEACON_RAW_DATA, one.first.toString());
			values.put(COLUMN_BEACON_LINK_MOST, uuid.getMostSignificantBits());
			values.put(COLUMN_BEACON_LINK_LEAST, uuid.getLeastSignificantBits());

			realUpdates.put( one.second, values );

			InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "updateBeaconOnInventoryChanges(LINK): " + newBle, null);
		}

		// Keyed by row id, so the unlink and link become two separate updates; old and new can
		// never share an id, because equal MACs returned earlier.
		for( int inc = 0; inc < realUpdates.size(); inc++ ) {
			final long rowId = realUpdates.keyAt(inc);

			if( db.update(TABLE_BEACONS, realUpdates.valueAt(inc), COLUMN_ID + " = ?", new String[]{ String.valueOf(rowId) }) != 1 ) {
				throw new SQLException("Failed on (un)link of a beacon.");
			}
		}

		return realUpdates.size() > 0;
	}

	/**
	 * Inserts a locally created inventory marked as unsynced, links its beacon if one is given,
	 * and notifies observers. A null Optional means the field is not given. The title must not be
	 * blank. Everything runs in one transaction, so a failed beacon link also undoes the insert.
	 */
	@NonNull
	Entity createNewInventory(@NonNull UUID uuid, @NonNull String title, double latitude, double longitude, @Nullable Optional<String> nfcTag, @Nullable Optional<String> beaconTag, @Nullable Optional<String> uuidOfProfile) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

	return callDB( db -> {
		if( title.isBlank() ) {
			throw new IllegalArgumentException("The title is empty.");
		}

		final Entity created = new Entity(uuid, title, nfcTag != null && nfcTag.isPresent() ? nfcTag.get() : null, beaconTag != null ? beaconTag.orElse(null) : null, uuidOfProfile != null ? uuidOfProfile.orElse(null) : null, latitude, longitude);

			db.beginTransaction();

			try {
				// Rejects a synced row (altering 0, origin set) with the same UUID and the same
				// title ignoring case. Any other existing row with this UUID makes the
				// CONFLICT_NONE insert fail on the primary key, which ends in an exception and a
				// rollback as well.
				try( Cursor cursor = db.query(TABLE_INVENTORIES, new String[]{ COLUMN_ALTERING }, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ? AND " + COLUMN_ALTERING + " = 0 AND " + COLUMN_ORIGIN + " IS NOT NULL AND LOWER(" + COLUMN_TITLE + ") = ?", new String[]{ String.valueOf(uuid.getMostSignificantBits()), String.valueOf(uuid.getLeastSignificantBits()), title.toLowerCase() }, null, null, null) ) {
					if( cursor.moveToFirst() ) {
						throw new IllegalArgumentException("Inventory " + uuid + " already exists.");
					}
				}

				final ContentValues values = new ContentValues();
				values.put(COLUMN_ITEM, GzipUtils.compress( created.toJson(title, nfcTag, beaconTag, uuidOfProfile, latitude, longitude).toString().getBytes(StandardCharsets.UTF_8)));
				values.put(COLUMN_UUID_MOST, created.uuid().getMostSignificantBits());
				values.put(COLUMN_UUID_LEAST, created.uuid().getLeastSignificantBits());
				values.put(COLUMN_TITLE, created.title());
				values.put(COLUMN_TAG_NFC, created.nfc() == null ? "" : created.nfc());
				values.put(COLUMN_TAG_BT, created.ble() == null ? "" : created.ble());
				values.put(COLUMN_DB_VERSION, created.dbVersion());
				values.put(COLUMN_REMOVED, created.deletedAt());
				values.put(COLUMN_ALTERING, created.status().asDB());
				// An empty JSON object as origin means "nothing before this edit", so reverting
				// through concatenateRemoveResult with merge=null deletes the row.
				values.put(COLUMN_ORIGIN, GzipUtils.compress( new JSONObject().toString().getBytes(StandardCharsets.UTF_8) ));

				if (db.insertWithOnConflict(TABLE_INVENTORIES, null, values, SQLiteDatabase.CONFLICT_NONE) == -1) {
					throw new SQLException("Failed on insert a new inventory.");
				}

				updateBeaconOnInventoryChanges( db, uuid, null, beaconTag != null ? beaconTag.orElse("") : "" );

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			notifyObservers( db, false );

			return created;
		} );
	}

	/**
	 * Applies a local edit: a null argument leaves that field unchanged, and an empty Optional
	 * clears a tag to "". Removed inventories are rejected. If the entity is not SYNCED, editing
	 * any field it reports as modified is rejected. The row is marked MODIFIED, and its beacon
	 * link moves when newBle is given.
	 */
	void alternateInventory(@NonNull Entity entity, @Nullable String title, @Nullable Optional<String> newNfc, @Nullable Optional<String> newBle, @Nullable Optional<String> uuidOfProfile, double latitude, double longitude) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		callDB( db -> {
			if( entity.deletedAt() != 0 ) {
				throw new IllegalArgumentException("Deleted inventory");
			}

			if( entity.status() != InvCore.InventoryStatus.SYNCED ) {
				boolean altering = title != null && entity.isModified( InvCore.InventoryManagedFields.IMF_TITLE );
				altering = altering || (newNfc != null && entity.isModified( InvCore.InventoryManagedFields.IMF_NFC ));
				altering = altering || (newBle != null && entity.isModified( InvCore.InventoryManagedFields.IMF_BEACON ));

				if( altering ) {
					throw new IllegalStateException("This inventory or at least one field is read-only.");
				}
			}

			db.beginTransaction();

			try {
				// The item as it was before the first unsynced edit becomes ORIGIN, so
				// concatenateRemoveResult can restore it. An existing ORIGIN is kept.
				byte[] origin;
				// The lookup has no state filter, so a row that was edited earlier but not yet
				// synced is found again and keeps its first origin.
				try( Cursor cursor = db.query(TABLE_INVENTORIES, new String[]{ COLUMN_ITEM, COLUMN_ORIGIN }, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(entity.uuid().getMostSignificantBits()), String.valueOf(entity.uuid().getLeastSignificantBits()) }, null, null, null) ) {

					if (!cursor.moveToFirst()) {
						throw new IllegalArgumentException("Inventory " + entity + " not found");
					}

					final int ndxOrigin = cursor.getColumnIndexOrThrow(COLUMN_ORIGIN);
					origin = cursor.isNull(ndxOrigin) ? cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_ITEM)) : cursor.getBlob(ndxOrigin);
				}

				final ContentValues values = new ContentValues();

				if( title != null ) {
					values.put(COLUMN_TITLE, title);
				}

				if( newNfc != null ) {
					values.put(COLUMN_TAG_NFC, newNfc.orElse(""));
				}

				if( newBle != null ) {
					values.put(COLUMN_TAG_BT, newBle.orElse(""));
				}

				values.put(COLUMN_ITEM, GzipUtils.compress( entity.toJson(title, newNfc, newBle, uuidOfProfile, latitude, longitude).toString().getBytes(StandardCharsets.UTF_8)));
				values.put(COLUMN_ALTERING, InvCore.InventoryStatus.MODIFIED.asDB());
				values.put(COLUMN_ORIGIN, origin);

				// Exactly one row must change; otherwise the exception rolls back the whole edit,
				// including the beacon relink below.
				if (db.update(TABLE_INVENTORIES, values, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(entity.uuid().getMostSignificantBits()), String.valueOf( entity.uuid().getLeastSignificantBits()) }) != 1) {
					throw new SQLException("Failed on update of an existing inventory.");
				}

				if( newBle != null ) {
					updateBeaconOnInventoryChanges( db, entity.uuid(), entity.ble(), newBle.orElse("") );
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			notifyObservers(db, false);

			return null;
		} );
	}

	/**
	 * Soft-deletes a live inventory that has no pending local edit: it clears both tags, stores
	 * the current item as origin, writes a stripped item and unlinks the beacon. A row that is
	 * already removed or already altered makes the lookup fail with IllegalArgumentException.
	 */
	void deleteInventory(@NonNull Entity entity) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

	callDB( db -> {
		db.beginTransaction();

		try {
			byte[] origin;
			try (Cursor cursor = db.query(TABLE_INVENTORIES, new String[]{COLUMN_ITEM}, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ? AND " + COLUMN_REMOVED + " = 0 AND " + COLUMN_ALTERING + " = 0", new String[]{ String.valueOf(entity.uuid().getMostSignificantBits()), String.valueOf(entity.uuid().getLeastSignificantBits()) }, null, null, null)) {

				if (!cursor.moveToFirst()) {
					throw new IllegalArgumentException("Inventory " + entity + " is not found, already removed or was modified before");
				}

				origin = cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_ITEM));
			}

			final ContentValues values = new ContentValues();
			values.put(COLUMN_TAG_NFC, "" );
			values.put(COLUMN_TAG_BT, "");
			// altering and removed get the same value on purpose: concatenateRemoveResult
			// recognises its own delete by deleted != 0 && altering == deleted.
			final long selfMark = InvCore.InventoryStatus.MODIFIED.asDB();
			values.put(COLUMN_ALTERING, selfMark );
			values.put(COLUMN_REMOVED, selfMark );
			values.put(COLUMN_ORIGIN, origin );
			values.put(COLUMN_ITEM, GzipUtils.compress( entity.toJson(null, Optional.empty(), Optional.empty(), Optional.empty(), 0, 0).toString().getBytes(StandardCharsets.UTF_8)));

			if (db.update(TABLE_INVENTORIES, values, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(entity.uuid().getMostSignificantBits()), String.valueOf(entity.uuid().getLeastSignificantBits()) }) != 1) {
				throw new SQLException("Failed on remove of an existing inventory.");
			}

			updateBeaconOnInventoryChanges( db, entity.uuid(), entity.ble(), "" );

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		notifyObservers( db, false );

		return null;
	} );
	}

	/**
	 * Settles a row that has a pending local change and returns the UUID the row lives under
	 * afterwards. merge=null reverts the change from origin, deleting a locally created row. A
	 * merge for an own delete only marks the row synced and leaves it removed. Any other merge
	 * becomes the new origin, and when its "uuid" differs the row moves to that UUID. Observers
	 * are notified with withRemove=true only when something changed.
	 */
	@NonNull
	UUID concatenateRemoveResult(@NonNull UUID alter, @Nullable JSONObject merge) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		return callDB( db -> {
			boolean result = false;
			UUID retvalUUID = alter;

			db.beginTransaction();

			try {
				final ContentValues values = new ContentValues();

				String oldBle = null;
				byte[] origin;
				JSONObject current;
				long altering;
				long deleted;

				try (Cursor cursor = db.query(TABLE_INVENTORIES, null, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ? AND " + COLUMN_ALTERING + " <> 0 AND " + COLUMN_ORIGIN + " IS NOT NULL", new String[]{String.valueOf(alter.getMostSignificantBits()), String.valueOf(alter.getLeastSignificantBits())}, null, null, null)) {
					if (!cursor.moveToFirst()) {
						throw new IllegalArgumentException("Inventory " + alter + " not found or was not modified");
					}

					oldBle = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TAG_BT));
					// A blank stored tag becomes null, so updateBeaconOnInventoryChanges skips the
					// unlink for it.
					if (oldBle.isBlank()) {
						oldBle = null;
					}

					origin = cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_ORIGIN));
					altering = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ALTERING));
					deleted = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_REMOVED));

					current = new JSONObject(new String(GzipUtils.decompress(origin), StandardCharsets.UTF_8));
				}

				boolean removeEntity = false;
				// Whether the fields of the current JSON are written back (or the entity removed) afterwards
				boolean applyCurrent = false;
				String newBle = "";

				if (merge == null) {
					// Non-empty origin: the earlier item is restored, the row is marked synced,
					// and a removal that came from deleteInventory is undone; the beacon link then
					// moves back to origin's beaconMac. Empty origin, meaning a local create: the
					// row is deleted and its beacon unlinked.
					if( current.keys().hasNext() ) {
						newBle = current.isNull("beaconMac") ? "" : current.optString("beaconMac");
						values.put(COLUMN_ITEM, origin);
						values.put(COLUMN_ALTERING, InvCore.InventoryStatus.SYNCED.asDB());
						values.putNull(COLUMN_ORIGIN);
						if( deleted != 0 && altering == deleted ) {
							values.put(COLUMN_REMOVED, 0);
						}
					} else {
						removeEntity = true;
					}
					result = updateBeaconOnInventoryChanges( db, alter, oldBle, newBle );
					applyCurrent = true;
				} else if ( deleted != 0 && altering == deleted ) { // Own change forced a delete
					values.put(COLUMN_ALTERING, InvCore.InventoryStatus.SYNCED.asDB());
					values.putNull(COLUMN_ORIGIN);
					retvalUUID = alter;
					current = merge;
					result = db.update(TABLE_INVENTORIES, values, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(retvalUUID.getMostSignificantBits()), String.valueOf(retvalUUID.getLeastSignificantBits()) }) > 0;
				} else {
					final byte[] compressed = GzipUtils.compress(merge.toString().getBytes(StandardCharsets.UTF_8));
					values.put(COLUMN_ORIGIN, compressed);
					// The server can assign a different UUID. For example, temporary row A with
					// merge uuid B gives a new row B that holds merge's data, with version 0 and
					// still MODIFIED. Row A is deleted, its beacon is unlinked from A and linked
					// to B, and B is returned.
					retvalUUID = UUID.fromString(merge.getString("uuid"));

					if( !alter.equals( retvalUUID ) ) {
						values.put(COLUMN_UUID_MOST, retvalUUID.getMostSignificantBits());
						values.put(COLUMN_UUID_LEAST, retvalUUID.getLeastSignificantBits());
						values.put(COLUMN_ITEM, compressed);
						values.put(COLUMN_TITLE, merge.optString("title"));
						values.put(COLUMN_TAG_NFC, merge.isNull("nfcTag") ? "" : merge.optString("nfcTag"));
						newBle = merge.isNull("beaconMac") ? "" : merge.optString("beaconMac");
						values.put(COLUMN_TAG_BT, newBle);
						values.put(COLUMN_DB_VERSION, 0);
						values.put(COLUMN_REMOVED, 0);
						values.put(COLUMN_ALTERING, InvCore.InventoryStatus.MODIFIED.asDB());

						// The insert of B must run before the delete of A, because the row being
						// inserted is built from merge alone and nothing of A is needed
						// afterwards; any failure rolls both back.
						if (db.insertWithOnConflict(TABLE_INVENTORIES, null, values, SQLiteDatabase.CONFLICT_NONE) == -1) {
							throw new SQLException("Failed on insert a real new inventory.");
						}

						if (db.delete(TABLE_INVENTORIES, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(alter.getMostSignificantBits()), String.valueOf(alter.getLeastSignificantBits()) }) != 1) {
							throw new SQLException("Failed on delete of temporary inventory.");
						}

						updateBeaconOnInventoryChanges( db, alter, oldBle, "" );
						updateBeaconOnInventoryChanges( db, retvalUUID, null, newBle );

						result = true;
					} else {
						// Same UUID: the merge stays as origin and its title and tags are written
						// below, while altering and item stay as they are, so the row still counts
						// as desynchronized.
						current = merge;
						applyCurrent = true;
					}
				}

				// Applies title and tags from current (origin when reverting, merge when the UUID
				// matches), or deletes the row for a reverted local create.
				if( applyCurrent ) {
					if( removeEntity ) {
						if( db.delete(TABLE_INVENTORIES, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(alter.getMostSignificantBits()), String.valueOf(alter.getLeastSignificantBits()) }) > 0 ) {
							result = true;
						}
					} else {
						if (current.has("title")) {
							values.put(COLUMN_TITLE, current.getString("title"));
						}

						if (current.has("nfcTag")) {
							values.put(COLUMN_TAG_NFC, current.isNull("nfcTag") ? "" : current.optString("nfcTag"));
						}

						if (current.has("beaconMac")) {
							values.put(COLUMN_TAG_BT, current.isNull("beaconMac") ? "" : current.optString("beaconMac"));
						}

						// values already holds origin or the revert fields, so an update is issued
						// in both cases; result keeps true from earlier steps even when this
						// update changes nothing.
						if (values.size() > 0) {
							result = db.update(TABLE_INVENTORIES, values, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{String.valueOf(alter.getMostSignificantBits()), String.valueOf(alter.getLeastSignificantBits())}) > 0 || result;
						}
					}
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			if( result ) {
				notifyObservers(db, true);
			}

			return retvalUUID;
		} );
	}

	/**
	 * Counts rows that have a pending local change (altering nonzero or origin set); 0 means every
	 * row is synced.
	 */
	long hasDesynchronizedEntities() {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		 return callDB( db -> DatabaseUtils.queryNumEntries(db, TABLE_INVENTORIES, COLUMN_ALTERING + " <> 0 OR " + COLUMN_ORIGIN + " IS NOT NULL") );
	 }

	/**
	 * Replaces only the "profiles" array inside the stored item with the entity's current
	 * profiles, and keeps altering and origin. If no row has the entity's UUID, nothing is written
	 * and no observer is notified.
	 */
	void saveInventory(@NonNull Entity entity) {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		callDB( db -> {
			boolean result = false;

			db.beginTransaction();

			try {
				ContentValues values;
				JSONObject current;

				try( Cursor cursor = db.query(TABLE_INVENTORIES, new String[]{ COLUMN_ITEM }, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(entity.uuid().getMostSignificantBits()), String.valueOf(entity.uuid().getLeastSignificantBits()) }, null, null, null) ) {
					if( cursor.moveToFirst() ) {
						values = new ContentValues();
						current = new JSONObject(new String(GzipUtils.decompress(cursor.getBlob(cursor.getColumnIndexOrThrow(COLUMN_ITEM))), StandardCharsets.UTF_8));

						final JSONArray profileList = new JSONArray();
						for( Entity.Profile profile : entity.profiles() ) {
							profileList.put( profile.createCurrent() );
						}

						current.put( "profiles", profileList );

						values.put( COLUMN_ITEM, GzipUtils.compress( current.toString().getBytes(StandardCharsets.UTF_8) ) );
						result = db.update(TABLE_INVENTORIES, values, COLUMN_UUID_MOST + " = ? AND " + COLUMN_UUID_LEAST + " = ?", new String[]{ String.valueOf(entity.uuid().getMostSignificantBits()), String.valueOf(entity.uuid().getLeastSignificantBits()) }) > 0;
					}
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			if( result ) {
				notifyObservers(db, false);
			}

			return null;
		} );
	}

	/**
	 * Runs the supplier on the shared database under mLock, opening it first if needed. Every
	 * Throwable, including the IllegalArgumentException and IllegalStateException thrown by the
	 * callers' lambdas, is logged and then thrown again wrapped in RuntimeException.
	 */
	private <T> T callDB( Supplier<SQLiteDatabase, T> supplier ) {
		synchronized( mLock ) {
			try {
				return supplier.supply( createStorage() );
			} catch (Throwable fatal ) {
				InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "DB call failed", fatal);

				throw new RuntimeException(fatal);
			}
		}
	}

	/**
	 * Only the last folder level is created with mkdir, so the root data path must already exist.
	 */
	@NonNull
	private File getDBFile() throws Throwable {
		final File folder = new File( InvCoreImpl.instance().fs().getRootDataPath(), "inventory" );

		if( !folder.isDirectory() && !folder.mkdir() ) {
			throw new IOException("The inventory DB dir could not be created");
		}

		return new File(folder, "inventory.db");
	}

	@NonNull
	private SQLiteDatabase createStorage() throws Throwable {
		if( Looper.myLooper() != null ) {
			throw new IllegalStateException("Wrong thread context for calling this operation.");
		}

		if( mStorage == null ) {
			final File dbFile = getDBFile();

			// Creates an empty file first; if that fails, the error is reported as a permission
			// problem before SQLite is called.
			if( !dbFile.exists() && !dbFile.createNewFile() ) {
				throw new IOException("Permission denied");
			}

			mStorage = SQLiteDatabase.openOrCreateDatabase( dbFile, null );
			final int oldVersion = mStorage.getVersion();

			// A fresh file reads version 0 and gets both tables; a version-1 file gets the columns
			// added in updateTo(2). The new version is stored only after the migration returns.
			if( oldVersion != VERSION ) {
				updateOrCreate(oldVersion);

				mStorage.setVersion(VERSION);
			}
		}

		return mStorage;
	}

	private void updateOrCreate( int oldVersion ) {
		if( oldVersion == 0 ) { // Creation
			mStorage.execSQL(CREATE_INVENTORY);
			mStorage.execSQL(CREATE_BEACONS);
		} else { // Consider after-modifications
			// Steps one version at a time: from 1 it calls updateTo(2) and stops, since VERSION is
			// 2.
			while( oldVersion < VERSION ) {
				updateTo(++oldVersion);
			}
		}
	}

	/**
	 * Version 2 adds origin and altering. Existing rows get a null origin and altering 0 from the
	 * default, so they count as synced.
	 */
	private void updateTo( int toVersion ) {
		if( toVersion == 2 ) {
			mStorage.execSQL("ALTER TABLE " + TABLE_INVENTORIES + " ADD COLUMN " + COLUMN_ORIGIN + " BLOB");
			mStorage.execSQL("ALTER TABLE " + TABLE_INVENTORIES + " ADD COLUMN " + COLUMN_ALTERING + " INTEGER DEFAULT 0");
		}
	}

	/**
	 * Copies the database file byte for byte into the cache directory under a timestamped name and
	 * returns it. Running inside callDB keeps other database work from writing while the copy
	 * runs. An existing file with the same name is deleted first, and if that fails an IOException
	 * is thrown.
	 */
	public File createBackup( @NonNull Context ctx ) {
		return callDB( db -> {
			final SimpleDateFormat date = new SimpleDateFormat("yyyMMdd_HHmmss", Locale.GERMANY);
			final File backupData = new File( ctx.getApplicationContext().getCacheDir(), "inventory_" + date.format(System.currentTimeMillis()) + ".db");
			if( backupData.isFile() && !backupData.delete() ) {
				throw new IOException("Backup file could not be deleted");
			}

			try( FileInputStream src = new FileInputStream(getDBFile()) ) {
				try( FileOutputStream dst = new FileOutputStream(backupData, false) ) {
					final FileChannel source = src.getChannel();
					final FileChannel destination = dst.getChannel();
					destination.transferFrom(source, 0, source.size());
				}
			}

			return backupData;
		} );
	}
}
