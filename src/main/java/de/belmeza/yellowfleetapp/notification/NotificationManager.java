/*
 * Picks and caches the one notification manager used app-wide, then gives callers shared helpers
 * for building and playing notifications. get() rereads the configured style on every call and
 * keeps the cached instance only while it still fits that style. The automatic style decides by
 * GPS speed: Android notifications while moving, the full-screen dialog otherwise. The base
 * methods do nothing, so the subclass in use supplies the real behavior. The static
 * showNotification helpers build a Notification with the current sound and hand it to whichever
 * manager get() returns at that moment.
 */
package de.belmeza.yellowfleetapp.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * The global notification manager
 */
public abstract class NotificationManager {

    private static final String TAG = "NotificationManager";                          // The log tag

    /**
     * Speed a valid GPS fix must exceed, under the automatic style, to count as moving; it is
     * compared with GpsPoint.getSpeed() in that method's unit.
     */
    private static final float SPEED_TRIGGER = 2f;

    /**
     * Guarded by the class lock, because get() is static synchronized; it is replaced whenever it
     * no longer matches the current style.
     */
    private static NotificationManager sInstance;                                           // The manager instance

    /**
     * Under an explicit style a mismatched instance is replaced without cancelAll(); only the
     * automatic branch cancels first. On the very first call under the automatic style,
     * newInstance() yields the full-screen manager without checking GPS, and the next call
     * re-evaluates.
     */
    public static synchronized NotificationManager get() {
        final ConfigurationManager.Notifications.Style style = ConfigurationManager.Notifications.getStyle();

        if (sInstance == null) {
            return sInstance = newInstance(style);
        } else if (style == ConfigurationManager.Notifications.Style.FULLSCREEN) {
            if (sInstance instanceof NotificationManagerFullScreen) {
                return sInstance;
            } else {
                return sInstance = newInstance(ConfigurationManager.Notifications.Style.FULLSCREEN);
            }
        } else if (style == ConfigurationManager.Notifications.Style.ANDROID) {
            if (sInstance instanceof NotificationManagerAndroid) {
                return sInstance;
            } else {
                return sInstance = newInstance(ConfigurationManager.Notifications.Style.ANDROID);
            }
        }

        // Automatic style
        final GpsPoint point = GpsTracker.instance().now();
        // Example: a valid fix at speed 3 gives true and the Android manager; speed exactly 2, or
        // an invalid fix, gives false and the full-screen manager.
        final boolean realPosition = point.isValid() && point.getSpeed() > SPEED_TRIGGER;

        if (realPosition && sInstance instanceof NotificationManagerAndroid) {
            return sInstance;
        } else if (!realPosition && sInstance instanceof NotificationManagerFullScreen) {
            return sInstance;
        } else {
            // Clears what the outgoing manager shows, because once it is replaced nothing else
            // holds a reference that could cancel those notifications.
            if (sInstance != null)
                sInstance.cancelAll();

            if (realPosition) {
                sInstance = newInstance(ConfigurationManager.Notifications.Style.ANDROID);
            } else {
                sInstance = newInstance(ConfigurationManager.Notifications.Style.FULLSCREEN);
            }

            return sInstance;
        }
    }

    /**
     * Every style other than ANDROID, including the automatic one, maps to the full-screen
     * manager.
     */
    private static NotificationManager newInstance(ConfigurationManager.Notifications.Style style) {
        if (style == ConfigurationManager.Notifications.Style.ANDROID) {
            return new NotificationManagerAndroid();
        } else {
            return new NotificationManagerFullScreen();
        }
    }

    /**
     * Uses the application context, so the manager does not depend on any activity's lifetime.
     */
    protected Context getContext() {
        return YellowFleetApp.getAppContext();
    }

    /**
     * The base versions here are no-ops or return null/false; the subclasses override them.
     */
    public synchronized void notify(Notification n) {
    }

    public synchronized void cancel(long notificationId) {
    }

    public synchronized void cancelAll() {
    }

    public synchronized Notification getNotification(long notificationId) {
        return null;
    }

    public synchronized boolean isRunning() {
        return false;
    }

