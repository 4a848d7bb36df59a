/*
 * Wraps an external truck navigation app as a Navigator. It finds which of two app packages is
 * installed, binds that app's remote API, and uses the API for the ETA, the current GPS position
 * and itineraries. Intents open the app, show or drive to a coordinate, and download a route.
 * Connecting, disconnecting, service callbacks, route uploads and ETA reads all run as tasks on
 * one queued executor, so mApi, mApiConnected and the reconnect counters change in submission
 * order. isBrilabexNavigator must run before construction, because it fills the static package,
 * service, name and version values that the constructor and start() use.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.brilabex.sdk.remoteapi.Api;
import com.brilabex.sdk.remoteapi.ApiCallback;
import com.brilabex.sdk.remoteapi.ApiItinerary;
import com.brilabex.sdk.remoteapi.ApiNavigation;
import com.brilabex.sdk.remoteapi.model.GpsPosition;
import com.brilabex.sdk.remoteapi.model.Position;
import com.brilabex.sdk.remoteapi.model.RouteInfo;
import com.brilabex.sdk.remoteapi.model.StopOffPoint;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.utils.Timer;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.navigator.Eta;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controls Brilabex through its remote API. Every API call goes through one named executor, so calls
 * queue in submission order. While the service is connected, a 20 s timer refreshes the ETA.
 */
class NavigatorBrilabex extends Navigator implements Timer.Callback {
    private static final String TAG = "Navigator-Brilabex";
    private static final String BRILABEX_EXECUTABLE_CTX = "#BrilabexTh";
    /**
     * Array order is the lookup order in detectPackage, so the first entry wins when both apps are
     * installed.
     */
    private static final String[] BRILABEX_PACKAGES = new String[]{"com.brilabex.fleet", "com.brilabex.truck"};
    private static final String[] BRILABEX_SERVICE_PACKAGES = new String[]{"com.brilabex.fleet.BrilabexService", "com.brilabex.truck.BrilabexService"};
    /**
     * Fixed itinerary name used by setRoute; the itinerary under this name is deleted before each
     * upload, so the uploads do not pile up.
     */
    final private static String YF_ITINERARY = "yf.itinerary";
    /**
     * These four statics are set by detectPackage and isBrilabexNavigator and stay null or 0 until
     * then; the constructor copies the name and version as they are at that moment.
     */
    private static String sPackageName;
    private static String sServiceName;
    private static String sApplicationName;
    private static float sApplicationVersion;

    /**
     * Counts start() runs where connect() returned without throwing since the last failure reset
     * in fillEta; a count above 5 makes fillEta relaunch the app instead of just rebinding.
     */
    private long mSucceededConnectionEstablished = 0;
    /**
     * Time of the last failure-triggered reconnect; fillEta only acts on new failures 5 s or more
     * after it, and a successful getRouteInfo resets it to 0.
     */
    private long mReConnectionStart = 0;

    /**
     * All callers share the executor registered under BRILABEX_EXECUTABLE_CTX, created with a count
     * of 1.
     */
    private static Executor getExecutor() {
        return QueuedExecutor.Pool.instance().byName(BRILABEX_EXECUTABLE_CTX, () -> 1);
    }

    /**
     * The caller does not wait for the work; a failure is only logged.
     */
    private static void runOnBrilabexThread(Executable executable) {
        ChainableFuture.runAsync(executable, getExecutor())
                .whenCompleteAsync(Logger.onFailedResult(TAG, "Brilabex execution failure"));
    }

    /**
     * Returns the future so the caller can block on its result; failures are logged as well.
     */
    private static <T> ChainableFuture<T> produceOnBrilabexThread(Producer<T> producer) {
        return ChainableFuture.produceAsync(producer, getExecutor())
                .whenCompleteAsync(Logger.onFailedResult(TAG, "Brilabex production failure"));
    }

    /**
     * Name and version come from the statics, so isBrilabexNavigator must have run first, or they
     * are null and 0.
     */
    protected NavigatorBrilabex() {
        super(Type.BRILABEX, sApplicationName, sApplicationVersion);
    }

