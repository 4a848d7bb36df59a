/*
 * Checks for an app update through the Play Core AppUpdateManager and, depending on how old the
 * installed version is, starts an immediate or flexible update flow or offers to install an update
 * that has already been downloaded. applicationStart queues work for the main UI start;
 * retrieveInfo queries update info asynchronously and hands the manager and the info to a
 * callback, or null when there is no update or the query fails. After a first positive answer it
 * waits 30 seconds and queries again, and it only proceeds when the activity is at least RESUMED.
 * Two static flags are shared by every path: gFlowInProgress keeps a second flow or install dialog
 * from opening while one is active, and gDoNotAskNowAgain stops further prompts for the rest of
 * the process once the user declines. The constructor, hasNextSyncAlarm and setNextSyncAlarm
 * contain no logic.
 */
package de.belmeza.yellowfleetapp.update;

import android.app.Activity;
import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

public class UpdateManager
{

  // - T Y P E ------------------------------------------------------------------------------------------------------

  private enum InstallStep
  {
    /**
     * Each constant mirrors one InstallStatus code, so from() can turn the library's int into a
     * value that can be switched on.
     */
    IS_UNKNOWN(InstallStatus.UNKNOWN), IS_PENDING(InstallStatus.PENDING), IS_DOWNLOADING(InstallStatus.DOWNLOADING),
    IS_DOWNLOADED(InstallStatus.DOWNLOADED), IS_INSTALLING(InstallStatus.INSTALLING),
    IS_INSTALLED(InstallStatus.INSTALLED), IS_FAILED(InstallStatus.FAILED), IS_CANCELED(InstallStatus.CANCELED);

    /**
     * The InstallStatus int that from() matches against.
     */
    private final int mState;

    InstallStep(int state)
    {
      mState = state;
    }


    /**
     * Get Install state for given State
     *
     * @param state requested state
     *
     * @return {@link #IS_UNKNOWN} or found step state
     */
    private static @NonNull InstallStep from(int state)
    {
      // Linear search over all eight constants, e.g. InstallStatus.DOWNLOADED gives IS_DOWNLOADED;
      // any code not listed falls back to IS_UNKNOWN, which handleUpdateSteps reads as no update
      // in progress.
      for (InstallStep entry : InstallStep.values())
      {
        if (entry.mState == state)
          return entry;
      }
      return IS_UNKNOWN;
    }

  }

  // - C O N S T A N T S ---------------------------------------------------------------------------------------------

  private static final String TAG = "UpdateManager";
  /**
   * Thirty seconds, used both as the pause before the second update check and as the auto-close
   * time of the install confirmation dialog.
   */
  private static final long DELAY_FOR_UPDATE_START = TimeUnit.SECONDS.toMillis(30);
  /**
   * Staleness thresholds in days: one day or more allows the flexible flow, two days or more
   * prefers the immediate flow when it is allowed.
   */
  private static final int DAYS_FOR_FLEX = 1;
  private static final int DAYS_FOR_IMMEDIATE = 2;

  // - S T A T I C   V A R I A B L E S -------------------------------------------------------------------------------

  private static boolean gFlowInProgress = false;
  /**
   * Set when the user cancels a flow, answers no to the install dialog or acknowledges an install
   * error; applicationStart then returns at once, and nothing in this class clears it.
   */
  private static boolean gDoNotAskNowAgain = false;

  // - M E M B E R   V A R I A B L E S ------------------------------------------------------------------------------

  public UpdateManager(Context unused)
  {}


  /**
   * Always reports that no alarm is set.
   */
  public boolean hasNextSyncAlarm()
  {
    return false;
  }


  /**
   * The timestamp is ignored.
   */
  public void setNextSyncAlarm(long timestamp)
  {

  }


  /**
   * The application was started
   *
   */
  public void applicationStart()
  {
    // Skip if the user declined an update before
    if (gDoNotAskNowAgain)
      return;

    Logger.get().d(TAG, "applicationStart()");
    // The callback gets the activity and a future that this code completes once the first check
    // has answered.
    PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (activity, future) ->
    {
      retrieveInfo(null, activity, (_man1, info1) ->
      {
        // The future is completed as soon as the first check answers, before the 30-second wait
        // starts, whether or not an update was found.
        future.complete(null);

        // If there in no update, nothing even to handle
        if (info1 == null)
        {
          Logger.get().i(TAG, "There is no update");
          return;
        }

        // Wait time for next start
        retrieveInfo(ChainableFuture.runAsync(() ->
        {
          //noinspection BusyWait
          Thread.sleep(DELAY_FOR_UPDATE_START);
        }), activity, (man2, info2) ->
        {
          GraphicHelper.ensureActivityBy(activity);

          // info2 comes from a second query that runs only after the 30-second sleep in the
          // predecessor future; a flow is started only if an update is still reported and the
          // activity is at least RESUMED, so nothing is launched onto a screen that has gone to
          // the background during the wait.
          if (info2 != null && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
            handleUpdateSteps(activity, man2, info2);
        });
      });
    });
  }


