/*
 * Shows a notification that asks the user to open the home screen. It is posted only when the main
 * UI is not running, background location permission is missing and no valid GPS point can be
 * obtained. A single shared instance runs these checks on a background future and posts on the UI
 * thread. When the user clears the notification, Commander runs the same checks again after ten
 * seconds and reposts at normal priority. setLaunchUIState sets the shared running flag that every
 * check reads, and removes the notification when the UI starts.
 */
package de.belmeza.yellowfleetapp.core.gps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.HomeActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AppLaunchReminder {

    private static final String TAG      = "GpsTracker-Reminder";
    /**
     * The channel id adds the fully qualified class name; mChannel is only the name the user sees
     * for the channel.
     */
    private static final String CHANNEL  = "yf.app.launch.4.gps." + AppLaunchReminder.class.getName();
    private static AppLaunchReminder gInstance;

    /**
     * Written by setLaunchUIState and read by checkPrerequisite on each show attempt, which may
     * run on other threads; the atomic makes the latest value visible.
     */
    private final AtomicBoolean mLaunchUIRunning;
    private final String        mTitle;
    private final String        mTextSmall;
    private final String        mTextBig;
    private final String        mChannel;
    private final String        mChannelDesc;
    /**
     * The title's resource id is reused as the notification id, so every post replaces the one
     * before, and cancel and isShown match that single notification.
     */
    private final int           mNotificationId = R.string.launch_reminder_title;

    public synchronized static AppLaunchReminder instance() {
        if (gInstance == null)
            gInstance = new AppLaunchReminder();
        return gInstance;
    }

    private AppLaunchReminder() {
        // The application context must already exist when instance() is first called, because all
        // texts are resolved here once.
        final Context context = YellowFleetApp.getAppContext();

        mLaunchUIRunning = new AtomicBoolean(false);
        mTitle           = context.getString(R.string.launch_reminder_title);
        mTextSmall       = context.getString(R.string.launch_reminder_desc_small);
        mTextBig         = context.getString(R.string.launch_reminder_desc_big);
        mChannel         = context.getString(R.string.launch_reminder_channel);
        mChannelDesc     = context.getString(R.string.launch_reminder_channel_desc);
    }

    /**
     * Command for receiver actions
     */
    public static class Commander extends BroadcastReceiver {

        /**
         * This is the delete intent's action set in show(); any other action is ignored.
         */
        private static final String ACTION_RETRY = "de.belmeza.base.launch4gps.retry";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null)
                return; // Ignore the event

            // The retry waits ten seconds on the main looper and then goes through
            // checkPrerequisite again. If the UI was opened or a valid point arrived in the
            // meantime, nothing is reposted.
            if (ACTION_RETRY.equals(intent.getAction()))
                new Handler(Looper.getMainLooper()).postDelayed(()
                    -> AppLaunchReminder.instance().internalShow(false),
                    TimeUnit.SECONDS.toMillis(10));
        }
    }

    /**
     * Set state of main UI
     *
     * @param context Application context
     * @param running Is main UI running
     */
    public void setLaunchUIState(final Context context, final boolean running) {
        // The flag is set before the removal is queued, so any show attempt after this call sees
        // the new state.
        mLaunchUIRunning.set(running);

        if (running) {
            // Removal runs on the UI thread. Setting running to false posts nothing here; the
            // reminder only returns on a later show() or retry.
            ChainableFuture.runAsyncUI(() -> remove(context));
        }
    }

    /**
     * Show the dialog with priority "High"<br/>
     * Will try the check the prerequisites
     */
    public void show() {
        internalShow(true);
    }

    /**
     * Show the reminder
     *
     * @param highPriority TRUE high priority<br/>FALSE normal priority<br/>Not GPS reminder is
     *                     shown of main UI is already running
     */
    private void internalShow(final boolean highPriority) {

        // A result of false skips posting. A failed check, such as the UI already running or the
        // permission granted, never reaches this consumer and is passed to the failure logger
        // instead.
        checkPrerequisite().thenAcceptUI(result ->
        {
            if (!result)
                return;

            final Context context = YellowFleetApp.getAppContext();
            final NotificationManager manager = context.getSystemService(NotificationManager.class);

            show(context, manager, highPriority);

        }).whenCompleteAsync(Logger.onFailedResult(TAG, "CheckPrerequisite() returns failure."));
    }

    /**
     * Show the notification
     *
     * @param context      Application context
     * @param manager      Reference to Notification manager
     * @param highPriority TRUE high priority<br/>FALSE standard priority
     */
    private void show(final Context context, final NotificationManager manager, final boolean highPriority) {

        // Stop if alarm is already shown
        if (isShown(manager))
            return;

        // Create channel for notification
        createChannel(manager);

        Logger.get().d(TAG, "Notification is being shown.");

        // Intent for self call
        final PendingIntent intent = PendingIntent.getActivity(context, 0,
                new Intent(context, HomeActivity.class)
                        .putExtra(HomeActivity.LAUNCH_EXTRA_FROM_REMINDER, true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_IMMUTABLE);

        // This delete intent is broadcast when the user clears the notification, so a dismissed
        // reminder comes back through Commander for as long as the checks still call for it.
        final PendingIntent retry = PendingIntent.getBroadcast(context, 0,
                new Intent(context, Commander.class).setAction(Commander.ACTION_RETRY),
                PendingIntent.FLAG_IMMUTABLE);

        // Posts to the CHANNEL id that createChannel registered just above. Only priority and
        // category change with highPriority.
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_error_red_24dp)
                .setContentTitle(mTitle)
                .setContentText(mTextSmall)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mTextBig))
                .setPriority(highPriority ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(highPriority ? NotificationCompat.CATEGORY_CALL  : NotificationCompat.CATEGORY_REMINDER)
                .setDeleteIntent(retry)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true);

        // The first reminder carries a full-screen intent that opens HomeActivity in a fresh task
        // with the reminder extra set. A retry only opens it when tapped, and auto-cancel then
        // removes it.
        if (highPriority)
              notification.setFullScreenIntent(intent, true);
        else  notification.setContentIntent(intent);

        // isShown already returned early if one was active, so at most one reminder is on screen.
        manager.notify(mNotificationId, notification.build());
    }

    /**
     * Remove the notification box
     *
     * @param context Application context
     */
    private void remove(final Context context) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        Logger.get().d(TAG, "Notification is trying to remove.");
        // Cancel is only called when an active notification with this id is found.
        if (isShown(manager))
            manager.cancel(mNotificationId);
    }

    /**
     * Create channel if it does not exist
     *
     * @param manager Reference to notification manager
     */
    private void createChannel(final NotificationManager manager) {
        // Create channel for notification
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                mChannel,
                NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription(mChannelDesc);

        // Creating a channel whose id already exists does not add a second one, so this is safe to
        // repeat before every post.
        manager.createNotificationChannel(channel);
    }

    /**
     * Check if apps notification is already shown
     */
    private boolean isShown(final NotificationManager manager) {
        // Lists this app's active notifications; matching uses the id alone, without a tag.
        final StatusBarNotification[] active = manager.getActiveNotifications();
        for (StatusBarNotification notification : active) {
            if (notification.getId() == mNotificationId) {
                Logger.get().d(TAG, "Notification is showing.");
                return true;
            }
        }

        Logger.get().d(TAG, "Notification is not displayed.");
        return false;
    }

    /**
     * Check if the reminder is needed for GPS tracker
     *
     * @return TRUE reminder is needed<br/>FALSE no valid position missing
     */
    private ChainableFuture<Boolean> checkPrerequisite() {

        // Fails at once instead of completing with false, so internalShow logs the reason.
        if (mLaunchUIRunning.get())
            return ChainableFuture.failedFuture(new IllegalStateException("Not necessary: main UI already shown"));

        return
        ChainableFuture.runAsync(() ->
        {
            // Throwing here fails the whole chain, so the tracker is never acquired when
            // background location is granted.
            if (Permissions.get().checkPermissionGranted(YellowFleetApp.getAppContext(), "android.permission.ACCESS_BACKGROUND_LOCATION"))
                throw new IllegalStateException("Not necessary: background location is granted");

        }).thenApplyAsync(v ->
                GpsTracker.instance().acquire(), ChainableFuture.de())

                .thenApplyAsync(token ->
                {
                    // The token is closed right after requesting the point; future.get() then
                    // blocks this background step until the point arrives or fails.
                    final ChainableFuture<GpsPoint> future = token.now(false);
                    token.close();

                    try {
                        // A point that is not valid gives true, meaning the reminder is needed.
                        // Any exception while waiting is treated the same way.
                        return ! future.get().isValid();

                    } catch (final Throwable tr) {
                        return true;    // Need for reminder
                    }
                });
    }

}
