/*
 * Connects the fleet app to an external navigation app through the MTI library: each request goes
 * out as a library call that returns a request id, and its result arrives later on a listener
 * callback. A state machine (mFST) drives the link through IDLE, INSTANTIATING, INIT, RUNNING and
 * ERROR by registering listeners, showing the app's server and initialising the API before
 * commands run. A command that arrives earlier waits in a single pending slot. Multi-step
 * operations (navigate, locate, route, profile queries, device name) store a continuation per
 * request id in mCommandQueue, and callOnResponse matches each callback to it so the next request
 * can be issued. Failures either fire ERROR_FATAL or reset with a timer whose TIMER event restarts
 * the link, and a one-second watchdog catches a service that stops answering.
 */
package de.belmeza.yellowfleetapp.core.navigator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import de.velravik.android.mti.Api;
import de.velravik.android.mti.GPS;
import de.velravik.android.mti.Licence;
import de.velravik.android.mti.Mapviewer;
import de.velravik.android.mti.Navigation;
import de.velravik.android.mti.VehicleProfile;
import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.GpsMsgType;
import de.velravik.android.mti.enums.Info;
import de.velravik.android.mti.enums.VehicleLoadTrc;
import de.velravik.android.mti.enums.VehicleType;
import de.velravik.android.mti.extension.MTIHelper;
import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.StateMachine;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.navigator.Eta;

import org.jetbrains.annotations.NotNull;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MapTrip/MTI navigator connector.
 */
public class NavigatorMapTrip extends Navigator
{
  static final String                                 TAG                 =  "Navigator-MapTrip";
  /**
   * Candidate package names in priority order; findMe returns the launch intent of the first one
   * installed and records that package in gMapTripRealPackage.
   */
  private static final String[]                       POSSIBLE_PACKAGES   =  new String[]
                                                                             {
                                                                               "de.velravik.maptrip.navi.license.managed.playstore.papenburg",
                                                                               "de.velravik.maptrip.managed.playstore",
                                                                               "de.velravik.maptrip.navi.license",
                                                                             };
  /**
   * Display name handed to the base constructor; it keeps this default until findMe(true) reads
   * the installed app's label, so isAvailable() has to run before construction for the real label
   * and version to reach the base class.
   */
  private static String                               gAppReadableName    = "Map Trip Navigator";
  /**
   * Version code of the found package, read as a long from API 28 (P) on and stored as a float; it
   * stays 0 until findMe(true) reads package info.
   */
  private static float                                gAppVersionCode     = 0f;
  /**
   * Package the MTI helper is pointed at in instantiate(); it starts as the last candidate and is
   * overwritten by every successful findMe lookup.
   */
  private static final AtomicReference<String>        gMapTripRealPackage = new AtomicReference<>(POSSIBLE_PACKAGES[2]);
  /**
   * Soft cache TTL for the device-name request: 0 for the first fetch in the process and 12 for
   * every later one, because launchDeviceNameFetching reads it before overwriting it.
   */
  private static long                                 gSoftTTLOnDeviceName= 0L;

  /**
   * Listener set registered by the most recent instantiate(); teardown() unregisters it but keeps
   * the reference.
   */
  private                 Callbacks                   mMtiCore            = null;
  /**
   * Restart timer created by timerStart; guarded by mLockTimer because it is stopped both from the
   * timer's own thread and from state-machine handlers.
   */
  private                 Timer                       mTimer              = null;
  private final           Object                      mLockTimer          = new Object();
  /**
   * Single pending slot: a command that arrives before RUNNING is parked here and a later one
   * replaces it; executeCommand(null) consumes and clears it on INITIALIZED.
   */
  private                 MapTripFST.NaviCommand      mPending            = null;
  /**
   * Continuations of outstanding MTI requests: the outer key is the listener class name, the inner
   * key is the request id the call returned (for vehicle profile details, the profile index). An
   * entry is removed when it is answered, and all entries are cleared on INITIALIZED and
   * GLOBAL_STOP, so ids from an earlier session cannot match.
   */
  private final           Map<String, Map<Integer, CommandRequest>> mCommandQueue      = new HashMap<>();
  /**
   * True once INITIALIZED was handled or an ETA or GPS event arrived since the last reset;
   * recheckBindingOnIdle fires ERROR_FATAL while it is false.
   */
  private final           AtomicBoolean               mEtaReceived        = new AtomicBoolean(false);
  /**
   * Recent GPS points from the navigation app, at most ten; when the buffer is full the oldest
   * point is dropped, and getActualGpsPosition takes points out of it.
   */
  private final           BlockingQueue<GpsPoint>     mGpsNow             = new LinkedBlockingQueue<>(10);

  /**
   * Latitude and longitude of the current destination, used to fill the Eta built in onMtiETA;
   * null means no known target, and onMtiETA then asks for the destination instead.
   */
  private                 Pair<Double, Double>        mCurrentEta         = null;
  /**
   * True while a navigate or route chain is being set up, so onMtiETA does not request
   * RETRIEVE_DEST for ETA callbacks that arrive before mCurrentEta is set. Aborting chain steps,
   * the final start answers and rejected answers in callOnResponse set it back to false.
   */
  private                 boolean                     mNavigationInitializing = false;
  /**
   * Watchdog armed after the first request of a chain; while it is set, new navigate, locate,
   * retrieve and route commands return at once without doing anything.
   */
  private                 Timer                       mDyingCheckTimer      = null;

  /**
   * Connection state machine; its handlers run through the GUI executor configured at the end of
   * the constructor.
   */
  private final     StateMachine.Core<MapTripFST.Occurrence>  mFST;
  /**
   * Forwards general API callbacks (init result, info messages, show-server results) to the
   * navigator. Each listener class here holds the navigator only through a weak reference, and
   * callParent drops the callback with an error log once the navigator has been collected.
   */
  @SuppressWarnings("unused")
  private static class MtiBasic extends MapTripHelper.GeneralCallback
  {
    private final WeakReference<NavigatorMapTrip>   mParent;

    private MtiBasic(final @NotNull NavigatorMapTrip parent)
    {
      mParent = new WeakReference<>(parent);
    }

    @Override public void initResult(final int iRequestId, final ApiError apiReturn)
    {
      callParent(mParent, (parent) -> parent.onMtiApiInit(apiReturn));
    }

    @Override public void infoMsg(final Info nInfo, final int nDescription)
    {
      // nDescription is not passed on; only the Info value decides which state event fires.
      callParent(mParent, (parent) -> parent.onMtiInfoMsg(nInfo));
    }

