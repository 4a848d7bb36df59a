/*
 * Records API call outcomes and per-person command use in a local SQLite database, and uses them
 * to drive an hourly background re-fetch of cached API data. reportCompletion and reportCommand
 * queue row inserts or updates onto the "AG.common" executor. ReFetcher is a WorkManager periodic
 * worker that is started or stopped as the charging state changes, and it calls
 * reFetchAvailableRequests. That method reads the last day's outcome counts, checks the hourly
 * load, collects persons through fetchPersons and enqueues forced-cache requests. The database is
 * opened lazily by createStorage and kept in mStorage, while BlockManager keeps in-memory track of
 * which key rows were already handed out across passes.
 */
package de.belmeza.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StatisticManager {

  private static final String TAG = "LibYfApi-ApiFleet-Statistics";

  /**
   * Lazy singleton. The first call runs the constructor, which subscribes to power-state events
   * and immediately starts or stops the periodic worker.
   */
  @MainThread
  public static synchronized StatisticManager instance() {
    if(gInstance == null)
      gInstance = new StatisticManager();
    return gInstance;
  }

  @WorkerThread
  @SuppressWarnings("RedundantThrows")
  public static void reFetchAvailableRequests(boolean force) throws Exception {
    final Context context = YellowFleetApp.getAppContext();

    long result = ChainableFuture
        .produceAsync(() -> instance().fetchStatistics(), QueuedExecutor.Pool.instance().byName("AG.common"))
        .get();

    // Unpacks fetchStatistics: for example a result of (3L << 32) | 0 gives succeeded 0 and failed
    // 3, which takes the early-return branch below.
    long succeeded = result & 0xFFFFFFFFL;
    long failed    = result >> 32;
    // When both counts are zero, meaning no recorded traffic, the re-fetch still proceeds.
    if(succeeded == 0 && failed > 0) {
      // gSendTotalFailure is static and only ever cleared, so this notice is sent at most once per
      // process.
      if(ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP && gSendTotalFailure) {
        gSendTotalFailure = false;
        PNAProcessor.number(18).addValues(
            PNAProcessor.PNA18Type.ERROR.toPna(),
            "Keine HTTPS Internerverbindung seit mindest 24 Stunden"
        ).handle();
      }
      return;
    }

    // force skips the load check entirely.
    if(!force) {
      boolean ableToFetch = ChainableFuture
          .produceAsync(() -> instance().ableToFetch(), QueuedExecutor.Pool.instance().byName("AG.common"))
          .get();
      if(!ableToFetch)
        return;
    }

    Map<FleetCommands.Cmd, Set<String>> map = ChainableFuture
        .produceAsync(() -> instance().fetchPersons(force), QueuedExecutor.Pool.instance().byName("AG.common"))
        .get();
    if(map.isEmpty())
      return;

    int total = 0;
    for(var entry : map.entrySet()) {
      // Commands from the keys table without an entry in UPDATE_WITH_PERSON are skipped and not
      // counted.
      ApiUtils.CacheClients client = UPDATE_WITH_PERSON.get(entry.getKey());
      if(client == null)
        continue;

      for(var person : entry.getValue()) {
        total++;
        // Requests are only enqueued, not awaited; a failure is just logged by the completion
        // callback.
        ApiProcessor.request(ApiUtils.makeRequest(builder -> builder
                .setUrlPath(entry.getKey(), person)
                .setMethod(ApiRequest.Method.GET)
            ).hostAsync())
            .enqueueBackgroundWithCache(context, ApiUtils.CacheDefines.FORCED.get(client))
            .whenCompleteAsync(Logger.onFailedResult(TAG, "reFetchAvailableRequests(" + entry.getKey() + " for " + person + ") failed"));
      }
    }

    // The UPDATE_ONCE requests are added only when at least one person-bound request went out, and
    // they are counted into the logged total.
    if(total > 0)
      for(var entry : UPDATE_ONCE.entrySet()) {
        total++;
        ApiProcessor.request(ApiUtils.makeRequest(builder -> builder
                .setUrlPath(entry.getKey())
                .setMethod(ApiRequest.Method.GET)
            ).hostAsync())
            .enqueueBackgroundWithCache(context, ApiUtils.CacheDefines.FORCED.get(entry.getValue()))
            .whenCompleteAsync(Logger.onFailedResult(TAG, "reFetchAvailableRequests(" + entry.getKey() + ") failed"));
      }

    Logger.get().i(TAG, "reFetchAvailableRequests() for " + total + " requests");
  }



  //________________________________________________________________________________________________
  //


  @MainThread
  private StatisticManager() {
    // Subscribes first, then applies the current charging state, so the worker reflects both the
    // initial and later power states.
    Flow.instance().subscribe(FlowEvent.POWER_STATE, this::togglePeriodicalObserver);
    togglePeriodicalObserver(DeviceUtils.isCharging(YellowFleetApp.getAppContext()));
  }

  /**
   * Runs on the executor because launching or stopping blocks on the WorkManager operation result.
   */
  private void togglePeriodicalObserver(boolean enable) {
    ChainableFuture
        .runAsync(() -> {
          if(enable)
            ReFetcher.launchPeriodicalObserver();
          else
            ReFetcher.stopPeriodicalObserver();
        }, QueuedExecutor.Pool.instance().byName("AG.common"))
        .whenCompleteAsync(Logger.onFailedResult(TAG, "togglePeriodicalObserver(" + enable + ") failed"));
  }

  /**
   * True when the first WorkInfo for the unique work name is not CANCELLED; any lookup error
   * yields false.
   */
  @WorkerThread
  public ChainableFuture<Boolean> checkRunning() {
    return ChainableFuture
        .produceAsync(() -> ReFetcher.checkPeriodicalObserver());
  }

  public void reportCompletion(String cmd, Throwable throwable) {
    // The hour bucket is taken on the caller's thread, so the count lands in the hour of the
    // report, not of the later insert.
    long hours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
    ChainableFuture
        .runAsync(() -> insertCompletion(hours, cmd, throwable), QueuedExecutor.Pool.instance().byName("AG.common"))
        .whenCompleteAsync(Logger.onFailedResult(TAG, "reportCompletion(" + cmd + ") failed"));
  }

  public void reportCommand(FleetCommands.Cmd cmd, String person) {
    // Empty persons are not recorded; a null person throws here.
    if(person.isEmpty())
      return;

    long hours = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis());
    ChainableFuture
        .runAsync(() -> insertCommand(hours, cmd, person), QueuedExecutor.Pool.instance().byName("AG.common"))
        .whenCompleteAsync(Logger.onFailedResult(TAG, "reportCommand(" + cmd + ") failed"));
  }


  //________________________________________________________________________________________________
  //


  @WorkerThread
  private File getDBFile() throws Exception {
    // Uses mkdir, which creates only the last directory level.
    final File path = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), "api_stat");
    if(!path.isDirectory() && !path.mkdir())
      throw new IOException("The API DB dir could not be created");

    return new File(path, "statistics.db");
  }

  @WorkerThread
  @SuppressWarnings("RedundantThrows")
  private void createStorage() throws Exception {
    // Idempotent once opened. For an invalid IMEI or that one excluded IMEI value, it returns
    // without opening, and mStorage stays null.
    if(mStorage != null)
      return;
    if(!DeviceIdentification.get().isImeiValid() || DeviceIdentification.get().getImei().equals("999999999999GGL"))
      return;

    final File path = getDBFile();
    if(!path.exists() && !path.createNewFile())
      throw new IOException("The DB file could not be created");

    // A fresh file has version 0, so it gets both tables and the version stamp. A matching version
    // only prunes old rows, so cleanUp runs once per successful open.
    mStorage = SQLiteDatabase.openOrCreateDatabase(path, null);
    if(mStorage.getVersion() == VERSION)
      cleanUp();
    else {
      mStorage.execSQL(CREATE_DB_STAT);
      mStorage.execSQL(CREATE_DB_KEYS);

      mStorage.setVersion(VERSION);
    }
  }

  @WorkerThread
  private void cleanUp() {
    // Cutoff in hours since epoch, 90 days back; rows in either table with an earlier hour are
    // deleted.
    long timestamp = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - SAVE_DURATION);
    mStorage.delete(TABLE_STAT, COLUMN_TIME + " < ?", new String[] {String.valueOf(timestamp)});
    mStorage.delete(TABLE_KEYS, COLUMN_TIME + " < ?", new String[] {String.valueOf(timestamp)});
  }

  @WorkerThread
  private void insertCompletion(long timestamp, String cmd, Throwable throwable) throws Exception {
    createStorage();

    String imei = DeviceIdentification.get().getImei();
    long _id = -1, success = 0, failures = 0;
    boolean succ = throwable == null;
    Set<String> init = new HashSet<>();

    Set<String> fails = new HashSet<>();
    // Walks the cause chain and adds one label per throwable. For example, an IOException wrapping
    // a YfApiException yields "IOException" plus an "API [http:server]" label, and the set removes
    // duplicates.
    if(throwable != null) {
      Throwable current = throwable;
      do {
        if(current instanceof YfApiException yae)
          fails.add("API [" + yae.httpResponse() + ":" + yae.serverResponse() + "]");
        else
          fails.add(current.getClass().getSimpleName());
        current = current.getCause();
      } while (current != null);
    }

    try(Cursor cursor = mStorage.query(TABLE_STAT,
          null,
          COLUMN_TIME + " = ? AND " + COLUMN_URL + " = ? AND " + COLUMN_IMEI + " = ?",
          new String[] { String.valueOf(timestamp), String.valueOf(cmd), String.valueOf(imei) },
          null,
          null,
          null
      )) {
      // An existing row supplies its id, counters and earlier reasons, which were stored joined by
      // "|".
      if(cursor.moveToFirst()) {
        _id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
        success = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SUCCEEDED));
        failures = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FAILURES));
        int index = cursor.getColumnIndexOrThrow(COLUMN_FAILURE_REASON);
        if(!cursor.isNull(index))
          init.addAll(Arrays.asList(cursor.getString(index).split("\\|")));
      }
    }

    ContentValues values = new ContentValues();
    // Only the counter matching the outcome is written. With stored succeeded 4 and failures 1, a
    // failure writes failures 2 and leaves succeeded untouched.
    values.put((succ) ? COLUMN_SUCCEEDED : COLUMN_FAILURES, ((succ) ? success : failures) + 1);
    // A new row sets the other counter to 0 because both columns are not null.
    if(_id == -1) {
      values.put(COLUMN_IMEI, imei);
      values.put(COLUMN_TIME, timestamp);
      values.put(COLUMN_URL, cmd);
      values.put((succ) ? COLUMN_FAILURES : COLUMN_SUCCEEDED, 0L);
      if(!fails.isEmpty())
        values.put(COLUMN_FAILURE_REASON, String.join("|", fails));
      mStorage.insert(TABLE_STAT, null, values);
    } else {
      // Reasons are rewritten only on a failure that adds at least one new label; addAll returns
      // true only when the set changed.
      if(!succ && init.addAll(fails))
        values.put(COLUMN_FAILURE_REASON, String.join("|", init));
      mStorage.update(TABLE_STAT, values, "_id = ?", new String[] { String.valueOf(_id) });
    }
  }

  @WorkerThread
  private void insertCommand(long timestamp, FleetCommands.Cmd cmd, String person) throws Exception {
    createStorage();

    String imei = DeviceIdentification.get().getImei();
    long _id = -1;

    try(Cursor cursor = mStorage.query(TABLE_KEYS,
        null,
        COLUMN_IMEI + " = ? AND " + COLUMN_API_CMD + " = ? AND " + COLUMN_PERSONAL_KEY + " = ?",
        new String[] { String.valueOf(imei), String.valueOf(cmd), person },
        null,
        null,
        null
    )) {

      if(cursor.moveToFirst())
        _id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID));
    }

    ContentValues values = new ContentValues();
    values.put(COLUMN_TIME, timestamp);
    if(_id == -1) {
      values.put(COLUMN_IMEI, imei);
      // Stored with toString, which matches the String.valueOf lookup above and what findBy reads
      // back later.
      values.put(COLUMN_API_CMD, cmd.toString());
      values.put(COLUMN_PERSONAL_KEY, person);
      mStorage.insert(TABLE_KEYS, null, values);
    } else {
      mStorage.update(TABLE_KEYS, values, "_id = ?", new String[] { String.valueOf(_id) });
    }
  }

  @WorkerThread
  private long fetchStatistics() throws Exception {
    createStorage();

    // If the current hour is H, toHours gives H-24 and the extra -1 makes it H-25, so the window
    // reaches one hour further back.
    long timestart = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - STAT_RANGE) - 1;
    String imei = DeviceIdentification.get().getImei();
    long success = 0, failure = 0;

    try(Cursor cursor = mStorage.query(TABLE_STAT,
        null,
        COLUMN_IMEI + " = ? AND " + COLUMN_TIME + " >= ?",
        new String[] { String.valueOf(imei), String.valueOf(timestart) },
        null,
        null,
        null
    )) {
      if(cursor.moveToFirst())
        do {
          success += cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_SUCCEEDED));
          failure += cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_FAILURES));
        } while(cursor.moveToNext());
    }

    // failures in the upper, successes in the lower 32 bits
    return (failure << 32) | (success & 0xFFFFFFFFL);
  }

  @WorkerThread
  public boolean ableToFetch() throws Exception {
    createStorage();

    long timestart = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - KEYS_RANGE) - 1;
    String imei = DeviceIdentification.get().getImei();
    boolean result = true;

    // fetch only in hours with a low load of recorded cost center requests

    try(Cursor cursor = mStorage.query(TABLE_KEYS,
        null,
        COLUMN_IMEI + " = ? AND " + COLUMN_TIME + " >= ?",
        new String[] { String.valueOf(imei), String.valueOf(timestart) },
        null,
        null,
        null
    )) {
      // No key rows at all means fetching is allowed.
      if(!cursor.moveToFirst())
        return true;

      int count = 0;
      int[] hours = new int[24];
      Arrays.fill(hours, 0);
      do {
        FleetCommands.Cmd cmd = FleetCommands.Cmd.findBy(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_API_CMD)));
        if(cmd == FleetCommands.Cmd.GET_COSTCENTERS_V2) {
          // The stored value is hours since epoch; it goes back to milliseconds and then to a
          // local hour through the default Calendar time zone.
          long day = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_TIME));
          long ms = TimeUnit.HOURS.toMillis(day);

          Calendar calendar = Calendar.getInstance();
          calendar.setTimeInMillis(ms);

          int hour = calendar.get(Calendar.HOUR_OF_DAY);
          hours[hour] ++;
          count++;
        }
      } while(cursor.moveToNext());

      // number of passes needed to fetch all recorded requests
      int steps = count / MAX_REQUESTS_TO_UPDATE;
      // Ceiling division: 250 rows give 2 with remainder 50, so 3 steps.
      if((count % MAX_REQUESTS_TO_UPDATE) != 0)
        steps++;

      int min = Integer.MAX_VALUE, max = 0, empty = 0;
      for(int hour = 0; hour < 24; hour++) {
        int val = hours[hour];
        if(val > max)
          max = val;
        if(val < min)
          min = val;
        if(val == 0)
          empty ++;
      }
      // max 0 means no cost-center rows were found, so fetching is allowed.
      if(max == 0)
        return true;


      // Midpoint with integer division: min 0 and max 7 give 3.
      int avg = (min + max) / 2;
      int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
      int nextHour = (currentHour + 1) % 24;
      // When the passes needed cover at least all the empty hours, the current hour must be empty.
      // Otherwise, for example with avg 3, current load 1 and next 3, the lenient test gives 1 <=
      // 1 and 3 <= 3, which is true.
      if(steps >= empty)
        result = hours[currentHour] == 0 && hours[nextHour] < avg;
      else
        result = hours[currentHour] <= (avg / 2) && hours[nextHour] <= avg;

      if(!result)
        Logger.get().d(TAG, "ableToFetch(at " + currentHour + "), skip this hour, load: " + hours[currentHour] + ":" + hours[nextHour] + "; min/max: " + min + ":" + max);
    }

    return result;
  }

  @WorkerThread
  private Map<FleetCommands.Cmd, Set<String>> fetchPersons(boolean force) throws Exception {
    createStorage();

    Map<FleetCommands.Cmd, Set<String>> map = new HashMap<>();

    // Repeats until at least one person is collected. It also stops when no usable key rows are in range,
    // or when BlockManager refuses to start a new pass.
    do {
      long timestart = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - KEYS_RANGE) - 1;
      String imei = DeviceIdentification.get().getImei();
      int count = 0;
      boolean usable = false;

      try(Cursor cursor = mStorage.query(TABLE_KEYS,
          null,
          COLUMN_IMEI + " = ? AND " + COLUMN_TIME + " >= ?",
          new String[] { String.valueOf(imei), String.valueOf(timestart) },
          null,
          null,
          null
      )) {
        if(!cursor.moveToFirst())
          break;

        do {
          FleetCommands.Cmd cmd = FleetCommands.Cmd.findBy(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_API_CMD)));
          // EMPTY rows do not make the range usable; continue jumps to the moveToNext condition.
          if(cmd == FleetCommands.Cmd.EMPTY)
            continue;
          usable = true;
          // check records the row id as handed out, so successive calls move on through the rows.
          // A person already in the set still uses up its row.
          if(!BlockManager.instance().check(cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID))))
            continue;

          Set<String> set = map.get(cmd);
          if(set == null) {
            set = new HashSet<>();
            map.put(cmd, set);
          }
          set.add(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PERSONAL_KEY)));
          // The total is recounted over all sets after each add; reaching 100 ends this scan.
          count = 0;
          for(var sets : map.values())
            count += sets.size();
          if(count >= MAX_REQUESTS_TO_UPDATE)
            break;
        } while(cursor.moveToNext());
      }

      // Rows existed but all were EMPTY, so the current map, which is empty, is returned.
      if(!usable)
        break;

      // Nothing new was found: BlockManager may reset its ids, and then the loop re-queries.
      // Otherwise the empty map is returned. A non-empty result counts one pass and ends the loop.
      if(map.isEmpty()) {
        if(!BlockManager.instance().startNewPass(force))
          return map;
      } else
        BlockManager.instance().incrementPass();

    } while(map.isEmpty());

    return map;
  }

  /**
   * Opens or creates the database first so the source file exists, then copies it into the cache
   * directory under a timestamped name. A file of the same name is replaced.
   */
  public ChainableFuture<File> createBackup() {
    return ChainableFuture
        .produceAsync(() -> {
          createStorage();
          File file = new File(
              YellowFleetApp.getAppContext().getCacheDir(),
              "api_stat_" + new SimpleDateFormat("yyyMMdd_HHmmss", Locale.GERMANY).format(System.currentTimeMillis()) + ".db"
          );
          if(file.isFile() && !file.delete())
            throw new IOException("Backup file could not be deleted");
          StorageUtils.copy(getDBFile(), file);
          return file;
        }, QueuedExecutor.Pool.instance().byName("AG.common"));
  }



  //________________________________________________________________________________________________
  //


  public static class ReFetcher extends Worker {

    /**
     * Set by onStopped and checked only before work starts.
     */
    private volatile boolean mCancelled = false;

    public ReFetcher(Context context, WorkerParameters parameters) {
      super(context, parameters);
    }

    @Override
    public @NonNull Result doWork() {
      if(mCancelled) {
        return Result.success();
      }
      try {
        StatisticManager.reFetchAvailableRequests(false);
      } catch (Throwable throwable) {
        Logger.get().e(TAG, "ReFetcher failed", throwable);
      }
      return Result.success();
    }

    @Override
    public void onStopped() {
      mCancelled = true;
    }

    private static void launchPeriodicalObserver() throws Exception {
      // Hourly work that needs a connected network and first runs after five minutes.
      // CANCEL_AND_REENQUEUE replaces an existing schedule under the same unique name, so each
      // power-state change restarts the timing.
      PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ReFetcher.class, 1, TimeUnit.HOURS)
          .setConstraints(new Constraints.Builder()
              .setRequiredNetworkType(NetworkType.CONNECTED)
              .build())
          .setInitialDelay(5, TimeUnit.MINUTES)
          .build();

      var operation = WorkManager.getInstance(YellowFleetApp.getAppContext())
          .enqueueUniquePeriodicWork(ReFetcher.class.getName(), ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request);
      var result = operation.getResult().get();

      Logger.get().d(TAG, "launchPeriodicalObserver(" + result + ")");
    }

    private static void stopPeriodicalObserver() throws Exception {
      // Cancels by the same unique name used when launching.
      var operation = WorkManager.getInstance(YellowFleetApp.getAppContext())
          .cancelUniqueWork(ReFetcher.class.getName());
      var result = operation.getResult().get();

      Logger.get().d(TAG, "stopPeriodicalObserver(" + result + ")");
    }

    /**
     * Only the first WorkInfo is inspected, and any exception is swallowed as false.
     */
    private static boolean checkPeriodicalObserver() {
      boolean result = false;
      try {
        List<WorkInfo> list = WorkManager.getInstance(YellowFleetApp.getAppContext())
            .getWorkInfosForUniqueWork(ReFetcher.class.getName()).get();
        result =
          list != null &&
          !list.isEmpty() &&
          list.get(0).getState() != WorkInfo.State.CANCELLED;
      } catch (Throwable ignore) {}
      return result;
    }
  }



  //________________________________________________________________________________________________
  //


  private static class BlockManager {
    /**
     * Lazy, unsynchronized singleton whose state lives only in memory, so it starts empty in each
     * new process.
     */
    private static BlockManager instance() {
      if(gBlockManager == null)
        gBlockManager = new BlockManager();
      return gBlockManager;
    }

    private BlockManager() {}

    /**
     * Ids handed out since the last reset. mLastAccess is the time the last new id was added, and
     * mPasses counts passes that produced persons.
     */
    private final Set<Long> mCompleted = new HashSet<>();
    private long mLastAccess = 0;
    private int mPasses = 0;

    private boolean check(long database_id) {
      boolean result = mCompleted.add(database_id);
      if(result)
        mLastAccess = System.currentTimeMillis();
      return result;
    }

    private void incrementPass() {
      mPasses++;
    }

    private boolean startNewPass(boolean force) {
      // difference is the time since last access plus one hour per pass. For example, 2 passes and
      // a last access 60 minutes ago give 180 minutes, which is above 179, so the state resets. A
      // fresh state, with mLastAccess 0, always resets.
      long pause = TimeUnit.HOURS.toMillis(1) * mPasses;
      long last = mLastAccess - pause;
      long difference = System.currentTimeMillis() - last;

      Logger.get().w(TAG, "startNewPass() difference " + (difference / 1000) + " sec");

      if(force || difference > TimeUnit.MINUTES.toMillis(179)) {
        mLastAccess = 0;
        mPasses = 0;
        mCompleted.clear();
        return true;
      }

      return false;
    }

    private static BlockManager gBlockManager = null;
  }


  //________________________________________________________________________________________________
  //


  private static StatisticManager gInstance = null;
  /**
   * Allows the single total-failure notice in reFetchAvailableRequests.
   */
  private static boolean gSendTotalFailure = true;

  //________________________________________________________________________________________________
  //


  private SQLiteDatabase mStorage = null;

  //________________________________________________________________________________________________
  //


  private static final String TABLE_STAT = "api_statistics";
  /**
   * Rows hold per-person command use; TABLE_STAT holds per-hour outcome counters.
   */
  private static final String TABLE_KEYS = "personal_keys";

  private static final String COLUMN_ID = "_id";

  private static final String COLUMN_IMEI = "imei";
  /**
   * Stored as hours since epoch in both tables.
   */
  private static final String COLUMN_TIME = "time";

  /**
   * Holds the cmd string passed to reportCompletion.
   */
  private static final String COLUMN_URL = "url";
  private static final String COLUMN_SUCCEEDED = "succeeded";
  private static final String COLUMN_FAILURES = "failures";
  /**
   * Distinct failure labels joined by "|".
   */
  private static final String COLUMN_FAILURE_REASON = "reason";

  private static final String COLUMN_API_CMD = "command";
  private static final String COLUMN_PERSONAL_KEY = "person";

  private static final String CREATE_DB_STAT =
      "create table if not exists " + TABLE_STAT + " (" +
      COLUMN_ID + " integer primary key autoincrement, " +
      COLUMN_IMEI + " text not null, " +
      COLUMN_TIME + " integer not null, " +
      COLUMN_URL + " text not null, " +
      COLUMN_FAILURES + " integer not null, " +
      COLUMN_SUCCEEDED + " integer not null, " +
      COLUMN_FAILURE_REASON + " text);";
  private static final String CREATE_DB_KEYS =
      "create table if not exists " + TABLE_KEYS + " (" +
      COLUMN_ID + " integer primary key autoincrement, " +
      COLUMN_IMEI + " text not null, " +
      COLUMN_TIME + " integer not null, " +
      COLUMN_API_CMD + " text not null, " +
      COLUMN_PERSONAL_KEY + " text not null );";

  /**
   * Rows older than this are pruned when the database is opened.
   */
  private static final long SAVE_DURATION = TimeUnit.DAYS.toMillis(90);
  /**
   * Window summed by fetchStatistics.
   */
  private static final long STAT_RANGE = TimeUnit.DAYS.toMillis(1);
  /**
   * Window read by ableToFetch and fetchPersons.
   */
  private static final long KEYS_RANGE = TimeUnit.DAYS.toMillis(7);
  /**
   * Any other stored version runs the create statements, which use "if not exists" and so leave
   * existing tables unchanged.
   */
  private static final int VERSION = 1;
  /**
   * Caps the persons collected per fetchPersons call and divides the row count into steps in
   * ableToFetch.
   */
  private static final int MAX_REQUESTS_TO_UPDATE = 100;

  /**
   * Commands re-fetched once per recorded person, each mapped to the cache client used for forced
   * caching.
   */
  private static final Map<FleetCommands.Cmd, ApiUtils.CacheClients> UPDATE_WITH_PERSON =
      Map.of(
          FleetCommands.Cmd.GET_ALL_PERSONAL_KEYS, ApiUtils.CacheClients.PERSONAL_KEYS,
          FleetCommands.Cmd.GET_COSTCENTERS_V2, ApiUtils.CacheClients.FETCH_WT_COST_CENTERS
      );
  /**
   * Commands re-fetched once, without a person, alongside the person-bound requests.
   */
  private static final Map<FleetCommands.Cmd, ApiUtils.CacheClients> UPDATE_ONCE =
      Collections.singletonMap(
          FleetCommands.Cmd.GET_ACTIVITIES_V2, ApiUtils.CacheClients.FETCH_WT_ACTIVITIES
      );
}
