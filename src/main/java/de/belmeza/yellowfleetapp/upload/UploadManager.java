/*
 * Uploads queued form images one at a time and reschedules itself through an alarm. execute() gets
 * pending images from UploadHelper.fetch and waits until the most recently accessed image has been
 * idle for a minute. It then posts each image and releases any completers held in the shared
 * reference. handleCompletion finally picks the next alarm time. A shared AtomicBoolean lets
 * stop() halt a run between images and unlockUploads() resume. The static resetFailedUploadsBy
 * moves errored PNF rows back to a sendable state.
 */
package de.belmeza.yellowfleetapp.upload;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseArray;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.Alarm;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class UploadManager {

  static final String TAG = "YFForm-UploadManager";

  /**
   * Retry delay after HTTP 400, and the fallback when a run fails without a known delay.
   */
  private static final long DELAY = TimeUnit.MINUTES.toMillis(10);
  /**
   * Retry delay after HTTP 408.
   */
  private static final long DELAY_408 = TimeUnit.HOURS.toMillis(1);
  /**
   * Retry delay after HTTP 404 or 409, and after a run that had a valid image and no error.
   */
  private static final long DELAY_REPEAT = TimeUnit.MINUTES.toMillis(1);
  /**
   * Quiet period an image must have gone untouched before uploading starts.
   */
  private static final long SAFE_DELAY_BEFORE_UPLOAD = TimeUnit.MINUTES.toMillis(1);

  /**
   * Set by stop() and cleared by unlockUploads(). It is checked before and after the wait and
   * before each image, and while it is set no alarm is scheduled.
   */
  private final AtomicBoolean mLock = new AtomicBoolean(false);

  private static UploadManager gInstance = null;

  public static synchronized UploadManager instance() {
    if (gInstance == null) {
      gInstance = new UploadManager();
    }
    return gInstance;
  }

  /**
   * Rooted in the app files directory, so the app context must exist when instance() is first
   * called.
   */
  private final PartStorageImpl mPartStorage = new PartStorageImpl(YellowFleetApp.getAppContext().getFilesDir());

  private UploadManager() {
  }

  /**
   * The fragments already sent per upload, kept for the connection type that is set now.
   */
  public IPartStorage getPartStorage() {
    // The storage is checked against the current connection type on every access, not only once.
    mPartStorage.checkConsistency(ConfigurationManager.Connection.getConnection().ConnectionType);
    return mPartStorage;
  }

  // Alarmmanager request
  public void process() {
    execute();
  }

  /**
   * knownDelay is a one-element array so the lambdas can raise the retry delay. The completer
   * reference is handed to fetch, then drained one entry per processed image, and the rest are
   * drained at the end.
   */
  private ChainableFuture<Boolean> execute() {
    final long[] knownDelay = {0};
    final Context context = YellowFleetApp.getAppContext();
    final AtomicReference<Collection<ActionManager.Completer>> completer = new AtomicReference<>(null);

    return ChainableFuture.produceAsync(() -> UploadHelper.fetch(context, mLock, completer), UploadHelper.onContext()).thenApplyAsync((list) -> {
      if (mLock.get()) {
        return false;
      }
      boolean oneValid = false;
      long lastAccessTime = 0L;
      for (UploadHelper.UploadImage image : list) {
        if (!oneValid && image.isValid()) {
          oneValid = true;
        }
        if (image.lastAccessTime() > lastAccessTime) {
          lastAccessTime = image.lastAccessTime();
        }
      }
      // Example: 20 s after the last access, diff = 60000 - 20000 = 40000 ms of sleep. An empty
      // list leaves lastAccessTime at 0, which makes diff hugely negative, so there is no wait. A
      // future timestamp is capped at 60000.
      final long diff = Math.min(SAFE_DELAY_BEFORE_UPLOAD - (System.currentTimeMillis() - lastAccessTime), SAFE_DELAY_BEFORE_UPLOAD);
      // Skips sleeps of 50 ms or less.
      if (diff > 50L) {
        NumberFormat format = NumberFormat.getIntegerInstance();
        Logger.get().w(TAG, "execute() wait for PNF completion for " + format.format(diff) + " ms");
        Thread.sleep(diff);
      }
      // Checked again because stop() may have been called during the sleep.
      if (mLock.get()) {
        return false;
      }

      processUploadItems(context, list, knownDelay, completer);

      // The result tells handleCompletion whether a follow-up run is worth scheduling.
      return oneValid;
    }, ChainableFuture.de()).whenCompleteAsync((ok, e) -> {
      // getAndSet(null) ensures each remaining completer is marked exactly once, even when the
      // upload step threw.
      Collection<ActionManager.Completer> todo = completer.getAndSet(null);
      if (todo != null) {
        for (ActionManager.Completer c : todo) {
          c.makeSuccess();
        }
      }
      handleCompletion(ok, (e != null ? ChainableFuture.extractOriginException(e) : null), knownDelay);
    }, ChainableFuture.de());
  }

  /**
   * A failure is recorded on its own image and the loop moves on. One collected error is rethrown
   * after all images have been tried, so a single bad image does not block the others.
   */
  private void processUploadItems(Context context, List<UploadHelper.UploadImage> list, long[] knownDelay, AtomicReference<Collection<ActionManager.Completer>> completer) throws Throwable {
    Throwable wrapThrowable = null;
    for (UploadHelper.UploadImage image : list) {

      if (mLock.get()) {
        break;
      }

      // Invalid entries are marked as failed without sending any request.
      if(! image.isValid()) {
        UploadHelper.updateOnError(context, image, new Exception("Invalid Upload Entry"));

      } else try (AdjustUploadImage.UploadContent content = new AdjustUploadImage.UploadContent(image)) {

        // POSTs the prepared file with its length and checksum, using a path built from fileId,
        // pnfId and form position. get() blocks, so only one upload runs at a time. The
        // try-with-resources closes the content afterwards.
        ApiProcessor.request(ApiUtils.makeRequest((r) -> r
                .setContent(content.getOutputFile(), ApiRequest.ContentType.fromMime(image.mime()))
                .setMethod(ApiRequest.Method.POST)
                .setContentLength(content.getContentLength())
                .addHeader("X-CHECKSUM", content.getContentHash())
                .setUrlPath(FleetCommands.Cmd.UPLOAD_IMAGE, image.fileId(), String.valueOf(image.pnfId()), String.valueOf(image.positionInForm())))
                .hostAsync())
                .setConnectionTimeout(1, TimeUnit.MINUTES)
                .setReadTimeout(1, TimeUnit.MINUTES)
                .enqueueBackground(context).get();

        UploadHelper.updateOnComplete(context, image);

      } catch (Throwable e0) {

        final Throwable tmp = ChainableFuture.extractOriginException(e0);
        UploadHelper.updateOnError(context, image, tmp);

        if (tmp instanceof YfApiException) {
          YfApiException apiException = (YfApiException) tmp;
          // The largest delay among these codes is kept. For example, a 404 (1 min) followed by a
          // 408 gives 1 h. These codes always replace the stored error, so the last one wins. Any
          // other error is kept only if it came first.
          if (apiException.httpResponse() == 400 || apiException.httpResponse() == 404 || apiException.httpResponse() == 409 || apiException.httpResponse() == 408) {
            final long tmpDelay = apiException.httpResponse() == 408 ? DELAY_408
                    : (apiException.httpResponse() == 400 ? DELAY : DELAY_REPEAT);
            if (tmpDelay > knownDelay[0]) {
              knownDelay[0] = tmpDelay;
            }
            wrapThrowable = tmp;
          } else if (wrapThrowable == null) {
            wrapThrowable = tmp;
          }
        } else if (wrapThrowable == null) {
          wrapThrowable = tmp;
        }
      }
      // One completer is released per processed image, whether it succeeded, failed or was
      // invalid, in iterator order.
      Collection<ActionManager.Completer> todo = completer.get();
      if (todo != null && !todo.isEmpty()) {
        Iterator<ActionManager.Completer> it = todo.iterator();
        ActionManager.Completer c = it.next();
        c.makeSuccess();
        it.remove();
      }
    }
    if(wrapThrowable != null) {
      throw wrapThrowable;
    }
  }

  /**
   * No alarm is set when the lock is held, or when the run ended without error and without any
   * valid image.
   */
  private void handleCompletion(Boolean ok, Throwable wrapThrowable, long[] knownDelay) {
    if (mLock.get() || (wrapThrowable == null && !Boolean.TRUE.equals(ok))) {

      if (wrapThrowable != null) {
        Logger.get().e(TAG, "execute() ends without re-start time point set, but with exception " + wrapThrowable);
      } else {
        Logger.get().d(TAG, "execute() ends without re-start time point set");
      }
      return;
    }
    // Examples: success with a valid image gives 1 min; an error with no API delay gives 10 min; a
    // 408 during the run gives 1 h.
    final long delay = knownDelay[0] != 0L ? knownDelay[0] : ((wrapThrowable == null && Boolean.TRUE.equals(ok)) ? DELAY_REPEAT : DELAY);
    final long nextStart = System.currentTimeMillis() + delay;
    // The alarm is armed on the UI thread and fires TimedJob.
    ChainableFuture.runAsyncUI(() ->
            new Alarm(1, "UploadManager$TimedJob", 111, new Intent(YellowFleetApp.getAppContext(), TimedJob.class), 0).setOverride(2).alarm(nextStart));
    if (wrapThrowable != null) {
      Logger.get().e(TAG, "execute() next start " + DateTimeUtils.toLogString(nextStart) + ", exception " + wrapThrowable);
    } else {
      Logger.get().w(TAG, "execute() ends with next start at " + DateTimeUtils.toLogString(nextStart));
    }
  }

  /**
   * The lock is set before the run starts, so that execute() returns false right after fetching.
   * It still releases completers and schedules nothing. Errors from that run are swallowed.
   */
  public ChainableFuture<Void> stop() {
    mLock.set(true);
    return ChainableFuture.runAsync(() -> {
      try {
        execute().get();
      } catch (Throwable e) {
        // silently
      }
    });
  }

  public void unlockUploads() {
    // compareAndSet restarts only when uploads were actually stopped, and only once for concurrent
    // callers.
    if (mLock.compareAndSet(true, false)) {
      execute();
    }
  }

  /**
   * Only on an upgrade from version code 4077 or lower: every errored entry with uploads is fully
   * requeued. The int cast keeps the lower 32 bits, which hold the handled count.
   */
  public static void resetFailedUploadsDueMigration(YellowFleetApp.UpgradeStatus upgradeStatus, int priorVersionCode) {
    if(upgradeStatus == YellowFleetApp.UpgradeStatus.UPGRADE && priorVersionCode <= 4077) {
      int uploads = 0;
      try {
        uploads = (int)resetFailedUploadsBy(0L, null, ResetType.COMPLETE);
      } catch (Exception ignore) {
      }
      Logger.get().d(TAG, "Migration: reset " + uploads + " upload entries");
    }
  }

  public enum ResetType {
    COMPLETE,
    UPDATE_ON_CONFIRMATION_ONLY,
    UPDATE_IMAGES,
    INFO_ONLY;

    /**
     * Any other string maps to COMPLETE.
     */
    public static ResetType fromPNA(String type) {
      switch (type) {
        case "force":
          return UPDATE_IMAGES;
        case "confirm":
          return UPDATE_ON_CONFIRMATION_ONLY;
        case "check":
          return INFO_ONLY;
      }
      return COMPLETE;
    }
  }

  /**
   * A custom selection takes precedence and is run without arguments. Otherwise a reference id of
   * 0 selects all errored rows with uploads, and any other id selects the errored rows of that
   * pnfid.
   */
  public static long resetFailedUploadsBy(long byReferenceId, String selectCustom, ResetType type) throws Exception {

    final String selection = selectCustom != null ? selectCustom : (byReferenceId == 0L
            ? "status = ? AND uploads <> 0"
            : "status = ? AND pnfid = ?");

    final String[] args = selectCustom != null ? null : (byReferenceId == 0L
            ? new String[]{String.valueOf(MSG_STATE.STATUS_ERROR.toDB())}
            : new String[]{String.valueOf(MSG_STATE.STATUS_ERROR.toDB()), String.valueOf(byReferenceId)});

    Logger.get().d(TAG, "resetFailedUploadsBy(" + type + ", select: " + selection + ", arg: " + Arrays.toString(args) + ")");

    final ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
    final SparseArray<Long> mapped = new SparseArray<>();
    int total = 0;
    // Newest first. Only the first 20 rows are mapped from row id to PnfId, while total counts all
    // matches.
    try (Cursor cursor = resolver.query(PnfProvider.URI, null, selection, args, "inserttime DESC")) {
      if (cursor != null && cursor.moveToFirst()) {
        int p = 0;
        total = cursor.getCount();
        do {
          final PnfTable item = PnfTable.getItem(cursor);
          mapped.append(item.Id, item.PnfId);
        } while (++p < 20 && cursor.moveToNext());
      }
    }

    if (mapped.size() == 0) {
      return 0L;
    }

    // Scans safely_yfc payloads that contain |531| and collects the sixth pipe-separated field as
    // a reference. If any selected PnfId is missing from that set, nothing is reset and 0 is
    // returned.
    if (type == ResetType.UPDATE_ON_CONFIRMATION_ONLY) {
      Set<Long> refInProcess = new HashSet<>();
      try (Cursor cursor = DatabaseHelper.getInstance(YellowFleetApp.getAppContext())
              .getReadableDatabase()
              .query("safely_yfc", new String[]{"payload"}, "payload LIKE '%|531|%'", null, null, null, null)) {
        if (cursor.moveToFirst()) {
          do {
            String[] parts = cursor.getString(cursor.getColumnIndexOrThrow("payload")).split("\\|");
            if (parts.length > 5) {
              try {
                refInProcess.add(Long.parseLong(parts[5]));
              } catch (Throwable ignore) {
              }
            }

          } while (cursor.moveToNext());
        }
      }

      Logger.get().d(TAG, "resetFailedUploadsBy() confirmed found: " + refInProcess);
      for (int p = 0; p < mapped.size(); ++p) {
        if (!refInProcess.contains(mapped.valueAt(p))) {
          return 0L;
        }
      }
    }

    Logger.get().d(TAG, "resetFailedUploadsBy() update for: " + mapped);

    int affected = 0;
    if (type != ResetType.INFO_ONLY) {
      // COMPLETE requeues rows as ready to send, with fresh times. The other types set
      // waiting-for-upload, and only on rows whose uploads column is nonzero.
      final MSG_STATE state = (type == ResetType.COMPLETE ? MSG_STATE.STATUS_READY_TO_SEND : MSG_STATE.STATUS_WAIT_OF_UPLOAD);
      final ContentValues values = new ContentValues();
      values.put("retrytime", 0L);
      values.put("retrycounter", 0);
      if (type == ResetType.COMPLETE) {
        values.put("inserttime", System.currentTimeMillis());
        values.put("updatetime", System.currentTimeMillis());
      }
      values.put("status", state.toDB());
      values.put("trycounter", 1);
      final String addOn = (type == ResetType.COMPLETE ? "" : " AND uploads <> 0");
      for (int p = 0; p < mapped.size(); ++p) {
        int itemId = mapped.keyAt(p);
        if (type == ResetType.COMPLETE) {
          // Set inside the loop so each row gets its own message counter.
          values.put("yfcounter", MessageQueueManager.getNextMsgEnum());
        }
        affected += resolver.update(PnfProvider.URI, values, "_id = ?" + addOn, new String[]{String.valueOf(itemId)});
      }
    } else {
      affected = mapped.size();
    }
    // upper 32 bits: number of matching entries, lower 32 bits: handled entries
    return affected | (((long) total) << 32);
  }

  /**
   * Receiver for the alarm set in handleCompletion; each delivery starts a new upload run.
   */
  public static class TimedJob extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      UploadManager.instance().process();
    }
  }
}
