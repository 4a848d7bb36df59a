/*
 * Manages a device's switch between normal fleet mode and subcontractor mode, keeping mode, login
 * state, timeout and tracking settings in preferences. A login or login check runs a credential
 * request task whose result comes back through onTaskFinish, which stores the credential data,
 * records the last user action and starts services when the recomputed state is valid. The login
 * state is recomputed by state() from the credential data and the inactivity timeout, then
 * persisted by setState; a change away from 7 triggers invalidate, which logs off, shows a
 * notification and broadcasts that a login is needed. Service start and stop are gated by
 * mManagerState, which moves from INIT to START to STOP and back to INIT once queues have drained
 * on a background thread. A real mode change through setMode runs switchEnvironment
 * asynchronously, which backs up or restores config tables and fleet settings and then restarts
 * the app.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.ServiceUtils;
import de.belmeza.yellowfleetapp.core.utils.Timer;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.notification.NotificationManager;
import de.belmeza.yellowfleetapp.utils.DatabaseTools;

/**
 * Receives credential task results through onTaskStart and onTaskFinish, and timer ticks through
 * onTimeout; mPreferences, getContext, sendBroadcast and getAsInt are inherited from Config.
 */
public class SubcontractorManager extends Config implements CredentialRequestListener, Timer.Callback
{
	/**
	 * The instance is created when Loader is first initialized, which happens on the first call
	 * here, so construction is lazy through the JVM's class initialization rules.
	 */
	public static synchronized SubcontractorManager get()
	{
		return Loader.sInstance;
	}

	private static final String TAG = "SubcontractorManager";

	/**
	 * Period of mTimer in milliseconds, so 30000 is 30 seconds; onTimeout re-arms the timer only
	 * while the login stays valid.
	 */
	private static final long CHECK_INTERVAL = 30000L;

	public static final String KEY_SUBCONTRACTOR_MODE = "cfg_subcontractor_mode";
	public static final String KEY_LOGIN_TIMEOUT = "cfg_subcontractor_timeout";
	private static final String KEY_LOCATION_TRACK_INTERVAL = "cfg_subcontractor_track_interval";
	private static final String KEY_CREDENTIALS_CHECK_INTERVAL = "cfg_subcontractor_check_interval";
	private static final String KEY_LAST_USER_INTERACTION = "pref_subcontractor_last_interaction";
	private static final String KEY_ENABLE_FULL_LOGGING = "pref_subcontractor_full_logging";

	/**
	 * These keys hold a snapshot of the fleet-mode settings, taken by storeFleetSettings before
	 * subcontractor mode is entered and written back by restoreFleetSettings when it is left;
	 * backup and restore copy them as well.
	 */
	private static final String KEY_OUTER_FLEET_CONNECTION_TYPE = "cfg_subcontractor_fleet_connection_type";
	private static final String KEY_OUTER_FLEET_MODULE_RIGHTS = "cfg_subcontractor_fleet_module_rights";
	private static final String KEY_OUTER_FLEET_STATE_ITEMS = "cfg_subcontractor_fleet_state_rights";
	private static final String KEY_OUTER_FLEET_STATE_MODE = "cfg_subcontractor_fleet_state_mode";

	private static final String KEY_SUBCONTRACTOR_STATE = "cfg_subcontractor_state";

	public static final int MODE_UNKNOWN = -1;
	public static final int MODE_SUBCONTRACTOR = 10;
	public static final int MODE_FLEET = 20;

	/**
	 * Default login timeout in minutes, because isTimedOut multiplies it by 60000, so 360 is six
	 * hours of inactivity.
	 */
	private static final int LOGIN_TIMEOUT = 360;
	private static final int LOCATION_TRACK_INTERVAL = 10;
	private static final int CREDENTIALS_CHECK_INTERVAL = 10;

	public static final String ACTION_MODE_CHANGED = "subcontractor_action_mode_changed";
	public static final String ACTION_LOGIN_SUCCESS = "subcontractor_action_login_success";
	public static final String ACTION_LOGIN_FAILED = "subcontractor_action_login_failed";
	public static final String ACTION_LOGIN_NEEDED = "subcontractor_action_login_needed";
	public static final String TAG_MESSAGE = "message";

	private static final int DEBUG_MODE_INIT = -1;

