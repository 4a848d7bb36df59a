/*
 * Shows notifications in a dialog that runs on its own NotificationDialog thread, alongside a
 * NotificationCloser thread that ends it after configured limits. Messages to the dialog carry
 * arg1 0 with a Notification to show, or arg1 1 with an id to cancel. The two threads stop each
 * other: the closer's onTimeReached() stops the dialog, and the dialog's close callback,
 * onDialogClosed(), stops the closer. Fields are read and written under LOCK.
 */
package de.belmeza.yellowfleetapp.notification;

import android.os.Message;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * The global notification manager
 */
public class NotificationManagerFullScreen extends NotificationManager implements NotificationCloser.OnTimeReachedListener {

    private static final String TAG = "NotificationManager";

    /**
     * Static, so it is shared by every instance get() creates.
     */
    private static final Object LOCK = new Object();

    private NotificationDialog mDialogThread;
    private NotificationCloser mCloseThread;

    @Override
    public synchronized void notify(Notification n) {
        Logger.get().d(TAG, "notify() " + n);

        // The work runs later on the UI thread, so notify() returns before the dialog is updated;
        // failures are only logged.
        ChainableFuture.runAsyncUI(() -> {
            synchronized (LOCK) {
                Flow.instance().publish(FlowEvent.GLOBAL_HIDE_KEYBOARD, null);

                // If a dialog is already running, pass the message to it
                if ((mDialogThread != null) && mDialogThread.isRunning()) {
                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.obj = n;

                    mDialogThread.getHandler().sendMessage(msg);

                    // Update close thread as well
                    if (mCloseThread != null)
                        mCloseThread.resetTimeout();

                } else { // No dialog is running, create a new one with its own auto close
                    Logger.get().d(TAG, "notify() Show new dialog");

                    final ConfigurationManager.Notifications config = ConfigurationManager.Notifications.getNotifications();

                    // Passing onDialogClosed as callback lets closing the dialog stop the matching
                    // closer thread.
                    mDialogThread = new NotificationDialog(this::onDialogClosed);
                    mDialogThread.start();

                    final Message msg = Message.obtain();
                    msg.arg1 = 0;
                    msg.obj = n;

                    mDialogThread.getHandler().sendMessage(msg);
                    // This object is the closer's listener and receives onTimeReached() when the
                    // configured TimeLimit or SpeedLimit applies.
                    mCloseThread = new NotificationCloser(getContext(), this,
                            config.TimeLimit, config.SpeedLimit);
                    mCloseThread.start();
                }
            }
        }).whenCompleteAsync(Logger.onFailedResult(TAG, "notify() on fullscreen failed"));
    }

    @Override
    public synchronized void cancelAll() {
        Logger.get().d(TAG, "cancelAll()");
        // Goes through onTimeReached(), so clearing everything means stopping the dialog thread.
        onTimeReached();
    }

    @Override
    public synchronized void cancel(long notificationId) {
        Logger.get().d(TAG, "cancel() Id: " + notificationId);

        synchronized (LOCK) {
            try {
                if (mDialogThread != null) {
                    final Message msg = Message.obtain();
                    // arg1 1 marks a cancel request, with obj holding the boxed id; it is sent
                    // even when the dialog thread is no longer running.
                    msg.arg1 = 1;
                    msg.obj = notificationId;
                    mDialogThread.getHandler().sendMessage(msg);
                }
            } catch (Exception exception) {
                Logger.get().a(TAG, "cancel()", exception);
            }
        }
    }

    @Override
    public synchronized Notification getNotification(long notificationId) {
        Logger.get().d(TAG, "getNotification() " + notificationId);

        synchronized (LOCK) {
            try {
                // Returns null when no dialog was ever created; otherwise the dialog thread
                // answers.
                return (mDialogThread != null) ? mDialogThread.getNotification(notificationId) : null;
            } catch (Exception exception) {
                Logger.get().a(TAG, "getNotification()", exception);
                return null;
            }
        }
    }

    @Override
    public synchronized boolean isRunning() {
        return (mDialogThread != null) && mDialogThread.isRunning();
    }

    /**
     * Notification on time exceeded
     */
    @Override
    public void onTimeReached() {
        Logger.get().d(TAG, "onTimeReached()");

        try {
            if (mDialogThread != null)
                mDialogThread.stopThread();
        } catch (Exception exception) {
            Logger.get().a(TAG, "onTimeReached()", exception);
        }
    }

    /**
     * Notification on dialog closed
     */
    public void onDialogClosed() {
        Logger.get().d(TAG, "onDialogClosed()");

        try {
            if (mCloseThread != null)
                mCloseThread.stopThread();
        } catch (Exception exception) {
            Logger.get().a(TAG, "onDialogClosed()", exception);
        }
    }
}
