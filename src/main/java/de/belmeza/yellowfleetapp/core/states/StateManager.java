/*
 * Drives a configurable dashboard of state tiles. A comma-separated list of tile names, kept in
 * preferences, becomes pages of eight StateItem instances, and those tiles are kept supplied with
 * data. While started and enabled, requestStates runs on a background thread: it fills device and
 * static tiles locally and sends vehicle and driver tiles through request, which checks the mode,
 * firm properties and the per-URL StateRequestData cache before fetching from the fleet API. Every
 * result, fetched here or handed in through the public response methods, is stored in that cache,
 * pushed to all tiles sharing the URL and announced by a local broadcast. Two timers keep polling,
 * and each run re-arms them only while running.
 */
package de.belmeza.yellowfleetapp.core.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.event.DepartureManager;
import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.core.states.items.StateBackButtonItem;
import de.belmeza.yellowfleetapp.core.states.items.StateBlockRemainingTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateD8TitleItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDoubleWeekRemainingTime;
import de.belmeza.yellowfleetapp.core.states.items.StateDoubleWeekSteerTime;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorCurrentDayItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorCurrentMonthItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorCurrentWeek;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorLast7Item;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorLastWeekItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorPreLast7Item;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorPreLastWeekItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviorTitleItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverBehaviourItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverItem;
import de.belmeza.yellowfleetapp.core.states.items.StateDriverLeague;
import de.belmeza.yellowfleetapp.core.states.items.StateEmptyItem;
import de.belmeza.yellowfleetapp.core.states.items.StateInboxButtonItem;
import de.belmeza.yellowfleetapp.core.states.items.StateItem;
import de.belmeza.yellowfleetapp.core.states.items.StateNextBreakDurationItem;
import de.belmeza.yellowfleetapp.core.states.items.StateOutlineTitleItem;
import de.belmeza.yellowfleetapp.core.states.items.StateRemainingBreakDurationItem;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftDayAbsTime;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftDayLatestEndTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftDayRemainingTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftDayStandbyTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftDayStartTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftDaySteerTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftDayWorkTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateShiftTitleItem;
import de.belmeza.yellowfleetapp.core.states.items.StateSingleWeekCutIdles;
import de.belmeza.yellowfleetapp.core.states.items.StateSingleWeekExtendSteer;
import de.belmeza.yellowfleetapp.core.states.items.StateSingleWeekRemainingTime;
import de.belmeza.yellowfleetapp.core.states.items.StateSingleWeekSteerTime;
import de.belmeza.yellowfleetapp.core.states.items.StateSingleWeekTitle;
import de.belmeza.yellowfleetapp.core.states.items.StateSingleWeekWorkTime;
import de.belmeza.yellowfleetapp.core.states.items.StateSteerNativeRemainingTime;
import de.belmeza.yellowfleetapp.core.states.items.StateTimeItem;
import de.belmeza.yellowfleetapp.core.states.items.StateTollDriverItem;
import de.belmeza.yellowfleetapp.core.states.items.StateTollTitleItem;
import de.belmeza.yellowfleetapp.core.states.items.StateTollVehicleItem;
import de.belmeza.yellowfleetapp.core.states.items.StateBelmeZaItem;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestRepository;
import de.belmeza.yellowfleetapp.core.utils.Timer;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Singleton whose init must have run before the other methods are used, because init creates the
 * item map, the request cache and the timers that everything else dereferences.
 */
public class StateManager extends Config
{
    public final static String TAG = "StateManager";

    public final static String TAG_ID = "id";

    /**
     * Broadcast per tile whose shown data changed; the tile id travels in the extras under TAG_ID.
     */
    public final static String ACTION_STATE_DATA_CHANGED  = "action_state_data_ changed";

    public final static String ACTION_STATE_ITEMS_CHANGED = "action_config_state_items_changed";
    public final static String ACTION_STATE_AVAILABLE     = "action_config_state_available";
    public final static String ACTION_STATE_NOT_AVAILABLE = "action_config_state_not_available";
    public final static String ACTION_STATE_MODE_CHANGED  = "action_config_state_mode_changed";

    /**
     * MODE_UNKNOWN only marks a missing preference and is replaced by MODE_DEFAULT in getMode;
     * only MODE_ENABLED lets resume start polling.
     */
    private final static int   MODE_UNKNOWN  = 0;
    private final static int   MODE_ENABLED  = 10;
    public final static int    MODE_DEFAULT  = 10;
    public final static int    MODE_DISABLED = 11;


    /**
     * Default tile list: six pages of exactly eight names each (48 entries), every page starting
     * with a title and all but the first having a back button in slot five. Unknown names are
     * turned into "empty" by build.
     */
    public final static String ITEMS_DEFAULT = TextUtils.join(",", new String[]
    {
            // Seite 1: Übersicht
            "title_outline",
            // Zeile 1
            "driver_time_left",
            "break_next",
            "shift_day_abs_time",
            // Zeile 2
            "empty",
            "behave_current_week",
            "toll_driver",
            "button_inbox",
            // Seite 2: D+8
            "title_d8",
            // Zeile 1
            "driver_time_acc",
            "break_duration",
            "driver_time_native_remain",
            // Zeile 2
            "button_back",
            "break_remaining",
            "single_week_work_time",
            "empty",
            // Seite 3: Maut
            "title_toll",
            // Zeile 1
            "toll_vehicle",
            "empty",
            "empty",
            // Zeile 2
            "button_back",
            "toll_driver",
            "empty",
            "empty",
            // Seite 4: Lenkzeiten
            "title_shift",
            // Zeile 1
            "shift_day_work_time",
            "empty",
            "single_week_work_time",
            // Zeile 2
            "button_back",
            "shift_day_standby_time",
            "shift_day_start",
            "shift_day_end_latest",
            // Seite 5: Driver Behaviour
            "title_rating",
            // Zeile 1
            "behave_current_day",
            "behave_current_week",
            "behave_current_month",
            // Zeile 2
            "button_back",
            "behave_last_7",
            "behave_last_week",
            "driver_league",
            // Seite 6: Wochenzeiten
            "single_week_times",
            // Zeile 1
            "single_week_steer_time",
            "double_week_steer_time",
            "single_week_cut_idles",
            // Zeile 2
            "button_back",
            "single_week_remaining_time",
            "double_week_remaining_time",
            "single_week_extend_steer",
    });

