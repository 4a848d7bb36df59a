/*
 * Keeps a single process-wide record of the logged-on driver (hex key and display name) and of the
 * authentication mode, persists both in mPreferences, and runs a small state machine
 * INITIALIZATION, WAIT_FOR_PORTAL, OPERATIONAL that decides how a driver is accepted after start.
 * On a TCPIP connection with a non-display mode, a stored driver is first shown to the user for
 * confirmation; a "no" clears the driver and starts a one-minute timer waiting for the portal to
 * send one. Portal commands arrive through setDriver, clearDriver and setAuthMode with
 * Controlling.REMOTE, local changes with Controlling.LOCAL, and each change is announced through
 * onConfigChanged and Flow events. When no portal answer arrives in time, or the lock is not
 * renewed, the mode falls back to DISPLAY and an unlock dialog is queued. All mutable state is
 * guarded by the static mLock.
 */
package de.belmeza.yellowfleetapp.core.driver;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.event.EventDrivenActions;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.DriversProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
public class Driver extends Config
{
//  - PRIVATE - CONST  --------------------------------------------------------------------------------------------------------------------

    private static final String KEY_KEY          = "pref_driverkey";
    private static final String KEY_NAME         = "pref_drivername";
    /**
     * When this flag is stored as true, every init() discards the stored driver and auth mode; the
     * flag itself is never removed here, so it keeps acting on each init.
     */
    private static final String KEY_REVERSE      = "pref_driverkey_reverse";
    private static final String KEY_AUTH_MODE    = "cfg_driver_authmode";

    /**
     * Both are 60000 ms: the portal wait timer and the dialog timeout use PORTAL_TIMEOUT, while
     * useDisplayAuth uses PORTAL_ESTIMATION_DECOUPLING measured from mStartPortalTime.
     */
    public  static final long   PORTAL_TIMEOUT               = TimeUnit.MINUTES.toMillis(1);
    public  static final long   PORTAL_ESTIMATION_DECOUPLING = TimeUnit.MINUTES.toMillis(1);

    /**
     * Action names handed to onConfigChanged: STATE_WAIT when mState changes, DRIVER_CHANGED when
     * key or name change, AUTH_CHANGED when mAuthMode changes.
     */
    public  static final String ACTION_DRIVER_AUTH_STATE_WAIT = "action_config_driver_auth_state_wait";
    public  static final String ACTION_DRIVER_CHANGED         = "action_config_driver_changed";
    public  static final String ACTION_DRIVER_AUTH_CHANGED    = "action_config_driver_auth_changed";

    public  static final String TAG = "DriverAuthenticationCore";

//  - PRIVATE - MAKEUP  -------------------------------------------------------------------------------------------------------------------

    public enum AuthMode
    {
        /**
         * Each constant carries the integer code stored under KEY_AUTH_MODE; toYF and fromYF
         * convert in both directions.
         */
        UNKNOWN  ( -1),
        DALLAS   (  0),
        DIGI_TACHO(  1),
        DISPLAY  (  4),
        BOX      (  5),
        FAKE_KEY (  9);

        private final int mMode;

        AuthMode(final int mode)
        {
            mMode = mode;
        }

        /**
         * Only DISPLAY, code 4, counts as display authentication; every other mode, UNKNOWN
         * included, takes the non-display path in internalReActivate.
         */
        private boolean useDisplay()
        {
            return (4 == mMode);
        }

        public int toYF()
        {
            return mMode;
        }

        /**
         * Any code not listed maps to FAKE_KEY, so 9 round-trips, but 2 or 3 also become FAKE_KEY
         * and are stored back as 9 on the next write.
         */
        public static AuthMode fromYF(final int mode)
        {
            switch (mode)
            {
                case  0: return DALLAS;
                case  1: return DIGI_TACHO;
                case  4: return DISPLAY;
                case  5: return BOX;
                case -1: return UNKNOWN;
                default: return FAKE_KEY;
            }
        }
    }

    /**
     * The ordinal order matters: save treats any state whose ordinal is below OPERATIONAL as still
     * pending.
     */
    public enum State
    {
        INITIALIZATION, // initial state, before the authentication has been evaluated
        WAIT_FOR_PORTAL,// waiting for the portal to dispatch the driver, ends on timeout
        OPERATIONAL
    }

    /**
     * LOCAL changes always force mState to OPERATIONAL; REMOTE changes only finish a pending
     * authentication.
     */
    public enum Controlling
    {
        REMOTE, // remote controlling via portal commands
        LOCAL
    }

    /**
     * Value pair of a driver key and name; constructors and the parcel reader keep both fields
     * non-null for the parcel path, mapping a null string to "".
     */
    public static class Storage implements Parcelable
    {
        public String Key;
        public String Name;

        public Storage()
        {
            Key  = "";
            Name = "";
        }

        public Storage(final String key, final String name)
        {
            Key  = key;
            Name = name;
        }

