/*
 * Works out when the current driver's licence must next be checked, shows a notification when that
 * check is due, and keeps one alarm that shows the notification again later. Each run goes from
 * internalDetermineDLC through prerequisites and its ignition wait on the "DLCheck" queued
 * executor, then checkAndRequire, then completeDetermination, which sets or cancels the alarm
 * whose broadcast reaches DLCNotificator. The runs share the last driver key, the time of the last
 * failed API check and the pending ignition future. attach must be called first so that driver
 * changes start a new run.
 */
package de.belmeza.yellowfleetapp.core.driver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.driver.ui.DriverLicenseFragment;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.Events.EventNotifications;
import de.belmeza.yellowfleetapp.notification.MultiTargetNotify;
import de.belmeza.yellowfleetapp.receiver.OnDismissDriverLicenseCheckReceiver;
import de.belmeza.yellowfleetapp.ui.HomeActivity;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverLicenseManager {

    public static final String TAG = "DriverLicenseManager";

    private static final boolean                              DEV_DEBUG_MODE = false;
    private static final String                               THREAD_NAME    = "DLCheck";
    /**
     * Preference key for a string set with exactly two entries: "#key#" plus the person key, and
     * the notification time in epoch milliseconds as decimal text.
     */
    private static final String                               PARAM_LAST_DRIVER_LICENSE_NOTIFY = DriverLicenseManager.class.getName() + ".dlc.last.notify";
    /**
     * The 'Z' is a quoted literal, so the pattern does not read a zone from the text; the static
     * block sets UTC so that parsed instants are correct.
     */
    private static final SimpleDateFormat                     INPUT_DATE_FORMAT        = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.GERMANY);
    /**
     * After an API failure for a key, later runs for that same key are refused for this long
     * unless afterIgnitionOffOnly is set.
     */
    private static final long                                 CHECK_INTERVALL_ON_SAME_KEY = TimeUnit.HOURS.toMillis(12);
    /**
     * A due-check notification for the same key is not shown again within this window unless the
     * driver changed.
     */
    private static final long                                 SUPPRESS_NOTIFY_PERIOD      = TimeUnit.HOURS.toMillis(1);

    static {
        INPUT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static DriverLicenseManager gInstance = null;

    /**
     * Holds the receiver that is currently registered, so that a repeated attach can unregister
     * the previous receiver instead of adding a second one.
     */
    private final AtomicReference<BroadcastReceiver> mLocalReceiver   = new AtomicReference<>(null);

    /**
     * Future that a blocked waitIgnitionOff waits on. Whoever replaces it fails the old one with
     * "Re-entry", which ends the older run.
     */
    private final AtomicReference<ChainableFuture<Void>> mIgnitionReady = new AtomicReference<>(null);
    /**
     * Driver key of the previous run. prerequisites compares against it to tell a repeat run for
     * the same driver from a new driver.
     */
    private final AtomicReference<String>                mLastPersonKey = new AtomicReference<>(null);
    /**
     * Epoch milliseconds of the last API failure for mLastPersonKey, or 0 when no failure is
     * pending.
     */
    private final AtomicLong                             mLastPersonKeyCheck = new AtomicLong(0);


    /**
     * Chooses the PendingIntent flags in getNotificatorIntent: create the intent, replace an
     * existing one, or only look one up.
     */
    private enum NotificatorType { SET_ALARM, CANCEL_ALARM, CHECK_ALARM }

    /**
     * Singleton pattern
     */
    public synchronized static DriverLicenseManager instance() {
        if( gInstance == null ) gInstance = new DriverLicenseManager();
        return gInstance;
    }

    private DriverLicenseManager() { /* Singleton pattern */ }


    /**
     * Registers with the application's LocalBroadcastManager so that a driver-change broadcast
     * starts a new determination run, and returns this for chaining.
     */
    public DriverLicenseManager attach(Context context) {

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A driver change runs with driverChanged set, which skips notification
                // suppression. afterIgnitionOffOnly is also set, which skips the 12-hour refusal
                // for the same key.
                if( intent != null && intent.getAction() != null && intent.getAction().equals("action_config_driver_changed") ) {
                    DriverLicenseManager.instance().internalDetermineDLC(true, true);
                }
            }
        };

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        // Swapping atomically and unregistering the returned receiver keeps at most one receiver
        // from this manager registered.
        BroadcastReceiver old = mLocalReceiver.getAndSet(receiver);
        if( old != null ) {
            localBroadcastManager.unregisterReceiver(old);
        }
        localBroadcastManager.registerReceiver(receiver, new IntentFilter("action_config_driver_changed"));
        return this;
    }

    private enum DLEntity {
        PERSON,
        DRIVER_LICENSE

    }

    /**
     * Fails at once on an empty key. Otherwise it sends a GET with 30-second timeouts to the
     * person or driver-licence path for the key and parses the JSON reply into DlInfo on the
     * ChainableFuture.de() executor.
     */
    private static ChainableFuture<DlInfo> retrieveInfo(String personKey, DLEntity entity) {

        if( personKey.isEmpty() ) {
            return ChainableFuture.failedFuture(new IllegalArgumentException("Wrong input parameters"));
        }
        else {
            ChainableFuture<ApiRequest> request = ApiUtils.makeRequest(builder -> builder.setUrlPath(entity == DLEntity.PERSON ? FleetCommands.Cmd.DRIVERLICENSE_INFO_PERSON : FleetCommands.Cmd.DRIVERLICENSE_INFO_RID,
                                                                                    personKey)
                                                                        .setMethod(ApiRequest.Method.GET))
                                      .hostAsync();
            return ApiProcessor.request(request)
                               .setReadTimeout(30, TimeUnit.SECONDS)
                               .setConnectionTimeout(30, TimeUnit.SECONDS)
                               .enqueue(YellowFleetApp.getAppContext())
                               .thenApplyAsync(DlInfo::new, ChainableFuture.de());
        }
    }

    /**
     * Public entry point. It never counts as a driver change, so notification suppression applies.
     */
    public void determineDLC(boolean afterIgnitionOffOnly) {
        internalDetermineDLC(false, afterIgnitionOffOnly);
    }

    private void internalDetermineDLC(boolean driverChanged, boolean afterIgnitionOffOnly) {

        // Does nothing at all when the driver-licence module is not allowed.
        if( !ModuleManager.get().isAllowed(ModuleManager.EModule.DRIVER_LICENSE.mask()) ) {
            return;
        }

        Logger.get().i(TAG, "Start determineDLC(driver changed: " + driverChanged + ", one shot: " + afterIgnitionOffOnly + ")");
        // Fails any run still blocked in waitIgnitionOff, so only the newest run goes on to the
        // API check.
        ChainableFuture<Void> old = mIgnitionReady.getAndSet(null);
        if( old != null ) {
            old.completeExceptionally(new IllegalStateException("Re-entry"));
        }

        // The first stage can block for a long time waiting for ignition off, so it runs on the
        // named "DLCheck" queue and not on the shared executor.
        ChainableFuture.produceAsync(() -> prerequisites(driverChanged, afterIgnitionOffOnly),
                                                         QueuedExecutor.Pool.instance().byName(THREAD_NAME))
                       .thenApplyAsync(key -> checkAndRequire(key, driverChanged),
                                       ChainableFuture.de())
                       .whenCompleteAsync(this::completeDetermination,
                                          ChainableFuture.de());
    }

    /**
     * Returns the driver key to check, or throws IllegalStateException so that
     * completeDetermination stops the alarm. An empty key clears the notification record on a
     * driver change. For the same key, a failure at 08:00 refuses a run at 14:00, because 08:00 +
     * 12 h − 14:00 = 6 h > 0. A different key clears the failure time.
     */
    private String prerequisites(boolean driverChanged, boolean afterIgnitionOffOnly) {

        Driver.Storage driver = Driver.get().getDriver();
        if( driver.Key.isEmpty() ) {
            if( driverChanged ) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
                prefs.edit().remove(PARAM_LAST_DRIVER_LICENSE_NOTIFY).apply();
            }
            throw new IllegalStateException("Next Driver License Check is not necessary.");
        }
        else if( TextUtils.equals(driver.Key, mLastPersonKey.getAndSet(driver.Key)) ) {
            if( !afterIgnitionOffOnly && mLastPersonKeyCheck.get() + CHECK_INTERVALL_ON_SAME_KEY - System.currentTimeMillis() > 0 ) {
                throw new IllegalStateException("This key has already been checked but failed the check.");
            }
        }
        else {
            mLastPersonKeyCheck.set(0);
        }

        // Blocks this worker thread until the ignition is off, or returns at once when ignition
        // cannot be observed.
        waitIgnitionOff();
        return driver.Key;
    }

    /**
     * Loads the schedule for the key and notifies when nextCheck is not in the future. It returns
     * the DlInfo in every successful case so that the alarm can be rescheduled.
     */
    private DlInfo checkAndRequire(String personKey, boolean driverChanged) throws Exception {

        //noinspection DataFlowIssue
        if( !Driver.get().getDriver().Key.equals(personKey) ) {
            // The ignition wait may have taken a long time, so the key is checked again. A
            // different driver ends this run as IllegalStateException.
            throw new IllegalStateException("Driver changed");
        }

        // Blocking get() is acceptable because this stage already runs on an executor thread and
        // not on the UI thread.
        DlInfo info = retrieveInfo(personKey, DLEntity.PERSON).get();

        Logger.get().d(TAG, "checkAndRequire(driver changed: " + driverChanged + ") DL info: " + info);

        long time = System.currentTimeMillis();
        if( info.nextCheck() <= time ) {

            if( !driverChanged ) {
                SharedPreferences prefs   = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
                Set<String>       entries = prefs.getStringSet(PARAM_LAST_DRIVER_LICENSE_NOTIFY, new HashSet<>());
                // The record is used only when it has both entries. A missing or partial record
                // never suppresses the notification.
                if( entries.size() >= 2 ) {
                    long   lastNotificationTime = 0;
                    String lastKeyShown         = null;

                    for(String e : entries) {
                        if( e.startsWith("#key#") ) {
                            lastKeyShown = e.substring("#key#".length());
                        }
                        else {
                            // Any entry without the key prefix is taken as the time; one that
                            // cannot be parsed leaves the time at 0, so suppression cannot happen.
                            try {
                                lastNotificationTime = Long.parseLong(e);
                            }
                            catch(Throwable ignore) {}
                        }
                    }

                    if( Logger.get().isEnabled() ) {
                        Logger.get().d(TAG, "checkAndRequire() last check for " + (lastKeyShown == null ? "<n/f>" : lastKeyShown) + ": " + DateTimeUtils.toBothShortString(lastNotificationTime) + "; now: " + DateTimeUtils.toBothShortString(time));
                    }
                    // Example: shown for key A at 10:00 and checked again at 10:30 for A gives 30
                    // min < 60 min, so the notification is skipped. At 11:05 it is shown again.
                    if( lastKeyShown != null && lastKeyShown.equals(personKey) && time - lastNotificationTime < SUPPRESS_NOTIFY_PERIOD ) {
                        Logger.get().d(TAG, "checkAndRequire(): do not show notification");
                        return info;
                    }
                }
            }

            Logger.get().d(TAG, "checkAndRequire() Show notification now");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
            // Replaces the whole record with the current key and time, so the set always holds one
            // key entry and one time entry.
            prefs.edit()
                 .putStringSet(PARAM_LAST_DRIVER_LICENSE_NOTIFY, Set.of("#key#" + personKey, String.valueOf(time)))
                 .apply();

            showEventNotification(info.lastCheck());
        }

        return info;
    }

    /**
     * Example outcomes: an API error records the failure time, and a 404 also cancels the alarm.
     * IllegalStateException (nothing to check, driver changed, re-entry) cancels the alarm.
     * Success clears the failure time and sets the alarm at nextCheck. Any other error leaves the
     * alarm as it is.
     */
    private void completeDetermination(DlInfo info, Throwable ex) {

        boolean startValidator = true;
        if( ex != null ) {

            Logger.get().e(TAG, "completeDetermination(FAILED): " + ex);

            // Unwraps the completion wrapper so the instanceof tests see the exception that was
            // actually thrown.
            ex = ChainableFuture.extractOriginException(ex);
            if( ex instanceof YfApiException ) {
                YfApiException apiException = (YfApiException) ex;
                mLastPersonKeyCheck.set(System.currentTimeMillis()); // Retry after CHECK_INTERVALL_ON_SAME_KEY
                if( apiException.httpResponse() == 404 ) {
                    startValidator = false;
                }
            }
            else if( ex instanceof IllegalStateException ) {
                startValidator = false;
            }
        }
        else if( info != null ) {

            mLastPersonKeyCheck.set(0);
            if( Logger.get().isEnabled() ) {
                Logger.get().i(TAG, "completeDetermination(" + DateTimeUtils.toBothShortString(info.nextCheck()) + ")");
            }

        }

        // With no info and startValidator still true (a non-404 API error or another exception),
        // neither branch runs, so any existing alarm remains.
        if( startValidator && info != null ) {
            startValidator(info, false);
        }
        else if( !startValidator ) {
            stopValidator();
        }
    }

    private void waitIgnitionOff() {
        // Only TCP/IP connections wait for ignition off; any other connection type goes straight
        // on to the check.
        if( ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP ) {

            try {
                if( !Gps.determineLocationEnabled().get() ) {
                    return; // no GPS available / disabled
                }
                else if( GpsTracker.instance().isEnabled() == GpsTracker.ProviderAvailable.DISABLED ) {
                    return; // no GPS available / disabled
                }
            }
            catch (Throwable ignore) {
                // If GPS state cannot be read, ignition cannot be observed, so the check runs
                // without waiting.
                return; // no GPS - we cannot check the ignition state -> unable to check
            }

            // Wait for ignition state OFF
            Logger.get().d(TAG, "waitIgnitionOff(): waiting");
            ChainableFuture<Void> future = ChainableFuture.incompleteFuture();
            ChainableFuture<Void> old    = mIgnitionReady.getAndSet(future);
            if( old != null ) {
                old.completeExceptionally(new IllegalStateException("Re-entry"));
            }

            // Subscribes before sampling, so an ignition change that happens while sampling still
            // completes the future.
            long subscription = Flow.instance().subscribe(FlowEvent.IGNITION_CHANGED, is -> {
                if( is != GpsPoint.IgnitionState.ON ) {
                    future.complete(null);
                }
            });

            // The first valid position within 10 minutes decides whether the ignition is currently on
            boolean ignitionOn = false;
            // Samples positions for up to 10 minutes and stops at the first valid one. Failed
            // samples are retried until that time runs out.
            try( GpsTracker.Token token = GpsTracker.instance().acquire() ) {

                long startCheck = System.currentTimeMillis();
                while( System.currentTimeMillis() - startCheck < TimeUnit.MINUTES.toMillis(10) ) {
                    try {
                        GpsPoint current = token.now(true).get();
                        if( current.isValid() ) {
                            ignitionOn = current.getState() == GpsPoint.IgnitionState.ON;
                            break;
                        }
                    }
                    catch (Throwable ignore) {}
                }
            }
            catch (Throwable ignored) {}

            boolean failed = true;
            // Ignition on: block until an ignition event other than ON arrives. If a newer run
            // fails the future with "Re-entry", this run fails.
            if( ignitionOn ) {
                try {
                    future.get(); // wait for ignition OFF
                    Logger.get().d(TAG, "Ignition OFF -> continue check");
                    failed = false;
                }
                catch(Throwable ex) {
                    Logger.get().e(TAG, "Ignition broken " + ChainableFuture.extractOriginException(ex));
                }
            }
            else {
                // Ignition off or unknown: continue at once, unless a newer run has already failed
                // the future.
                failed = future.isCompletedExceptionally();
            }

            // Unsubscribes on both paths before any throw, so a failed run leaves no listener
            // behind.
            Flow.instance().unsubscribe(subscription);

            if( failed ) {
                throw new IllegalStateException("Re-entry");
            }
        }
    }

    private static void showEventNotification(long lastCheck) {
        // Posted to the UI thread. The bundle asks DriverLicenseFragment to show the last check
        // time passed in here.
        ChainableFuture.runAsyncUI(() -> {
            Bundle params = new Bundle();
            params.putBoolean(DriverLicenseFragment.PARAMETER_SHOW_LAST_CHECK, true);
            params.putLong(DriverLicenseFragment.PARAMETER_LAST_CHECK, lastCheck);
            EventNotifications.showNotification(ModuleManager.EModule.DRIVER_LICENSE.mask(),
                                                R.string.driver_license_check,
                                                YellowFleetApp.getAppContext().getString(R.string.driver_license_check),
                                                YellowFleetApp.getAppContext().getString(R.string.driver_license_notification_message),
                                                2,
                                                params,
                                                OnDismissDriverLicenseCheckReceiver.getPendingIntent(YellowFleetApp.getAppContext()),
                                                null);
        });
    }

    /**
     * Every type uses the same request code and the same explicit intent to DLCNotificator, so all
     * three refer to one PendingIntent. CHECK_ALARM returns null when none exists.
     */
    private static PendingIntent getNotificatorIntent(Context context, NotificatorType type) {

        int flags;
        switch( type ) {
            case SET_ALARM:
                flags = 0;
                break;
            case CANCEL_ALARM:
                flags = PendingIntent.FLAG_CANCEL_CURRENT;
                break;
            case CHECK_ALARM:
                flags = PendingIntent.FLAG_NO_CREATE;
                break;
            default:
                // Unreachable with the three enum constants; it only ends the switch when no case
                // matches.
                throw new IncompatibleClassChangeError();
        }

        // AppUtils adjusts the flags before the PendingIntent is created.
        flags = AppUtils.pendingIntentAdjustFlag(flags);


        return PendingIntent.getBroadcast(context,
                                          1971,
                                          new Intent(context, DLCNotificator.class),
                                          flags);
    }

    /**
     * Sets the alarm at max(target, now + 1 min). Example: afterPeriod with an interval of 86400 s
     * gives now + 24 h. Without afterPeriod, a nextCheck already in the past gives now + 1 min.
     */
    private static void startValidator(DlInfo info, boolean afterPeriod) {

        long now = System.currentTimeMillis();
        long next = Math.max(afterPeriod ? now + TimeUnit.SECONDS.toMillis(info.interval()) : info.nextCheck(), now + TimeUnit.MINUTES.toMillis(1));

        Context ctx = YellowFleetApp.getAppContext();
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Cancels an existing alarm before setting the new one, so only one alarm stays scheduled.
        if( getNotificatorIntent(ctx, NotificatorType.CHECK_ALARM) != null ) {
            manager.cancel(Objects.requireNonNull(getNotificatorIntent(ctx, NotificatorType.CANCEL_ALARM)));
        }

        // RTC does not wake the device, and setAndAllowWhileIdle lets the alarm fire during idle
        // mode.
        manager.setAndAllowWhileIdle(AlarmManager.RTC,
                                     next,
                                     Objects.requireNonNull(getNotificatorIntent(ctx, NotificatorType.SET_ALARM)));
        Logger.get().d(TAG, "startValidator(" + DateTimeUtils.toBothShortString(next) + ")");
    }

    /**
     * Cancels the alarm only if one exists; otherwise it does nothing and logs nothing.
     */
    private static void stopValidator() {
        Context ctx = YellowFleetApp.getAppContext();
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if( getNotificatorIntent(ctx, NotificatorType.CHECK_ALARM) != null ) {
            manager.cancel(Objects.requireNonNull(getNotificatorIntent(ctx, NotificatorType.CANCEL_ALARM)));
            Logger.get().d(TAG, "stopValidator()");
        }
    }

    /**
     * Looks up the schedule by the driver-licence entity and sets the alarm interval seconds from
     * now. A failed lookup leaves any existing alarm unchanged.
     */
    public void enqueueNextProperlyNotification(String personKey) {
        retrieveInfo(personKey, DLEntity.DRIVER_LICENSE).thenAcceptAsync(o -> startValidator(o, true));
    }

    /**
     * Epoch-millisecond times of the latest and next check, and the check interval in seconds.
     */
    private record DlInfo(long lastCheck, long nextCheck, int interval) {

        /**
         * A missing field throws JSONException, and a date that does not match the pattern throws
         * ParseException; either one fails the retrieveInfo future.
         */
        private DlInfo(JSONObject obj) throws JSONException, ParseException {
            this(Objects.requireNonNull(INPUT_DATE_FORMAT.parse(obj.getString("latestDriverLicenceCheck"))).getTime(),
                 Objects.requireNonNull(INPUT_DATE_FORMAT.parse(obj.getString("nextDriverLicenceCheck"))).getTime(),
                 obj.getInt("checkInterval"));
        }

        @NonNull
        @Override
        public String toString() {
            return "Last: " + DateTimeUtils.toLogString(lastCheck) + "; Next: " + DateTimeUtils.toLogString(nextCheck) + "; Interval: " + interval + " sec";
        }
    }

    /**
     * Alarm target. It only shows the driver-licence notification and does not schedule the next
     * alarm.
     */
    public static class DLCNotificator extends BroadcastReceiver {

        /**
         * Opens HomeActivity as the main activity in a new, cleared task. The PendingIntent is
         * immutable.
         */
        private static PendingIntent createLauncher(Context context) {
            return PendingIntent.getActivity(context,
                                             0,
                                             Intent.makeMainActivity(new ComponentName(context, HomeActivity.class))
                                                   .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                                   .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                   .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK),
                                             PendingIntent.FLAG_IMMUTABLE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MultiTargetNotify.instance().show(context,
                                              MultiTargetNotify.NotifyTheme.ACTIONED,
                                              R.string.driver_license_check,
                                              R.string.driver_license_check,
                                              R.string.driver_license_notification_message,
                                              0,
                                              createLauncher(context),
                                              null,
                                              R.drawable.ic_launcher_notification,
                                              0,
                                              false,
                                              0, true);
        }
    }
}