    /**
     * Read and connect timeout for every fleet API call, in seconds.
     */
    private final static int DEFAULT_CONNECTION_TIMEOUT = 20;
    private final static int DEFAULT_REQUEST_ERROR_MAX = 3;

    private final static boolean DEFAULT_STATE_DIALOG_ALLOWED = false;

    private final static String KEY_MODE                     = "cfg_states_mode";
    private final static String KEY_ITEMS                    = "cfg_states_items";
    private final static String KEY_STATE_DIALOG_ALLOWED     = "cfg_states_dialog_allowed";

    /**
     * Keys for the suspension spans that response applies after HTTP 401, 403 and 404 answers,
     * stored in milliseconds.
     */
    private final static String KEY_SUSPEND_TIME_401         = "cfg_states_suspend_time_401";
    private final static String KEY_SUSPEND_TIME_403         = "cfg_states_suspend_time_403";
    private final static String KEY_SUSPEND_TIME_404         = "cfg_states_suspend_time_404";
    /**
     * Keys for the API polling interval and for the default validity and discard windows used when
     * a tile reports no valid range of its own.
     */
    private final static String KEY_REQUEST_INTERVAL         = "cfg_states_request_interval";
    private final static String KEY_REQUEST_VALIDITY         = "cfg_states_request_validity";
    private final static String KEY_REQUEST_DISCARD          = "cfg_states_request_discard";
    private static final String KEY_REQUEST_ERROR_MAX        = "cfg_states_request_error_max";
    private static final String KEY_REQUEST_SUSPEND_TIMEOUT  = "cfg_states_request_suspend_timeout";
    private static final String KEY_REQUEST_PENDING_TIMEOUT  = "cfg_states_request_pending_timeout";

    /**
     * Defaults in milliseconds: 401 and 403 suspend a URL for an hour, 404 for a minute, polling
     * runs every 20 s, and data is fresh for 60 s and dropped after 190 s.
     */
    private static final long DEFAULT_SUSPEND_TIME_401       = TimeUnit.HOURS.toMillis(1);
    private static final long DEFAULT_SUSPEND_TIME_403       = TimeUnit.HOURS.toMillis(1);
    private static final long DEFAULT_SUSPEND_TIME_404       = TimeUnit.MINUTES.toMillis(1);
    private static final long DEFAULT_REQUEST_INTERVAL       = TimeUnit.SECONDS.toMillis(20);
    private static final long DEFAULT_REQUEST_VALIDITY       = TimeUnit.SECONDS.toMillis(60);
    private static final long DEFAULT_REQUEST_DISCARD        = TimeUnit.SECONDS.toMillis(190);
    private static final long DEFAULT_REQUEST_PENDING_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    private static final long DEFAULT_REQUEST_SUSPEND_TIMEOUT = TimeUnit.HOURS.toMillis(1);

    private static StateManager sInstance = null;
    /**
     * Cache of one StateRequestData per request URL; tiles sharing a URL share its result, and it
     * outlives pause and resume so resume can replay it.
     */
    private StateRequestRepository mStateRepo;

    /**
     * Immutable map from configured tile name to its single StateItem instance, so a name listed
     * several times (for example "empty" or "button_back") always yields the same object.
     */
    private Map<String, StateItem> mAvailableStates;

    /**
     * Driver keys found in the last driver-specific request round, or null when no driver was
     * logged in. Responses that arrive by message reuse them, so they are shared across threads.
     */
    private final AtomicReference<List<Driver.Storage>> mActiveDriverKeys = new AtomicReference<>(null);

    /**
     * Raw configured list as last built; mStates is its parsed, padded form with one name per tile
     * slot.
     */
    private String mStateItems;
    private String[] mStates;
    private int mStateMode;

    private de.belmeza.yellowfleetapp.core.utils.Timer mTimer;
    private de.belmeza.yellowfleetapp.core.utils.Timer mDeviceTimer;



    /**
     * Read by the background request runs to decide whether to re-arm the timers, hence volatile.
     */
    private volatile boolean mRunning;
    /**
     * Set by start and cleared by stop; setMode only resumes or pauses while this is set.
     */
    private boolean mStarted;

