/*
 * Persists tour data for the cross tour library in a private SQLite file and answers its storage
 * requests, plus some queries against the PNA and PNF content providers. Every database request
 * goes through callDB, which holds mLock, opens the file on first use (upgrading its schema and
 * reading the device IMEI), runs the request, and turns any failure into a fallback value or a
 * RuntimeException. Opening refuses threads that have a Looper, so requests must come from worker
 * threads without one. Most queries are scoped to the IMEI from extractImei, which
 * AlternateImeiSetter can redirect. Per-tour side data (a PNA counter and a pending-cancellation
 * block) lives as JSON in exdata, and per-element collapse flags live in collapses, while the
 * provider queries run outside callDB and its lock.
 */
package de.belmeza.yellowfleetapp.tours.callbacks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.history.Utils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.ActionsChamber;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;
import de.belmeza.yellowfleetapp.tours.model.TrailerCheckChamber;
import de.belmeza.yellowfleetapp.tours.ui.ElementTourPart;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes care to demands from Cross-Library regarding storage of tour-configurations and tours itself.
 */
public class TourStorage implements IStorage
  {
  /*//////////////
  // CONSTANTS //////////////////////////////////////////////////////////////////////////////////*/

  /** Logging-Tag */
  private static final String TAG = "CrossTour-Storage";

  /** Name of table where configurations are stored in */
  private static final String TABLE_DATA = "settings";
  /** Name of table where tours are stored in */
  private static final String TABLE_TOUR = "tours";
  /** Name of table where collapses are stored in */
  private static final String TABLE_COLLAPSE = "collapses";
  /** Name of table where extra data is stored in */
  private static final String TABLE_EXTRA_DATA = "exdata";

  // Columns of "settings"
  private static final String COLUMN_ID = "_id";
  /**
   * Insert time in milliseconds. A settings store refreshes it every time, but the tours table
   * sets it only when a row is first inserted.
   */
  private static final String COLUMN_TIME = "time";
  private static final String COLUMN_DATA = "data";
  private static final String COLUMN_IDENT = "ident"; // can be "configs" or "states"
  // Columns of tours
  private static final String COLUMN_IMEI = "imei";
  /**
   * Tour ID given by the caller. The schema makes it unique over the whole tours table,
   * independent of the IMEI, and the same value keys exdata rows and the parent tour of collapse
   * rows.
   */
  private static final String COLUMN_TOUR_ID = "tourid";
  private static final String COLUMN_TIME_TOUR = "timetour";
  private static final String COLUMN_TOUR = "tour";
  /**
   * Progress time and progress text are always written together by store, so a null progress time
   * means no progress was ever stored.
   */
  private static final String COLUMN_TIME_PROGRESS = "timeprogress";
  private static final String COLUMN_PROGRESS = "progress";
  /**
   * Holds the IStorage.Progress getValue() text. getTours(WhichTours) filters on it, and the
   * version 3 migration looks for the value to_be_deleted.
   */
  private static final String COLUMN_TOUR_STATE = "state";
  // Columns of collapses
  private static final String COLUMN_COLLAPSE_PARENT_T = "parent_tour";
  private static final String COLUMN_COLLAPSE_PARENT_D = "parent_dest";
  private static final String COLUMN_COLLAPSE_PORTAL_ID = "portal_id";
  /**
   * Stores CollapseState.mState, where 0 means collapsed and 1 means expanded. Any other value
   * reads back as UNKNOWN.
   */
  private static final String COLUMN_COLLAPSE_STATE = "collapse";
  //Columns of extra data
  private static final String COLUMN_EXTERNAL = "external";

  // The statements for creating the DB
  private static final String CREATE_DATA =
    "create table if not exists " + TABLE_DATA + " (" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_IMEI +
      " text not null, " + COLUMN_TIME +
      " integer not null, " + COLUMN_IDENT + " String not null, " + COLUMN_DATA + " String, unique(" + COLUMN_IDENT + ", " +
      COLUMN_IMEI + "));";
  private static final String CREATE_TOUR =
    "create table if not exists " + TABLE_TOUR + " (" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_IMEI +
      " text not null, " + COLUMN_TIME +
      " integer not null, " + COLUMN_TOUR_ID + " integer not null unique, " + COLUMN_TIME_TOUR +
      " integer not null, " + COLUMN_TOUR_STATE + " String not null, " + COLUMN_TOUR + " String not null, " + COLUMN_TIME_PROGRESS +
      " integer, " + COLUMN_PROGRESS + " String );";
  /**
   * This table has no unique constraint, so saveCollapseState looks up an existing row by portal,
   * parent destination, parent tour and IMEI before choosing between update and insert.
   */
  private static final String CREATE_COLLAPSES =
    "create table if not exists " + TABLE_COLLAPSE + " (" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_IMEI +
      " text not null, " + COLUMN_COLLAPSE_PORTAL_ID +
      " integer not null, " + COLUMN_COLLAPSE_PARENT_D + " integer not null, " + COLUMN_COLLAPSE_PARENT_T +
      " integer not null, " + COLUMN_COLLAPSE_STATE + " integer not null);";
  /**
   * Holds at most one exdata row per tour ID. The external column holds a JSON object that is read
   * and written through ExtraDataContent.
   */
  private static final String CREATE_EXTRA_DATA =
    "create table if not exists " + TABLE_EXTRA_DATA + " (" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_IMEI +
      " text not null, " + COLUMN_TOUR_ID + " integer not null unique, " + COLUMN_EXTERNAL + " String );";
  // Version of stored data in DB
  private static final int VERSION = 4;

  /**
   * Keys inside the exdata JSON. The pending key names a nested object holding counter (times
   * marked cancelled), cancelled (a flag) and origin (the JSON attached by extendCancelled).
   */
  private static final String EX_FIELD_PENDING_BLOCK = "pending";
  private static final String EX_FIELD_PENDING_COUNTER = "counter";
  private static final String EX_FIELD_PENDING_CANCELLED = "cancelled";
  private static final String EX_FIELD_PENDING_CONTENT = "origin";


  /*/////////
  // FIELDS ///////////////////////////////////////////////////////////////////////////////////*/

  /** Instance of storage handler/provider */
  private static TourStorage gInstance = null;

  /**
   * Guards mStorage and everything run through callDB, so database requests execute one at a time.
   */
  private final Object mLock = new Object();
  /**
   * Opened lazily by createStorage and set back to null by closeStorage; a non-null value means
   * the file is open.
   */
  private SQLiteDatabase mStorage = null;
  /**
   * Slot 0 is the IMEI in effect: the device IMEI set when the file opens, or an alternate
   * promoted by AlternateImeiSetter.close. Slot 1 holds the alternate while an AlternateImeiSetter
   * is open, and extractImei prefers slot 0.
   */
  private final String[] mImei = new String[] { null, null };


  /*///////////////////////////////////////
  // IMPLEMENTATION - Interface IStorage //////////////////////////////////////////////////////*/

  /**
   * Deletes all tours, tour and GUI-progresses, portal forms and so on. Configurations are kept
   * untouched.
   *
   */
  @Override
  public void deleteAll()
    {
    // Each table delete is limited to the current IMEI, and the settings table is left alone. With
    // canThrow false, an exception in any step skips the remaining steps and is only logged.
    callDB(() -> {
      final var imei = extractImei();
      mStorage.delete(TABLE_TOUR, imeiFilter(imei), null);
      mStorage.delete(TABLE_COLLAPSE, imeiFilter(imei), null);
      mStorage.delete(TABLE_EXTRA_DATA, imeiFilter(imei), null);
      // also the portal forms of all tours are dropped
      Utils.clearHistoryPfnTableByAllTours().get();

      // now all caches per tour-ID are cleared, too
      ActionsChamber.reset();
      TrailerCheckChamber.reset();
      return null;
    }, null, false);
    }


  /*///////////////////
  // HELPER - Static //////////////////////////////////////////////////////////////////////////*/

  //region [Delete tour and all scheduled data]

  private static String buildSourceList(final long tourId, final List<Long> portalIds)
    {
    // The HashSet merges duplicates between the portal IDs and the tour ID and gives no defined
    // order. Example: tourId 7 with portalIds [3, 3, 5] gives 3, 5 and 7 joined by commas in any
    // order, while tourId 0 with an empty list gives an empty string.
    final var tourPnfList = new HashSet<>(portalIds); // avoid duplicates
    // Zero is skipped, which lets removeDangledForms pass only its list.
    if(tourId != 0)
      tourPnfList.add(tourId);

    final var builder = new StringBuilder();
    for(final var pnfSrcId : tourPnfList)
      {
      if(builder.length() > 0) builder.append(',');
      builder.append(pnfSrcId);
      }

    return builder.toString();
    }

  //endregion

  /**
   * Maps the storage type of Cross to the ident used in the settings table
   *
   */
  private static String identFromCross(final StoreType which)
    {
    // A switch expression over an enum must cover every constant, so a new StoreType constant
    // stops compiling here until it gets an ident string.
    return switch(which)
      {
      case configs -> "configs";
      case tour_states -> "states";
      };
    }

  /**
   * Builds the filter on the given IMEI with the value escaped for SQL
   *
   */
  private static String imeiFilter(final String imei)
    {
    // String.valueOf turns a null IMEI into the text null, so with no IMEI set the filter matches
    // rows whose imei is literally that text. sqlEscapeString quotes the value, which lets it be
    // concatenated into the WHERE clause.
    return COLUMN_IMEI + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(imei));
    }


  /*////////////////////////////////////
  // HELPER - Singleton-Implementation ////////////////////////////////////////////////////////*/

  /**
   * Returns the singleton
   *
   */
  public static synchronized TourStorage instance()
    {
    // Creation happens lazily under the class lock. The constructor does no I/O; the file is only
    // opened by the first callDB.
    return gInstance == null ? (gInstance = new TourStorage()) : gInstance;
    }


  /*/////////////
  // PRIVATES /////////////////////////////////////////////////////////////////////////////////*/

  /**
   * Private constructor of the singleton
   *
   */
  private TourStorage()
    {
    }

  /**
   * Handling a possible existence of a forced IMEI.
   * In mode alternate IMEI the value is expected to be at index 1
   *
   */
  private String extractImei()
    {
    // Slot 0 wins whenever it is set, so an alternate in slot 1 only applies while slot 0 is null.
    // With both slots null the result is null.
    return mImei[0] != null ? mImei[0] : mImei[1];
    }

  /**
   * Deletes a tour and all its descendants
   * @param tourId Internal ID of tour
   *
   */
  @Override
  public void deleteTourAndProgressById(final long tourId, final List<Long> portalIds)
    {
    // Removes the tour row, its collapse rows and its exdata row for the current IMEI, then clears
    // the history portal forms for the tour ID plus the given portal IDs. With canThrow false, a
    // failing step stops the rest and is only logged.
    callDB(() -> {
      final var imei = extractImei();
      mStorage.delete(TABLE_TOUR, COLUMN_TOUR_ID + " = ? AND " + imeiFilter(imei),
                      new String[] { String.valueOf(tourId) });
      mStorage.delete(TABLE_COLLAPSE, COLUMN_COLLAPSE_PARENT_T + " = ? AND " + imeiFilter(imei),
                      new String[] { String.valueOf(tourId) });
      mStorage.delete(TABLE_EXTRA_DATA, COLUMN_TOUR_ID + " = ? AND " + imeiFilter(imei),
                      new String[] { String.valueOf(tourId) });

      Utils.clearHistoryPfnTableByPortalIds(buildSourceList(tourId, portalIds)).get();
      return null;
      }, null, false);
    }

  /**
   * Returns stored (tour-)data on demanded type.
   * If no data is stored, an empty object is returned.
   *
   */
  @Override
  public String getData(final StoreType which)
    {
    // Reads the single row for this ident and IMEI, a pair the table keeps unique. '{}' comes back
    // both when no row exists and when the call fails.
    return callDB(() -> {
      final var ident = identFromCross(which);
      try(
        final var cursor = mStorage.query(TABLE_DATA, null, COLUMN_IDENT + " = ? AND " +
          imeiFilter(extractImei()), new String[] { ident }, null, null, null))
        {
        return !cursor.moveToFirst() ? "{}" : new CrossSetting(cursor).payload();
        }
      }, "{}", false);
    }

  /**
   * Fetches from {@link PnaProvider} the portal IDs of all open PNAs 663.
   *
   */
  @Override
  public List<Long> getOpenIdsFromPna663()
    {
    // Runs on the content resolver outside callDB, so it neither takes mLock nor checks the
    // thread's Looper. The status bounds are exclusive: only states strictly between STATUS_ERROR
    // and STATUS_COMPLETE in DB form match.
    final var openIds = new HashSet<Long>();
      {
      try(
        final var csr = YellowFleetApp.getAppContext().getContentResolver().query(PnaProvider.URI, new String[] { "pna" },
                                                                                  "pna_number = 663 AND status > ? AND status < ?",
                                                                                  new String[] {
                                                                                    String.valueOf(MSG_STATE.STATUS_ERROR.toDB()),
                                                                                    String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()), }, null))
        {
        // A null cursor or an empty result leaves the set empty, and an empty list is returned.
        if(csr != null && csr.moveToFirst())
          do
            {
            // Each PNA text is parsed with ParsePNA and its portalId field read as a long. A
            // missing field, a bad number or a parser error aborts the whole call through the
            // catch below, wrapped in IllegalStateException.
            final var portalId = Long.parseLong(
              ParsePNA.execute(csr.getString(csr.getColumnIndexOrThrow("pna")), null).getString("portalId"));
            openIds.add(portalId);
            }
          while(csr.moveToNext());
        }
      catch(final Throwable error)
        { throw new IllegalStateException("getOpenIdsFromPna663() failed", error); }
      }

    // The set drops repeated portal IDs. The returned list is unmodifiable and its order is not
    // defined.
    return List.copyOf(openIds);
    }

  /**
   * Fetches from {@link PnfProvider} all source-IDs which are still running and
   * related to delivery in order to get information about tour- or shipment-IDs.
   *
   */
  @Override
  public List<Long> getSourceIdsFromOpenPnfs()
    {
    // Matches forms whose status equals STATUS_DO_NOT_SEND or lies strictly between STATUS_ERROR
    // and STATUS_COMPLETE, and whose source type is tour, destination or shipment. There is no
    // catch, so provider or cursor exceptions reach the caller.
    final var openTourIds = new HashSet<Long>();
      {
      try(final var csr = YellowFleetApp.getAppContext().getContentResolver()
        .query(PnfProvider.URI, new String[] { "sourceid" },
               "(status = ? OR (status > ? AND status < ?)) AND (sourcetype = ? OR sourcetype = ? OR sourcetype = ?)",
               new String[] {
                 String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), String.valueOf(MSG_STATE.STATUS_ERROR.toDB()),
                 String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB()), String.valueOf(FormSrcType.TOUR.toDB()),
                 String.valueOf(FormSrcType.DESTINATION.toDB()), String.valueOf(FormSrcType.SHIPMENT.toDB()), }, null))
        {
        if(csr != null && csr.moveToFirst())
          do
            openTourIds.add(csr.getLong(csr.getColumnIndexOrThrow("sourceid")));
          while(csr.moveToNext());
        }
      }

    // As above, duplicates are removed, and the list is unmodifiable with an undefined order.
    return List.copyOf(openTourIds);
    }

  /**
   * Removes all PNFs of type TOUR, DESTINATION, and SHIPMENT from content-provider which are not SEND and
   * whose source ID is listed in provided <code>List</code> <code>openIds</code>.
   *
   */
  @Override
  public void removeDangledForms(List<Long> openIds)
    {
    // Works in two steps. First the _id values of matching forms are collected into a comma list,
    // then one delete removes them by _id.
    final var pnfIdPurgeList = new StringBuilder();
      {
      // Passing 0 as the tour ID makes buildSourceList return only the given IDs, deduplicated.
      // They are numbers, so they go straight into the IN clause.
      final var pnfIdClosedList = buildSourceList(0, openIds);
      try(final var csr = YellowFleetApp.getAppContext().getContentResolver()
        .query(PnfProvider.URI, new String[] { "_id" },
               "status = ? AND (sourcetype = ? OR sourcetype = ? OR sourcetype = ?) AND sourceid IN (" + pnfIdClosedList + ")",
               new String[] {
                 String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), String.valueOf(FormSrcType.TOUR.toDB()),
                 String.valueOf(FormSrcType.DESTINATION.toDB()), String.valueOf(FormSrcType.SHIPMENT.toDB()), }, null))
        {
        // When no form matches, the purge list stays empty and the delete below is skipped.
        if(csr != null && csr.moveToFirst())
          do
            {
            if(pnfIdPurgeList.length() > 0) pnfIdPurgeList.append(',');
            pnfIdPurgeList.append(csr.getInt(csr.getColumnIndexOrThrow("_id")));
            }
          while(csr.moveToNext());
        }
      }

    // finally, make the db call to clear what we fetched
    if(pnfIdPurgeList.length() > 0)
      YellowFleetApp.getAppContext().getContentResolver()
        .delete(PnfProvider.URI, "_id IN (" + pnfIdPurgeList + ")", null);
    }

  /**
   * Returns the stored tour (represented by id of tour)
   * @param tourId Id of tour
   *
   */
  @Override
  public IStorage.ToursData getTour(final long tourId)
    {
    // Returns only the row matching this tour ID for the current IMEI, or the empty ToursData
    // fallback on failure.
    return callDB(() -> getTours(new String[] { Long.toString(tourId) }, COLUMN_TOUR_ID + " = ?"),
                  new IStorage.ToursData(Collections.emptyList(), Collections.emptyList()), false);
    }

  /**
   * Maps the requested group to the Progress states it covers, then reads the matching tours for
   * the current IMEI. Example: active yields five states, so the filter becomes state IN
   * (?,?,?,?,?) with their getValue() strings as arguments, while all applies no state filter. Any
   * error, including one thrown while building the filter, leaves the empty ToursData.
   */
  @Override
  public IStorage.ToursData getTours(final IStorage.WhichTours which)
    {
    // The AtomicReference is a mutable holder the lambdas can write to, and it also supplies the
    // empty fallback handed to callDB.
    final var holder = new java.util.concurrent.atomic.AtomicReference<>(new IStorage.ToursData(Collections.emptyList(), Collections.emptyList()));
    try
      {
      final var values = switch(which)
        {
        case active -> Optional.of(
          List.of(IStorage.Progress.created, IStorage.Progress.neu, IStorage.Progress.read, IStorage.Progress.custom,
                  IStorage.Progress.active));
        case neu -> Optional.of(List.of(IStorage.Progress.created, IStorage.Progress.neu));
        case completed -> Optional.of(List.of(IStorage.Progress.completed, IStorage.Progress.canceled, IStorage.Progress.final_state_sent));
        case all -> Optional.<List<IStorage.Progress>>empty();
        case completed_without_final -> Optional.of(List.of(IStorage.Progress.completed));
        };

      values.ifPresentOrElse(list -> {
        final var params = new String[list.size()];
        final var filter = new StringBuilder();

        // One placeholder per state keeps the state strings out of the SQL text; the separator is
        // added only from the second placeholder on.
        for(int idx = 0; idx < list.size(); idx++)
          {
          if(filter.length() > 0) filter.append(',');
          filter.append('?');
          params[idx] = list.get(idx).getValue();
          }

        // callDB runs inside the lambda, so the lock is held only for the query itself.
        holder.set(callDB(() -> getTours(params, COLUMN_TOUR_STATE + " IN (" + filter + ")"), holder.get(), false));
        }, () -> holder.set(callDB(() -> getTours(null, null), holder.get(), false)));
      }
    catch(final Throwable error)
      { }

    return holder.get();
    }

  /**
   * Upserts one tour row keyed by tour ID and the current IMEI. On update, a null tour or a null
   * data leaves its columns and time untouched, and with both null nothing happens. The state is
   * always written, so a null progress makes getValue() throw inside callDB, and the failure is
   * only logged. Example: store(5, null, p, active) on an existing row replaces progress, progress
   * time and state but keeps the tour text.
   */
  @Override
  public void store(final long tourId, final String tour, final String data, final IStorage.Progress progress)
    {
    if((tour == null) && (data == null)) return;
    callDB(() -> {
      final var time = System.currentTimeMillis();
      final var values = new ContentValues();
      if(tour != null)
        {
        values.put(COLUMN_TIME_TOUR, time);
        values.put(COLUMN_TOUR, tour);
        }
      if(data != null)
        {
        values.put(COLUMN_PROGRESS, data);
        values.put(COLUMN_TIME_PROGRESS, time);
        }
      values.put(COLUMN_TOUR_STATE, progress.getValue());

      try(
        final var cursor = mStorage.query(TABLE_TOUR, null, COLUMN_TOUR_ID + " = ? AND " + imeiFilter(extractImei()),
                                          new String[] { String.valueOf(tourId) }, null, null, null))
        {
        // An existing row is updated through its _id. Otherwise the new row also gets its insert
        // time, IMEI and tour ID, which an update never changes.
        if(cursor.moveToFirst())
          {
          final var tourData = new CrossTour(cursor);
          mStorage.update(TABLE_TOUR, values, COLUMN_ID + " = ?", new String[] { String.valueOf(tourData.id()) });
          }
        else
          {
          values.put(COLUMN_TIME, time);
          values.put(COLUMN_IMEI, extractImei());
          values.put(COLUMN_TOUR_ID, tourId);
          mStorage.insert(TABLE_TOUR, null, values);
          }
        }

      Logger.get().d(TAG, "store(" + tourId + ") successfully: " + (data == null ? "<NO PROGRESS>" : data));
      return null;
      }, null, false);
    }

  /**
   * Upserts the settings row for the ident of which under the current IMEI. The time is refreshed
   * on every store, while IMEI and ident are only set on insert.
   */
  @Override
  public void store(final String data, final IStorage.StoreType which)
    {
    callDB(() -> {
      final var values = new ContentValues();
      values.put(COLUMN_TIME, System.currentTimeMillis());
      values.put(COLUMN_DATA, data);

      final var ident = identFromCross(which);

      try(
        final var cursor = mStorage.query(TABLE_DATA, null, COLUMN_IDENT + " = ? AND " + imeiFilter(extractImei()),
                                          new String[] { ident }, null, null, null))
        {
        if(cursor.moveToFirst())
          {
          final var storageData = new CrossSetting(cursor);
          mStorage.update(TABLE_DATA, values, COLUMN_ID + " = ?", new String[] { String.valueOf(storageData.id()) });
          }
        else
          {
          values.put(COLUMN_IMEI, extractImei());
          values.put(COLUMN_IDENT, ident);
          mStorage.insert(TABLE_DATA, null, values);
          }
        }
      return null;
      }, null, false);
    }

  /**
   * Only the cross_tours level is created here with mkdir; its parent comes from the ORIGIN
   * storage path.
   */
  private File getDBFile() throws Exception
    {
    final var dir = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), "cross_tours");
    if(!dir.isDirectory() && !dir.mkdir())
      throw new IOException("The tours DB dir could not be created");

    return new File(dir, "tours.db");
    }

  /**
   * Uses the same folder as the live DB, so saveToBackup and restoreFromBackup only move files
   * within it.
   */
  private File getBackupDBFile() throws Exception
    {
    final var dir = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), "cross_tours");
    if(!dir.isDirectory() && !dir.mkdir())
      throw new IOException("The tours backup-DB dir could not be created");

    return new File(dir, "tours_backup.db");
    }

  /**
   * callDB calls this on every request, but it only does work while mStorage is null. Threads with
   * a Looper, such as the Android main thread, are rejected, so callers must use a worker thread
   * without one.
   */
  private void createStorage() throws Exception
    {
    if(Looper.myLooper() != null)
      throw new IllegalStateException("Wrong thread context for calling this operation.");

    if(mStorage == null)
      {
      final var file = getDBFile();
      if(!file.exists() && !file.createNewFile())
        throw new IOException("Permission denied");

      mStorage = SQLiteDatabase.openOrCreateDatabase(file, null);

      // A new file reports version 0, which updateOrCreate treats as a fresh create. setVersion
      // runs only after every step succeeded. A stored version above VERSION runs no steps and is
      // then set down to VERSION.
      final var curStorageVersion = mStorage.getVersion();
      if(curStorageVersion != TourStorage.VERSION)
        {
        this.updateOrCreate(curStorageVersion);
        mStorage.setVersion(TourStorage.VERSION);
        }

      // The device IMEI is read only at open time, and only when it is valid and differs from the
      // one excluded literal. Otherwise slot 0 stays null and extractImei falls back to slot 1.
      if(DeviceIdentification.get().isImeiValid() && !DeviceIdentification.get().getImei().equals("999999999999GGL"))
        mImei[0] = DeviceIdentification.get().getImei();
      }
    }


  /**
   * Version 0 means a new file, so all tables are created in their current shape and no steps run.
   * Otherwise each step above the stored version runs in order. From version 1 that is step 2,
   * then step 3, then step 4.
   */
  private void updateOrCreate(final int fromVersion) throws JSONException
    {
    if(fromVersion == 0)
      {
      mStorage.execSQL(CREATE_DATA);
      mStorage.execSQL(CREATE_TOUR);
      mStorage.execSQL(CREATE_COLLAPSES);
      mStorage.execSQL(CREATE_EXTRA_DATA);
      }
    else
      {
      // Example: fromVersion 2 runs updateTo(3) and then updateTo(4).
      int subVersion = fromVersion;
      while(++subVersion <= VERSION) updateTo(subVersion);
      }
    }


  /**
   * Step 2 adds the exdata table, step 3 moves cancelled tours into exdata, and step 4 rebuilds
   * settings; any other number does nothing.
   */
  private void updateTo(final int version) throws JSONException
    {
    switch(version)
      {
      case 2 ->
        {
        mStorage.execSQL(CREATE_EXTRA_DATA);
        }
      case 3 -> migrate4Cancellation();
      case 4 ->
        {
        // the settings are kept per ident and IMEI, so the table is rebuilt with that constraint
        mStorage.execSQL("alter table " + TABLE_DATA + " rename to " + TABLE_DATA + "_old;");
        mStorage.execSQL(CREATE_DATA);
        // select * copies columns by position, so the old table must have the same columns in the
        // same order. An ident and IMEI pair appearing twice breaks the new unique constraint and
        // aborts the step.
        mStorage.execSQL("insert into " + TABLE_DATA + " select * from " + TABLE_DATA + "_old;");
        mStorage.execSQL("drop table " + TABLE_DATA + "_old;");
        }
      }
    }

  /**
   * Moves tours in state to_be_deleted from the tours table into exdata, storing each tour's JSON
   * as the origin of a cancelled pending block for its tour ID and IMEI. Rows of every IMEI are
   * handled, not just the current one. A mismatched delete count or invalid tour JSON throws,
   * which aborts the upgrade.
   */
  private void migrate4Cancellation() throws JSONException
    {
    final var canceledTours = new HashSet<Pair<CrossTour,String>>();
      {
      try(
        final var cursor = mStorage.query(TABLE_TOUR, null, COLUMN_TOUR_STATE + " = 'to_be_deleted'", null, null, null, null))
        {
        if(cursor.moveToFirst())
          do
            canceledTours.add(Pair.create(new CrossTour(cursor), cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMEI))));
          while(cursor.moveToNext());
        }
      }

    if(!canceledTours.isEmpty())
      {
      // Groups the data as IMEI, then tour ID, then tour JSON, so exdata rows can be matched on
      // both keys.
      final var canceledPendingData = new HashMap<String, Map<Long, JSONObject>>();

      final var idSelector = new StringBuilder();
      for(final var item : canceledTours)
        {
        if(idSelector.length() > 0) idSelector.append(',');
        idSelector.append(item.first.id());

        if(!canceledPendingData.containsKey(item.second))
          canceledPendingData.put(item.second, new HashMap<>());

        canceledPendingData.get(item.second).put(item.first.tourId(), new JSONObject(item.first.tour()));
        }

      // delete the tours
      if(mStorage.delete(TABLE_TOUR, COLUMN_ID + " IN (" + idSelector + ")", null) != canceledTours.size())
        throw new SQLException("cannot delete all cancelled tours");

      // migrate tours to exdata-records
      final var pendingExData = new HashSet<Pair<ExtraDataContent,String>>();
        {
        try(
          final var cursor = mStorage.query(TABLE_EXTRA_DATA, null, null, null, null, null, null))
          {
          if(cursor.moveToFirst())
            do
              pendingExData.add(Pair.create(new ExtraDataContent(cursor), cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_IMEI))));
            while(cursor.moveToNext());
          }
        }

      // Each exdata row whose IMEI and tour ID match a cancelled tour is marked cancelled and gets
      // the tour JSON as origin. The map entry is removed, so only tours without an exdata row
      // remain afterwards.
      for(final var erd : pendingExData)
        {
        final var map = canceledPendingData.get(erd.second);
        if(map != null)
          {
          final var tourPendingData = map.remove(erd.first.tourId());
          if(tourPendingData != null)
            {
            // migrate
            final var migratingExData = new ExtraDataContent(erd.first.id(), erd.first.tourId(), erd.first.extras());
            migratingExData.setCancelled();
            migratingExData.extendCancelled(tourPendingData);

            final var values = new ContentValues();
            values.put(COLUMN_EXTERNAL, migratingExData.extras().toString());
            mStorage.update(TABLE_EXTRA_DATA, values, COLUMN_ID + " = ?", new String[] { String.valueOf(migratingExData.id()) });
            }
          }
        }

      // basically, all which are left in the pending data have no exdata-record yet
      // create one and set content accordingly
      for(final var pd : canceledPendingData.entrySet())
        {
        // Each remaining tour gets a new exdata row. The record's id of -1 is never written; the
        // row gets its _id from the insert.
        for(final var plt : pd.getValue().entrySet())
          {
          final var values = new ContentValues();
          values.put(COLUMN_IMEI, pd.getKey());

          final var exData = new ExtraDataContent(-1, plt.getKey(), new JSONObject());
          exData.setCancelled();
          exData.extendCancelled(plt.getValue());

          values.put(COLUMN_TOUR_ID, exData.tourId());
          values.put(COLUMN_EXTERNAL, exData.extras().toString());

          mStorage.insert(TABLE_EXTRA_DATA, null, values);
          }
        }
      }

    }

  /**
   * Clearing slot 0 makes the next open read the device IMEI again, while slot 1 is kept.
   */
  private void closeStorage()
    {
    if(mStorage != null)
      {
      mStorage.close();
      mStorage = null;
      }
    mImei[0] = null;
    }


  /**
   * Retrieves all tours by current IMEI and by given filter and arguments.
   */
  private IStorage.ToursData getTours(final String[] filter, final String filterExpression)
    {
    final var tours = new ArrayList<String>();
    final var tourProgress = new ArrayList<String>();
    // The filter expression, if any, is ANDed in front of the IMEI filter. With a null filter and
    // expression, all tours of the IMEI are returned.
    try(
      final var cursor = mStorage.query(TABLE_TOUR, null,
                                        (filterExpression == null ? "" : (filterExpression + " AND ")) +
                                          imeiFilter(extractImei()), filter, null, null, null))
      {
      if(cursor.moveToFirst())
        do
          {
          final var tour = new CrossTour(cursor);
          tours.add(tour.tour());
          // Only non-blank progress is collected, so the progress list can be shorter than the
          // tour list and its indices need not line up with it.
          if(tour.hasProgress())
            tourProgress.add(tour.progress());
          }
        while(cursor.moveToNext());
      }

    return new IStorage.ToursData(tours, tourProgress);
    }


  /**
   * Marks a tour which is not stored yet as cancelled in its extra data
   * @return true if the tour was not stored
   *
   */
  public boolean checkAndCreateCancelled(final long tourId)
    {
    // Returns true and marks the tour cancelled only when no tour row exists yet for this tour ID
    // and IMEI. An existing tour gives false, as does a failing call. The exdata row is created if
    // absent and updated otherwise, and each marking raises its pending counter by one.
    return callDB(() -> {
      if(DatabaseUtils.queryNumEntries(this.mStorage, TABLE_TOUR, COLUMN_TOUR_ID + " = ? AND " + imeiFilter(extractImei()),
                                       new String[] { String.valueOf(tourId) }) == 0L)
        {
        Logger.get().d(TAG, "checkAndCreateCancelled(" + tourId + ") was inserted as pending");
        final var imei = extractImei();

        ExtraDataContent exData = null;
        // fetch extra data if available yet
        try(
          final var cursor = this.mStorage.query(TABLE_EXTRA_DATA, null, COLUMN_TOUR_ID + " = ? AND " + imeiFilter(imei),
                                                 new String[] { String.valueOf(tourId) }, null, null, null))
          {
          if(cursor.moveToFirst())
            exData = new ExtraDataContent(cursor);
          }

        final var values = new ContentValues();
        // A fresh ExtraDataContent has id -1, which later selects insert instead of update; IMEI
        // and tour ID are only needed for that insert.
        if(exData == null)
          {
          values.put(COLUMN_IMEI, imei);
          values.put(COLUMN_TOUR_ID, tourId);
          exData = new ExtraDataContent();
          }

        exData.setCancelled();

        values.put(COLUMN_EXTERNAL, exData.extras().toString());
        if(exData.id() != -1)
          this.mStorage.update(TABLE_EXTRA_DATA, values, COLUMN_ID + " = ?", new String[] { String.valueOf(exData.id()) });
        else
          this.mStorage.insert(TABLE_EXTRA_DATA, null, values);
        return true;
        }
      return false;
      }, false, false);
    }

  /**
   * Attaches origin to the pending block of the tour's exdata row, but only when that row exists
   * and is already marked cancelled, and then returns true. An absent row, a row not marked
   * cancelled, or a failing call gives false and writes nothing.
   */
  public boolean resolveCancelled(final long tourId, final JSONObject origin)
    {
    return callDB(() -> {
      final var imei = extractImei();
      try(
        final var cursor = this.mStorage.query(TABLE_EXTRA_DATA, null, COLUMN_TOUR_ID + " = ? AND " + imeiFilter(imei),
                                               new String[] { String.valueOf(tourId) }, null, null, null))
        {
        if(cursor.moveToFirst())
          {
          final var exData = new ExtraDataContent(cursor);
          if(exData.isCancelled())
            {
            exData.extendCancelled(origin);
            final var values = new ContentValues();
            values.put(COLUMN_EXTERNAL, exData.extras().toString());
            this.mStorage.update(TABLE_EXTRA_DATA, values, COLUMN_ID + " = ?", new String[] { String.valueOf(exData.id()) });
            return true;
            }
          }
        }
      return false;
      }, false, false);
    }


  /**
   * Checks whether the given PNA counter is not newer than the stored one. Otherwise the given
   * counter is stored.
   * @return true if the sequence is wrong
   *
   */
  public boolean checkWrongSequence(final long tourId, final long pnaCounter)
    {
    // With no exdata row the sequence counts as right, and a row is inserted with this counter. A
    // failing call also returns false.
    return callDB(() -> {
      boolean wrongSequence = false;
      final var imei = extractImei();

      ExtraDataContent exData = null;
      // fetch extra data if available
      try(
        final var cursor = this.mStorage.query(TABLE_EXTRA_DATA, null, COLUMN_TOUR_ID + " = ? AND " + imeiFilter(imei),
                                               new String[] { String.valueOf(tourId) }, null, null, null))
        {
        if(cursor.moveToFirst())
          {
          exData = new ExtraDataContent(cursor);
          // A stored 0 (also used when none is stored) flags only a new 0 as wrong. Otherwise a
          // new counter is wrong when it lies within 1000000 of the stored one and is not greater
          // under unsigned comparison. Example: stored 10 rejects 10 or 9 and accepts 11, while
          // stored 2000000 accepts 5 because they differ by at least 1000000.
          wrongSequence = (exData.getPnaCounter() == 0) || (Math.abs(pnaCounter - exData.getPnaCounter()) < 1000000);
          wrongSequence = wrongSequence && (Long.compareUnsigned(pnaCounter, exData.getPnaCounter()) <= 0);
          }
        }

      // An accepted counter replaces the stored one, by update when the row exists and by insert
      // otherwise.
      if(!wrongSequence)
        {
        final var values = new ContentValues();
        if(exData == null)
          {
          values.put(COLUMN_IMEI, imei);
          values.put(COLUMN_TOUR_ID, tourId);
          exData = new ExtraDataContent();
          }

        exData.setPnaCounter(pnaCounter);

        values.put(COLUMN_EXTERNAL, exData.extras().toString());
        if(exData.id() != -1)
          this.mStorage.update(TABLE_EXTRA_DATA, values, COLUMN_ID + " = ?", new String[] { String.valueOf(exData.id()) });
        else
          this.mStorage.insert(TABLE_EXTRA_DATA, null, values);
        }
      return wrongSequence;
      }, false, false);
    }


  /**
   * Retrieves states of collapse for all portals related to the given tour
   * @param parentTourId Identifier of tour
   *
   */
  public Map<IGui.ElementLevel, Map<Long, Boolean>> fetchCollapseStates(final long parentTourId)
    {
    // Tour ID 0 returns an empty map without touching the DB. Otherwise the tour's rows are
    // grouped by level: parent destination 0 means destination level, anything else means shipment
    // level, and each level maps portal ID to true for collapsed.
    return parentTourId == 0 ? new HashMap<>() :
           callDB(() -> {
             final var states = new HashMap<IGui.ElementLevel, Map<Long, Boolean>>();
             try(
               final var cursor = mStorage.query(TABLE_COLLAPSE, null,
                                                 COLUMN_COLLAPSE_PARENT_T + " = ? AND " + imeiFilter(extractImei()),
                                                 new String[] { String.valueOf(parentTourId) }, null, null, null))
               {
               if(cursor.moveToFirst())
                 do
                   {
                   final var collapse = new Collapses(cursor);

                   // In a do-while, continue jumps to the moveToNext() condition, so skipped rows
                   // still advance the cursor.
                   if(collapse.collapse() == CollapseState.UNKNOWN)
                     continue; // The state is NOT interesting

                   final var level = collapse.parentDestination() == 0 ? IGui.ElementLevel.destination : IGui.ElementLevel.shipment;

                   var map = states.get(level);
                   if(map == null)
                     {
                     map = new HashMap<>();
                     states.put(level, map);
                     }
                   map.put(collapse.portalId(), collapse.collapse() == CollapseState.COLLAPSED);
                   }
                 while(cursor.moveToNext());
               }
             return states;
             }, new HashMap<>(), false);
    }


  /**
   * Saves the current collapse state
   * @param element Related UI-element
   * @param isCollapsed Saves as collapsed
   *
   */
  public void saveCollapseState(final ElementTourPart element, final boolean isCollapsed)
    {
    // Only destination and shipment elements get a stored state, matching the two levels
    // fetchCollapseStates returns.
    if(element.level() != IGui.ElementLevel.destination && element.level() != IGui.ElementLevel.shipment)
      return;

    // The write runs asynchronously through ChainableFuture and this method returns nothing, so
    // callers cannot tell when or whether it finished. Failures are only logged.
    ChainableFuture.runAsync(() -> callDB(() -> {
      var id = -1;
      try(
        final var cursor = mStorage.query(TABLE_COLLAPSE, null,
                                          COLUMN_COLLAPSE_PORTAL_ID + "= ? AND " + COLUMN_COLLAPSE_PARENT_D + "= ? AND " +
                                            COLUMN_COLLAPSE_PARENT_T + " = ? AND " + imeiFilter(extractImei()),
                                          new String[] { String.valueOf(element.portalId()), String.valueOf(element.parentDestinationID()),
                                                         String.valueOf(
                                                           element.parentTourID()) }, null, null, null))
        {
        if(cursor.moveToFirst())
          id = new Collapses(cursor).id();
        }

      final var values = new ContentValues();
      values.put(COLUMN_COLLAPSE_STATE, (isCollapsed ? CollapseState.COLLAPSED : CollapseState.EXPANDED).mState);

      // An id of -1 means no matching row was found, since SQLite autoincrement ids are positive.
      if(id == -1)
        {
        values.put(COLUMN_IMEI, extractImei());
        values.put(COLUMN_COLLAPSE_PORTAL_ID, element.portalId());
        values.put(COLUMN_COLLAPSE_PARENT_D, element.parentDestinationID());
        values.put(COLUMN_COLLAPSE_PARENT_T, element.parentTourID());

        mStorage.insert(TABLE_COLLAPSE, null, values);
        }
      else
        mStorage.update(TABLE_COLLAPSE, values,
                        COLUMN_ID + " = ?",
                        new String[] { String.valueOf(id) });

      return null;
      }, null, false));
    }


  /**
   * Resets collapse state of elements related to given tour
   *
   */
  public ChainableFuture<Boolean> resetCollapseState(final long tour)
    {
    // Deletes the tour's collapse rows for the current IMEI asynchronously. The future yields true
    // when at least one row was removed, and false when none matched or the call failed.
    return ChainableFuture.produceAsync(() -> callDB(
      () -> mStorage.delete(TABLE_COLLAPSE, COLUMN_COLLAPSE_PARENT_T + " = ? AND " + imeiFilter(extractImei()),
                            new String[] { String.valueOf(tour) }) > 0, false, false));
    }


  /**
   * Call to DB will become fallback if any exception occurs
   *
   */
  private <T> T callDB(final Producer<T> function, final T alternative, final boolean canThrow)
    {
    // The lock covers opening as well as the request, so no two requests use mStorage at once, and
    // closeStorage inside one request cannot interleave with another.
    synchronized(mLock)
      {
      try
        {
        createStorage();
        return function.make();
        }
      catch(final Throwable t)
        {
        Logger.get().e(TAG, "DB call failed", t);
        // Throwable is caught, including Errors. Both paths log first; with canThrow the cause is
        // wrapped in a RuntimeException, otherwise the fallback is returned.
        if(canThrow) throw new RuntimeException(t);
        return alternative;
        }
      }
    }

  /**
   * Deletes the states row for every IMEI, since the filter has no IMEI part; failures are thrown
   * as RuntimeException.
   */
  public void removeConfigurations()
    {
    callDB(() -> {
      final var ident = identFromCross(IStorage.StoreType.tour_states);
      mStorage.delete(TABLE_DATA, COLUMN_IDENT + " = ?", new String[] { ident });
      return null;
      }, null, true);
    }

  /**
   * Deletes the configs row for every IMEI, since the filter has no IMEI part; failures are thrown
   * as RuntimeException.
   */
  public void removeSettings()
    {
    callDB(() -> {
      final var ident = identFromCross(IStorage.StoreType.configs);
      mStorage.delete(TABLE_DATA, COLUMN_IDENT + " = ?", new String[] { ident });
      return null;
      }, null, true);
    }

  /**
   * Moves the live DB aside: the file is closed, any older backup removed, the DB copied to the
   * backup file and the original deleted. The next callDB finds no file, creates an empty one at
   * version 0 and builds all tables. If the copy throws, the original stays in place and the error
   * surfaces as RuntimeException.
   */
  public void saveToBackup()
    {
    callDB(() -> {
      closeStorage();

      final var backupDB = getBackupDBFile();
      if(backupDB.isFile() && !backupDB.delete())
        throw new IOException("Old backup file could not be deleted");

      StorageUtils.copy(getDBFile(), backupDB);
      final var origDB = getDBFile();

      if(origDB.isFile() && !origDB.delete())
        throw new IOException("DB file could not be deleted");

      return null;
      }, null, true);
    }

  /**
   * Puts the backup back: the live file is closed and deleted, then the backup, if present, is
   * copied over and deleted. Without a backup, the next request starts with a fresh empty DB.
   */
  public void restoreFromBackup()
    {
    callDB(() -> {
      closeStorage();
      final var origDB = getDBFile();
      if(origDB.isFile() && !origDB.delete())
        throw new IOException("DB file could not be deleted");

      final var backupDB = getBackupDBFile();
      if(backupDB.isFile())
        {
        StorageUtils.copy(backupDB, origDB);
        backupDB.delete();
        }
      return null;
      }, null, true);
    }

  /**
   * Copies the live DB file into the app cache directory under a time-stamped name and returns the
   * file through a future run on the AG.common queue. The copy happens inside callDB, so no other
   * request writes during it, and failures are thrown as RuntimeException inside the task.
   */
  public ChainableFuture<File> createBackup()
    {
    return ChainableFuture.produceAsync(() -> callDB(() -> {
      final var fn = "tours_" + new SimpleDateFormat("yyyMMdd_HHmmss", Locale.GERMANY).format(System.currentTimeMillis()) + ".db";
      final var tmpFile = new File(YellowFleetApp.getAppContext().getCacheDir(), fn);
      if(tmpFile.isFile() && !tmpFile.delete())
        throw new IOException("Backup file could not be deleted");

      StorageUtils.copy(getDBFile(), tmpFile);
      return tmpFile;
      }, null, true), QueuedExecutor.Pool.instance().byName("AG.common"));
    }


  /**
   * Contains data of a single row
   *
   */
  private record CrossSetting(int id, long insertTime, String ident, String payload)
    {
    /**
     * Initializes the object
     *
     */
    private CrossSetting(final Cursor current)
      {
      this(current.getInt(current.getColumnIndexOrThrow(COLUMN_ID)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_TIME)),
           current.getString(current.getColumnIndexOrThrow(COLUMN_IDENT)),
           current.getString(current.getColumnIndexOrThrow(COLUMN_DATA)));
      }
    }

  /**
   * Switches the IMEI for all IMEI-filtered requests, for use with try-with-resources. The
   * constructor empties slot 0 so extractImei returns the alternate. close promotes the alternate
   * to slot 0 and clears slot 1, so the alternate stays in effect until closeStorage clears slot
   * 0. If the file is first opened inside the scope, opening fills slot 0 with a valid device
   * IMEI, which then takes precedence.
   */
  public static class AlternateImeiSetter implements Closeable
    {
    //region [Constructor]

    public AlternateImeiSetter(final String imei)
      {
      final var storage = TourStorage.instance();
      storage.mImei[0] = null; // clear the device IMEI
      storage.mImei[1] = imei; // grab the replacement IMEI
      }

    //endregion

    @Override
    public void close() throws IOException
      {
      final var storage = TourStorage.instance();
      storage.mImei[0] = storage.mImei[1];  // override the (current) DB-IMEI
      storage.mImei[1] = null;              // invalidate the alternative IMEI
      }
    }

  /**
   * Contains data of a single row
   */
  private record CrossTour(int id, long insertTime, long tourId, long updateTimeTour, String tour, long updateTimeProgress,
                           String state, String progress)
    {
    /**
     * Initializes the object
     */
    private CrossTour(final Cursor current)
      {
      // A null progress time reads as 0 and a null progress as null; the other columns read here
      // are declared not null.
      this(current.getInt(current.getColumnIndexOrThrow(COLUMN_ID)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_TIME)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_TOUR_ID)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_TIME_TOUR)),
           current.getString(current.getColumnIndexOrThrow(COLUMN_TOUR)),
           current.isNull(current.getColumnIndexOrThrow(COLUMN_TIME_PROGRESS)) ? 0L :
           current.getLong(current.getColumnIndexOrThrow(COLUMN_TIME_PROGRESS)), current.getString(current.getColumnIndexOrThrow(COLUMN_TOUR_STATE)),
           // There can be tours without progress
           (current.isNull(current.getColumnIndexOrThrow(COLUMN_PROGRESS)) ? null : current.getString(current.getColumnIndexOrThrow(COLUMN_PROGRESS))));
      }


    /**
     * Blank text counts as no progress, so such tours add nothing to the progress list in
     * getTours.
     */
    private boolean hasProgress()
      {
      return (this.progress != null) && !this.progress.isBlank();
      }
    }

  /**
   * Contains collapse data of a single row
   */
  private record Collapses(int id, long portalId, long parentDestination, long parentTour, CollapseState collapse)
    {
    /**
     * Initializes the object
     */
    private Collapses(final Cursor current)
      {
      this(current.getInt(current.getColumnIndexOrThrow(COLUMN_ID)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_COLLAPSE_PORTAL_ID)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_COLLAPSE_PARENT_D)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_COLLAPSE_PARENT_T)),
           CollapseState.from(current.getInt(current.getColumnIndexOrThrow(COLUMN_COLLAPSE_STATE))));
      }

    // Equality is given by the related element only
    @Override
    public boolean equals(final Object o)
      {
      // Equality ignores _id and the collapse state, so two rows for the same portal, destination
      // and tour compare equal.
      if(o instanceof Collapses)
        {
        final var other = (Collapses) o;
        return portalId == other.portalId && parentDestination == other.parentDestination && parentTour == other.parentTour;
        }
      return false;
      }
    }

  /**
   * The constants mirror the integers in the collapse column. UNKNOWN only results from reading
   * and is never written by saveCollapseState.
   */
  private enum CollapseState
    {
    UNKNOWN(-1),
    COLLAPSED(0),
    EXPANDED(1);

    private final int mState;

    CollapseState(final int state)
      {
      mState = state;
      }

    /**
     * Searches the three constants in turn; any unmatched integer gives UNKNOWN, which
     * fetchCollapseStates skips.
     */
    private static CollapseState from(final int state)
      {
      for(final var value : values())
        if(value.mState == state)
          return value;
      return UNKNOWN;
      }
    }

  /**
   * Wraps one exdata row. An id of -1 marks a record not yet inserted, and extras is the parsed
   * external JSON, which the setters change in place before it is written back as text.
   */
  private record ExtraDataContent(int id, long tourId, JSONObject extras)
    {
    //#region [Constructors]

    private ExtraDataContent()
      {
      this(-1, 0, new JSONObject());
      }

    /**
     * A NULL external column gives an empty object. Text that is not a JSON object throws
     * JSONException, which callDB turns into its fallback.
     */
    private ExtraDataContent(final Cursor current) throws JSONException
      {
      this(current.getInt(current.getColumnIndexOrThrow(COLUMN_ID)),
           current.getLong(current.getColumnIndexOrThrow(COLUMN_TOUR_ID)),
           // There can be also a NULL
           current.isNull(current.getColumnIndexOrThrow(COLUMN_EXTERNAL))
           ? new JSONObject()
           : new JSONObject(current.getString(current.getColumnIndexOrThrow(COLUMN_EXTERNAL))));
      }

    //#endregion

    //#region [Api]

    private long getPnaCounter()
      {
      // optLong returns 0 when the key is absent, which checkWrongSequence treats like a stored 0.
      return extras.optLong("pna_counter");
      }

    private void setPnaCounter(final long pnaCounter) throws JSONException
      {
      extras.put("pna_counter", pnaCounter);
      }

    private boolean isCancelled()
      {
      final var pending = extras.optJSONObject(EX_FIELD_PENDING_BLOCK);
      return pending != null && pending.optBoolean(EX_FIELD_PENDING_CANCELLED);
      }

    /**
     * Creates the pending block with counter 0 when absent, then sets cancelled and raises the
     * counter. Example: the first call leaves counter 1, and a second call leaves 2.
     */
    private void setCancelled() throws JSONException
      {
      var pending = extras.optJSONObject(EX_FIELD_PENDING_BLOCK);
      final int counter;
      if(pending == null)
        {
        counter = 0;
        pending = new JSONObject().put(EX_FIELD_PENDING_COUNTER, 0);
        extras.put(EX_FIELD_PENDING_BLOCK, pending);
        }
      else
        counter = pending.optInt(EX_FIELD_PENDING_COUNTER);

      pending.put(EX_FIELD_PENDING_CANCELLED, true).put(EX_FIELD_PENDING_COUNTER, counter + 1);
      }

    /**
     * Creates an empty pending block if absent, without the cancelled flag or counter, and
     * replaces any earlier origin.
     */
    private void extendCancelled(final JSONObject origin) throws JSONException
      {
      JSONObject pending;
      if((pending = extras.optJSONObject(EX_FIELD_PENDING_BLOCK)) == null)
        extras.put(EX_FIELD_PENDING_BLOCK, pending = new JSONObject());

      pending.put(EX_FIELD_PENDING_CONTENT, origin);
      }

    //#endregion
    }
  }
