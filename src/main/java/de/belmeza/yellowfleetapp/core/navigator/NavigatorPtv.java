/*
 * Connects the fleet app to an external navigation app: it finds which of several known packages
 * is installed, binds to that app's remote service through Messenger objects, and launches its
 * activities to navigate to or show a point. All per-binding state lives in one PtvData object
 * held in an AtomicReference and replaced whole on start, stop, connect and disconnect, so each
 * method reads one snapshot. Replies arrive on IncomingHandler, which updates the ETA, caches
 * positions, completes waiting GPS requests and drives multi-step route loading by sending the
 * next command for each event. Methods that talk to the service first check for the BOUND step,
 * and a rebind is tried when no ETA or navigation position has been seen.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.utils.Timer;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.navigator.Eta;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Navigator backed by the external app's service; it is also the callback of the ETA watchdog
 * timer.
 */
public class NavigatorPtv extends Navigator implements Timer.Callback {
    static final String XTAG = "-Ptv";

    /**
     * Candidate package names; findIntent tries them in its own array order, not in this
     * declaration order.
     */
    private static final String PACKAGE_PTV_TRUCK = "com.ptvag.navigation.app";
    private static final String PACKAGE_PTV_VERSION_NEW = "com.yellowfoxpaeffgen.trucknavigation.app";
    private static final String PACKAGE_PTV_VERSION10 = "com.belmeza.trucknavigation.app";
    private static final String PACKAGE_PTV_PLAYSTORE = "com.ptvag.navigator.app";
    private static final String PACKAGE_PTV_FLEET = "com.ptvag.fleetnavigation.app";
    private static final String PACKAGE_PTV_VSLEIPZIG = "com.ptvag.navigation.vsleipzig";
    private static final String PACKAGE_PTV_ITTELEMATICS = "com.ptvag.navigation.ittelematics";
    private static final String PACKAGE_PTV_INITIONS = "com.ptvag.navigationInitions.app";
    private static final String PACKAGE_PTV_TYRES = "com.ptvag.trucknavigation.tyresonline";
    private static final String PACKAGE_PTV_TYRES2 = "com.ptvag.navigation.tyresonline";
    private static final String PACKAGE_PTV_SPEDION = "com.ptvforspedion.navigation.app";

    /**
     * Details of the package found by the last successful findIntent. They are static, so all
     * instances share them and they outlive rebinds. The constructor reads the name and code once,
     * so values found later reach the base class only through setNavigatorName and setVersion in
     * launchPtv and startPtv.
     */
    private static String sPresavedNavigationName = "PTV Navigator";
    private static String sPresavedPackageName = "";
    private static int sPresavedVersionCode = 0;
    private static String sPresavedVersionName = "";

    /**
     * Current binding snapshot; step changes replace it, while the handler mutates its route, BCR
     * and event fields in place.
     */
    private final AtomicReference<PtvData> mPtv = new AtomicReference<>(new PtvData());
    /**
     * Guard so only one rebind sequence runs at a time; it is cleared on the UI side when the
     * sequence ends, whether it succeeded or failed.
     */
    private boolean mReBinding = false;

    /**
     * The one pending GPS request waiting for a map position reply; a newer request completes an
     * older one with null.
     */
    private final AtomicReference<ChainableFuture<GpsPoint>> mGpsTask = new AtomicReference<>(null);
    /**
     * Last position reported during active navigation, used by getActualGpsPosition to answer
     * without asking the service.
     */
    private final AtomicReference<GpsPoint> mCurrentNaviPosition = new AtomicReference<>(null);

    // Resets the ETA when no update arrives in time
    private final Timer mEtaWatchDog = new Timer(this, 5000L);

    protected NavigatorPtv() {
        super(Type.PTV, sPresavedNavigationName, sPresavedVersionCode);
    }

    /**
     * Runs findIntent for its side effect of filling the static package details as well as for the
     * answer.
     */
    public static boolean isPtvNavigator() {
        return null != findIntent();
    }

