/*
 * Runs an inventory synchronisation, and optionally a beacon synchronisation, as a chain of events
 * on the Graph, then merges the fetched temporary databases into Storage. syncInventory creates a
 * fresh ISyncParam and fires EVENT_START; creating it invalidates any older run through the shared
 * gToken counter. EventHolder routes start and continuation events to UpdaterInventory or
 * UpdaterBeacon. Each handler fetches one page, stores it, and fires the matching next event while
 * a continuation link exists. On completion the parameter is closed and failures are logged; API
 * errors of 500 and above may schedule a retry alarm, which LibInvTimedJob answers by syncing
 * again.
 */
package de.belmeza.lib.inventory;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.ExecutableContextType;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.IActionNotificator;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.Pair;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 *  Static methods to manage inventories and beacons synchronization.<p>
 *  The synchronization is recognized as constantly broken while any exceptions are thrown.<br>
 *  <br>
 *  If a next synchronization procedure is initialized any previous still executes can't the valid any further.<br>
 *  It means, the previous synchronization will be forced to break at the next regular check point.<br>
 *  The management must assure the regular completion (or force breaking) of any previous before any next synchronization request.
 *
 */
class SyncManager
{
    /**
     * Start events open a chain and next events continue it page by page; SyncManagerDetails maps
     * each next event back to its start event so that the same stepper is reused.
     */
    static final String EVENT_START = "de.belmeza.lib.event.inventory.sync";
    static final String EVENT_START_BEACON = "de.belmeza.lib.event.beacon.sync";

    static final String EVENT_NEXT = "de.belmeza.lib.event.inventory.sync.next";
    static final String EVENT_NEXT_BEACON = "de.belmeza.lib.event.beacon.sync.next";

    static ChainableFuture<Void> syncInventory(final @NonNull Context ctx, final boolean reFetch, final boolean updateBeacons)
    {
        // The application context is kept for the retry alarm, which is scheduled from the
        // completion callback rather than during this call.
        final var context = ctx.getApplicationContext();
        final IActionNotificator acNote = InvCoreImpl.instance().uiNotificator().begin(IActionNotificator.NotifyArea.INVENTORY);
        // Creating the parameter increments gToken, so any sync still running with an older token
        // fails with BrokenSync at its next getOrCreateMyStep check.
        final ISyncParam syncParameter = SyncManagerDetails.createParameter(gToken, reFetch);

        // The start event yields the array of temporary databases from combineResult; the merge
        // runs on the InvCoreImpl.de() executor only if the event chain succeeded.
        return
            Graph.instance()
                .start(SQLiteDatabase[].class, EVENT_START, syncParameter)
                .thenAcceptAsync(values -> Storage.instance().mergeOnUpdate(values, reFetch, updateBeacons), InvCoreImpl.de())
                .whenCompleteAsync((unused, t) ->
                {
                    // Closing comes after the merge because closing the parameter closes every
                    // stepper's temporary database; it runs on success and failure alike.
                    syncParameter.close();

                    if(t != null)
                    {
                        // The completion exception may wrap the real cause, so the origin is
                        // unwrapped before its type is tested.
                        final var origin = ChainableFuture.extractOriginException(t);
                        // A broken sync is only logged. Only API errors of HTTP 500 and above schedule a
                        // retry, and only when retrying is enabled.
                        if( origin instanceof SyncManagerDetails.BrokenSync broken) InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "syncInventory(" + reFetch + ") broken by: ",     broken);
                        else if(    origin instanceof YfApiException       apiE   &&
                                    apiE.httpResponse() >= 500)
                        {
                            InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "syncInventory(" + reFetch + ") failed by API: " + apiE.getMessage(), null);

                            if(InvCoreImpl.instance().useReTry()) onceMoreSync(context);
                        }
                        else InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "syncInventory(" + reFetch + ") failed", origin);
                    }