	/**
	 * Service lifecycle: NONE during init, INIT when services may start, START while they run,
	 * STOP while servicesStop drains queues, then INIT again.
	 */
	private static final int MANAGER_STATE_NONE = 0;
	private static final int MANAGER_STATE_INIT = 1;
	private static final int MANAGER_STATE_START = 2;
	private static final int MANAGER_STATE_STOP = 3;

	private int mManagerState;
	private CredentialData mCredentialData;
	/**
	 * Login state whose message is waiting to be shown; MANAGER_STATE_NONE, which is 0, means
	 * nothing is pending, and getStateMessage() consumes it.
	 */
	private int mMsgState;
	private int mLoginTimeout;
	/**
	 * Wall-clock time in milliseconds of the last counted user action; isTimedOut measures
	 * inactivity from it.
	 */
	private long mLastUserAction;
	private boolean mFullLogging;
	/**
	 * Cached copy of the persisted login state; 7 means login ok and 6 means login timed out.
	 */
	private int mState;
	private int mMode;
	/**
	 * Set while a credential request is in flight so that further requests are dropped;
	 * onTaskFinish clears it.
	 */
	private boolean mCredentialRequestRunning;
	private Timer mTimer;

	private static class Loader
	{
		static volatile SubcontractorManager sInstance = new SubcontractorManager();
	}

	@Override
	protected void init()
	{
		Logger.get().d(TAG, "init()");

		mManagerState = MANAGER_STATE_NONE;
		mMsgState     = MANAGER_STATE_NONE;

		// These fields must be loaded before state() is called below, because state() reads mMode
		// through isActive and the timeout fields through isTimedOut.
		mMode            = getMode();
		mState           = getState();
		mLoginTimeout    = getTimeout();
		mLastUserAction  = getLastUserAction();
		mFullLogging     = getFullLogging();
		mTimer           = new Timer(this, CHECK_INTERVAL);
		mCredentialData = new CredentialData(getContext());

		// Example: subcontractor mode, credential state 7, timeout 360 minutes and last action
		// seven hours ago gives 6, so the stored password is cleared before the state is
		// persisted.
		int state = state();
		// 6: login timed out
		if (state == 6)
			LoginData.clearPassword(getContext());

		Logger.get().d(TAG, "init() old: " + mState + " | new: " + state);
		mState = setState(state);

		// Only from this point will servicesStart do anything; while the state is NONE, isTimedOut
		// also never refreshes the last action.
		mManagerState = MANAGER_STATE_INIT;
	}


	@Override
	public void reset(boolean isFullReset)
	{
		Logger.get().d(TAG, "reset()");

		// A full reset removes only the stored preference values; the fields already loaded in
		// memory keep their values.
		if (isFullReset)
			mPreferences.edit()
					.remove(KEY_SUBCONTRACTOR_MODE)
					.remove(KEY_LOGIN_TIMEOUT)
					.remove(KEY_LOCATION_TRACK_INTERVAL)
					.remove(KEY_OUTER_FLEET_CONNECTION_TYPE)
					.remove(KEY_OUTER_FLEET_MODULE_RIGHTS)
					.remove(KEY_OUTER_FLEET_STATE_ITEMS)
					.remove(KEY_OUTER_FLEET_STATE_MODE)
					.remove(KEY_CREDENTIALS_CHECK_INTERVAL)
					.remove(KEY_LAST_USER_INTERACTION)
					.apply();
	}


	private static ConfigurationManager.Connection.Type getDefaultConnection()
	{
		// This version knows no CDT (Garmin) connection type any more: the app's default connection applies.
		return ConfigurationManager.Connection.getDefaultConnection().ConnectionType;
	}


	/**
	 * When no mode is stored, fleet mode is chosen and written back, so getPreinstalledMode
	 * returns 20 rather than -1 after the first call.
	 */
	public int getMode()
	{
		Logger.get().d(TAG, "getMode()");
		int mode = mPreferences.getInt(KEY_SUBCONTRACTOR_MODE, MODE_UNKNOWN);
		if (mode == MODE_UNKNOWN)
		{
			if (mode == MODE_UNKNOWN)
				mode = MODE_FLEET;

			mPreferences.edit()
					.putInt(KEY_SUBCONTRACTOR_MODE, mode)
					.apply();
		}

		return mode;
	}