    private static Intent findIntent() {
        PackageManager packageManager = YellowFleetApp.getAppContext().getPackageManager();

        // The first package in this order that has a launch intent wins, even when several are
        // installed.
        String[] packages = new String[]{PACKAGE_PTV_ITTELEMATICS, PACKAGE_PTV_TRUCK, PACKAGE_PTV_FLEET, PACKAGE_PTV_PLAYSTORE, PACKAGE_PTV_VERSION10, PACKAGE_PTV_VSLEIPZIG, PACKAGE_PTV_INITIONS, PACKAGE_PTV_VERSION_NEW, PACKAGE_PTV_TYRES, PACKAGE_PTV_TYRES2, PACKAGE_PTV_SPEDION};
        Intent launchIntent = null;
        for (String ptvPackageName : packages) {
            launchIntent = packageManager.getLaunchIntentForPackage(ptvPackageName);

            if (null != launchIntent) {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(ptvPackageName, 0);
                    String appName = "";
                    try {
                        // The trailing space joins the label to the version; if the lookup fails
                        // the name starts with the version name.
                        appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(ptvPackageName, 0)) + " ";
                    } catch (Exception ignored) {
                    }
                    sPresavedPackageName = ptvPackageName;
                    sPresavedVersionCode = packageInfo.versionCode;
                    sPresavedVersionName = packageInfo.versionName;
                    // For label L, version name V and code C the stored name is "L V (C)".
                    sPresavedNavigationName = appName + sPresavedVersionName + " (" + sPresavedVersionCode + ")";
                } catch (Exception ex) {
                    // A failed package lookup is only logged; the loop still stops and returns the
                    // launch intent, leaving the earlier static details in place.
                    Logger.get().e(Navigator.LTAG_NAV + XTAG, "findIntent", ex);
                }
                break;
            }
        }
        // Null when none of the packages has a launch intent.
        return launchIntent;
    }

    /**
     * Swaps in fresh data with the given step and unbinds only when the old data was not IDLE,
     * because an IDLE snapshot has no bind outstanding; unbind errors are logged and ignored. The
     * old snapshot's route, BCR and event state is discarded.
     */
    private void fullReset(Step newState) {
        PtvData ptvData = mPtv.getAndSet(new PtvData(newState));

        if (ptvData.mStep != Step.IDLE) {
            try {
                getContext().unbindService(mPtvConnection);
            } catch (Throwable t) {
                Logger.get().e(LTAG_NAV + XTAG, "fullReset() with unbind", t);
            }
        }
    }

    /**
     * Binds to the service class inside the stored package, which findIntent must have set. The
     * step stays BINDING until onServiceConnected stores BOUND data, or falls back to IDLE at once
     * when bindService returns false.
     */
    @Override
    public void start() {
        Logger.get().d(LTAG_NAV + XTAG, "start()");

        try {
            // Resetting first unbinds any earlier connection before the same ServiceConnection is
            // bound again.
            fullReset(Step.BINDING);

            Intent intent = new Intent();
            intent.setClassName(sPresavedPackageName, "com.ptvag.navigation.ri.RIService");
            boolean bindResult = getContext().bindService(intent, mPtvConnection, Context.BIND_AUTO_CREATE);
            if (!bindResult) {
                mPtv.set(new PtvData(Step.IDLE));
            }
            Logger.get().d(LTAG_NAV + XTAG, "start() Result: " + mPtv.get().mStep + " VersionCode: " + version());
        } catch (Exception ex) {
            Logger.get().a(Navigator.LTAG_NAV + XTAG, "start()", ex);
        }
    }

    /**
     * Unbinds through fullReset and publishes a null ETA so consumers see no estimate.
     */
    @Override
    public void stop() {
        fullReset(Step.IDLE);
        refreshEta(null);
    }

    @Override
    public boolean open(AppCompatActivity activity) {
        launchPtv(activity);
        return true;
    }

    @Override
    public boolean navigation(AppCompatActivity activity, double latitude, double longitude, String name) {
        Logger.get().d(LTAG_NAV + XTAG, "navigation()");
        startPtv(activity, latitude, longitude, name, false);
        return true;
    }

    @Override
    public boolean location(AppCompatActivity activity, double latitude, double longitude, String name) {
        Logger.get().d(LTAG_NAV + XTAG, "location()");
        startPtv(activity, latitude, longitude, name, true);
        return true;
    }

    @Override
    public Eta getEta() {
        return mEta;
    }


    @Override
    public void sendAction(SendAction action, Bundle bundle) {
        PtvData ptv = mPtv.get();
        Logger.get().d(LTAG_NAV + XTAG, "processPTVMessage() PTVBind: " + ptv.mStep);
        try {
            if (ptv.mStep == Step.BOUND) {
                ptv.mNode.send(action, bundle, ptv.mSender, ptv.mReceiver);
            } else {
                Logger.get().d(LTAG_NAV + XTAG, "processPTVMessage() PTV not initialized");

                // Profiling.from maps the navigator action id onto the enum the handler also uses
                // for replies.
                Profiling profilingId = Profiling.from(action.getNavigatorActionId());
                switch (profilingId) {
                    case QUERY_PROFILES:
                        PNAProcessor.number(800).addValues(1, "PTV not initialized").handle();
                        break;
                    case GET_CURRENT_PROFILE:
                        PNAProcessor.number(801).addValues(1, "PTV not initialized").handle();
                        break;
                    case SET_CURRENT_PROFILE:
                        PNAProcessor.number(802).addValues(1, "PTV not initialized").handle();
                        break;
                    default:
                        PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.INFO.toPna(), "PTV Abfrage - Navigator nicht initialisiert.").handle();
                        break;
                }
            }
        } catch (Exception e) {
            Logger.get().a(Navigator.LTAG_NAV + XTAG, "processPTVMessage()", e);
        }
    }

    @Override
    public void setRoute(AppCompatActivity activity, Uri uri) {

        PtvData ptv = mPtv.get();
        Logger.get().d(LTAG_NAV + XTAG, "setRoute(PATH) PTVBind: " + ptv.mStep);
        try {
            if (ptv.mStep == Step.BOUND) {
                ptv.mBCR = uri;
                if (ConfigurationManager.Gps.alternateBCRLoading()) {
                    Bundle bundlePref = new Bundle();
                    // Turns off the app's already-exists dialog before the URI is opened.
                    bundlePref.putBoolean("bcr_show_already_exists_dialog", false);
                    Bundle bundle = new Bundle();
                    bundle.putBundle("Preferences", bundlePref);

                    ptv.mNode.send(Profiling.SET_PREFERENCES, bundle, ptv.mSender, ptv.mReceiver);
                } else {
                    ptv.mNode.send(Profiling.SHOW, null, ptv.mSender, ptv.mReceiver);
                }
            } else {
                Logger.get().d(LTAG_NAV + XTAG, "setRoute() PTV not initialized");
            }
        } catch (Exception e) {
            Logger.get().a(Navigator.LTAG_NAV + XTAG, "setRoute()", e);
        }
    }

    @Override
    public void setRoute(AppCompatActivity activity, List<Coordinate> coordinates) {

        PtvData ptv = mPtv.get();
        Logger.get().d(LTAG_NAV + XTAG, "setRoute(STATIONS) PTVBind: " + ptv.mStep);
        try {
            if (ptv.mStep == Step.BOUND) {
                // The route lives in the current snapshot, so a rebind or disconnect before
                // loading finishes drops it.
                ptv.mCurrentRoute.clear();
                ptv.mCurrentRoute.addAll(coordinates);

                ptv.mStartRoute = 0;
                ptv.mNode.send(Profiling.SHOW, null, ptv.mSender, ptv.mReceiver);
            } else {
                Logger.get().d(LTAG_NAV + XTAG, "setRoute() PTV not initialized");
            }
        } catch (Exception e) {
            Logger.get().a(Navigator.LTAG_NAV + XTAG, "setRoute()", e);
        }
    }

    /**
     * Restarts the binding off the calling thread: stop, wait 500 ms, then start, logging any
     * failure. A call made while a sequence is running returns at once.
     */
    private void reBind() {
        if (mReBinding) {
            return;
        }
        Logger.get().d(LTAG_NAV + XTAG, "Re-binding started...");

        mReBinding = true;
        ChainableFuture.runAsync(this::stop, ChainableFuture.de())
                .thenAcceptAsync(unused -> Thread.sleep(500))
                .thenAcceptAsync(unused -> start())
                .whenCompleteAsync(Logger.onFailedResult(LTAG_NAV + XTAG, "reBind() failed"))
                .whenCompleteUI((unused, ex) -> mReBinding = false);
    }

    /* getNavigatorInfo() ***********************************************/

    @Override
    public JSONObject getNavigatorInfo() {
        // Reports the static package details; they stay an empty string and 0 until findIntent has
        // found a package.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("packageName", sPresavedPackageName);
            jsonObject.put("version", sPresavedVersionName);
            jsonObject.put("versionCode", sPresavedVersionCode);
            return jsonObject;
        } catch (Exception ex) {
            Logger.get().e(LTAG_NAV + XTAG, "getNavigatorInfo()", ex);
        }
        return null;
    }

    /* onTimeout() ******************************************************/

    @Override
    // from Timer.Callback
    public void onTimeout() {
        // Reached when the watchdog runs out after the last navigation-info event; the null ETA
        // tells consumers no current estimate exists.
        refreshEta(null);
    }

    /* startPtv() *******************************************************/

    private void startPtv(AppCompatActivity activity, final double destLatitude, final double destLongitude, final String destinationText, final boolean isPosition) {
        // The intent is built inside the callback from the location it receives, so the
        // coordinates sent come from Gps.getLocation's result, not from the raw arguments.
        Gps.getLocation(destLatitude, destLongitude, location -> {
            // Looked up again at launch time, which also refreshes the static name and version
            // passed to the base class below.
            Intent ptvIntent = findIntent();

            setNavigatorName(sPresavedNavigationName);
            setVersion(sPresavedVersionCode);

            // With CLEAR_TOP, activities above an existing instance of the launch activity in its
            // task are closed and that instance receives the intent.
            ptvIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Without the action extra the app is only given a position to show; with it, the app
            // starts routing.
            if (!isPosition) {
                String ACTION_START_NAVIGATION = "startNavigation";
                ptvIntent.putExtra("action", ACTION_START_NAVIGATION);
            }
            ptvIntent.putExtra("longitude", location.getLongitude());
            ptvIntent.putExtra("latitude", location.getLatitude());
            ptvIntent.putExtra("name", destinationText);

            activity.startActivity(ptvIntent);

            PtvData ptv = mPtv.get();
            // Launching is also when the binding is checked: not bound, registration not confirmed
            // by EVENT_TEXT_INFO, or no ETA or navigation GPS event yet each trigger a rebind.
            if (ptv.mStep != Step.BOUND || ptv.mEventState != EventState.SUCCEEDED || !ptv.isEtaReceived()) {
                Logger.get().d(LTAG_NAV + XTAG, "Binding missing, reason: no binding or no ETA received");
                reBind();
            }
        });
    }

    private void launchPtv(AppCompatActivity activity) {
        Intent ptvIntent = findIntent();

        // REORDER_TO_FRONT is added only below API level 34.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ptvIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        setNavigatorName(sPresavedNavigationName);
        setVersion(sPresavedVersionCode);

        activity.startActivity(ptvIntent);
    }

    @Override
    public void recheckBindingOnIdle() {
        if (!mPtv.get().isEtaReceived()) {
            Logger.get().d(LTAG_NAV + XTAG, "recheckBindingOnIdle(), reason: no ETA received");
            reBind();
        }
    }

    @Override
    public boolean canProduceGpsPosition() {
        PtvData ptv = mPtv.get();
        return ptv.mStep == Step.BOUND && sPresavedVersionCode >= 158;
    }

    @Override
    public GpsPoint getActualGpsPosition(long waitingTime) {
        try {
            PtvData ptv = mPtv.get();
            if (ptv.mStep != Step.BOUND || sPresavedVersionCode < 158) {
                return null;
            }

            GpsPoint gpsPosition = mCurrentNaviPosition.get();
            if (gpsPosition != null) {
                Logger.get().d(LTAG_NAV + XTAG, "PTV has valid GPS position during navigation");

                //Complete
                ChainableFuture<GpsPoint> oldTask = mGpsTask.getAndSet(null);
                if (null != oldTask) {
                    oldTask.complete(gpsPosition);
                }
                return gpsPosition;
            }
            {//Build new task
                ChainableFuture<GpsPoint> newTask = ChainableFuture.incompleteFuture();

                //New task, Complete old
                ChainableFuture<GpsPoint> oldTask = mGpsTask.getAndSet(newTask);
                if (null != oldTask) {
                    oldTask.complete(null);
                }
                ptv.mNode.send(Profiling.GET_GPS_POSITION, null, ptv.mSender, ptv.mReceiver);

                //Wait
                return newTask.get(waitingTime, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable e) {
            // Covers a timeout in get as well as interruption and send errors; a timed-out future
            // stays in mGpsTask until a map position or the next request completes it.
            return null;
        }
    }

    /* IncomingHandler **************************************************/

    private static class IncomingHandler extends Handler {
        /**
         * Held weakly, so a message still queued for this handler does not keep the navigator
         * reachable.
         */
        private final WeakReference<NavigatorPtv> mParent;

        private IncomingHandler(NavigatorPtv parent) {
            mParent = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            NavigatorPtv parent = mParent.get();
            if (parent == null) {
                return;
            }
            PtvData ptv = parent.mPtv.get();
            // Messages are dropped unless the current snapshot is BOUND, so replies arriving after
            // stop or disconnect change nothing.
            if (msg == null || ptv.mStep != Step.BOUND) {
                return;
            }
            try {
                // The version-specific node translates the raw message first, and the switch runs
                // on the message it returns.
                msg = ptv.mNode.handleMessage(msg);
                switch (msg.what) {
                    case PtvNavigator.EVENT_NAVIGATION_INFO: { // ETA
                        // Stopped here and restarted after handling, so the watchdog always counts
                        // from the latest ETA.
                        parent.mEtaWatchDog.stop();

                        final Eta eta = new Eta();
                        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        final Bundle data = msg.getData();
                        // The remaining seconds are added to the current GMT time, so TimeToDest
                        // is an absolute epoch time; 600 seconds left gives now plus 600000 ms.
                        cal.add(Calendar.SECOND, (int) (data.getLong("TimeToDestination")));

                        eta.CreatedOn = System.currentTimeMillis();
                        eta.TimeToDest = cal.getTimeInMillis();
                        eta.DistToDest = data.getLong("DistToDestination");
                        eta.MercXDest = data.getInt("DestinationMercPosX");
                        eta.MercYDest = data.getInt("DestinationMercPosY");

                        ptv.etaReceived();
                        parent.refreshEta(eta);
                        parent.mEtaWatchDog.start();
                        break;
                    }

                    case PtvNavigator.EVENT_DESTINATION_REACHED: // destination reached
                        Logger.get().d(LTAG_NAV + XTAG, "handleMessage() EVENT_DESTINATION_REACHED");
                        // Both end events drop the cached navigation position, so
                        // getActualGpsPosition asks the service again.
                        parent.mCurrentNaviPosition.set(null);
                        parent.refreshEta(null);
                        break;

                    case PtvNavigator.EVENT_NAVIGATION_STOPPED: // navigation stopped
                        Logger.get().d(LTAG_NAV + XTAG, "handleMessage() EVENT_NAVIGATION_STOPPED");
                        parent.mCurrentNaviPosition.set(null);
                        parent.refreshEta(null);
                        break;

                    case PtvNavigator.EVENT_INVALID_REGISTER: // invalid register
                        Logger.get().d(LTAG_NAV + XTAG, "handleMessage() EVENT_INVALID_REGISTER" + msg.obj);
                        ptv.eventStateOnError();
                        break;

                    case PtvNavigator.EVENT_TEXT_INFO: // text info
                        Logger.get().d(LTAG_NAV + XTAG, "handleMessage() EVENT_TEXT_INFO: " + msg.obj);
                        ptv.eventStateOnRegistered();
                        break;

                    case PtvNavigator.EVENT_PORTAL_INFO: // portal info
                        Logger.get().d(LTAG_NAV + XTAG, "handleMessage() EVENT_PORTAL_INFO");
                        PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.ERROR.toPna(), "PTV Service " + msg.obj.toString()).handle();
                        break;

                    case PtvNavigator.EVENT_STATION_ADDED: // station added
                        handleAddStation(ptv);
                        break;

                    case PtvNavigator.EVENT_STATIONS_REMOVED:
                        Logger.get().d(LTAG_NAV + XTAG, "Command: " + msg.obj);
                        // Once all stations are removed, a pending station list of at least two
                        // coordinates starts adding; otherwise a pending BCR is loaded. A station
                        // list takes priority over a BCR.
                        if (ptv.mStartRoute == 0 && ptv.mCurrentRoute.size() >= 2) {
                            handleAddStation(ptv);
                        } else if (ptv.mBCR != null) {
                            handleAddBCR(ptv);
                        }
                        break;

                    case PtvNavigator.EVENT_ON_FRONT: // show
                        Logger.get().d(LTAG_NAV + XTAG, "show(): " + msg.obj);
                        // Only a pending station list or BCR continues the chain; otherwise
                        // showing the app changes nothing.
                        if (ptv.mBCR != null || (ptv.mStartRoute == 0 && ptv.mCurrentRoute.size() >= 2)) {
                            ptv.mNode.send(Profiling.STOP_ALL_NAVIGATION, null, ptv.mSender, ptv.mReceiver);
                        }
                        break;

                    case PtvNavigator.EVENT_NAVIGATION_CANCELLED:
                        Logger.get().d(LTAG_NAV + XTAG, "Command: " + msg.obj);
                        if (ptv.mBCR != null || (ptv.mStartRoute == 0 && ptv.mCurrentRoute.size() >= 2)) {
                            ptv.mNode.send(Profiling.REMOVE_ALL_STATIONS, null, ptv.mSender, ptv.mReceiver);
                        }
                        break;

                    case PtvNavigator.EVENT_MAP_POSITION: { // map position
                        final Bundle data = msg.getData();
                        double latitude = data.getDouble("PositionLat");
                        double longitude = data.getDouble("PositionLon");
                        final int angle = data.getInt("Orientation");
                        // Packed as a pipe-separated string with longitude first, then latitude,
                        // two fixed fields and the orientation.
                        final GpsPoint gpsPosition = new GpsPoint(String.format(Locale.US, "%.6f|%.6f|4|0|%d", longitude, latitude, angle), System.currentTimeMillis());
                        Logger.get().d(LTAG_NAV + XTAG, "handleMessage() EVENT_MAP_POSITION: " + gpsPosition);

                        // A waiting request takes the position and handling ends here; with no
                        // waiter the position is discarded, not cached.
                        ChainableFuture<GpsPoint> oldTask = parent.mGpsTask.getAndSet(null);
                        if (null != oldTask) {
                            oldTask.complete(gpsPosition);
                            return;
                        }
                        break;
                    }

                    case PtvNavigator.EVENT_GPS: { // current position during navigation
                        final Bundle data = msg.getData();
                        double latitude = data.getDouble("PositionLat");
                        double longitude = data.getDouble("PositionLon");
                        int angle = data.getInt("Course");
                        int speed = data.getInt("Velocity");

                        // Same string layout as the map position, but with a different fixed field
                        // and with speed and course; it is cached so later requests are answered
                        // at once.
                        GpsPoint gpsCurrentNaviPosition = new GpsPoint(String.format(Locale.US, "%.6f|%.6f|8|%d|%d", longitude, latitude, speed, angle), System.currentTimeMillis());
                        parent.mCurrentNaviPosition.set(gpsCurrentNaviPosition);
                        // Counts as a sign of life like an ETA, so the rebind checks pass during
                        // navigation.
                        ptv.etaReceived();
                        break;
                    }

                    case PtvNavigator.EVENT_BCR_LOADED: { // BCR
                        if (ptv.mBCR != null) {
                            Logger.get().d(LTAG_NAV + XTAG, "BCR: " + msg.obj);
                            // Cleared first, so a second BCR_LOADED does nothing; the tour starts
                            // only when arg1 is 0.
                            ptv.mBCR = null;

                            if (msg.arg1 == 0) {
                                ptv.mNode.send(Profiling.START_TOUR, null, ptv.mSender, ptv.mReceiver);
                            }
                        }
                    }
                    break;

                    case PtvNavigator.EVENT_BCR_WITH_UI_LOADED:
                        Logger.get().d(LTAG_NAV + XTAG, "BCR with UI: " + msg.obj);
                        break;

                    case PtvNavigator.EVENT_TOUR_STARTED:
                        Logger.get().d(LTAG_NAV + XTAG, "Tour: " + msg.obj);
                        break;

                    case PtvNavigator.EVENT_SET_PREFERENCES: // preferences
                        Logger.get().d(LTAG_NAV + XTAG, "Preferences: " + msg.obj);
                        // A preferences reply with no pending BCR throws in alternateStartBCR, and
                        // the catch below logs it.
                        alternateStartBCR(ptv);
                        break;

                    default:
                        switch (Profiling.from(msg.what)) {
                            case QUERY_PROFILES:
                                Logger.get().d(LTAG_NAV + XTAG, "handleMessage() MSG_QUERY_PROFILES");
                                PNAProcessor.number(800).addValues(0, msg.obj.toString()).handle();
                                break;
                            case GET_CURRENT_PROFILE:
                                Logger.get().d(LTAG_NAV + XTAG, "handleMessage() MSG_GET_CURRENT_PROFILE");
                                PNAProcessor.number(801).addValues(0, msg.obj.toString()).handle();
                                break;
                            case SET_CURRENT_PROFILE:
                                Logger.get().d(LTAG_NAV + XTAG, "handleMessage() MSG_SET_CURRENT_PROFILE");
                                PNAProcessor.number(802).addValues(0, msg.obj.toString()).handle();
                                break;
                            default:
                                Logger.get().d(LTAG_NAV + XTAG, "handleMessage(" + msg.what + ") unknown");
                                break;
                        }
                        break;
                }
            } catch (Exception ex) {
                Logger.get().a(Navigator.LTAG_NAV + XTAG, "handleMessage()", ex);
            }
        }

        /**
         * Opens the stored URI with a VIEW intent aimed at the app's launch component, then
         * forgets the URI. NEW_TASK is required because the application context, not an activity,
         * starts it, and CLEAR_TASK empties that task first.
         */
        private void alternateStartBCR(PtvData ptv) {
            if (ptv.mBCR == null) {
                throw new IllegalStateException("Wrong routing state");
            }

            Intent startIntent = findIntent().setAction(Intent.ACTION_VIEW)
                    .setData(ptv.mBCR)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ptv.mBCR = null;
            YellowFleetApp.getAppContext().startActivity(startIntent);
        }

        /**
         * Adds one station per call, driven by each EVENT_STATION_ADDED. Each call removes the
         * first coordinate and names it with the incremented counter, so three coordinates are
         * sent as stations 1, 2 and 3; the fourth call finds the list empty, sets mStartRoute to
         * -1 and starts the tour. A non-empty list with mStartRoute below 0 throws.
         */
        private void handleAddStation(PtvData ptv) throws Exception {
            Logger.get().d(LTAG_NAV + XTAG, "Add station");
            if (ptv.mCurrentRoute.isEmpty()) {
                Logger.get().i(LTAG_NAV + XTAG, "Last stations added -> start navigation");
                ptv.mCurrentRoute.clear();
                ptv.mStartRoute = -1;
                ptv.mNode.send(Profiling.START_TOUR, null, ptv.mSender, ptv.mReceiver);
            } else if (ptv.mStartRoute >= 0) {
                Logger.get().i(LTAG_NAV + XTAG, "Stations added -> add next");
                final Coordinate toAdd = ptv.mCurrentRoute.remove(0);

                final Bundle station = new Bundle();
                station.putString("Name", String.valueOf(++ptv.mStartRoute));
                // Coordinates are rounded to whole numbers for the integer fields.
                station.putInt("MercPosX", (int) Math.round(toAdd.lat()));
                station.putInt("MercPosY", (int) Math.round(toAdd.lon()));
                ptv.mNode.send(Profiling.ADD_STATION, station, ptv.mSender, ptv.mReceiver);
            } else {
                throw new IllegalStateException("Wrong routing state");
            }
        }

        /**
         * Sends the stored URI as text under FileName; the tour starts later, when
         * EVENT_BCR_LOADED reports arg1 as 0.
         */
        private void handleAddBCR(PtvData ptv) throws Exception {
            Logger.get().d(LTAG_NAV + XTAG, "Add BCR " + ptv.mBCR);
            final Bundle fileName = new Bundle();
            fileName.putString("FileName", ptv.mBCR.toString());
            ptv.mNode.send(Profiling.LOAD_BCR, fileName, ptv.mSender, ptv.mReceiver);
        }
    } //end class IncomingHandler

    /* ServiceConnection mPtvConnection *******************************/

    private final ServiceConnection mPtvConnection = new ServiceConnection() {

        // Creates the sender on the service binder and a receiver backed by a new IncomingHandler,
        // and picks PtvNavigatorV8 for version code 158 or higher and PtvNavigatorV2 otherwise.
        // The BOUND data is stored before the node's own connect step, so the handler, which drops
        // messages unless the step is BOUND, accepts the replies. This replaces the BINDING data
        // left by start.
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            Logger.get().d(LTAG_NAV + XTAG, "onServiceConnected()");
            try {
                Messenger mSender = new Messenger(service);
                Messenger mReceiver = new Messenger(new IncomingHandler(NavigatorPtv.this));

                PtvNavigatorInterface ptvNavigator = (sPresavedVersionCode >= 158)? new PtvNavigatorV8() : new PtvNavigatorV2();
                mPtv.set(new PtvData(ptvNavigator, mSender, mReceiver));
                ptvNavigator.onServiceConnected(mSender, mReceiver);

            } catch (Exception ex) {
                Logger.get().a(Navigator.LTAG_NAV + XTAG, "onServiceConnected()", ex);
            }
        }

        // Falls back to IDLE data without unbinding and clears the ETA; the watchdog is stopped so
        // it does not fire afterwards.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            Logger.get().d(LTAG_NAV + XTAG, "onServiceDisconnected()");
            try {
                mEtaWatchDog.stop();
                mPtv.set(new PtvData());
                refreshEta(null);

            } catch (Exception ex) {
                Logger.get().a(Navigator.LTAG_NAV + XTAG, "onServiceDisconnected()", ex);
            }
        }
    }; //end PtvConnection

    /* State ************************************************************/

    private enum Step {
        /**
         * No bind is outstanding; fullReset skips unbinding from this step.
         */
        IDLE,
        /**
         * bindService accepted; waiting for onServiceConnected.
         */
        BINDING,
        /**
         * Node and messengers are present; only this step allows sending.
         */
        BOUND
    }

    /**
     * Registration outcome from service events: SUCCEEDED after the first text-info event, FAILED
     * after an invalid-register event.
     */
    private enum EventState {
        IDLE,
        SUCCEEDED,
        FAILED
    }

    /* PtvData **********************************************************/

    private static class PtvData {
        /**
         * Null in every snapshot this file builds with a non-BOUND step.
         */
        private final PtvNavigatorInterface mNode;
        private final Messenger mSender;
        private final Messenger mReceiver;

        private EventState mEventState = EventState.IDLE;
        private final Step mStep;
        private boolean mEtaWasReceived = false;

        /**
         * -1 means no station list is pending, 0 means one is queued but nothing has been added
         * yet, and higher values count the stations already sent.
         */
        private int mStartRoute = -1;
        /**
         * Coordinates still to add; handleAddStation takes them from the front.
         */
        private final List<Coordinate> mCurrentRoute = new ArrayList<>();

        /**
         * Pending BCR URI; while it is set, the ON_FRONT, CANCELLED and STATIONS_REMOVED cases
         * continue the BCR chain.
         */
        private Uri mBCR = null;

        private PtvData(Step step) {
            mNode = null;
            mSender = null;
            mReceiver = null;

            mStep = step;
        }

        private PtvData(PtvNavigatorInterface node, Messenger sender, Messenger receiver) {
            mNode = node;
            mSender = sender;
            mReceiver = receiver;

            mStep = Step.BOUND;
        }

        private PtvData() {
            this(Step.IDLE);
        }

        /**
         * Only moves out of IDLE, so a FAILED state lasts until the snapshot is replaced.
         */
        private void eventStateOnRegistered() {
            if (mEventState == EventState.IDLE) {
                mEventState = EventState.SUCCEEDED;
            }
        }

        private void eventStateOnError() {
            mEventState = EventState.FAILED;
        }

        private boolean isEtaReceived() {
            return mEtaWasReceived;
        }

        /**
         * Logs only the first time for each snapshot.
         */
        private void etaReceived() {
            if (!mEtaWasReceived) {
                Logger.get().i(LTAG_NAV + XTAG, "ETA received first time");
            }
            mEtaWasReceived = true;
        }

        @Override
        public String toString() {
            return "Step: " + mStep + "; Events: " + mEventState;
        }
    }
}
