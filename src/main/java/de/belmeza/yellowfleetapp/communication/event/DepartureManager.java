/*
 * Tracks whether the authenticated driver is inside a work shift and runs the departure-control
 * action once when a new shift is detected. fetchAndCheck is the single entry point, reached from
 * the authentication handler, from settings changes, from a repeating Timer and from a WorkManager
 * job. The shift record (start, end, driver key) is kept in fields guarded by mLock and persisted
 * to preferences. While in shift, polling stops and a one-time reset job is scheduled past the
 * shift end. Outside a shift, a five-minute timer re-queries the server.
 */
package de.belmeza.yellowfleetapp.communication.event;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.SteerTimeAlarm;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

@SuppressWarnings("UnusedReturnValue")
public class DepartureManager {
    
    private static final String TAG = "DepartureManager";
    
    /**
     * 300000 ms, used as the timer interval, as the minimum gap between periodic queries and as
     * the grace added after the shift end.
     */
    private static final long   CHECK_PERIOD        = TimeUnit.MINUTES.toMillis(5);
    private static final String PREF_LAST_START_SHIFT = DepartureManager.class.getName() + ".last.shift.start";
    private static final String PREF_LAST_END_SHIFT = DepartureManager.class.getName() + ".last.shift.end";
    private static final String PREF_LAST_DRIVER = DepartureManager.class.getName() + ".last.shift.driver";
    
    /**
     * Lazily creates the single manager; synchronized so that concurrent first calls cannot build
     * two managers, each of which would add its own settings subscription.
     */
    public static synchronized DepartureManager instance() {
        if (gInstance == null) {
            gInstance = new DepartureManager();
        }
        
        return gInstance;
    }
    
    private DepartureManager() {
    
        // Any change of the event-action settings triggers a fresh check that queries the server.
        Flow.instance().subscribe(ActionOnEventSetting.FlowEvent.CHANGED, o -> DepartureManager.instance().fetchAndCheck(Optional.empty()));
    }
    
    /**
     * Public calls count as non-periodic: they bypass the query throttle and start the retry timer
     * when no shift is found.
     */
    public boolean fetchAndCheck(Optional<JSONObject> jsonSteerTimes) throws Throwable {
        return fetchAndCheck(jsonSteerTimes, false);
    }
    
    /**
     * Returns null when no JSON is given, when the driver key is missing or empty, or when either
     * shift string is empty. The timestamps are not checked for positivity here; the result only
     * serves the in-shift shortcut.
     */
    private static Pair<Long, Long> retrieveShiftTimes(Optional<JSONObject> jsonSteerTimes) {
        
        if (jsonSteerTimes.isEmpty()) {
            return null;
        }
        JSONObject steertimes = jsonSteerTimes.get();
        
        // driver info
        JSONObject driverInfo = steertimes.optJSONObject("driver");
        if ((driverInfo == null) || driverInfo.optString("key").isEmpty()) {
            return null;
        }
        
        String shiftDayStart    = steertimes.optString("shiftDayStart");
        String shiftDayEndLatest = steertimes.optString("shiftDayEndLatest");
        if (shiftDayStart.isEmpty() || shiftDayEndLatest.isEmpty()) {
            return null;
        }
        
        long shiftStart = DateTimeUtils.getAsTimeStamp(shiftDayStart);
        long shiftEndLatest = DateTimeUtils.getAsTimeStamp(shiftDayEndLatest);
    
        return Pair.create(shiftStart, shiftEndLatest);
    }
    