        protected Storage(Parcel in)
        {
            String readString = in.readString();
            Key = (readString == null ? "" : readString);

            readString = in.readString();
            Name = (readString == null ? "" : readString);
        }

        public static final Creator<Storage> CREATOR = new Creator<Storage>()
        {
            @Override
            public Storage createFromParcel(Parcel in)
            {
                return new Storage(in);
            }

            @Override
            public Storage[] newArray(int size)
            {
                return new Storage[size];
            }
        };

        /**
         * With Name "Max" and Key "00A1", gives "Max (00A1)" when withKey is true and "Max"
         * otherwise; with an empty Name it gives just "00A1".
         */
        public String getDisplay(final boolean withKey)
        {
            return (Name.isEmpty() ? Key : (Name + (withKey ? (" (" + Key + ")") : "")));
        }

        @Override
        public String toString()
        {
            return "[Key=" + Key + ",Name=" + Name + "]";
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            dest.writeString(Key);
            dest.writeString(Name);
        }

        /**
         * Equal only when both Key and Name match, so the same key with and without a resolved
         * name compares unequal.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (o instanceof Storage)
                return (Key.equals(((Storage)o).Key) && Name.equals(((Storage)o).Name));

            return false;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }
    }

    /**
     * Immutable snapshot built by getAuthState under mLock, so the three values belong to the same
     * moment; mStartWaitTime is 0 when no portal wait runs.
     */
    public static class AuthenticationState
    {
        public final boolean  mDriverAvailable;
        public final State    mStateOfAuth;
        public final long     mStartWaitTime;

        private AuthenticationState(final boolean driverAvailable, final State state, final long startWaitTime)
        {
            mDriverAvailable = driverAvailable;
            mStateOfAuth     = state;
            mStartWaitTime   = startWaitTime;
        }
    }

//  - PRIVATE - DATA  ---------------------------------------------------------------------------------------------------------------------

    private static final Object mLock = new Object();
    /**
     * Singleton reference created lazily by get(), which synchronizes on the class rather than on
     * mLock.
     */
    private static Driver       gInstance   = null;
    /**
     * Static and not reset by init(), so the first-start skip in showUnlockAuthentication happens
     * at most once per process.
     */
    private static boolean      gFirstCall  = true;

    private State               mState;
    /**
     * Set by each REMOTE setAuthMode to true when the portal chose a non-display mode; while true,
     * neither the wait timer nor useDisplayAuth falls back to DISPLAY.
     */
    private boolean             mLastPortalAuthModeLock;
    private AuthMode            mAuthMode;
    private Timer               mWaitForPortal;
    private String              mKey;    // Hex key
    private String              mName;
    private String              mLastEventKey = ""; // key for which the authentication event has been started last
    /**
     * Set to the current time when the user confirmed the stored driver within the timeout;
     * useDisplayAuth compares against it and resets it to 0 after falling back.
     */
    private long                mStartPortalTime;
    /**
     * Start of the running portal wait, exposed through getAuthState; the timer task sets it back
     * to 0.
     */
    private long                mWaitStartTime;
    /**
     * Driver that is being confirmed or waited for; non-null means a confirmation dialog or portal
     * wait may still consume it, and it is cleared once the state becomes OPERATIONAL.
     */
    private Storage             mAskedForName;
    /**
     * The currently shown confirmation dialog, so dismissAsk can close it from save or before
     * showing a new one.
     */
    private AlertDialog         mAskForMe;

//  - PRIVATE - FUNCTIONS  ----------------------------------------------------------------------------------------------------------------

    private Driver()
    {
    }

//  - PUBLIC - SINGLETON  -----------------------------------------------------------------------------------------------------------------

    public static synchronized Driver get()
    {
        // Only creates the object; init() is not called here.
        if (null == gInstance)
            gInstance = new Driver();

        return gInstance;
    }

//  - PUBLIC - OVERRIDES  -----------------------------------------------------------------------------------------------------------------

    @Override
    protected void init()
    {
        // Every field is reset before the preferences are read, so a repeated init() starts from
        // INITIALIZATION regardless of the earlier state.
        synchronized (mLock)
        {
            // ------------------ initialize the variables
            mKey          = "";
            mName         = "";
            mWaitForPortal = null;
            mState        = State.INITIALIZATION;
            mAskedForName = null;
            mAskForMe     = null;
            mWaitStartTime = 0;
            mLastPortalAuthModeLock = false;
            mStartPortalTime = 0;

            // After the removal, SharedPreferences already reports the keys as missing, so
            // initAuthMode reads the default code -1 and follows the UNKNOWN path.
            if (mPreferences.getBoolean(KEY_REVERSE, false))
            {
                mKey  = "";
                mName = "";
                mPreferences.edit().remove(KEY_KEY).remove(KEY_NAME).remove(KEY_AUTH_MODE).apply();
            }
            else
            {
                mKey  = mPreferences.getString(KEY_KEY,  "");
                mName = mPreferences.getString(KEY_NAME, "");
            }

            // internalReActivate may already have set mAuthMode and persisted it through
            // setAuthMode; assigning its return value keeps the field in line in every branch.
            mAuthMode = initAuthMode();
        }
    }