    // Driver change: request the driver related states again
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the driver-changed action triggers a refresh, limited to API tiles and with the
            // driver keys determined again.
            if ( (intent != null) && (intent.getAction() != null) && intent.getAction().equals("action_config_driver_changed"))
            {
                requestStates(StateItem.RequestType.API, true, "Driver Changed");
            }
        }
    };

    public static synchronized StateManager get()
    {
        // Lazily created under the class lock, so concurrent first calls still share one instance.
        if (sInstance == null) 
            sInstance = new StateManager();

        return sInstance;
    }

    public static void migrate(YellowFleetApp.UpgradeStatus upgrade, int versionCode)
    {
        // On upgrade from a version code below 4232 the stored tile list is dropped, so getItems
        // seeds ITEMS_DEFAULT again on its next call.
        if ((upgrade == YellowFleetApp.UpgradeStatus.UPGRADE) && (versionCode < 4232))
        {
            PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().remove(KEY_ITEMS).apply();
        }
    }

    public static String combineInfoMessage(Context context, StateItem si)
    {
        // The resource string is formatted with the tile's value, whether its result is valid, and
        // the result time; a reason line is appended only when the tile reports one.
        final StringBuilder info = new StringBuilder(context.getString(R.string.state_info_message, si.getValue(), si.isResultValid(), si.getResultTime()));

        if (si.lastReason() != null)
        {
            info.append('\n')
                    .append(context.getString(R.string.reason))
                    .append(": ")
                    .append(si.lastReason());
        }

        return info.toString();
    }

   @Override
   protected void init()
   {
        // The tile list is cleared first so nothing reads stale names before build has run at the
        // end of this method.
        mStates = new String[0];
        mStateMode  = getMode();
        mStateItems = getItems();

        // On a repeated init the cached results are dropped and polling is stopped; the item map,
        // repository and timers from the first init are kept.
        if (mInitialized)
        {
           mStateRepo.clear();
           stop();
        }
        else
        {
            // One instance per name. Names missing here are shown as "empty" by build, and
            // getState returns null for them.
            mAvailableStates = Map.ofEntries(

             // Fahrerdaten
             Map.entry("empty",                                    new  StateEmptyItem()),
             Map.entry("driver_time_left",                         new  StateShiftDayRemainingTimeItem()),
             Map.entry("driver_time_acc",                          new  StateShiftDaySteerTimeItem()),
             Map.entry("driver_time_native_remain",                new  StateSteerNativeRemainingTime()),
             Map.entry("break_next",                               new  StateBlockRemainingTimeItem()),
             Map.entry("break_duration",                           new  StateNextBreakDurationItem()),
             Map.entry("break_remaining",                          new  StateRemainingBreakDurationItem()),

             // Schicht
             Map.entry("shift_day_work_time",                      new  StateShiftDayWorkTimeItem()),
             Map.entry("shift_day_abs_time",                       new  StateShiftDayAbsTime()),
             Map.entry("shift_day_end_latest",                     new  StateShiftDayLatestEndTimeItem()),
             Map.entry("shift_day_start",                          new  StateShiftDayStartTimeItem()),
             Map.entry("shift_day_standby_time",                   new  StateShiftDayStandbyTimeItem()),

             Map.entry("single_week_work_time",                    new  StateSingleWeekWorkTime()),
             Map.entry("single_week_steer_time",                   new  StateSingleWeekSteerTime()),
             Map.entry("single_week_remaining_time",               new  StateSingleWeekRemainingTime()),
             Map.entry("single_week_cut_idles",                    new  StateSingleWeekCutIdles()),
             Map.entry("single_week_extend_steer",                 new  StateSingleWeekExtendSteer()),
             Map.entry("double_week_steer_time",                   new  StateDoubleWeekSteerTime()),
             Map.entry("double_week_remaining_time",               new  StateDoubleWeekRemainingTime()),

             // Fahrerverhalten
             Map.entry("behave_current_day",                       new  StateDriverBehaviorCurrentDayItem()),
             Map.entry("behave_last_7",                            new  StateDriverBehaviorLast7Item()),
             Map.entry("behave_pre_last_7",                        new  StateDriverBehaviorPreLast7Item()),
             Map.entry("behave_current_week",                      new  StateDriverBehaviorCurrentWeek()),
             Map.entry("behave_last_week",                         new  StateDriverBehaviorLastWeekItem()),
             Map.entry("behave_pre_last_week",                     new  StateDriverBehaviorPreLastWeekItem()),
             Map.entry("behave_current_month",                     new  StateDriverBehaviorCurrentMonthItem()),
             Map.entry("driver_league",                            new  StateDriverLeague()),

             // Toll
             Map.entry("toll_vehicle",                             new  StateTollVehicleItem()),
             Map.entry("toll_driver",                              new  StateTollDriverItem()),

             Map.entry("time",                                     new  StateTimeItem()),
             Map.entry("belmeza",                                new  StateBelmeZaItem()),


             Map.entry("title_outline",                            new  StateOutlineTitleItem()),
             Map.entry("title_d8",                                 new  StateD8TitleItem()),
             Map.entry("title_toll",                               new  StateTollTitleItem()),
             Map.entry("title_shift",                              new  StateShiftTitleItem()),
             Map.entry("single_week_times",                        new  StateSingleWeekTitle()),
             Map.entry("title_rating",                             new  StateDriverBehaviorTitleItem()),

             Map.entry("button_inbox",                             new  StateInboxButtonItem()),
             Map.entry("button_back",                              new  StateBackButtonItem()));

            mStateRepo = new StateRequestRepository();

            // The API timer refreshes only API tiles and the device timer only device tiles, both
            // without determining the driver again; the runs they start re-arm them.
            mTimer = new Timer(()          -> requestStates(StateItem.RequestType.API,      false, "Periodic Timer"), 0);
            mDeviceTimer = new Timer(()    -> requestStates(StateItem.RequestType.DEVICE,   false, "Device Timer"), 0);
        }

        // Always rebuilds from the preference just read, which also broadcasts
        // ACTION_STATE_ITEMS_CHANGED.
        build(mStateItems);
    }

    @Override
    public void reset(boolean full)
    {
        // Only a full reset removes mode and tile list; the next getMode and getItems then write
        // their defaults back.
        if (full)
        {
            mPreferences.edit().remove(KEY_MODE).remove(KEY_ITEMS).apply();
        }
    }

    public void setMode(int newMode)
    {
        // The value is stored even when unchanged; resume, pause and the broadcast happen only on
        // a real change.
        setPreferenceInt(KEY_MODE, newMode);

        if (mStateMode != newMode)
        {
            mStateMode = newMode;

            if (mStarted)
            {
                // Any mode other than enabled or disabled just updates the field and broadcasts,
                // without resuming or pausing.
                if ( (mStateMode == MODE_ENABLED) && !mRunning)
                    resume();
                else
                if ( (mStateMode == MODE_DISABLED) &&  mRunning)
                    pause();
            }

            onConfigChanged(ACTION_STATE_MODE_CHANGED);
        }
    }

    public int getMode()
    {
        int states = MODE_UNKNOWN;

        try
        {
            // A value stored under another type makes getInt throw; the entry is then removed and
            // the mode falls back to the default below.
            states = mPreferences.getInt(KEY_MODE, MODE_UNKNOWN);
        }
        catch (Exception ignored)
        {
            // Old config type, delete
            mPreferences.edit().remove(KEY_MODE).apply();
        }

        if (states == MODE_UNKNOWN)
        {
            states = MODE_DEFAULT;
            mPreferences.edit().putInt(KEY_MODE, states).apply();
        }

        // Old mode values < 10 are shifted into the current range
        if (states < MODE_ENABLED)
        {
            // Example: a stored 1 becomes 10 (enabled) and a stored 2 becomes 11 (disabled); the
            // shifted value is written back so this runs once.
            states += 9;
            mPreferences.edit().putInt(KEY_MODE, states).apply();
        }

        return states;
    }

    public void setItems(String items)
    {
        // Persisted before comparing; rebuilding only happens once init has set mStateItems and
        // the list really differs.
        mPreferences.edit().putString(KEY_ITEMS, items).apply();

        if ( (mStateItems != null) && !mStateItems.equals(items))
        {
            build(items);
        }
    }

    public String getItems()
    {
        String states = null;

        try
        {
            // As in getMode, a value of another stored type throws here, and the entry is removed
            // so the default is seeded below.
            states = mPreferences.getString(KEY_ITEMS, null);
        }
        catch (Exception ignored)
        {
            // Old config type Int, delete
            mPreferences.edit().remove(KEY_ITEMS).apply();
        }

        if (states == null)
        {
            // A missing list, including one just removed by migrate or reset, is replaced by
            // ITEMS_DEFAULT and stored.
            states = ITEMS_DEFAULT;

            mPreferences.edit().putString(KEY_ITEMS, states).apply();
        }

        return states;
    }

    public boolean isEnabled()
    {
        return (mStateMode == MODE_ENABLED);
    }

    private void build(String items)
    {
        // An empty string yields no tiles at all, so getStatePages returns 0 and getStates an
        // empty list.
        if (items.isEmpty())
        {
            mStates = new String[0];
        }
        else
        {
            final ArrayList<String> states = new ArrayList<>();

            // Each name is matched exactly against the item map; surrounding spaces make a name
            // unknown, and unknown names keep their slot as "empty" so the page layout does not
            // shift.
            for (String s : items.split(","))
            {
                if (!mAvailableStates.containsKey(s))
                {
                    states.add("empty");
                }
                else
                {
                    states.add(s);
                }
            }

            // Add dummys to fill the last page completely (8 states per page)
            while ( (states.size() % 8) > 0)
            {
                states.add("empty");
            }

            mStates = states.toArray(new String[0]);
        }

        mStateItems = items;
        onConfigChanged(ACTION_STATE_ITEMS_CHANGED);
    }

    public StateItem getState(String stateName)
    {
        // Returns null for names that are not in the item map.
        return mAvailableStates.get(stateName);
    }

    public  ArrayList<StateItem> getStates()
    {
        final ArrayList<StateItem> result = new ArrayList<>();

        // Builds a fresh list in slot order on every call, including padding and repeated names,
        // from the shared item instances.
        for (String state : mStates)
        {
            result.add(mAvailableStates.get(state));
        }

        return result;
    }

    public int getStatePages(int maxState)
    {
        // Integer division; since build pads to multiples of eight, a page size of 8 divides
        // evenly, e.g. 48 / 8 = 6.
        return mStates.length / maxState;
    }

    public int findPageOffset(int maxState, String stateName)
    {
        int i = 0;

        for (String state : mStates)
        {
            // Slots on the first page are skipped, so a name present only there gives -1. Example
            // with page size 8: the first match at slot 13 returns page 1.
            if ( state.equals(stateName) && (i >= maxState) )
                return (i / maxState);

            ++i;
        }

        return -1;
    }

    public boolean isAllowed(String stateName)
    {
        // Checks by substring on the raw configured string rather than on parsed names, so a part
        // of a configured name also matches.
        return mStateItems.contains(stateName);
    }

    public boolean exists(String stateName)
    {
        // Unlike isAllowed, compares whole names in the padded slot list.
        for (String state : mStates)
        {
            if (state.equals(stateName))
                return true;
        }

        return false;
    }

    public void sendDataChangeBroadcast(String id)
    {
        final Bundle bundle = new Bundle();
        // The id lets receivers refresh only the affected tile.
        bundle.putString(TAG_ID, id);

        sendBroadcast(ACTION_STATE_DATA_CHANGED, bundle);
    }

    public void start()
    {
        mStarted = true;
        // resume does nothing while the mode is not enabled; a later setMode to enabled then
        // resumes because mStarted is set.
        resume();
    }

    private void resume()
    {
        if (!mRunning && (mStateMode == MODE_ENABLED))
        {
            // Driver changes only trigger refreshes while running; pause unregisters this receiver
            // again.
            Driver.get().registerReceiver(mLocalReceiver, new IntentFilter("action_config_driver_changed"));

            // Alle vorhandenen Werte melden
            for (String key : mStateRepo.getKeys())
            {
                // Each stored result is passed with ok set, which makes response broadcast every
                // tile on that URL without calling setData.
                response(mStateRepo.getSet(key), true, mActiveDriverKeys.get());
            }

            // Set before the first request is started, so that its run re-arms the timers.
            mRunning = true;

            // Alle mit Timer synchron laufenden Datenquellen starten
            requestStates(StateItem.RequestType.ALL, true, "GUI Resume");
        }
        else
            Logger.get().d(TAG, "resume() - already running");
    }

    private void pause()
    {
        if (mRunning)
        {
            // Timers and observable tiles are stopped together so no further periodic requests are
            // queued; cached results stay for the next resume.
            Driver.get().unregisterReceiver(mLocalReceiver);

            mTimer.stop();
            mDeviceTimer.stop();
            stopObserving();
            mRunning = false;
        }
        else
            Logger.get().d(TAG, "stop() - already paused");
    }

    public void stop()
    {
        // Cleared before pausing so a later setMode cannot resume polling until start is called
        // again.
        mStarted = false;
        pause();
    }

    private long getNextMinuteDelay()
    {
        // Delay until 50 ms past the next full minute. Example: at 15 000 ms into a minute this
        // gives 60 050 − 15 000 = 45 050 ms.
        return 60_050 - (System.currentTimeMillis() % 60_000);
    }

    private void stopObserving()
    {
        // stop pending observation states
        for (StateItem si : getStates())
        {
            // Only observable tiles hold a running observation to stop.
            if (si.isObservable())
            {
                si.stop();
            }
        }
    }

    public void clearResults()
    {
        mStateRepo.clear();
    }

    public void clearResult(String url)
    {
        // Gets the set for the URL from the repository and clears it, so only that URL loses its
        // stored result.
        mStateRepo.getSet(url).clear();
    }

    public boolean getStatesDialogAllowed()
    {
        return mPreferences.getBoolean(KEY_STATE_DIALOG_ALLOWED, DEFAULT_STATE_DIALOG_ALLOWED);
    }

    private long getSuspendTime401()
    {
        return mPreferences.getLong(KEY_SUSPEND_TIME_401, DEFAULT_SUSPEND_TIME_401);
    }

    private long getSuspendTime403()
    {
        return mPreferences.getLong(KEY_SUSPEND_TIME_403, DEFAULT_SUSPEND_TIME_403);
    }

    private long getSuspendTime404()
    {
        return mPreferences.getLong(KEY_SUSPEND_TIME_404, DEFAULT_SUSPEND_TIME_404);
    }

    private long getRequestInterval()
    {
        return mPreferences.getLong(KEY_REQUEST_INTERVAL, DEFAULT_REQUEST_INTERVAL);
    }

    private long getRequestValidity()
    {
        return mPreferences.getLong(KEY_REQUEST_VALIDITY, DEFAULT_REQUEST_VALIDITY);
    }

    private long getRequestDiscard()
    {
        return mPreferences.getLong(KEY_REQUEST_DISCARD, DEFAULT_REQUEST_DISCARD);
    }

    public long getRequestErrorMax()
    {
        // Stored as an int and widened to long for callers.
        return mPreferences.getInt(KEY_REQUEST_ERROR_MAX, DEFAULT_REQUEST_ERROR_MAX);
    }

    public long getRequestSuspendTimeout()
    {
        return mPreferences.getLong(KEY_REQUEST_SUSPEND_TIMEOUT, DEFAULT_REQUEST_SUSPEND_TIMEOUT);
    }

    public long getRequestPendingTimeout()
    {
        return mPreferences.getLong(KEY_REQUEST_PENDING_TIMEOUT, DEFAULT_REQUEST_PENDING_TIMEOUT);
    }

    @Override
    public boolean setPreferenceValue(String key, Object value)
    {
        try
        {
            // Routes a remote setting to its typed setter; conversion failures from a value of the
            // wrong type land in the catch and return false.
            switch (key)
            {
                case KEY_ITEMS                   -> setItems((String) value);

                // All time settings are stored as milliseconds and read on demand, so a new value
                // applies from the next request or response.
                case KEY_REQUEST_VALIDITY, KEY_SUSPEND_TIME_401, KEY_SUSPEND_TIME_403, KEY_SUSPEND_TIME_404, KEY_REQUEST_PENDING_TIMEOUT,
                        KEY_REQUEST_INTERVAL, KEY_REQUEST_SUSPEND_TIMEOUT,  KEY_REQUEST_DISCARD -> setPreferenceLong(key, getAsLong(value));

                case KEY_REQUEST_ERROR_MAX     -> setPreferenceInt(key, getAsInt(value));
                case KEY_MODE                  -> setMode(getAsInt(value));
                // Any integer other than 1 stores false.
                case KEY_STATE_DIALOG_ALLOWED  -> setPreferenceBoolean(key, getAsInt(value) == 1);

                default                        ->
                {
                    // Unknown keys report false so the caller can hand them to other handlers.
                    return false;
                }
            }

            return true;
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "setPreferenceValue()", e);
            return false;
        }
    }

    // Initiate all async data sources in the background
    public void requestStates(StateItem.RequestType requestType, boolean driverSpecific, String reason)
    {
        // Everything below runs off the caller's thread, and each run blocks it on its futures and
        // network calls.
        ChainableFuture.runAsync(() ->
        {
            Logger.get().d(TAG, "requestStates(" + requestType + ", keys: " + driverSpecific + ", from: " + reason + ")");

            if (driverSpecific)
            {
                // Blocks until the driver is determined. The keys are stored before the loop so
                // every request of this run, and later message responses, check against the same
                // driver.
                mActiveDriverKeys.set( Driver.get().hasDriver() ? DriverLogin.determineDriver(Driver.get().getKey(), true, false).get() : null);
            }

            for (StateItem si : getStates())
            {
                // Tiles not of the requested kind are left untouched in this run.
                if (!si.isRequestType(requestType))
                    continue;

                if (si.isType(StateItem.Type.DEVICE))
                {
                    // Device tiles compute their value locally; setData returns true only when the
                    // value changed, so unchanged tiles send no broadcast.
                    if (si.setData(null, true, null))
                        sendDataChangeBroadcast(si.getId());
                }
                else
                if (si.isType(StateItem.Type.VEHICLE) || si.isType(StateItem.Type.DRIVER))
                {
                    // A network fetch here finishes before the next tile is handled, since request
                    // calls requestYTI in this thread.
                    request(si, mActiveDriverKeys.get());
                }
                else
                if (si.isType(StateItem.Type.EMPTY) || si.isType(StateItem.Type.TITLE) || si.isType(StateItem.Type.IMAGE) || si.isType(StateItem.Type.BUTTON))
                {
                    // Static tiles need no data source, but setData still runs so they can report
                    // themselves as changed.
                    if (si.setData(null, true, null))
                        sendDataChangeBroadcast(si.getId());
                }
                else
                {
                    // Tiles of any other type are only logged and never get data.
                    Logger.get().w(TAG, "request(" + si.getId() + ") not possible, url empty");
                }
            }

            // Each run re-arms its own timer. The device timer fires just after the next full
            // minute and the API timer after the request interval, which keeps periodic polling
            // going until pause() stops them. Timers are re-armed only while running.
            if (mRunning && ((requestType == StateItem.RequestType.DEVICE) || (requestType == StateItem.RequestType.ALL)))
            {
                // start a device timer to gather device related info at the next minute
                mDeviceTimer.start(getNextMinuteDelay());
            }

            // The API timer is re-armed after the whole run, so the interval counts from when this
            // run's requests have finished.
            if (mRunning && ((requestType == StateItem.RequestType.API) || (requestType == StateItem.RequestType.ALL)))
                mTimer.start(getRequestInterval());
        });
    }

    private void request(StateItem si, List<Driver.Storage> driverKeys)
    {
        // Tiles without a command have nothing to fetch and are skipped.
        final FleetCommands.Cmd cmd = si.getCommand();

        if (cmd == FleetCommands.Cmd.EMPTY)
        {
            Logger.get().e(TAG, "request() no valid url");
            return;
        }

        // Checked again here because a run queued before a mode change can still reach this point.
        if (mStateMode == MODE_DISABLED)
        {
            Logger.get().w(TAG, "request() state mode is " + mStateMode);
            return;
        }

        // Commands whose firm property is off are skipped silently, leaving the tile's previous
        // data in place.
        if (isRequestEnabledByCompany(cmd))
        {
            final StateRequestData data = mStateRepo.getSet(cmd.asUrlPath());
            final long interval = si.getValidRange();

            final long validity, discard;

            // A tile's own valid range overrides the configured windows. Example: a range of 30
            // 000 ms gives validity 30 s and discard 90 s; a range of 0 uses the 60 s and 190 s
            // defaults.
            if (interval == 0)
            {
                validity = getRequestValidity();
                discard  = getRequestDiscard();
            }
            else
            {
                validity = interval;
                discard  = interval * 3;
            }

            // Can request again?
            if (data.canRequest(validity, discard))
            {
                // The set is marked as requested before the fetch starts.
                data.request();

                requestYTI(cmd, driverKeys);
            }
            else
            {
                // Without a new request, the stored result is handed to the tiles again so they
                // can check its age and drop stale values.
                response(data, false, driverKeys);
            }
        }
    }

    /**
     * Commands that need firm properties switched on; a command missing from this map is always
     * allowed.
     */
    private static final Map<FleetCommands.Cmd, Collection<FirmProperties.Property>> REQUEST_RIGHTS = Map.of(
      FleetCommands.Cmd.STATE_DRB,               Collections.singleton(FirmProperties.Property.DRIVER_BEHAVIOR),
      FleetCommands.Cmd.GET_DRIVER_BEH_RANKING,  Collections.singleton(FirmProperties.Property.DRIVER_BEHAVIOR),
      FleetCommands.Cmd.STEER_TIMES,             Set.of(FirmProperties.Property.DRIVER_TIMES),
      FleetCommands.Cmd.STATE_TOLL_D8,           Collections.singleton(FirmProperties.Property.TOLL),
      FleetCommands.Cmd.STATE_TOLL,              Collections.singleton(FirmProperties.Property.TOLL)
    );

    /**
     * Remembers per command whether the last check granted it, so a denial is logged only when it
     * follows a grant or the first check.
     */
    private static final Map<FleetCommands.Cmd, Boolean> gLessLogs = Collections.synchronizedMap(new HashMap<>());

    private static boolean isRequestEnabledByCompany(FleetCommands.Cmd cmd)
    {
        final Collection<FirmProperties.Property> required = REQUEST_RIGHTS.get(cmd);
        if ( (required == null) || required.isEmpty() ) {
            return true; // no specific requirements
        }

        try
        {
            // Blocks on the firm properties future; a failure there is handled in the catch below
            // and counts as a denial.
            final Map<FirmProperties.Property, FirmProperties.Container> firmProperties = FirmProperties.acquire(ApiUtils.CacheDefines.NORMAL).get();

            for (FirmProperties.Property firmMissing : required)
            {
                final FirmProperties.Container container = firmProperties.get(firmMissing);
                // A missing property counts as switched off, and the first such property decides
                // the denial.
                if ((container == null) || !container.asBool())
                {
                    // log the denial only once per change
                    Boolean lastLet = gLessLogs.put(cmd, false);
                    if ( (lastLet == null) || lastLet) {
                        Logger.get().d(TAG, "Request " + cmd + " was denied by firm-property: " + firmMissing);
                    }

                    return false;
                }
            }

            gLessLogs.put(cmd, true);

            return true;
        }
        catch (Throwable t)
        {
            // The cause is logged when present, since the future wraps the actual failure.
            t = t.getCause() != null ? t.getCause() : t;
            gLessLogs.put(cmd, false);
            Logger.get().e(TAG, "isRequestEnabledByCompany() failed [" + Logger.cut(t.getMessage()) +"]" );
            return false;
        }
    }

    private void requestYTI(FleetCommands.Cmd cmd, List<Driver.Storage> driverKeys)
    {
        boolean success = false;

        JSONObject data = null;
        int responseCode = 200;

        try
        {
            final var deviceId = DeviceIdentification.get().getImei();
            // Two request forms: ranking and steer times go out with the device IMEI as alternate
            // identity, all other commands carry a simple Authorization header built from it and
            // skip the library's own authentication.
            final var request  = ((cmd == FleetCommands.Cmd.GET_DRIVER_BEH_RANKING) || (cmd == FleetCommands.Cmd.STEER_TIMES))
                                     ? ApiUtils.makeRequest( builder -> builder.setUrlPath(cmd) ).alternateImei(deviceId)
                                     : ApiUtils.makeRequest( builder -> builder.setUrlPath(cmd)
                                                                               .addHeader("Authorization", DeviceIdentification.getSimpleAuth(deviceId)) ).noAuthentication();

            // Runs in the background but is awaited with get, so this thread waits up to the 20 s
            // read and connect timeouts.
            data = ApiProcessor.request(request.excludeStatistic().hostAsync())
                               .setReadTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                               .setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                               .enqueue(YellowFleetApp.getAppContext()).get();

            success = true;

            if (cmd == FleetCommands.Cmd.STEER_TIMES)
            {
                // Steer time results also feed the steer time alarm and the departure check before
                // the tiles are updated.
                SteerTimeAlarm.Manager.instance().notifyBeyond(data);
                DepartureManager.instance().fetchAndCheck(Optional.of(data));
            }
        }
        catch (Throwable e)
        {
            // The future wraps failures, so the HTTP status and server body are read from the
            // cause.
            final Throwable t = e.getCause();

            if (t instanceof YfApiException)
            {
                final YfApiException ae = (YfApiException) t;

                // The server body is kept as data even though the call failed, and response stores
                // only the code for a failure.
                responseCode = ae.httpResponse();
                data         = ae.serverResponse();
            }
            else
            {
                // exception raised during standard processing
                responseCode = -9;
            }
        }

        // Fetches reported here pass the driver keys of the round that started them rather than
        // the latest ones.
        response(cmd.asUrlPath(), success, responseCode, data, driverKeys);
    }

    /**
     * Synchronized so replays, fetch results and message responses do not update tiles at the same
     * time.
     */
    private synchronized void response(StateRequestData data, boolean ok, List<Driver.Storage> driverKeys)
    {
        for (StateItem si : getStates())
        {
            if (si.isSameUrl(data.getUrl()))
            {
                // Tiles treat data as valid for the discard window, three times their own range or
                // the configured discard time. Example: range 30 000 ms allows 90 s.
                final long validity = si.getValidRange() == 0 ? getRequestDiscard() : si.getValidRange() * 3;

                // With ok the broadcast is sent unconditionally and setData is skipped; otherwise
                // only tiles whose data actually changed are announced.
                if (ok || si.setData(data, data.isValid(validity), driverKeys))
                {
                    sendDataChangeBroadcast(si.getId());
                }
            }
        }
    }

    /**
     * Response that arrives by message (PNA 561/563) instead of a request of this manager: it is
     * checked against the driver keys of the last request round.
     */
    public void response(String url, boolean success, int responseCode, JSONObject response)
    {
        response(url, success, responseCode, response, mActiveDriverKeys.get());
    }

    public void response(String url, boolean success, int responseCode, JSONObject response, List<Driver.Storage> driverKeys)
    {
        // replace IMEI
        url = url.replace("{{deviceIdent}}", DeviceIdentification.get().getImei());

        final StateRequestData data = mStateRepo.getSet(url);

        if (success)
        {
            // A result older than the stored one, judged by its source and query date, is dropped
            // but still re-reported below.
            if (StateRequestData.getSource(response).shouldUpdate( StateRequestData.getQueryDate(response), data))
            {
                data.setResult(responseCode, response);
            }
            else
            {
                Logger.get().w(TAG, "response() - new fetched data older than the actual one");
            }
        }
        else
        {
            long timeout = 0;

            // The code is recorded for every failure, including codes without a suspension.
            data.setResponseCode(responseCode);

            // Example: a 404 suspends the URL for the configured span, one minute by default,
            // while a 500 or the -9 from requestYTI counts as an error instead.
            switch (responseCode)
            {
                case 401 ->     // Unauthorized
                {
                    timeout = getSuspendTime401();
                }

                case 403 ->     // Forbidden
                {
                    timeout = getSuspendTime403();
                }

                case 404 ->     // Page not available
                {
                    timeout = getSuspendTime404();
                }
            }

            if (timeout > 0)
                data.suspend(timeout);
            else
                data.error();
        }

        // Successes and failures both notify the tiles through setData; a failure lets the tiles
        // react to the stored error state.
        response(data, false, driverKeys);
    }

    // Test data for the state items
    private StateRequestData getFakeData(FleetCommands.Cmd cmd, StateItem si)
    {
        // Returns the repository set for the command after overwriting its result with a sample
        // response of code 200.
        final StateRequestData   data = mStateRepo.getSet(cmd.asUrlPath());
        JSONObject dummy = new JSONObject();
        final String key = Driver.get().getKey();

        try
        {
            // The sample shape depends on the tile class; tiles of other classes get an empty JSON
            // object.
            if ((si instanceof StateTollVehicleItem) || (si instanceof StateTollDriverItem))
            {
                dummy = new JSONObject("" +
                        "{ 'queryDate': '2019-06-11T07:00:00+02:00', " +
                        "'shift': { 'distance': 255275, 'tollDistance': 220225, 'tollCosts': 2712, 'startDate': '2019-02-27T00:05:10+01:00', 'endDate': '2019-02-27T10:50:11+01:00', " +
                        "'driver': { 'id': null, 'key': '" + key +"', 'name': 'Erika Beispiel', 'hexkeyList': [], 'parentId': null, 'startDate': null, 'groups': [] }, " +
                        "'countries': [ { 'code': 'DE', 'tollCosts': 2712, 'tollDistance': 220225, 'distance': 255220 } ] }, " +
                        "'drive': { 'distance': 9790, 'tollDistance': 1734, 'tollCosts': 1734, 'startDate': '2019-02-26T13:37:06+01:00', 'endDate': '2019-02-26T14:00:26+01:00', 'driver': null, " +
                        "'countries': [ { 'code': 'DE', 'tollCosts': 1734, 'tollDistance': 3581, 'distance': 9700 } ] }," +
                        "'duration': 3.553999900817871}" +
                        "");

            }
            else
            if (si instanceof StateDriverItem)
            {
                dummy = new JSONObject("" +
                        "{ 'blockRemainingTime': 9900, " +
                        "'nextBreakDuration': 2700, " +
                        "'remainingBreakDuration': 2600, " +
                        "'shiftDaySteerTime': 6300, " +
                        "'shiftDayWorkTime': 15480, " +
                        "'shiftDayRemainingTime': 26100, " +
                        "'shiftDayStandbyTime': 1800, " +
                        "'steerCroppedByShiftDay': false, " +
                        "'prevShiftDayEnd': '2019-02-20T18:34:00+01:00', " +
                        "'prevDailyIdleDuration': 44040, " +
                        "'shiftDayStart': '2019-02-21T07:21:00+01:00', " +
                        "'shiftDayEndLatest': '2019-02-21T22:21:00+01:00', " +
                        "'shiftIsMultiDriver': false, " +
                        "'shiftWeekStart': false, " +
                        "'daysInShiftWeek': 5, " +
                        "'singleWeekSteerTime': 102840, " +
                        "'singleWeekWorkTime': 126540, " +
                        "'singleWeekRemainingTime': 98760, " +
                        "'singleWeekStart': '2019-02-18T00:00:00+01:00', " +
                        "'singleWeekShortIdles': 0, " +
                        "'singleWeekExtendedSteer': 1, " +
                        "'doubleWeekSteerTime': 250380, " +
                        "'doubleWeekWorkTime': 289860, " +
                        "'doubleWeekRemainingTime': 73620, " +
                        "'doubleWeekStart': '2019-02-11T00:00:00+01:00', " +
                        "'latestWeekIdleStart': '2019-02-15T22:55:00+01:00', " +
                        "'latestWeekIdleEnd': '2019-02-17T05:56:00+01:00', " +
                        "'latestWeekIdleTime': 111660, " +
                        "'driver': " +
                        "{ 'key': '" + key +"', " +
                        "'name': ' Muster, Hans' }, " +
                        "'queryDate': '2019-06-11T07:00:00+02:00' " +
                        "} ");
            }
            else
            if (si instanceof StateDriverBehaviourItem)
            {
                dummy = new JSONObject("" +
                        "{'current_day': " +
                        "{'start': '2020-03-11T00:00:00+01:00', " +
                        "'end': '2020-03-11T23:59:59+01:00', " +
                        "'distance': 137, " +
                        "'duration': '13709', " +
                        "'trips': 14, " +
                        "'grade': '4.7'}, " +
                        "'current_week': " +
                        "{'start': '2020-03-09T00:00:00+01:00', " +
                        "'end': '2020-03-15T23:59:59+01:00', " +
                        "'distance': 878, " +
                        "'duration': '54811', " +
                        "'trips': 27, " +
                        "'grade': '7.8'}, " +
                        "'last_week': " +
                        "{'start': '2020-03-02T00:00:00+01:00', " +
                        "'end': '2020-03-08T23:59:59+01:00', " +
                        "'distance': 1857, " +
                        "'duration': '106373', " +
                        "'trips': 45, " +
                        "'grade': '8.0'}, " +
                        "'pre_last_week': " +
                        "{'start': '2020-02-24T00:00:00+01:00', " +
                        "'end': '2020-03-01T23:59:59+01:00', " +
                        "'distance': 1384, " +
                        "'duration': '70730', " +
                        "'trips': 35, " +
                        "'grade': '8.1'}, " +
                        "'current_month': " +
                        "{'start': '2020-03-01T00:00:00+01:00', " +
                        "'end': '2020-03-31T23:59:59+02:00', " +
                        "'distance': 2735, " +
                        "'duration': '161184', " +
                        "'trips': 72, " +
                        "'grade': '7.9'}, " +
                        "'previous_month': " +
                        "{'start': '2020-02-01T00:00:00+01:00', " +
                        "'end': '2020-02-29T23:59:59+01:00', " +
                        "'distance': 6978, " +
                        "'duration': '391997', " +
                        "'trips': 159, " +
                        "'grade': '8.1'}, " +
                        "'driverKey': '" + key + "', " +
                        "'queryDate': '2020-03-11T14:05:50+01:00', " +
                        "'duration': 0.14310598373413086}");
            }
        }
        catch (Exception e)
        {
            // A sample that fails to parse is only logged, and the empty object created above is
            // stored instead.
            Logger.get().e(TAG, "request()", e);
        }

        // Stored as a successful result in the shared cache, so every tile on this URL sees it as
        // real data.
        data.setResult(200, dummy);

        return data;
    }
}
