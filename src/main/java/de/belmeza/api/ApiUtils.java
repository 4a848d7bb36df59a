/*
 * Builds authenticated API request builders for the fleet server and hands them out synchronously
 * or as futures. generalBuildSync resolves the IMEI through fetchImei and attaches a result
 * handler that may report statistics. When an IMEI is present, it also wires in the IMEI
 * consistency check and the token fetcher from tokenFetcher. Skeleton collects options through
 * chained setters, then calls generalBuildSync, lets the caller's callback fill in the builder,
 * and creates the ApiRequest. The CacheDefines enum maps each cache client to its normal or forced
 * cache usage.
 */
package de.belmeza.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.inventory.IApiPreCreator;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

@SuppressWarnings({"OverlyCoupledClass", "OverlyLongMethod"})
public class ApiUtils {

    public static final String TAG = "LibYfApi-ApiFleet";

    private static final String FAKE_IMEI = null;

    // A non-empty alternate IMEI always wins; otherwise the device IMEI is used, but only if
    // DeviceIdentification reports it valid. Both null and "" count as no alternate.
    @NonNull
    public static synchronized String fetchImei(@Nullable String alternateImei) {

        if (alternateImei != null && !alternateImei.isEmpty()) {
            return alternateImei;
        } else if (!DeviceIdentification.get().isImeiValid()) {
            throw new IllegalStateException("IMEI is not defined");
        }

        return DeviceIdentification.get().getImei();
    }

    // The returned function takes an IMEI and a supplier. It builds a POST to AUTH with the body
    // {"type":"vimei","credentials":{"vimei":imei}} and returns whatever the supplier yields for
    // that builder. The builder's own result handler does nothing.
    private static BiSupplier<String, Supplier<ApiRequest.Builder<Void>, String>, String> tokenFetcher() {

        return (vimei, supplier) -> supplier.supply(new ApiRequest.Builder<Void>(vimei, (s, t) -> {
                })
                .setUrlPath(FleetCommands.Cmd.AUTH)
                .setMethod(ApiRequest.Method.POST)
                .setContent(new JSONObject()
                        .put("type", "vimei")
                        .put("credentials", new JSONObject()
                                .put("vimei", vimei)
                        )
                )
        );
    }

    @NonNull
    private static ApiRequest.Builder<?> generalBuildSync(
            final boolean authentication,
            final String altImei,
            final boolean imeiConsistencyCheck,
            final boolean withStatistics,
            final AtomicReference<String> imeiWitness
    ) {

        // With authentication off, imei is null, so the builder below gets no owner and no
        // yfAuthentication setup.
        String imei = authentication ? fetchImei(altImei) : FAKE_IMEI;

        // The witness is set before branching, so callers also learn about a null IMEI; Skeleton's
        // strong callbacks read it from here.
        if (imeiWitness != null) {
            imeiWitness.set(imei);
        }

        // Statistics are reported from the completion handler, so requests built with
        // excludeStatistic never reach StatisticManager.
        BiConsumer<String, Throwable> resultHandle =
                (done, throwable) -> {
                    if (withStatistics)
                        StatisticManager.instance().reportCompletion(done, throwable);
                };

        if (imei == null) {
            return new ApiRequest.Builder<Void>(null, resultHandle);
        } else {
            var builder = new ApiRequest.Builder<String>(imei, resultHandle);

            // The check lambda runs only when consistency checking is on. It throws
            // SecurityException if the device IMEI is invalid or equals one specific listed value,
            // which blocks the request.
            builder.yfAuthentication(imei_ -> {
                        if (!imeiConsistencyCheck)
                            return;
                        if (!DeviceIdentification.get().isImeiValid())
                            throw new SecurityException("IMEI is invalid or missing");
                        else if (DeviceIdentification.get().isImeiValid() &&
                                DeviceIdentification.get().getImei().equals("999999999999GGL"))
                            throw new SecurityException("Not allowed demo action.");
                    },
                    tokenFetcher(),
                    imei
            );

            return builder;
        }
    }

    @SuppressWarnings("NotNullFieldNotInitialized")
    public static class Skeleton<A> {

        @Nullable
        private final Consumer<ApiRequest.Builder<?>> mCallbackSingle;

        @Nullable
        private final BiConsumer<ApiRequest.Builder<?>, A> mCallbackTwin;

        /**
         * Defaults: statistics on, device IMEI, authentication on, consistency check on.
         */
        private boolean mStatistic = true;
        private String mAltImei = null;
        private boolean mAuthentication = true;
        private boolean mConsistencyCheck = true;

        private Executor mBuildExecutor = ChainableFuture.de();

        /**
         * True only for instances from makeStrongRequest, whose callback receives the resolved
         * IMEI instead of the payload.
         */
        private final boolean mStrongImeiInstance;

        /**
         * Exactly one of the two callbacks is set, depending on which constructor ran; buildSync
         * checks them in that order.
         */
        private Skeleton(@Nullable BiConsumer<ApiRequest.Builder<?>, A> callbackTwin, boolean strongImeiInstance) {
            mCallbackTwin = callbackTwin;
            mCallbackSingle = null;
            mStrongImeiInstance = strongImeiInstance;
        }

        private Skeleton(@Nullable Consumer<ApiRequest.Builder<?>> callbackSingle) {
            mCallbackSingle = callbackSingle;
            mCallbackTwin = null;
            mStrongImeiInstance = false;
        }

        public Skeleton<A> excludeStatistic() {
            mStatistic = false;
            return this;
        }

        /**
         * This re-enables authentication, so calling it after noAuthentication undoes that call. A
         * null or empty imei falls back to the device IMEI.
         */
        public Skeleton<A> alternateImei(@Nullable String imei) {
            mAltImei = imei;
            mAuthentication = true;
            return this;
        }