    private boolean fetchAndCheck(Optional<JSONObject> jsonSteerTimes, boolean isPeriodicCheck) throws Throwable {
    
        Logger.get().d(TAG, "fetchAndCheck(" + jsonSteerTimes.isPresent() + ") ON ENTRY");
        
        // the user cannot be identified?
        if (!Driver.get().hasDriver()) {
            // Without a driver no shift can apply, so polling stops and launchQuietPhase(0)
            // cancels any pending reset job, because its delta is negative.
            mInShift = false;
            destroyTimer();
            launchQuietPhase(0);
            return false;
        }
        String localDriverKey = Driver.get().getKey();
        
        // ok, let's decide if we are still in our recorded shift
        long now = System.currentTimeMillis();
        synchronized (mLock) {
            // Shortcut: if the recorded driver matches the local one and now lies within the
            // recorded window, return without querying unless the supplied JSON names a later
            // shift start. For example, with a recorded start of 08:00, data starting at 08:00
            // returns here, while data starting at 14:00 falls through.
            if (mInShift) {
                Logger.get().w(TAG, "fetchAndCheck(" + jsonSteerTimes.isPresent() + ") check in shift time");
                // was shift started
                if (mCurrentDriver.equals(localDriverKey)
                  && (now >= mCurrentShiftStart)
                  && (now <= mCurrentShiftEnd)) {
    
                    // we are in shift - a full check is only needed if the given shift starts after the recorded one
                    Pair<Long, Long> times = retrieveShiftTimes(jsonSteerTimes);
                    if ((times == null) || (times.first <= mCurrentShiftStart)) {
                        return false;
                    }
                }
                Logger.get().w(TAG, "fetchAndCheck(" + jsonSteerTimes.isPresent() + ") beyond the shift detected");
                // Reached when the driver changed, the time is outside the recorded window, or a
                // newer shift was supplied; clearing the flag forces a full evaluation.
                mInShift = false;
            }
        }
    
        // ok, if there is no action we are out of here - we may stop the quiet period then
        if (!new ActionOnEventSetting(PropertyManager.createReader()).hasActionFor(ActionOnEventSetting.Event.DEPARTURE_CONTROL)) {
            // With no departure-control action configured there is nothing to enforce, so polling
            // and the reset job are both stopped.
            destroyTimer();
            launchQuietPhase(0);
            return false;
        }
        
        Logger.get().d(TAG, "fetchAndCheck(" + jsonSteerTimes.isPresent() + ") BEGIN QUERY");
        
        // if we're currently out of shift but not ready for recheck then also get out of here
        if ((isPeriodicCheck)
          && ((now - mLastQuery) < CHECK_PERIOD)) {
            // The throttle applies only to timer calls. Any query made meanwhile resets
            // mLastQuery, so with a query at 0 min and a manual check at 2 min, the timer tick at
            // 5 min sees 3 min < 5 and skips.
            return false;
        }
        
        // ok, get actual steerTime information - beside in shift situations
        JSONObject steerTimes = jsonSteerTimes.orElseGet(()-> {
            // Without supplied JSON, a blocking steer-times request is made for this device's IMEI
            // with 30-second timeouts, and get() waits for the result.
            String imei = DeviceIdentification.get().getImei();
            return ApiProcessor.request(ApiUtils.makeRequest(builder -> builder.setUrlPath(FleetCommands.Cmd.STEER_TIMES))
              .alternateImei(imei)
              .hostAsync())
              .setReadTimeout(30, TimeUnit.SECONDS)
              .setConnectionTimeout(30, TimeUnit.SECONDS)
              .enqueue(YellowFleetApp.getAppContext())
              .get();
        });
        // Updated whether the data came from the server or from the caller, so both count toward
        // the throttle.
        mLastQuery = System.currentTimeMillis();
        
        // who are we...?
        JSONObject driverInfo = steerTimes.optJSONObject("driver");
        // Periodic calls come from the running timer, which keeps firing, so only other callers
        // need to start it.
        if ((driverInfo == null) || driverInfo.optString("key").isEmpty()) {
            if (!isPeriodicCheck) {
                deployTimer();
            }
            return false;
        }
        
        // check warnings
        SteerTimeAlarm.Manager.instance().notifyBeyond(steerTimes);
        
        // The key was checked as non-empty above, so getString finds it. Steer-time warnings have
        // already been raised at this point even if the shift times below turn out to be absent.
        String key = driverInfo.getString("key");
        
        // what are our shift boundaries?
        String shiftDayStart    = steerTimes.optString("shiftDayStart");
        String shiftDayEndLatest= steerTimes.optString("shiftDayEndLatest");
        if (shiftDayStart.isEmpty() || shiftDayEndLatest.isEmpty()) {
            if (!isPeriodicCheck) {
                deployTimer();
            }
            return false;
        }
        
        Logger.get().i(TAG, "fetchAndCheck(" + jsonSteerTimes.isPresent() + ") query and check for " + shiftDayStart + " - " + shiftDayEndLatest + ", key: " + key);
        
        long shiftStart = DateTimeUtils.getAsTimeStamp(shiftDayStart);
        long shiftEndLatest = DateTimeUtils.getAsTimeStamp(shiftDayEndLatest);
        // Both timestamps must be positive before the shift logic runs. If they are not, or no
        // shift results, non-periodic callers fall back to polling.
        if ((shiftStart > 0) && (shiftEndLatest > 0)) {
            if (launchOrContinueShift(now, shiftStart, shiftEndLatest, key, localDriverKey)) {
                return true;
            }
        }
        if (!isPeriodicCheck) {
            deployTimer();
        }
        return false;
    }
    
