/*
 * Tracks shown notifications in a map keyed by id and passes show, cancel and clear-all on to the
 * Notifications helper. Every override is synchronized on the instance, and cancel and lookup also
 * lock the map.
 */
package de.belmeza.yellowfleetapp.notification;

import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.HashMap;

/**
 * The global notification manager
 */
public class NotificationManagerAndroid extends NotificationManager {

    private static final String TAG = "NotificationManager";

    /**
     * A second notify() with the same id replaces the earlier entry.
     */
    private final HashMap<Long, Notification> mNotifications = new HashMap<>();

    @Override
    public synchronized void notify(Notification n) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "notify() " + n);

        try {
            // Stored before showing, so if show() throws, the entry stays and the exception is
            // only logged.
            mNotifications.put(n.getId(), n);
            Notifications.get().show(n);
        } catch (Exception exception) {
            Logger.get().a(TAG, "notify()", exception);
        }
    }

    @Override
    public synchronized void cancelAll() {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "cancelAll()");

        mNotifications.clear();
        Notifications.get().cancelAll();
    }

    @Override
    public synchronized void cancel(long notificationId) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "cancel() Id: " + notificationId);

        synchronized (mNotifications) {
            // An unknown id does nothing, and cleanup() is not called for it.
            if (mNotifications.containsKey(notificationId)) {
                mNotifications.remove(notificationId);
                Notifications.get().cleanup(notificationId);
            }
        }
    }

    @Override
    public synchronized Notification getNotification(long notificationId) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "getNotification() " + notificationId);

        synchronized (mNotifications) {
            // Unknown ids give null.
            return mNotifications.containsKey(notificationId) ? mNotifications.get(notificationId) : null;
        }
    }
}