                    // A failure always reaches the notification; a success is marked successful
                    // with or without beacons.
                    if(InvCoreImpl.instance().useBeacons() || t != null)
                    {
                        if(t != null) acNote.makeFailed(ChainableFuture.extractOriginException(t).toString());
                        else acNote.makeSuccess();
                    }
                    else acNote.makeSuccess();
                }, InvCoreImpl.de());
    }

    /**
     * Replaces any pending retry alarm with one that fires LibInvTimedJob one minute from now.
     * Cancel and launch use the same request code 1971 and the same intent, so the cancel step
     * removes an earlier retry before the new one is set. On Android S and later without
     * exact-alarm permission, the retry is only logged as impossible.
     */
    private static void onceMoreSync(final @NonNull Context context)
    {
        ChainableFuture.runAsyncUI(() ->
        {
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            final var intent   = new Intent(context, LibInvTimedJob.class);
            final var cancelPi = PendingIntent.getBroadcast(context, 1971, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            am.cancel(cancelPi);
            cancelPi.cancel();

            // RTC_WAKEUP takes wall-clock time, so a failure handled at 12:00:00 schedules the
            // retry for 12:01:00.
            final long dayTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(  1);
            final var    launch = PendingIntent.getBroadcast(context, 1971, intent, PendingIntent.FLAG_IMMUTABLE);

            if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !am.canScheduleExactAlarms()) InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "onceMoreSync() could not schedule alarm: no permission", null);
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dayTime, launch);

            InvCoreImpl.instance().logOut(TAG, IExLogger.LogLevel.DEBUG, "onceMoreSync() launch alarm to re-sync", null);
        });
    }

    //
    //  Data work
    //
    private static class UpdaterCommon extends IEventHandler<SQLiteDatabase[]>
    {
        /**
         * mInitEvent starts a chain and triggers the preInitializing hook; mNextEvent is fired for
         * each further page.
         */
        private UpdaterCommon(final @NonNull String initEvent, final @NonNull String nextEvent)
        {
            mInitEvent = initEvent;
            mNextEvent = nextEvent;
        }

        /**
         * Hook run only on the start event, after the token check and stepper creation; the
         * default does nothing.
         */
        void preInitializing(final @NonNull Graph.Completer<?> gCtx, final @NonNull ISyncParam gPara) throws Throwable
        {
        }

        @Override
        public SQLiteDatabase[] onEventProcessing(final @NonNull Graph.Completer<?> ctx, final @NonNull String event, final Object param) throws Throwable
        {
            // propagate passes this same ISyncParam object to the next event, so steppers and
            // their databases persist across pages.
            if( ! (param instanceof ISyncParam sync)) throw new IllegalStateException("Wrong input parameters");

            // Throws BrokenSync when a newer sync has started, which ends this chain before any
            // request is sent.
            final var stepper = sync.getOrCreateMyStep(event);

            if(event.equals(mInitEvent)) preInitializing(ctx, sync);

            final ApiRequest.Builder<?>    apiReq = stepper.createRequest();
            // The request is built asynchronously and enqueued in the background, and get() makes
            // this handler's thread wait until the page arrives.
            final JSONObject jInvRequest = ApiProcessor.request(ChainableFuture.produceAsync(apiReq::create, ChainableFuture.de()))
                                                          .enqueueBackground(InvCoreImpl.instance().ctx())
                                                          .get();

            // The current page is stored before the continuation is checked, so it is written
            // before the next page is requested.
            stepper.completeAtStep(jInvRequest);
            // The next event carries the same parameter; its handler finds the stepper through the
            // continuation map and uses the stored next URL.
            if(stepper.transformToNext(jInvRequest)) propagate(ctx, mNextEvent, sync);

            // Each handled event returns the current array of temporary databases, with null
            // entries for chains not started.
            return sync.combineResult();
        }

        private final @NonNull String mInitEvent, mNextEvent;
    }

    public static class UpdaterInventory extends UpdaterCommon
    {
        public UpdaterInventory()
        {
            super(EVENT_START, EVENT_NEXT);
        }

        @Override
        void preInitializing(final @NonNull Graph.Completer<?> gCtx, final @NonNull ISyncParam gPara) throws Throwable
        {
            // Starts the beacon chain from the inventory start event, so one EVENT_START fans out
            // into both chains; without beacons only the inventory chain runs.
            final boolean beaconsAvailable = gPara.beaconsAvailable();

            if(beaconsAvailable) propagate(gCtx, EVENT_START_BEACON, gPara);
        }
    }

    public static class UpdaterBeacon extends UpdaterCommon
    {
        public UpdaterBeacon()
        {
            super(EVENT_START_BEACON, EVENT_NEXT_BEACON);
        }
    }

    /**
     * Set to the most recently constructed EventHolder.
     */
    private static Graph.ILifecycleManager gEventHolder;

    static class EventHolder implements Graph.ILifecycleManager
    {
        /**
         * Without beacons the beacon handler stays null, so beacon events find no handler.
         */
        EventHolder(final boolean beaconsAvailable)
        {
            mInventoryHandler = new UpdaterInventory();
            mBeaconHandler    = beaconsAvailable ? new UpdaterBeacon() : null;

            gEventHolder = this;
        }

        @Override
        public Pair<IEventHandler<?>, Graph.ExecutableDescription> isStillAlive(final @NonNull String event)
        {
            // Inventory events run on the thread context named lib_inv_main, beacon events on
            // lib_inv_beacon.
            if( event.equals(EVENT_START) ||
                event.equals(EVENT_NEXT)) return Pair.create(mInventoryHandler, new Graph.ExecutableDescription(ExecutableContextType.THREAD, "lib_inv_main"));

            if(event.equals(EVENT_START_BEACON) ||
               event.equals(EVENT_NEXT_BEACON))
            {
                if(mBeaconHandler != null) return Pair.create(mBeaconHandler, new Graph.ExecutableDescription(ExecutableContextType.THREAD, "lib_inv_beacon"));
            }

            // Reached for unknown events and for beacon events when no beacon handler exists.
            return null;
        }

        /**
         * Refuses every registration, so the set of handlers stays fixed after construction.
         */
        @Override
        public boolean addForAlive(final @NonNull String event, final @NonNull IEventHandler<?> handler, final @NonNull Graph.ExecutableDescription descr)
        { return false; }

        // The events

        private final @NonNull  UpdaterInventory mInventoryHandler;
        private final @Nullable UpdaterBeacon    mBeaconHandler;
    }

    public static class LibInvTimedJob extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context cxt, final Intent intent)
        {
            // Alarm target of onceMoreSync; the retry is an incremental sync without re-fetch and
            // without beacon update.
            SyncManager.syncInventory(cxt,false, false);
        }
    }

    /**
     * Per-chain state of one sync: init prepares the temporary database, then createRequest,
     * completeAtStep and transformToNext run in that order for each page, and db exposes the
     * database for combineResult.
     */
    static interface IStepper extends Closeable
    {
        void init(boolean beaconsAvailable);

        ApiRequest.Builder<?> createRequest() throws Throwable;

        void completeAtStep(JSONObject result) throws Throwable;

        // Returns TRUE if further step should be executed
        boolean transformToNext(JSONObject result) throws Throwable;

        SQLiteDatabase db();
    }

    /**
     * Shared by all events of one sync run; close releases every stepper.
     */
    interface ISyncParam extends Closeable
    {
        boolean beaconsAvailable();

        IStepper getOrCreateMyStep(final @NonNull String event) throws Throwable;
        SQLiteDatabase[] combineResult();
    }

    /**
     * Sync generation counter: only the parameter holding the latest value may continue, and older
     * ones end with BrokenSync.
     */
    private static final @NonNull AtomicLong gToken = new AtomicLong(0);

    private static final String TAG = "Inventory" + '-' + SyncManager.class.getSimpleName();
}