    @Override public void showServerResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onShowMapTrip(requestId, statusCode));
    }
  }

  /**
   * Forwards the set-center-point result, which is the answer the locate chain waits for before
   * showing the app.
   */
  @SuppressWarnings("unused")
  private static class MtiMap extends MapTripHelper.MapCallback
  {
    private final WeakReference<NavigatorMapTrip>   mParent;

    private MtiMap(final @NotNull NavigatorMapTrip parent)
    {
      mParent = new WeakReference<>(parent);
    }

    @Override public void setCenterPointResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onMtiMapShown(requestId, statusCode));
    }

  }

  /**
   * Forwards navigation results: statusInfo carries the periodic ETA data for onMtiETA, and every
   * other result goes through callOnResponse to the MtiNavi queue.
   */
  @SuppressWarnings("unused")
  private static class MtiNavi extends MapTripHelper.NavigationCallback {
    private final WeakReference<NavigatorMapTrip>   mParent;

    private MtiNavi(final @NotNull NavigatorMapTrip parent)
    {
      mParent = new WeakReference<>(parent);
    }

    @Override public void statusInfo(final double dest_lat, final double dest_lon, final double distance, final double time)
    {
      callParent(mParent, (parent) -> parent.onMtiETA(dest_lat, dest_lon, distance, time));
    }

    @Override public void stopNavigationResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onStopNavigation(requestId, statusCode));
    }

    @Override public void removeAllDestinationCoordinatesResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onRemoveDestinations(requestId, statusCode));
    }

    @Override public void appendDestinationCoordinateResult(final int requestId, final int nIndexInRoute, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onAppendDestination(requestId, nIndexInRoute, statusCode));
    }

    @Override public void startNavigationResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onStartNavigation(requestId, statusCode));
    }

    @Override public void getDestinationCoordinateResult(final int requestId, final ApiError statusCode, final double dest_lat, final double dest_lon)
    {
      callParent(mParent, (parent) -> parent.onDestinationCoordinate(requestId, statusCode, dest_lat, dest_lon));
    }

    @Override public void getDestinationCoordinateCountResult(final int requestId, final ApiError statusCode, final int nTotalCount)
    {
      callParent(mParent, (parent) -> parent.onDestinationCount(requestId, statusCode, nTotalCount));
    }

    @Override public void startReferenceRouteResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onStartRefRoute(requestId, statusCode));
    }

    @Override public void startTourResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onStartTour(requestId, statusCode));
    }

    @Override public void markDestinationCoordinateAsViaPointResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onMarkViaPoint(requestId, statusCode));
    }

    @Override public void setAsReferenceRouteResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onSetAsReferenceRouteResult(requestId, statusCode));
    }
  }

  @SuppressWarnings("unused")
  private static class MtiGps extends MapTripHelper.GpsCallback {
    private final WeakReference<NavigatorMapTrip>   mParent;

    private MtiGps(final @NotNull NavigatorMapTrip parent)
    {
      mParent = new WeakReference<>(parent);
    }

    @Override public void onGps(final double latitude,
                                final double longitude,
                                final double course,
                                final double speed_kmh,
                                final double altitude_m,
                                final double horizontalAccuracy_m,
                                final double verticalAccuracy_m,
                                final GpsMsgType msgType,
                                final int satellites,
                                final int nTime_hour,
                                final int nTime_minute,
                                final int nTime_second,
                                final int nDate_day,
                                final int nDate_month,
                                final int nDate_year)
    {
      // Only position, altitude, speed and horizontal accuracy are forwarded; course, vertical
      // accuracy, satellite count and the GPS date and time are dropped, and onMtiGPS stamps the
      // point with the device clock instead.
      callParent(mParent, (parent) -> parent.onMtiGPS(latitude, longitude, altitude_m, speed_kmh, horizontalAccuracy_m));
    }
  }

  /**
   * Forwards vehicle profile results to the MtiVehicle queue.
   */
  @SuppressWarnings("unused")
  private static class MtiVehicle extends MapTripHelper.VehicleCallback
  {
    private final WeakReference<NavigatorMapTrip>   mParent;

    private MtiVehicle(final @NotNull NavigatorMapTrip parent)
    {
      mParent = new WeakReference<>(parent);
    }

    @Override public void getVehicleProfilesCountResult(final int requestId, final int numProfiles, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.getVehicleProfilesCountResult(requestId, numProfiles, statusCode));
    }

    @Override public void getVehicleProfileResult(int profileIndex, ApiError statusCode, String name, VehicleType vehicleType, int emission, double length_m, double width_m, double height_m, double weight_kg, double dryWeight_kg, int speedLimit_kmh, VehicleLoadTrc vehicleLoadTrc)
    {
      // The profile index is passed where the other callbacks pass a request id, so the
      // continuation must be queued under that index. Emission, dimensions, weights, speed limit
      // and load class are dropped.
      callParent(mParent, (parent) -> parent.getVehicleProfileResult(profileIndex, statusCode, name, vehicleType));
    }

    @Override public void getActiveVehicleProfileResult(int requestId, final ApiError statusCode, final int profileIndex)
    {
      callParent(mParent, (parent) -> parent.getActiveVehicleProfileResult(requestId, statusCode, profileIndex));
    }

    @Override public void activateVehicleProfileResult(final int requestId, final ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.activateVehicleProfileResult(requestId, statusCode));
    }
  }

  /**
   * Forwards the device-name result to the MtiLicence queue.
   */
  @SuppressWarnings("unused")
  private static class MtiLicence extends MapTripHelper.LicenceCallback
  {
    private final WeakReference<NavigatorMapTrip>   mParent;

    private MtiLicence(final @NotNull NavigatorMapTrip parent)
    {
      mParent = new WeakReference<>(parent);
    }

    @Override public void setDeviceNameResult(int requestId, ApiError statusCode)
    {
      callParent(mParent, (parent) -> parent.onSetDeviceName(requestId, statusCode));
    }
  }

  /**
   * Owns one listener of each kind so that all of them can be registered and later unregistered as
   * a group.
   */
  private static class Callbacks
  {
    private MtiBasic                      mBasic          = null;
    private MtiNavi                       mNavi           = null;
    private MtiGps                        mGps            = null;
    private MtiMap                        mMap            = null;
    private MtiVehicle                    mVehicle        = null;
    private MtiLicence                    mLicence        = null;

    /**
     * Creates fresh listeners bound to parent and registers each with its MTI component;
     * instantiate() calls this after MTIHelper.initialize.
     */
    private void set(final @NotNull NavigatorMapTrip parent)
    {
      mBasic  = new MtiBasic(parent);
      mNavi   = new MtiNavi(parent);
      mGps    = new MtiGps(parent);
      mMap    = new MtiMap(parent);
      mVehicle= new MtiVehicle(parent);
      mLicence= new MtiLicence(parent);

      Api.addListener(mBasic);
      Navigation.addListener(mNavi);
      GPS.addListener(mGps);
      Mapviewer.addListener(mMap);
      VehicleProfile.addListener(mVehicle);
      Licence.addListener(mLicence);
    }

    /**
     * Unregisters whichever listeners exist and drops them; a second call finds every field null
     * and does nothing more.
     */
    private void reset()
    {
      if(mBasic != null)
        Api.removeListener(mBasic);
      if(mNavi != null)
        Navigation.removeListener(mNavi);
      if(mGps != null)
        GPS.removeListener(mGps);
      if(mMap != null)
        Mapviewer.removeListener(mMap);
      if(mVehicle != null)
        VehicleProfile.removeListener(mVehicle);
      if(mLicence != null)
        Licence.removeListener(mLicence);

      mBasic    = null;
      mNavi     = null;
      mGps      = null;
      mMap      = null;
      mVehicle  = null;
      mLicence  = null;
    }
  }

  /**
   * What a continuation receives: the command the chain was started for (null when the request was
   * queued without one) and the status code the callback reported.
   */
  private static class Response
  {
    private final MapTripFST.NaviCommand    mCommand;
    private final ApiError                  mMtiResponse;

    private Response(final MapTripFST.NaviCommand command,
                     final ApiError response)
    {
      mCommand    = command;
      mMtiResponse= response;
    }
  }

  /**
   * One queued continuation: the command to hand on, the code to run when the answer arrives, and
   * the status codes that count as success.
   */
  private static class CommandRequest
  {
    private final MapTripFST.NaviCommand                                            mCommand;
    private final BiConsumer<Response, List<Object>>  mExecutor;
    /**
     * An empty set lets any status reach the executor, which must then check the code itself; with
     * a non-empty set, callOnResponse fires ERROR_FATAL for any other code.
     */
    private final Set<ApiError>                         mSucceeded;

    private CommandRequest(final @NotNull BiConsumer<Response, List<Object>> executor,
                           final ApiError... succeeded)
    {
      mCommand    = null;
      mExecutor   = executor;
      // Set.of throws IllegalArgumentException on a duplicated element, so each success code may
      // be listed only once.
      mSucceeded  = Set.of(succeeded);
    }

    private CommandRequest(final @NotNull MapTripFST.NaviCommand command,
                           final @NotNull BiConsumer<Response, List<Object>> executor,
                           final ApiError... succeeded)
    {
      mCommand    = command;
      mExecutor   = executor;
      mSucceeded  = Set.of(succeeded);
    }
  }

  /**
   * Delay before the TIMER restart event after an error. NOP (0) starts no timer, so completeReset
   * with NOP only stops a running one.
   */
  private enum DelaysOnError
  {
    NOP(0L), FATAL(60L), FST_FAILURE(30L), COMMAND_FAILURE(10L), RESTART(1L);

    private final long    mDelay;
    DelaysOnError(final long sec)
    {
      // Stored in milliseconds: FATAL's 60 s becomes 60000 ms and RESTART's 1 s becomes 1000 ms.
      mDelay = TimeUnit.SECONDS.toMillis(sec);
    }

    @Override public String toString()
    {
      // Converts back to whole seconds for logs; COMMAND_FAILURE prints "Delay: 10 seconds".
      return "Delay: " + TimeUnit.MILLISECONDS.toSeconds(mDelay) + " seconds";
    }
  }

  //--- Static methods ----------------------------------------------------------------------------
  //************************************************************************************************

  private static Intent findMe(final boolean infoIt)
  {
    // Looks up a launch intent for each candidate package in order and returns the first one
    // found, or null when none is installed. With infoIt it also records the version code and
    // builds the readable name from label, version name and version code. If package info cannot
    // be read, the intent is still returned and the name stays unchanged.
    final PackageManager pm = YellowFleetApp.getAppContext().getPackageManager();

    for(final String possibility : POSSIBLE_PACKAGES)
    {
      final Intent answer = pm.getLaunchIntentForPackage(possibility);
      if (answer != null)
      {
        gMapTripRealPackage.set(possibility);
        if (infoIt)
        {
          PackageInfo pi;
          try
          {
            pi = pm.getPackageInfo(possibility, 0);
            // getLongVersionCode exists from API 28; older releases only offer the int
            // versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
              gAppVersionCode = pi.getLongVersionCode();
            else
              gAppVersionCode = pi.versionCode;
          }
          catch (final Throwable thr)
          {
            Logger.get().e(TAG, "no package info", thr);
            return answer;
          }

          // A failing label lookup keeps the previous readable name, while the version code read
          // above is already stored.
          try
          {
            //noinspection deprecation
            gAppReadableName = pm.getApplicationLabel(pm.getApplicationInfo(possibility, 0)).toString() + " - " + pi.versionName + " (" + pi.versionCode + ")";
          }
          catch (Throwable ignored)
          {}
        }
        return answer;
      }
    }

    return null;
  }

  /**
   * Also refreshes the static name and version fields, as a side effect of findMe(true).
   */
  static boolean isAvailable()
  {
    return findMe(true) != null;
  }

  /**
   * Runs the forwarded callback on the UI thread while the navigator is still reachable. Any
   * exception the callback throws is logged and turned into ERROR_FATAL. This covers onMtiApiInit
   * on a non-OK status and a request call failing inside a continuation.
   */
  private static void callParent(final @NotNull WeakReference<NavigatorMapTrip> parent,
                                 final @NotNull Consumer<NavigatorMapTrip> executor)
  {
    final NavigatorMapTrip  nt  = parent.get();
    if(nt != null)
      ChainableFuture.runAsyncUI(() -> executor.consume(nt))
      .whenCompleteAsync(Logger.<Void>onFailedResult(TAG
                                                   , "Call to parent from a callback failed -> ERROR"
                                                   , (e) -> nt.mFST.fire(MapTripFST.Occurrence.ERROR_FATAL)));
    else
      Logger.get().e(TAG, "Callback contains NULL parent");
  }

  /**
   * Passes the current static name and version to the base class, then builds the transition
   * table. The shared handlers below are reused by several transitions; the second lambda of an
   * add() call, where one is given, maps an exception thrown by the first to the next state.
   */
  protected NavigatorMapTrip()
  {
    super(Type.MAP_TRIP, gAppReadableName, gAppVersionCode);

    // Error handler for the start, init and INITIALIZED steps: a full reset with API uninit and a
    // 60-second restart timer, ending in ERROR.
    final Supplier<Throwable, MapTripFST.Condition> errReset  = (thr) ->
    {
      Logger.get().e(TAG, "Execution error -> ERROR", thr);
      completeReset(DelaysOnError.FATAL, true);
      return MapTripFST.Condition.ERROR;
    };

    // GLOBAL_STOP handler. From ERROR only the restart timer is stopped, because every transition
    // into ERROR runs completeReset first. From other states the listeners and helper are torn
    // down, with Api.uninit only when RUNNING. In every case the ETA, target and queued
    // continuations are cleared and the state becomes IDLE.
    final Supplier<StateMachine.Stage<MapTripFST.Condition, MapTripFST.Occurrence>, MapTripFST.Condition>   msmReset  = (stage) ->
    {
      if(stage.first == MapTripFST.Condition.ERROR)
        timerStop();
      else
        completeReset(DelaysOnError.NOP, stage.first == MapTripFST.Condition.RUNNING);
      refreshEta(null);
      mCurrentEta = null;
      mEtaReceived.set(false);
      mCommandQueue.clear();
      return MapTripFST.Condition.IDLE;
    };

    // SERVER_STARTED handler: calls Api.init and moves to INIT, where INITIALIZED is awaited from
    // onMtiApiInit. A negative return goes through checkReturn to ERROR with a 10-second restart.
    // In RUNNING this initialises the API again after the server reports a start or restore.
    final Supplier<StateMachine.Stage<MapTripFST.Condition, MapTripFST.Occurrence>, MapTripFST.Condition>   msmErrHandling  = (stage) ->
    {
      if(stage.first == MapTripFST.Condition.ERROR)
        timerStop();
      return checkReturn(MapTripFST.Condition.INIT, Api.init());
    };

    // SERVER_CLOSED handler: tears everything down without a restart timer and goes to IDLE, from
    // which a new start() or command brings the link back.
    final Supplier<StateMachine.Stage<MapTripFST.Condition, MapTripFST.Occurrence>, MapTripFST.Condition>   msmGlobalStop  = (stage) ->
    {
      completeReset(DelaysOnError.NOP, true);
      return MapTripFST.Condition.IDLE;
    };

    // ERROR_FATAL handler: from RUNNING the API is uninitialised and the restart comes after 1
    // second; from INSTANTIATING or INIT the API is left as is and the restart waits 10 seconds.
    final Supplier<StateMachine.Stage<MapTripFST.Condition, MapTripFST.Occurrence>, MapTripFST.Condition>   msmFatal  = (stage) ->
    {
      completeReset(stage.first == MapTripFST.Condition.RUNNING ? DelaysOnError.RESTART : DelaysOnError.COMMAND_FAILURE
                  , stage.first == MapTripFST.Condition.RUNNING);
      return MapTripFST.Condition.ERROR;
    };

    // COMMAND handler for every state. In RUNNING the command runs at once; elsewhere it is parked
    // in mPending. IDLE starts the link like GLOBAL_START but without launching the app, and
    // INSTANTIATING calls Api.init to move on. INIT and ERROR keep their state, so the parked
    // command waits for INITIALIZED or for the restart timer.
    final BiSupplier<StateMachine.Stage<MapTripFST.Condition, MapTripFST.Occurrence>, MapTripFST.NaviCommand, MapTripFST.Condition> msmCommand = (stage, command) ->
    {
      final MapTripFST.Condition  next= stage.first;
      if(stage.first == MapTripFST.Condition.RUNNING)
        executeCommand(command);
      else if(command != null)
        mPending  = command;

      switch(stage.first)
      {
        case IDLE:
          instantiate();
          return checkReturn(MapTripFST.Condition.INSTANTIATING, Api.showServer());

        case INSTANTIATING:
          return checkReturn(MapTripFST.Condition.INIT, Api.init());
      }
      return next;
    };

    // Every condition and occurrence is declared valid, but only the pairs added below have
    // handlers.
    mFST  = new StateMachine.Builder<>(MapTripFST.Condition.IDLE
                                     , new HashSet<>(Arrays.<MapTripFST.Condition>asList(MapTripFST.Condition.values()))
                                     , new HashSet<>(Arrays.<MapTripFST.Occurrence>asList(MapTripFST.Occurrence.values())))
                    .add(MapTripFST.Condition.IDLE      , MapTripFST.Occurrence.GLOBAL_START   , (stage) ->
                    {
                      // From IDLE the app is also launched with a cleared task before the server
                      // is asked to show itself.
                      instantiate();
                      launchApp(true);
                      return checkReturn(MapTripFST.Condition.INSTANTIATING, Api.showServer());
                    }, errReset)
                    .add(MapTripFST.Condition.ERROR     , MapTripFST.Occurrence.GLOBAL_START   , (stage) ->
                    {
                      // A start from ERROR cancels the pending restart so that TIMER cannot fire
                      // on top of the new attempt.
                      timerStop();
                      instantiate();
                      return checkReturn(MapTripFST.Condition.INSTANTIATING, Api.showServer());
                    }, errReset)
                    .add(MapTripFST.Condition.INSTANTIATING , MapTripFST.Occurrence.GLOBAL_STOP   , msmReset, (thr) -> MapTripFST.Condition.IDLE)
                    .add(MapTripFST.Condition.INIT          , MapTripFST.Occurrence.GLOBAL_STOP   , msmReset, (thr) -> MapTripFST.Condition.IDLE)
                    .add(MapTripFST.Condition.RUNNING       , MapTripFST.Occurrence.GLOBAL_STOP   , msmReset, (thr) -> MapTripFST.Condition.IDLE)
                    .add(MapTripFST.Condition.ERROR         , MapTripFST.Occurrence.GLOBAL_STOP   , msmReset)
                    .add(MapTripFST.Condition.INSTANTIATING , MapTripFST.Occurrence.SERVER_STARTED, msmErrHandling)
                    .add(MapTripFST.Condition.RUNNING       , MapTripFST.Occurrence.SERVER_STARTED, msmErrHandling)
                    .add(MapTripFST.Condition.ERROR         , MapTripFST.Occurrence.SERVER_STARTED, msmErrHandling)
                    .add(MapTripFST.Condition.INIT          , MapTripFST.Occurrence.INITIALIZED   , (stage) ->
                    {
                      // Continuations from before the restart are dropped, the device-name fetch
                      // begins, and the parked command, if any, runs now; an exception here takes
                      // the 60-second errReset path.
                      mCommandQueue.clear();
                      mEtaReceived.set(true);
                      launchDeviceNameFetching();
                      executeCommand(null);
                      return MapTripFST.Condition.RUNNING;
                    }, errReset)
                    .add(MapTripFST.Condition.INSTANTIATING , MapTripFST.Occurrence.SERVER_CLOSED , msmGlobalStop)
                    .add(MapTripFST.Condition.RUNNING       , MapTripFST.Occurrence.SERVER_CLOSED , msmGlobalStop)
                    .<Eta>add(MapTripFST.Condition.RUNNING       , MapTripFST.Occurrence.INCOMING_ETA  , (stage, eta) ->
                    {
                      // Only the first ETA is logged, while every ETA, including null for an ended
                      // navigation, is passed to refreshEta.
                      if(mEtaReceived.compareAndSet(false, true))
                        Logger.get().i(TAG, "INCOMING_ETA: ETA has been received");
                      refreshEta(eta);
                      return MapTripFST.Condition.RUNNING;
                    })
                    .<GpsPoint>add(MapTripFST.Condition.RUNNING       , MapTripFST.Occurrence.INCOMING_GPS  , (stage, point) ->
                    {
                      if(mEtaReceived.compareAndSet(false, true))
                        Logger.get().i(TAG, "INCOMING_ETA: ETA has been received (over GPS)");
                      // offer fails only when ten points are queued; the loop then discards the
                      // oldest and retries until the new point fits.
                      while(!mGpsNow.offer(point))
                        mGpsNow.poll();
                      return MapTripFST.Condition.RUNNING;
                    })
                    .add(MapTripFST.Condition.ERROR         , MapTripFST.Occurrence.TIMER         , (stage) ->
                    {
                      // With a parked command the server is shown right away. Without one the
                      // state only becomes INSTANTIATING and waits for an event that state
                      // accepts, such as SERVER_STARTED or COMMAND.
                      instantiate();
                      if(mPending != null)
                        return checkReturn(MapTripFST.Condition.INSTANTIATING, Api.showServer());
                      return MapTripFST.Condition.INSTANTIATING;
                    })
                    .add(MapTripFST.Condition.INSTANTIATING , MapTripFST.Occurrence.ERROR_FATAL   , msmFatal)
                    .add(MapTripFST.Condition.INIT          , MapTripFST.Occurrence.ERROR_FATAL   , msmFatal)
                    .add(MapTripFST.Condition.RUNNING       , MapTripFST.Occurrence.ERROR_FATAL   , msmFatal)
                    .add(MapTripFST.Condition.IDLE          , MapTripFST.Occurrence.COMMAND       , msmCommand)
                    .add(MapTripFST.Condition.INSTANTIATING , MapTripFST.Occurrence.COMMAND       , msmCommand)
                    .add(MapTripFST.Condition.INIT          , MapTripFST.Occurrence.COMMAND       , msmCommand)
                    .add(MapTripFST.Condition.ERROR         , MapTripFST.Occurrence.COMMAND       , msmCommand)
                    .add(MapTripFST.Condition.RUNNING       , MapTripFST.Occurrence.COMMAND       , msmCommand, (thr) ->
                    {
                      // A command that throws in RUNNING, such as a call whose negative result
                      // safeCallMti rejects, resets with API uninit and retries the link after 10
                      // seconds. executeCommand already emptied mPending, so the failing command
                      // is not kept for the retry.
                      Logger.get().e(TAG, "Command failed", thr);
                      completeReset(DelaysOnError.COMMAND_FAILURE, true);
                      return MapTripFST.Condition.ERROR;
                    })
                    .set(new ChainableFuture.GuiExecutor())
                    .set((from1, on, to, e) ->
                    {
                      // Transition logger: a null to logs an entry and otherwise a leave, and a
                      // non-null e logs the same at error level.
                      if(e == null)
                      {
                        if(to == null)
                          Logger.get().w(TAG, "Entering: " + from1 + " on " + on);
                        else
                          Logger.get().w(TAG, "Leaving: " + from1 + " to " + to + " on " + on);
                      }
                      else
                      {
                        if(to == null)
                          Logger.get().e(TAG, "Failed: " + from1 + " on " + on, e);
                        else
                          Logger.get().e(TAG, "Failed/Leave: " + from1 + " to " + to + " on " + on, e);
                      }
                    }).build();
  }

  @Override public void start()
  {
    // Only IDLE and ERROR handle GLOBAL_START; in other states the start does nothing here.
    mFST.fire(MapTripFST.Occurrence.GLOBAL_START);
  }

  @Override public void stop()
  {
    mFST.fire(MapTripFST.Occurrence.GLOBAL_STOP);
  }

  /**
   * Instantiate native proxy and message handling
   */
  private void instantiate()
  {
    // The package has to be set before MTIHelper.initialize, and listeners are registered only
    // after it. Each call replaces mMtiCore, so listeners from an earlier call must already have
    // been removed by teardown().
    MTIHelper.setPackageName(gMapTripRealPackage.get());
    mMtiCore  = new Callbacks();
    MTIHelper.initialize(YellowFleetApp.getAppContext());

    mMtiCore.set(this);
  }

  /**
   * Uninstantiate native proxy and message handling
   */
  private void teardown()
  {
    // Unregisters the listeners before uninitializing the helper; mMtiCore keeps the emptied set,
    // so a second teardown only repeats uninitialize.
    if(mMtiCore != null)
      mMtiCore.reset();

    MTIHelper.uninitialize();
  }

  /**
   * Order: Api.uninit (optional) runs while the helper still exists, then teardown, then the
   * restart timer with the given delay (NOP only cancels a running one). Last, the ETA is cleared
   * and mEtaReceived is reset so that recheckBindingOnIdle treats the link as unbound.
   */
  private void completeReset(final @NotNull DelaysOnError delay
                           , final boolean uninitApi)
  {
    if(uninitApi)
      Api.uninit();
    teardown();
    timerStart(delay);
    refreshEta(null);
    mEtaReceived.set(false);
  }

  /**
   * MTI calls return a request id (0 or more) on success and a negative ApiError code otherwise. A
   * non-negative result yields the success state. A negative one is logged, triggers a full reset
   * with a 10-second restart and yields ERROR.
   */
  private MapTripFST.Condition checkReturn(final @NotNull MapTripFST.Condition success, final int result)
  {
    if(result >= 0)
      return success;

    final ApiError statusCode = ApiError.getByInt(result);
    Logger.get().e(TAG, "Failed function call: " + statusCode + " (" + result + "); -> re-init navigator");
    completeReset(DelaysOnError.COMMAND_FAILURE, true);
    return MapTripFST.Condition.ERROR;
  }

  /**
   * Stop and dismiss a timer
   *
   * @interthread  Can run on every thread
   */
  private void timerStop()
  {
    // The timer task calls this before firing TIMER, so the timer is already gone when ERROR
    // handles that event.
    synchronized(mLockTimer)
    {
      if(mTimer != null)
      {
        mTimer.cancel();
        mTimer.purge();
        mTimer  = null;
      }
    }
  }

  /**
   * (Re-)start engine after an error with a delay
   */
  private void timerStart(final @NotNull DelaysOnError delay)
  {
    // timerStop is called while mLockTimer is held; Java monitors are reentrant, so the nested
    // synchronized block cannot deadlock. A running timer is always replaced, so this class never
    // has more than one restart scheduled.
    synchronized(mLockTimer)
    {
      timerStop();

      if(delay.mDelay > 0L)
      {
        Logger.get().w(TAG, "Timer started for " + delay);
        mTimer= new Timer("MTI:errTimer");
        mTimer.schedule(new TimerTask()
        {
          @Override public void run()
          {
            // The task clears its own timer first, so a handler that calls timerStop or timerStart
            // during TIMER finds no stale reference.
            timerStop();
            mFST.fire(MapTripFST.Occurrence.TIMER);
          }
        }, delay.mDelay);
      }
    }
  }

  /**
   * Retrieve queue associated with the caller.
   * The only purpose: keep track on own commands, or reports. Reports with unknown command id
   * will be simply dismissed. So, each counterpart get own reports for own commands.
   *
   * @param caller The caller
   * @return Always the commands queue associated with the caller
   */
  private Map<Integer, CommandRequest> retrieveMyQueue(final Class<?> caller)
  {
    Map<Integer, CommandRequest> queue  = mCommandQueue.get(caller.getName());
    if(queue == null)
    {
      mCommandQueue.put(caller.getName(), (queue = new HashMap<>()));
    }
    return queue;
  }

  /**
   * Execute a command asynchronously.
   *
   * @param command If not-null - must be executed immediately. Otherwise, the {@code mPending} must be executed then.
   * @throws Throwable If the command could not be issued
   * @interthread  guiX
   */
  private void executeCommand(MapTripFST.NaviCommand command) throws Throwable
  {
    // Passing null runs the parked command. Either way the slot is emptied before dispatch, so a
    // command that throws is not retried from mPending, and an empty slot does nothing.
    if(command == null)
      command  = mPending;
    mPending = null;

    if(command == null)
      return;

    switch (command.type())
    {
      case NAVIGATE:            navigateToDestination(command);                 break;
      case LOCATE:              showFreePoint(command);                         break;
      case RETRIEVE_DEST:       retrieveDestination();                          break;
      case APPEND_ROUTE:        appendRoute(command);                           break;

      case PROFILE_QUERY:       sendAllProfiles();                              break;
      case PROFILE_CURRENT:     sendCurrentProfile();                           break;
      // PROFILE_SET and SET_DEVICE_NAME need a string value; a missing one throws
      // NullPointerException, which the calling state-machine handler turns into a reset.
      case PROFILE_SET:         sendSetProfile(Objects.requireNonNull(command.stringValue())); break;

      case SET_DEVICE_NAME:     provideDeviceName(
                                        Objects.requireNonNull(command.stringValue())); break;
    }
  }

  /**
   * Turns a negative MTI return into an IllegalStateException naming the call, e.g.
   * "Navigation::stopNavigation returns -3", so continuations can use the id directly. The
   * exception reaches callParent or the state-machine error handler.
   */
  private static int safeCallMti(final @NotNull String fname, final @NotNull Producer<Integer> producer) throws Throwable
  {
    final int   rc  = producer.make();
    if(rc < 0)
      throw new IllegalStateException(fname + " returns " + rc);

    return rc;
  }

  /**
   * Arms a one-second watchdog after the first request of a chain. If killDyingCheck has not run
   * by then, the timer thread parks the command and fires ERROR_FATAL. From RUNNING this restarts
   * after 1 second; TIMER then shows the server because a command is pending, and INITIALIZED
   * finally runs it again.
   */
  private void checkDyingOfService(final @NotNull MapTripFST.NaviCommand command)
  {
    mDyingCheckTimer  = new Timer("chk::MTI::die");
    mDyingCheckTimer.schedule(new TimerTask() {
      @Override public void run()
      {
        Logger.get().e(NavigatorMapTrip.TAG, "Service is dying. Restart...");
        mDyingCheckTimer  = null;
        mPending  = command;
        mFST.fire(MapTripFST.Occurrence.ERROR_FATAL);
      }
    }, 1000L);
  }

  /**
   * Swaps the field to null before cancelling, so a later chain can arm a new watchdog; the first
   * continuation of each chain calls this.
   */
  private void killDyingCheck()
  {
    final Timer timer = mDyingCheckTimer;
    mDyingCheckTimer  = null;
    if(timer != null)
    {
      timer.cancel();
      timer.purge();
      Logger.get().i(TAG, "Dying timer killed. Proceed commands ordinary.");
    }
  }

  /**
   * Start a navigation to the target of the command.
   *
   * Requests (each one issued on the asynchronous response of the previous one):
   *  - stop current navigation
   *  - remove all destinations
   *  - append the target as destination
   *  - start navigation
   *  - show MapTrip
   *
   * @param command Command describing the target
   * @throws Throwable If a request could not be issued
   * @interthread guiX
   */
  private void navigateToDestination(final @NotNull MapTripFST.NaviCommand command) throws Throwable
  {
    // A command that arrives while the watchdog is armed is dropped, not parked.
    if(mDyingCheckTimer != null)
      return;

    // ETA and target are cleared first so that no ETA for the old destination is published during
    // setup; mNavigationInitializing keeps onMtiETA from asking for the destination meanwhile.
    refreshEta(null);
    mCurrentEta             = null;
    mNavigationInitializing = true;
    final int rReq1 = safeCallMti("Navigation::stopNavigation", Navigation::stopNavigation);
    Logger.get().d(TAG, "Begin new navigation: stop current " + rReq1);
    checkDyingOfService(command);

    // Stop accepts OK, NO_ROUTE and NO_DESTINATION; any other code fires ERROR_FATAL in
    // callOnResponse before this continuation runs.
    retrieveMyQueue(MtiNavi.class).put(rReq1, new CommandRequest(command, (response, res) ->
    {
      killDyingCheck();
      final int rReq2 = safeCallMti("Navigation::removeAllDestinationCoordinates", Navigation::removeAllDestinationCoordinates);
      Logger.get().d(TAG, "Begin new navigation: current navigation removed " + response.mMtiResponse
                          + ", remove any destinations: " + rReq2);

      // NAVIGATION_RUNNING is accepted so that it reaches the continuation, which ends the chain
      // with a log instead of raising ERROR_FATAL.
      retrieveMyQueue(MtiNavi.class).put(rReq2, new CommandRequest(response.mCommand, (response2, res2) ->
      {
        if( response2.mMtiResponse != ApiError.OK )
        {
          Logger.get().d(TAG, "Begin new navigation: navigation could not be cleaned up: navigation running");
          mNavigationInitializing = false;
          return;
        }
        // The target is recorded before appending, so ETA callbacks arriving from now on already
        // have coordinates to report.
        mCurrentEta = Pair.create(response2.mCommand.lat(), response2.mCommand.lon());
        final int rReq3 = safeCallMti("Navigation.appendDestinationCoordinate", () ->
                                                                                    Navigation.appendDestinationCoordinate(response2.mCommand.lat()
                                                                                                                         , response2.mCommand.lon()));
        Logger.get().d(TAG, "Begin new navigation: navigation cleaned up, append destinations: " + rReq3);

        retrieveMyQueue(MtiNavi.class).put(rReq3, new CommandRequest((response3, res3) -> {
          // INVALID_INDEX and NAVIGATION_RUNNING pass callOnResponse but end the chain here; only
          // OK and NO_ROUTE continue to startNavigation.
          if( response3.mMtiResponse != ApiError.OK && response3.mMtiResponse != ApiError.NO_ROUTE)
          {
            Logger.get().d(TAG, "Begin new navigation: destination could not be appended " + response3.mMtiResponse);
            mCurrentEta = null;
            mNavigationInitializing = false;
            return;
          }

          final int rReqFinal = safeCallMti("Navigation.startNavigation", Navigation::startNavigation);
          Logger.get().d(TAG, "Begin new navigation: set up completed, navigate: " + rReqFinal);

          retrieveMyQueue(MtiNavi.class).put(rReqFinal, new CommandRequest((response4, res4) -> {
              mNavigationInitializing = false;   // finally allow statusInfo() being called
              // ROUTING is accepted and only logged, so the app is shown even when routing could
              // not start.
              if(response4.mMtiResponse == ApiError.ROUTING)
                Logger.get().e(TAG, "Begin new navigation: the routing couldn't be started because of missed GPS signal");

              final int rReqShow = safeCallMti("Api.showServer", Api::showServer);
              Logger.get().d(TAG, "Begin new navigation: navigation started, show MapTrip: " + rReqShow);

              retrieveMyQueue(MtiBasic.class).put(rReqShow, new CommandRequest((response5, res5) ->
              {
                Logger.get().d(TAG, "Begin new navigation: MapTrip successfully shown.");
              }, ApiError.OK));
            },
            ApiError.OK, ApiError.ROUTING
          ));

        }, ApiError.OK, ApiError.NO_ROUTE, ApiError.INVALID_INDEX, ApiError.NAVIGATION_RUNNING));
      }, ApiError.OK, ApiError.NAVIGATION_RUNNING));

    }, ApiError.OK, ApiError.NO_ROUTE, ApiError.NO_DESTINATION));
  }

  /**
   * Centers the map on the coordinates and then shows the app; both answers must be OK or
   * ERROR_FATAL follows. The command is dropped while the watchdog is armed.
   */
  private void showFreePoint(final @NotNull MapTripFST.NaviCommand command) throws Throwable
  {
    if(mDyingCheckTimer != null)
      return;

    final int rReqFocus = safeCallMti("Mapviewer.setCenterPoint", () ->
                                                                    Mapviewer.setCenterPoint(command.lat(), command.lon()));
    Logger.get().d(TAG, "Show Free Point: set center point " + rReqFocus);
    checkDyingOfService(command);

    retrieveMyQueue(MtiMap.class).put(rReqFocus, new CommandRequest((response, res) ->
    {
      killDyingCheck();
      final int rReqShow = safeCallMti("Api.showServer", Api::showServer);
      Logger.get().d(TAG, "Show Free Point: show MapTrip " + rReqShow);

      retrieveMyQueue(MtiBasic.class).put(rReqShow, new CommandRequest((response2, res2) ->
      {
        Logger.get().d(TAG, "Show Free Point: MapTrip successfully shown.");
      }, ApiError.OK));
    }, ApiError.OK));
  }

  /**
   * Asks for the destination count, then for the last destination (index count-1, e.g. 2 of 3),
   * and stores it as mCurrentEta so that later ETA callbacks can be reported. On timeout the
   * watchdog parks a fresh RETRIEVE_DEST command.
   */
  private void retrieveDestination()  throws Throwable
  {
    if(mDyingCheckTimer != null)
      return;

    final int rReq1 = safeCallMti("Navigation.getDestinationCoordinateCount", Navigation::getDestinationCoordinateCount);
    Logger.get().d(TAG, "Begin retrieve destination - get count: " + rReq1);
    checkDyingOfService(new MapTripFST.NaviCommand(MapTripFST.CommandType.RETRIEVE_DEST));

    retrieveMyQueue(MtiNavi.class).put(rReq1, new CommandRequest((response, res) ->
    {
      killDyingCheck();
      final MapTripFST.SafeValues  res2  = new MapTripFST.SafeValues(res);
      // A null count or a count of 0 ends the chain with a log.
      final Integer numDests  = res2.get(0);
      if(numDests != null && numDests > 0)
      {
        final int rReqFinal = safeCallMti("Navigation.getDestinationCoordinate", () -> Navigation.getDestinationCoordinate(numDests-1));
        Logger.get().d(TAG, "Begin retrieve destination - get last coordinates (total " + numDests + "): " + rReqFinal);

        retrieveMyQueue(MtiNavi.class).put(rReqFinal, new CommandRequest((response2, res3) ->
        {
          // INVALID_INDEX passes callOnResponse but, like missing coordinates, only logs
          // "destinations dropped" and leaves mCurrentEta unchanged.
          if( response2.mMtiResponse == ApiError.OK )
          {
            final MapTripFST.SafeValues  res4 = new MapTripFST.SafeValues(res3);
            final Double              latitude= res4.get(0)
                , longitude = res4.get(1);
            if( latitude != null && longitude != null )
            {
              mCurrentEta = Pair.create(latitude, longitude);
              Logger.get().d(TAG, "Begin retrieve destination - current destination: " + latitude + " - " + longitude);
              return;
            }
          }
          Logger.get().d(TAG, "Begin retrieve destination - destinations dropped");
        }, ApiError.OK, ApiError.INVALID_INDEX));
      }
      else
        Logger.get().d(TAG, "Begin retrieve destination - no destinations at all");
    }, ApiError.OK));
  }

  /**
   * Brings the app to the front without clearing its task, then fires GLOBAL_START, whose IDLE
   * handler launches the app again with a cleared task. True only means the request was posted.
   */
  @Override public boolean open(final AppCompatActivity activity) throws Exception
  {
    launchApp(false);
    start();
    return true;
  }

  @Override public boolean navigation(final AppCompatActivity activity, final double latitude, final double longitude, final String name) throws Exception
  {
    // The NAVIGATE command runs asynchronously, so true does not mean the route has started.
    mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(latitude, longitude, MapTripFST.CommandType.NAVIGATE));
    return true;
  }

  @Override public boolean location(final AppCompatActivity activity, final double latitude, final double longitude, final String name) throws Exception
  {
    // Posts a LOCATE command, which ends in showFreePoint once RUNNING.
    mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(latitude, longitude, MapTripFST.CommandType.LOCATE));
    return true;
  }

  @Override public Eta getEta()
  {
    // No MTI request is made; the value is whatever the base class holds.
    return mEta;
  }

  /**
   * Resolves the intent again at launch time; with no candidate installed, requireNonNull throws
   * and the failure is only logged. With clearTask the intent gets REORDER_TO_FRONT, NEW_TASK and
   * CLEAR_TASK; without it, REORDER_TO_FRONT is added only below API 34 (UPSIDE_DOWN_CAKE).
   */
  private static void launchApp(final boolean clearTask)
  {
    ChainableFuture.runAsyncUI(() ->
    {
      Logger.get().d(TAG, "Launch Map Trip");
      final Context       context = YellowFleetApp.getAppContext();
      final Intent        intent  = Objects.requireNonNull(findMe(false));

      if(clearTask || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      if(clearTask)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

      context.startActivity(intent);
    }).whenCompleteAsync(Logger.<Void>onFailedResult(TAG, "launchApp() failed"));
  }

  //--- MapTrip callbacks -------------------------------------------------------------------------
  //************************************************************************************************

  private void onMtiInfoMsg(Info infoNumber)
  {
    // Started and restored both count as SERVER_STARTED, which triggers Api.init. A closing server
    // maps to SERVER_CLOSED, and any other info is only logged.
    if(infoNumber == Info.MAPTRIP_STARTED || infoNumber == Info.MAPTRIP_WAS_RESTORED)
      mFST.fire(MapTripFST.Occurrence.SERVER_STARTED);
    else if(infoNumber == Info.SERVER_IS_CLOSING)
      mFST.fire(MapTripFST.Occurrence.SERVER_CLOSED);
    else
      Logger.get().d(TAG, "onMtiInfoMsg(" + infoNumber + ") unattended");
  }

  /**
   * callback for initializing MapTrip
   * @param statusCode OK on success, otherwise the initialization failed
   */
  private void onMtiApiInit(final @NotNull ApiError statusCode)
  {
    // Throwing here goes back through callParent, which fires ERROR_FATAL; OK moves INIT to
    // RUNNING via INITIALIZED.
    if( statusCode != ApiError.OK )
      throw new IllegalStateException("onMtiApiInit(" + statusCode + ") failed");
    mFST.fire(MapTripFST.Occurrence.INITIALIZED);
  }

  /**
   * Handles the periodic status callback in three ways. Without a known target it asks for the
   * destination, unless a navigate or route chain is setting one. With a negative distance or time
   * it publishes a null ETA. Otherwise it builds an Eta for the stored target.
   */
  private void onMtiETA(final double dest_lat, final double dest_lon, final double distance, final double time)
  {
    if(mCurrentEta == null)
    {
      if(!mNavigationInitializing)
        mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(MapTripFST.CommandType.RETRIEVE_DEST));
      else
        Logger.get().e(TAG, "onMtiETA(): Inconsistency state detected: no internal target set!");
    }
    else if( distance < .0 || time < .0 )
    {
      /*
       * ETA, distance and time are negative if navigation was stopped
       */
      Logger.get().e(TAG, "onMtiETA(): Wrong ETA on navigation (end of navigation): " + dest_lat + ", " + dest_lon + ", distance " + distance + ", time " + time);
      // The null ETA reaches refreshEta through the INCOMING_ETA handler, clearing the published
      // value while mCurrentEta is kept.
      mFST.fire(MapTripFST.Occurrence.INCOMING_ETA, null);
    }
    else
    {
      final Eta eta = new Eta();
      eta.CreatedOn   = System.currentTimeMillis();
      // Coordinates come from mCurrentEta, not from dest_lat and dest_lon of the callback.
      eta.Latitude    = mCurrentEta.first;
      eta.Longitude   = mCurrentEta.second;
      eta.UseLonLat   = 1;
      // time is taken as seconds from now: with time 90.5 and distance 1234.6, TimeToDest =
      // CreatedOn + 90500 ms and DistToDest = 1235.
      eta.TimeToDest  = eta.CreatedOn + Math.round(time * 1e+3);
      eta.DistToDest  = Math.round(distance);

      mFST.fire(MapTripFST.Occurrence.INCOMING_ETA, eta);
    }
  }

  /**
   * Horizontal accuracy is reduced to two values: 8 m or more gives 49.0 and anything smaller
   * gives 99.0, so 12.3 becomes 49.0 and 4.0 becomes 99.0. The point is buffered only in RUNNING,
   * the one state with an INCOMING_GPS handler.
   */
  private void onMtiGPS(final double latitude, final double longitude, final double altitude, final double speedKmh, final double accuracy)
  {
    final GpsPoint gpsPoint = new GpsPoint(latitude
                                                      , longitude
                                                      , speedKmh
                                                      , (accuracy >= 8.) ? 49.0 : 99.0
                                                      , altitude
                                                      , System.currentTimeMillis());
    mFST.fire(MapTripFST.Occurrence.INCOMING_GPS, gpsPoint);
  }

  /**
   * Central dispatcher for request answers. The entry is removed first, so each continuation runs
   * at most once and a repeated answer is logged as foreign. A status outside a non-empty success
   * set fires ERROR_FATAL without calling the continuation. Otherwise the continuation gets the
   * command, the status and the extra values, and its exceptions propagate to callParent, which
   * fires ERROR_FATAL.
   */
  @SuppressWarnings("all")
  private void callOnResponse(final @NotNull Class<?> caller, final int requestId, final ApiError statusCode, final Object... res) throws Throwable
  {
    final CommandRequest  request = retrieveMyQueue(caller).remove(requestId);
    if(request != null)
    {
      if(!request.mSucceeded.isEmpty() && !request.mSucceeded.contains(statusCode))
      {
        Logger.get().e(TAG, "Error for " + caller.getSimpleName() + " on request " + requestId + " with result " + statusCode);
        // Cleared so that an ETA without a target may request the destination again after the
        // failed chain.
        mNavigationInitializing = false;
        mFST.fire(MapTripFST.Occurrence.ERROR_FATAL);
      }
      else
      {
        // Extra values become an immutable list, or null when there are none; List.of throws
        // NullPointerException on a null element, such as a null profile name.
        final List<Object> list = (res.length > 0) ? List.of(res) : null;
        request.mExecutor.consume(new Response(request.mCommand, statusCode), list);
      }
    }
    else
      Logger.get().w(TAG, "Callback " + caller.getSimpleName() + " with request " + requestId + " was called by other unit with result " + statusCode);
  }

  private void onShowMapTrip(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiBasic.class, requestId, statusCode);
  }

  private void onMtiMapShown(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiMap.class, requestId, statusCode);
  }

  /**
   * Any stop answer, even one for a request this navigator did not queue, clears the published ETA
   * and the target before dispatch.
   */
  private void onStopNavigation(final int requestId, final ApiError statusCode) throws Throwable
  {
    refreshEta(null);
    mCurrentEta = null;
    callOnResponse(MtiNavi.class, requestId, statusCode);
  }

  private void onRemoveDestinations(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiNavi.class, requestId, statusCode);
  }

  private void onAppendDestination(final int requestId, final int index, final ApiError statusCode) throws Throwable
  {
    // The route position of the appended point is passed on; onSetViaPoint reads it as res.get(0).
    callOnResponse(MtiNavi.class, requestId, statusCode, index);
  }

  private void onStartNavigation(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiNavi.class, requestId, statusCode);
  }

  /**
   * Results for reference route, tour and via-point requests use the same MtiNavi queue as the
   * navigation chain.
   */
  private void onStartRefRoute(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiNavi.class, requestId, statusCode);
  }

  private void onStartTour(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiNavi.class, requestId, statusCode);
  }

  private void onMarkViaPoint(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiNavi.class, requestId, statusCode);
  }

  private void onSetAsReferenceRouteResult(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiNavi.class, requestId, statusCode);
  }

  private void onDestinationCoordinate(final int requestId, final ApiError statusCode, final double dest_lat, final double dest_lon) throws Throwable
  {
    // Latitude and longitude become res.get(0) and res.get(1) for retrieveDestination.
    callOnResponse(MtiNavi.class, requestId, statusCode, dest_lat, dest_lon);
  }

  private void onDestinationCount(final int requestId, final ApiError statusCode, final int nTotalCount) throws Throwable
  {
    callOnResponse(MtiNavi.class, requestId, statusCode, nTotalCount);
  }

  //--- MTI get extensions ------------------------------------------------------------------------
  //************************************************************************************************

  private void getVehicleProfilesCountResult(final int requestId, final int numProfiles, final ApiError statusCode) throws Throwable
  {
    // numProfiles becomes res.get(0) for profileGetAll.
    callOnResponse(MtiVehicle.class, requestId, statusCode, numProfiles);
  }

  private void getVehicleProfileResult(final int profileIndex, final ApiError statusCode, final String name, final VehicleType vehicleType) throws Throwable
  {
    callOnResponse(MtiVehicle.class, profileIndex, statusCode, name, vehicleType);
  }

  private void getActiveVehicleProfileResult(final int requestId, final ApiError statusCode, final int profileIndex) throws Throwable
  {
    callOnResponse(MtiVehicle.class, requestId, statusCode, profileIndex);
  }

  private void activateVehicleProfileResult(final int requestId, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiVehicle.class, requestId, statusCode);
  }

  /**
   * Ask for an actual GPS-position, as reported by MapTrip.
   *
   * @return Latest reported position, or {@code null} if none arrived within the timeout
   * @param timeout_ms Maximal timeout in milliseconds to get a response
   */
  @Override public GpsPoint getActualGpsPosition(final long timeout_ms)
  {
    // poll removes and returns the head of the buffer, which is the oldest of up to ten stored
    // points, and waits up to timeout_ms when the buffer is empty. A timeout or an interruption
    // yields null, and each call consumes the point it returns.
    try
    {
      final GpsPoint  current = mGpsNow.poll(timeout_ms, TimeUnit.MILLISECONDS);
      Logger.get().d(TAG, "getActualGpsPosition() returns " + current);
      return current;
    }
    catch( Throwable ignored )
    {
      return null;
    }
  }

  @Override public void recheckBindingOnIdle()
  {
    // While no INITIALIZED, ETA or GPS event was seen since the last reset, this forces
    // ERROR_FATAL; from INSTANTIATING or INIT that means a 10-second restart.
    if( !mEtaReceived.get() )
      mFST.fire(MapTripFST.Occurrence.ERROR_FATAL);
  }

  @Override public void sendAction(final @NotNull SendAction action, final Bundle content)
  {
    // Maps a navigator action to a profile command; any other Profiling value fires nothing.
    switch(Profiling.from(action.getNavigatorActionId()))
    {
      case QUERY_PROFILES:
        mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(MapTripFST.CommandType.PROFILE_QUERY));
        break;

      case GET_CURRENT_PROFILE:
        mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(MapTripFST.CommandType.PROFILE_CURRENT));
        break;

      case SET_CURRENT_PROFILE:
        // SET_CURRENT_PROFILE is ignored unless content carries a "Profile" entry.
        if(content != null && content.containsKey("Profile"))
        {
          // The value has to match an entry built by combineVehicleID, i.e. "<type>::<name>",
          // because profileSet compares whole strings.
          final String    profile = content.getString("Profile");
          mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(profile, MapTripFST.CommandType.PROFILE_SET));
        }
        break;
    }
  }

  /**
   * Reports all profile ids joined by ';', e.g. "A::x;B::y", with flag 0. An empty list or a
   * failure reports flag 1 with an explanatory text.
   */
  private void sendAllProfiles() throws Throwable
  {
    profileGetAll().whenCompleteAsync((result, thr) ->
    {
      final StringBuilder   sb  = new StringBuilder();
      if(result != null)
      {
        if(!result.isEmpty())
        {
          for(final String s : result)
          {
            if(sb.length() > 0)
              sb.append(';');
            sb.append(s);
          }
        }
        else
          sb.append("MapTrip profiles result empty");
      }
      else
        sb.append("MapTrip profiles failed on ").append(thr);

      Logger.get().d(TAG, "Profiles: " + sb);
      PNAProcessor.number(800)
                  .addValues(result == null || result.isEmpty() ? 1 : 0, sb.toString())
                  .handle();
    });
  }

  /**
   * Fetches the whole list first because the active profile arrives only as an index into it.
   * Success reports flag 0 with the combined id, failure flag 1 with the exception text.
   */
  private void sendCurrentProfile() throws Throwable
  {
    profileGetActive(profileGetAll()).whenCompleteAsync((profile, thr) -> {
      if(profile != null)
        PNAProcessor.number(801)
                    .addValues(0, profile)
                    .handle();
      else
        PNAProcessor.number(801)
                    .addValues(1, thr.toString())
                    .handle();
    });
  }

  /**
   * Reports flag 0 with the id once activation is confirmed, or flag 1 with the exception text,
   * including the not-found case when no listed profile matches.
   */
  private void sendSetProfile(final String profile) throws Throwable
  {
    profileSet(profileGetAll(), profile).whenCompleteAsync((profileName, thr) ->
    {
      if(profileName != null)
        PNAProcessor.number(802)
                    .addValues(0, profileName)
                    .handle();
      else
        PNAProcessor.number(802)
                    .addValues(1, thr.toString())
                    .handle();
    });
  }

  /**
   * Builds the id as type, "::", name, so type X and name Heavy give "X::Heavy"; profileSet relies
   * on this exact form.
   */
  private static String combineVehicleID(final String name, final VehicleType vt)
  {
    return vt + "::" + name;
  }

  /**
   * Asks for the profile count, then reads the profiles one after another via
   * profileCallOnceVehicle, completing with the combined ids in index order. The continuation has
   * no success codes, so every status reaches it: non-OK fails the future and a count of 0
   * completes with an empty list.
   */
  private ChainableFuture<List<String>> profileGetAll() throws Throwable
  {
    final ChainableFuture<List<String>>   answer  = ChainableFuture.incompleteFuture();
    final int                             rCount  = safeCallMti("VehicleProfile.getVehicleProfilesCount", VehicleProfile::getVehicleProfilesCount);
    final List<String>                    result  = new ArrayList<>();

    retrieveMyQueue(MtiVehicle.class).put(rCount, new CommandRequest((response, res) ->
    {
      if(response.mMtiResponse == ApiError.OK)
      {
        final MapTripFST.SafeValues   sv      = new MapTripFST.SafeValues(res);
        final Integer                 number  = sv.get(0);
        if(number != null)
        {
          if(number > 0)
            profileCallOnceVehicle(answer, result, 0, number);
          else
            answer.complete(Collections.emptyList());
        }
        else
          answer.completeExceptionally(new IllegalArgumentException("Wrong argument"));
      }
      else
        answer.completeExceptionally(new IllegalStateException("No profiles: " + response.mMtiResponse));
    }));

    return answer;
  }

  /**
   * Reads one profile and on success recurses for the next index until total is reached. With
   * total 3, requests go out for 0, 1 and 2 in turn, and the future completes after 2. Any bad
   * answer fails the whole future and discards the names already read.
   */
  private void profileCallOnceVehicle(final ChainableFuture<List<String>> answer
                                    , final List<String> result
                                    , final int currentIndex
                                    , final int total) throws Throwable
  {
    final int     rDescIndex = safeCallMti("VehicleProfile.getVehicleProfile", () -> VehicleProfile.getVehicleProfile(currentIndex));

    // The answer carries the profile index instead of the request id, so it is queued under the index.
    Logger.get().d(TAG, "Get vehicle profile " + currentIndex + ": " + rDescIndex);
    retrieveMyQueue(MtiVehicle.class).put(currentIndex, new CommandRequest((response, res) ->
    {
      if(response.mMtiResponse == ApiError.OK)
      {
        final MapTripFST.SafeValues   values  = new MapTripFST.SafeValues(res);
        final String        name= values.get(0);
        final VehicleType   vt  = values.get(1);
        if(name != null && vt != null)
        {
          result.add(combineVehicleID(name, vt));
          if(currentIndex+1 < total)
            profileCallOnceVehicle(answer, result, currentIndex+1, total);
          else
            answer.complete(result);
        }
        else
          answer.completeExceptionally(new IllegalArgumentException("Wrong provided data"));
      }
      else
        answer.completeExceptionally(new IllegalStateException("Wrong profile index " + currentIndex));
    })); // Available anytime, don't check responses
  }

  /**
   * Waits on the UI thread for the profile list, then asks for the active index and maps it into
   * the list. An index outside 0..size-1, e.g. 3 with three profiles, fails the future. Exceptions
   * thrown inside the stage complete answer exceptionally through the failure handler.
   */
  private ChainableFuture<String> profileGetActive(final ChainableFuture<List<String>> profiles)
  {
    final ChainableFuture<String>   answer  = ChainableFuture.incompleteFuture();

    profiles.thenAcceptUI(result ->
    {
      final int   rActive = safeCallMti("VehicleProfile.getActiveVehicleProfile", VehicleProfile::getActiveVehicleProfile);

      retrieveMyQueue(MtiVehicle.class).put(rActive, new CommandRequest((response, res) -> {
        if(response.mMtiResponse == ApiError.OK)
        {
          final MapTripFST.SafeValues sv    = new MapTripFST.SafeValues(res);
          final Integer               index = sv.get(0);
          if(index != null)
          {
            if(index < 0 || index >= result.size())
            {
              answer.completeExceptionally(new IllegalArgumentException("Active profile failed with wrong index: " + index + " on " + result.size()));
              return;
            }

            answer.complete(result.get(index));
          }
          else
            answer.completeExceptionally(new IllegalArgumentException("Active profile failed."));
        }
        else
          answer.completeExceptionally(new IllegalStateException("Active profile failed " + response.mMtiResponse));
      }));
    }).whenCompleteAsync(Logger.<Void>onFailedResult(TAG, "profileGetActive failed", answer::completeExceptionally));

    return answer;
  }

  /**
   * Finds the first list entry equal to targProfile and activates the profile at that position, so
   * a match at position 1 activates profile 1. With no match the future fails with
   * FileNotFoundException.
   */
  private ChainableFuture<String> profileSet(final ChainableFuture<List<String>> profiles, final String targProfile)
  {
    final ChainableFuture<String>   answer  = ChainableFuture.incompleteFuture();
    profiles.thenAcceptUI(result -> {
      int index = 0;
      for(final String ptest : result)
      {
        if(targProfile.equals(ptest))
        {
          final int index_f = index;
          final int   rSet = safeCallMti("VehicleProfile.activateVehicleProfile", () -> VehicleProfile.activateVehicleProfile(index_f));
          retrieveMyQueue(MtiVehicle.class).put(rSet, new CommandRequest((response, res) ->
          {
            if(response.mMtiResponse == ApiError.OK)
              answer.complete(targProfile);
            else
              answer.completeExceptionally(new IllegalStateException("Set profile failed " + response.mMtiResponse));
          }));
          // Ends the search after the first match, so only one activation is requested.
          return;
        }
        ++index;
      }
      answer.completeExceptionally(new FileNotFoundException("Profile " + targProfile + " not found."));
    }).whenCompleteAsync(Logger.<Void>onFailedResult(TAG, "profileSet failed", answer::completeExceptionally));
    return answer;
  }

  private void onSetDeviceName(final int rKey, final ApiError statusCode) throws Throwable
  {
    callOnResponse(MtiLicence.class, rKey, statusCode);
  }
  
  /**
   * Hands the name to the library. A non-OK answer is logged and shown as an error toast but
   * leaves the connection state alone, because this request has no success codes.
   */
  private void provideDeviceName(final @NotNull String deviceName) throws Throwable
  {
    final int   rSet  = safeCallMti("Licence.setDeviceName", () -> Licence.setDeviceName(deviceName));
    retrieveMyQueue(MtiLicence.class).put(rSet, new CommandRequest((response, res) -> {
      if(response.mMtiResponse != ApiError.OK)
      {
        Logger.get()
              .e(TAG, "The device name '" + deviceName + "' could not be provided to MapTrip. Response: " + response.mMtiResponse);
        AppUtils.toast(R.string.error, true);
      }
      else
        Logger.get().i(TAG, "The device name '" + deviceName + "' was set.");
    }));
  }

  /**
   * Fetch the registered device name and hand it over to MapTrip
   */
  private void launchDeviceNameFetching()
  {
    // Runs on every INITIALIZED and reads the old soft TTL before overwriting it, so only the
    // first fetch in the process uses 0.
    Logger.get().d(TAG, "launchDeviceNameFetching()");
    final long  softTTL = gSoftTTLOnDeviceName;
    gSoftTTLOnDeviceName  = 12L;

    ApiProcessor.request(ApiUtils.makeRequest((b) ->
    {
      b.setUrlPath(FleetCommands.Cmd.GET_REGISTERED_DEVICES);
    }).hostAsync()).enqueueWithCache(getContext()
                                   , new CacheTTL.InPlaceCacheUsage(softTTL, 7L, TimeUnit.HOURS, TimeUnit.DAYS))
    .thenAcceptAsync((result) ->
    {
      // Takes the first device with a non-empty license plate or name, preferring the plate, and
      // fires SET_DEVICE_NAME, which runs at once while RUNNING.
      final JSONArray jsummary= result.getJSONArray("items");
      for(int i = 0; i < jsummary.length(); ++i)
      {
        final JSONObject  jdev= jsummary.getJSONObject(i);
        final String      name= jdev.optString("name")
                         ,license_plate = jdev.optString("license_plate");
        if(!license_plate.isEmpty() || !name.isEmpty())
        {
          final String  devname = !license_plate.isEmpty() ? license_plate : name;
          mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(devname, MapTripFST.CommandType.SET_DEVICE_NAME));
          return;
        }
      }
      // Reached when no entry has a plate or a name, including an empty items array; the failure
      // handler only logs it.
      throw new Resources.NotFoundException("Device name could not be retrieved.");
    }).whenCompleteAsync(Logger.<Void>onFailedResult(TAG, "launchDeviceNameFetching() failed"));
  }

  //--- Routing -----------------------------------------------------------------------------------
  //************************************************************************************************

  private void appendRoute(final @NotNull MapTripFST.NaviCommand command) throws Throwable
  {
    // Sets up a multi-point route: stop navigation, remove destinations, append each point in turn
    // (onSetViaPoint), mark via points or a reference route (defineViaWay), then start a tour. The
    // command is dropped while the watchdog is armed, and beginRoute is called before its points
    // are walked with next().
    if(mDyingCheckTimer != null)
      return;

    refreshEta(null);
    mCurrentEta             = null;
    mNavigationInitializing = true;
    command.beginRoute();

    final int rReq1 = safeCallMti("Navigation::stopNavigation", Navigation::stopNavigation);
    Logger.get().d(TAG, "Begin new route: stop current " + rReq1);
    checkDyingOfService(command);

    retrieveMyQueue(MtiNavi.class).put(rReq1, new CommandRequest(command, (response, res) ->
    {
      killDyingCheck();
      final int rReq2 = safeCallMti("Navigation::removeAllDestinationCoordinates", Navigation::removeAllDestinationCoordinates);
      Logger.get().d(TAG, "Begin new route: current navigation removed " + response.mMtiResponse
                          + ", remove any destinations: " + rReq2);

      retrieveMyQueue(MtiNavi.class).put(rReq2, new CommandRequest(response.mCommand, (response2, res2) ->
      {
        if( response2.mMtiResponse != ApiError.OK )
        {
          Logger.get().d(TAG, "Begin new route: navigation could not be cleaned up: navigation running");
          mNavigationInitializing = false;
          return;
        }
        // Seeds the append loop with index -1, so no point receives an index and the first point
        // is appended next.
        onSetViaPoint(response2, List.of(-1));
      }, ApiError.OK, ApiError.NAVIGATION_RUNNING));
    }, ApiError.OK, ApiError.NO_ROUTE, ApiError.NO_DESTINATION));
  }

  /**
   * Continuation for each appended point and for the seed call. It stores the reported route index
   * on the point sent last, then appends the next point and queues itself again. With three
   * points, the seed -1 appends p0; index 0 is then stored on p0 and p1 is appended, and so on
   * until next() returns null.
   */
  private void onSetViaPoint(final @NotNull Response response, final @NotNull List<Object> res) throws Throwable
  {
    // NAVIGATION_RUNNING passes callOnResponse but ends the route here; only OK and NO_ROUTE
    // continue.
    if( response.mMtiResponse != ApiError.OK && response.mMtiResponse != ApiError.NO_ROUTE)
    {
      Logger.get().d(TAG, "Begin new route: destination could not be appended " + response.mMtiResponse);
      mCurrentEta             = null;
      mNavigationInitializing = false;
      return;
    }
    else if(res.isEmpty() || !(res.get(0) instanceof Integer))
    {
      Logger.get().d(TAG, "Begin new route: destination got wrong index " + response.mMtiResponse);
      mCurrentEta                 = null;
      mNavigationInitializing     = false;
      return;
    }

    final int   atIndex = (int) res.get(0);
    Logger.get().i(TAG, "Begin new route: via point appended at " + atIndex);

    if(atIndex >= 0 && response.mCommand.getLastProvided() != null)
      response.mCommand.getLastProvided().setMtiIndex(atIndex);
    final MapTripFST.InternalPoint   ip  = response.mCommand.next();
    if(ip != null)
    {
      response.mCommand.setLastProvided(ip);
      final int rNextPoint = safeCallMti("Navigation.appendDestinationCoordinate", () ->
          Navigation.appendDestinationCoordinate(ip.point().lat(), ip.point().lon()));
      Logger.get().d(TAG, "Begin new route: navigation cleaned up, append via point: " + rNextPoint);

      retrieveMyQueue(MtiNavi.class).put(rNextPoint, new CommandRequest(response.mCommand, this::onSetViaPoint, ApiError.OK, ApiError.NO_ROUTE, ApiError.NAVIGATION_RUNNING));
    }
    else
    {
      // All points are appended; beginRoute is called again before defineViaWay walks the points
      // with next().
      response.mCommand.beginRoute();
      defineViaWay(response.mCommand, true, ConfigurationManager.Gps.MapTripRouting.get());
    }
  }

  /**
   * EXACT_MULTI_STOP marks each appended VIA_AROUND point as a via point with a 100 m radius, one
   * request at a time; each answer re-enters with entry false and the loop resumes with
   * command.next(). EXACT_WITH_ONE_TARGET first sets the reference route, and the re-entry with
   * entry false skips straight to the tour start. Any other setting starts the tour at once.
   */
  private void defineViaWay(final @NotNull MapTripFST.NaviCommand command
                          , final boolean entry
                          , final @NotNull ConfigurationManager.Gps.MapTripRouting mtp) throws Throwable
  {
    if(mtp == ConfigurationManager.Gps.MapTripRouting.EXACT_MULTI_STOP)
    {
      for(MapTripFST.InternalPoint ip = command.next(); ip != null; )
      {
        // Points without a non-negative route index are skipped.
        if(ip.mtiIndex().get() >= 0 && ip.point().type() == NavPointType.VIA_AROUND)
        {
          final int idx = ip.mtiIndex().get();
          final int mViaAdd = safeCallMti("Navigation.markAsVia", () -> Navigation.markDestinationCoordinateAsViaPoint(idx, 100));
          Logger.get().d(TAG, "Begin new route: set a Via-point at index " + idx + " with radius 100 m");

          // No success codes are given, so a failed marking is not checked and the walk simply
          // continues.
          retrieveMyQueue(MtiNavi.class).put(mViaAdd, new CommandRequest(command, (response, res) -> {
            defineViaWay(response.mCommand, false, mtp);
          }));
          return;
        }
        ip  = command.next();
      }
    }
    else if(entry && mtp == ConfigurationManager.Gps.MapTripRouting.EXACT_WITH_ONE_TARGET)
    {
      final int   rSetRef = safeCallMti("Navigation.setRefRoute", Navigation::setAsReferenceRoute);
      Logger.get().d(TAG, "Set as reference route id " + rSetRef);
      retrieveMyQueue(MtiNavi.class).put(rSetRef, new CommandRequest(command, (response, res) ->
      {
        defineViaWay(response.mCommand, false, mtp);
      }, ApiError.OK));
      return;
    }

    // The target used for ETAs is the route's last point.
    final MapTripFST.InternalPoint ip= command.last();
    mCurrentEta = Pair.create(ip.point().lat(), ip.point().lon());

    final int rReqFinal = safeCallMti("Navigation.startTour", Navigation::startTour);
    Logger.get().d(TAG, "Begin new route: set up completed, navigate: " + rReqFinal);

    // WAITING_FOR_UI and ROUTING are accepted in addition to OK; ROUTING is only logged before the
    // app is shown.
    retrieveMyQueue(MtiNavi.class).put(rReqFinal, new CommandRequest((response, res) -> {
        mNavigationInitializing = false;   // finally allow statusInfo() being called
        if(response.mMtiResponse == ApiError.ROUTING)
          Logger.get().e(TAG, "Begin new route: the routing couldn't be started because of missed GPS signal");

        final int rReqShow = safeCallMti("Api.showServer", Api::showServer);
        Logger.get().d(TAG, "Begin new route: navigation started, show MapTrip: " + rReqShow);

        retrieveMyQueue(MtiBasic.class).put(rReqShow, new CommandRequest((response5, res5) ->
        {
          Logger.get().d(TAG, "Begin new route: MapTrip successfully shown.");
        }, ApiError.OK));
      },
      ApiError.OK, ApiError.WAITING_FOR_UI, ApiError.ROUTING
    ));
  }

  /**
   * Reports the package the launch intent targets; when none of the candidates is installed, the
   * exception is logged and null is returned.
   */
  @Override public JSONObject getNavigatorInfo()
  {
    try
    {
      return new JSONObject()
          .put("packageName", Objects.requireNonNull(findMe(false)).getPackage());
    }
    catch(final Exception e)
    {
      Logger.get().e(TAG, "getNavigatorInfo()", e);
      return null;
    }
  }

  @Override public void setRoute(final AppCompatActivity activity, final List<Coordinate> route)
  {
    // Posts a route command built from the coordinate list; executeCommand dispatches it by its
    // type once RUNNING.
    mFST.fire(MapTripFST.Occurrence.COMMAND, new MapTripFST.NaviCommand(route));
  }

  @Override public boolean canProduceGpsPosition()
  {
    // Positions come from the library's GPS callbacks, which are buffered in mGpsNow while
    // RUNNING.
    return true;
  }
}