    /**
     * Loads the stored mode, defaulting to UNKNOWN, and runs the start-up authentication for it;
     * the log shows whether the state already reached OPERATIONAL.
     */
    private AuthMode initAuthMode()
    {
        final AuthMode mode = internalReActivate(AuthMode.fromYF(mPreferences.getInt(KEY_AUTH_MODE, AuthMode.UNKNOWN.toYF())));
        Logger.get().d(TAG, "initAuthMode() leaving on " + mState);
        return mode;
    }

    /**
     * Restarts the start-up authentication for the current mode; ignored while a previous
     * authentication is still pending, so two dialogs or timers are not started from here.
     */
    public void reActivate()
    {
        synchronized (mLock)
        {
            // The automated authentication only to execute, when the app is operational
            if (mState != State.OPERATIONAL)
                return;

            mState = State.INITIALIZATION;
            Logger.get().d(TAG, "reActivate() started...");
            internalReActivate(mAuthMode);
        }
    }

    /**
     * Decides the start-up path: TCPIP with a non-display mode leaves mState in INITIALIZATION and
     * starts the confirmation or wait; UNKNOWN picks DISPLAY for an EXTERNAL connection and
     * FAKE_KEY otherwise; all other cases become OPERATIONAL at once.
     */
    private AuthMode internalReActivate(final AuthMode authMode)
    {
        final ConfigurationManager.Connection.Type connType = ConfigurationManager.Connection.getConnection().ConnectionType;

        if ((connType == ConfigurationManager.Connection.Type.TCPIP) && (!authMode.useDisplay()))
            nonDisplayAuthenticationOnStart();
        else if (authMode == AuthMode.UNKNOWN)
        {
            mState = State.OPERATIONAL;
            // mState is set to OPERATIONAL before setAuthMode, so setAuthMode sees no state change
            // and raises only the mode change.
            final AuthMode newMode = (connType == ConfigurationManager.Connection.Type.EXTERNAL ? AuthMode.DISPLAY : AuthMode.FAKE_KEY);
            setAuthMode(newMode, Controlling.LOCAL);
            return newMode;
        }
        else
            mState = State.OPERATIONAL;
        return authMode;
    }

    /**
     * With a stored key, queues a UI dialog that asks whether that driver is present; without one,
     * the portal wait starts right away.
     */
    private void nonDisplayAuthenticationOnStart()
    {
        Logger.get().d(TAG, "nonDisplayAuthenticationOnStart() with " + mKey + ":" + mName + " (" + mState + ")");
        if (!mKey.isEmpty())
        {
            mAskedForName = new Storage(mKey, mName);
            Logger.get().d(TAG, "nonDisplayAuthenticationOnStart() proceeded to acquire an acknowledge from the user for " + mAskedForName);
            final String userName;
            if (!mName.isEmpty())
                userName = mName;
            else
              userName = mKey;

            // Stays true unless the No button is pressed; a dismissal through ON_STOP also leaves
            // it true.
            final AtomicBoolean userOk = new AtomicBoolean(true);

            // The task may run much later, when the main UI starts, so the state is checked again
            // inside it rather than here.
            PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (activity, future) ->
            {
                Logger.get().d(TAG, "(GUI) ask dialog evaluation to show");
                // Closes any earlier confirmation dialog so at most one is tracked in mAskForMe.
                dismissAsk();

                if (shouldProceedWait())
                {
                    // Time the dialog became visible; the time it stays open decides between the
                    // timeout branch and the retry branch in shouldProceedWrongPerson.
                    final long started = System.currentTimeMillis();
                    final View view = activity.getLayoutInflater().inflate(R.layout.ask_user_for_real_person, null);
                    ((TextView)view.findViewById(R.id.ask_for_person)).setText(activity.getString(R.string.authentication_check_ask, userName));
                    mAskForMe = new AlertDialog.Builder(activity).setTitle(R.string.driver_logon).setView(view)
                            .setPositiveButton(R.string.yes, null).setNegativeButton(R.string.no, (d, w) -> userOk.set(false))
                            .setOnDismissListener(d ->
                            {
                                mAskForMe = null;
                                // compareAndSet(false, false) returns true only when userOk is
                                // false, so the first argument is true exactly when No was
                                // pressed; shouldProceedWrongPerson returns true only for No
                                // within PORTAL_TIMEOUT, which starts the portal wait.
                                if (shouldProceedWrongPerson(userOk.compareAndSet(false, false), System.currentTimeMillis() - started))
                                    nonDisplayAuthenticationWait();

                                Logger.get().d(TAG, "(GUI) ask dialog closed");
                                future.complete(null);
                            })
                            .setCancelable(false)
                            .show();

                    // Dismisses the dialog when the activity stops; the dismiss listener then runs
                    // as for a Yes answer, because userOk is still true.
                    ObservationWrapper.observeOnce(activity.getLifecycle(), Lifecycle.Event.ON_STOP, mAskForMe, dialog ->
                    {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    });
                }
                else
                    future.complete(null);
            });
        }
        else
        {
            // Nothing to confirm, so the pending name is dropped and the portal wait is entered
            // directly.
            mAskedForName = null;
            nonDisplayAuthenticationWait();
        }
    }

