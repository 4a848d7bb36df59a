/*
 * Holds the per-run state of an inventory sync: a token-checked parameter that creates one stepper
 * per start event, and the steppers that build paged API requests and write each page into a
 * temporary database. A stepper is created on its start event and receives a fresh temporary
 * database in init. It then runs createRequest, completeAtStep and transformToNext for each page
 * until a response has no next link. Continuation events are remapped to their start event so they
 * reuse the same stepper. combineResult returns the databases in a fixed order, and close releases
 * them.
 */
package de.belmeza.lib.inventory;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class SyncManagerDetails
{
    /**
     * Each call takes a new token value, making every earlier parameter stale.
     */
    static SyncManager.ISyncParam createParameter(final @NonNull AtomicLong globalToken, final boolean reFetch)
    { return new SyncParamImpl(globalToken, reFetch); }

    private static class StepperInventories extends StepperCommon
    {
        private StepperInventories(final boolean reFetch)
        {
            // Inventories are read from the "inventories" array and stored with
            // Storage::insertInMemObject.
            super(true, reFetch, InvCoreImpl.ApiCmd.FETCH_INVENTORIES, "inventories", Storage::insertInMemObject);
        }

        @Override
        protected void advanceRequest(final @NonNull ApiRequest.Builder<?> apiRequest, final boolean reFetch)
        {
            // An incremental sync asks only for changes after the highest stored version; with a
            // stored maximum of 42 the query is dbversion=42, while a re-fetch always sends
            // dbversion=0.
            long actDBVersion = reFetch ? 0 : Storage.instance().retrieveMaxDBVersion();

            final String urlParams = "dbversion=" + actDBVersion;
            InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "advanceRequest() from: " + urlParams, null);

            apiRequest.setUrlParameters(urlParams);

        }
    }

    private static class StepperBeacon extends StepperCommon
    {
        protected StepperBeacon(final boolean reFetch)
        {
            // Beacons are read from the "beacons" array; the base advanceRequest adds no
            // parameters to their first request.
            super(false, reFetch, InvCoreImpl.ApiCmd.FETCH_INV_BEACONS, "beacons", Storage::insertInMemBeacon);
        }
    }

    /// The implementations
    private static abstract class StepperCommon implements SyncManager.IStepper
    {
        protected StepperCommon(    final boolean                                           isInventory ,
                                    final boolean                                           fullReFetch ,
                                    final @NonNull InvCoreImpl.ApiCmd                       mainRequest ,
                                    final @NonNull String                                   jsonArray   ,
                                    final @NonNull BiSupplier<SQLiteDatabase, JSONObject, Boolean> inserter
        )
        {
            mInventories = isInventory;
            mReFetch     = fullReFetch;
            mMainRequest = mainRequest;
            mJsonArray   = jsonArray;
            mInserter    = inserter;
        }

        private @NonNull String iDent()
        { return mInventories ? "INV" : BEACON; }

        /**
         * Hook for parameters of the first request only; continuation requests use the server's
         * URL as it stands.
         */
        protected void advanceRequest(final @NonNull ApiRequest.Builder<?> apiRequest, final boolean reFetch)
        { }

        @Override
        public void init(final boolean beaconsAvailable)
        {
            // The inventory stepper always gets a database, the beacon stepper only when beacons
            // are enabled, so otherwise its db() stays null.
            if(mInventories || beaconsAvailable)
            {
                final var tmpDB = Storage.createSyncDB(mInventories);
                // The atomic swap lets a database left from an earlier init be closed instead of
                // kept open.
                final var oldDB = mSyncDB.getAndSet(tmpDB);
                if(oldDB != null)
                {
                    InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "StepperCommon#init(" + iDent() + ") unused DB detected", null);
                    oldDB.close();
                }
            }
        }

        @Override
        public ApiRequest.Builder<?> createRequest()
        {
            // Advance synchronisation
            var apiRequest = InvCoreImpl.instance().hostApiCreator().preCreateApiRequest();

            if(mNextURL != null)
            {
                final String nswP = mNextURL;
                // Only the log text is shortened: when the URL starts with API_ROOT_PART_V, that
                // prefix and the one character after it are dropped, while the request itself uses
                // the full mNextURL.
                final String nowP = nswP.startsWith(API_ROOT_PART_V) ? nswP.substring(API_ROOT_PART_V.length()+1) : nswP;
                InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.INFO, "StepperCommon#createRequest(next: " + iDent() + ") with: " + nowP, null);

                apiRequest.setRawUrl(mNextURL);
            }
            else
            {
                // First page: the command path plus any parameters from advanceRequest.
                apiRequest.setUrlPath(mMainRequest);
                advanceRequest(apiRequest, mReFetch);
            }

            return apiRequest;
        }

        @Override
        public void completeAtStep(final JSONObject result) throws Throwable
        {
            // Get the extracted information
            final var jsonArray = result.optJSONArray(mJsonArray);

            // A page without the array stores nothing but is still checked for a continuation
            // link.
            if(jsonArray != null)
            {
                for(int nI = 0; nI < jsonArray.length() ; ++nI)
                {
                    final JSONObject jObj = jsonArray.getJSONObject(nI);

                    // requireNonNull fails if init created no database or close already ran; a
                    // false inserter result aborts the whole sync with SQLException.
                    if(! mInserter.supply(Objects.requireNonNull(mSyncDB.get()), jObj)) throw new SQLException("Cannot insert a new DB entry.");
                }
            }
        }

        /// Returns TRUE if a next step is required
        @Override
        public boolean transformToNext(final JSONObject result) throws Throwable
        {
            // Check if a next (continuation) link was sent
            String nextAdress = null;
            var apiParams = result.optJSONObject("_links");
            if(apiParams != null)
            {
                apiParams = apiParams.optJSONObject("next");
                // A missing href, a JSON null href or a blank href all mean the last page was
                // reached.
                if((apiParams != null) && ! apiParams.isNull("href"))
                {
                    nextAdress = apiParams.getString("href");
                    if(nextAdress.isBlank()) nextAdress = null;
                }
            }

            if(nextAdress != null)
            {
                InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "StepperCommon#transformToNext(" + iDent() + ") continuation detected", null);
                // Kept for this stepper's next createRequest.
                mNextURL = nextAdress;
                return true;
            }
            else mNextURL = null;

            InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "StepperCommon#transformToNext(" + iDent() + ") completion of inventory/beacon fetching", null);
            return false;
        }

        @Override
        public SQLiteDatabase db()
        { return mSyncDB.get(); }

        @Override
        public void close()
        {
            // getAndSet(null) turns a second close into a no-op.
            final var db = mSyncDB.getAndSet(null);
            if(db != null) db.close();
        }

        private @Nullable String mNextURL = null;
        private final @NonNull  AtomicReference<SQLiteDatabase> mSyncDB = new AtomicReference<>(null);

        private final boolean                                           mInventories;
        private final boolean                                           mReFetch;
        private final InvCoreImpl.ApiCmd                       mMainRequest;
        private final String mJsonArray;
        private final BiSupplier<SQLiteDatabase, JSONObject, Boolean> mInserter;
    }

    /**
     * Ends a sync on purpose: either a newer request superseded it, or an event had no usable
     * stepper; syncInventory logs it without a retry.
     */
    static class BrokenSync extends Exception
    {
        private BrokenSync(final @NonNull String what)
        { super(what); }

        private static @NonNull BrokenSync byReSync()
        { return new BrokenSync("New synchronisation request detected"); }

        private static @NonNull BrokenSync byWrongSync()
        { return new BrokenSync("Wrong synchronisation step"); }
    }

    private static class SyncParamImpl implements SyncManager.ISyncParam
    {
        SyncParamImpl(final @NonNull AtomicLong globalToken, final boolean reFetch)
        {
            mGlobalToken = globalToken;
            // incrementAndGet both claims this token and makes every older parameter stale.
            mToken       = mGlobalToken.incrementAndGet();
            mReFetch     = reFetch;

            InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "SyncParamImpl(token: " + mToken + ", re-fetch: " + reFetch + ")", null);
        }

        @Override
        public boolean beaconsAvailable()
        { return mBeaconsAvailable; }

        @Override
        public SyncManager.IStepper getOrCreateMyStep(final @NonNull String event) throws Throwable
        {
            // Checked on every event, so a stale run stops at its next page at the latest.
            if(mToken != mGlobalToken.get()) throw BrokenSync.byReSync();

            StepperCreator stCreate = mSteppers.get(event);

            if(stCreate != null)
            {
                final var atStep  = stCreate.container();
                // A stepper is built on each start event, but only the one stored into the empty
                // container is initialised and used.
                final var newStep = stCreate.creator().supply(mReFetch);

                if(atStep.compareAndSet(null, newStep))
                {
                    InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "getOrCreateMyStep(" + event + ") DB created", null);
                    newStep.init(mBeaconsAvailable);
                }
            }
            else
            {
                // A continuation event uses the stepper of its start event
                final var prevCall = gReMapOnContinuation.get(event);
                // An unknown event leaves stCreate null.
                stCreate = (prevCall != null) ? mSteppers.get(prevCall) : null;
            }

            // With beacons enabled, a continuation arriving before its start event's stepper
            // exists is rejected as a wrong step.
            if((stCreate == null) || (mBeaconsAvailable && (stCreate.container().get() == null))) throw BrokenSync.byWrongSync();

            return stCreate.container().get();
        }

        @Override
        public SQLiteDatabase[] combineResult()
        {
            // Index 0 holds the inventory database and index 1 the beacon database; without
            // beacons the beacon chain never starts, giving [inventoryDB, null].
            SQLiteDatabase[] dbArray = new SQLiteDatabase[gEventSequence.size()];

            for(int nI = 0, nS = dbArray.length; nI < nS ; ++nI)
            {
                final StepperCreator       stCreate = mSteppers.get(gEventSequence.get(nI));
                final SyncManager.IStepper step     = stCreate.container().get();

                dbArray[nI] = step == null ? null :step.db();
            }

            return dbArray;
        }

        @Override
        public void close() throws IOException
        {
            // Only installed steppers are closed, and each closes its own temporary database.
            for(final var creator: mSteppers.values())
            {
                final var atStep = creator.container();

                var step = atStep.get();
                if(step != null) step.close();
            }
        }

        private final @NonNull  AtomicLong       mGlobalToken;
        private final           long             mToken;
        private final           boolean          mReFetch;
        /**
         * One container per start event; Map.of keeps the key set fixed.
         */
        private final @NonNull  Map<String, StepperCreator> mSteppers = Map.of( SyncManager.EVENT_START       , new StepperCreator(new AtomicReference<>(null), StepperInventories::new),
                                                                                SyncManager.EVENT_START_BEACON, new StepperCreator(new AtomicReference<>(null), StepperBeacon    ::new));
        /**
         * Read once at construction, so a setting change does not affect a running sync.
         */
        private final           boolean          mBeaconsAvailable = InvCoreImpl.instance().useBeacons();
    }

    private static final String BEACON = "BEACON";

    /**
     * Prefix used only to shorten continuation URLs in the log.
     */
    private static final String API_ROOT_PART_V = "https://api.provider.example/api/v";

    /**
     * Fixes the order of databases in combineResult.
     */
    private static final @NonNull List<String> gEventSequence = List.of( SyncManager.EVENT_START, SyncManager.EVENT_START_BEACON);
    /**
     * Maps each continuation event to the start event whose stepper it continues.
     */
    private static final @NonNull Map <String, String> gReMapOnContinuation = Map.of( SyncManager.EVENT_NEXT, SyncManager.EVENT_START,
                                                                                     SyncManager.EVENT_NEXT_BEACON, SyncManager.EVENT_START_BEACON);

    private static final String TAG = "Inventory" + '-' + SyncManager.class.getSimpleName();

    /**
     * container holds the single stepper of one chain, and creator builds a stepper from the
     * re-fetch flag.
     */
    private record StepperCreator(@NonNull AtomicReference<SyncManager.IStepper> container, @NonNull Supplier<Boolean, SyncManager.IStepper> creator) { }
}
