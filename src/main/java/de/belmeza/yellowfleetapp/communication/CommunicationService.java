/*
 * Keeps one BaseCommunication instance running inside a foreground service and decides how to
 * continue when it finishes. Static helpers post START, STOP and RESTART intents on the main
 * thread, and onStartCommand maps them through ActionType to start() and stopCommunication(). The
 * running communication reports back through the ServiceBinding callbacks, above all
 * onCommunicationCompleted(). Restarts are scheduled as an Alarm that delivers START, and a lock
 * and Condition shared with the default network callback let a TCP/IP restart wait for either the
 * completion interval or a network change. Once destroySelf() sets mInDestroyingState, this
 * instance ignores further start requests.
 */
package de.belmeza.yellowfleetapp.communication;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.base.ForegroundService;
import de.belmeza.yellowfleetapp.core.beacons.BeaconScannerManager;
import de.belmeza.yellowfleetapp.core.utils.Alarm;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.core.utils.ServiceUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.receiver.PowerManagementOptimization;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.ui.HomeActivity;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Foreground service that establishes and maintains the communication.
 */
public class CommunicationService extends ForegroundService implements BaseCommunication.ServiceBinding
{
    public static final String TAG = "CommunicationService";

    /**
     * Preference keys for the stored connection state, the mobile-network flag and the
     * auto-hibernation switch read by goesToAutoHibernate().
     */
    public static final String CONNECTIVITY_STATE_PREF          = "pref_connect_state";
    public static final String CONNECTIVITY_MOBILE_STATE_PREF   ="pref_connect_state_mobile_network";
    public static final String CONNECTIVITY_HIBERNATION_PREF    ="pref_connection_hibernation";

    private long                     mTeardownSubscription          = 0L;
    /**
     * Futures published with the teardown event by actionStopAsync(); they are held here and
     * completed in onDestroy(), so a caller waiting on one waits for the service to be destroyed.
     */
    private final Set<ChainableFuture<Void>> mTeardownTasks         = new HashSet<>();
    /**
     * One hour of continuous background, screen-off, battery-optimized, not-charging time before
     * goesToAutoHibernate() destroys the service.
     */
    private static final long        TIMEOUT_TO_HIBERNATION         = TimeUnit.HOURS.toMillis(1);
    private long                     mLastHibernationCheckUp        = 0L;

    private ConnectivityManager         mConnectivityManager         = null;
    private ConnectivityManager.NetworkCallback mConnectivityCallback   = null;
    /**
     * Hash of the last network reported by the callback; -1 means no network has been seen since
     * setup or cleanup.
     */
    private final AtomicInteger         mNetworkHash                 = new AtomicInteger(-1);
    /**
     * Set by the network callback and consumed by the wait thread in onCommunicationCompleted();
     * it is guarded together with mNetworkCond by mNetworkLock.
     */
    private final AtomicBoolean         mNetworkChanged              = new AtomicBoolean(false);
    private final ReentrantLock         mNetworkLock                 = new ReentrantLock();
    private final Condition             mNetworkCond                 = mNetworkLock.newCondition();
    /**
     * Thread currently waiting for a network change, kept so that exitConnectionWait() can
     * interrupt it; null when no wait is running.
     */
    private final AtomicReference<Thread> mWaitForConnectionThread  = new AtomicReference<>(null);
    private PowerManager.WakeLock       mWakeLock                    = null;

    private enum NetworkLegacyState     { NOT_CONNECTED, CONNECTED, CHANGED_CONNECTED, CHANGED_NOT_CONNECTED }

    /**
     * The single active communication; null means none is running. Updates use getAndSet or
     * compareAndSet so that only one caller gets to stop a given instance.
     */
    private final AtomicReference<BaseCommunication> mCommunication  = new AtomicReference<>();
    private final AtomicBoolean mConnected                           = new AtomicBoolean(false);
    /**
     * Once true it stays true for this instance, and the start, stop and completion paths all
     * return early.
     */
    private boolean                                  mInDestroyingState     = false;

