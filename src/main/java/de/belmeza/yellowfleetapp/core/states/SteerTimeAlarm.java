/*
 * Warns a driver as their remaining combined shift driving time runs low, when a shared-preference
 * switch turns the feature on. The Manager singleton runs each check on the queued executor
 * "AG.common". A check uses a steer-times payload pushed within the last five minutes, or else
 * fetches one from the fleet API. It compares the remaining time against descending thresholds and
 * posts a notification only when a new, lower threshold is reached. After most checks an exact,
 * one-shot alarm is set five minutes ahead; its broadcast reaches STANotificator, which checks
 * again, so the checks repeat in a chain.
 */
package de.belmeza.yellowfleetapp.core.states;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.notification.MultiTargetNotify;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Static helpers for settings, alarm scheduling and notifications around the nested Manager and
 * the two broadcast receivers.
 */
public class SteerTimeAlarm {
    private static final String TAG = "StateManager-Alarm";

    public static final String PARAM_STEER_TIME_ALARM = "pref_steer_time_alarm_activated";

    /**
     * An unset preference reads as false, so the feature is off until the user turns it on.
     */
    private static boolean isActive(@NonNull Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean(PARAM_STEER_TIME_ALARM, false);
    }

    /**
     * Shows the settings dialog with its switch bound to PARAM_STEER_TIME_ALARM; only a positive
     * confirmation tells the Manager about the new value.
     */
    public static <F extends Fragment> void showSettings(@NonNull F fragment) {
        BaseDialogInline.advance(
                fragment,
                1,
                new BaseDialog.Builder(fragment, R.layout.steer_time_alarm_dlg)
                        .setAutoClose(true)
                        .setTitle(R.string.steer_time_alarm_label)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel),
                (f, result) -> {
                    final SwitchCompat sw = result.dialog().findViewById(R.id.btn_pre_warning);
                    // When the dialog is created, the switch shows the stored value; any other
                    // step stores the switch state but does not call enqueue, so the Manager keeps
                    // its old active flag until the result callback below runs.
                    if ( result.step() == BaseDialogInline.Step.CREATE_DIALOG ) {
                        sw.setChecked(isActive(f.requireContext()));
                    } else {
                        PreferenceManager.getDefaultSharedPreferences(result.dialog().getContext())
                                .edit()
                                .putBoolean(PARAM_STEER_TIME_ALARM, sw.isChecked())
                                .apply();
                    }
                },
                (f, result) -> {
                    // 6: positive button
                    if ( result.action() == BaseDialog.ACTION_POSITIVE ) {
                        final SwitchCompat sw = result.dialog().findViewById(R.id.btn_pre_warning);
                        PreferenceManager.getDefaultSharedPreferences(f.requireContext())
                                .edit()
                                .putBoolean(PARAM_STEER_TIME_ALARM, sw.isChecked())
                                .apply();

                        // enqueue acts only if the stored value differs from the Manager's current
                        // flag, starting checks or cancelling the pending alarm.
                        Manager.instance().enqueue(f.requireContext());
                    }
                })
                .showForResult(1);
    }

    /**
     * Finds the deepest threshold the value has reached and whether that is new; expects the array
     * in descending order. With steps of 40, 21, 16, 11 and 6 minutes, a value of 18 minutes and
     * lastIdx -1, the scan stops at index 1 (21 ≥ 18), so the result is (true, 1).
     */
    @NonNull
    @VisibleForTesting
    public static Pair<Boolean, Integer> calcShowWarningState(
            @Size(min = 1) @NonNull final long[] array,
            final long value,
            final int lastIdx) {
        // Walks from the smallest threshold upward past every threshold below the value; it ends
        // at -1 if the value is above all of them.
        int idx = array.length - 1;
        while ( idx >= 0 && array[idx] < value ) idx--;

        // A warning is due only for a deeper index than before. Moving back up between thresholds
        // keeps lastIdx, so 35 minutes after index 1 gives (false, 1). Only a value above the top
        // threshold (idx -1) resets the state, so the warnings can start over.
        return Pair.create(
            idx >= 0 && idx > lastIdx,
            (idx > lastIdx || idx < 0) ? idx : lastIdx);
    }

        /**
         * relax selects the milder message text. The same LAUNCH_APP broadcast intent, which
         * reaches STALauncher, goes into both intent arguments.
         */
        private static void showAlarmNotification(boolean relax) {
        final Context ctx = YellowFleetApp.getAppContext();
        final PendingIntent intent = SteerTimeAlarm.getNotificatorIntent(
                ctx,
                NotificatorType.LAUNCH_APP,
                false);

        MultiTargetNotify.instance().show(
                ctx,
                MultiTargetNotify.NotifyTheme.ACTIONED,
                R.string.steer_time_alarm_label,
                R.string.steer_time_alarm_ntf_title,
                relax ? R.string.steer_time_alarm_ntf_msg_relax : R.string.steer_time_alarm_ntf_msg_critical,
                0,
                intent,
                intent,
                R.drawable.ic_launcher_notification,
                0,
                true,
                Color.RED,
                true);
    }

    @Nullable
    private static PendingIntent getNotificatorIntent(
            @NonNull final Context ctx,
            @NonNull final NotificatorType type,
            boolean silence) {

        // SET_ALARM and LAUNCH_APP keep FLAG_IMMUTABLE. The other two types replace the flags
        // entirely.
        int flags = PendingIntent.FLAG_IMMUTABLE;
        switch ( type ) {
            case SET_ALARM:
                flags |= (silence ? PendingIntent.FLAG_UPDATE_CURRENT : 0);
                break;
            case CANCEL_ALARM:
                // Replaces any existing matching PendingIntent, giving stopValidator a non-null
                // object to pass to AlarmManager.cancel.
                flags = PendingIntent.FLAG_CANCEL_CURRENT;
                break;
            case CHECK_ALARM:
                // With FLAG_NO_CREATE, getBroadcast returns null when no matching PendingIntent
                // exists, so this type works only as an existence probe.
                flags = PendingIntent.FLAG_NO_CREATE;
                break;
            case LAUNCH_APP:
                break;
        }

        flags = AppUtils.pendingIntentAdjustFlag(flags);

        final Intent intent = new Intent(ctx,
                type == NotificatorType.LAUNCH_APP ? STALauncher.class : STANotificator.class);

        // The request code differs between the launcher and the notificator, so their
        // PendingIntents never match or replace each other.
        return PendingIntent.getBroadcast(
                ctx,
                type == NotificatorType.LAUNCH_APP ? 1972 : 1971,
                intent,
                flags);
    }

    private static void startValidator(@NonNull final AlarmManager am) {
        // On Android 12 and later, without exact-alarm permission nothing is scheduled, and the
        // chain of checks stops there.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms() ) return;

        final long next_check = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5);

        final Context ctx = YellowFleetApp.getAppContext();
        // If a matching PendingIntent already exists, FLAG_UPDATE_CURRENT is added so it is reused
        // rather than created anew.
        final boolean silent = getNotificatorIntent(ctx, NotificatorType.CHECK_ALARM, false) != null;
        final PendingIntent pi = getNotificatorIntent(ctx, NotificatorType.SET_ALARM, silent);
        // Exact, one-shot and delivered even in idle mode; each later check must reschedule
        // through execOMC to keep the chain going.
        am.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                next_check,
                Objects.requireNonNull(pi));

        Logger.get().d(TAG, "startValidator(" + DateTimeUtils.toBothShortString(next_check) + ")");
    }

    /**
     * Cancels only when the probe finds a pending alarm intent; otherwise nothing happens and
     * nothing is logged.
     */
    private static void stopValidator(@NonNull final AlarmManager am) {
        final Context ctx = YellowFleetApp.getAppContext();
        if ( getNotificatorIntent(ctx, NotificatorType.CHECK_ALARM, false) != null ) {
            am.cancel(Objects.requireNonNull(getNotificatorIntent(ctx, NotificatorType.CANCEL_ALARM, false)));
            Logger.get().d(TAG, "stopValidator()");
        }
    }

    private enum NotificatorType {
        SET_ALARM,
        CANCEL_ALARM,
        CHECK_ALARM,
        LAUNCH_APP
    }

    /**
     * Alarm target: runs a check, and because the check normally returns true, the next alarm gets
     * set.
     */
    public static class STANotificator extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.get().i(TAG, "STANotificator: receive alarm -> check");
            Manager.instance().execOMC(() -> Manager.instance().check());
        }
    }

    /**
     * Notification tap target: hideWarnings returns false, so this task sets no new alarm.
     */
    public static class STALauncher extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.get().i(TAG, "STALauncher: user action");
            Manager.instance().execOMC(Manager.instance()::hideWarnings);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    private record SteerPayload(long tm, JSONObject payload) {}

    /**
     * Holds the feature state shared by all callers: the active flag, the last pushed payload and
     * the index of the last threshold warned about.
     */
    public static class Manager {
        // remaining-time thresholds; reaching the first one shows the relaxed message, the others the critical one
        private static final long[] gWarningSteps = new long[] {
            TimeUnit.MINUTES.toMillis(40),
            TimeUnit.MINUTES.toMillis(21),
            TimeUnit.MINUTES.toMillis(16),
            TimeUnit.MINUTES.toMillis(11),
            TimeUnit.MINUTES.toMillis(6)
        };

        private static Manager gInstance;

        private final AlarmManager mAlarmManager;

        private final AtomicBoolean mActive = new AtomicBoolean(false);
        private final AtomicReference<SteerPayload> mLastResponse = new AtomicReference<>(null);

        /**
         * -1 means no threshold reached yet; gWarningSteps.length means warnings are hidden until
         * the time rises above the top threshold.
         */
        private int mLastWarningIdx = -1;

        public static synchronized Manager instance() {
            if ( gInstance == null ) {
                gInstance = new Manager();
            }
            return gInstance;
        }

        private Manager() {
            mAlarmManager = (AlarmManager) YellowFleetApp.getAppContext().getSystemService(Context.ALARM_SERVICE);
        }

        /**
         * Runs the task on the named queue. The next alarm is scheduled when the task returns true
         * or throws, and skipped only when it returns false without error.
         */
        private void execOMC(@NonNull final Producer<Boolean> task) {
            ChainableFuture.produceAsync(
                    task,
                    QueuedExecutor.Pool.instance().byName("AG.common"))
                .whenCompleteAsync((must_start, err) -> {
                    if ( err != null ) {
                        Logger.get().e(TAG, "execOMC() failed", ChainableFuture.extractOriginException(err));
                    }
                    // A failed fetch still reschedules, so a transient API error does not end the
                    // chain of checks.
                    if ( err == null && !must_start ) return;
                    startValidator(mAlarmManager);
                }, ChainableFuture.de());
        }

        @VisibleForTesting
        @NonNull
        @Size(min = 1)
        public static long[] getSteps() {
            return gWarningSteps;
        }

        /**
         * Updates mLastWarningIdx as a side effect, so each call affects the next. The log shows
         * hours and minutes, e.g. 1,080,000 ms logs as "00:18".
         */
        private boolean canShowWarning(long steer_time_ms) {
            final Pair<Boolean, Integer> state = calcShowWarningState(gWarningSteps, steer_time_ms, mLastWarningIdx);
            Logger.get().i(TAG, "canShowWarning(" + String.format(Locale.GERMAN, "%02d:%02d",
                    steer_time_ms/(60 * 60 * 1000), (steer_time_ms/(60 * 1000))%60) + "): " + state.first);
            mLastWarningIdx = state.second;
            return state.first;
        }

        /**
         * Setting the index past the last threshold makes calcShowWarningState report false for
         * every value at or below 40 minutes.
         */
        private boolean hideWarnings() {
            mLastWarningIdx = gWarningSteps.length;
            return false;
        }

    //-----------------------------------------------------------------------------------------------------------------
    //  Public interface
    //-----------------------------------------------------------------------------------------------------------------

        public void enqueue(@NonNull Context ctx) {
            final boolean active = isActive(ctx.getApplicationContext());
            // getAndSet stores the new flag and returns the old one, so repeated calls with an
            // unchanged preference do nothing. Because the flag starts false, an initial call with
            // the feature off does nothing either.
            if ( mActive.getAndSet(active) != active ) {
                if ( active ) {
                    execOMC(this::check);
                } else {
                    SteerTimeAlarm.stopValidator(mAlarmManager);
                }
            }
        }

        /**
         * The pushed payload is stamped with its arrival time, so check reuses it for five minutes
         * instead of fetching.
         */
        public void notifyBeyond(@NonNull JSONObject jsonPayload) {
            mLastResponse.set(new SteerPayload(System.currentTimeMillis(), jsonPayload));
            execOMC(this::check);
        }

        public void trigger() {
            execOMC(this::check);
        }

        /**
         * Returns false, ending the alarm chain, when the feature is off or no driver key is set.
         * Otherwise it returns true even when the payload names no driver or another one.
         */
        private boolean check() throws Exception {
            if ( !mActive.get() ) return false;

            final String driver_key = Driver.get().getDriver().Key;
            if ( driver_key.isBlank() ) return false;

            Logger.get().d(TAG, "check() - begin check...");

            final long now = System.currentTimeMillis();
            SteerPayload response = mLastResponse.get();
            // A freshly fetched payload is used for this check only and is not written to
            // mLastResponse. The fetch has 10-second read and connection timeouts and waits at
            // most 10 seconds; a timeout or error propagates to execOMC.
            if ( response == null || (now - response.tm() > TimeUnit.MINUTES.toMillis(5)) ) {
                Logger.get().d(TAG, "check() - fetch current steer times...");

                final String imei = DeviceIdentification.get().getImei();
                final ApiUtils.Skeleton<?> rb = ApiUtils.makeRequest(br -> br.setUrlPath(FleetCommands.Cmd.STEER_TIMES));
                response = new SteerPayload(
                        now,
                        ApiProcessor.request(rb.alternateImei(imei).hostAsync())
                                .setReadTimeout(10, TimeUnit.SECONDS)
                                .setConnectionTimeout(10, TimeUnit.SECONDS)
                                .enqueueBackground(YellowFleetApp.getAppContext())
                                .get(10, TimeUnit.SECONDS));
            }

            final JSONObject jsDriver = response.payload().optJSONObject("driver");
            if ( jsDriver != null ) {
                // Payloads for a different driver, or with no key, are ignored, so no warning
                // state changes.
                if ( !jsDriver.optString("key").isEmpty() && jsDriver.getString("key").equals(driver_key) ) {

                    boolean warn = false;
                    // A missing remaining time counts as 24 hours. That is above every threshold,
                    // so it resets the index and lets warnings start over.
                    if ( response.payload().isNull("shiftDayRemainingTimeCombined") ) {
                        warn = canShowWarning(TimeUnit.HOURS.toMillis(24));
                    } else {
                        // The value is in seconds and its sign is dropped: -300 becomes 300 s = 5
                        // minutes. That reaches the 6-minute threshold, index 4, which gives the
                        // critical message.
                        warn = canShowWarning(
                                Math.abs(response.payload().optLong("shiftDayRemainingTimeCombined", TimeUnit.HOURS.toSeconds(24)))  * 1000);
                    }
                    if ( warn ) {
                            // Index 0 is the 40-minute threshold, the only one that gets the
                            // relaxed message.
                            SteerTimeAlarm.showAlarmNotification(mLastWarningIdx == 0);
                    }
                    Logger.get().d(TAG, "check() - set the next check in 5 minutes");

                }
            }
            // true makes execOMC schedule the next check in five minutes.
            return true;
        }
    }

}
