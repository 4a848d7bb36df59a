/*
 * Fetches device properties from the portal through a cached API request and hands them out as
 * maps of typed Container values via futures. acquire queues each request under mLockRequests in a
 * cached or a forced list. Only the request that finds its list empty starts the network call; the
 * others just wait on their futures. When the response is parsed, registered IEmbedHandlers fill
 * in defaults for missing properties and, on FORCED loads, receive the values themselves. Then the
 * queued requests are drained, and each future is completed with only the keys it asked for. The
 * parsed device names are also saved to preferences.
 */
package de.belmeza.yellowfleetapp.core.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides the main interface for getting device properties provided by portal. The interface works lazily.
 * If a ui wants to get properties, a request must be made.
 *
 */
public class CarProperties {
    final private static String TAG = "CarProperties";

    /**
     * The list contains all properties we will use inside the App.
     */
    public enum Property {
        /**
         * Each constant holds the portal key, the raw value type whose public constructor is fed
         * the JSON value, and an optional output type built from that raw value.
         */
        FIRMWARE("box_firmware", String.class, null),
        CONNECTION_STATE("display_connection_state", Integer.class, null),
        MANUFACTURER("display_manufacturer", String.class, null),
        MODEL("display_model", String.class, null),
        DASHBOARD_SORT("module_dashboard_sort", String.class, null),
        /**
         * The portal string is turned into a Long through Long's String constructor, which is what
         * Container.asLong expects.
         */
        MODULE_RIGHTS("module_rights", String.class, Long.class),
        STRICT_AUTHENTICATION("strict_authentication", Integer.class, null),
        WORK_TIME_BOOK_WITHOUT_CC("work_time_options", Integer.class, null),
        WORK_TIME_CREATE_CC("work_time_create_cc", Integer.class, null),
        CAR_CONNECT_EASY_DISCONNECT("car_connect_easy_disconnect", Integer.class, null),
        LOCATION_AVAILABILITY("location_availability", Integer.class, null),
        DISPLAY_LOCATION_STATE("display_location_state", Integer.class, null),
        DISPLAY_START_EVENT("display_start_event", String.class, null),
        TOMTOM_MAP_DOWNLOAD_ONLY_WLAN("tomtom_map_download_only_wlan", Integer.class, null),
        DISPLAY_ORDER_FORMAT_TITLE("display_order_format_title", String.class, null),
        DISPLAY_ORDER_FORMAT_SUBTITLE("display_order_format_subtitle", String.class, null),
        DISPLAY_ORDER_FORMAT_DESTINATIONS("display_order_format_destinations", String.class, null),
        DLC_USE_WORKTIME("dlc_use_worktime", Integer.class, null),
        /**
         * The string goes through DisplayMainUiTypeConverter, whose constructor rejects unknown
         * values and so drops the key from results.
         */
        DISPLAY_MAIN_UI("display_main_ui", String.class, DisplayMainUiTypeConverter.class);

        final private String mName;
        final private Class<?> mType;
        final private Class<?> mOutputType;

        Property(@NonNull String key, @Nullable Class<?> type, @Nullable Class<?> outputType) {
            mName = key;
            mType = type;
            mOutputType = outputType;
        }

        private String apiName() {
            return mName;
        }

        @Nullable
        private Class<?> valueType() {
            return mType;
        }

        @Nullable
        private Class<?> outType() {
            return mOutputType;
        }

        @Nullable
        private static Property lookUp(@NonNull String propName) {
            for (Property item : values()) {
                if (item.apiName().compareToIgnoreCase(propName) == 0) {
                    return item;
                }
            }

            return null;
        }
    }

    /**
     * Currently supported main display user interface types
     */
    public enum DisplayMainUiType {
        DASHBOARD,
        TERMINAL
    }

    /**
     * Represents the output type for 'display_main_ui' property.
     */
    public static class DisplayMainUiTypeConverter {
        final private DisplayMainUiType mType;

        public DisplayMainUiTypeConverter(@NonNull String keyFromPortal) {
            // Upper-casing lets "terminal" and "Terminal" both match.
            switch (keyFromPortal.toUpperCase()) {
                case "TERMINAL":
                    mType = DisplayMainUiType.TERMINAL;
                    break;
                case "DASHBOARD":
                    mType = DisplayMainUiType.DASHBOARD;
                    break;
                default:
                    throw new IllegalArgumentException("Portal value for '" + Property.DISPLAY_MAIN_UI.apiName() + "' is wrong: " + keyFromPortal);
            }
        }