    /**
     * Must run on the UI thread, since it dismisses a dialog; save reaches it through
     * ChainableFuture.runAsyncUI.
     */
    private void dismissAsk()
    {
        if (null != mAskForMe)
        {
            mAskForMe.dismiss();
            mAskForMe = null;
        }
    }

    /**
     * True only in INITIALIZATION; OPERATIONAL also drops mAskedForName, and WAIT_FOR_PORTAL
     * returns false so a second wait is not started.
     */
    private boolean shouldProceedWait()
    {
        synchronized (mLock)
        {
            if (mState == State.OPERATIONAL)
            {
                if (Looper.myLooper() == Looper.getMainLooper())
                    Logger.get().d(TAG, "shouldProceedWait(GUI) -> NO, proceeded to " + State.OPERATIONAL);
                else
                    Logger.get().d(TAG, "shouldProceedWait() -> NO, proceeded to " + State.OPERATIONAL);
                mAskedForName = null;
                return false;
            }

            return (mState == State.INITIALIZATION);
        }
    }

    /**
     * Evaluates the confirmation dialog: confirmedLogin is true when No was pressed, and month
     * holds the milliseconds the dialog was open. Nothing changes unless mState is still
     * INITIALIZATION.
     */
    private boolean shouldProceedWrongPerson(boolean confirmedLogin, long month)
    {
        boolean retryToWait = false;
        boolean raiseAuthConfigChange = false;
        boolean raiseAuthModeChange = false;
        boolean raiseDriverChangeNotifications = false;

        synchronized (mLock)
        {
            if (mState == State.INITIALIZATION)
            {
                // Example: a dialog open for 90000 ms exceeds the 60000 ms timeout, so the
                // authentication ends as OPERATIONAL with DISPLAY mode instead of waiting for the
                // portal.
                if ((month > PORTAL_TIMEOUT))
                {
                    Logger.get().d(TAG, "(GUI) ask dialog timeout -> no portal messages -> release lock");
                    mAskedForName = null;
                    raiseAuthConfigChange = true;
                    raiseAuthModeChange = true;
                    mState = State.OPERATIONAL;
                    mAuthMode = AuthMode.DISPLAY;
                    final SharedPreferences.Editor editor = mPreferences.edit().putInt(KEY_AUTH_MODE, mAuthMode.toYF());
                    // Only after No is the stored driver also wiped, together with mLastEventKey
                    // so the same key can trigger the authentication graph again later.
                    if (confirmedLogin)
                    {
                        editor.putString(KEY_KEY, (mKey = "")).putString(KEY_NAME, (mName = ""));
                        mLastEventKey = "";
                        raiseDriverChangeNotifications = true;
                    }
                    editor.apply();
                }
                else
                {
                    // No within the timeout asks the caller to start the portal wait; Yes accepts
                    // the stored driver and starts the PORTAL_ESTIMATION_DECOUPLING period checked
                    // by useDisplayAuth.
                    if (confirmedLogin)
                        retryToWait = true;
                    else
                    {
                        mStartPortalTime = System.currentTimeMillis();
                        raiseAuthConfigChange = true;
                        mAskedForName = null;
                        mState = State.OPERATIONAL;
                    }
                }
            }
        }

        // Notifications are raised after leaving mLock, from the flags collected inside it.
        if (raiseAuthConfigChange)
            onConfigChanged(ACTION_DRIVER_AUTH_STATE_WAIT);

        if (raiseAuthModeChange)
            onConfigChanged(ACTION_DRIVER_AUTH_CHANGED);

        if (raiseDriverChangeNotifications)
        {
            onConfigChanged(ACTION_DRIVER_CHANGED);
            Flow.instance().surePublish(FlowEvent.DRIVER_LOGIN_CHANGED, null);
            showUnlockAuthentication();
        }

        return retryToWait;
    }

