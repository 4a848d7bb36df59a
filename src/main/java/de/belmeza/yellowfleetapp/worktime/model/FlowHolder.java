/*
 * Runs a working-time booking flow as a state machine published through LiveData, with all backend
 * access going through the injected GeneralModel. loadFor fetches settings, person keys, last
 * bookings and cost centers in one future chain, then decides whether to show a cost-center list,
 * an activity list or a coming/going choice. openCostCenter, createCostCenter and book continue
 * the flow from those shown states, and stepBack walks back through the deque of shown states.
 * Fields are written both by main-thread entry points and by completion callbacks. Every entry
 * point first checks the expected state, and any mismatch or failure goes through makeError into
 * ERROR.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import android.graphics.Color;

import androidx.annotation.StringRes;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class FlowHolder extends ViewModel {

    /**
     * FETCH_* states are set synchronously before a request starts, and the SHOW_* states are
     * reached when it completes; stepBack turns ERROR into CLOSE.
     */
    public enum ViewState {
        INITIAL,          // verarbeitung geht los
        FETCH_COST_CENTERS, // kostenstellen werden abgefragt
        SHOW_COST_CENTERS,   // kostenstellen bekannt und auswahl wird geboten
        FETCH_ACTIVITIES,  // aktivitäten werden abgefragt
        SHOW_ACTIVITIES,     // aktivitäten bekannt
        SHOW_COMING_GOING,   // buchung Ankommen / Gehen
        CLOSE,              // ende (standard)
        ERROR;              // ende (fehler)
    }

    /**
     * Activity id treated as "going": determineCGAtActivities uses it for the default going
     * activity, and the real last booking with this id gets the localized going text as its name.
     */
    public static final String GOING_ID = "0";
    public static final String TAG = "WorkingTime";

    /**
     * Main-thread paths use setValue and completion callbacks use postValue; getValue, which
     * testProperlyState reads, reflects a posted value only once it has been delivered on the main
     * thread.
     */
    private final MutableLiveData<ViewState> mState = new MutableLiveData<>(ViewState.INITIAL);

    /**
     * Persons of the current loadFor; the key of the first entry selects the last bookings used to
     * order activities everywhere.
     */
    private final List<Driver.Storage> mQueryPersons = new ArrayList<>();
    /**
     * Person key to the person-data entries used to query that person's last bookings; a person
     * whose key has no entry gets no last booking.
     */
    private final Map<String, List<Driver.Storage>> mKeys = new HashMap<>();

    /**
     * First is the mode for bookings without cost center, second allows createCostCenter;
     * resetAllBeforeFetch restores these defaults.
     */
    private Pair<Utils.WithoutCCState, Boolean> mSettings = Pair.create(Utils.WithoutCCState.CUSTOM, false);
    private final List<CostCenter> mCostCenters = new ArrayList<>();
    private final List<Activity> mActivities = new ArrayList<>();
    /**
     * Slot 0 is coming and slot 1 is going; it is filled only when determineCGAtActivities chooses
     * the coming/going case, and coming() and going() read those slots.
     */
    private final List<Pair<CostCenter, Activity>> mComingGoingPair = new ArrayList<>();
    private final Map<String, Utils.LastBookings> mLastBooking = new HashMap<>();
    /**
     * Written inside the fetch chain and read by lastRealBooking from the UI, hence the atomic
     * holder.
     */
    private final AtomicReference<OnlineLastBooking.RealBookingEntry> mRealLastBookingEntry = new AtomicReference<>(null);

    private String mLastErrorMessage = null;
    /**
     * Id of the most frequently last-booked cost center that is also in the fetched list; set by
     * moveLastBookingCc.
     */
    private String mLastBookedCostCenter = null;

    private CostCenter mSelectedCostCenter = null;
    /**
     * Stack of shown states whose top matches the current SHOW_* state; stepBack pops it, and
     * errors, successful bookings and createCostCenter clear it.
     */
    private final Deque<ViewState> mUserPath = new ArrayDeque<>();
    private boolean mLastBookingWasSucceeded = false;

    private final GeneralModel mBackend;

    /**
     * Only the nested subclasses can call this, each supplying its backend; their public
     * no-argument constructors let reflection-based ViewModel factories create them.
     */
    private FlowHolder(final GeneralModel backend) {
        mBackend = backend;
    }

    static public class WTv4ConvoyModel extends FlowHolder {
        public WTv4ConvoyModel() {
            super(new WTv4ConvoyImpl());
        }
    }

    static public class WTv4SingleModel extends FlowHolder {
        public WTv4SingleModel() {
            super(new WTv4SingleImpl());
        }
    }

    // --------------------------------------------------------------------------------

    public LiveData<FlowHolder.ViewState> state() {
        return mState;
    }

    /**
     * A mismatch is not silent: it calls makeError, so calling an entry point in the wrong state
     * moves the whole flow to ERROR. Calling this with no expected states always fails.
     */
    private boolean testProperlyState(final ViewState ... expected) {
        for (final ViewState one : expected)
            if (mState.getValue() == one)
                return true;
        // error
        makeError("Wrong state " + mState.getValue() + ", expected " + Arrays.toString(expected));
        return false;
    }

    /**
     * A single cost center with a null id means booking without cost center, so its activities are
     * fetched here with a blocking get. Two or fewer activities give SHOW_COMING_GOING, with
     * mComingGoingPair filled as a side effect, and more give SHOW_ACTIVITIES. An empty list or
     * several entries give SHOW_COST_CENTERS.
     */
    private Pair<ViewState, Collection<Activity>> determineUsage(final List<CostCenter> results) throws Exception {
        if (results.size() == 1 && results.get(0).getId() == null) {
            // fetch activities
            final Collection<Activity> act = mBackend.fetchActFor(results.get(0), true).get();
            final ViewState cg = determineCGAtActivities(results.get(0), act);
            if (cg == ViewState.SHOW_ACTIVITIES)
                return Pair.create(cg, act);
            else
                return Pair.create(ViewState.SHOW_COMING_GOING, null);
        } else {
            return Pair.create(ViewState.SHOW_COST_CENTERS, null);
        }
    }

    /**
     * Counts, per cost-center id, how many persons last booked it, then moves the most counted id
     * that is present in results to the front. Example: A and B last booked "17" and C booked "9",
     * giving 17→2 and 9→1; if "17" sits at index 3 it moves to index 0. If "17" is absent, "9" is
     * tried.
     */
    private void moveLastBookingCc(final List<CostCenter> results) {
        if (results.size() >= 2) {
            final List<Pair<String, AtomicInteger>> countCc = new ArrayList<>();
            for (final Utils.LastBookings entry : mLastBooking.values()) {
                final String name = entry.lastBooking().first;
                if (name != null) {
                    // test already in the list
                    int i = 0;
                    // Linear search; i reaching the list size means the name was not yet counted.
                    while(i < countCc.size()) {
                        if (countCc.get(i).first.equals(name)) {
                            countCc.get(i).second.incrementAndGet();
                            break;
                        }
                        i++;
                    }
                    // add a new entry
                    if (i >= countCc.size())
                        countCc.add(Pair.create(name, new AtomicInteger(1)));
                }
            }

            // sort by count
            Collections.sort(countCc, (u, v) -> Integer.compare(v.second.get(), u.second.get()));

            // check against available CCs
            search:
            for (final Pair<String, AtomicInteger> entry : countCc) {
                for (int i = 0; i < results.size(); ++i) {
                    // Entries with a null id are skipped, so the entry for booking without cost
                    // center never counts as last booked.
                    if (results.get(i).getId() != null && results.get(i).getId().equals(entry.first)) {
                        if (i > 0)
                            results.add(0, results.remove(i));
                        mLastBookedCostCenter = entry.first;
                        break search;
                    }
                }
            }
        }
    }

    /**
     * Moves the first null-id entry found after index 0 to the front. Because it runs after
     * moveLastBookingCc, [X(last), A, null, B] becomes [null, X, A, B].
     */
    private void moveWithoutCc(final List<CostCenter> results) {
        if (results.size() >= 2) {
            for (int i = 1; i < results.size(); ++i) {
                if (results.get(i).getId() == null) {
                    results.add(0, results.remove(i));
                    return;
                }
            }
        }
    }

    // --------------------------------------------------------------------------------

    /**
     * Fetches all depending data (cost-centers, available keys for, existing
     * bookings, booking-settings) of persons addressed by "persons".
     *
     * @param persons Persons to fetch the data for
     * @param onlyOnline Passed to the backend requests
     * @param explicitCall If set and only one person is given, the real last booking is fetched as well
     */
    public void loadFor(final List<Driver.Storage> persons, final boolean onlyOnline, final boolean explicitCall) {
        AppUtils.checkMainThread();

        // Nothing in this class sets INITIAL again, so loadFor succeeds only once per instance; a
        // second call ends in ERROR.
        if (!testProperlyState(ViewState.INITIAL))
            return;

        if (persons.isEmpty()) {
            makeError("No persons provided");
        } else {
            mQueryPersons.clear();
            mQueryPersons.addAll(persons);

            // FETCH_COST_CENTERS must be set before the async chain starts, or the state check in
            // its completion would fail.
            resetAllBeforeFetch();

            startCcFetching(persons, onlyOnline, explicitCall);
        }
    }

    private void resetAllBeforeFetch() {
        mState.setValue(ViewState.FETCH_COST_CENTERS);
        mCostCenters.clear();
        mActivities.clear();
        mComingGoingPair.clear();
        mKeys.clear();
        mLastBooking.clear();
        mSettings = Pair.create(Utils.WithoutCCState.CUSTOM, false);
        mLastBookedCostCenter = null;
        mRealLastBookingEntry.set(null);
    }

    /**
     * Blocks on the key request. On any failure each person's key is mapped to that person alone,
     * so last bookings are still queried per person.
     */
    private Map<String, List<Driver.Storage>> sureFetchAllKeys(final List<Driver.Storage> persons, final boolean cacheAll) {
        try {
            return mBackend.fetchAllKeysFor(persons, cacheAll).whenCompleteAsync(
                        Logger.onFailedResult(TAG, "fetchAllKeysFor failed")).get();
        } catch (Throwable ignore) {
            final Map<String, List<Driver.Storage>> matchKeys = new HashMap<>();
            for (final Driver.Storage one : persons)
                matchKeys.put(one.Key, Collections.singletonList(one));
            return matchKeys;
        }
    }

    private void startCcFetching(final List<Driver.Storage> persons, final boolean cacheOnline, final boolean explicitCall) {
        // Runs the blocking get calls in order: settings, keys, last bookings, usage, then
        // sorting. An exception from the settings, last-booking or usage calls aborts the chain
        // and reaches the completion as an error, while a failing key request does not.
        mBackend.fetchCcFor(persons, cacheOnline).thenApplyAsync((results) -> {
            mSettings = mBackend.settings(cacheOnline).get();

            // read in all keys, get last bookings
            mKeys.putAll(sureFetchAllKeys(persons, cacheOnline));

            // Persons without a key entry get no last booking; sortActivities then gets null for
            // them and falls back to natural order.
            for (final Driver.Storage one : persons) {
                final List<Driver.Storage> keys = mKeys.get(one.Key);
                if (keys != null) {
                    final Utils.LastBookings lastBooking = mBackend.fetchLastBookingsFor(keys).get();
                    mLastBooking.put(one.Key, lastBooking);
                }
            }

            Logger.get().d(TAG, "startCcFetching() for " + persons.size() + " persons, cost-centers retrieved: " + results.size());

            // test if user single "empty" cost-center, then fetch activities
            final Pair<ViewState, Collection<Activity>> usage = determineUsage(results);
            if (usage.first == ViewState.SHOW_COST_CENTERS) {
                // Alphabetical order, ignoring case, comes first, so the entries left behind after
                // the two moves stay sorted by name.
                Collections.sort(results, (o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
                moveLastBookingCc(results);
                moveWithoutCc(results);
                // When configured, a default-constructed cost center is prepended ahead of
                // everything, including the no-cost-center entry.
                if (ConfigurationManager.Worktime.getShowAlwaysGoing())
                    results.add(0, new CostCenter());
            }

            // Only with one person and an explicit call; waitForCompletion blocks the chain until
            // the online lookup returns.
            if (persons.size() == 1 && explicitCall) {
                // try to get the last real booking
                final OnlineLastBooking.RealBookingEntry entry = OnlineLastBooking.instance().waitForCompletion(persons.get(0).Key);
                mRealLastBookingEntry.set(entry);
                if (entry != null && entry.time() > 0) {
                    // resolve the activity name
                    if (entry.act().equals(GOING_ID)) {
                        // Any other activity id is looked up among the no-cost-center activities;
                        // if that lookup throws, the name stays unset and the load continues.
                        entry.activityName().set(YellowFleetApp.getAppContext().getString(R.string.going));
                    } else {
                        try {
                            for (final Activity act : mBackend.fetchActFor(new CostCenter(null), true).get()) {
                                if (act.getId().equals(entry.act())) {
                                    entry.activityName().set(act.getName());
                                    break;
                                }
                            }
                        } catch (Throwable ignore) {
                            // activity name stays unresolved
                        }
                    }
                }
            }

            // return cost-centers (possible re-ordered) and state of usage
            return Pair.create(results, usage);
        }).whenCompleteAsync((payload, error) -> {
            // A failure anywhere in the chain shows the cost-center error text plus details from
            // combineErrorMsg.
            if (error != null || payload == null) {
                makeError(combineErrorMsg(R.string.wt_model_flow_error_cc, error));
            } else {
                Logger.get().d(TAG, "startCcFetching(): provide next stage " + payload.second.first);
                // If the state changed while fetching, testProperlyState reports an error instead
                // of applying the results.
                if (testProperlyState(ViewState.FETCH_COST_CENTERS))
                    ccFetchingSuccess(payload.first, payload.second.first, payload.second.second);
            }
        });
    }

    /**
     * Stores what the chosen state needs, pushes the state onto the path and posts it.
     * SHOW_COMING_GOING needs nothing here because determineUsage already filled the pairs.
     */
    private void ccFetchingSuccess(final List<CostCenter> results, final ViewState state, final Collection<Activity> act) {
        switch (state) {
            case SHOW_COST_CENTERS:
                mCostCenters.addAll(results);
                break;
            case SHOW_ACTIVITIES:
                // In this case results holds exactly the one no-cost-center entry checked by
                // determineUsage.
                mSelectedCostCenter = results.get(0);
                mActivities.addAll(sortActivities(Objects.requireNonNull(act), mLastBooking.get(mQueryPersons.get(0).Key)));
                break;

            case SHOW_COMING_GOING:
            case CLOSE:
            case ERROR:
            case INITIAL:
            case FETCH_COST_CENTERS:
            case FETCH_ACTIVITIES:
                break;
        }

        mUserPath.addLast(state);
        mState.postValue(state);
    }

    /**
     * More than two activities give the list view. Otherwise both slots start as a black default
     * going activity; each non-going activity overwrites slot 0 and a going one overwrites slot 1.
     * Example: {"5" Work, "0" Leave} gives coming=Work and going=Leave. {"0"} alone leaves the
     * default going activity in slot 0 as well.
     */
    private ViewState determineCGAtActivities(final CostCenter cc, final Collection<Activity> collection) {
        if (collection.size() > 2)
            return ViewState.SHOW_ACTIVITIES;
        final String going = YellowFleetApp.getAppContext().getString(R.string.going);
        mComingGoingPair.clear();
        mComingGoingPair.add(Pair.create(cc, new Activity(GOING_ID, 0).complete(going, Color.BLACK)));
        mComingGoingPair.add(Pair.create(cc, new Activity(GOING_ID, 0).complete(going, Color.BLACK)));
        for (final Activity one : collection) {
            if (!one.getId().equals(GOING_ID)) {
                mComingGoingPair.set(0, Pair.create(cc, one));
            } else {
                mComingGoingPair.set(1, Pair.create(cc, one));
            }
        }
        return ViewState.SHOW_COMING_GOING;
    }

    // --------------------------------------------------------------------------------

    public void openCostCenter(final CostCenter entry, final boolean onlyOnline) {
        AppUtils.checkMainThread();

        if (!testProperlyState(ViewState.SHOW_COST_CENTERS)) {
            return;
        }

        // An entry without an id that reports going() cannot be opened for activities.
        if (entry.getId() == null && entry.going()) {
            makeError("Cost center to book 'going'");
            return;
        }

        mSelectedCostCenter = entry;
        // Set synchronously so the completion's state check matches; mActivities is cleared so
        // stale entries cannot show.
        mState.setValue(ViewState.FETCH_ACTIVITIES);
        mActivities.clear();
        Logger.get().d(TAG, "Open " + entry);

        // A non-null result marks success; otherwise the activity error text is built from the
        // error.
        mBackend.fetchActFor(entry, onlyOnline).whenCompleteAsync((results, error) -> {
            if (results != null) {
                // API call was successful
                if (testProperlyState(ViewState.FETCH_ACTIVITIES)) {
                    mActivities.addAll(sortActivities(results, mLastBooking.get(mQueryPersons.get(0).Key)));
                    final ViewState state = determineCGAtActivities(mSelectedCostCenter, results);
                    mUserPath.addLast(state);
                    mState.postValue(state);
                }
            } else {
                // some error happened
                makeError(combineErrorMsg(R.string.wt_model_flow_error_act, error));
            }
        });
    }

    /**
     * Path top is the current state; it is popped and the previous entry shown. Example: path
     * [SHOW_COST_CENTERS, SHOW_ACTIVITIES] in SHOW_ACTIVITIES returns to SHOW_COST_CENTERS. CLOSE
     * passes the check but changes nothing, and FETCH states end in ERROR.
     */
    public void stepBack() {
        AppUtils.checkMainThread();
        if (testProperlyState(ViewState.SHOW_ACTIVITIES, ViewState.SHOW_COMING_GOING, ViewState.SHOW_COST_CENTERS, ViewState.CLOSE, ViewState.ERROR)) {
            final ViewState state = Objects.requireNonNull(mState.getValue());
            switch (state) {
                case SHOW_ACTIVITIES:
                case SHOW_COST_CENTERS:
                case SHOW_COMING_GOING:
                    // if nothing to remove, return to CLOSE (back clicked)
                    if (mUserPath.size() <= 1 || state != mUserPath.pollLast()) {
                        mState.setValue(ViewState.CLOSE);
                        return;
                    }
                    mState.setValue(mUserPath.peekLast());
                    return;

                case ERROR:
                    mState.setValue(ViewState.CLOSE);
                    return;

                default:
                    break;
            }
        }
    }

    // --------------------------------------------------------------------------------

    public void book(final List<Driver.Storage> persons, final CostCenter cc, final Activity act, final boolean addPhotos) {
        AppUtils.checkMainThread();

        // Booking is allowed from any of the three shown states and does not change the state
        // while the request runs.
        if (!testProperlyState(ViewState.SHOW_COST_CENTERS, ViewState.SHOW_ACTIVITIES, ViewState.SHOW_COMING_GOING))
            return;

        // Reset before the request and set only on success, so lastBookingState reports false
        // after a failed or pending booking.
        mLastBookingWasSucceeded = false;
        mBackend.bookFor(persons, cc, act, addPhotos).whenCompleteAsync((results, error) -> {
            if (error == null) {
                // only on no error
                mUserPath.clear();
                mLastBookingWasSucceeded = true;
                mState.postValue(ViewState.CLOSE);
            } else {
                makeError(combineErrorMsg(R.string.wt_model_flow_error_booking, error));
            }
        });
    }

    public boolean lastBookingState() {
        return mLastBookingWasSucceeded;
    }

    // --------------------------------------------------------------------------------

    public void createCostCenter(final String name, final List<Driver.Storage> persons) {
        AppUtils.checkMainThread();

        // Requires the create permission from the settings, which is false until settings have
        // been loaded.
        if (!testProperlyState(ViewState.SHOW_COST_CENTERS, ViewState.SHOW_ACTIVITIES, ViewState.SHOW_COMING_GOING))
            return;

        if (!mSettings.second) {
            makeError("You are not authorized to create a new cost-center.");
            return;
        }

        // Clearing the path makes the new cost center's view its only entry, so stepBack from it
        // closes the flow.
        mState.setValue(ViewState.FETCH_ACTIVITIES);
        mActivities.clear();
        mUserPath.clear();

        // Runs the creation and the no-cost-center activity fetch together and pairs the new id
        // with the activities; a failure of either leaves payload null.
        mBackend.createCostCenter(name, persons).thenCombineAsync(mBackend
                .fetchActFor(new CostCenter(null), false), (id, activities) ->
                            Pair.create(id, activities))
                .whenCompleteAsync((payload, error) -> {
                    if (payload == null) {
                        makeError(combineErrorMsg(R.string.wt_model_flow_error_add_cc, error));
                        return;
                    }

                    // API call was successful
                    if (testProperlyState(ViewState.FETCH_ACTIVITIES)) {
                        // Builds the id-to-activity map for the new cost center; with duplicate
                        // ids the last one wins.
                        final Map<String, Activity> items = new HashMap<>();
                        for (final Activity one : payload.second)
                            items.put(one.getId(), one);

                        mSelectedCostCenter = new CostCenter(payload.first, name, items);
                        mActivities.addAll(sortActivities(payload.second, mLastBooking.get(mQueryPersons.get(0).Key)));
                        final ViewState state = determineCGAtActivities(mSelectedCostCenter, payload.second);
                        mUserPath.addLast(state);
                        mState.postValue(state);
                    }
                });
    }

    // --------------------------------------------------------------------------------

    public List<CostCenter> costCenter() {
        // Returns the internal list itself, so callers see later changes and their own changes
        // alter the model.
        return mCostCenters;
    }

    public Map<String, Utils.LastBookings> lastBookings() {
        return mLastBooking;
    }

    public String recentBookedCostCenterID() {
        return mLastBookedCostCenter;
    }

    public Pair<Utils.WithoutCCState, Boolean> settings() {
        return mSettings;
    }

    public Map<String, List<Driver.Storage>> availableKeys() {
        return mKeys;
    }

    public List<Activity> activities() {
        return mActivities;
    }

    public CostCenter selectedCostCenter() {
        return mSelectedCostCenter;
    }

    public Pair<CostCenter, Activity> coming() {
        // Reads slot 0, which is filled only when determineCGAtActivities took the coming/going
        // path.
        return mComingGoingPair.get(0);
    }

    public Pair<CostCenter, Activity> going() {
        return mComingGoingPair.get(1);
    }

    public OnlineLastBooking.RealBookingEntry lastRealBooking() {
        return mRealLastBookingEntry.get();
    }

    public String errorMessage() {
        return mLastErrorMessage;
    }

    // --------------------------------------------------------------------------------

    private String combineErrorMsg(@StringRes final int unknownErrMsg, final Throwable error) {
        // Starts with the localized base text and unwraps one level of cause. An API exception
        // with 404 adds the person-not-found text; other codes add the message or the code.
        // Example: code 500 with no message gives "<base> [error code: 500]". Any other throwable
        // adds its string form.
        String msg = YellowFleetApp.getAppContext().getString(unknownErrMsg);
        if (error != null) {
            final Throwable cause = error.getCause() != null ? error.getCause() : error;
            if (cause instanceof YfApiException) {
                final YfApiException ex = (YfApiException) cause;
                int errorCode = ex.httpResponse();
                switch (errorCode) {
                    case 404:
                        msg += " [" + YellowFleetApp.getAppContext().getString(R.string.person_not_found) + "]";
                        break;

                    default:
                        final String exMsg = ex.getMessage();
                        try {
                            msg += exMsg != null ? (" [" + exMsg + "]") : (" [error code: " + errorCode + "]");
                        } catch (Throwable ignore) {
                            msg += " [error code: " + errorCode + "]";
                        }
                        break;
                }
            } else {
                msg += " [" + cause + "]";
            }
        }
        return msg;
    }

    private void makeError(final String error) {
        // Uses postValue, so it can be called from main-thread checks and completion callbacks
        // alike.
        Logger.get().e(TAG, "Model failed: " + error);
        mLastErrorMessage = error;
        mUserPath.clear();
        mState.postValue(ViewState.ERROR);
    }

    /**
     * Returns a sorted copy. Without usage data it uses natural order; otherwise used activities
     * come first by descending usage, then unused ones in natural order. Example: usage {A:3,
     * B:1.5} and activities C, B, A, D give A, B, C, D.
     */
    private static List<Activity> sortActivities(final Collection<Activity> collection, final Utils.LastBookings lastBookings) {
        final List<Activity> entries = new ArrayList<>(collection);
        final Map<String, Float> mostUsed = lastBookings != null ? lastBookings.recentlyActivities() : null;
        if (mostUsed == null || mostUsed.isEmpty()) {
            Collections.sort(entries);
        } else {
            Collections.sort(entries, (u, v) -> {
                final Float usageU = mostUsed.get(u.getId());
                final Float usageV = mostUsed.get(v.getId());
                if (usageU == null && usageV == null)
                    return u.compareTo(v);
                else if (usageU != null && usageV != null)
                    return usageV.compareTo(usageU);
                else if (usageU == null)
                    return 1;
                else
                    return -1;
            });
        }
        return entries;
    }
}
