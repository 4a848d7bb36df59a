/*
 * A persistent queue of API requests is kept in a content-provider table and drained by a
 * WorkManager worker. Callers add rows, optionally after an asynchronous JSON payload resolves,
 * and can start the unique worker; they can also reset or delete errored rows, or prune old work
 * and re-enqueue. The worker reads the ready and location-required rows and marks invalid ones as
 * errors. It stamps one GPS fix onto the location rows, then sends each row through its request
 * provider, moving it from sending to completed, ready (to retry) or error. The first worker run
 * in a process also cleans up finished rows and resets rows left in the sending state.
 */
package de.belmeza.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.ApiRequestQueueProvider;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SafeQueue {
  public static final String TAG = "APISafeQueue";
  /**
   * Cleared before the first consistency check, so the check runs once while this class stays
   * loaded, even if it fails.
   */
  private static boolean gRunConsistencyCheck = true;
  /**
   * Seven days in milliseconds; a failed request inserted longer ago than this becomes an error
   * instead of going back to ready.
   */
  private static final long MAX_TRYING_PERIOD = TimeUnit.DAYS.toMillis(7);

  private SafeQueue() {
  }

  /**
   * Blocks the calling thread on the work-info query, drops every finished entry and reports true
   * only when no enqueued, blocked or running work remains. A null list also counts as completed.
   */
  public static boolean isCompleted(@NonNull Context ctx) throws Exception {
    List<WorkInfo> infoList = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(QueueWorker.class.getName()).get();
    if (infoList != null) {
      Iterator<WorkInfo> iterator = infoList.iterator();
      while (iterator.hasNext()) {
        if (iterator.next().getState().isFinished()) {
          iterator.remove();
        }
      }
      return infoList.isEmpty();
    }
    return true;
  }

  /**
   * Waits for the optional payload (null when absent), builds the row with initItem and inserts
   * it. The row ID is parsed from the returned URI's path with the table prefix stripped, so a
   * path of apirequestqueue/42 yields 42.
   */
  public static @NonNull ChainableFuture<Long> add(@Nullable ChainableFuture<JSONObject> data, @NonNull Class<? extends ApiRequestQueueTable.RequestProvider> provider, @NonNull Class<? extends ApiRequestQueueTable.ResultReceiver> receiver, @Nullable ModuleIdentifiers identifier, boolean location, boolean launch) {
    return (data != null ? data : ChainableFuture.<JSONObject>completedFuture(null))
      .thenApplyAsync((data2) -> {
        ContentValues values = ApiRequestQueueTable.initItem(data2, provider, receiver, identifier, location);
        Uri uri = YellowFleetApp.getAppContext().getContentResolver().insert(ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND), values);
        // A null insert URI makes this stage fail with a NullPointerException instead of returning
        // an ID.
        return Long.parseLong(Objects.requireNonNull(uri).getEncodedPath().replace("apirequestqueue/", ""));
      })
      .thenApplyAsync((id) -> {
        // launch(true) cancels the current unique work before enqueueing, so a fresh worker run
        // picks up the new row.
        if (launch) {
          launch(true);
        }
        return id;
      });
  }

  /**
   * Resets the try count and sets the status to ready, or to location-required with the old
   * location cleared so a new fix is taken. The update matches only a row in error state, so a
   * missing ID or a row in any other state fails the future with FileNotFoundException, and no
   * launch happens.
   */
  public static @NonNull ChainableFuture<Void> onceMore(long id, boolean location, boolean launch) {
    return ChainableFuture.runAsync(() -> {
      ContentValues values = new ContentValues();
      values.put("trying", 0);
      values.put("status", (location ? ApiRequestQueueTable.Status.STATUS_LOCATION_REQUIRED : ApiRequestQueueTable.Status.STATUS_READY).toDB());
      if (location) {
        values.put("location", "");
      }
      if (YellowFleetApp.getAppContext().getContentResolver().update(ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND), values, "_id = ? AND status = ?", new String[]{String.valueOf(id), String.valueOf(ApiRequestQueueTable.Status.STATUS_ERROR.toDB())}) == 1) {
        if (launch) {
          launch(true);
        }
      } else {
        throw new FileNotFoundException("UPDATE: No entry found for " + id);
      }
    });
  }

  /**
   * Deletes one row, but only while it is in error state; any other outcome than exactly one
   * deleted row fails the future.
   */
  public static @NonNull ChainableFuture<Void> deleteFailed(long id) {
    return ChainableFuture.runAsync(() -> {
      if (YellowFleetApp.getAppContext().getContentResolver().delete(ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND), "_id = ? AND status = ?", new String[]{String.valueOf(id), String.valueOf(ApiRequestQueueTable.Status.STATUS_ERROR.toDB())}) != 1) {
        throw new FileNotFoundException("DELETE: No entry found for " + id);
      }
    });
  }

  /**
   * Counts finished work entries under the unique name; above 20, it prunes finished work from
   * WorkManager and waits for that. It then enqueues again without cancelling, so running work is
   * appended to rather than replaced.
   */
  public static @NonNull ChainableFuture<Void> reactivate() {
    return ChainableFuture
      .produceAsync(() -> WorkManager.getInstance(YellowFleetApp.getAppContext()).getWorkInfosForUniqueWork(QueueWorker.class.getName()).get())
      .thenAcceptAsync((infoList) -> {
        int finished = 0;
        if (infoList != null) {
          for (WorkInfo info : infoList) {
            if (info.getState().isFinished()) {
              ++finished;
            }
          }
        }
        if (finished > 20) {
          WorkManager.getInstance(YellowFleetApp.getAppContext()).pruneWork().getResult().get(); // get to wait
        }
      })
      .thenAcceptAsync((empty) -> launch(false));
  }

  /**
   * Optionally cancels and waits, then enqueues a one-time QueueWorker under the class name. With
   * APPEND_OR_REPLACE, the request is chained after pending work, or starts a new chain if the old
   * one failed or was cancelled. The linear backoff waits 10 s times the attempt number. The final
   * get blocks until the enqueue result is known.
   */
  private static void launch(boolean cancel) throws ExecutionException, InterruptedException {
    (cancel ? ChainableFuture.runAsync(() -> WorkManager.getInstance(YellowFleetApp.getAppContext()).cancelUniqueWork(QueueWorker.class.getName()).getResult().get()) : ChainableFuture.<Void>completedFuture(null))
      .thenAcceptAsync((empty) -> WorkManager.getInstance(YellowFleetApp.getAppContext()).enqueueUniqueWork(QueueWorker.class.getName(), ExistingWorkPolicy.APPEND_OR_REPLACE, new OneTimeWorkRequest.Builder(QueueWorker.class).setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()).getResult().get(), ChainableFuture.de())
      .get();
  }

  /**
   * A worker that sends queued rows one at a time and maps the outcome to a WorkManager result.
   */
  public static class QueueWorker extends Worker {
    public QueueWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
      super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
      // WorkManager may ask for this when expedited work runs as a foreground service; it wraps
      // the synchronous variant.
      return ChainableFuture.produceAsync(this::getForegroundInfo);
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
      final Context appCtx = YellowFleetApp.getAppContext();
      // The notification ID -12 is used both for the foreground info and for the built
      // notification.
      return new ForegroundInfo(-12, Notifications.get().build(-12L, 0, appCtx.getString(R.string.app_name), appCtx.getString(R.string.api_connection_pull), false, null));
    }

    /**
     * Returns the list positions of rows that still need a location before they may be sent.
     */
    private static Set<Integer> findAllGps(List<ApiRequestQueueTable> list) {
      Set<Integer> indices = new HashSet<>();
      for (int idx = 0; idx < list.size(); ++idx) {
        if (list.get(idx).status() == ApiRequestQueueTable.Status.STATUS_LOCATION_REQUIRED) {
          indices.add(idx);
        }
      }
      return indices;
    }

    @NonNull
    @Override
    public Result doWork() {
      // Any throwable escaping the loop becomes a retry, so WorkManager reschedules with the
      // linear backoff.
      try {
        return internalWork();
      } catch (Throwable t) {
        return Result.retry();
      }
    }

    private Result internalWork() {
      if (SafeQueue.gRunConsistencyCheck) {
        SafeQueue.gRunConsistencyCheck = false;
        consistencyCheck();
      }
      while (!isStopped()) {
        // All ready and location-required rows are read once. A failed query yields an empty list,
        // which ends the run with success.
        List<ApiRequestQueueTable> list = fetch();
        while (!list.isEmpty()) {
          // Invalid rows are marked as errors and leave the batch before any GPS or network work.
          for (Iterator<ApiRequestQueueTable> iterator = list.iterator(); iterator.hasNext(); ) { // check for validity
            ApiRequestQueueTable entry = iterator.next();
            if (!entry.isValid()) {
              endSending(entry, ApiRequestQueueTable.Status.STATUS_ERROR);
              iterator.remove();
            }
          }
          if (list.isEmpty()) {
            break;
          }
          // GPS
          Set<Integer> gpsEntries = findAllGps(list);
          if (!gpsEntries.isEmpty()) {
            // One fix is fetched lazily for the first location row and reused for all the others.
            // The token is closed when the block ends.
            try (GpsTracker.Token token = GpsTracker.instance().acquire()) {
              GpsPoint gps = null;
              for (Iterator<Integer> value = gpsEntries.iterator(); value.hasNext(); ) {
                ApiRequestQueueTable entry = list.get(value.next());
                if (gps == null) {
                  gps = sureFetchGps(token);
                }
                if (setGps(gps, entry)) {
                  value.remove();
                } else {
                  endSending(entry, ApiRequestQueueTable.Status.STATUS_ERROR);
                }
              }
            } catch (Throwable t) {
              // When the token or the fix fails, the remaining rows get a default point. A stamped
              // row also goes through endSending as ready, which raises its try count, and only
              // then leaves the set.
              Logger.get().e(TAG, "GPS token failed", t);
              GpsPoint gps = new GpsPoint();
              for (Iterator<Integer> value = gpsEntries.iterator(); value.hasNext(); ) {
                ApiRequestQueueTable entry = list.get(value.next());
                ApiRequestQueueTable.Status expect;
                if (setGps(gps, entry)) {
                  expect = ApiRequestQueueTable.Status.STATUS_READY;
                } else {
                  expect = ApiRequestQueueTable.Status.STATUS_ERROR;
                }
                if (endSending(entry, expect)) {
                  if (expect == ApiRequestQueueTable.Status.STATUS_READY) {
                    value.remove();
                  }
                }
              }
            }
            for (Integer idx : gpsEntries) {
              list.remove(idx.intValue());
            }
          }
          // MAIN
          if (isStopped()) {
            break;
          }
          if (list.isEmpty()) {
            break;
          }
          // Without connectivity, each remaining row goes back to ready with its try count raised.
          // The toast appears only if some row was on its first try, judged by the in-memory count
          // before the increment. Since the list is non-empty here, this returns retry unless the
          // worker was stopped.
          if (!DeviceUtils.hasMobileInternet(null)) {
            Logger.get().d(TAG, "No internet connection -> retry queue");
            boolean retry = false;
            for (ApiRequestQueueTable entry : list) {
              endSending(entry, ApiRequestQueueTable.Status.STATUS_READY);
              if (!retry && entry.trying() == 0) {
                retry = true;
              }
            }
            if (retry) {
              AppUtils.toast(R.string.api_queue_no_internet, true);
            }
            return !list.isEmpty() && !isStopped() ? Result.retry() : Result.success();
          }
          // Taken once per pass, so all rows in the batch are aged against the same instant.
          final long now = System.currentTimeMillis();
          int fails = 0;
          ActionManager.Completer process = null;
          ModuleIdentifiers module = null;
          // Consecutive rows with the same notification module share one ActionManager completer.
          // For modules A, A, B, null, one completer covers both A rows, a second covers B and is
          // closed at the null row, and the null row runs without one.
          for (Iterator<ApiRequestQueueTable> value = list.iterator(); value.hasNext(); ) {
            ApiRequestQueueTable entry = value.next();
            // True only for the final row of the batch; the result receiver gets it as its last
            // flag.
            boolean lastInProcess = !value.hasNext();
            ModuleIdentifiers iterationModule = entry.getNotification();
            if ((process != null) && (iterationModule != module)) {
              process.makeSuccess();
              process = null;
            }
            if ((process == null) && (iterationModule != null)) {
              process = ActionManager.instance().begin(iterationModule);
            }
            module = iterationModule;
            AtomicBoolean retryable = new AtomicBoolean(true);
            boolean ended;
            try {
              // If the row cannot be switched to sending (exactly one row updated), the exception
              // routes it through the failure branch below.
              if (startSending(entry)) {
                process(getApplicationContext(), entry, retryable, lastInProcess);
              } else {
                throw new IllegalStateException("The API request could not be started");
              }
              ended = endSending(entry, ApiRequestQueueTable.Status.STATUS_COMPLETED);
            } catch (Throwable t) {
              Throwable origin = ChainableFuture.extractOriginException(t);
              // A demo-action rejection ends the row as an error at once; it is neither retried
              // nor counted in fails.
              if ((origin instanceof SecurityException) && (origin.getMessage() != null) && origin.getMessage().equals("Not allowed demo action.")) {
                ended = endSending(entry, ApiRequestQueueTable.Status.STATUS_ERROR);
              } else {
                boolean retain = false;
                // For example, a row inserted 8 days ago exceeds the limit, so it becomes an error
                // and fails goes to 1. A row inserted 2 days ago goes back to ready with its try
                // count raised.
                if ((now - entry.dateInserted()) <= MAX_TRYING_PERIOD) {
                  retain = true;
                } else {
                  ++fails;
                }
                ended = endSending(entry, retain ? ApiRequestQueueTable.Status.STATUS_READY : ApiRequestQueueTable.Status.STATUS_ERROR);
              }
            }
            // Only rows whose final status write hit the row leave the batch. Rows whose write
            // failed stay and are attempted again by the inner loop.
            if (ended) {
              value.remove();
            }
          }
          if (process != null) {
            process.makeSuccess();
          }
          // If expired rows turned into errors and the batch has drained, the run still ends with
          // retry.
          if ((fails > 0) && list.isEmpty() && !isStopped()) {
            Logger.get().w(TAG, "Some requests failed: " + fails + " -> retry");
            return Result.retry();
          }
          if (isStopped()) {
            break;
          }
        }
        // Reached when the inner loop breaks; rows still in the batch ask WorkManager for another
        // run.
        if (!list.isEmpty() && !isStopped()) { // something remains -> retry
          return Result.retry();
        }
        return Result.success();
      }
      return Result.success();
    }

    /**
     * Runs inside a non-exclusive transaction that is committed only if every step succeeds; any
     * failure is logged and the changes are rolled back. Completed and errored rows are grouped by
     * their provider column, and rows whose provider answers RETAIN are kept. The rest are
     * deleted, and rows left in sending are set back to ready.
     */
    private static void consistencyCheck() {
      try {
        // Only logs the entry count of PnaDescriptions or its failure; the outcome does not affect
        // the clean-up.
        int count = YellowFleetApp.PnaDescriptions.get().size();
        Logger.get().i(TAG, "PNA description table has " + count + " entries.");
      } catch (Throwable t) {
        Logger.get().e(TAG, "YellowFleetApp#PnaDescriptions has failed state.", t);
      }
      SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getWritableDatabase();
      db.beginTransactionNonExclusive();
      try {
        Map<String, Set<ApiRequestQueueTable>> list = new HashMap<>();
        try (Cursor cur = db.query("apirequestqueue", null, "status = ? OR status = ?", new String[]{String.valueOf(ApiRequestQueueTable.Status.STATUS_COMPLETED.toDB()), String.valueOf(ApiRequestQueueTable.Status.STATUS_ERROR.toDB())}, null, null, null)) {
          if (cur.moveToFirst()) {
            do {
              ApiRequestQueueTable row = ApiRequestQueueTable.getItem(cur);
              String className = cur.getString(cur.getColumnIndexOrThrow("rprovider"));
              if (!list.containsKey(className)) {
                list.put(className, new HashSet<>());
              }
              Objects.requireNonNull(list.get(className)).add(row);
            } while (cur.moveToNext());
          }
        }
        // provisions
        for (Set<ApiRequestQueueTable> set : list.values()) {
          ApiRequestQueueTable.RequestProvider provisioner = null;
          for (Iterator<ApiRequestQueueTable> i = set.iterator(); i.hasNext(); ) {
            ApiRequestQueueTable table = i.next();
            if (provisioner == null) {
              // One provider instance per group is created from the group's first row and then
              // asked about every row in that group.
              provisioner = table.newRequestProvider();
            }
            if (provisioner.getCleanUpStrategy(table) == ApiRequestQueueTable.CleanUpStrategy.RETAIN) {
              i.remove();
            }
          }
        }
        // consolidate
        StringBuilder where = new StringBuilder();
        for (Set<ApiRequestQueueTable> set : list.values()) {
          for (ApiRequestQueueTable table : set) {
            if (where.length() > 0) {
              where.append(',');
            }
            where.append(table.id());
            // The ID list is capped once it passes 200000 characters. The ID that crossed the
            // limit is still included, and later rows are left for a later check.
            if (where.length() > 200000) {
              Logger.get().d(TAG, "consistencyCheck() maximum SQL query achieved, continue at next time");
              break;
            }
          }
          if (where.length() > 200000) {
            break;
          }
        }
        if (where.length() > 0) {
          where.insert(0, '(').append(')');
          int count = db.delete("apirequestqueue", "_id IN " + where, null);
          Logger.get().d(TAG, "consistencyCheck() removed on clean up: " + count);
        }
        // re-activate canceled
        ContentValues values = new ContentValues();
        values.put("status", ApiRequestQueueTable.Status.STATUS_READY.toDB());
        // A row still in sending belongs to a send that never reached endSending, so it is made
        // ready to be sent again.
        int count = db.update("apirequestqueue", values, "status = ?", new String[]{String.valueOf(ApiRequestQueueTable.Status.STATUS_SENDING.toDB())});
        if (count > 0) {
          Logger.get().d(TAG, "consistencyCheck(): " + count + " entries re-activated");
        }
        db.setTransactionSuccessful();
      } catch (Throwable t) {
        Logger.get().e(TAG, "consistencyCheck() failed", t);
      } finally {
        db.endTransaction();
      }
    }

    /**
     * Wraps the fix in an API_QUEUE_GPS completer that is always marked successful. An exception
     * or a null fix falls back to a default point, so the result is never null.
     */
    private static GpsPoint sureFetchGps(GpsTracker.Token token) {
      ActionManager.Completer completer = ActionManager.instance().begin(ModuleIdentifiers.API_QUEUE_GPS);
      GpsPoint gps;
      try {
        gps = token.now(false).get();
      } catch (Throwable t) {
        gps = null;
        Logger.get().e(TAG, "sureFetchGps() on now()", t);
      } finally {
        completer.makeSuccess();
      }
      if (gps == null) {
        gps = new GpsPoint();
        Logger.get().d(TAG, "sureFetchGps() GPS location could not be determined -> 0:0");
      }
      return gps;
    }

    /**
     * The row's provider builds the request, and enqueue sends it. On success, the result
     * receiver, if any, consumes the result, and its exceptions are only logged. On failure, the
     * receiver's failed answer is stored in retryable. The final get blocks the worker until the
     * chain ends, so rows are sent one after another.
     */
    private static void process(Context ctx, ApiRequestQueueTable table, AtomicBoolean retryable, boolean last) throws Throwable {
      table
        .newRequestProvider()
        .produce(table)
        .enqueue(ctx)
        .thenAcceptAsync((result) -> {
          ApiRequestQueueTable.ResultReceiver listener = table.newResultReceiver();
          if (listener != null) {
            try {
              listener.consume(table, result, last);
            } catch (Throwable t) {
              Logger.get().e(TAG, "Result consumer", t);
            }
          }
        })
        .whenCompleteAsync(Logger.onFailedResult(TAG, "API request " + table.id() + " failed", (origin) -> {
          ApiRequestQueueTable.ResultReceiver listener = table.newResultReceiver();
          if (listener != null) {
            try {
              retryable.set(listener.failed(table, origin));
            } catch (Throwable t) {
              Logger.get().e(TAG, "Result on fail", t);
            }
          }
        }))
        .get();
    }

    private static List<ApiRequestQueueTable> fetch() {
      List<ApiRequestQueueTable> list = new ArrayList<>();
      try (Cursor cur = YellowFleetApp.getAppContext().getContentResolver().query(ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND),
        null,
        "status = ? OR status = ?",
        new String[]{String.valueOf(ApiRequestQueueTable.Status.STATUS_READY.toDB()), String.valueOf(ApiRequestQueueTable.Status.STATUS_LOCATION_REQUIRED.toDB())}, null)) {
        // A null cursor from the resolver just leaves the list empty.
        if (cur != null) {
          if (cur.moveToFirst()) {
            do {
              ApiRequestQueueTable entry = ApiRequestQueueTable.getItem(cur);
              list.add(entry);
            } while (cur.moveToNext());
          }
        }
      } catch (Throwable t) {
        Logger.get().e(TAG, "fetch() failed", t);
      }
      return list;
    }

    private static boolean startSending(ApiRequestQueueTable table) {
      ContentValues values = new ContentValues();
      values.put("status", ApiRequestQueueTable.Status.STATUS_SENDING.toDB());
      return updateForOne("startSending", table, values);
    }

    /**
     * A ready status raises the try count from the in-memory value (for example 2 to 3) and leaves
     * finalized untouched. Every other status stamps finalized with the current time.
     */
    private static boolean endSending(ApiRequestQueueTable table, ApiRequestQueueTable.Status status) {
      ContentValues values = new ContentValues();
      values.put("status", status.toDB());
      if (status == ApiRequestQueueTable.Status.STATUS_READY) {
        values.put("trying", table.trying() + 1);
      } else {
        values.put("finalized", System.currentTimeMillis());
      }
      return updateForOne("endSending", table, values);
    }

    /**
     * Succeeds only when exactly one row with the table's ID was changed. Exceptions are logged
     * and count as failure, so callers keep the row in their batch.
     */
    private static boolean updateForOne(String method, ApiRequestQueueTable table, ContentValues values) {
      try {
        return YellowFleetApp.getAppContext().getContentResolver().update(ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND), values, "_id = ?", new String[]{String.valueOf(table.id())}) == 1;
      } catch (Throwable t) {
        Logger.get().e(TAG, method, t);
        return false;
      }
    }

    /**
     * Writes the location string and the ready status together. The in-memory row is updated only
     * after exactly one database row changed, so the object matches what is stored before it is
     * sent.
     */
    private static boolean setGps(GpsPoint gps, ApiRequestQueueTable table) {
      ContentValues values = new ContentValues();
      values.put("location", gps.toGpsString());
      values.put("status", ApiRequestQueueTable.Status.STATUS_READY.toDB());
      int count = YellowFleetApp.getAppContext().getContentResolver().update(ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND), values, "_id = ?", new String[]{String.valueOf(table.id())});
      if (count == 1) {
        table.updateOnGps(gps);
        return true;
      }
      return false;
    }
  }
}
