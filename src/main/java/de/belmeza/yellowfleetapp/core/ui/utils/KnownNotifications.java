/*
 * Shows the module-configuration notification and passes its click or dismissal to an optional
 * listener. Listeners sit in a static map keyed by post id, and every access locks on that map.
 * bindCallback registers or removes a listener and builds broadcast PendingIntents that carry the
 * key. The receivers remove the entry and run the consumer on its stored executor. Removal on
 * delivery means a listener fires at most once, and a listener that is replaced or removed gets
 * EXCHANGED instead.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.GuiUtils;
import de.belmeza.yellowfleetapp.notification.Notification;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.utils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@SuppressWarnings("unused")
public class KnownNotifications {
    public enum Action {
        CLICKED,
        DISMISSED,
        EXCHANGED
    }

    private static final String EXTRA_LISTENER_KEY = "yf.notify.KnownNotifications.listener.key";

    /**
     * Holds at most one listener per post id, with the executor it must run on.
     */
    private static final Map<Integer, Pair<ChainableFuture.Consumer<Action>, Executor>> gListeners = new HashMap<>();

    private static Pair<PendingIntent, PendingIntent> bindCallback(
        @NonNull Context context, int postId, @Nullable ChainableFuture.Consumer<Action> onAction,
        @Nullable Executor inExecutor) {

        @Nullable Executor executor = null;

        // With no listener no executor is needed. A listener given without an executor runs on the
        // GUI executor.
        if (onAction == null) executor = null;
        else if (inExecutor == null) executor = new ChainableFuture.GuiExecutor();
        else executor = inExecutor;

        Pair<ChainableFuture.Consumer<Action>, Executor> pair;

        synchronized (gListeners) {
            // Both remove and put return the previously bound pair, if any. The code below uses
            // that pair.
            if (onAction == null) {
                pair = gListeners.remove(postId);
            } else {
                pair = gListeners.put(postId, Pair.create(onAction, executor));
            }
        }

        PendingIntent clickIntent = null;
        PendingIntent deleteIntent = null;

        if (onAction != null) {
            Intent cli = new Intent(context, KnownNotifications.CompleterClick.class)
                .putExtra(EXTRA_LISTENER_KEY, postId);

            Intent del = new Intent(context, KnownNotifications.CompleterDismiss.class)
                .putExtra(EXTRA_LISTENER_KEY, postId);

            // Both intents use postId as request code but target different receiver classes, so
            // they stay distinct PendingIntents.
            clickIntent = PendingIntent.getBroadcast(
                context, postId, cli,
                AppUtils.pendingIntentAdjustFlag(0));

            deleteIntent = PendingIntent.getBroadcast(
                context, postId, del,
                AppUtils.pendingIntentAdjustFlag(0));
        }

        // The earlier listener learns it was replaced, also when this call only removes it
        // (onAction null).
        if (pair != null) {
            Pair<ChainableFuture.Consumer<Action>, Executor> puff = pair;

            ChainableFuture.runAsync(() -> puff.first.consume(Action.EXCHANGED), pair.second);
        }

        return Pair.create(clickIntent, deleteIntent);
    }

    public static void moduleRights() {
        moduleRights(null, null);
    }

    public static void moduleRights(@Nullable ChainableFuture.Consumer<Action> onAction, @Nullable Executor executor) {
        // The string resource id serves as notification id, listener key and PendingIntent request
        // code.
        int postId = R.string.notification_configuration_modules;
        Notification notification = NotificationManager.get().getNotification(postId);
        int notificationCount = 1;
        String title;

        if (notification != null) {
            // The existing notification's tag is read as the earlier count. For example, tag 2
            // gives count 3 and a title of "3 " plus the plural text.
            notificationCount = 1 + (Integer)notification.getTag();

            title = notificationCount + " "
                + YellowFleetApp.getAppContext().getString(R.string.notification_configuration_title_plural);
        } else
            title = YellowFleetApp.getAppContext().getString(R.string.notification_configuration_title);

        @NonNull Context context = YellowFleetApp.getAppContext();

        Pair<PendingIntent, PendingIntent> pending = bindCallback(
            context, postId, onAction, executor);

        NotificationManager.showNotification(
            R.string.notification_configuration_modules, //id
            title, //title
            YellowFleetApp.getAppContext().getString(R.string.notification_configuration_modules), //text
            GuiUtils.sureGetDrawable(context, R.drawable.ic_settings), //icon
            0, //actionID
            pending.first, //clickIntent (broadcast to CompleterClick)
            pending.second, //deleteIntent (Intent to run when removed from notification area)
            notificationCount);
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private KnownNotifications() {}

    /**
     * Runs the consumer right away on the caller's thread, not through an executor as the
     * receivers do.
     */
    private static void notifyDismissed(@NonNull ChainableFuture.Consumer<Action> onDismiss) throws Throwable {
        onDismiss.consume(Action.DISMISSED);
    }

    private static class CompleterBase extends BroadcastReceiver {
        private final Action mForAction;

        protected CompleterBase(@NonNull Action forAction) {
            mForAction = forAction;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields key 0, which matches only a listener stored under post id 0.
            int key = intent.getIntExtra(EXTRA_LISTENER_KEY, 0);

            Pair<ChainableFuture.Consumer<Action>, Executor> pair;

            synchronized (gListeners) {
                // Whichever of click or dismiss arrives first takes the listener. The other
                // broadcast finds nothing and does nothing.
                pair = gListeners.remove(key);
            }

            if (pair != null) {
                ChainableFuture.runAsync(() -> pair.first.consume(mForAction), pair.second);
            }
        }
    }

    /**
     * Android creates the receiver by reflection when the explicit broadcast arrives, which needs
     * a public no-arg constructor.
     */
    public static class CompleterClick extends CompleterBase {
        public CompleterClick() {
            super(Action.CLICKED);
        }
    }

    public static class CompleterDismiss extends CompleterBase {
        public CompleterDismiss() {
            super(Action.DISMISSED);
        }
    }
}