    /**
     * Returns the default notification URI unless the settings entry behind it holds no value. In
     * that case it picks from the ringtone list: the "Argon" entry if present, else the first row,
     * else the default URI if the list is empty. Any exception yields null, which makes
     * playNotificationSound() silent.
     */
    public Uri getNotificationSound() {
        Cursor cursor = null;
        try {
            Uri defaultNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // An authority of "settings" means the URI is an alias stored in system settings, and
            // its "value" column shows whether a real sound is assigned.
            if (defaultNotification.getAuthority().equals("settings")) {
                cursor = getContext().getContentResolver().query(defaultNotification, new String[]{"value"}, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    if (cursor.getString(0) == null) {
                        // Closed here because the variable is about to be reassigned; the finally
                        // block only sees whichever cursor the variable holds last.
                        cursor.close();

                        if (Logger.get().isEnabled())
                            Logger.get().i(TAG, "getNotificationSound() No default notification sound set.");
                        RingtoneManager ringtoneManager = new RingtoneManager(getContext());
                        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                        cursor = ringtoneManager.getCursor();

                        if (cursor.moveToFirst()) {
                            Uri selected = null;

                            do {
                                // The first row is kept as a fallback; each URI is the row's base
                                // URI column joined with its id by "/".
                                if (selected == null)
                                    selected = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));

                                // Prefer the "Argon" sound if available
                                if (cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX).equals("Argon")) {
                                    selected = Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
                                    // Stops at the first match, so any later rows titled "Argon"
                                    // are ignored.
                                    break;
                                }
                            } while (cursor.moveToNext());

                            return selected;
                        }

                        return defaultNotification;
                    }
                }
            }

            return defaultNotification;
        } catch (Exception exception) {
            Logger.get().a(TAG, "getNotificationSound()", exception);
            return null;
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ignore) {
            }
        }
    }

    public void playNotificationSound() {
        playNotificationSound(getNotificationSound());
    }

    /**
     * A null URI returns at once, and any failure while loading or playing is logged and
     * swallowed, so callers never see an exception.
     */
    public void playNotificationSound(Uri notificationSound) {
        if (notificationSound == null)
            return;

        try {
            final Ringtone ringTone = RingtoneManager.getRingtone(getContext(), notificationSound);
            // Marks playback as a notification sonification, so the system treats it as a
            // notification sound rather than media.
            ringTone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            ringTone.play();
        } catch (Exception exception) {
            Logger.get().a(TAG, "playNotificationSound()", exception);
        }
    }

    /**
     * Wraps the optional activity class in a PendingIntent, using the id cast to int as request
     * code. Ids equal in their low 32 bits share a request code, and FLAG_UPDATE_CURRENT then
     * updates that shared PendingIntent's extras. A null class means the notification has no tap
     * action.
     */
    public static void showNotification(long id, String title, String content, Drawable icon, int priority, Class<?> call, Bundle extras, PendingIntent onDismiss, Object result) {
        PendingIntent activity = null;
        if (call != null) {
            final Intent notification = new Intent(YellowFleetApp.getAppContext(), call);
            // Brings an existing instance of the activity forward instead of stacking a new one.
            notification.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            if (extras != null)
                notification.putExtras(extras);

            activity = PendingIntent.getActivity(YellowFleetApp.getAppContext(), (int) id, notification, AppUtils.pendingIntentAdjustFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        }

        showNotification(id, title, content, icon, priority, activity, onDismiss, result);
    }

    /**
     * Stamps the notification with the current time and stores result as its tag. It calls get()
     * twice; under the automatic style each call re-checks GPS, so the sound lookup and the
     * delivery can reach different managers.
     */
    public static void showNotification(long id, String title, String content, Drawable icon, int priority, PendingIntent activity, PendingIntent onDismiss, Object result) {
        if (Logger.get().isEnabled() )
            Logger.get().d(TAG, "showNotification() Id: " + id + " Title: " + title + " Content: " + content);

        final Notification n = new Notification(id);

        n.setTime(System.currentTimeMillis());
        n.setTitle(title);
        n.setContent(content);
        n.setPriority(priority);
        n.setSound(get().getNotificationSound());
        n.setDismissIntent(onDismiss);
        n.setTag(result);

        // If no icon is specified, use the default icon
        n.setIcon(icon == null ? ImageManipulation.sureGetDrawable(YellowFleetApp.getAppContext(), R.drawable.ic_launcher_notification) : icon);

        n.setIntent(activity);
        get().notify(n);
    }
}