    /**
     * Starts as a failed future, so there is no manager yet; each swap in onCreate() and
     * onDestroy() closes whatever manager the previous future produced.
     */
    private final AtomicReference<ChainableFuture<BeaconScannerManager>> mBeaconManager = new AtomicReference<>(
            ChainableFuture.failedFuture(new IllegalStateException()));

    /**
     * How a finished communication should continue: SET destroys the service, RESTART starts a new
     * communication, EXIT does nothing further, and UNSET schedules a retry.
     */
    public enum TeardownRequest { UNSET, SET, RESTART, EXIT }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // With TCP/IP the displayed connection state is set to CONNECTED unless it is forced.
        if (ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP) {
            if (ConfigurationManager.Connection.getDisplayConnectionState() !=
                    ConfigurationManager.Connection.ExternalConnectionState.FORCED_CONNECTION)
                ConfigurationManager.Connection.setDisplayConnectionState(ConfigurationManager.Connection.ExternalConnectionState.CONNECTED);

            PNAProcessor.number(152)
                    .addValues(0)
                    .handle();
        }

        // Collects the futures passed with each teardown event; the subscription id is kept for
        // unsubscribing in onDestroy().
        mTeardownSubscription = Flow.instance().subscribe(
                FlowEvent.COMMUNICATION_SERVICE_TEARDOWN,
                mTeardownTasks::add
        );

        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        setUpNetworkObserver();

        // Cancel a pending scheduled start of the service.
        killServiceStart(this);

        try {
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock is held for the whole life of the service and released in
            // onDestroy(); if it cannot be created, mWakeLock stays null and the release is
            // skipped.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":YFCommunicationServiceWakeLock");
            mWakeLock.acquire();
        } catch (Exception ignored) { }

        // Installs a new future that creates a BeaconScannerManager and closes the manager
        // produced by the previous future, if any.
        ChainableFuture.produceAsync(
                () -> mBeaconManager.getAndSet(ChainableFuture.produceAsync(BeaconScannerManager::new)).get()
        ).thenAcceptAsync(BeaconScannerManager::close);

        // Starts the hibernation clock that goesToAutoHibernate() measures against.
        mLastHibernationCheckUp = System.currentTimeMillis();

        // Schedule the start of the communication
        if (ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL)
            scheduleServiceStart(this, 3000L);