    /**
     * Clears any current driver, enters WAIT_FOR_PORTAL and schedules a timeout; a REMOTE save or
     * setAuthMode during the wait ends it earlier by setting OPERATIONAL.
     */
    private void nonDisplayAuthenticationWait()
    {
        boolean raiseAuthConfigChange     = false;
        boolean raiseDriverConfigChange   = false;
        synchronized (mLock)
        {
            // Re-checked under mLock because this runs from the dialog's dismiss listener, after
            // other calls may have changed the state.
            if (!shouldProceedWait())
                return;

            Logger.get().d(TAG, "nonDisplayAuthenticationWait() proceeded to reset driver -> " + State.WAIT_FOR_PORTAL);

            // A key exists only when a stored driver was rejected; it is removed from memory and
            // preferences so the portal must send the driver again.
            final boolean havePortalEsimation = (mKey.length() > 0);

            if (havePortalEsimation)
            {
                mKey  = "";
                mName = "";
                raiseDriverConfigChange = true;
                mLastEventKey = "";
                mPreferences.edit().remove(KEY_KEY).remove(KEY_NAME).apply();
            }

            // Replaces any earlier timer, so only one timeout task can be pending at a time.
            if (null != mWaitForPortal)
            {
                mWaitForPortal.cancel();
                mWaitForPortal.purge();
                mWaitForPortal = null;
            }
            mWaitForPortal = new Timer("Auth:Wait");

            mState = State.WAIT_FOR_PORTAL;
            mWaitStartTime = System.currentTimeMillis();

            // Runs on the timer thread after PORTAL_TIMEOUT and always leaves mState OPERATIONAL.
            mWaitForPortal.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    boolean raise    = false;
                    boolean raiseDragRelease = false;
                    synchronized (mLock)
                    {
                        Logger.get().d(TAG, "nonDisplayAuthenticationWait() timeout on " + mState);
                        mWaitForPortal = null;
                        mWaitStartTime = 0;
                        // If a portal command already ended the wait, mState is OPERATIONAL and no
                        // event or fallback happens here.
                        raise = (mState == State.WAIT_FOR_PORTAL);
                        // Falls back to DISPLAY only when the mode is not DISPLAY already and the
                        // last REMOTE mode did not lock a non-display mode.
                        if (raise && (mAuthMode != AuthMode.DISPLAY) && !mLastPortalAuthModeLock)
                        {
                            Logger.get().d(TAG, "nonDisplayAuthenticationWait() timeout -> proceeded to release lock");
                            mAuthMode = AuthMode.DISPLAY;
                            raiseDragRelease = true;
                            mPreferences.edit().putInt(KEY_AUTH_MODE, AuthMode.DISPLAY.toYF()).apply();
                        }

                        mState = State.OPERATIONAL;
                    }

                    if (raise)
                        onConfigChanged(ACTION_DRIVER_AUTH_STATE_WAIT);

                    if (raiseDragRelease)
                    {
                        onConfigChanged(ACTION_DRIVER_AUTH_CHANGED);
                        showUnlockAuthentication();
                    }
                }
            }, PORTAL_TIMEOUT);

            // Entering WAIT_FOR_PORTAL is always announced; unlike the other paths, these events
            // are raised while mLock is held.
            raiseAuthConfigChange = true;

            if (raiseAuthConfigChange)
                onConfigChanged(ACTION_DRIVER_AUTH_STATE_WAIT);
            if (raiseDriverConfigChange)
            {
                onConfigChanged(ACTION_DRIVER_CHANGED);
                Flow.instance().surePublish(FlowEvent.DRIVER_LOGIN_CHANGED, null);
            }
        }
    }

    /**
     * Queues a notice that the authentication lock was released; the future completes on dismissal
     * so the next pending UI task can run.
     */
    private static void showUnlockAuthentication()
    {
        PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (activity, future) ->
        {
            // On the first start after installation the notice is skipped once, and gFirstCall
            // makes the next call show it.
            if (YellowFleetApp.upgradeStatus() == YellowFleetApp.UpgradeStatus.FIRST_START && gFirstCall)
            {
                gFirstCall = false;
                future.complete(null);
            }
            else
            {
                // Closed automatically on ON_STOP, like the other dialogs here, so it does not
                // outlive the activity.
                final AlertDialog d = new AlertDialog.Builder(activity).setTitle(R.string.driver_logon)
                        .setMessage(R.string.authentication_lock_released)
                        .setPositiveButton(android.R.string.ok, null).setOnDismissListener(a -> future.complete(null))
                        .show();
                ObservationWrapper.observeOnce(activity.getLifecycle(), Lifecycle.Event.ON_STOP, d, dialog ->
                {
                    if (dialog.isShowing())
                        dialog.dismiss();
                });
            }
        });
    }