	/**
	 * Reads the app's default SharedPreferences directly, so it works without the singleton; it
	 * returns MODE_UNKNOWN when no mode has been stored.
	 */
	public static int getPreinstalledMode()
	{
		return PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getInt(KEY_SUBCONTRACTOR_MODE, MODE_UNKNOWN);
	}

	/**
	 * Only writes the value; neither mMode nor the environment is touched.
	 */
	public static void setPreinstalledMode(int mode)
	{
		PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
				.edit()
				.putInt(KEY_SUBCONTRACTOR_MODE, mode)
				.apply();
	}

	public void setMode(int mode)
	{
		Logger.get().d(TAG, "setMode()");

		// switch environment, if mode was changed
		boolean switchEnv = (mMode != MODE_UNKNOWN && mode != MODE_UNKNOWN && mMode != mode);

		mPreferences.edit()
				.putInt(KEY_SUBCONTRACTOR_MODE, mode)
				.apply();

		if (switchEnv)
		{
			sendBroadcast(ACTION_MODE_CHANGED, null);
			// Must run before mMode is updated, because switchEnvironment uses isActive() on the
			// old mode to decide whether subcontractor mode is being left or entered.
			switchEnvironment(mode);
		}

		mMode = mode;
	}


	public int getState()
	{
		return mPreferences.getInt(KEY_SUBCONTRACTOR_STATE, 0);
	}

	/**
	 * Returns its argument so that callers can persist a state and assign mState in one statement.
	 */
	public int setState(int state)
	{
		mPreferences.edit()
				.putInt(KEY_SUBCONTRACTOR_STATE, state)
				.apply();

		return state;
	}

	private void storeFleetSettings()
	{
		Logger.get().d(TAG, "storeFleetSettings()");

		// The current connection type is read from the general connection key, falling back to the
		// default connection's id when that key is unset.
		ConfigurationManager.Connection.Type connectionType = ConfigurationManager.Connection.Type.fromId(mPreferences.getInt("cfg_connection_connection_type", getDefaultConnection().id()));
		long moduleRights = ModuleManager.get().getRights();
		String stateItems = StateManager.get().getItems();
		int stateMode = StateManager.get().getMode();

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(KEY_OUTER_FLEET_CONNECTION_TYPE, connectionType.id());
		editor.putLong(KEY_OUTER_FLEET_MODULE_RIGHTS, moduleRights);
		editor.putString(KEY_OUTER_FLEET_STATE_ITEMS, stateItems);
		editor.putInt(KEY_OUTER_FLEET_STATE_MODE, stateMode);
		editor.apply();
	}

	/**
	 * Connection type is written back through the editor applied at the end, while module rights
	 * and state items and mode are pushed straight into their managers; when no snapshot exists,
	 * the same fallbacks as in backup() apply.
	 */
	private void restoreFleetSettings()
	{
		Logger.get().d(TAG, "restoreFleetSettings()");

		SharedPreferences.Editor editor = mPreferences.edit();

		ConfigurationManager.Connection.Type connectionType = ConfigurationManager.Connection.Type.fromId(mPreferences.getInt(KEY_OUTER_FLEET_CONNECTION_TYPE, getDefaultConnection().id()));
		editor.putInt("cfg_connection_connection_type", connectionType.id());

		long moduleRights = mPreferences.getLong(KEY_OUTER_FLEET_MODULE_RIGHTS, 92015L);
		ModuleManager.get().setRights(moduleRights);

		String stateItems = mPreferences.getString(KEY_OUTER_FLEET_STATE_ITEMS, StateManager.ITEMS_DEFAULT);
		StateManager.get().setItems(stateItems);

		int stateMode = mPreferences.getInt(KEY_OUTER_FLEET_STATE_MODE, 10);
		StateManager.get().setMode(stateMode);

		editor.apply();
	}


	/**
	 * Also updates the cached field, so isTimedOut uses the new value at once; the interval
	 * setters below only persist their value, and the location interval is read the next time
	 * servicesStart runs.
	 */
	public void setTimeout(int minutes)
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(KEY_LOGIN_TIMEOUT, minutes);
		editor.apply();