        public DisplayMainUiType type() {
            return mType;
        }

        @NonNull
        @Override
        public String toString() {
            return "MainUI-Type[" + mType + "]";
        }
    }

    /**
     * The interface is injected by code pieces inside the app to handle new values from portal
     * for a {@link Property}.
     */
    public interface IEmbedHandler {
        /**
         * Lets a handler pick the properties it wants; the other callbacks only fire for those
         * properties.
         */
        boolean isAimedItem(@NonNull Property propKey);

        /**
         * Called only on FORCED loads, with the converted value; a throw is logged per handler.
         */
        void handleItem(@NonNull Property propKey, @NonNull Container propValue) throws Throwable;

        /**
         * Must return an object with a "value" key for Container to read, or null to leave the
         * property missing.
         */
        default JSONObject insertDefault(@NonNull Property propKey) throws Throwable {
            return null;
        }

        /**
         * Called on every load where the portal sent the property.
         */
        default void handleExisting(@NonNull Property propKey) {
        }
    }

    /**
     * A container for transport values from api to application.
     * The class automatically converts the value to the preset type.
     */
    public static class Container {
        final private Object mValue;

        private Container(@NonNull JSONObject src, @NonNull Property propType) throws Exception {
            Object intermediate = null;

            Object original = src.get("value");

            // Each public constructor of the raw type is tried with the JSON value until one
            // accepts it. For example, a JSON number 1 for an Integer property builds an Integer,
            // and failing constructors are silently skipped.
            for (Constructor<?> item : propType.valueType().getConstructors()) {
                try {
                    intermediate = item.newInstance(original);
                    break;
                } catch (Throwable e) {/*expected*/}
            }

            // No constructor accepted the value; the caller logs this and leaves the key out of
            // the result.
            if (intermediate == null) {
                throw new NoSuchMethodException("No constructors for " + src);
            }

            if (propType.outType() == null) {
                mValue = intermediate;
            } else {
                // The output type needs a public constructor taking exactly the intermediate's
                // class, e.g. DisplayMainUiTypeConverter(String).
                final Constructor<?> cctor = propType.outType().getConstructor(intermediate.getClass());
                mValue = cctor.newInstance(intermediate);
            }
        }

        @Nullable
        public String asString() {
            return (String) mValue;
        }

        /**
         * Plain casts: a property stored with a different type throws ClassCastException, so
         * asLong only suits Long-output properties such as MODULE_RIGHTS.
         */
        public int asInt() {
            return (int) mValue;
        }

        public long asLong() {
            return (long) mValue;
        }

        public DisplayMainUiType asUiType() {
            // Any value that is not a converter yields DASHBOARD.
            return mValue instanceof DisplayMainUiTypeConverter ? ((DisplayMainUiTypeConverter) mValue).type() : DisplayMainUiType.DASHBOARD;
        }

        @Override
        public String toString() {
            return "[Content: " + mValue + "]";
        }
    }

    /**
     * If gets requested {@link Property}s can\'t be found by portal but they are needed by the app's UI, they will be 'faked'
     * through calling the individual handlers.
     */
    final private static List<IEmbedHandler> gEmbedHandlers = Collections.synchronizedList(new ArrayList<>());

    /**
     * Handlers are deduplicated by class name, so a second instance of the same class is ignored
     * and the first one stays.
     */
    public static void registerExternalHandler(IEmbedHandler embedHandler) {
        synchronized (gEmbedHandlers) {
            for (IEmbedHandler item : gEmbedHandlers) {
                if (item.getClass().getName().equals(embedHandler.getClass().getName())) return;
            }

            gEmbedHandlers.add(embedHandler);
        }
    }

    /**
     * Guards both request lists; each entry pairs the requested keys with the future that waits
     * for them.
     */
    private static final Object mLockRequests = new Object();
    final static private List<Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>>> mCachedRequests = new ArrayList<>();
    final static private List<Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>>> mForcedRequests = new ArrayList<>();

