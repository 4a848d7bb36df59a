/*
 * Keeps a subcontractor logon valid and logs it out after inactivity. start records the login time
 * as the last GUI activity and schedules a unique periodic Validator, and update refreshes that
 * timestamp from the GUI. The Validator resets credentials when the app is in the background and
 * the configured timeout has passed since that activity. On an IDLE registration it stops the
 * tunnel and cancels itself. validate lets the GUI check the state and triggers
 * stopCurrentOperationMode, with gReLaunching keeping more than one such stop from being launched
 * at a time.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.TimeUnit;

public class SCValidation {
    private static final String TAG = "SubContractor-Logon-Validator";

    /**
     * Milliseconds timestamp written by start and update and read by Validator.
     */
    private static final String KEY_LAST_GUI_ACTIVITY = "pref_subcontractor_last_gui_activity";

    /**
     * Set while a stop launched from validate is pending; cleared by start and by the failure
     * callback in launchUnregistering.
     */
    private static boolean gReLaunching;

    public static void start(Context context, SCRegistration registration) {
        gReLaunching = false;

        // Only a RUNNING registration schedules the validator.
        if (registration.state(context) != SCRegistration.State.RUNNING) {
            return;
        }

        // The default period is 16 minutes when developer options are shown, otherwise 60.
        long validateAfter = TimeUnit.MINUTES.toMillis(ConfigurationManager.App.showDevOption() ? 16 : 60);

        // With an expiry time, the period becomes the time left plus 1 ms, capped at the default
        // and never below 15 minutes, the WorkManager minimum periodic interval. Example: a
        // default of 60 minutes and expiry in 30 minutes give about 30 minutes; expiry in 5
        // minutes or already past gives 15.
        if (registration.expiredTime() != 0L)
            validateAfter = Math.max(
                Math.min((registration.expiredTime() - System.currentTimeMillis() + 1), validateAfter),
                TimeUnit.MINUTES.toMillis(15)
            );

        // Resetting the timestamp makes the inactivity timeout count from this start.
        PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putLong(KEY_LAST_GUI_ACTIVITY, System.currentTimeMillis())
                            .apply();

        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(Validator.class,
                                                                        validateAfter,
                                                                        TimeUnit.MILLISECONDS).build();

        // CANCEL_AND_REENQUEUE replaces any validator already scheduled under the same name.
        WorkManager.getInstance(context)
                            .enqueueUniquePeriodicWork(Validator.class.getName(),
                                                        ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                                                        request);

        Logger.get().d(TAG, "start() - validator activated for " + validateAfter);
    }

    /**
     * Non-subcontractor mode always counts as valid. Any state other than RUNNING starts a stop;
     * an IDLE state passes reset true, so stopCurrentOperationMode first stops tracking and
     * communication and passes true to resetCredentials.
     */
    public static boolean validate(Context context) {
        if (SCRegistration.Mode.current(context) != SCRegistration.Mode.SUBCONTRACTOR)
            return true;

        SCRegistration.State gui_state = SCSession.current(context).registration().state(context);
        Logger.get().d(TAG, "Check on GUI: " + gui_state);

        boolean running = gui_state == SCRegistration.State.RUNNING;
        if (!running)
            launchUnregistering(context, gui_state == SCRegistration.State.IDLE);

        return running;
    }

    private static void launchUnregistering(Context context, boolean reset) {
        // The flag stays set after a successful stop until start clears it, so further validate
        // calls launch nothing.
        if (!gReLaunching) {
            gReLaunching = true;

            final Context app = context.getApplicationContext();

            Logger.get().d(TAG, "launchUnregistering()");

            // Runs the stop off the calling thread; setUnknown is false, so the operation mode is
            // kept.
            ChainableFuture.runAsync(() -> SCSession.stopCurrentOperationMode(app, false, reset))
                            .whenCompleteAsync(Logger.onFailedResult(TAG,
                                                                "validate() for stop failed",
                                                                exception -> gReLaunching = false));
        }
    }

    /**
     * Only subcontractor mode refreshes the timestamp; other modes leave it untouched.
     */
    public static void update(Context context) {
        if (SCRegistration.Mode.current(context) == SCRegistration.Mode.SUBCONTRACTOR) {
            Logger.get().d(TAG, "GUI last activity set now");

            PreferenceManager.getDefaultSharedPreferences(context)
                                .edit()
                                .putLong(KEY_LAST_GUI_ACTIVITY, System.currentTimeMillis())
                                .apply();
        }
    }

    public static void onStopSC(Context context) {
        Logger.get().d(TAG, "Validator cancelled");
        WorkManager.getInstance(context).cancelUniqueWork(Validator.class.getName());
    }

    public static class Validator extends Worker {
        /**
         * Set by onStopped and checked once, at the beginning of doWork.
         */
        private volatile boolean bCancelled = false;

        public Validator(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            if (!bCancelled) {
                Context context = getApplicationContext();
                if (SCRegistration.Mode.current(context) == SCRegistration.Mode.SUBCONTRACTOR) {
                    boolean gui_on_foreground = AppUtils.ForegroundDetector.instance().isInForeground();
                    SCRegistration.State gui_state = SCSession.current(context).registration().state(context);
                    long last_gui_activity;
                    long deadline;

                    Logger.get().d(TAG, "Validation on state " + gui_state
                            + "; GUI on foreground: " + gui_on_foreground
                            + "; thread: " + Thread.currentThread().getName());

                    // Only a RUNNING registration with the app in the background is checked; a
                    // missing timestamp defaults to now, which gives diff 0 and no logout.
                    if (gui_state == SCRegistration.State.RUNNING && !gui_on_foreground) {
                        last_gui_activity = PreferenceManager.getDefaultSharedPreferences(context)
                                                    .getLong(KEY_LAST_GUI_ACTIVITY, System.currentTimeMillis());

                        // Example: a timeout of 30 gives 1,800,000 ms; a last activity 45 minutes
                        // ago gives diff 2,700,000, so deadline <= diff and the credentials are
                        // reset.
                        deadline = TimeUnit.MINUTES.toMillis(SCRegistration.getTimeout(context));

                        long diff = System.currentTimeMillis() - last_gui_activity;
                        Logger.get().d(TAG,"Validator: check timeout expiry: " + deadline
                                                                    + " <= " + diff);

                        if (deadline <= diff) {
                            // go idle because time to logout is passed
                            SCRegistration.resetCredentials(context, false);
                            // Clearing the sessions makes current() rebuild from the reset
                            // storage, so the re-read state reflects the logout.
                            SCSession.resetAll();
                            gui_state = SCSession.current(context).registration().state(context);
                        }
                    }

                    // An IDLE state, found directly or after the timeout reset, leads to
                    // asynchronous steps: stop the tunnel, reset credentials with true, clear the
                    // sessions and then cancel this periodic work.
                    if (gui_state == SCRegistration.State.IDLE) {
                        Logger.get().d(TAG, "Validation failed on state " + gui_state);

                        ChainableFuture.runAsync(() -> {
                                CommunicationService.actionStopAsync(context).get();
                                SCRegistration.resetCredentials(context, true);
                                SCSession.resetAll();
                            }, ChainableFuture.de())
                            .thenAcceptAsync(state -> SCValidation.onStopSC(context))
                            .whenCompleteAsync(Logger.onFailedResult(TAG,
                                                                        "Validator could not stop tunnel"),
                                                ChainableFuture.de());
                    }
                }
            }
            // Success is returned in every case, so the periodic runs go on until onStopSC cancels
            // the work.
            return Result.success();
        }

        @Override
        public void onStopped() {
            bCancelled = true;
        }
    }
}