  // - P R I V A T E   M E T H O D S ---------------------------------------------------------------------------------

  private static void retrieveInfo(@Nullable ChainableFuture<Void> predecessor,
                                   @NonNull Context context,
                                   @NonNull BiConsumer<AppUpdateManager, AppUpdateInfo> resultCallback)
  {
    // Without a predecessor, an already completed future is used, so the query is scheduled at
    // once; with one, the query waits for it, as in the delayed second check.
    ChainableFuture<Void> start = predecessor == null ? ChainableFuture.completedFuture(null) : predecessor;

    // Failures in this asynchronous step, such as an exception from creating the manager, are only
    // logged by the whenCompleteAsync handler, and the callback is not called.
    start.thenAcceptAsync(_void ->
    {
      // A new AppUpdateManager is created for each query and handed to the callback together with
      // the info, so the later flow uses the same instance.
      AppUpdateManager man = AppUpdateManagerFactory.create(context);
      man.getAppUpdateInfo().addOnCompleteListener(task ->
      {
        try
        {
          if (task.isSuccessful())
          {
            AppUpdateInfo info = task.getResult();
            // UPDATE_AVAILABLE falls through to DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, so both
            // pass the info on; the in-progress case lets handleUpdateSteps pick up a download
            // that is already running.
            switch (info.updateAvailability())
            {
              case UpdateAvailability.UPDATE_AVAILABLE:

              case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                Logger.get().d(TAG, "AppUpdateManager.getAppUpdateInfo() update available");
                resultCallback.consume(man, info);
                break;

              case UpdateAvailability.UPDATE_NOT_AVAILABLE:

              case UpdateAvailability.UNKNOWN:
              // Not available, unknown and any other availability value all report null, which
              // callers treat as no update.
              default:
                resultCallback.consume(man, null);
            }
          }
          else
          {
            // A failed query also reports null, so a failure looks the same to the caller as
            // having no update.
            Logger.get().e(TAG, "AppUpdateManager.getAppUpdateInfo() failed: " + task.getException());
            resultCallback.consume(man, null);
          }
        }
        catch (Throwable ex)
        {
          // An exception thrown inside the callback is only logged; the callback is not called a
          // second time.
          Logger.get().e(TAG, "Handling of AppUpdateManager.getAppUpdateInfo() failed: " + ex);
        }
      });
    }).whenCompleteAsync(Logger.onFailedResult(TAG, "retrieveInfo() failed"));
  }


  /**
   * Handle any step for the update
   *
   * @param activity Managing UI
   * @param man      Update manager
   * @param info     gotten update info
   */
  private static void handleUpdateSteps(@NonNull ComponentActivity activity,
                                        @NonNull AppUpdateManager man,
                                        @NonNull AppUpdateInfo info)
  {
    // Any known install status, or a developer-triggered update, means an update was already
    // started. Only IS_DOWNLOADED leads to the install prompt, while states such as IS_DOWNLOADING
    // are just logged and no new flow is started.
    InstallStep state = InstallStep.from(info.installStatus());

    // Update already in progress
    if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
        state != InstallStep.IS_UNKNOWN)
    {
      // Not all are downloaded
      if (state != InstallStep.IS_DOWNLOADED)
        Logger.get().d(TAG, "handleUpdateSteps() wrong status: " + state);
      else
        // Show dialog for installation
        completeUpdate();
      return;
    }

    // Determine staleness days. If it is unknown, use the minimal value of one
    int staleness = Objects.requireNonNullElse(info.clientVersionStalenessDays(), DAYS_FOR_FLEX);
    // clientVersionStalenessDays() may be null and then counts as DAYS_FOR_FLEX (1). Examples:
    // staleness 3 with IMMEDIATE allowed takes the immediate flow; staleness 3 with only FLEXIBLE
    // allowed, or staleness 1, takes the flexible flow; staleness 0 does nothing.
    Logger.get().d(TAG, "There is an update to version " + info.availableVersionCode() + "; staleness: " + staleness);