    @NonNull
    private static Pair<Boolean, ChainableFuture<Map<Property, Container>>> insertRequests(@NonNull ApiUtils.CacheDefines cacheType, @NonNull Property... keys) {
        List<Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>>> currentRequests;
        boolean inProgress;
        ChainableFuture<Map<Property, Container>> future;

        synchronized (mLockRequests) {
            // FORCED requests always join the forced list. Others join it while a forced load is
            // pending, so the fresh result serves them too, and otherwise join the cached list. If
            // the chosen list was already non-empty, a fetch is running whose completion will
            // drain this entry.
            currentRequests = (cacheType != ApiUtils.CacheDefines.FORCED ? (mForcedRequests.isEmpty() ? mCachedRequests : mForcedRequests) : mForcedRequests);
            inProgress = !currentRequests.isEmpty();
            currentRequests.add(Pair.create(keys, (future = ChainableFuture.incompleteFuture())));
        }

        return Pair.create(inProgress, future);
    }

    @NonNull
    @WorkerThread
    public static ChainableFuture<Map<Property, Container>> acquire(@NonNull ApiUtils.CacheDefines cacheType, @NonNull Property... keys) {
        // No keys means an empty result with no network call.
        if (keys.length == 0) return ChainableFuture.completedFuture(new HashMap<>());

        final Pair<Boolean, ChainableFuture<Map<Property, Container>>> inserted = insertRequests(cacheType, keys);
        // A fetch is already running and will complete this future when it drains the list.
        if (inserted.first) return inserted.second;

        final Context context = YellowFleetApp.getAppContext();

        // FORCED loads use the WAIT_FOR_RESULT cache bypass; every other cache type uses
        // IMMEDIATELY_RETURN.
        final ChainableFuture<JSONObject> asyncRunnable = ApiProcessor.request(ApiUtils.makeRequest(op -> op.setUrlPath(FleetCommands.Cmd.GET_DEVICE_PROPERTIES)).hostAsync())
            .enqueueWithCache(context, cacheType.get(ApiUtils.CacheClients.CAR_PROPERTY),
                (cacheType == ApiUtils.CacheDefines.FORCED ? ApiProcessor.YfRequest.CacheBypass.WAIT_FOR_RESULT : ApiProcessor.YfRequest.CacheBypass.IMMEDIATELY_RETURN)
            );

        asyncRunnable.thenApplyAsync(java -> {
            Set<String> devices = new HashSet<>();
            Map<String, JSONObject> ret = new HashMap<>();

            // Properties of all devices go into one map by name, so a later device overwrites an
            // earlier one with the same name.
            final JSONArray items = java.getJSONArray("items");

            for (int i=0; i<items.length(); i++) {
                final JSONObject device = items.getJSONObject(i);

                if (device.has("_embedded")) {
                    final JSONArray properties = device.getJSONObject("_embedded").getJSONArray("properties");

                    for (int j = 0; j < properties.length(); j++) {
                        final JSONObject item = properties.getJSONObject(j);
                        ret.put(item.getString("name"), item);
                    }
                }

                {
                    // For example, name "Van 3" with plate "X 1" becomes "Van 3 / X 1". A missing
                    // name gives "--", and a plate equal to the name is not repeated.
                    String deviceName = device.optString("name", "--");
                    String licensePlate = device.optString("license_plate", "");

                    if (!licensePlate.isEmpty() && !licensePlate.equals(deviceName)) {
                        deviceName += " / " + licensePlate;
                    }

                    devices.add(deviceName);
                }
            }

            if (!devices.isEmpty()) {
                // A HashSet drops duplicate names, but the ";"-joined order is not fixed.
                PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().putString("pref_device_display", String.join(";", devices)).apply();
            }

            return ret;
        }).whenCompleteAsync((ok, error) -> {
            // A null result is treated as failure and goes to the error overload.
            if (ok != null) processAllRequests(cacheType, ok); else processAllRequests(cacheType, error);
        });

        return inserted.second;
    }

    public static void processAllRequests(@NonNull ApiUtils.CacheDefines cacheType, @NonNull Throwable error) {
        Logger.get().e(TAG, "processAllRequests() failed", error);
        // Cached requests are always failed; forced ones only when this load was FORCED, so they
        // otherwise keep waiting for their own fetch.
        final List<Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>>> currentRequests = gatherForResults(cacheType);

        for (Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>> item : currentRequests) {
            item.second.completeExceptionally(error);
        }
    }