//  - PUBLIC - FUNCTIONS  -----------------------------------------------------------------------------------------------------------------

    public void setName(final String name)
    {
        synchronized (mLock)
        {
            mName = name;
        }
    }

    /**
     * The name is not taken from the caller; save resolves it from the database for a new key.
     */
    public void setDriver(final String key, final Controlling controlling)
    {
        save(key, controlling);
    }

    public void setDriver(final Storage storage, final Controlling controlling)
    {
        setDriver(storage.Key, controlling);
    }

    public Storage getDriver()
    {
        synchronized (mLock)
        {
            return new Storage(mKey, mName);
        }
    }

    public boolean hasDriver()
    {
        synchronized (mLock)
        {
            return !mKey.isEmpty();
        }
    }

    /**
     * Returns a snapshot rather than references, so callers see a consistent combination of driver
     * presence, state and wait start.
     */
    public AuthenticationState getAuthState()
    {
        synchronized (mLock)
        {
            return new AuthenticationState(!mKey.isEmpty(), mState, mWaitStartTime);
        }
    }

    public boolean noDriver()
    {
        synchronized (mLock)
        {
            return mKey.isEmpty();
        }
    }

    public void clearDriver(final Controlling controlling)
    {
        save("", controlling);
    }

    @SuppressWarnings("unused")
    public boolean isDriver(final String key)
    {
        synchronized (mLock)
        {
            String key2 = (key == null ? "" : key);

            // For two 16-character keys only the first 13 characters are compared, so
            // "0123456789ABCDEF" and "0123456789ABC000" match; other lengths need full equality,
            // and null counts as "".
            if ((mKey.length() == 16) && (key2.length() == 16))
                return mKey.substring(0, 13).equals(key2.substring(0, 13));
            else
                return mKey.equals(key2);
        }
    }

    /**
     * Applies a new mode; REMOTE also records whether the portal locked a non-display mode, and
     * may complete a pending authentication for the driver in mAskedForName.
     */
    public void setAuthMode(final AuthMode logon, final Controlling controlling)
    {
        boolean fireDriverUpdate = false;

        synchronized (mLock)
        {
            Logger.get().d(TAG, "setAuthMode(" + logon + ", " + controlling + ") on " + mState);

            final State sst = mState;

            // LOCAL ends any pending authentication at once; REMOTE while pending confirms the
            // asked driver through save instead of changing the state here.
            if (controlling == Controlling.LOCAL)
                mState = State.OPERATIONAL;
            else if (mState != State.OPERATIONAL)
            {
                Logger.get().d(TAG, "setAuthMode() with asked driver: " + mAskedForName);
                fireDriverUpdate = ((null != mAskedForName) && !mAskedForName.Key.isEmpty());
            }

            Logger.get().d(TAG, "setAuthMode(" + logon + ", " + controlling + ") moved to " + mState);

            // A REMOTE DISPLAY mode clears the lock, any other REMOTE mode sets it.
            if (controlling == Controlling.REMOTE)
                mLastPortalAuthModeLock = !logon.useDisplay();

            if (mAuthMode != logon)
            {
                mAuthMode = logon;
                mPreferences.edit().putInt(KEY_AUTH_MODE, mAuthMode.toYF()).apply();
                onConfigChanged(ACTION_DRIVER_AUTH_CHANGED);
            }

            // save takes care of the state change and its notification, so the state-wait event is
            // only raised here when save is not called.
            if (fireDriverUpdate)
                save(mAskedForName.Key, Controlling.REMOTE);
            else if (sst != mState)
                onConfigChanged(ACTION_DRIVER_AUTH_STATE_WAIT);
        }
    }

    /**
     * Central driver change: finishes a pending authentication, stores and announces a new key,
     * and starts the authentication graph when needed. Called with mLock already held from
     * setAuthMode, which Java monitors allow.
     */
    private void save(final String key, final Controlling controlling)
    {
        synchronized (mLock)
        {
            Logger.get().d(TAG, "save(" + (!key.isEmpty()) + ", " + controlling + ") on " + mState);

            final State sst = mState;

            // Ordinal comparison covers both INITIALIZATION and WAIT_FOR_PORTAL.
            if (controlling == Controlling.LOCAL)
                mState = State.OPERATIONAL;
            else if (mState.ordinal() < State.OPERATIONAL.ordinal())
            {
                Logger.get().d(TAG, "save() with asked driver: " + mAskedForName);
                // The confirmation dialog is closed on the UI thread; its dismiss listener later
                // finds mState OPERATIONAL, so shouldProceedWrongPerson changes nothing.
                if (null != mAskedForName)
                {
                    final String name = (mAskedForName.Name.isEmpty() ? mAskedForName.Key : mAskedForName.Name);

                    final ChainableFuture<Void> f = ChainableFuture.runAsyncUI(this::dismissAsk);

                    // In WAIT_FOR_PORTAL the user had rejected the stored driver; if the portal
                    // sends that same key, a wrong-id notice is queued after the ask dialog is
                    // closed.
                    if ((mState == State.WAIT_FOR_PORTAL) && mAskedForName.Key.equals(key))
                        f.thenAcceptAsync((Consumer<Void>) r -> PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START,(a, g) ->
                        {
                            final AlertDialog n = new AlertDialog.Builder(a).setTitle(R.string.driver_logon)
                                    .setMessage(a.getString(R.string.authentication_lock_wrong_id, name))
                                    .setPositiveButton(R.string.text_undestood, null).setOnDismissListener(d -> g.complete(null))
                                    .show();
                            ObservationWrapper.observeOnce(a.getLifecycle(), Lifecycle.Event.ON_STOP, n, dialog ->
                            {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                            });
                        }));

                    mAskedForName = null;
                }

                mState = State.OPERATIONAL;
            }

            Logger.get().d(TAG, "save(" + (!key.isEmpty()) + ", " + controlling + ") moved to " + mState);

            // Only an actual key change resets the name and writes the preferences; the name comes
            // from the drivers provider and is "" when not found.
            if (!mKey.equals(key))
            {
                mKey  = key;
                mName = "";

                if (!key.isEmpty())
                    mName = getNameFromDB(key);

                // Any new key, empty or not, resets the app-start execution and asks open forms to
                // close.
                EventDrivenActions.resetLastAppStartExecution();

                mPreferences.edit().putString(KEY_KEY, mKey).putString(KEY_NAME, mName).apply();
                onConfigChanged(ACTION_DRIVER_CHANGED);
                Flow.instance().surePublish(FlowEvent.DRIVER_LOGIN_CHANGED, null);
                Flow.instance().surePublish(FlowEvent.FORM_CLOSE_REQUIRED, null);

                // mLastEventKey prevents the authentication graph from starting twice for the same
                // key; clearing it on an empty key lets the next login trigger it again.
                if (!mKey.isEmpty() && !mKey.equals(mLastEventKey))
                {
                    mLastEventKey = mKey;
                    //noinspection unchecked
                    Graph.instance().start(Void.class, "yf.graph.event.driver.authentication", null);
                }
                else if (mKey.isEmpty())
                    mLastEventKey = "";
            }
            else if (controlling == Controlling.REMOTE)
            {
                // Same key from the portal: the graph starts only when this call also ended a
                // pending authentication, detected through the state change.
                EventDrivenActions.resetLastAppStartExecution();
                if (!mKey.isEmpty() && (sst != mState))
                {
                    mLastEventKey = mKey;
                    //noinspection unchecked
                    Graph.instance().start(Void.class, "yf.graph.event.driver.authentication", null);
                }
                else if (mKey.isEmpty())
                    mLastEventKey = "";
            }

            // sst holds the state from before this call, so this fires once for any transition
            // made above.
            if (sst != mState)
                onConfigChanged(ACTION_DRIVER_AUTH_STATE_WAIT);
        }
    }

    public String getKey()
    {
        synchronized (mLock)
        {
            return mKey;
        }
    }

    public String getName()
    {
        synchronized (mLock)
        {
            return mName;
        }
    }

    /**
     * Same format as Storage.getDisplay, built from the current fields under mLock.
     */
    public String getDisplayText(final boolean withKey)
    {
        synchronized (mLock)
        {
            return (mName.isEmpty() ? mKey : mName + (withKey ? " (" + mKey + ")" : ""));
        }
    }

    /**
     * The current authentication mode.
     */
    public AuthMode getAuthMode()
    {
        synchronized (mLock)
        {
            return mAuthMode;
        }
    }

    /**
     * Besides reporting the mode, this lazily applies the fallback: callers asking for display
     * authentication can switch the mode to DISPLAY.
     */
    public boolean useDisplayAuth()
    {
        synchronized (mLock)
        {
            // While authentication is pending, false is returned whatever the mode is.
            if (mState != State.OPERATIONAL)
                return false; // in this case no popup

            // Example: Yes pressed at time T with a non-display mode and no portal lock; a call
            // after T plus 60000 ms switches to DISPLAY, persists it and queues the unlock notice,
            // and resetting mStartPortalTime makes it happen once.
            if (!mAuthMode.useDisplay() && !mLastPortalAuthModeLock && (mStartPortalTime > 0) && (System.currentTimeMillis() - mStartPortalTime > PORTAL_ESTIMATION_DECOUPLING))
            {
                Logger.get().d(TAG, "useDisplayAuth(): the authentication mode has been set to " + AuthMode.DISPLAY);
                mStartPortalTime = 0;
                mAuthMode = AuthMode.DISPLAY;
                mPreferences.edit().putInt(KEY_AUTH_MODE, mAuthMode.toYF()).apply();
                onConfigChanged(ACTION_DRIVER_AUTH_CHANGED);
                showUnlockAuthentication();
            }

            return mAuthMode.useDisplay();
        }
    }