        TunnelStateManager.instance().moveTo(TunnelStateManager.States.ESTABLISHING);
    }

    @Override
    public void onDestroy()
    {
        // Interrupts a pending network wait first, so that it cannot schedule a start after
        // destruction.
        exitConnectionWait();
        try {
            // A restart in 60 s is scheduled only if a communication was still running. After
            // stopCommunication() has already cleared mCommunication, as on the STOP path, nothing
            // is rescheduled.
            if(stopCommunication(TeardownRequest.EXIT)) scheduleServiceStart(this, 60000L);
            if (mWakeLock != null)
                mWakeLock.release();
        }
        catch (Exception ex) { Logger.get().a(TAG, "onDestroy()", ex); }
        finally {
            cleanUpNetworkObserver();

            Flow.instance().unsubscribe(mTeardownSubscription);
            // Completes every teardown future that actionStopAsync() handed in, releasing its
            // waiting callers.
            mTeardownTasks.forEach(t -> t.complete(null));
            mTeardownTasks.clear();

            TunnelStateManager.instance().moveTo(TunnelStateManager.States.NOT_AVAILABLE);
        }

        // Swaps in a failed future so that no manager remains, then closes the manager that was
        // current.
        ChainableFuture.produceAsync(
                () -> mBeaconManager.getAndSet(ChainableFuture.failedFuture(new IllegalStateException())).get()
        ).thenAcceptAsync(BeaconScannerManager::close);

        Logger.get().d(TAG, "onDestroy() completed");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // Calls received after requesting the 'destroyed' state are ignored.
        if (mInDestroyingState)
            return START_STICKY;

        if (intent != null && intent.getAction() != null) {
            // Unrecognised action strings map to UNKNOWN and fall through without effect.
            final ActionType action = ActionType.fromIntent(intent.getAction());
            Logger.get().d(TAG, "onStartCommand() Action: " + action);

            switch (action) {
                // Start the communication unless one is already running.
                case START :
                    start();
                    break;

                // Stop the communication, or the service if no communication is running.
                case STOP  :
                    // stopCommunication() returns false when nothing was running, and then the
                    // service destroys itself directly instead of waiting for a completion
                    // callback.
                    if (!stopCommunication(TeardownRequest.SET))
                        destroySelf();
                    break;

                // Close the communication with a restart request, or start one if none is running.
                case RESTART:
                    // If nothing was running there is nothing to restart, so a communication is
                    // started right away.
                    if (!stopCommunication(TeardownRequest.RESTART))
                        start();
                    break;

                case UNKNOWN:
                default:
                    break;
            }
        }

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        if (mInDestroyingState)
            return;

        // When the app task is removed, a START alarm in 10 s brings the communication back.
        scheduleServiceStart(this, TimeUnit.SECONDS.toMillis(10));
    }

    private void start()
    {
        if (mInDestroyingState)
            return;

        // Outside FLEET mode an active subcontractor session is required; without one the service
        // stops instead of connecting.
        if (SCRegistration.Mode.current(this) != SCRegistration.Mode.FLEET &&
            !SCSession.isActive(this))
        {
            Logger.get().w(TAG, "start() skip start of communication until subcontractor valid.");
            destroySelf();
            return;
        }

        // A START while a communication is running is a no-op, so repeated alarms or intents do
        // not create a second instance.
        if (mCommunication.get() == null) {
            // Interrupt a pending wait for a network change.
            exitConnectionWait();

            final ConfigurationManager.Connection config  = ConfigurationManager.Connection.getConnection();
            // A null result means the configured connection type has no implementation, and the
            // service then stops itself.
            final BaseCommunication newCommunication      = BaseCommunication.newInstance(this, config.ConnectionType);
            if (newCommunication == null) {
                Logger.get().e(TAG, "start() failed to create a new connection of type " + config.ConnectionType);
                destroySelf();
                return;
            }
            // getAndSet is used so that any instance that somehow got there first is stopped with
            // EXIT, not leaked.
            final BaseCommunication oldCommunication = mCommunication.getAndSet(newCommunication);
            // An old communication instance should not exist here. Try to properly stop it.
            if (oldCommunication != null) {
                Logger.get().d(TAG, "start() impossible state: an old instance of base-com detected");
                try { oldCommunication.serviceStop(TeardownRequest.EXIT); }
                catch(Throwable ignored) { }
            }

            // Perform communication
            newCommunication.serviceStart();
        }
    }

    private void destroySelf()
    {
        if (mInDestroyingState)
            return;

        // Set before stopSelf() so that callbacks arriving while the service shuts down see the
        // destroying state.
        mInDestroyingState = true;
        stopSelf();
        if (canStartForeground())
            stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private boolean stopCommunication(TeardownRequest teardown)
    {
        // Must run on the main thread; the other callers that change mCommunication also run
        // there.
        AppUtils.checkMainThread();

        // Clearing first means that the later onCommunicationCompleted() for this instance finds
        // mCommunication null and still handles its teardown. If serviceStop throws, the instance
        // is dropped anyway and the method returns false.
        final BaseCommunication com = mCommunication.getAndSet(null);
        if (com != null) {
            Logger.get().d(TAG, "stopCommunication() with teardown: " + teardown);
            try {
                // Cancels a pending START alarm so that it cannot restart the communication that
                // is being stopped.
                killServiceStart(this);
                com.serviceStop(teardown);
                return true;
            } catch (Throwable ignore) { }
        }
        return false;
    }

    /**
     * Stores the expected state of the communication.
     */
    public static void setConnectivityState(boolean connected, Context context)
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // apply() writes asynchronously; getConnectivityState() returns false when nothing has
        // been stored.
        sp.edit().putBoolean(CONNECTIVITY_STATE_PREF, connected).apply();
    }

    public static boolean getConnectivityState(Context context)
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sp.getBoolean(CONNECTIVITY_STATE_PREF, false);
    }

    /**
     * Stores the new mobile-network flag and returns the previous value, false if none was stored,
     * so callers can detect a change.
     */
    public static boolean setConnectStateMobileNetwork(boolean mobile, Context context)
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final boolean before = sp.getBoolean(CONNECTIVITY_MOBILE_STATE_PREF, false);

        sp.edit().putBoolean(CONNECTIVITY_MOBILE_STATE_PREF, mobile).apply();

        return before;
    }

    public static boolean getConnectStateMobileNetwork(Context context)
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return sp.getBoolean(CONNECTIVITY_MOBILE_STATE_PREF, false);
    }

    /**
     * The actions can be initiated safely from any thread. If invoked from a thread other than
     * the GUI thread, the action is posted to the GUI thread.
     *
     * @param context The context used.
     * @return False if the connection type is external, otherwise true.
     */
    public static boolean actionStartAsync(Context context)
    {
        // EXTERNAL connections are not managed by this service, so no intent is sent and false is
        // returned.
        if (ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL)
            return false;

        // Intents are always sent from the main thread, where stopCommunication() and
        // onCommunicationCompleted() expect to run.
        boolean isGUI = Looper.myLooper() == Looper.getMainLooper();
        Logger.get().i(TAG, "actionStartAsync(GUI thread: " + isGUI + ")");

        if (isGUI)
            serviceStart(context, ActionType.START);
        else
            ChainableFuture.runAsyncUI(() -> serviceStart(context, ActionType.START));
        return true;
    }

    /**
     * The actions can be initiated safely from any thread. If invoked from a thread other than
     * the GUI thread, the action is posted to the GUI thread.
     *
     * @param context The context used.
     */
    public static void actionRestartAsync(Context context)
    {
        if (ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL)
            return;

        boolean isGUI = Looper.myLooper() == Looper.getMainLooper();
        Logger.get().i(TAG, "actionRestartAsync(GUI thread: " + isGUI + ")");

        if (isGUI)
            serviceStart(context, ActionType.RESTART);
        else
            ChainableFuture.runAsyncUI(() -> serviceStart(context, ActionType.RESTART));
    }

    /**
     * The actions can be initiated safely from any thread. If invoked from a thread other than
     * the GUI thread, the action is posted to the GUI thread.
     *
     * @param context The context used.
     */
    public static Future<Void> actionStopAsync(Context context)
    {
        // The returned future completes when the stop is finished: at once if no service is
        // listening, or in onDestroy() of the running service.
        ChainableFuture<Void> result = ChainableFuture.incompleteFuture();

        final Runnable action = () -> {
            // Send a teardown signal to the running service in case one is still there.
            final int published;
            try {
                // The running service adds this future to its mTeardownTasks; the return value is
                // the number of subscribers that received it.
                published = Flow.instance().publish(FlowEvent.COMMUNICATION_SERVICE_TEARDOWN, result);
            } catch (Throwable ex) {
                // A failure to publish is passed to the caller through the future, and no STOP
                // intent is sent.
                result.completeExceptionally(ex);
                return;
            }

            if (published == 0) {
                // There were no observers interested in teardown event. Most probably there is
                // not running service at all.
                killServiceStart(context);
                // Update for states
                if (getConnectivityState(context))
                    setConnectivityState(false, context);
                // Unlock waiting thread.
                result.complete(null);

                return;
            }

            // A service is listening, so it gets a STOP intent and completes the future when it is
            // destroyed.
            serviceStart(context, ActionType.STOP);
        };

        boolean isGUI = Looper.myLooper() == Looper.getMainLooper();
        Logger.get().w(TAG, "actionStopAsync(GUI thread: " + isGUI + ")");

        if (isGUI)
            action.run();
        else
            ChainableFuture.runAsyncUI(action::run);

        return result;
    }

    @Override
    protected long getNotificationId()
    {
        // The same id is used by setConnectState() to replace the notification when the state
        // changes.
        return -2L;
    }

    @Override
    protected boolean canStartForeground()
    {
        return true;
    }

    @Override
    protected android.app.Notification getNotification()
    {
        return getNotification(mConnected.get());
    }

    /**
     * @return The application context.
     */
    @Override
    public Context appContext()
    {
        return getApplicationContext();
    }

    private Notification getNotification(boolean connected)
    {
        // While not connected the text says "connecting" and the notification is built with the
        // error flag.
        final int     stringResId = connected ? R.string.connection_established : R.string.connection_connecting;
        final boolean error       = !connected;

        // Tapping the notification opens HomeActivity, with an extra that carries the button text.
        final Intent launchIntent = Intent.makeMainActivity(new ComponentName(YellowFleetApp.getAppContext(), HomeActivity.class))
                .putExtra("de.belmeza.yellowfleetapp.action.on.notify", getString(R.string.connection_notification_btn));

        return Notifications.get()
                .build(
                        getNotificationId(),
                        0,
                        getString(R.string.app_name),
                        getString(stringResId),
                        error,
                        launchIntent
                );
    }

    enum ActionType
    {
        START("de.belmeza.yellowfleetapp.communication.START"),
        STOP("de.belmeza.yellowfleetapp.communication.STOP"),
        RESTART("de.belmeza.yellowfleetapp.communication.RESTART"),
        UNKNOWN("");

        private final String mIntentAction;

        ActionType(String intentAction)
        {
            mIntentAction = intentAction;
        }

        String toIntent()
        {
            return mIntentAction;
        }

        private static ActionType fromIntent(String intentAction)
        {
            // Linear search over the four constants; any action string with no match, including an
            // empty one, gives UNKNOWN.
            for (ActionType action : ActionType.values())
                if (action.toIntent().equals(intentAction))
                    return action;
            return UNKNOWN;
        }
    }

    private static void serviceStart(Context context, ActionType action)
    {
        // Failures, including missing mandatory permissions, are only logged; the caller is not
        // told that the service was not started.
        try {
            if (!checkPermissions(context))
                throw new SecurityException("Missing permissions");

            ServiceUtils.startService(context, new Intent(context, CommunicationService.class).setAction(action.toIntent()));
        }
        catch (Throwable ex) { Logger.get().e(TAG, "serviceStart(" + action + ") failed", ex); }
    }

    private static boolean checkPermissions(Context context)
    {
        // Only the mandatory permissions are checked; if they are missing, a toast is shown and no
        // intent is sent.
        final int request = Permissions.Kind.combine(Permissions.Kind.MANDATORY);

        if (!Permissions.get().checkPermissionsGranted(context, request)) {
            AppUtils.toast(R.string.permissions_missing, true);
            return false;
        }

        return true;
    }

    /**
     * Schedule service start after <code>delay</code> milliseconds
     *
     * @param context Context used
     * @param delay Duration in milliseconds
     */
    private static void scheduleServiceStart(Context context, long delay)
    {
        Logger.get().d(TAG, "scheduleServiceStart() Start communication or service in " + delay + " ms.");

        final Intent intent = new Intent();

        intent.setClass(context.getApplicationContext(), CommunicationService.class);
        intent.setAction(ActionType.START.toIntent());

        // killServiceStart() uses the same name, request code and START intent, so it cancels
        // exactly this alarm.
        new Alarm(3, "CommunicationService:START")
                .setRequestCode(15)
                .setIntent(intent)
                .setFlags(0)
                .setOverride(2)
                .alarm(System.currentTimeMillis() + delay);
    }

    private static void killServiceStart(Context context)
    {
        final Intent intent = new Intent();

        intent.setClass(context, CommunicationService.class);
        intent.setAction(ActionType.START.toIntent());

        // Must match the parameters in scheduleServiceStart() so that the cancel finds the pending
        // alarm.
        new Alarm(3, "CommunicationService:START")
                .setRequestCode(15)
                .setIntent(intent)
                .cancel();
    }


    //=============================================================================================
    // BaseCommunication.ServiceBinding overrides
    //=============================================================================================

    @Override
    public void setConnectState(boolean connected)
    {
        // On a TCP/IP connect the network-change flag is cleared, so an old change cannot cut
        // short the next wait in onCommunicationCompleted().
        if (connected) {
            final BaseCommunication c = mCommunication.get();
            if (c != null && c.type() == ConfigurationManager.Connection.Type.TCPIP) {
                mNetworkChanged.set(false);
                exchangeCurrentNetworkLegacy();
            }
        }

        // getAndSet returns the previous state, so the notification is refreshed only on a real
        // transition, for example false to true, and not on repeated reports of the same state.
        if (mConnected.getAndSet(connected) != connected)
            Notifications.get().show(-2L, getNotification(connected));

        setConnectivityState(connected, CommunicationService.this);

        // Message queue depends on connection state
        MessageQueueManager.updateOnConnectionChanged(connected);
    }

    /**
     * A keep-alive answer of the box proves that the tunnel is up.
     */
    @Override
    public void onKeepAliveResponse()
    {
        TunnelStateManager.instance().moveTo(TunnelStateManager.States.RUNNING);
    }

    @Override
    public boolean hasInternetConnection()
    {
        // No active network, or no capabilities for it, counts as having no internet.
        final Network network = mConnectivityManager.getActiveNetwork();
        final NetworkCapabilities capabilities = network == null ? null : mConnectivityManager.getNetworkCapabilities(network);

        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void onCommunicationCompleted(long interval, TeardownRequest teardown, BaseCommunication instance)
    {
        AppUtils.checkMainThread();
        Logger.get().d(TAG, "onCommunicationCompleted(), interval: " + interval + ", teardown: " + teardown);

        // If the thread waiting for a network change is still running, interrupt it.
        exitConnectionWait();

        // Leave if another communication instance has taken the place of the completed one.
        if (!mCommunication.compareAndSet(instance, null)) {
            if (mCommunication.get() != null) {
                Logger.get().d(TAG, "onCommunicationCompleted(): communication has been exchanged prior to this call -> leave the function");
                return;
            }
        }
        killServiceStart(this);

        if (mInDestroyingState)
            return;

        switch (teardown) {
            case SET : {
                destroySelf();
                return;
            }

            case RESTART: {
                start();
                return;
            }

            case EXIT:
                return;

            case UNSET:
            default:
                break;
        }

        if (instance.type() == ConfigurationManager.Connection.Type.TCPIP) {
            // Only TCP/IP can hibernate; when it does, destroySelf() has already run and no retry
            // is scheduled.
            if (goesToAutoHibernate())
                return;
        }

        // An interval of 0 means no delay was requested, and a 30 s default (30000 ms) is used
        // instead.
        if (interval == 0L)
            interval = TimeUnit.SECONDS.toMillis(30);

        // For TCP/IP a thread waits up to the interval for a network change and then
        // schedules the service start. The thread can be interrupted by exitConnectionWait().
        if (instance.type() == ConfigurationManager.Connection.Type.TCPIP) {
            final long finalInterval        = interval;
            ChainableFuture<Void> signalFuture = ChainableFuture.incompleteFuture();

            // Runs the wait off the main thread, because this method is called on the main thread
            // and must not block there for the whole interval.
            DefaultExecutor.instance().execute(
                    () -> {
                        mNetworkLock.lock();
                        try {
                            // A signal or spurious wakeup repeats the loop; only a set flag or a
                            // timed-out await ends it. Example: with a 30000 ms interval and a
                            // network change after 5 s, the flag is found set and a start is
                            // scheduled 1 s later instead of after 30 s.
                            for (;;) {
                                try {
                                    if (mNetworkChanged.compareAndSet(true, false))
                                        break;
                                    // Each pass waits the full interval again, so a spurious
                                    // wakeup can stretch the total wait.
                                    if (!mNetworkCond.await(finalInterval, TimeUnit.MILLISECONDS))
                                        break;
                                } catch (InterruptedException ignored) { return; }
                                catch (Exception ignored) { break; }
                            }
                        } finally {
                            mNetworkLock.unlock();
                            mWaitForConnectionThread.set(null);
                        }

                        // Scheduling is moved back to the main thread and skipped if the service
                        // began destroying during the wait.
                        ChainableFuture.runAsyncUI(() -> {
                            if (!mInDestroyingState)
                                scheduleServiceStart(this, TimeUnit.SECONDS.toMillis(1));
                        });
                    },
                    // Remember the waiting thread so that it can be interrupted, and
                    // complete the signal future so that onCommunicationCompleted()
                    // continues.
                    t -> { mWaitForConnectionThread.set(t);
                           signalFuture.complete(null);
                           Logger.get().d(TAG, "onCommunicationCompleted() network thread: begin waiting for network change for " + finalInterval);
                    },
                    null);

            // Wait for the signal; an exceptional completion is ignored.
            try { signalFuture.get(); }
            catch (Throwable ignored) { }
        }
        else
            scheduleServiceStart(this, interval);
    }

    private boolean goesToAutoHibernate()
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // With the preference off, the method returns false before touching
        // mLastHibernationCheckUp.
        if (!sp.getBoolean(CONNECTIVITY_HIBERNATION_PREF, false))
            return false;

        // Only while the process is not in foreground
        if (!AppUtils.ForegroundDetector.instance().isInForeground()) {
            try {
                final PowerManager powerManager = (PowerManager) Objects.requireNonNull(getSystemService(Context.POWER_SERVICE));

                // Device is not interactive
                if (!powerManager.isInteractive()) {
                    // Only this branch leaves the timestamp as it is, so the hour counts
                    // continuous time in background, screen off, battery-optimized and not
                    // charging; any other outcome, including an exception, restarts the clock
                    // below.
                    if (PowerManagementOptimization.isBatteryOptimized() == PowerManagementOptimization.State.ON &&
                        !DeviceUtils.isCharging(this)) {
                        final long elapsed = System.currentTimeMillis() - mLastHibernationCheckUp;

                        if (elapsed > TIMEOUT_TO_HIBERNATION) {
                            // Elapsed time is logged as minutes:seconds; for example 3725000 ms
                            // gives 3725 s, logged as 62:5.
                            Logger.get().d(TAG, "goesToAutoHibernate() -> hibernation after " + (elapsed / 1000 / 60) + ":" + (elapsed / 1000 % 60));
                            destroySelf();
                            return true;
                        }

                        return false;
                    }
                }
            } catch (Exception ignored) { }
        }

        mLastHibernationCheckUp = System.currentTimeMillis();

        return false;
    }

    private void setUpNetworkObserver()
    {
        mConnectivityCallback = new ConnectivityManager.NetworkCallback() {
            // Belongs to this callback instance, and a new callback is created in each onCreate(),
            // so the first report is skipped once per service instance.
            private final AtomicBoolean mFireChange = new AtomicBoolean(false);

            // Before Android O network changes are taken from onAvailable(), from Android O
            // on from onCapabilitiesChanged() with the internet capability.
            @Override
            public void onAvailable(@NonNull Network network) {
                // From Android O on, onCapabilitiesChanged() handles changes, so onAvailable()
                // returns without acting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    return;

                performChange(network);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities caps) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        return;

                    performChange(network);
                }
            }

            // The first reported network is ignored; later changes of the network
            // schedule a service start and wake up the waiting thread.
            private void performChange(@NonNull Network network) {
                // Trace: the hash starts at -1. Network A stores A and returns -1, which differs,
                // but mFireChange flips from false to true, so A is skipped. Network B returns A,
                // which differs, and the flip fails, so B is handled. A repeated report of B
                // returns B and is skipped.
                if (mNetworkHash.getAndSet(network.hashCode()) == network.hashCode() ||
                    mFireChange.compareAndSet(false, true)) return;

                Logger.get().d(TAG, "In ConnectivityCallback(), new network: " + network);

                // Only TCP/IP schedules a start on a network change; start() does nothing if a
                // communication is already running.
                if (YellowFleetApp.getConnectionType() == ConfigurationManager.Connection.Type.TCPIP)
                    scheduleServiceStart(CommunicationService.this, TimeUnit.SECONDS.toMillis(10));

                // Set flag for the thread waiting in onCommunicationCompleted().
                mNetworkLock.lock();
                try {
                    mNetworkChanged.set(true);
                    // signal() runs under the lock, so it cannot be lost between the waiter's flag
                    // check and its await().
                    mNetworkCond.signal();
                } finally {
                    mNetworkLock.unlock();
                }
            }
        };
        // Only the system default network is observed; it is unregistered in
        // cleanUpNetworkObserver().
        mConnectivityManager.registerDefaultNetworkCallback(mConnectivityCallback);
    }

    private void cleanUpNetworkObserver()
    {
        if (mConnectivityCallback != null && mConnectivityManager != null) {
            mConnectivityManager.unregisterNetworkCallback(mConnectivityCallback);
            mConnectivityCallback = null;
        }

        // Resets the hash to -1 and clears a pending change flag, so nothing carries over to a
        // later observer.
        mNetworkHash.set(-1);
        mNetworkChanged.set(false);
    }

    private NetworkLegacyState exchangeCurrentNetworkLegacy()
    {
        return NetworkLegacyState.NOT_CONNECTED;
    }

    private void exitConnectionWait()
    {
        try {
            // getAndSet(null) means the stored thread is interrupted at most once, even when
            // several callers race.
            final Thread t = mWaitForConnectionThread.getAndSet(null);
            if (t != null) {
                t.interrupt();
                Logger.get().d(TAG, "exitConnectionWait() wait connection thread interrupted.");
            }
        } catch (Throwable ignored) {}
    }

    public static void checkGprsConfiguration()
    {
        // Imports the connection settings from gprs.cfg once; a missing folder or file means there
        // is nothing to import.
        final File gprsFolder = StorageUtils.StoragePath.CFG_INSTALL.fullPath();
        if (!gprsFolder.isDirectory())
            return;

        final File gprsFile = new File(gprsFolder, "gprs.cfg");
        if (!gprsFile.isFile())
            return;

        // An unreadable file is left in place and only logged; on Android R and later the message
        // reports denied access.
        if (!gprsFile.canRead()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Logger.get().d(TAG, "checkGprsConfiguration(): access denied, the " + gprsFile + " can not be read.");
                return;
            } else
                Logger.get().d(TAG, "checkGprsConfiguration(): the " + gprsFile + " can not be read.");

            return;
        }

        try {
            // The limit -1 keeps trailing empty fields, so exactly 7 fields are required. For
            // example "name:4000;;;;;15000;" gives DstName "name", DstPort 4000 and Timeout 15000.
            final String[] parts = new String(StorageUtils.readFile(gprsFile)).split(";", -1);
            if (parts.length != 7)
                throw new Exception("Incorrect length of GPRS config file.");

            // The first field must hold exactly one colon, "host:port"; an empty port gives 0.
            final String[] dst = parts[0].split(":", -1);
            if (dst.length != 2)
                throw new Exception("Incorrect length of destination address.");

            final ConfigurationManager.Connection configuration = ConfigurationManager.Connection.getConnection();

            configuration.ConnectionType = ConfigurationManager.Connection.Type.TCPIP;
            configuration.DstName = dst[0];
            configuration.DstPort = !dst[1].isEmpty() ? Integer.parseInt(dst[1]) : 0;
            // The sixth field is the timeout; if it is empty, 20000 is used, and non-numeric text
            // throws and is logged.
            configuration.Timeout = parts[5].isEmpty() ? 20000 : Integer.parseInt(parts[5]);

            Logger.get().d(TAG, "checkGprsConfiguration() Set config: " + configuration);
            ConfigurationManager.Connection.setConnection(configuration);
        } catch (Exception ex) {
            Logger.get().a(TAG, "checkGprsConfiguration()", ex);
        } finally {
            // The file is deleted whether parsing succeeded or failed, so a bad file is not
            // processed again.
            gprsFile.delete();
        }
    }
}
