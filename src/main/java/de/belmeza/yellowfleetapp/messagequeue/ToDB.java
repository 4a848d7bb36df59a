/*
 * Writes outgoing messages into the local message queue through content providers: form rows
 * (pnf), PNA strings (pna) and location rows (process, reached through the small public wrappers).
 * Each insert runs asynchronously, fills the shared columns through addCommonValues and publishes
 * GLOBAL_MESSAGE_ADDED once the insert succeeds. Rows that must wait for a GPS fix have their
 * insert future handed to the GpsSupplier singleton. GpsSupplier drains its queue on a named
 * queued executor, waits for each insert, takes one fix and bulk-updates the GPS of the affected
 * tables.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import android.content.ContentValues;
import android.database.SQLException;

import androidx.annotation.NonNull;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.gps.GpsTracker;
import de.belmeza.yellowfleetapp.database.LocationQueueTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.LocationProvider;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class ToDB
{

    /**
     * Returns the number of inserted rows. It fails without writing anything when there is no
     * valid login, and it fails when bulkInsert reports zero or fewer rows.
     */
    public static ChainableFuture<Integer> pnf(@NonNull
                                               ContentValues[] vals,
                                               boolean store)
    {
        // Only FLEET mode or an active subcontractor session may store messages; otherwise a
        // failed future with IllegalStateException is returned at once.
        if ((SCRegistration.Mode.current(null) != SCRegistration.Mode.FLEET) &&
            !SCSession.isActive(null))
        {
            Logger.get().a("YFForm-ToDB", "no valid subcontractor login, skip storing message data");
            return ChainableFuture.failedFuture(new IllegalStateException("no valid subcontractor login, skip storing message data"));
        }

        Logger.get().d("YFForm-ToDB", "Insert PNF, store: " + store);

        final List<ContentValues> cLst = new ArrayList<>();
        // The rows are copied before the async work starts, so the caller's ContentValues are
        // never changed by the columns added below.
        for (ContentValues v: vals) {cLst.add(new ContentValues(v));}

        final ChainableFuture<Integer> rCF = ChainableFuture.produceAsync(() ->
            {
                for (ContentValues cv: cLst)
                {
                    // Every row starts as waiting for GPS; with store set, that status is replaced
                    // by DO_NOT_SEND a few lines later, and such rows are not handed to
                    // GpsSupplier.
                    addCommonValues(cv, true);
                    // Each row draws its own counter from MessageQueueManager, so a batch of three
                    // rows takes three consecutive numbers.
                    cv.put("yfcounter", MessageQueueManager.getNextMsgEnum());
                    cv.put("statustext", "");
                    cv.put("gpsqueued", 0);
                    cv.put("retrycounter", 0);
                    cv.put("retrytime", 0);
                    if (store) {cv.put("status", MSG_STATE.STATUS_DO_NOT_SEND.toDB());}
                }
                final int inserted = YellowFleetApp.getAppContext().getContentResolver().bulkInsert(PnfProvider.URI, cLst.toArray(new ContentValues[0]));
                // Throwing here completes rCF exceptionally, so the GLOBAL_MESSAGE_ADDED step
                // below is skipped and GpsSupplier drops this entry's table.
                if (inserted <= 0) {throw new SQLException("Values could not save on " + cLst.size() + " entries.");}
                return inserted;
            });

        // wait for gps if needed
        if (!store) {GpsSupplier.instance().add(rCF, "customdialogqueue").run();}

        // The event is published only after a successful insert; a failure is logged by
        // Logger.onFailedResult.
        return rCF.thenApplyAsync((Supplier<Integer, Integer>) res ->
            {
                Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, (Object) null);
                return res;
            })
            .whenCompleteAsync(Logger.onFailedResult("YFForm-ToDB", "Insert PNF failed"));
    }

    /**
     * Waits for the data future, inserts one PNA row and returns its row id. Note that waitForGPS
     * follows store here: a stored PNA starts in WAIT_OF_GPS and goes to GpsSupplier, while an
     * unstored one is READY_TO_SEND at once.
     */
    static @NonNull ChainableFuture<Long> pna(boolean store, ChainableFuture<String> data, int template)
    {

        if ((SCRegistration.Mode.current(null) != SCRegistration.Mode.FLEET) &&
            !SCSession.isActive(null))
        {
            Logger.get().a("MessageQueueManager-ToDB", "no valid subcontractor login, skip storing message data");
            return ChainableFuture.failedFuture(new IllegalStateException("no valid subcontractor login, skip storing message data"));
        }

        final ChainableFuture<Long> rCF = data.thenApplyAsync((message) ->
            {
                Logger.get().d("MessageQueueManager-ToDB", "PNA: " + message);

                final ContentValues cv = new ContentValues();
                // The counter is taken from the message itself, e.g. "X|42|..." gives yfcounter
                // 42, instead of drawing a new number.
                cv.put("yfcounter", getYFCounter(message));
                cv.put("pna_number", template);
                cv.put("pna", message);
                addCommonValues(cv, store);

                // The row id is read from the returned URI's encoded path with "pnatoyf/" removed,
                // e.g. "pnatoyf/17" gives 17. A null URI or path throws NullPointerException and a
                // non-numeric rest throws NumberFormatException; either one fails rCF.
                final long br = Long.parseLong(Objects.requireNonNull(Objects.requireNonNull(YellowFleetApp.getAppContext().getContentResolver()
                                                  .insert(PnaProvider.URI, cv)).getEncodedPath())
                                                  .replace("pnatoyf/", ""));
                // A -1 id is treated as a failed insert.
                if (br == -1) {throw new Exception(String.format("pna could't be inserted in db: %s", data));}

                return br;
            });

        // delayed gps fix
        if (store) {GpsSupplier.instance().add(rCF, "pnatoyfqueue").run();}

        return rCF.thenApplyAsync((Supplier<Long, Long>) id ->
            {
                Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, (Object) null);
                return id;
            })
            .whenCompleteAsync(Logger.onFailedResult("MessageQueueManager-ToDB", "Add new PNA failed"));
    }

    /**
     * Each of these wrappers queues one location row through process; they differ only in com
     * type, the numeric field and the text.
     */
    public static void telemetry(@NonNull GpsPoint point)
    {
        final @NonNull String text = "";
        process(point, YfPortalMessage.SEND_TELEMETRY, 0, text);
    }

    public static void position(@NonNull GpsPoint point, int interval)
    {
        final @NonNull String text = "";
        process(point, YfPortalMessage.SEND_POSITION, interval, text);
    }

    public static void oncePosition(@NonNull GpsPoint point)
    {
        final @NonNull String text = "";
        process(point, YfPortalMessage.DO_REQUEST, 0, text);
    }

    public static void confirmInterval(@NonNull GpsPoint point, int value)
    {
        final @NonNull String text = "";
        process(point, YfPortalMessage.CONF_TIME_INTERVAL, value, text);
    }

    public static void confirmTelemetry(@NonNull GpsPoint point, boolean value)
    {
        // The telemetry switch is sent as seven characters, all zeros except the last, which is 1
        // when telemetry is on.
        final @NonNull String text = value ? "0000001" : "0000000";
        process(point, YfPortalMessage.CONF_TELEMETRY, 0, text);
    }

    /**
     * Queues a location row of the given YFA com type that carries the text as its payload.
     */
    public static void yfaMessage(@NonNull GpsPoint point, int comType, @NonNull String text)
    {
        process(point, comType, 0, text);
    }

    /**
     * Location rows never wait for GPS because the point is already known. The gps column must be
     * set after addCommonValues, which writes an empty GpsPoint there; reversing the order would
     * store the empty point.
     */
    private static void process(final @NonNull GpsPoint point, final int msgType, final int num, final @NonNull String text)
    {
        ChainableFuture.runAsync(() ->
            {
                ContentValues vals = LocationQueueTable.prepareItem(point, num, msgType, text);
                addCommonValues(vals, false);
                vals.put("yfcounter", MessageQueueManager.getNextMsgEnum());
                vals.put("gps", point.toGpsString());
                YellowFleetApp.getAppContext().getContentResolver().insert(LocationProvider.URI, vals);
            })
            .thenAcceptAsync((n) -> Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null))
            .whenCompleteAsync(Logger.onFailedResult("GpsTracker-YFAProcess", "failed to store location message"));
    }

    /**
     * Resets status, counters and gps to their starting values. The driver key and name are filled
     * in only when absent or empty, so values the caller supplied are kept.
     */
    private static void addCommonValues(@NonNull ContentValues cv, boolean waitForGPS)
    {
        cv.put("imei", DeviceIdentification.get().getImei());
        cv.put("inserttime", System.currentTimeMillis());
        cv.put("updatetime", 0);
        // WAIT_OF_GPS marks rows whose position is filled in later by GpsSupplier; other rows are
        // ready to send immediately.
        cv.put("status", (waitForGPS ? MSG_STATE.STATUS_WAIT_OF_GPS : MSG_STATE.STATUS_READY_TO_SEND).toDB());
        cv.put("gpsfix", 0);
        cv.put("gps", (new GpsPoint()).toGpsString());
        cv.put("trycounter", 0);
        if (!cv.containsKey("driverkey") || cv.getAsString("driverkey").isEmpty()) {cv.put("driverkey", Driver.get().getDriver().Key);}
        if (!cv.containsKey("drivername") || cv.getAsString("drivername").isEmpty()) {cv.put("drivername", Driver.get().getName());}
    }

    /**
     * Parses the second '|'-separated field. A message without one throws
     * ArrayIndexOutOfBoundsException, which fails the pna future.
     */
    private static int getYFCounter(String pna)
    {
        return Integer.parseInt(pna.split("\\|")[1]);
    }

    /**
     * Batches GPS updates for freshly inserted rows: callers add an (insert future, table) pair,
     * then call run, which schedules a drain of the shared queue.
     */
    static class GpsSupplier
    {
        // interface and instance
        private static final String QUEUE_NAME = "de.belmeza.yellowfleetapp.messagequeue.ToDB$GpsSupplier";
        private final static String GPS_TAG = "GpsTracker-GpsSupplier";
        /**
         * Created lazily inside the synchronized instance(), so only one queue exists.
         */
        private static GpsSupplier gInstance;

        // members
        private final BlockingQueue<Entry> mQueue;

        public static synchronized GpsSupplier instance()
        {
            if (gInstance == null) {gInstance = new GpsSupplier();}
            return gInstance;
        }

        private GpsSupplier()
        {
            mQueue = new LinkedBlockingQueue<>();
        }

        /**
         * The queue is an unbounded LinkedBlockingQueue, so put does not wait for space; returning
         * this lets the caller chain run().
         */
        private GpsSupplier add(ChainableFuture<?> dbInserted, String table)
        {
            try {mQueue.put(new Entry(dbInserted, table));}
            catch (Throwable t) {/* should not happen */}
            return this;
        }

        private void run()
        {
            // Runs runInternal on the executor named QUEUE_NAME; any failure is only logged.
            ChainableFuture.runAsync(this::runInternal, QueuedExecutor.Pool.instance().byName(QUEUE_NAME))
                .whenCompleteAsync(Logger.onFailedResult(GPS_TAG, "update failed"));
        }
        /**
         * Loops until a drain finds the queue empty, so entries added while a round waits are
         * picked up by the next round. Example: two pnf inserts and one pna insert give tables
         * {customdialogqueue, pnatoyfqueue} and one bulk update. The event is published at the end
         * only if some bulk update returned true.
         */
        private void runInternal() throws Throwable
        {
            GpsPoint point = null;
            boolean updated = false;

            while (true)
            {
                // Entry does not override equals or hashCode, so the set holds each queued entry
                // once by identity.
                final Set<Entry> work = new HashSet<>();
                while (true)
                {
                    final Entry toWork = mQueue.poll();
                    if (toWork == null) {break;}
                    work.add(toWork);
                }

                if (work.isEmpty())
                {
                    if (updated) {Flow.instance().publish(FlowEvent.GLOBAL_MESSAGE_ADDED, null);}
                    return;
                }

                final Set<String> tables = new HashSet<>();
                for (Entry w : work)
                {
                    try
                    {
                        // Blocks until the insert finishes; a failed insert throws here, and its
                        // table is left out.
                        w.mDbInserted.get();
                        tables.add(w.mTable);
                    }
                    catch (Throwable t) {/* DB failure is already logged */}
                }

                if (!tables.isEmpty())
                {
                    // The fix is taken once per run and reused by later rounds of the same run.
                    if (point == null) {point = determineGps();}
                    // The |= keeps updated true once any bulk update has reported true.
                    updated |= Gps.bulkSetMessageGps(point, tables.toArray(new String[0]));
                }
            }
        }

        /**
         * Holds a tracker token while waiting synchronously for a fresh fix; try-with-resources
         * closes the token. On any failure it logs and falls back to the tracker's current point.
         */
        private GpsPoint determineGps()
        {
            try (final GpsTracker.Token token = GpsTracker.instance().acquire())
            {
                // No async here, because we already are controlled by a queued executor and there we already in the right executor pool
                return token.now(false).get();
            }
            catch (Throwable t)
            {
                final GpsPoint point = GpsTracker.instance().now();
                Logger.get().e(GPS_TAG,"determineGps() failed with: " + point, t);
                return point;
            }
        }

        /**
         * Pairs an insert future with the queue table whose rows get the GPS update.
         */
        private static class Entry
        {
            private final ChainableFuture<?> mDbInserted;
            private final String mTable;

            private Entry(ChainableFuture<?> dbInserted, String table)
            {
                mTable = table;
                mDbInserted = dbInserted;
            }

        }
    }

}