    public static void processAllRequests(@NonNull ApiUtils.CacheDefines cacheType, @NonNull Map<String, JSONObject> propsCollection) {
        // Runs on the "AG.common" pool. Handler failures are only logged, so the queued futures
        // are still completed.
        ChainableFuture.runAsync(() -> {
            try {
                // This may add default entries to propsCollection, so the checks and lookups below
                // also see those defaults.
                provideToHandleMissing(propsCollection);

                if (cacheType == ApiUtils.CacheDefines.FORCED && !propsCollection.isEmpty()) {
                    provideToExternalHandler(propsCollection);
                }
            } catch (Throwable err) {
                Logger.get().e(TAG, "processAllRequests() handlers failed", err);
            }

            // Draining after the handlers run means waiting callers already see the defaults.
            final List<Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>>> currentRequests = gatherForResults(cacheType);

            for (Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>> req : currentRequests) {
                final Map<Property, CarProperties.Container> result = new HashMap<>();

                // Each request gets only its own keys; keys that fail conversion are logged and
                // omitted.
                for (Property key : req.first) {
                    final JSONObject value = propsCollection.get(key.apiName());

                    if (value != null ) {
                        try {
                            result.put(key, new CarProperties.Container(value, key));
                        } catch (Exception err) {
                            Logger.get().e(TAG, "processAllRequests(" + key + ") conversion failed", err);
                        }
                    }
                }

                // A partial result completes normally; only a request with no usable key fails,
                // with NotAvailableError.
                if (!result.isEmpty()) {
                    req.second.complete(result);
                } else {
                    req.second.completeExceptionally(new CarProperties.NotAvailableError());
                }
            }
        }, QueuedExecutor.Pool.instance().byName("AG.common")).whenCompleteAsync(Logger.onFailedResult(TAG, "failed on processAllRequests()"));
    }

    /**
     * Lets the injected handlers provide default values for all missing properties and informs them about the existing ones.
     */
    private static void provideToHandleMissing(@NonNull Map<String, JSONObject> propsCollection) throws Throwable {
        // Holding the handler list lock makes registration wait until this pass ends. Properties
        // are visited in enum order.
        synchronized (gEmbedHandlers) {
            if (!gEmbedHandlers.isEmpty()) {
                for (Property prop : Property.values()) {
                    if (!propsCollection.containsKey(prop.apiName())) {
                        for (IEmbedHandler handler : gEmbedHandlers) {
                            if (handler.isAimedItem(prop)) {
                                JSONObject fakedEntry = handler.insertDefault(prop);
                                if (fakedEntry != null) propsCollection.put(prop.apiName(), fakedEntry);
                            }
                        }
                    } else {
                        for (IEmbedHandler handler : gEmbedHandlers) {
                            if (handler.isAimedItem(prop)) {
                                handler.handleExisting(prop);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Redirects all received properties known by the application to the handlers aiming at them.
     */
    private static void provideToExternalHandler(Map<String, JSONObject> propsCollection) throws Exception {
        // One Container is built only when a handler wants the property and is shared by all
        // handlers. A conversion exception ends this whole pass and is caught by
        // processAllRequests.
        synchronized (gEmbedHandlers) {
            if (!gEmbedHandlers.isEmpty()) {
                for (Map.Entry<String, JSONObject> entry : propsCollection.entrySet()) {
                    Property prop = Property.lookUp(entry.getKey());

                    if (prop != null) {
                        Container content = null;
                        for (IEmbedHandler handler : gEmbedHandlers) {
                            if (handler.isAimedItem(prop)) {
                                if (content == null) content = new Container(entry.getValue(), prop);
                                try {
                                    handler.handleItem(prop, content);
                                } catch (Throwable err) {
                                    Logger.get().e(TAG, "provideToExternalHandler(" + handler.getClass().getSimpleName() + ") failed", err);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static List<Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>>> gatherForResults(@NonNull ApiUtils.CacheDefines cacheType) {
        synchronized (mLockRequests) {
            // Copies and clears under the lock, so requests added afterwards start a new fetch
            // rather than being lost.
            final List<Pair<Property[], ChainableFuture<Map<Property, CarProperties.Container>>>> currentRequests = new ArrayList<>(mCachedRequests);
            mCachedRequests.clear();

            if (cacheType == ApiUtils.CacheDefines.FORCED) {
                currentRequests.addAll(mForcedRequests);
                mForcedRequests.clear();
            }

            return currentRequests;
        }
    }

    /**
     * Signals that none of the requested properties is available.
     */
    public static class NotAvailableError extends RuntimeException {}
}
