/*
 * Foreground service that stays up while no TCP connection is active. It holds a GPS token and
 * keeps trying to switch to TCP until it may stop itself. acquire and release send START,
 * CHECK_TCP or STOP intents; onStartCommand moves mDestroyState and runs a rate-limited TCP check.
 * A timer firing every five minutes calls destroySelf on the UI thread. destroySelf stops the
 * service once connectivity is up, or once a stop is pending and SafeQueue reports the service
 * done. mDestroyState runs IDLE, CHECKING, DESTROYING, DEAD, and completer lets acquire wait for a
 * dying instance before starting a new one.
 */
package de.belmeza.yellowfleetapp.communication;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.belmeza.api.SafeQueue;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.EstablishTCPConnection.STEP;
import de.belmeza.yellowfleetapp.core.base.ForegroundService;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.core.utils.ServiceUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.HomeActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class KeepAliveService extends ForegroundService {
    private final static String TAG = "WakeUpService";

    /**
     * Initial delay and period of the timer that calls destroySelf.
     */
    private final static long COUNTDOWN_DURATION          = TimeUnit.MINUTES.toMillis(5);
    /**
     * Minimum gap between two unforced checkTCP runs.
     */
    private final static long TCP_CONNECTION_CHECK_PERIOD = TimeUnit.MINUTES.toMillis(15);

    private enum Actions {
        START,
        STOP,
        CHECK_TCP;

        /**
         * The class name plus the constant name, e.g. the class name followed by START, so each
         * action string is distinct.
         */
        private final String mAction = KeepAliveService.class.getName() + this;

        private String action() {
            return mAction;
        }

        /**
         * Gives null for a null intent, as on a sticky restart, or for an unknown action;
         * onStartCommand then only returns.
         */
        private static Actions from(Intent intent) {
            if (intent != null && intent.getAction() != null) {
                for (Actions action : values()) {
                    if (action.mAction.equals(intent.getAction())) {
                        return action;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy; acquire and release read it as the live instance.
     */
    private static KeepAliveService gInstance = null;

    public static void acquire(Context context) {
        if (CommunicationService.getConnectivityState(context)) {
            Logger.get().w(TAG, "acquire() TCP-connection is active, do nothing!");
            return;
        }

        final KeepAliveService instance = gInstance;
        // No instance gives a completed future, so START goes out after an immediate wait. A live
        // IDLE or CHECKING instance gives null, and completer also cancels a pending stop.
        ChainableFuture<Void> completer = instance != null ? instance.completer() : ChainableFuture.completedFuture(null);

        if (completer != null) {
            // Waits off the UI thread until the old instance has finished in onDestroy, then
            // starts a fresh one. The start happens even if the wait failed.
            ChainableFuture.runAsync(completer::get).whenCompleteUI((x,e) -> {
                Logger.get().i(TAG, "acquire() Service not found, introduce START");
                ServiceUtils.startService(context, new Intent(context, KeepAliveService.class).setAction(Actions.START.action()));
            });
        } else {
            Logger.get().i(TAG, "acquire() Service found, introduce CHECK TCP REQUEST");
            ServiceUtils.startService(context, new Intent(context, KeepAliveService.class).setAction(Actions.CHECK_TCP.action()));
        }
    }

    public static void release(Context context) {
        final KeepAliveService instance = gInstance;
        // Only an IDLE instance needs STOP; in any later state a stop is already under way.
        if (instance != null && instance.mDestroyState == DestroyState.IDLE) {
            Logger.get().i(TAG, "release() Service detected, introduce STOP");
            ServiceUtils.startService(context, new Intent(context, KeepAliveService.class).setAction(Actions.STOP.action()));
        }
    }

    private enum DestroyState {
        IDLE,
        CHECKING,
        DESTROYING,
        DEAD
    }

    /**
     * Volatile because the timer thread reads it while the UI thread writes it.
     */
    private volatile DestroyState            mDestroyState       = DestroyState.IDLE;
    private          Timer                   mPeriodicallyTimer  = null;
    private          GpsTracker.Token        mGps                = null;
    private          ChainableFuture<Void>   mCompleter          = null;

    /**
     * Start time of the last unforced check; 0 lets the first check run at once.
     */
    private final    AtomicLong              mLastCheckTcpConnection = new AtomicLong(0);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        gInstance = this;
        Logger.get().d(TAG, "onCreate() Service is being initialized");

        mGps = GpsTracker.instance().acquire();

        mPeriodicallyTimer = new Timer("WakeUp#Tm");
        mPeriodicallyTimer.schedule(new TimerTask() {
            private final AtomicLong mCounter = new AtomicLong(0);
            @Override
            public void run() {
                final long      id           = mCounter.incrementAndGet();
                final KeepAliveService service = KeepAliveService.this;
                final DestroyState atThe = mDestroyState;

                // SafeQueue is asked only when a stop was pending at tick time; otherwise null
                // reaches destroySelf as false.
                ChainableFuture.produceAsync(() -> atThe == DestroyState.CHECKING ? SafeQueue.isCompleted(service) : null)
                        .whenCompleteUI((result, error) -> {
                            // Only the latest tick acts; an older tick whose check finishes late
                            // is dropped.
                            if (id == mCounter.get()) {
                                destroySelf(result != null && result);
                            }
                        });
            }
        }, COUNTDOWN_DURATION, COUNTDOWN_DURATION);
    }

    /**
     * Returns null while the service is alive and can take a check request,
     * otherwise a future that completes once the service is gone.
     */
    private ChainableFuture<Void> completer() {
        final DestroyState      wasAt   = mDestroyState;
        ChainableFuture<Void>   result;

        // CHECKING falls back to IDLE so a new acquire cancels a pending stop. DESTROYING shares
        // one future, made on demand and completed in onDestroy.
        switch (mDestroyState) {
            case IDLE:
                result = null;
                break;
            case CHECKING:
                mDestroyState = DestroyState.IDLE;
                result = null;
                break;
            case DESTROYING:
                if ((result = mCompleter) == null) {
                    result = (mCompleter = ChainableFuture.incompleteFuture());
                }
                break;
            case DEAD:
                result = ChainableFuture.completedFuture(null);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        Logger.get().w(TAG, "completer() from " + wasAt + " to " + mDestroyState);

        return result;
    }

    @Override
    protected Notification getNotification() {
        Intent intent = Intent.makeMainActivity(new ComponentName(YellowFleetApp.getAppContext(), HomeActivity.class)).putExtra("de.belmeza.yellowfleetapp.action.on.notify", getString(R.string.connection_notification_btn));
        return Notifications.get().build(getNotificationId(), 0, getString(R.string.app_name), getString(R.string.wake_up_notification_title), false, intent);
    }

    @Override
    protected long getNotificationId() {
        return -3L;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        final Actions action = Actions.from(intent);
        if (action != null) {
            Logger.get().d(TAG, "onStartCommand(action: " + action + ")");

            switch (action) {
                case START:
                    // START clears any pending or later state back to IDLE.
                    mDestroyState = DestroyState.IDLE;
                    break;
                case STOP:
                    if (mDestroyState == DestroyState.IDLE) {
                        mDestroyState = DestroyState.CHECKING;
                    }
                    break;
                case CHECK_TCP:
                    break;
            }

            // Each known action also runs a TCP check, limited by TCP_CONNECTION_CHECK_PERIOD.
            analyseTcpSwitch(checkTCP(false));
        }

        return START_STICKY;
    }

    private void analyseTcpSwitch(ChainableFuture<STEP> result) {
        result.thenAcceptUI(step -> {
            Logger.get().d(TAG, "analyseTcpSwitch(at: " + mDestroyState + ") ends with " + step);
            // DONE (now on TCP) or CHECK (type not EXTERNAL) means keep-alive is no longer needed,
            // so an IDLE service starts waiting to stop.
            if (mDestroyState == DestroyState.IDLE && (step == STEP.DONE || step == STEP.CHECK)) {
                mDestroyState = DestroyState.CHECKING;
            }
        });
    }

    /**
     * An unforced check runs at most once per period, e.g. last at minute 0: minute 10 gives
     * ERROR, minute 16 runs. The compare-and-set lets only one concurrent caller win; the others
     * re-read and then fall out with ERROR. A forced check leaves the timestamp untouched.
     */
    private ChainableFuture<STEP> checkTCP(boolean forced) {
        final long startTime = System.currentTimeMillis();
        long lastCheck;

        do {
            lastCheck = mLastCheckTcpConnection.get();

            if (forced || startTime - lastCheck >= TCP_CONNECTION_CHECK_PERIOD) {
                if (forced || mLastCheckTcpConnection.compareAndSet(lastCheck, startTime)) {
                    Logger.get().d(TAG, "checkTCP(forced: " + forced + ") starts");
                    return EstablishTCPConnection.execute();
                }
            } else {
                break;
            }
        } while (true);

        return ChainableFuture.completedFuture(STEP.ERROR);
    }

    private void destroySelf(final boolean apiCompleted) {
        Logger.get().d(TAG, "destroySelf(API completed: " + apiCompleted + ", state: " + mDestroyState + ")");

        // Stops when TCP is up, or when a stop is pending and the work is done; a forced check
        // runs first. Otherwise only a rate-limited check runs.
        if (CommunicationService.getConnectivityState(this) || (mDestroyState == DestroyState.CHECKING && apiCompleted)) {
            checkTCP(true);
            mDestroyState = DestroyState.DESTROYING;
            Logger.get().e(TAG, "destroySelf() call stop self!");
            stopSelf();
            // Foreground is dropped only where the base class allows foreground at all.
            if(canStartForeground()) {
                stopForeground(STOP_FOREGROUND_REMOVE);
            }
        } else {
            checkTCP(false);
        }
    }

    @Override
    public void onDestroy() {
        // DEAD makes completer return a finished future, and completing mCompleter below releases
        // any acquire already waiting.
        mDestroyState   = DestroyState.DEAD;
        gInstance       = null;
        if (mPeriodicallyTimer != null) {
            mPeriodicallyTimer.cancel();
            mPeriodicallyTimer.purge();
            mPeriodicallyTimer = null;
        }
        if (mGps != null) {
            try {
                mGps.close();
            } catch (Throwable ignored) {}
            mGps = null;
        }
        if (mCompleter != null) {
            mCompleter.complete(null);
            mCompleter = null;
        }
        Logger.get().e(TAG, "onDestroy() service is dead");
        super.onDestroy();
    }
}