    /**
     * Takes the first installed entry in BRILABEX_PACKAGES order. The service name comes from the
     * same index, so both arrays must stay parallel. If nothing is installed, the statics keep
     * their earlier values.
     */
    private static void detectPackage() {
        PackageManager pckManager = YellowFleetApp.getAppContext().getPackageManager();
        for(int iPackage = 0; iPackage < BRILABEX_PACKAGES.length; ++iPackage) {
            PackageInfo pckInfo;
            try {
                pckInfo = pckManager.getPackageInfo(BRILABEX_PACKAGES[iPackage], 0);
                if (pckInfo != null) {  // Brilabex package is installed, use it
                    sPackageName = BRILABEX_PACKAGES[iPackage];
                    sServiceName = BRILABEX_SERVICE_PACKAGES[iPackage];
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }
    }

    /**
     * Returns true when the detected package is installed. As a side effect it sets
     * sApplicationName to the app label plus version name, or a generic name, and sets
     * sApplicationVersion from the version code. If no candidate was ever found, the lookup runs
     * with a null package name and ends in one of the catch blocks, which return false.
     */
    public static boolean isBrilabexNavigator() {
        boolean ans = false;
        try {
            detectPackage();

            PackageManager pckManager = YellowFleetApp.getAppContext().getPackageManager();
            PackageInfo pckInfo = pckManager.getPackageInfo(sPackageName, 0);
            if (pckInfo != null) { // Brilabex package is installed, use it
                ans = true;
                if (pckInfo.applicationInfo != null && pckInfo.versionName != null) {
                    sApplicationName = pckInfo.applicationInfo.loadLabel(pckManager) + " " + pckInfo.versionName;
                } else
                    sApplicationName = "Brilabex Generic";
                // From API 28 the long version code is narrowed to int before it is stored in the
                // float field.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                    sApplicationVersion = pckInfo.versionCode;
                else
                    sApplicationVersion = (int) pckInfo.getLongVersionCode();
            }
            return ans;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            Logger.get().a(TAG, "isBrilabexNavigator()", e);
            return ans;
        }
    }

    @Override
    public void start() {
        // Running on the executor keeps init and connect in order with stop() and the callbacks;
        // the null check makes repeated start() calls do nothing while an Api object exists.
        runOnBrilabexThread(() -> {
            if (mApi == null) {
                mApi = Api.init(this.getContext(), sPackageName, sServiceName, mApiCallback);
                mApi.connect();
                ++mSucceededConnectionEstablished;
                Logger.get().d(TAG, "Start succeeded: " + (mApi != null)
                        + "; try count: " + mSucceededConnectionEstablished);
            }
        });
    }

    @Override
    public void stop() {
        runOnBrilabexThread(() -> {
            // The timer stops first, so no refresh is triggered for a closing API; mApi is cleared
            // before disconnect, so tasks queued after this one see no API.
            mTimer.stop();
            Api api = mApi;
            mApi = null;
            if (api != null)
                api.disconnect();
        });
    }

    private static Uri getIntentUri(double latitude, double longitude, String type) {
        // Longitude comes before latitude. For example, lat 52.5, lon 13.4 and type drive give
        // <package>://coordinate|13.4|52.5|drive.
        String ans = sPackageName + "://coordinate|" + longitude + "|" + latitude;
        if (type != null)
            ans += "|" + type;
        return Uri.parse(ans);
    }

    @Override
    public boolean open(@NonNull AppCompatActivity activity) {
        Logger.get().d(TAG, "open() on connected API: " + mApiConnected);
        // On API 34 and above the app is always launched by intent. Below that, the API's show
        // call is used when the service is connected, and launchDirect otherwise. True is returned
        // at once, before the launch happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            launchDirect();
        else
            runOnBrilabexThread(() -> {
                if (mApiConnected && mApi != null)
                    mApi.show(false);
                else
                    launchDirect();
            });

        return true;
    }

    private void launchDirect() {
        // The launch intent runs on the UI thread with REORDER_TO_FRONT, so a running instance is
        // brought forward; start() then binds the API if mApi is null. If the package has no
        // launch intent, requireNonNull throws and the failure is logged.
        ChainableFuture.runAsyncUI(() -> {
            Logger.get().d(TAG, "launchDirect()");
            Context appCtx = YellowFleetApp.getAppContext();
            appCtx.startActivity(Objects.requireNonNull(appCtx.getPackageManager()
                    .getLaunchIntentForPackage(sPackageName))
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        })
        .thenAcceptAsync(ignore -> this.start())
        .whenCompleteAsync(Logger.onFailedResult(TAG, "launchDirect() failed"));
    }

    @Override
    public boolean navigation(@NonNull AppCompatActivity activity, final double latitude, final double longitude, String address) {
        Logger.get().d(TAG, "navigation()");
        // The address argument is not used; only the coordinates reach the intent.
        startBrilabex(activity, latitude, longitude, false);
        return true;
    }

    @Override
    public boolean location(@NonNull AppCompatActivity activity, double latitude, double longitude, String address) {
        Logger.get().d(TAG, "location()");
        startBrilabex(activity, latitude, longitude, true);
        return true;
    }

    private void startBrilabex(AppCompatActivity activity, double latitude, double longitude, boolean location) {
        // The intent is built inside the Gps.getLocation callback from the point it hands over,
        // using type show for location and drive for navigation.
        Gps.getLocation(latitude, longitude, p -> {
            String type = location ? "show" : "drive";
            Intent intent = new Intent(Intent.ACTION_VIEW, getIntentUri(p.getLatitude(), p.getLongitude(), type));
            activity.startActivity(intent);
        });
    }

    @Nullable
    @Override
    public Eta getEta() {
        try {
            // Blocks the caller until the Brilabex executor produces a result. Any failure or
            // interruption yields null.
            return produceOnBrilabexThread(this::fillEta).get();
        } catch (Throwable e) {
            return null;
        }
    }

    @Nullable
    @Override
    public GpsPoint getActualGpsPosition(long timeout) {
        try {
            // isAppRunning is checked on the Brilabex executor; the position query itself runs on
            // ChainableFuture.de().
            final @Nullable GpsPosition gpsPosition = produceOnBrilabexThread(() -> mApi != null && mApi.isAppRunning())
                    .thenApplyAsync(r -> {
                        return r ? ApiNavigation.getActualGpsPosition(true, (int) timeout)
                                : null;
                    }, ChainableFuture.de()).get();
            if (gpsPosition != null) {
                // Brilabex integers are 1/100000 degree, so 1340000 becomes 13.400000. The record
                // order is lon|lat|satellites|speed|course, with satellites raised to at least 8.
                final String gpsRec = String.format(Locale.US,
                        "%.6f|%.6f|%d|%.0f|%.0f", gpsPosition.getLongitude() / 100000.0,
                        gpsPosition.getLatitude() / 100000.0, Math.max(8, gpsPosition.getSatellites()),
                        gpsPosition.getSpeed(), gpsPosition.getCourse() / 100000.0);
                // The timestamp is the local time the reading arrived.
                return new GpsPoint(gpsRec, System.currentTimeMillis());
            }
        } catch(Throwable ex) {
            Logger.get().e(TAG, "getActualGpsPosition() failed", ex);
        }
        return null;
    }

    /**
     * Returns null when status is empty. Otherwise TimeToDest is an absolute epoch time, now plus
     * timeRemaining seconds: 600 s gives now + 600000 ms. The coordinates come from the waypoint's
     * integer lat/lon, not from the status object.
     */
    private static Eta fromJSON(Optional<JSONObject> status, int lat, int lon) throws Throwable {
        AtomicReference<Eta> ans = new AtomicReference<>(null);
        status.ifPresent(l -> {
            ans.set(new Eta());
            ans.get().CreatedOn = System.currentTimeMillis();
            ans.get().TimeToDest = System.currentTimeMillis() + l.getLong("timeRemaining") * 1000;
            ans.get().Longitude = geoIntToDoubleDegree(lon);
            ans.get().Latitude = geoIntToDoubleDegree(lat);
            ans.get().DistToDest = l.getLong("distanceRemaining");
            ans.get().MercXDest = 0;
            ans.get().MercYDest = 0;
            ans.get().UseLonLat = 1;
        });
        return ans.get();
    }

    /**
     * Inverse of the scaling in setRoute: 5250000 becomes 52.5.
     */
    private static double geoIntToDoubleDegree(int val) {
        return val / 100000d;
    }

    /**
     * Uses the compact route status with a 10 s timeout and takes the first waypoint of type
     * finish. A blank status, no finish waypoint, a finish without realtimeStatus, or any
     * exception gives null, and fillEta then falls back to extractETA.
     */
    private static Eta extractFastETA() {
        try {
            final String routeStatus = ApiNavigation.getRouteStatus(10000);
            if (routeStatus != null && !routeStatus.isBlank()) {
                JSONObject statsObj = new JSONObject(routeStatus);
                JSONArray waypoints = statsObj.getJSONArray("waypoints");
                for (int i = 0; i < waypoints.length(); i++) {
                    JSONObject wp = waypoints.getJSONObject(i);
                    if (wp.getString("type").equals("finish"))
                        return fromJSON(Optional.ofNullable(wp.optJSONObject("realtimeStatus")),
                                wp.getInt("latNavi"), wp.getInt("lonNavi"));
                }
            }
            return null;
        } catch (Throwable e) {
            Logger.get().e(TAG, "extractFastETA() failed", e);
            return null;
        }
    }

    /**
     * Loads the full route and checks the target waypoint of the last route part; a non-finish
     * target or a missing realtimeStatus gives null. Unlike extractFastETA, errors reach fillEta
     * and start its reconnect logic, including an empty routeParts array, where index -1 fails.
     */
    private static Eta extractETA() throws Throwable {
        final String stats = ApiNavigation.getRoute(0, 1, 10000);
        JSONObject statsObj = new JSONObject(stats);
        JSONArray routeParts = statsObj.getJSONArray("routeParts");
        JSONObject last = routeParts.getJSONObject(routeParts.length() - 1);
        JSONObject finish = last.getJSONObject("waypointTo");
        if (finish.getString("type").equals("finish"))
            return fromJSON(Optional.ofNullable(finish.optJSONObject("realtimeStatus")),
                    finish.getInt("latNavi"), finish.getInt("lonNavi"));
        return null;
    }

    /**
     * fillEta's last state: -2 no API, -1 app not running, 0 initial or after an error, 1 running
     * with no route, 2 navigating without an ETA, 3 fast ETA, 4 full-route ETA. Only changes are
     * logged.
     */
    private int mNavigating = 0;

    private Eta fillEta() {
        Eta ans = null;

        int prevNavigating = mNavigating;
        try {
            if (mApi == null || !mApi.isAppRunning()) { // API missing or navigator not running
                if (mApi == null) {
                    mNavigating = -2;
                    // start() queues its work on the same executor behind this task, so this call
                    // still returns null.
                    start();
                }
                else
                    mNavigating = -1;
            } else { // Api is initialized
                mNavigating = 1;    // is running
                RouteInfo routeInfo = ApiNavigation.getRouteInfo(false, 2000);
                // A successful getRouteInfo ends the reconnect waiting period.
                mReConnectionStart = 0;
                int totalTime = routeInfo.getTotalTime();
                // A total time of -1 means no active route, so no ETA is computed and the state
                // stays 1.
                if (totalTime != -1) { // is navigating
                    mNavigating = 2;
                    ans = extractFastETA();
                    if (ans == null) {
                        // Slow access, because the complete route description is parsed
                        ans = extractETA();
                        if (ans != null)
                            mNavigating = 4;
                    } else
                        mNavigating = 3;
                }
            }
        } catch (Throwable e) {
            mNavigating = 0;
            // The first failure always passes this check, because mReConnectionStart is 0. A
            // failure within 5 s of a reconnect only resets the state to 0.
            if (System.currentTimeMillis() - mReConnectionStart >= TimeUnit.SECONDS.toMillis(5)) {
                Logger.get().e(TAG, "fillEta(" + e + ")");
                // stop() is queued behind this task, so mApi and the timer are cleared before the
                // start() or launch queued below runs.
                stop();
                // Recovery needs at least one connect since the last reset. Clearing the counter
                // means a later failure does no more than stop() until start() has run again.
                if (mSucceededConnectionEstablished > 0) {
                    mReConnectionStart = System.currentTimeMillis();
                    long connCount = mSucceededConnectionEstablished;
                    mSucceededConnectionEstablished = 0;
                    if (connCount > 5 || e instanceof IllegalStateException) { // re-launch app
                        Logger.get().d(TAG, "Re-launch started on connection try " + connCount);
                        launchDirect();
                    } else { // re-establishing
                        Logger.get().d(TAG, "Re-establishing started on connection try " + connCount);
                        start();
                    }
                }
            }
        }
        if (prevNavigating != mNavigating) {
            String info = switch (mNavigating) {
                case -2 -> "API not initialized";
                case -1 -> "Navigator is not used";
                case 1 -> "Routing is available, but navigating is not running";
                case 2 -> "Navigating running";
                case 3 -> "Fast ETA valid";
                case 4 -> "Classic ETA valid";
                default -> "Not initialized or exception";
            };
            Logger.get().d(TAG, "fillEta(" + info + ")");
        }
        return ans;
    }

    /**
     * Written only inside executor tasks: start() and stop() change mApi, and the callbacks change
     * mApiConnected.
     */
    private Api mApi = null;
    private boolean mApiConnected = false;
    /**
     * Calls onTimeout every 20 s once startRepeating runs; onServiceConnected starts it, and a
     * disconnect or stop() halts it.
     */
    private final Timer mTimer = new Timer(this, 20_000);

    @Override
    public void onTimeout() {
        // refreshEta runs asynchronously, so the timer callback returns at once.
        ChainableFuture.runAsync(this::refreshEta);
    }

    @Override
    public boolean canProduceGpsPosition() {
        return true;
    }

    /**
     * Callbacks move onto the Brilabex executor, so mApiConnected and the timer change in order with
     * queued API work.
     */
    private final ApiCallback mApiCallback = new ApiCallback() {
        @Override
        public void onServiceConnected() {
            runOnBrilabexThread(() -> {
                Logger.get().i(TAG, "Brilabex Service connected");
                mApiConnected = true;
                mTimer.startRepeating();
            });
        }

        @Override
        public void onServiceDisconnected() {
            runOnBrilabexThread(() -> {
                Logger.get().i(TAG, "Brilabex Service disconnected");
                mApiConnected = false;
                mTimer.stop();
            });
        }

        // Only logs the event code by name; no state changes and nothing moves onto the executor.
        @Override
        public void onEvent(int event, String s) {
            String eventName;
            switch (event) {
                case 1010:
                    eventName = "EVENT_APP_STARTED";
                    break;
                case 1100:
                    eventName = "EVENT_APP_EXIT";
                    break;
                case 1105:
                    eventName = "EVENT_ROUTE_COMPUTED";
                    break;
                case 1108:
                    eventName = "EVENT_ITINERARY_CHANGED";
                    break;
                case 1103:
                    eventName = "EVENT_ROUTE_FINISH";
                    break;
                case 1101:
                    eventName = "EVENT_ROUTE_USERCANCEL";
                    break;
                case 1106:
                    eventName = "EVENT_OFF_ROUTE";
                    break;
                case 1109:
                    eventName = "EVENT_ITINERARY_WARNING";
                    break;
                case 1102:
                    eventName = "EVENT_WAIPOINT_VISITED";
                    break;
                case 1160:
                    eventName = "EVENT_CHANGE_LANGUAGE";
                    break;
                case 1107:
                    eventName = "EVENT_OPTIMIZATION_FINISHED";
                    break;
                case 1150:
                    eventName = "EVENT_MAIN_MENU";
                    break;
                case 1151:
                    eventName = "EVENT_CONTEXT_MENU";
                    break;
                case 1152:
                    eventName = "EVENT_EXIT_MENU";
                    break;
                case 1153:
                    eventName = "EVENT_CUSTOM_MENU";
                    break;
                default:
                    eventName = "Unknown event " + event;
                    break;
            }
            Logger.get().d(TAG, "Callback::onEvent(" + eventName + ")");
        }
    };

    @Override
    public JSONObject getNavigatorInfo() {
        try {
            // Reports only the package name, which is null if detection found nothing.
            return new JSONObject().put("packageName", sPackageName);
        } catch(Exception ex) {
            Logger.get().e(TAG, "getNavigatorInfo()", ex);
        }
        return null;
    }

    @Override
    public void setRoute(AppCompatActivity activity, List<Coordinate> route) {
        runOnBrilabexThread(() -> {
            // Nothing is uploaded unless the service is connected.
            if (mApi == null || !mApiConnected) {
                return;
            }

            try {
                // Any error from deleting the previous itinerary is swallowed, so the upload goes
                // ahead.
                ApiItinerary.deleteItinerary(YF_ITINERARY, 0);
            } catch(Throwable ex) {}

            ArrayList<StopOffPoint> routePoints = new ArrayList<>();
            // A one-point route gets type 3, because i == 0 is checked first. Coordinates are
            // rounded to 1/100000 degree, so lon 13.404954 becomes 1340495.
            for(int i = 0; i < route.size(); ++i) {
                Coordinate coord = route.get(i);
                StopOffPoint eStop = new StopOffPoint();
                // point type: 3 = start, 2 = finish, 1 = stopover
                eStop.setPointType(
                        i == 0 ? 3 :
                        i == route.size() - 1 ? 2 : 1);
                eStop.setLocation(new Position((int) Math.round(coord.lon() * 100_000),
                        (int) Math.round(coord.lat() * 100_000)));
                routePoints.add(eStop);
            }
            // The itinerary is stored under YF_ITINERARY and then set as the active route by the
            // same name.
            ApiItinerary.addItinerary(routePoints, YF_ITINERARY, 0);
            ApiItinerary.setRoute(YF_ITINERARY, 0, 0);
        });
    }

    @Override
    public void setRoute(AppCompatActivity activity, Uri uri) {
        runOnBrilabexThread(() -> {
            // The whole URI string is URL-encoded as one field of the route_download link. The log
            // line is written even when no API is connected, though the intent is not sent then.
            String encoded = URLEncoder.encode(uri.toString(), Charsets.UTF_8.name());
            Logger.get().i(TAG, "setRoute with " + uri);
            if (mApi != null && mApiConnected)
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("com.brilabex.aura://route_download|" + encoded + "|bcr")));
        });
    }
}