        public Skeleton<A> noAuthentication() {
            mAuthentication = false;
            return this;
        }

        public Skeleton<A> noConsistencyCheck() {
            mConsistencyCheck = false;
            return this;
        }

        /**
         * The executor is used only by the no-argument hostAsync; the producer-based hostAsync
         * ignores it.
         */
        public Skeleton<A> setExecutor(Executor executor) {
            mBuildExecutor = executor;
            return this;
        }

        public Skeleton<A> setExecutorAsync() {
            mBuildExecutor = DefaultExecutor.instance();
            return this;
        }

        /**
         * A callback that modifies the builder runs after the IMEI and auth setup, so it can
         * override those settings before create().
         */
        @SuppressWarnings({"ObjectEquality", "unchecked"})
        private ApiRequest buildSync(final A payload) throws Throwable {

            final var witness = new AtomicReference<String>();
            final var builder =
                    generalBuildSync(mAuthentication, mAltImei, mConsistencyCheck, mStatistic, witness);

            if (mCallbackSingle != null) {
                mCallbackSingle.consume(builder);
            } else if (mCallbackTwin != null) {
                if (!mStrongImeiInstance) {
                    mCallbackTwin.consume(builder, payload);
                } else {
                    // strong instances are created with A = String and receive the resolved IMEI
                    mCallbackTwin.consume(builder, (A) witness.get());
                }
            }

            return builder.create();
        }

        /**
         * A null payload is enough for single and strong skeletons. A weak skeleton's callback
         * will see null here.
         */
        public ApiRequest buildSync() throws Throwable {
            return buildSync(null);
        }

        /**
         * Runs the supplier on the producer's value to make the payload and then builds the
         * request. Any failure in the chain is passed to Logger.onFailedResult with this message.
         */
        public <T> ChainableFuture<ApiRequest> hostAsync(ChainableFuture<T> producer, Supplier<T, A> supplier) {

            return producer.thenApplyAsync(supplier)
                    .thenApplyAsync(this::buildSync)
                    .whenCompleteAsync(
                            Logger.onFailedResult(TAG, "Skeleton::buildAsync(with payload) failed")
                    );
        }

        /**
         * Builds on mBuildExecutor; setExecutorAsync switches it to DefaultExecutor.instance().
         */
        public ChainableFuture<ApiRequest> hostAsync() {

            return ChainableFuture.produceAsync(this::buildSync, mBuildExecutor)
                    .whenCompleteAsync(
                            Logger.onFailedResult(TAG, "Skeleton::buildAsync() failed")
                    );
        }
    }

    public static Skeleton<?> makeRequest(@Nullable Consumer<ApiRequest.Builder<?>> callback) {
        return new Skeleton<>(callback);
    }

    public static <T> Skeleton<T> makeWeakRequest(@Nullable BiConsumer<ApiRequest.Builder<?>, T> callback) {
        return new Skeleton<>(callback, false);
    }

    public static Skeleton<String> makeStrongRequest(@Nullable BiConsumer<ApiRequest.Builder<?>, String> callback) {
        return new Skeleton<>(callback, true);
    }

    public static class ApiPreCreatorImpl implements IApiPreCreator {
        @Override
        public ApiRequest.Builder<?> preCreateApiRequest() {
            // Uses every default: device IMEI, consistency check, statistics and no witness.
            // Throws IllegalStateException when the device IMEI is invalid.
            return generalBuildSync(true, null, true, true, null);
        }
    }

    public enum CacheClients {
        CAR_PROPERTY, FIRM_PROPERTY, PERSONAL_KEYS, FETCH_WT_COST_CENTERS, FETCH_WT_ACTIVITIES,
    }

    public enum CacheDefines {
        NORMAL(), FORCED();

        /**
         * For example, CAR_PROPERTY uses 480 minutes (8 hours) for its first duration and 7 days
         * for its second.
         */
        private final Map<CacheClients, CacheTTL.InPlaceCacheUsage> mNormal = Map.of(
                CacheClients.CAR_PROPERTY, new CacheTTL.InPlaceCacheUsage(480, 7, TimeUnit.MINUTES, TimeUnit.DAYS),
                CacheClients.FIRM_PROPERTY, new CacheTTL.InPlaceCacheUsage(240, 7, TimeUnit.MINUTES, TimeUnit.DAYS),
                CacheClients.PERSONAL_KEYS, new CacheTTL.InPlaceCacheUsage(4, 7, TimeUnit.HOURS, TimeUnit.DAYS),
                CacheClients.FETCH_WT_COST_CENTERS, new CacheTTL.InPlaceCacheUsage(5, 7, TimeUnit.MINUTES, TimeUnit.DAYS),
                CacheClients.FETCH_WT_ACTIVITIES, new CacheTTL.InPlaceCacheUsage(5, 7, TimeUnit.MINUTES, TimeUnit.DAYS)
        );

        /**
         * The same as NORMAL except that every first duration is 0 ms, while the 7-day second
         * duration is kept.
         */
        private final Map<CacheClients, CacheTTL.InPlaceCacheUsage> mForced = Map.of(
                CacheClients.CAR_PROPERTY, new CacheTTL.InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.FIRM_PROPERTY, new CacheTTL.InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.PERSONAL_KEYS, new CacheTTL.InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.FETCH_WT_COST_CENTERS, new CacheTTL.InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.FETCH_WT_ACTIVITIES, new CacheTTL.InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS)
        );

        public CacheTTL.CacheUsage get(CacheClients key) {
            // Every CacheClients constant has an entry in both maps, so requireNonNull only throws
            // if a client is added to the enum without a matching entry.
            return Objects.requireNonNull((this == NORMAL ? mNormal : mForced).get(key));
        }
    }
}
