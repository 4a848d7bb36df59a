/*
 * Detects user activity anywhere on the screen so the subcontractor session's timeout can be
 * updated. onCreate adds a 1x1 transparent overlay window that does not take focus and is flagged
 * to watch outside touches. Every touch outside that pixel then arrives as ACTION_OUTSIDE in
 * onTouch, which calls isTimedOut(true) on the manager while it reports a valid state. onDestroy
 * detaches the listener and removes the overlay.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.app.Notification;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.base.ForegroundService;
import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.logger.Logger;

public class GlobalTouchService extends ForegroundService implements View.OnTouchListener {

    private static final String     TAG = "GlobalTouchService";

    private WindowManager           mWindowManager;
    private LinearLayout            mDummyView;


    @Override
    public void onCreate() {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onCreate()");

        super.onCreate();

        // Adding an overlay can fail, for example without the permission to draw over other apps;
        // the error is only logged and the service keeps running without receiving touches.
        try {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            mDummyView = new LinearLayout(getApplicationContext());

            WindowManager.LayoutParams contentDummyParams = new WindowManager.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
            mDummyView.setLayoutParams(contentDummyParams);
            mDummyView.setOnTouchListener(this);

            // TYPE_PHONE is used before Android O; from O on, apps must use
            // TYPE_APPLICATION_OVERLAY for such windows.
            int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            // NOT_TOUCH_MODAL passes touches outside the window on to the windows below,
            // NOT_FOCUSABLE keeps key input away, and WATCH_OUTSIDE_TOUCH makes the system report
            // those outside touches to this view.
            final int DUMMY_LAYOUT_FLAGS = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

            // One transparent pixel in the top-left corner keeps the window practically invisible
            // and small enough that nearly every touch is outside it.
            WindowManager.LayoutParams dummyContentParams = new WindowManager.LayoutParams(1, 1, flag, DUMMY_LAYOUT_FLAGS, PixelFormat.TRANSPARENT);
            dummyContentParams.gravity = Gravity.TOP | Gravity.LEFT;

            mWindowManager.addView(mDummyView, dummyContentParams);
        }
        catch (Exception e) {
            Logger.get().e(TAG, "onCreate()", e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onTouch()");

        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            if (SubcontractorManager.get().isValid(false)) {
                SubcontractorManager.get().isTimedOut(true);
            }
        }

        // Returning false leaves the event unconsumed.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onStartCommand()");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onDestroy()");

        // If onCreate failed before the view was created or added, the exception here is logged,
        // and super.onDestroy still runs.
        try {
            mDummyView.setOnTouchListener(null);

            mWindowManager.removeViewImmediate(mDummyView);
            mDummyView = null;
        }
        catch (Exception e) {
            Logger.get().e(TAG, "onDestroy()", e);
        }

        super.onDestroy();
    }

    /**
     * The service is only started and never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    protected long getNotificationId() {
        return -6;
    }

    @Override
    protected Notification getNotification() {
        return Notifications.get().build(getNotificationId(), 0, getString(R.string.app_name),
                getString(R.string.subcontractor_observer_notification), false, null);
    }
}