    /**
     * Under mLock, compares the server's shift with the recorded one. For the same driver and a
     * start no later than the recorded one, the recorded shift counts only if it holds real values
     * (start above 0, end below Long.MAX_VALUE), belongs to the local driver and contains now. Any
     * other case is treated as a new shift and returns true, even when now lies outside the new
     * window. With no stored record (start 0), any positive start takes the new-shift branch.
     */
    private boolean launchOrContinueShift(long now, long newShiftStart, long newShiftEnd, String newDriverKey, String localDriverKey) throws Throwable {
    
        synchronized (mLock) {
            boolean inShift = true;
            if ((newShiftStart <= mCurrentShiftStart) && mCurrentDriver.equals(newDriverKey)) {
                // the recorded shift - is it still valid?
                if ((mCurrentShiftStart > 0)
                  && (mCurrentShiftEnd < Long.MAX_VALUE)
                  && mCurrentDriver.equals(localDriverKey)
                  && (now >= mCurrentShiftStart)
                  && (now <= mCurrentShiftEnd)) {
                    Logger.get().d(TAG, "launchOrContinueShift() valid shift found");
                    mInShift = true;
                    destroyTimer();
                    // Refreshes the reset job for the recorded end; the unique-work REPLACE policy
                    // drops any earlier pending job.
                    launchQuietPhase(mCurrentShiftEnd);
                } else {
                    inShift = false;
                }
            } else {
                // a new shift begins
                mCurrentShiftStart = newShiftStart;
                mCurrentShiftEnd = newShiftEnd;
                mCurrentDriver = newDriverKey;
            
                mInShift = true;
                // The field initializers read these values back, so after a restart the same shift
                // takes the first branch and the departure action is not run again.
                PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit()
                  .putLong(PREF_LAST_START_SHIFT, mCurrentShiftStart)
                  .putLong(PREF_LAST_END_SHIFT, mCurrentShiftEnd)
                  .putString(PREF_LAST_DRIVER, mCurrentDriver).apply();
    
                destroyTimer();
                // jippie - we are in - put us into a sleep mode
                launchQuietPhase(mCurrentShiftEnd);
    
                Logger.get().d(TAG, "launchOrContinueShift() perform action");
            
                ActionOnEventSetting setting = new ActionOnEventSetting(PropertyManager.createReader());
                // The action's event is started as a new Graph run, since this path has no
                // completer to propagate through.
                setting.getActionAtLeast(ActionOnEventSetting.Event.DEPARTURE_CONTROL).ifPresent(pair -> {
                    Pair<String, Object> extractEvent = EventDrivenActions.executeAction(setting, pair.second, pair.first);
                    Graph.instance().start(Void.class, extractEvent.first, extractEvent.second);
                });
            }
            return inShift;
        }
    }
    