//  - PUBLIC - TOOL  ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void reset(final boolean hard)
    {
        // Only the stored values are removed; the in-memory key, name, mode and state stay as they
        // are until the next init().
        if (hard)
            mPreferences.edit().remove(Driver.KEY_KEY).remove(Driver.KEY_NAME).remove(Driver.KEY_AUTH_MODE).apply();
    }

    @Override
    public boolean setPreferenceValue(final String key, final Object value)
    {
        try
        {
            // Handles only the driver key and auth mode, applied as LOCAL changes; any other key,
            // including the name, returns false, and a failing cast or conversion is logged and
            // also returns false.
            switch (key)
            {
                case Driver.KEY_KEY:
                    setDriver((String)value, Controlling.LOCAL); return true;
                case Driver.KEY_AUTH_MODE:
                    setAuthMode(AuthMode.fromYF(getAsInt(value)), Controlling.LOCAL); return true;
                default:
                    return false;
            }
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "setPreferenceValue()", e);
        }

        return false;
    }

    /**
     * Looks the name up through the drivers content provider by hex key and returns the first
     * match; no row, a null cursor or any exception gives "".
     */
    public static String getNameFromDB(final String key)
    {
        try
        {
            // try-with-resources closes the cursor even on the early return.
            try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(DriversProvider.CONTENT_URI,
                    new String[]{"name"}, "driver_hexkey = ? ", new String[]{key}, null))
            {
                if ((null != cursor) && cursor.moveToFirst())
                    return cursor.getString(cursor.getColumnIndexOrThrow("name"));
            }
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "getNameFromDB()", e);
        }

        return "";
    }

    /**
     * Returns the key itself when the driver has parent id 0, the parent's hex key when the parent
     * row exists, and null otherwise or on any exception.
     */
    public static String getParentKeyFromDB(final String key)
    {
        try
        {
            final SQLiteDatabase rDB = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase();

            int parentID = -1;

            // An unknown key leaves parentID at -1, so the second query finds no row and the
            // method logs and returns null.
            try (Cursor cursor = rDB.query("drivers", new String[] {"driver_parent_id"}, "driver_hexkey = ? ", new String[] {key}, null, null, null))
            {
                if (cursor.moveToFirst())
                {
                    parentID = cursor.getInt(cursor.getColumnIndexOrThrow("driver_parent_id"));
                    if (parentID == 0)
                        return key; // the driver is parent
                }
                else
                    parentID = -1;
            }

            // Resolves the parent's row id from the first query back to its hex key.
            try (Cursor cursor = rDB.query("drivers", new String[] {"driver_hexkey"}, "_id = ?", new String[] {String.valueOf(parentID)}, null, null, null))
            {
                if (cursor.moveToFirst())
                    return cursor.getString(cursor.getColumnIndexOrThrow("driver_hexkey"));
            }

            Logger.get().d(TAG, "getParentKeyFromDB(" + key + ") has corrupt parent " + parentID);
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "getParentKeyFromDB(" + key + ")", e);
        }

        return null;
    }

    /**
     * Builds the list of related driver entries: a parent comes first and then source, or, for a
     * driver without parent, source followed by all its children. Database exceptions are not
     * caught here.
     */
    public static List<Storage> getAllKeysBy(final Storage source)
    {
        final List<Storage> list = new ArrayList<>();

        list.add(source);

        // we need first to get the parent id
        final SQLiteDatabase rDB = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase();

        int parent = 0;

        // A key missing from the table leaves parent at 0; the child query then matches nothing,
        // so the result is just [source].
        try (Cursor cur = rDB.query("drivers", new String[] {"driver_parent_id", "driver_name"}, "driver_hexkey = ? ", new String[] {source.Key}, null, null, null))
        {
            if (cur.moveToFirst())
            {
                parent = cur.getInt(cur.getColumnIndexOrThrow("driver_parent_id"));
                // The entry from the database is used only when source has no name and the
                // database name is not empty; the rebuilt entry replaces the original at index 0.
                if (source.Name.isEmpty())
                {
                    String name = cur.getString(cur.getColumnIndexOrThrow("driver_name"));
                    if (!name.isEmpty())
                    {
                        list.remove(0);
                        list.add(new Storage(source.Key, name));
                    }
                }
            }
        }

        // Example: a child with parent id 7 gives [row 7, child]; a parent gives [parent, child1,
        // child2, ...] in cursor order.
        if (parent != 0)
        {
            // We pass first the parent!
            try (Cursor cur = rDB.query("drivers", new String[] {"driver_hexkey", "driver_name"}, "_id = ?", new String[] {String.valueOf(parent)}, null, null, null))
            {
                if (cur.moveToFirst())
                    list.add(0, new Storage(cur.getString(cur.getColumnIndexOrThrow("driver_hexkey")), cur.getString(cur.getColumnIndexOrThrow("driver_name"))));
            }
        }
        else
        {
            // search for children
            try (Cursor cur = rDB.query("drivers", new String[] {"driver_hexkey", "driver_name"}, "driver_parent_id = (SELECT _id FROM drivers WHERE driver_hexkey = ?)", new String[] {source.Key}, null, null, null))
            {
                // moveToFirst guards the do-while, so an empty result adds nothing.
                if (cur.moveToFirst())
                {
                    do
                    {
                        list.add(new Storage(cur.getString(cur.getColumnIndexOrThrow("driver_hexkey")), cur.getString(cur.getColumnIndexOrThrow("driver_name"))));
                    }
                    while (cur.moveToNext());
                }
            }
        }

        return list;
    }

}