		mLoginTimeout = minutes;
	}

	public int getTimeout()
	{
		return mPreferences.getInt(KEY_LOGIN_TIMEOUT, LOGIN_TIMEOUT);
	}

	public void setLocationTrackInterval(int seconds)
	{
		mPreferences.edit()
				.putInt(KEY_LOCATION_TRACK_INTERVAL, seconds)
				.apply();
	}

	public int getLocationTrackInterval()
	{
		return mPreferences.getInt(KEY_LOCATION_TRACK_INTERVAL, LOCATION_TRACK_INTERVAL);
	}

	public void setCredentialsCheckInterval(int minutes)
	{
		mPreferences.edit()
				.putInt(KEY_CREDENTIALS_CHECK_INTERVAL, minutes)
				.apply();
	}

	public int getCredentialsCheckInterval()
	{
		return mPreferences.getInt(KEY_CREDENTIALS_CHECK_INTERVAL, CREDENTIALS_CHECK_INTERVAL);
	}

	/**
	 * Plain holder with package-private fields that carries the mode and the fleet snapshot from
	 * backup() to restore().
	 */
	public static class Settings
	{
		int Mode;
		int FleetConnectionType;
		long FleetModuleRights;
		String FleetStateItems;
		int FleetStateMode;
	}

	public Settings backup()
	{
		Logger.get().d(TAG, "backup()");

		Settings settings = new Settings();
		// Reads the raw stored mode instead of calling getMode(), so a mode that was never set
		// stays MODE_UNKNOWN and restore() later skips it.
		settings.Mode                = mPreferences.getInt(KEY_SUBCONTRACTOR_MODE, MODE_UNKNOWN);
		settings.FleetConnectionType = mPreferences.getInt(KEY_OUTER_FLEET_CONNECTION_TYPE,  getDefaultConnection().id());
		settings.FleetModuleRights   = mPreferences.getLong(KEY_OUTER_FLEET_MODULE_RIGHTS,   92015L);
		settings.FleetStateItems     = mPreferences.getString(KEY_OUTER_FLEET_STATE_ITEMS,   StateManager.ITEMS_DEFAULT);
		settings.FleetStateMode      = mPreferences.getInt(KEY_OUTER_FLEET_STATE_MODE,       10);

		return settings;
	}

	/**
	 * Writes preferences only; mMode, the managers and the environment are left as they are until
	 * the values are next read.
	 */
	public void restore(Settings settings)
	{
		Logger.get().d(TAG, "restore()");

		if (settings.Mode == MODE_UNKNOWN)
			return;

		mPreferences.edit()
				.putInt  (KEY_SUBCONTRACTOR_MODE,         settings.Mode)
				.putInt  (KEY_OUTER_FLEET_CONNECTION_TYPE, settings.FleetConnectionType)
				.putLong (KEY_OUTER_FLEET_MODULE_RIGHTS,   settings.FleetModuleRights)
				.putString(KEY_OUTER_FLEET_STATE_ITEMS,    settings.FleetStateItems)
				.putInt  (KEY_OUTER_FLEET_STATE_MODE,      settings.FleetStateMode)
				.apply();
	}


	@Override
	public boolean setPreferenceValue(String key, Object newValue)
	{
		// Returns true only for the five keys handled below; any other key, or an exception while
		// converting or applying the value, gives false.
		boolean result = false;

		try
		{
			switch (key)
			{
				case KEY_SUBCONTRACTOR_MODE:
					// Goes through setMode, so changing the mode from here can trigger a full
					// environment switch and an app restart.
					setMode(getAsInt(newValue));
					result = true;
					break;

				case KEY_LOGIN_TIMEOUT:
					setTimeout(getAsInt(newValue));
					result = true;
					break;

				case KEY_CREDENTIALS_CHECK_INTERVAL:
					setCredentialsCheckInterval(getAsInt(newValue));
					result = true;
					break;

				case KEY_LOCATION_TRACK_INTERVAL:
					// 0 falls back to the default interval
					int trackValue = getAsInt(newValue);
					if (trackValue == 0)
						setLocationTrackInterval(LOCATION_TRACK_INTERVAL);
					else
						setLocationTrackInterval(trackValue);
					result = true;
					break;

				case KEY_ENABLE_FULL_LOGGING:
					// The value 1 enables full logging; any other number disables it.
					setFullLogging(getAsInt(newValue) == 1);
					result = true;
					break;
			}
		}
		catch (Exception e)
		{
			Logger.get().e(TAG, "setPreferenceValue()", e);
		}

		return result;
	}

	public void login(LoginData loginData)
	{
		Logger.get().d(TAG, "login()");

		// Login data is saved before the request so that later loginCheck calls can rebuild it
		// from storage.
		loginData.save(getContext());
		credentialsRequest(true, loginData);
	}

	public void loginCheck()
	{
		Logger.get().d(TAG, "loginCheck()");
		// Runs the same request with the stored login data and fromLogin set to false.
		credentialsRequest(false, new LoginData(getContext()));
	}


	/**
	 * Clears credentials in memory and in storage plus the stored password, then stops services;
	 * mState is not recomputed here.
	 */
	public void timeout()
	{
		Logger.get().d(TAG, "timeout()");
		mCredentialData.clear();
		mCredentialData.save(getContext());
		LoginData.clearPassword(getContext());

		servicesStop();
	}

	public void logout(boolean andUpdateState)
	{
		Logger.get().d(TAG, "logout()");

		// When andUpdateState is true, the state is recomputed after the credentials have been
		// cleared, and the result is persisted without going through invalidate.
		timeout();

		if (andUpdateState)
		{
			int state = state();
			if (state != mState && Logger.get().isEnabled())
				Logger.get().d(TAG, "logout() state changed from " + mState + " to " + state);
			mState = setState(state);
		}
	}


	private synchronized void credentialsRequest(boolean fromLogin, LoginData loginData)
	{
		Logger.get().d(TAG, "credentialsRequest()");

		// Together with synchronized this keeps at most one request running; calls made meanwhile
		// are dropped, not queued.
		if (mCredentialRequestRunning)
			return;

		mCredentialRequestRunning = true;
		new CredentialRequestAsyncTask(fromLogin, this, loginData).executeOnExecutor(DefaultExecutor.instance());
	}

	@Override
	public void onTaskStart()
	{
		Logger.get().d(TAG, "onTaskStart()");
	}

	@Override
	public void onTaskFinish(boolean success, int loginState, String message, int msgId, CredentialData credentialData)
	{
		Logger.get().d(TAG, "onTaskFinish()");

		if (success)
		{
			Bundle extras = new Bundle();
			extras.putString(TAG_MESSAGE, message);
			extras.putInt("message_id", msgId);

			// A loginState of 0 counts as an accepted login; any other value leads to logout and a
			// failure broadcast carrying the message and its id.
			if (loginState == 0)
			{
				mCredentialData = credentialData;
				mCredentialData.save(getContext());

				// store last user action right after login
				setLastUserAction(System.currentTimeMillis());

				// isValid(true) recomputes and persists the state and may call invalidate if the
				// state was 7 before.
				if (isValid(true))
				{
					servicesStart();

					PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Subunternehmer erfolgreich angemeldet.").requireGps().handle();
				}

				sendBroadcast(ACTION_LOGIN_SUCCESS, extras);
			}
			else
			{
				logout(true);
				sendBroadcast(ACTION_LOGIN_FAILED, extras);
			}
		}
		else
		{
			// When success is false, the returned credential data is still adopted, but it is
			// saved only if the recomputed state is 7.
			mCredentialData = credentialData;
			if (isValid(true))
				mCredentialData.save(getContext());
		}

		mCredentialRequestRunning = false;
	}

	@Override
	public void onTimeout()
	{
		// Each tick recomputes the state; the timer is re-armed only while it stays 7, so the
		// periodic check stops after an invalidation.
		Logger.get().d(TAG, "onTimeout()");

		if (isValid(true))
			mTimer.start();
	}


	/**
	 * Fleet mode can always start services; subcontractor mode needs the cached state 7 and does
	 * not recompute it.
	 */
	public boolean servicesCanStart()
	{
		if (mFullLogging)
			Logger.get().d(TAG, "servicesCanStart()");

		if (isActive())
		{
			if (!isValid(false))
				return false;
		}

		return true;
	}

	public synchronized void servicesStart()
	{
		Logger.get().d(TAG, "servicesStart()");

		// Does nothing while services run or while servicesStop is still draining queues.
		if (mManagerState != MANAGER_STATE_INIT)
			return;

		CommunicationService.actionStartAsync(getContext());

		ServiceUtils.startService(getContext(), new Intent(getContext(), GlobalTouchService.class));

		CredentialsValidationService.setAlarm(getContext());

		// The tracking interval is passed to the graph event; servicesStop sends the same event
		// with 0.
		int interval = getLocationTrackInterval();
		Graph.instance().start(Void.class, "yf.graph.event.location.track.init", interval)
				.whenCompleteAsync(Logger.onFailedResult(TAG, "Interval tracking: start"));

		mTimer.start();

		// mTimer is started last, and the state moves to START, which servicesStop requires.
		mManagerState = MANAGER_STATE_START;
	}

	private synchronized void servicesStop()
	{
		Logger.get().d(TAG, "servicesStop()");

		if (mManagerState != MANAGER_STATE_START)
			return;

		// Set first, so that servicesStart calls arriving during the drain below are refused.
		mManagerState = MANAGER_STATE_STOP;

		mTimer.stop();

		getContext().stopService(new Intent(getContext(), GlobalTouchService.class));

		CredentialsValidationService.clearAlarm(getContext());

		Graph.instance().start(Void.class, "yf.graph.event.location.track.init", 0)
				.whenCompleteAsync(Logger.onFailedResult(TAG, "Interval tracking: stop"));

		// The IMEI is captured now, so the background task uses this value even if mCredentialData
		// is replaced by onTaskFinish meanwhile.
		String imei = mCredentialData.IMEI;

		ChainableFuture.runAsync(() ->
		{
			waitForEmptyQueues(imei);

			try
			{
				CommunicationService.actionStopAsync(getContext()).get();
			}
			catch (Throwable e)
			{
			}

			// Back to INIT only after the queues are drained and communication has stopped;
			// switchEnvironment polls for this change.
			mManagerState = MANAGER_STATE_INIT;
		});
	}


	public boolean isTimedOut(boolean updateLastAction)
	{
		Logger.get().d(TAG, "isTimedOut()");

		boolean timeOut = false;

		if (isActive())
		{
			long now = System.currentTimeMillis();
			// Example: timeout 360 gives 21,600,000 ms, so a last action at time t counts as timed
			// out from t plus 21,600,001 ms; a last action of 0 is timed out at once.
			boolean check = now > (mLastUserAction + (mLoginTimeout * 60000L));

			// 6: login timed out, 0: no state
			boolean valid = ((mManagerState == MANAGER_STATE_INIT || mManagerState == MANAGER_STATE_START) && (mState != 6 && mState != 0));
			if (valid && !check && updateLastAction)
				setLastUserAction(now);
			timeOut = check;
		}

		return timeOut;
	}

	public boolean isActive()
	{
		if (mFullLogging)
			Logger.get().d(TAG, "isActive()");

		return (mMode == MODE_SUBCONTRACTOR);
	}


	public boolean isValid(boolean checkState)
	{
		if (mFullLogging)
			Logger.get().d(TAG, "isValid()");

		// 7: login ok
		return (!checkState) ? (mState == 7) : checkState();
	}


	/**
	 * Returns 1 outside subcontractor mode; inside it, the credential state is used, with 7
	 * downgraded to 6 when the inactivity timeout has passed.
	 */
	private int state()
	{
		int state = 0;

		if (isActive())
		{
			state = mCredentialData.state(false);
			// check also for timeout
			if (state == 7 && isTimedOut(false))
				state = 6;
		}
		else
		{
			state = 1;
		}

		return state;
	}


	/**
	 * Only a change away from 7 triggers invalidate; a change from 0 is logged as unexpected and
	 * other changes are only persisted; the result uses the fresh state.
	 */
	private boolean checkState()
	{
		if (mFullLogging)
			Logger.get().d(TAG, "checkState()");

		int state = state();

		if (mState != state)
		{
			if (mState == 0)
				Logger.get().a(TAG, "checkState() - former state not known");
			else if (mState == 7)
				invalidate(state);

			Logger.get().d(TAG, "checkState() state changed from " + mState + " to " + state);
			mState = setState(state);
		}

		return (state == 7);
	}


	private void invalidate(int state)
	{
		Logger.get().d(TAG, "invalidate() state: " + state);

		// Both branches below clear the credentials and stop services; the message, notification
		// and broadcast follow for every invalidated state.
		if (isActive())
		{
			// Queues an info message with the state number, formatted with the app's portal
			// message locale.
			PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), String.format(YellowFleetApp.PortalMassageLocale, "Subunternehmer wurde abgemeldet (%d)", state)).handle();

			if (state == 6) {
                timeout();
            } else {
                logout(false);
            }

			// The notification is shown only if none with this id is already present, so repeated
			// invalidations do not stack notifications.
			if (NotificationManager.get().getNotification(R.string.subcontractor_logon) == null)
			{
				NotificationManager.showNotification
						(
								R.string.subcontractor_logon,
								getContext().getString(getStateMessage(state)),
								YellowFleetApp.getAppContext().getString(R.string.subcontractor_logon),
								null, 0, null, null, null,
								Integer.valueOf(1)
						);
			}

			mMsgState = state;
			sendBroadcast(ACTION_LOGIN_NEEDED, null);
		}
		else
		{
			Logger.get().w(TAG, "invalidate() called, but already in fleet mode");
		}
	}


	private void waitForEmptyQueues(String imei)
	{
		// Polls at most 40 times with 250 ms sleeps, about 10 seconds; a null IMEI skips waiting,
		// and an interrupt is logged while the countdown goes on.
		int loops = 40;
		while (loops > 0 && imei != null && !areQueuesEmpty(imei))
		{
			try
			{
				Thread.sleep(250);
			}
			catch (InterruptedException e)
			{
				Logger.get().e(TAG, "sleepShort()", e);
			}

			loops--;
		}
	}


	public static boolean areQueuesEmpty(String imei)
	{
		Logger.get().d(TAG, "areQueuesEmpty()");

		String[] tableNames = new String[] {"customdialogqueue", "pnatoyfqueue"};
		// Builds a selection of rows whose status lies strictly between the error and complete
		// database values for this IMEI; one such row in either table makes the method return
		// false.
		String sel = String.format("%s < %s AND %s < %s AND %s = ?", MSG_STATE.STATUS_ERROR.toDB(), "status", "status", MSG_STATE.STATUS_COMPLETE.toDB(), "imei");
		String[] selArgs = new String[] {imei};

		SQLiteDatabase db = DatabaseHelper.getInstance(YellowFleetApp.getAppContext()).getReadableDatabase();
		long count = 0;
		for (String table : tableNames)
		{
			count += DatabaseUtils.queryNumEntries(db, table, sel, selArgs);
		}

		return (count == 0);
	}


	/**
	 * One-shot: the pending message is returned once and then cleared, and an empty string means
	 * nothing is pending.
	 */
	public String getStateMessage()
	{
		String msg = "";

		if (mMsgState != MANAGER_STATE_NONE)
		{
			msg = getContext().getString(getStateMessage(mMsgState));
			mMsgState = MANAGER_STATE_NONE;
		}

		return msg;
	}

	private int getStateMessage(int state)
	{
		int messageId;

		// States 2 and 8 share a message; any unmapped state, including 0, gets the unknown-state
		// text.
		switch (state)
		{
			case 7:
				messageId = R.string.subcontractor_login_ok;
				break;
			case 2:
			case 8:
				messageId = R.string.subcontractor_login_wrong;
				break;
			case 6:
				messageId = R.string.subcontractor_login_timeout;
				break;
			case 3:
				messageId = R.string.subcontractor_license_not_started;
				break;
			case 4:
				messageId = R.string.subcontractor_license_not_valid_anymore;
				break;
			case 5:
				messageId = R.string.subcontractor_license_exceeded;
				break;
			case 1:
				messageId = R.string.subcontractor_inactive;
				break;
			default:
				messageId = R.string.subcontractor_unknown_state;
				break;
		}

		return messageId;
	}


	/**
	 * In subcontractor mode this recomputes the state and asks for a login whenever it is not 7;
	 * fleet mode never asks.
	 */
	public boolean showLogin()
	{
		if (mFullLogging)
			Logger.get().d(TAG, "showLogin()");

		if (isActive())
		{
			return (!isValid(true));
		}

		return false;
	}

	/**
	 * Values come from the current credential data, so they change after a login and after
	 * timeout() clears the data.
	 */
	public String getImei()
	{
		return mCredentialData.IMEI;
	}

	public String getCryptedImei()
	{
		return mCredentialData.CryptedIMEI;
	}

	public String getUsername()
	{
		return mCredentialData.Username;
	}


	private void switchEnvironment(int mode)
	{
		Logger.get().d(TAG, "switchEnvironment()");

		if (mMode == mode && mode == MODE_UNKNOWN)
		{
			Logger.get().d(TAG, "switchEnvironment() - mode not changed");
			return;
		}

		// True here means subcontractor mode is being left, since mMode still holds the old mode
		// when setMode calls this.
		if (isActive())
		{
			// entering outer fleet mode

			String imei = getImei();

			ChainableFuture.runAsync(() ->
			{
				// send log off message
				if (isValid(false))
				{
					PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Der Subunternehmer-Modus wurde verlassen.").handle();
				}

				waitForEmptyQueues(imei);

				// erase subcontractors data
				logout(false);

				// Waits until the background part of servicesStop has put the manager back to INIT
				// before data is wiped.
				while (mManagerState == MANAGER_STATE_STOP)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (InterruptedException e)
					{
						Logger.get().e(TAG, "sleepShort()", e);
					}
				}

				cleanupData(true);

				// restore former config tables
				try
				{
					DatabaseTools.restoreAllConfigTables();
				}
				catch (Exception e)
				{
					Logger.get().e(TAG, "switchEnvironment()", e);
				}

				// Fleet settings are restored after the config tables, and the app is then
				// restarted so every component reloads them.
				restoreFleetSettings();

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				AppUtils.restart();
			});
		}
		else
		{
			/* entering subcontractor mode */

			String imei = DeviceIdentification.get().getImei();

			ChainableFuture.runAsync(() ->
			{
				// announce subcontractor mode
				PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Der Subunternehmer-Modus wurde aktiviert.").handle();

				waitForEmptyQueues(imei);

				// The fleet snapshot must be stored before the config tables are backed up and all
				// data is deleted.
				storeFleetSettings();

				try
				{
					// save all our config tables
					DatabaseTools.backupAllConfigTables();

					// erase ours data
					DatabaseTools.deleteAll(getContext());
					MessageRegistrar.get().resetModules(true, true, true);
					// set state manager to temporary subcontractor mode
					StateManager.get().setMode(11);
				}
				catch (Exception e)
				{
					Logger.get().e(TAG, "switchEnvironment()", e);
				}

				// check connection
				ConfigurationManager.Connection conn = ConfigurationManager.Connection.getConnection();
				// Subcontractor mode requires a TCP/IP connection, so any other connection type is
				// overwritten and saved.
				if (conn.ConnectionType != ConfigurationManager.Connection.Type.TCPIP)
				{
					conn.ConnectionType = ConfigurationManager.Connection.Type.TCPIP;
					ConfigurationManager.Connection.setConnection(conn);
				}

				// stop communication service
				try
				{
					CommunicationService.actionStopAsync(getContext()).get();
				}
				catch (Throwable e)
				{
				}

				Driver.get().clearDriver(Driver.Controlling.LOCAL);

				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				AppUtils.restart();
			});
		}
	}
	
	
	/**
	 * With cleanupCredentials set, stored credentials are wiped as well; leaving subcontractor
	 * mode passes true.
	 */
	public void cleanupData(boolean cleanupCredentials)
	{
		Logger.get().d(TAG, "cleanupData()");

		// delete all our data
		DatabaseTools.deleteAll(getContext());
		MessageRegistrar.get().resetModules(true, true, true);
		// wipe stored credentials
		if (cleanupCredentials)
			mCredentialData.wipe(getContext());
		// erase driver
		Driver.get().clearDriver(Driver.Controlling.LOCAL);
	}


	/**
	 * Persists and caches the value together, because isTimedOut reads only the cached field.
	 */
	private void setLastUserAction(long timestamp)
	{
		mPreferences.edit()
				.putLong(KEY_LAST_USER_INTERACTION, timestamp)
				.apply();
		mLastUserAction = timestamp;
	}

	private long getLastUserAction()
	{
		return mPreferences.getLong(KEY_LAST_USER_INTERACTION, 0L);
	}


	private boolean getFullLogging()
	{
		return mPreferences.getBoolean(KEY_ENABLE_FULL_LOGGING, false);
	}

	/**
	 * Full logging turns on the debug lines in the frequently called checks such as isActive,
	 * isValid and showLogin.
	 */
	private void setFullLogging(boolean fullLogging)
	{
		mPreferences.edit()
				.putBoolean(KEY_ENABLE_FULL_LOGGING, fullLogging)
				.apply();
		mFullLogging = fullLogging;
	}
}