    private void destroyTimer() {
    
        synchronized (mLock) {
            // getAndSet(null) detaches the timer before cancelling it, so a later deployTimer sees
            // null and can create a fresh one.
            Timer timer = mReQuery.getAndSet(null);
            if (timer != null) {
                Logger.get().e(TAG, "destroyTimer()");
                timer.cancel();
                timer.purge();
            }
        }
    }
    
    private void deployTimer() {
    
        synchronized (mLock) {
            // do we need to spawn a new timer?
            if (mReQuery.get() == null) {
                Logger.get().w(TAG, "deployTimer()");
            
                // At most one timer exists. It first fires after CHECK_PERIOD and then every
                // CHECK_PERIOD + 500 ms, each time calling the periodic variant.
                mReQuery.set(new Timer("DEP:MNG"));
                mReQuery.get().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Exceptions are swallowed because an exception escaping a TimerTask
                            // ends the Timer's thread and stops all later runs.
                            DepartureManager.instance().fetchAndCheck(Optional.empty(), true);
                        } catch (Throwable ignore) {
                        }
                    }
                }, CHECK_PERIOD, CHECK_PERIOD + 500);
            }
        }
    }
    
    /**
     * For a future timestamp, schedules the unique ShiftPhaseReset job at the shift end plus
     * CHECK_PERIOD, replacing any pending one. For example, an end 10 minutes away gives a
     * 15-minute delay. A zero or past timestamp cancels the job.
     */
    private static void launchQuietPhase(long timeStamp) {
        
        long delta = timeStamp - System.currentTimeMillis();
        if (delta > 0) {
            WorkManager.getInstance(YellowFleetApp.getAppContext()).enqueueUniqueWork(
              ShiftPhaseReset.class.getName(),
              ExistingWorkPolicy.REPLACE,
              new OneTimeWorkRequest.Builder(ShiftPhaseReset.class).setInitialDelay(delta + CHECK_PERIOD, TimeUnit.MILLISECONDS).build()
            );
        } else {
            WorkManager.getInstance(YellowFleetApp.getAppContext()).cancelUniqueWork(ShiftPhaseReset.class.getName());
        }
        
    }
    
    // -------------------------------------------------------------------------
    // variables
    private volatile    long                    mLastQuery      = 0;
    /**
     * Volatile because the timer thread, WorkManager threads and callers read it, partly outside
     * mLock.
     */
    private volatile    boolean                 mInShift        = false;
    private final       Object                  mLock           = new Object();
    /**
     * Holds the polling timer, or null when none runs.
     */
    private final       AtomicReference<Timer>  mReQuery        = new AtomicReference<>(null);
    /**
     * Without stored values, the start is 0 and the end is Long.MAX_VALUE, the exact defaults that
     * the validity check in launchOrContinueShift rejects.
     */
    private volatile    long                    mCurrentShiftStart  = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getLong(PREF_LAST_START_SHIFT, 0);
    private volatile    long                    mCurrentShiftEnd    = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getLong(PREF_LAST_END_SHIFT, Long.MAX_VALUE);
    private volatile    String                  mCurrentDriver      = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getString(PREF_LAST_DRIVER, "");
    
    // -------------------------------------------------------------------------
    // static variables
    private static DepartureManager           gInstance           = null;
    
    // -------------------------------------------------------------------------
    // internal workers
    public static class ShiftPhaseReset
      extends Worker {
        
        public ShiftPhaseReset(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }
    
        @androidx.annotation.NonNull
        @Override
        public Result doWork() {
    
            // Clearing the flag first makes fetchAndCheck skip the in-shift shortcut and evaluate
            // afresh.
            DepartureManager.instance().mInShift = false;
            try {
                DepartureManager.instance().fetchAndCheck(Optional.empty());
            } catch (Throwable ignore) {
                // If the check fails, polling takes over. Success is reported in every case, so
                // WorkManager never retries this job.
                DepartureManager.instance().deployTimer();
            }
            
            return Result.success();
        }
    }
}
