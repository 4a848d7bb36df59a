/*
 * Builds and posts status-bar notifications through the system NotificationManager, using one
 * shared instance reached with get(). build() makes ongoing status notifications on the main
 * channel, which are posted with show(id, notification). show(notification) sends message
 * notifications from the app's own notification model to the messages channel. Every notification
 * joins one group, and the id SUMMARY marks the group summary. build() records its ids in a shared
 * list that del() and cleanup() trim, so the summary is cancelled once it is the last id left;
 * NotificationReceiver handles taps and dismissals by clearing the entry and sending the stored
 * PendingIntent.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;

public class Notifications
{
    /**
     * Intent extra key: when build() gets an Intent carrying it, its string value becomes the
     * title of an action button that starts that same Intent as an activity.
     */
    public final static String EXTRA_ACTION_TITLE = "de.belmeza.yellowfleetapp.action.on.notify";

    /**
     * Fixed negative ids for long-lived notifications; show() and del() cast them to int, so -2 is
     * posted under notification id -2.
     */
    public static final long COMMUNICATION  = -2;
    public final static long WAKE_UP_HOLDER = -3;
    public final static long DRIVER_LICENSE = -9;
    public final static long NFC_READER     = -10;
    /**
     * Id of the group summary: group() marks only the notification with this id as summary, and
     * cleanup() cancels it when it is the last recorded id.
     */
    private final static long SUMMARY       = -1;

    /**
     * Status channel, created on first use with minimum importance, no badge and no sound.
     */
    public final static String CHANNEL_MAIN = "de.belmeza.yellowfleetapp.activities.notification";
    /**
     * Message channel, created on first use with high importance and the default notification
     * sound.
     */
    public final static String CHANNEL_MSGS = "de.belmeza.yellowfleetapp.activities.notification.messages";

    private final static String TAG        = "Notifications";
    private final static String GROUP_MAIN = "YellowFleetAppMain";

    private final NotificationManager mManager;
    /**
     * Ids passed through build(); add() and del() lock on the list itself, while cleanup() reads
     * it under the instance lock.
     */
    private final ArrayList<Long> mNotifications = new ArrayList<>();
    /**
     * Id of the last message given maximum priority on the device kinds handled in
     * show(notification); 0 until one is shown.
     */
    private long mNotiIdWithIcon = 0;

    /**
     * Holder class: the instance is created when get() first touches Loader, so the application
     * context must be available by then.
     */
    private static class Loader {
        static volatile Notifications sInstance = new Notifications();
    }

    public static Notifications get() {
        return Loader.sInstance;
    }

    //----------------------------------------------------------------------

    private Notifications()
    {
        // Fetched once; every post and cancel below goes through this manager.
        mManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //----------------------------------------------------------------------

    public Context getContext() {
        return YellowFleetApp.getAppContext();
    }

    //----------------------------------------------------------------------

    public Notification.Builder getBuilder(String channelId)
    {
        // From API 26 a channel must exist before posting, so a missing one is created here; older
        // versions use the builder without a channel, and any exception makes the method return
        // null.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if (mManager.getNotificationChannel(channelId) == null)
                {
                    NotificationChannel channel;

                    // Only CHANNEL_MSGS gets the message setup; every other id, known or not, gets
                    // the default channel.
                    if (channelId.equals(CHANNEL_MSGS))
                        channel = getMessagesChannel(channelId, R.string.channel_msg_description);
                    else
                        channel = getDefaultChannel(channelId, R.string.channel_description);

                        mManager.createNotificationChannel(channel);
                }
                return new Notification.Builder(getContext(), channelId);
            }
            else
                return new Notification.Builder(getContext());
        }
        catch (Exception ignore) { }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getDefaultChannel(String channelId, @StringRes int resId)
    {
        String name        = getContext().getString(R.string.channel_name);
        String description = getContext().getString(resId);

        // Minimum importance keeps these entries quiet, and the sound is also cleared outright.
        NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_MIN);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setSound(null, null);

        return mChannel;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private NotificationChannel getMessagesChannel(String channelId, @StringRes int resId)
    {
        String name        = getContext().getString(R.string.channel_name);
        String description = getContext().getString(resId);

        // High importance lets the message pop up; the default notification sound is set with no
        // audio attributes.
        NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(description);
        mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);

        return mChannel;
    }

    //----------------------------------------------------------------------

    public Notification build(long id, int icon, String title, String text, boolean progressBar, Intent extras)
    {
        // Ongoing and not auto-cancelled, so the user cannot swipe it away and a tap does not
        // remove it.
        Notification.Builder builder = getBuilder(Notifications.CHANNEL_MAIN)
                                            .setAutoCancel(false)
                                            .setOngoing(true);

        // Icon 0 means none was given and falls back to the launcher notification icon.
        if (icon == 0)
            builder.setSmallIcon(R.drawable.ic_launcher_notification);
        else
            builder.setSmallIcon(icon);

        if (title != null)
            builder.setContentTitle(title);

        if (text != null)
            builder.setContentText(text);
        
        // Max 0, progress 0 and indeterminate true show a running bar with no value.
        if (progressBar)
            builder.setProgress(0, 0, true);

        builder.setShowWhen(false);
        builder.setColor(ImageManipulation.getColor(getContext(), R.color.highlight));

        builder.setGroup(GROUP_MAIN);
        group(builder, id);

        // The Intent that carries the title is wrapped in an activity PendingIntent with request
        // code 0, with flags adjusted by AppUtils.pendingIntentAdjustFlag.
        if ((extras != null) && extras.hasExtra(EXTRA_ACTION_TITLE))
        {
            String actionTitle = extras.getStringExtra(EXTRA_ACTION_TITLE);
            PendingIntent pending = PendingIntent.getActivity(YellowFleetApp.getAppContext(), 0, extras, AppUtils.pendingIntentAdjustFlag(0));

            Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(YellowFleetApp.getAppContext(), R.drawable.ic_launcher_notification), actionTitle, pending).build();
            builder.addAction(action);
        }

        // The id is recorded here even though build() does not post; add() skips duplicates.
        add(id);
        return builder.build();
    }

    //----------------------------------------------------------------------

    @SuppressLint("WrongConstant")
    public static class NotificationReceiver extends BroadcastReceiver
    {
        public static final int TYPE_CONTENT  = 0x1;
        public static final int TYPE_DELETE   = 0x2;

        private static final String TAG_ID   = "id";
        private static final String TAG_TYPE = "type";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Missing extras default to id 0 and type 0; type 0 matches neither case below, so
                // nothing is sent.
                long id = intent.getLongExtra(TAG_ID, 0);
                int  flags = intent.getIntExtra(TAG_TYPE, 0);

                // Fetched first, before the entry is cleaned up and cancelled below.
                de.belmeza.yellowfleetapp.notification.Notification noti = de.belmeza.yellowfleetapp.notification.NotificationManager.get().getNotification(id);

                Notifications.get().cleanup(id);
                de.belmeza.yellowfleetapp.notification.NotificationManager.get().cancel(id);

                PendingIntent intentExec = null;

                if (noti != null)
                {
                    // Types are matched exactly: TYPE_CONTENT sends the tap intent, TYPE_DELETE
                    // the dismiss intent, and any other value, such as 3, sends nothing.
                    switch (flags)
                    {
                        case TYPE_CONTENT :
                            intentExec = noti.getIntent();
                            break;

                        case TYPE_DELETE  :
                            intentExec = noti.getDismissIntent();
                            break;
                    }
                }
                if (intentExec != null) {
                    intentExec.send();
                }
            }
            catch (Exception ex) {
                // Also catches the CanceledException that PendingIntent.send() can throw.
                Logger.get().e(TAG, "onReceive()", ex);
            }
        }
    }

    //----------------------------------------------------------------------

    private void group(Notification.Builder builder, long id) {
        // Only SUMMARY (-1) becomes the group summary; every other id is a plain member of
        // GROUP_MAIN.
        if (id == SUMMARY) {
            builder.setGroupSummary(true);
        }
    }

    /**
     * The boxed parameter makes contains() compare Long values, so each id is kept at most once.
     */
    private void add(Long id)
    {
        synchronized (mNotifications) {
            if (!mNotifications.contains(id)) {
                mNotifications.add(id);
            }
        }
    }

    private void del(long id)
    {
        synchronized (mNotifications) {
            // Removes by value, not by index; the id is cancelled even if it was never recorded.
            mNotifications.remove(Long.valueOf(id));
            mManager.cancel((int) id);
        }
    }

    /**
     * Posts a notification that was already built, such as one from build(); the long id is cast
     * to int, and failures are only logged.
     */
    public void show(long id, Notification notification) {
        try {
            mManager.notify((int) id, notification);
        }
        catch (Exception ex) {
            Logger.get().e(TAG, "show()", ex);
        }
    }

    /**
     * Message notifications are auto-cancelled, with the mail icon as small icon, the model's icon
     * as large icon, and the model's tap and dismiss intents.
     */
    public void show(de.belmeza.yellowfleetapp.notification.Notification notification)
    {
        int icon = R.drawable.ic_mail;

        // On these devices the title moves into the text and a fixed title is set on the model
        // itself. A message judged not visible gets maximum priority and becomes mNotiIdWithIcon;
        // otherwise it stays at minimum priority and only the sound is played.
        if (Device.get().isGarmin7() || Device.get().isMioWork() || Device.get().isTomTom())
        {
            notification.setPriority(Notification.PRIORITY_MIN);
            notification.setContent(notification.getTitle());
            notification.setTitle("BelmeZa");

            if (isNotificationVisible(notification.getId()) == false) {
                mNotiIdWithIcon = notification.getId();
                notification.setPriority(Notification.PRIORITY_MAX);
            }
            else
                de.belmeza.yellowfleetapp.notification.NotificationManager.get().playNotificationSound();
        }

        Notification.Builder builder = getBuilder(Notifications.CHANNEL_MSGS)
                                            .setAutoCancel(true)
                                            .setSmallIcon(icon)
                                            .setLargeIcon(ImageManipulation.getBitmap(notification.getIcon()))
                                            .setContentTitle(notification.getTitle())
                                            .setContentText(notification.getContent())
                                            .setContentIntent(notification.getIntent())
                                            .setDeleteIntent(notification.getDismissIntent())
                                            .setPriority(notification.getPriority())
                                            .setSound(notification.getSound());

        builder.setShowWhen(false);
        builder.setColor(ImageManipulation.getColor(getContext(), R.color.highlight));

        builder.setGroup(GROUP_MAIN);
        group(builder, notification.getId());

        try {
            // The model's long id is cast to int; if posting fails, the id is dropped from the
            // list and cancelled.
            mManager.notify((int) notification.getId(), builder.build());
        }
        catch (Exception ex) {
            Logger.get().e(TAG, "show()", ex);
            del(notification.getId());
        }
    }

    //----------------------------------------------------------------------

    public synchronized void cancelAll()
    {
        // Clears the recorded ids and cancels every notification of this app, including ones that
        // were never recorded.
        mNotifications.clear();
        mManager.cancelAll();
    }

    public synchronized void cleanup(long id)
    {
        // Example: with [-1, -2] recorded, cleanup(-2) leaves [-1], so the summary is removed and
        // cancelled too.
        del(id);

        try
        {
            if ((mNotifications.size() == 1) && mNotifications.contains(SUMMARY)) {
                del(SUMMARY);
                mManager.cancel((int) SUMMARY);
            }
        }
        catch (Exception ignored) {
            Logger.get().e(TAG, "cleanup()");
        }
    }

    //----------------------------------------------------------------------

    @TargetApi(Build.VERSION_CODES.N)
    private boolean isNotificationVisible(long id)
    {
        StatusBarNotification[] notifications = mManager.getActiveNotifications();

        // A single active notification counts as not visible. Otherwise the result is false only
        // when the id is active and equals mNotiIdWithIcon. Example: active ids 5 and 7 with
        // mNotiIdWithIcon 5 give false for 5 and true for 7, and no active ids give true.
        if (notifications.length == 1)
            return false;

        for (StatusBarNotification notification : notifications)
        {
            if ((notification.getId() == id) && (id == mNotiIdWithIcon))
                return false;
        }
        return true;
    }
}
