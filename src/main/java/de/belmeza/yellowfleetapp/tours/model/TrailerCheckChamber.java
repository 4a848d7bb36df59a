/*
 * Keeps at most one pending trailer check and persists it with its start time to trailer.json.
 * After a delay it asks the Trailers device for connected trailers, then completes the check with
 * whether the expected beacon was found. The singleton's constructor reloads a stored check and
 * shortens the delay by the time already elapsed, while activate starts and stores a new check.
 * mTrailer is changed only on the UI thread, while file writes and check completion run on
 * background contexts. A generation counter lets only the latest scheduled timer act.
 */
package de.belmeza.yellowfleetapp.tours.model;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.cross.libtours.tourModels.TrailerCheckData;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.core.device.Trailers;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TrailerCheckChamber {

    private static final String  TAG = "CrossTour-TrailerChamber";

    /**
     * Time from starting a check to the trailer query.
     */
    private static final long mDelay = TimeUnit.MINUTES.toMillis(8);
    private static TrailerCheckChamber gInstance;
    /**
     * Created lazily; creating it starts loading any stored check in the background.
     */
    public synchronized static TrailerCheckChamber instance() {
        if (gInstance == null)
            gInstance = new TrailerCheckChamber();
        return gInstance;
    }

    private static File getFile() throws Exception {
        final var path = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), "cross_tours");
        if(!path.isDirectory() && !path.mkdir()) throw new IOException("The tours DB dir could not be created (trailer location)");
        return new File(path, "trailer.json");
    }

    /**
     * Deletes only the stored file; a check already held in memory stays active.
     */
    public static void reset() throws Exception {
        final var file = getFile();
        if (file.isFile() && !file.delete()) throw new IOException("");
    }

    private static String createJson(final TrailerCheckData data) throws JSONException {
        final var json = new JSONObject(data.save());
        // Stores the check's saved form under payload, together with the current time in
        // milliseconds, which the constructor uses to compute elapsed time.
        return new JSONObject().put("time", System.currentTimeMillis()).put("payload", json).toString();
    }

    private static Pair<String, Long> extractJson(final File file) throws Exception {
        final var json = new JSONObject(new String(StorageUtils.readFile(file), StandardCharsets.UTF_8));
        return Pair.create(json.getJSONObject("payload").toString(), json.getLong("time"));
    }

    private Optional<TrailerCheckData> mTrailer;
    /**
     * Generation counter: each attach increments it, making timers from earlier attach calls
     * stale.
     */
    private final AtomicLong mTimeCnt;

    private TrailerCheckChamber() {
        mTrailer = Optional.empty();
        mTimeCnt = new AtomicLong(0);

        ChainableFuture.produceAsync(() -> {
                    final var file = getFile();
                    if (file.isFile()) {
                        final var stored = extractJson(file);
                        // Pairs the check with the milliseconds elapsed since it was stored;
                        // without a file the check is null.
                        return Pair.create(TrailerCheckData.Companion.create(stored.first), System.currentTimeMillis() - stored.second);
                    }
                    return Pair.<TrailerCheckData, Long>create(null, 0L);
                })
                .thenAcceptUI(p -> {
                    // A check activated before loading finished is failed and replaced by the
                    // stored one.
                    if (mTrailer.isPresent()) {
                        final var previous = mTrailer.get();
                        Logger.get().e(TAG, "TrailerCheckChamber() unexpected check detected!");
                        ChainableFuture.runAsync(() -> previous.complete(false), OrderObserver.tourExecutableCtx());
                    }

                    if ((mTrailer = Optional.ofNullable(p.first)).isPresent()) {
                        // If up to 7 minutes have elapsed, waits for the rest of the 8 minutes but
                        // at least 2: 3 minutes elapsed gives 5, and 7 gives 2. Beyond 7 minutes
                        // the full 8 is used, so 10 elapsed gives 8.
                        final var delay = p.second <= (mDelay - TimeUnit.MINUTES.toMillis(1))
                                        ? Math.max(TimeUnit.MINUTES.toMillis(2), mDelay - p.second)
                                        : mDelay;
                        attach(delay);
                    }
                })
                .whenCompleteAsync(Logger.onFailedResult(TAG, "TrailerCheckChamber constructor failed"));
    }

    private void attach(final long delay) {
        final var now = mTimeCnt.incrementAndGet();
        final var m = new AtomicInteger(0);
        final var r = new AtomicReference<YFTimer.Cancelable>();
        // Fires after delay, then every 60 seconds. The first firing of the current generation
        // sends a trailer query, with reset when no trailer is known, and keeps the timer running.
        // The next firing advances the generation and evaluates the result. That firing, and any
        // from a stale generation, cancel the timer.
        r.set(YFTimer.instance().scheduleUI(() -> {
            if (m.compareAndSet(0, 1) && mTimeCnt.get() == now) {
                final var reset = Trailers.instance().current().isEmpty();
                Logger.get().i(TAG, "attach(" + delay + ") send PNA 751 with reset: " + reset);
                Trailers.instance().query(reset);
                return;
            } else if (m.compareAndSet(1, 2) && mTimeCnt.compareAndSet(now, now + 1)) {
                final var current = Trailers.instance().current();
                Logger.get().i(TAG, "attach(" + delay + ") check trailer: " + current);
                try { detach(current); } catch (Throwable ignored) { }
            }
            final var timer = r.getAndSet(null);
            if (timer != null) timer.cancel();
        }, delay, 60000L, TimeUnit.MILLISECONDS));
    }

    private void detach(final Map<String, String> current) throws Throwable {
        mTrailer.ifPresent(trailer -> {
            // Succeeds when no beacon is expected and no trailer is connected, or when the
            // expected beacon id is among the connected trailers.
            final var succeeded = (trailer.getBeaconId().isBlank() && current.isEmpty()) || current.containsKey(trailer.getBeaconId());
            Logger.get().d(TAG, "detach(" + current + ") succeeded: " + succeeded);
            ChainableFuture.runAsync(() -> {
                // The stored file is removed before completion, so the constructor will not reload
                // a finished check.
                try { getFile().delete(); } catch (Exception ignored) {}
                trailer.complete(succeeded);
            }, OrderObserver.tourExecutableCtx());
        });

        // Cleared at once on the UI thread, while deletion and completion run later on the tour
        // context.
        mTrailer = Optional.empty();
    }

    public boolean isChecking() {
        return mTrailer.isPresent();
    }

    public void activate(final TrailerCheckData toAttach) {
        ChainableFuture.runAsyncUI(() -> {
            // A check still pending is completed as failed before it is replaced.
            if (mTrailer.isPresent()) {
                final var previous = mTrailer.get();
                Logger.get().e(TAG, "activate() unexpected check detected!");
                ChainableFuture.runAsync(() -> previous.complete(false), OrderObserver.tourExecutableCtx());
            }

            mTrailer = Optional.of(toAttach);
            // Persists the check before scheduling, so the constructor can resume it with the
            // remaining delay.
            mTrailer.ifPresent(data -> ChainableFuture.runAsync(() -> {
                        final var json = createJson(data).getBytes(StandardCharsets.UTF_8);
                        StorageUtils.writeFile(getFile(), json);

                        Logger.get().d(TAG, "activate(" + data.getBeaconId() + ")");
                        attach(mDelay);
                    })
                    .whenCompleteAsync(Logger.onFailedResult(TAG, "activate(" + data.getBeaconId() + ") failed")));
        });
    }
}
