/*
 * Manages subcontractor logon sessions and switches the app between fleet and subcontractor
 * operation. Two process-wide sessions are kept under one lock: an online one, whose future is
 * replaced by each performLogin call, and a current one built from the stored registration.
 * getActiveSession prefers the online session. startUpOperationMode reads the resulting
 * SCRegistration and moves configuration, module rights, state settings and the device IMEI
 * between modes. It then persists the mode and clears both sessions, so the next access rebuilds
 * them from storage. stopCurrentOperationMode and hasOutgoingMessages cover logout: they check
 * pending queue rows, reset credentials and relaunch the home screen.
 */
package de.belmeza.yellowfleetapp.subcontractor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.InternetConnectionFailException;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.ConfigParser;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.preferences.PreferenceParser;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.exceptions.ConfigurationException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.ui.HomeActivity;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class SCSession {
    static final String TAG = "SubContractor-Logon";

    /**
     * Guards gRegistration and gCurrent; every read and write of those two fields in this class
     * happens inside a block synchronized on it.
     */
    private static final Object gLock = new Object();
    /**
     * Online session created by online(); it is null until then and again after resetAll.
     */
    private static SCSession gRegistration;
    /**
     * Session built from the stored registration by current(); it is rebuilt lazily after
     * resetAll.
     */
    private static SCSession gCurrent;

    /**
     * Holds the future of the latest registration; it is swapped atomically so that a new login
     * can replace the previous one and cancel it.
     */
    private final AtomicReference<ChainableFuture<SCRegistration>> mCompletion;

    public static final String KEY_SUBCONTRACTOR_MODE = "cfg_subcontractor_mode";
    public static final String KEY_LOGIN_TIMEOUT = "cfg_subcontractor_timeout";

    private static final String KEY_FLEET_CONNECTION_TYPE = "cfg_subcontractor_fleet_connection_type";
    private static final String KEY_FLEET_MODULE_RIGHTS = "cfg_subcontractor_fleet_module_rights";
    private static final String KEY_FLEET_STATE_ITEMS = "cfg_subcontractor_fleet_state_rights";
    private static final String KEY_FLEET_STATE_MODE = "cfg_subcontractor_fleet_state_mode";

    /**
     * The online session starts with a failed future, so registration() throws until performLogin
     * installs a real request.
     */
    private SCSession() {
        mCompletion = new AtomicReference<>(ChainableFuture.failedFuture(new IllegalStateException("perform first an online registration!")));
    }

    /**
     * The stored registration is loaded at once, so this session counts as succeeded from the
     * moment it is created.
     */
    private SCSession(Context context) {
        mCompletion = new AtomicReference<>(ChainableFuture.completedFuture(new SCRegistration(context)));
    }

    /**
     * Lazily creates the single online session; repeated calls return the same instance until
     * resetAll.
     */
    public static SCSession online() {
        synchronized (gLock) {
            return gRegistration != null ? gRegistration : (gRegistration = new SCSession());
        }
    }

    /**
     * Starts an unauthenticated POST to the subcontractor auth command and installs its future;
     * the response is turned into an SCRegistration asynchronously. The method returns before the
     * request finishes, so callers poll isSucceeded or isFailed, or use waitCompletion.
     */
    public void performLogin(Context context, SCLogonData logonData) {
        final SCLogonData credentials = current(context).registration().credentials();
        // The previous credentials come from the stored registration through current(context).
        // Example: same company and same user give changed false, so the request carries no embed
        // parameters and SCRegistration receives false.
        final boolean changed = credentials.company() != logonData.company()
                || !credentials.user().equals(logonData.user());

        Logger.get().d(TAG, "performLogin(" + logonData.company() + " - " + logonData.user() + ") vs. "
                + credentials.company()
                + " - " + credentials.user());

        // A null context falls back to the global application context for the request queue, while
        // SCRegistration still receives the context as passed.
        Context app = context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext();

        // getAndSet installs the new future before the old one is handled, so the reference is
        // never left without a future.
        ChainableFuture<SCRegistration> old = mCompletion.getAndSet(ApiProcessor.request(ApiUtils.makeRequest(rq -> {
                rq.setUrlPath(FleetCommands.Cmd.SUBCONTRACTOR_AUTH)
                        .setMethod(ApiRequest.Method.POST)
                        .setContent(logonData.getDataForAPI());
                if (changed)
                    rq.setUrlParameters("embed[]=preferences", "embed[]=configuration");
        })
                .excludeStatistic()
                .noAuthentication()
                .hostAsync()).enqueue(app)
                .thenApplyAsync(response -> new SCRegistration(context, logonData, response, changed)));

        // Cancelling the replaced future keeps a late response to an earlier login from becoming
        // this session's result.
        old.cancel(true);
    }

    /**
     * True once online() has been called and resetAll has not cleared it since.
     */
    public static boolean isOnlineSessionActive() {
        synchronized (gLock) {
            return gRegistration != null;
        }
    }

    public static SCSession current(Context context) {
        synchronized (gLock) {
            return gCurrent != null ? gCurrent : (gCurrent = new SCSession(context));
        }
    }

    /**
     * Prefers the online session over the current one; throws NullPointerException if neither
     * exists.
     */
    private static SCSession getActiveSession() {
        synchronized (gLock) {
            return Objects.requireNonNull(gRegistration != null ? gRegistration : gCurrent);
        }
    }

    /**
     * Clearing both references makes the next online() or current() call build fresh sessions;
     * instances already held by callers keep their futures.
     */
    public static void resetAll() {
        synchronized (gLock) {
            gRegistration = gCurrent = null;
        }
    }

    /**
     * Any state of the stored registration other than IDLE counts as active.
     */
    public static boolean isActive(Context context) {
        return current(context).registration().state(context) != SCRegistration.State.IDLE;
    }

    /**
     * A future that is still running is neither succeeded nor failed, so both methods return false
     * while a login is in progress.
     */
    public boolean isSucceeded() {
        return mCompletion.get().isDone()
            && !mCompletion.get().isCancelled()
            && !mCompletion.get().isCompletedExceptionally();
    }

    public boolean isFailed() {
        return  mCompletion.get().isCompletedExceptionally()
            ||  mCompletion.get().isCancelled();
    }

    /**
     * Snapshots the current future and returns a new future that does a blocking get on that
     * snapshot; a later performLogin does not change which future is awaited.
     */
    public ChainableFuture<SCRegistration> waitCompletion() {
        ChainableFuture<SCRegistration> future = mCompletion.get();
        Objects.requireNonNull(future);
        return ChainableFuture.produceAsync(future::get);
    }

    /**
     * Failure is checked before completion, so a failed login reports failed rather than still
     * running; only a finished, successful future reaches get, which then returns without
     * blocking.
     */
    public SCRegistration registration() {
        if (mCompletion.get().isCancelled() || mCompletion.get().isCompletedExceptionally())
            throw new IllegalStateException("Registration failed");
        if (!mCompletion.get().isDone())
            throw new IllegalStateException("Registration is still running");

        try {
            return mCompletion.get().get();
        }
        catch (Throwable ignore) {}

        // Reached only if get throws despite the checks above.
        throw new IllegalStateException("It should never happen");
    }

    /**
     * Applies the current operation mode. It moves settings across when the mode differs from the
     * last applied one and applies the server configuration of a fresh subcontractor login.
     * onStart runs after the mode is saved and before communication restarts. Throws if no session
     * exists in subcontractor mode, or on an IMEI change without configuration.
     */
    public static void startUpOperationMode(Context context, BiConsumer<Context, SCRegistration.Mode> onStart) throws Throwable {
        final Context app = context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext();

        // In subcontractor mode registration() throws if that login failed or is still running; in
        // fleet mode registration stays null.
        SCRegistration.Mode mode = SCRegistration.Mode.current(app);
        SCRegistration registration = mode == SCRegistration.Mode.SUBCONTRACTOR
                                        ? SCSession.getActiveSession().registration()
                                        : null;
        SCRegistration last_registration = null;

        // The previous subcontractor registration is rebuilt from storage, only for the IMEI
        // comparisons below.
        SCRegistration.Mode last = SCRegistration.Mode.getLast(app);
        if (last == SCRegistration.Mode.SUBCONTRACTOR)
            last_registration = new SCRegistration(app);

        // Settings are moved only on a real change of mode; when the last mode is UNKNOWN nothing
        // is backed up or restored.
        if (last != SCRegistration.Mode.UNKNOWN && last != mode) {
            try {
                // stop tunnel before changing config
                CommunicationService.actionStopAsync(app).get();
            }
            catch (Throwable ignore) {}

            if (mode == SCRegistration.Mode.SUBCONTRACTOR)
                fromFleetToSC(app);
            else fromSCToFleet(app);
        }

        if (registration != null) {
            // A non-null config triggers a full reconfiguration; without one, only the IMEI is
            // checked.
            JSONObject config = registration.config();

            if (config != null) {
                Logger.get().d(TAG, "Subcontractor whole change");

                try {
                    // stop tunnel before changing config
                    CommunicationService.actionStopAsync(app).get();
                } catch (Throwable ignore) {
                }

                // Local data is wiped only when the new registration carries a different IMEI from
                // the previous subcontractor registration.
                if (last_registration != null && !registration.getImei().equals(last_registration.getImei()))
                    cleanupData(app);

                // update preferences
                PreferenceParser.parse(config, true);

                // ConfigParser runs while the alternate IMEI setter is open; try-with-resources
                // closes it even if parsing throws.
                try (TourStorage.AlternateImeiSetter ignored = new TourStorage.AlternateImeiSetter(registration.getImei())) {
                    // update config parameters
                    ConfigParser.process(config);
                }

                long moduleRights = ModuleManager.get().getRights();

                // Module rights of 0 or 1 are raised to 5; any other value set by the
                // configuration is kept.
                if (moduleRights == 0L
                        || moduleRights == 1L)
                    ModuleManager.get().setRights(5L);

                StateManager.get().setMode(11);
            }
            else if (last_registration != null && !registration.getImei().equals(last_registration.getImei()))
                throw new ConfigurationException("IMEI change not allowed");
        }

        // save current registration object
        SCRegistration.save(app, registration);

        // save new operation mode
        mode.setLast(app);
        // Sessions are cleared after saving, so later current() calls load the registration that
        // was just saved.
        SCSession.resetAll();

        // In fleet mode registration is null, so the save above stored null and the notification
        // and validation at the end are skipped.
        if (mode == SCRegistration.Mode.FLEET) {
            // restore IMEI in case of previous change (the subcontractor mode sets the registration's)
            try {
                // The IMEI is reset unless it is valid and the previous mode was not
                // subcontractor; failures are ignored.
                if (!DeviceIdentification.get().isImeiValid() || last == SCRegistration.Mode.SUBCONTRACTOR)
                    DeviceIdentification.get().setImei(app);
            }
            catch (Exception ignore) {}
        }
        else {
            // the IMEI of the subcontractor registration
            DeviceIdentification.get().setImei(app);
            // apply the location track interval of the subcontractor registration
            int track_interval = SCRegistration.getLocationTrackInterval(app);
            // Blocks until the graph event that applies the tracking interval has run.
            Graph.instance().start(Void.class, "yf.graph.event.location.track.init", track_interval).get();
        }

        // try to re-start online communication in newly configured mode
        onStart.consume(app, mode);
        // Started without waiting, unlike the blocking stop calls earlier.
        CommunicationService.actionStartAsync(app);

        if (registration != null) {
            // Only after a subcontractor login: queues an info message that requires GPS and
            // starts the periodic validator.
            PNAProcessor.number(18)
                            .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Subunternehmer erfolgreich angemeldet.")
                            .requireGps()
                            .handle();

            // start validation if required
            SCValidation.start(app, registration);
        }
    }

    /**
     * Wipes the database, resets the message registrar modules and clears the locally controlled
     * driver; used on mode changes and on an IMEI change.
     */
    private static void cleanupData(Context context) {
        DatabaseTools.deleteAll(context);
        MessageRegistrar.get().resetModules(true, true, true);
        Driver.get().clearDriver(Driver.Controlling.LOCAL);
    }

    /**
     * Fleet settings and config tables are saved before cleanupData wipes data, so fromSCToFleet
     * can restore them later.
     */
    private static void fromFleetToSC(Context context) throws Exception {
        // save current fleet settings (module rights, state profile, connection settings)
        storeFleetSettings(context);

        // backup all config tables
        DatabaseTools.backupAllConfigTables();

        // clean-up data and driver information
        cleanupData(context);

        // if the connection type is not 'TCPIP' set to 'TCPIP'
        ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();
        // The previous type was already stored by storeFleetSettings, and restoreFleetSettings
        // writes it back to the connection preference.
        if (connection.ConnectionType != ConfigurationManager.Connection.Type.TCPIP) {
            connection.ConnectionType = ConfigurationManager.Connection.Type.TCPIP;
            ConfigurationManager.Connection.setConnection(connection);
        }
    }

    /**
     * Cleanup comes first, so the wipe does not undo the restored config tables.
     */
    private static void fromSCToFleet(Context context) throws Exception {
        // cleanup all data for fleet mode
        cleanupData(context);

        // restore all config tables
        DatabaseTools.restoreAllConfigTables();

        // restore fleet settings such as module-rights, state-rights and connections settings
        restoreFleetSettings(context);
    }

    /**
     * Reads the connection type from the general connection preference, defaulting to TCPIP. It
     * writes that type to the fleet backup keys together with the current module rights, state
     * items and state mode.
     */
    private static void storeFleetSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        ConfigurationManager.Connection.Type connection_type = ConfigurationManager.Connection.Type.fromId(
                preferences.getInt("cfg_connection_connection_type", ConfigurationManager.Connection.Type.TCPIP.id()));

        long module_rights = ModuleManager.get().getRights();
        String state_items = StateManager.get().getItems();
        int state_mode = StateManager.get().getMode();

        preferences.edit()
                    .putInt(KEY_FLEET_CONNECTION_TYPE, connection_type.id())
                    .putLong(KEY_FLEET_MODULE_RIGHTS, module_rights)
                    .putString(KEY_FLEET_STATE_ITEMS, state_items)
                    .putInt(KEY_FLEET_STATE_MODE, state_mode)
                    .apply();
    }

    /**
     * Missing backup keys fall back to TCPIP, ModuleManager.RIGHTS_DEFAULT,
     * StateManager.ITEMS_DEFAULT and state mode 10. The connection type is only written to the
     * preference, not passed to ConfigurationManager.Connection.setConnection.
     */
    private static void restoreFleetSettings(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        ConfigurationManager.Connection.Type connection_type = ConfigurationManager.Connection.Type.fromId(
                preferences.getInt(KEY_FLEET_CONNECTION_TYPE, ConfigurationManager.Connection.Type.TCPIP.id()));

        long module_rights = preferences.getLong(KEY_FLEET_MODULE_RIGHTS, ModuleManager.RIGHTS_DEFAULT);
        String state_items = preferences.getString(KEY_FLEET_STATE_ITEMS, StateManager.ITEMS_DEFAULT);
        int state_mode = preferences.getInt(KEY_FLEET_STATE_MODE, 10);

        preferences.edit().putInt(
                "cfg_connection_connection_type", connection_type.id())
                .apply();

        ModuleManager.get().setRights(module_rights);
        StateManager.get().setItems(state_items);
        StateManager.get().setMode(state_mode);
    }

    /**
     * Counts the queue rows of the current IMEI whose status lies strictly between error and
     * complete. It returns true if there are any, and throws InternetConnectionFailException if
     * there are some but no mobile internet. In subcontractor mode with nothing pending it also
     * sends the logout info message.
     */
    public static boolean hasOutgoingMessages(Context context) throws InternetConnectionFailException {
        if (!DeviceIdentification.get().isImeiValid())
            throw new SecurityException("IMEI is invalid or missing");

        final Context app = context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext();

        Logger.get().d(TAG, "hasOutgoingMessages()");

        String[] tables = {
                "customdialogqueue",
                "pnatoyfqueue"
        };

        // The IMEI is bound as a query argument; only the status bounds are concatenated from
        // MSG_STATE.
        String where = "status > " + MSG_STATE.STATUS_ERROR.toDB()
                + " AND status < " + MSG_STATE.STATUS_COMPLETE.toDB()
                + " AND imei = ?";
        String imei = DeviceIdentification.get().getImei();

        SQLiteDatabase db = DatabaseHelper.getInstance(app).getReadableDatabase();

        long all = 0L;

        // Example: 2 pending rows in customdialogqueue and 1 in pnatoyfqueue give all = 3, so the
        // method returns true or, without mobile internet, throws.
        for (String table : tables) {
            long incomplete = DatabaseUtils.queryNumEntries(db, table, where, new String[] { imei });
            if (incomplete > 0)
                Logger.get().w(TAG, "hasOutgoingMessages(): incomplete " + incomplete + " in " + table);
            all += incomplete;
        }

        // check if user has logout but DB is clean
        if (SCRegistration.Mode.current(context) == SCRegistration.Mode.SUBCONTRACTOR
                && all == 0L) {
            PNAProcessor.number(18)
                    .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Subunternehmer abgemeldet.")
                    .handle();
        }

        if (all > 0L && !DeviceUtils.hasMobileInternet(app))
            throw new InternetConnectionFailException();

        return  all > 0L;
    }

    /**
     * stops the current operation mode, resets credentials and session data, and relaunches the home screen
     * @param context which calls for controlled stop
     * @param setUnknown if true set operation mode to UNKNOWN
     * @param withAPICall if true (or setUnknown) stop location tracking and data connection before the reset
     * @throws Exception on problems during shut-down data connection
     */
    public static void stopCurrentOperationMode(Context context, boolean setUnknown, boolean withAPICall) throws Exception {
        final Context app = context == null ? YellowFleetApp.getAppContext() : context.getApplicationContext();

        if (withAPICall || setUnknown) {
            // Passes interval 0 to the same tracking event startUpOperationMode uses; both calls
            // block until they complete.
            Graph.instance().start(Void.class, "yf.graph.event.location.track.init", 0).get();
            CommunicationService.actionStopAsync(app).get();
        }
        if (setUnknown)
            SCRegistration.Mode.UNKNOWN.set(app);

        // reset stored credentials
        SCRegistration.resetCredentials(app, withAPICall || setUnknown);

        // clear all internal data
        SCSession.resetAll();

        // restart self
        Context launch_context = app;
        // Runs on the UI thread and waits until startActivity has been called. NEW_TASK is
        // required to start an activity from an application context, and together with CLEAR_TASK
        // it clears the existing task before HomeActivity starts.
        ChainableFuture.runAsyncUI(() -> {
            Logger.get().w(TAG, "stopSubcontractor(): try to self launch");
            Intent intent = Intent.makeMainActivity(new ComponentName(launch_context, HomeActivity.class));
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launch_context.startActivity(intent);
        }).get();
    }

    /**
     * Snapshot of the operation mode and the fleet backup keys, taken at construction with the
     * same defaults as restoreFleetSettings.
     */
    public static class Settings {
        private final SCRegistration.Mode mode;
        
        private final int FleetConnectionType;
        private final long FleetModuleRights;
        private final String FleetStateItems;
        private final int FleetStateMode;
        
        public Settings(Context context) {
            this.mode = SCRegistration.Mode.current(context);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            FleetConnectionType = preferences.getInt(KEY_FLEET_CONNECTION_TYPE,
                    ConfigurationManager.Connection.Type.TCPIP.id());
            FleetModuleRights = preferences.getLong(KEY_FLEET_MODULE_RIGHTS,
                    ModuleManager.RIGHTS_DEFAULT);
            FleetStateItems = preferences.getString(KEY_FLEET_STATE_ITEMS,
                    StateManager.ITEMS_DEFAULT);
            FleetStateMode = preferences.getInt(KEY_FLEET_STATE_MODE,
                    10);
        }

        /**
         * Writes the snapshot back to the backup keys unless the mode was UNKNOWN when it was
         * captured; ModuleManager and StateManager are not touched here.
         */
        public void restore(Context context) {
            if (mode != SCRegistration.Mode.UNKNOWN) {
                PreferenceManager.getDefaultSharedPreferences(context)
                                    .edit()
                                    .putInt(KEY_FLEET_CONNECTION_TYPE, FleetConnectionType)
                                    .putLong(KEY_FLEET_MODULE_RIGHTS, FleetModuleRights)
                                    .putString(KEY_FLEET_STATE_ITEMS, FleetStateItems)
                                    .putInt(KEY_FLEET_STATE_MODE, FleetStateMode)
                                    .apply();
            }
        }
    }
}
