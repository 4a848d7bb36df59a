package de.belmeza.yellowfleetapp.core.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FirmProperties {
    public static final String                                       TAG             = "FirmProperties";
    /**
     * The areas of the settings document that PNA 158 fills: company and device settings.
     */
    public static final String[]                                     SETTING_ENTRIES = { "companySettings", "deviceSettings" };
    private static final List<ChainableFuture<Map<Property, Container>>> mCachedRequests = new ArrayList<>();
    private static final List<ChainableFuture<Map<Property, Container>>> mForcedRequests = new ArrayList<>();
    private static final Object                                          mLockRequests   = new Object();
    private static final List<IEmbedHandler>            gEmbedHandlers  = Collections.synchronizedList(new ArrayList<>());

    /**
     * Registers an {@linkplain IEmbedHandler external handler} to handle the
     * received properties.
     * If a handler handles an item, the remaining handlers are skipped for that item.
     *
     * @param crossHandler
     *         The handler to register.
     */
    public static void registerExternalHandler(final IEmbedHandler crossHandler) {
        synchronized (gEmbedHandlers) {
            gEmbedHandlers.add(crossHandler);
        }
    }

    /**
     * Removes an earlier registered {@linkplain IEmbedHandler external handler} from the list.
     *
     * @param handler
     *         The handler to remove from the list.
     */
    public static void unregisterExternalHandler(final IEmbedHandler handler) {
        synchronized (gEmbedHandlers) {
            gEmbedHandlers.remove(handler);
        }
    }

    /**
     * Wraps the first synchronous part of building the request.
     * If a driver key is set, the person's properties are requested,
     * otherwise the firm's properties.
     *
     * @return A future to the {@linkplain ApiRequest api request}
     */
    private static ChainableFuture<ApiRequest> buildRequest() {
        final String driverKey = Driver.get().getDriver().Key;
        return ApiUtils.makeRequest(rb -> {
                    if (driverKey.isBlank()) {
                        rb.setUrlPath(FleetCommands.Cmd.GET_FIRM_PROPERTIES, DeviceIdentification.get().getImei());
                    } else {
                        rb.setUrlPath(FleetCommands.Cmd.GET_PERSON_PROPERTIES, DeviceIdentification.get().getImei(), driverKey);
                    }
                })
                .excludeStatistic()
                .hostAsync();
    }

    /**
     * Entry point for a new obtain of the firm's properties.
     * Automatically builds the request for both normal and {@linkplain ApiUtils.CacheDefines#FORCED forced}
     * cases.
     *
     * @param defines
     *         Define whether the request should be
     *         {@linkplain ApiProcessor.YfRequest.CacheBypass#IMMEDIATELY_RETURN bypassed or not}
     *         (mostly related to a force-refetch of the values).
     * @return A future to a {@linkplain Map} of all available properties.
     */
    public static ChainableFuture<Map<Property, Container>> acquire(final ApiUtils.CacheDefines defines) {
        final Pair<Boolean, ChainableFuture<Map<Property, Container>>> state       = insertRequests(defines);

        if (state.first) {
            // there is at least one detached instance in flight - simply attach our
            // future and don't look back!
            return state.second;
        }

        // Only the caller that opened an empty queue gets here, so each batch launches at most one
        // request. The defines captured here decide which queues are drained at completion, so a
        // forced result also answers pending cached callers.
        final Context                                            appContext  = YellowFleetApp.getAppContext();

        // This is the single request-launch for all selected instances
        //noinspection resource
        ApiProcessor.request(buildRequest())
                .enqueueWithCache(appContext,
                                  defines.get(ApiUtils.CacheClients.FIRM_PROPERTY),
                                  defines == ApiUtils.CacheDefines.FORCED ? ApiProcessor.YfRequest.CacheBypass.WAIT_FOR_RESULT
                                                                          : ApiProcessor.YfRequest.CacheBypass.IMMEDIATELY_RETURN)
                .whenCompleteAsync((re, ex) -> {
                    // A failed request completes every future of the batch exceptionally instead
                    // of delivering a map.
                    if (re != null) {
                        processRequests(defines, re);
                    } else {
                        processRequests(defines, ex);
                    }
                });

        // Return the caller's future, which is already queued
        return state.second;
    }

    /**
     * Inserts the new request instance into the queues and returns
     * a request-wrapper for the caller to attach its callback to.
     *
     * @param defines
     *         Define whether the request should be a forced on.
     * @return A pair of a boolean & a {@link ChainableFuture}:
     * {@code first} flag indicates the data is already in-flight and {@code second}
     * provides the wrapper for attaching callbacks to.
     */
    @SuppressWarnings("resource")
    private static Pair<Boolean, ChainableFuture<Map<Property, Container>>>
    insertRequests(final ApiUtils.CacheDefines defines) {
        Pair<Boolean, ChainableFuture<Map<Property, Container>>> ret;
        synchronized (mLockRequests) {
            List<ChainableFuture<Map<Property, Container>>> list;
            // Queue choice decides who joins whom. A non-forced call joins a pending forced batch
            // if there is one, and otherwise the cached batch. A forced call only ever joins the
            // forced batch. A non-empty list means a request for that batch is already in flight,
            // so only a caller that finds its list empty launches a new one.
            if (defines != ApiUtils.CacheDefines.FORCED) {
                list = mForcedRequests;
                if (list.isEmpty()) {
                    list = mCachedRequests;
                }
            } else {
                list = mForcedRequests;
            }
            // first is computed before the add, so it is false only for the caller that found the
            // list empty.
            ret = Pair.create(!list.isEmpty(), ChainableFuture.<Map<Property, Container>> incompleteFuture());
            list.add(ret.second);
        }
        return ret;
    }

    /**
     * Processes the request's result, built the {@linkplain Container combinded results}
     * cleans up the queues and forwards the result to all attached callbacks.
     *
     * @param defines
     *         Define whether the request should be a forced only or both type.
     * @param json
     *         The JSON-result from the request.
     */
    public static void processRequests(final ApiUtils.CacheDefines defines, final JSONObject json) {
        // logo handling
        LogoManager.instance().accept(json);

        // External handlers run before the futures complete, on the AG.common executor, so acquire
        // callers see results only after the handlers have seen them. An empty JSON skips the
        // handlers but still completes the waiting futures with an empty map.
        ChainableFuture.runAsync(() -> {
                             if (json.length() > 0) {
                                 provideToExternalHandler(json);
                             }
                             // The lists are drained when this task runs, not when the network
                             // call returns. Callers queued in between get this result too, and
                             // later callers find an empty list and launch a new request.
                             deliverResultContainer(gatherForResults(defines), json);
                         },
                         QueuedExecutor.Pool.instance().byName("AG.common"))
                       .whenCompleteAsync(Logger.onFailedResult(TAG, "failed on processIncomingJson()"));
    }

    /**
     * Handles the exceptional result of the request.
     *
     * @param defines
     *         Define whether the request should be a forced only or both type.
     * @param throwable
     *         The raised exception.
     */
    public static void processRequests(final ApiUtils.CacheDefines defines, final Throwable throwable) {
        Logger.get().e(TAG, "processRequests() failed", throwable);

        for (ChainableFuture<Map<Property, Container>> future: gatherForResults(defines)) {
            future.completeExceptionally(throwable);
        }
    }

    /**
     * Gathers and clears the next batch of requests to be processed.
     *
     * @param defines
     *         Define whether the request should be a forced only or both type.
     * @return A list of requests pending.
     */
    private static List<ChainableFuture<Map<Property, Container>>>
    gatherForResults(final ApiUtils.CacheDefines defines) {
        synchronized (mLockRequests) {
            // Pending cached requests are served by every result,
            // pending forced requests only by a forced result.
            final List<ChainableFuture<Map<Property, Container>>> copy = new ArrayList<>(mCachedRequests);
            mCachedRequests.clear();
            if (defines == ApiUtils.CacheDefines.FORCED) {
                copy.addAll(mForcedRequests);
                mForcedRequests.clear();
            }
            // The futures are completed after the lock is released. A callback that calls acquire
            // again finds the drained list empty and starts a fresh request.
            return copy;
        }
    }

    /**
     * Delivers the processed result {@link Map} of all known {@linkplain Property properties}.
     *
     * @param forList
     *         The list of the requests pending to be processed.
     * @param json
     *         The JSON-result from the obtain-request.
     * @throws Exception
     *         Thrown when: processing the values
     */
    @SuppressWarnings("resource")
    private static void deliverResultContainer(final List<ChainableFuture<Map<Property, Container>>> forList,
                                               final JSONObject json) throws Exception {
        // Every future of the batch receives the same map instance. Properties whose area or entry
        // is missing or JSON null are left out, so callers must expect absent keys.
        Map<Property, Container> result = new HashMap<>();
        for (Property prop : Property.values()) {
            // The area is matched per property, which keeps AUTO_TRANSLATE and PERSONAL_TRANSLATE
            // apart although both use the name autoTranslate.
            final JSONObject area = json.optJSONObject(prop.mArea);
            if (area != null && area.has(prop.mName) && !area.isNull(prop.mName)) {
                try {
                    result.put(prop, new Container(area, prop));
                } catch (Exception e) {
                    Logger.get().e(TAG, "deliverResultContainer(" + prop + ") failed", e);
                }
            }
        }

        for (ChainableFuture<Map<Property, Container>> future: forList) {
            future.complete(result);
        }
    }

    private static void provideToExternalHandler(final JSONObject json) throws Exception {
        // The handler list is held for the whole dispatch, because iterating a synchronizedList
        // needs its own monitor. Register or unregister calls from other threads wait until the
        // dispatch ends.
        synchronized (gEmbedHandlers) {
            HashMap<Property, Container> cache = new HashMap<>();
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Only companySettings and deviceSettings reach the handlers. driverSettings
                // entries, such as PERSONAL_LANGUAGE, are never passed to them.
                if (!Objects.equals(key, "companySettings") &&
                    !Objects.equals(key, "deviceSettings")) {
                    continue;
                }

                JSONObject list = json.getJSONObject(key);

                Iterator<String> subIt = list.keys();
                while (subIt.hasNext()) {
                    // lookUp matches by name only and returns the first declared constant, so
                    // autoTranslate here always maps to AUTO_TRANSLATE; reordering the enum
                    // changes that.
                    Property prop = Property.lookUp(subIt.next());
                    if (prop != null) {
                        // One Container per property is shared by all handlers. If a name occurs
                        // in both areas, the area iterated first supplies the value.
                        Container cnt = cache.get(prop);
                        if (cnt == null) {
                            try {
                                cnt = new Container(list, prop);
                            } catch (Exception e) {
                                Logger.get().e(TAG, "provideToExternalHandler(" + prop + ") failed", e);
                                continue;
                            }
                            cache.put(prop, cnt);
                        }

                        for (IEmbedHandler h: gEmbedHandlers) {
                            try {
                                // Handlers are asked in registration order, and the first whose
                                // handleItem returns true ends the search for this item. A
                                // throwing handler is logged and the next one is tried.
                                if (h.isAimedItem(prop) && h.handleItem(prop, cnt)) {
                                    break;
                                }
                            } catch (Throwable t) {
                                Logger.get()
                                      .e(TAG, "provideToExternalHandler(" + h.getClass().getSimpleName() + ") failed", t);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Interface for cross-module-handlers of the dynamic firm properties.
     */
    public interface IEmbedHandler {
        boolean isAimedItem(final Property prop);
        /**
         * Returning true marks the item as consumed, so later handlers skip it.
         */
        boolean handleItem(final Property prop, final Container cnt) throws Throwable;
    }

    /**
     * A enum to decompose the {@linkplain Map map's} key structure to provide faster access to
     * the commonly required entries.
     */
    public enum Property {
        /**
         * Boolean entries are read from a nested object's active field, e.g. toll: {active: true}.
         * mMetaType, when set, names the class built for the optional meta value.
         */
        DRIVER_BEHAVIOR("driverBehaviour",    "companySettings", Boolean.class, null),
        TIME_RECORDING ("timeRecording",      "companySettings", Boolean.class, null),
        DRIVER_TIMES   ("driverTimes",        "companySettings", Boolean.class, null),
        TOLL           ("toll",               "companySettings", Boolean.class, null),
        AUTO_TRANSLATE ("autoTranslate",      "companySettings", Boolean.class, null),
        AUTO_TRANSLATE_LIGHT ("autoTranslateLight", "companySettings", Boolean.class, null),
        GUIDED_NAVIGATION("guidedNavigation", "companySettings", Boolean.class, null),
        TOMTOM_TARIFF_OPTION("tomTomTarifOption", "deviceSettings", Boolean.class, null),
        PTVG2_TARIFF_OPTION("ptvG2TarifOption", "deviceSettings", Boolean.class, String.class),
        TEMP_NEW_TOUR_UI("tourUiNew",         "deviceSettings", Boolean.class, null),
        PERSONAL_TRANSLATE("autoTranslate",   "driverSettings", Boolean.class, null),
        BEACON_SCAN    ("beaconScan", "deviceSettings", Boolean.class, null),
        /**
         * Plain values such as preferredLanguage: "de" have no nested object, so the meta is built
         * from the value itself: value "de", meta new Locale("de").
         */
        PERSONAL_LANGUAGE("preferredLanguage", "driverSettings", String.class, Locale.class);

        /**
         * The entry's name in the json.
         */
        @NonNull
        private final String mName;
        /**
         * The area it is in.
         */
        @NonNull
        private final String mArea;
        /**
         * The type to be wrapped.
         */
        private final Class<?> mType, mMetaType;


        Property(@NonNull final String name, @NonNull final String area, final Class<?> type, final Class<?> metaType) {
            mName = name;
            mArea = area;
            mType = type;
            mMetaType = metaType;
        }

        /**
         * Case-insensitive search for the name in the 'known' list.
         *
         * @param name
         *         The name of the entry to search for.
         * @return The entry if found, {@code null} otherwise.
         */
        @Nullable
        private static Property lookUp(final String name) {
            for (Property p: Property.values()) {
                if (p.mName.compareToIgnoreCase(name) == 0) {
                    return p;
                }
            }
            return null;
        }
    }

    /**
     * Wraps the processed values, if available.
     */
    public static class Container {
        private final Object mValue, mMeta;

        /**
         * Constructor.
         * Searches for the target type that is described by the {@code pat}'s
         * {@linkplain Property#mType requested-type}, and wraps the value into it.
         *
         * @param json
         *         The json-subtree containing the entry to wrap.
         * @param pat
         *         The property describing the entry.
         * @throws NoSuchMethodException
         *         Thrown if no parsing constructor is available.
         */
        private Container(final JSONObject json, final Property pat) throws Exception {
            Object wrapValue = null, wrapMeta = null;

            try {
                if (pat.mType.getName().equals(Boolean.class.getName())) {
                    // For Boolean properties the value is the entry's active field. A missing
                    // nested object or active field throws into the catch below.
                    wrapValue = getValue(json.getJSONObject(pat.mName).get("active"), pat.mType);
                } else if (!json.isNull(pat.mName)) {
                    wrapValue = getValue(json.get(pat.mName), pat.mType);
                }

                // The meta comes from the nested meta field when the entry is an object; otherwise
                // it is built from the already wrapped value.
                if (pat.mMetaType != null) {
                    final JSONObject meta = json.optJSONObject(pat.mName);
                    if (meta != null) {
                        wrapMeta = getValue(meta.get("meta"), pat.mMetaType);
                    } else if (wrapValue != null) {
                        wrapMeta = getValue(wrapValue, pat.mMetaType);
                    }
                }
            } catch (Exception e) {
                // failures leave the values unset
            }

            mValue = wrapValue;
            mMeta = wrapMeta;

            // Any parse failure above ends here. A Container always has a non-null value, and the
            // constructor throws NoSuchMethodException otherwise.
            if (mValue == null) {
                throw new NoSuchMethodException("No constructors for " + pat);
            }
        }

        /**
         * Invokes the object's constructor based on a generic input type.
         *
         * @param input
         *         The input object.
         * @param type
         *         The requested return type.
         * @return The parsed and wrapped object.
         * @throws NoSuchMethodException
         *         Thrown if no parsing constructor is available.
         */
        private Object getValue(final Object input, final Class<?> type) throws NoSuchMethodException {
            // Each public constructor is tried with the single input until one succeeds; a wrong
            // arity or argument type just yields null. For Boolean, Boolean(boolean) takes a
            // Boolean input and Boolean(String) takes a String. Reflection gives no constructor
            // order, so a type with more than one fitting constructor may yield either result.
            Object wrapped = Arrays.stream(type.getConstructors())
                                   .map(constructor -> {
                                       try {
                                           return constructor.newInstance(input);
                                       } catch (Throwable ignore) {
                                           return null;
                                       }
                                   })
                                   .filter(Objects::nonNull)
                                   .findFirst()
                                   .orElse(null);

            if (wrapped == null) {
                throw new NoSuchMethodException("No constructors for " + type);
            }

            return wrapped;
        }

        @NonNull
        public boolean asBool() {
            // Only valid for Boolean-typed properties; others fail with ClassCastException.
            return (Boolean) mValue;
        }

        @Nullable
        public String metaAsString() {
            // Null when the property has no meta type or no meta could be built.
            return (String) mMeta;
        }

        @Nullable
        public <T> T metaAs() {
            // Unchecked cast: a wrong T surfaces as ClassCastException where the caller uses the
            // result.
            return (T) mMeta;
        }
    }

    /**
     * A manager to create and provide the 'company logo'.
     * The logo is detached from the rest of the properties and
     * thus needs to be treated special.
     *
     * As long as an image is in storage, this will be always
     * used. Non-existing logos will trigger an automatic refetch,
     * which will download it to the device and store the same.
     */
    public static class LogoManager {
        private static LogoManager gInstance = null;
        private ChainableFuture<File>  mLogoImage;

        /**
         * Retrieves the singleton instance.
         *
         * @return The instance.
         */
        public static synchronized LogoManager instance() {
            if (gInstance == null) {
                gInstance = new LogoManager();
            }
            return gInstance;
        }

        /**
         * Private constructor.
         */
        private LogoManager() {
            mLogoImage = null;
        }

        /**
         * Entry for received properties.
         * If not already running this will kick off the properties loading/download/
         * storing.
         *
         * @param json
         *         The acquired properties to being processed.
         */
        private void accept(final JSONObject json) {
            ChainableFuture.runAsync(() -> {
                                 // The logo load starts at most once per process, with the first
                                 // JSON seen. Later properties never replace mLogoImage, whether
                                 // the load succeeded or failed.
                                 if (mLogoImage == null) {
                                     mLogoImage = ChainableFuture.produceAsync(() -> load(json));
                                 }
                             },
                             QueuedExecutor.Pool.instance().byName("AG.common"));
        }

        /**
         * The logo loader, that does its work on the net for all late inits.
         *
         * @param json
         *         The properties whose 'companySettings' contain the URL to the file.
         * @return The local file containing the fetched logo.
         * @throws Exception
         *         Thrown when: HTTP operations, I/O or content operations raised an exception.
         */
        @NonNull
        private File load(final JSONObject json) throws Exception {
            // One directory per device IMEI.
            final File dir  = new File(StorageUtils.StoragePath.ROOT.fullPath(), "logo_"+ DeviceIdentification.get().getImei());
            final File file = new File(dir, "logo.png");

            // A stored logo is returned without reading logoFile or touching the network.
            if (dir.isDirectory() && file.isFile()) {
                return file;
            }

            final String urlLogo = json.getJSONObject("companySettings").getString("logoFile");

            Bitmap bmpLogo;
            // The cast admits only https URLs. Any other scheme fails the load, and obtain then
            // falls back to the bundled image.
            HttpsURLConnection conn = (HttpsURLConnection) new URL(urlLogo).openConnection();
            try {
                conn.setRequestMethod("GET");
                // 30 * 1000 ms = 30 s, for both read and connect.
                conn.setReadTimeout(30 * 1000);
                conn.setConnectTimeout(30 * 1000);
                conn.connect();

                // decodeStream gives null for undecodable data, and requireNonNull throws before
                // anything is written.
                bmpLogo = Objects.requireNonNull(BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream(), 8192)));
                if (dir.isDirectory() || dir.mkdirs()) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // The image is re-encoded as PNG whatever the source format, matching the
                        // logo.png name. PNG ignores the quality argument.
                        bmpLogo.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                } else {
                    throw new IOException("The logo directory could not be created.");
                }

                // verify the stored file is a decodable image
                Objects.requireNonNull(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } finally {
                // Runs on success and on failure alike.
                conn.disconnect();
            }

            return file;
        }

        /**
         * Retrieves the logo as a {@code Bitmap} usable by any UI component.
         *
         * If the loading was not executed or failed, a bundled image from
         * resources is used.
         *
         * @return A future to the {@code Bitmap} representing the 'company logo'.
         */
        public ChainableFuture<Bitmap> obtain() {
            return ChainableFuture.produceAsync(() -> {
                                    try {
                                        // get() blocks this worker until the load ends. A null
                                        // mLogoImage (no properties received yet) or a failed load
                                        // falls back to the bundled drawable.
                                        return BitmapFactory.decodeFile(Objects.requireNonNull(mLogoImage).get().getAbsolutePath());
                                    } catch (Throwable ignore) {
                                        return BitmapFactory.decodeResource(YellowFleetApp.getAppContext().getResources(), R.drawable.ic_logo_big);
                                    }
                                },
                                QueuedExecutor.Pool.instance().byName("AG.common"));
        }
    }

}
