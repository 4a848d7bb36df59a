/*
 * Reports the power-save and battery-optimization status as a three-valued State and shows warning
 * dialogs that lead to the matching system settings. When invoked as a broadcast receiver, it
 * reads the current power-save state and publishes it through Flow; the static checks query
 * PowerManager via the application context. Both warnings are queued in PendingPool for the main
 * UI start and signal completion through the callback's second argument when the dialog is
 * dismissed. The battery-optimization warning is limited by a countdown kept in a static field and
 * mirrored in default shared preferences.
 */
package de.belmeza.yellowfleetapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

public class PowerManagementOptimization extends BroadcastReceiver {
    private static final String TAG = "PowerManagementOptimization";

    /**
     * Preference key for the remaining number of times the battery-optimization warning may be
     * shown, prefixed with the fully qualified class name.
     */
    private static final String PREF_KEY = PowerManagementOptimization.class.getName() + ".battery.opt.show";

    /**
     * In-memory copy of the PREF_KEY counter; -1 means not yet read, so the preference is loaded
     * once, on the first showBatteryOptimizationWarning() call.
     */
    private static int  gShowBatteryOptimization = -1;

    // =============================================================================================
    /** States to represent power management */
    // =============================================================================================

    public enum State {
        /**
         * Returned when the PowerManager system service is unavailable; ON and OFF report the
         * queried flag.
         */
        NOT_AVAILABLE,
        ON,
        OFF
    }


    // =============================================================================================
    // Public methods
    // =============================================================================================

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.get().d(TAG, "onReceive() - power save mode changed");

        // Reads the current power-save state and publishes it under POWER_SAVE_MODE_STATE; any
        // Throwable from reading or publishing is swallowed without logging.
        try {
            Flow.instance().publish(FlowEvent.POWER_SAVE_MODE_STATE, isPowerSaveMode());
        } catch (Throwable e) {
        }
    }


    /**
     * Returns whether the power saving mode is active
     *
     * @return {@code State.ON} if power saving mode is active.
     */
    public static State isPowerSaveMode() {
        PowerManager powerManager = (PowerManager)YellowFleetApp.getAppContext().getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            boolean powerSave = powerManager.isPowerSaveMode();

            Logger.get().d(TAG, "isPowerSaveMode() returns " + powerSave);
            return powerSave ? State.ON : State.OFF;
        } else {
            Logger.get().e(TAG, "isPowerSaveMode() could not be performed -> return false");
            return State.NOT_AVAILABLE;
        }
    }


    /**
     * Checks, if the application is allowed to run in background
     *
     * @return {@code State.ON} if the app is controlled by the OS
     */
    public static State isBatteryOptimized() {
        String packageName = YellowFleetApp.getAppContext().getPackageName();
        PowerManager pm = (PowerManager)YellowFleetApp.getAppContext().getSystemService(Context.POWER_SERVICE);

        if (pm != null) {
            // The mapping is inverted: an app that is ignoring battery optimizations yields OFF,
            // otherwise ON, meaning the system may restrict it in background.
            return (pm.isIgnoringBatteryOptimizations(packageName)) ? State.OFF : State.ON;
        } else {
            return State.NOT_AVAILABLE;
        }
    }


    // =============================================================================================
    // Start dialogs
    // =============================================================================================

    /**
     * Shows a warning about the active power save mode
     */
    public static void showSaveModeWarning() {
        // Queues the dialog for the MAIN_UI_START occasion; the callback's first argument supplies
        // the dialog context and lifecycle, and the second is completed with null once the dialog
        // is dismissed by any route.
        PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (a, f) -> {

            // The shown dialog goes to observeOnce with ON_STOP and a callback that dismisses it
            // if still showing, so a stop also fires the dismiss listener; being non-cancelable,
            // it otherwise closes only through its two buttons.
            ObservationWrapper.observeOnce(a.getLifecycle(), Lifecycle.Event.ON_STOP,
                    new AlertDialog.Builder(a)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.power_save_mode_warning)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (d, whichButton) -> showSystemSettingSaveMode(a))
                            .setNegativeButton(R.string.stay_unchanged, null)
                            .setOnDismissListener(d -> f.complete(null))
                            .show(), d -> {
                                if (d.isShowing())
                                    d.dismiss();
                            });
        });
    }


    /**
     * Shows a warning, if there are limits by the operating system in background
     */
    public static void showBatteryOptimizationWarning() {
        // The default of 3 applies when no value is stored yet.
        if (gShowBatteryOptimization < 0) {
            gShowBatteryOptimization = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                                                        .getInt(PREF_KEY, 3);
        }

        // Trace: starting at 3, each press of the stay-unchanged button decrements the field and
        // stores it (2, 1, 0), while OK leaves it unchanged. At 0 the next call skips the dialog
        // and writes 3 back to the preference, but the field stays 0, so later calls in this
        // process keep skipping until the field is reloaded after a restart.
        if (gShowBatteryOptimization > 0) {
            PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (a, f) -> {

                // Same dialog handling as showSaveModeWarning(), except that the negative button
                // also persists the decremented counter with apply(), an asynchronous write.
                ObservationWrapper.observeOnce(a.getLifecycle(), Lifecycle.Event.ON_STOP,
                        new AlertDialog.Builder(a)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.battery_optimization_warning)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, (d, w) -> showSystemSettingOptimization(a))
                                .setNegativeButton(R.string.stay_unchanged,(d, i) ->
                                        PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
                                                         .edit()
                                                         .putInt(PREF_KEY, --gShowBatteryOptimization)
                                                         .apply())
                                .setOnDismissListener(d -> f.complete(null))
                                .show(), d -> {
                                    if(d.isShowing())
                                        d.dismiss();
                                });
            });
        } else {
            PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().putInt(PREF_KEY, 3).apply();
        }
    }


    /**
     * Opens the system settings for software power save mode
     *
     * @param pContext Calling context
     */
    public static void showSystemSettingSaveMode(Context pContext) {
        // If the battery saver settings screen cannot be launched, a toast reports it instead.
        AppUtils.launchSystemSetting(pContext, Settings.ACTION_BATTERY_SAVER_SETTINGS,
                e -> AppUtils.toast(R.string.system_setting_not_available, true));
    }


    /**
     * Opens the system settings for power save optimization
     *
     * @param pContext Calling context
     */
    public static void showSystemSettingOptimization(Context pContext) {
        // Here a launch failure is only logged, not shown to the user.
        AppUtils.launchSystemSetting(pContext, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                e -> Logger.get().e(TAG, "showSystemSettingOptimization() failed " + e));
    }
}