    // Immediate
    if (staleness >= DAYS_FOR_IMMEDIATE && info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)))
      getUpdateImmediate(activity, man, info);
      // Flexible
    else
    if (staleness >= DAYS_FOR_FLEX && info.isUpdateTypeAllowed(AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)))
      getUpdateFlex(activity, man, info);
    else
    {
      // Only logged when the update is old enough but no suitable type is allowed; staleness 0
      // ends quietly.
      if (staleness >= DAYS_FOR_FLEX)
        Logger.get().e(TAG, "Update is not allowed");
    }
  }


  /**
   * Make a flexible update
   *
   * @param activity Managing UI
   * @param man      manager to load updates
   * @param info     update info
   */
  private static void getUpdateFlex(@NonNull Activity activity,
                                    @NonNull AppUpdateManager man,
                                    @NonNull AppUpdateInfo info)
  {
    // Only one flow at a time: the flag is set here and cleared only in FlexData.close().
    if (gFlowInProgress)
      return;
    gFlowInProgress = true;

    // One object listens both to install state changes and to the user's answer in the update
    // dialog. The constructor registers the state listener before starting the flow.
    @SuppressWarnings("unused")
    class FlexData implements InstallStateUpdatedListener, OnCompleteListener<Integer>
    {
      private final AppUpdateManager mMan;
      /**
       * Begun only when the user accepts the download, and finished in close().
       */
      private ActionManager.Completer mNotification = null;

      private FlexData(@NonNull Activity activity, @NonNull AppUpdateManager man, @NonNull AppUpdateInfo info)
      {
        mMan = man;
        Logger.get().d(TAG, "getUpdateFlex - started");
        man.registerListener(this);
        man.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))
            .addOnCompleteListener(this);
      }


      /**
       * Clears gFlowInProgress, finishes the notification and unregisters the listener; a repeated
       * call finds mNotification already null.
       */
      private void close()
      {
        Logger.get().d(TAG, "getUpdateFlex - closed");

        // Make to pendant
        gFlowInProgress = false;

        // free Action
        if (mNotification != null)
        {
          mNotification.makeSuccess();
          mNotification = null;
        }

        // Remove yours
        mMan.unregisterListener(FlexData.this);
      }


      @Override
      public void onStateUpdate(@NonNull InstallState state)
      {
        // Handle intermediate stat
        switch (InstallStep.from(state.installStatus()))
        {
          // Terminal or installing states end the tracking; pending, downloading and unknown
          // states fall through the switch without action.
          case IS_INSTALLING, IS_FAILED, IS_CANCELED, IS_INSTALLED ->
            // no more progress
            close();

          // close() must run first because it clears gFlowInProgress; otherwise completeUpdate
          // would stop at its own guard and never show the prompt.
          case IS_DOWNLOADED ->
          {
            // Show dialog for installation
            close();
            completeUpdate();
          }

        }
      }


      @Override
      public void onComplete(@NonNull Task<Integer> task)
      {
        // This is called if user interacted on the update dialog

        try
        {
          // getResult() throws for a failed task, and a null result fails on unboxing; both land
          // in the catch block, which closes the flow.
          switch (task.getResult())
          {
            case Activity.RESULT_CANCELED ->
            {
              // Declining stops later prompts in this process through applicationStart.
              gDoNotAskNowAgain = true;
              close();
              Logger.get().i(TAG, "getUpdateFlex - Update was cancelled by user.");
            }

            case Activity.RESULT_OK ->
            {
              // Accepting keeps the listener registered while the download runs; close() finishes
              // this notification later.
              mNotification = ActionManager.instance().begin(ModuleIdentifiers.UPDATE_DOWNLOADING);
              Logger.get().i(TAG, "getUpdateFlex - Update is performing.");
            }

            // Any other result code ends the flow without setting the do-not-ask flag.
            default ->
            {
              close();
              Logger.get().i(TAG, "getUpdateFlex - Update failed.");
            }

          }
        }
        catch (Throwable ex)
        {
          // Close if there was a failure
          close();
          Logger.get().e(TAG, "getUpdateFlex - update result failed: " + ex);
        }
      }

    } // class

    // Trigger the update
    new FlexData(activity, man, info);
  }


  /**
   * Make a immediate update
   *
   * @param activity Managing UI
   * @param man      manager to load updates
   * @param info     update info
   */
  private static void getUpdateImmediate(@NonNull Activity activity,
                                         @NonNull AppUpdateManager man,
                                         @NonNull AppUpdateInfo info)
  {
    // May the update flow is working, cancel ourself even
    if (gFlowInProgress)
      return;
    Logger.get().d(TAG, "getUpdateImmediate()");

    // The flag is set before the flow starts and cleared in the completion listener, which runs on
    // DefaultExecutor.
    gFlowInProgress = true;

    Task<Integer> resultSup = man.startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
    resultSup.addOnCompleteListener(DefaultExecutor.instance(), task ->
    {
      // Cleared before getResult(), so the flag is reset even when reading the result throws.
      gFlowInProgress = false;
      try
      {
        switch (task.getResult())
        {
          case Activity.RESULT_CANCELED ->
          {
            // As in the flexible flow, a cancel suppresses further prompts in this process.
            gDoNotAskNowAgain = true;
            Logger.get().i(TAG, "Update was cancelled by user.");
          }

          case Activity.RESULT_OK ->
              Logger.get().i(TAG, "Update is performing.");

          default ->
              Logger.get().i(TAG, "Update failed.");

        }

      }
      catch (Throwable ex)
      {
        Logger.get().e(TAG, "Update result failed: " + ex);
      }
    });
  }


  private static void completeUpdate()
  {
    // Returns without a dialog while any flow or another install prompt is active.
    if (gFlowInProgress)
      return;
    // The flag stays set until the dialog reports a result. The dialog cannot be cancelled, closes
    // by itself after DELAY_FOR_UPDATE_START, and needs the queued activity to be an
    // AppCompatActivity for the cast.
    gFlowInProgress = true;

    // Query confirmation
    PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (activity, future) ->
      BaseDialogInline.advance(activity,
        1,
        new BaseDialog.Builder((AppCompatActivity) activity)
            .setTitle(R.string.app_name)
            .setMessage(R.string.install_update_question)
            .setCancelable(false)
            .setAutoClose(DELAY_FOR_UPDATE_START)
            .setPositiveButton(R.string.yes)
            .setNegativeButton(R.string.no),
        (_a, _r) ->
        {
        },
        (a, r)->
        {
          // Every result clears the flag and completes the queued future. Positive installs,
          // negative suppresses further prompts, and any other action ends the dialog without
          // either.
          gFlowInProgress = false;
          future.complete(null);
          if (r.action() == BaseDialog.ACTION_POSITIVE)
            performUpdateCompletion(a);
          else if (r.action() == BaseDialog.ACTION_NEGATIVE)
            gDoNotAskNowAgain = true;
        }
      ).showForResult(null, 1)
    );
  }


  /**
   * perform update completion
   *
   * @param context managing UI
   */
  private static void performUpdateCompletion(@NonNull Context context)
  {
    // Get context info, get manager
    retrieveInfo(null, context, (man, info) ->
    {
      // Handle it only, if it was the registered update
      if (info == null || InstallStep.from(info.installStatus()) != InstallStep.IS_DOWNLOADED)
      {
        // The info is queried again because the state may have changed while the dialog was open;
        // completion only goes ahead if the update is still in IS_DOWNLOADED.
        Logger.get().a(TAG, "performUpdateCompletion - it is not possible");
        return;
      }

      // The completion result is handled on DefaultExecutor; a successful task needs nothing
      // further here.
      man.completeUpdate().addOnCompleteListener(DefaultExecutor.instance(), task ->
      {
        if (!task.isSuccessful())
        {
          // An unsuccessful task may carry no exception, so a CancellationException stands in and
          // the error message always has text.
          Exception ex = Objects.requireNonNullElse(task.getException(), new CancellationException("Cancelled by user"));
          // The message comes from the application context because this runs outside any activity.
          String errMsg = YellowFleetApp.getAppContext().getString(R.string.installation_error, ex.toString());

          // Visualize the result in the dialog
          PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (activity, future) ->
          {
            // The error dialog waits for the next main UI start and needs that activity to be an
            // AppCompatActivity.
            BaseDialogInline.advance(activity,
                1,
                new BaseDialog.Builder((AppCompatActivity) activity)
                    .setTitle(R.string.app_name)
                    .setMessage(errMsg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok),
                (_a, _r) ->
                {
                },
                (a, r)->
                {
                  // Acknowledging the error also stops further update prompts in this process and
                  // releases the queued future.
                  gDoNotAskNowAgain = true;
                  future.complete(null); }
              )
              .showForResult(null, 1);
          });
        }
      });
    });
  }


}
