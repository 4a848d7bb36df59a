/*
 * Keeps one shared GPS position for the app and answers requests for it through a single worker
 * thread. That thread drains a queue of points fed by platform location updates, one-shot
 * current-location requests and, as a last resort, an assistant location. Callers take a Token
 * from acquire(); tokens and waiting requests are reference counted, and the first reference
 * registers with the LocationManager on the UI thread while the last one unregisters. Token.now
 * answers at once from the stored point when it is good enough, otherwise it queues a Determiner
 * that the worker completes on the next suitable point or after a wait limit. The stored point is
 * guarded by mLock.
 */
package de.belmeza.yellowfleetapp.core.gps;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.VirtualCar;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.core.utils.ServiceUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.io.Closeable;
import java.net.UnknownServiceException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@SuppressLint("NewApi")
public class GpsTracker implements LocationListener
                                         {

    /**
     * Maps the integer state kept in mGpsProvider to a public value: -1 before init, 0 when the
     * GPS provider is disabled or location is not permitted, 1 when it is enabled.
     */
    public enum ProviderAvailable
    {
        UNKNOWN(-1),
        DISABLED(0),
        ENABLED(1);

        private final int mState;

        ProviderAvailable(int state)
                {
                mState = state;
                }

        /**
         * Linear search over the constants; any integer other than -1, 0 or 1 also maps to
         * UNKNOWN.
         */
        private static ProviderAvailable from(int state)
                {
                for(ProviderAvailable e: values())
                    {
                    if( e.mState == state )
                        return e;
                    }
                return UNKNOWN;
                }
        }

    /**
     * Creating a token adds a reference and close() removes it, so every acquired token must be
     * closed before the tracker can stop. With simplyValid true, now() also requires the point to
     * carry a known ignition state.
     */
    public interface Token extends Closeable
        {
        ChainableFuture<GpsPoint> now(boolean simplyValid);
        }


    private static final String TAG = "GpsTracker-Provider";

    /**
     * Longest time a queued request waits for a suitable point before it is completed with
     * whatever point is current: 5 minutes, 300000 ms.
     */
    private static final long        GPS_WAIT_MAX            = TimeUnit.MINUTES.toMillis(5);
    /**
     * How often the worker refreshes the ignition source and the location-enabled flag: 2 minutes,
     * 120000 ms.
     */
    private static final long        VIRTUAL_CAR_INTERVAL    = TimeUnit.MINUTES.toMillis(2);
    /**
     * With a minimum interval of 0 ms, the platform throttles updates only by MIN_DISTANCE, in
     * metres.
     */
    private static final int         MIN_TIME                = 0;
    private static final float       MIN_DISTANCE            = 25;
    /**
     * Counted in minutes; it serves both as the worker's queue poll timeout and as the duration of
     * a one-shot location request, so 60000 ms each.
     */
    private static final int         GPS_TIMEOUT             = 1;

    /**
     * Created lazily by instance(); its constructor starts the worker thread, so there is one
     * worker per tracker.
     */
    private static GpsTracker mInstance = null;

    /**
     * Reference count of open tokens plus queued Determiners; reaching 0 releases the location
     * manager.
     */
    private final AtomicInteger     mCounter                = new AtomicInteger(0);
    /**
     * Satellites used in the last fix, written by whichever satellite observer is registered and
     * attached to each new GpsPoint.
     */
    private final AtomicInteger     mSatellites             = new AtomicInteger(0);
    /**
     * Set only by a successful init() and cleared by stop(); the worker and UI tasks copy it into
     * a local before use because stop() can clear it at any time.
     */
    private LocationManager         mLocationManager        = null;
    /**
     * Raw provider state read by isEnabled() and passed to Determiner.complete, where 0 makes a
     * request complete at once.
     */
    private final AtomicInteger     mGpsProvider            = new AtomicInteger(-1);
    /**
     * Last accepted point; read and replaced under mLock.
     */
    private GpsPoint                mGpsPoint               = new GpsPoint();

    /**
     * Static countdown for the wrong-timestamp report, decremented by the worker.
     */
    private static int              gWrongTimestampNotification  = 10;

    // Pending location requests. They are completed by the worker thread and released after the distribution.
    private final Object                      mLock        = new Object();
    /**
     * Drained completely on each worker pass; entries that are still waiting are put back
     * afterwards.
     */
    private final BlockingQueue<Determiner>   mLocationRequestsQueue = new LinkedBlockingDeque<>();

    // The new gps point data is routed to this queue.
    private final BlockingQueue<GpsPoint>    mGpsQueue                = new LinkedBlockingDeque<>();
    // In this atomic ref the cancellation signal (for a one-time locating) will be set.
    private final AtomicReference<CancellationSignal>   mCancelCurrentLocation = new AtomicReference<>(null);
    /**
     * Set by setAssistantLocation and taken by the worker, each value at most once, when its own
     * fix is missing or invalid.
     */
    private final AtomicReference<GpsPoint>             mAssistantLocation    = new AtomicReference<>(null);

    // The listeners for updates on the satellites

    private final GpsStatus.Listener    mSatelliteLegacyObserver;
    private final GnssStatus.Callback   mSatelliteObserver;

    // This flag memories the last GPS approval state. Only the change of the state will be logged.
    private boolean         mLastApproval = true;
    // This flag indicates, if the APP is present in development mode.
    private final boolean   mIsDevMode       = ServiceUtils.isDevMode();

    // This supports the virtual car function by using the ignition state
    private final VIgnition     mVIgnition     = new VIgnition();

    // This is the standard GPS provider
    private GpsTracker()
        {
        // Starting the tracker thread.
        new Thread(this::execute, "Gps:Worker").start();

        // Only one of the two observers exists, chosen by SDK level: the legacy GpsStatus listener
        // below Android R, the GnssStatus callback from R on. init() and stop() test the same
        // level.
        mSatelliteLegacyObserver = (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                                       ? event -> onGpsStatusChanged(event)
                                       : null;

        mSatelliteObserver = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                 ? new GnssStatus.Callback()
                                 {
                                 @Override
                                 public void onSatelliteStatusChanged(@NonNull GnssStatus status)
                                     {
                                     // Counts only satellites flagged as used in the fix, not
                                     // every visible one.
                                     int num   = status.getSatelliteCount(),
                                         cnt   = 0;
                                     for(int i = 0; i < num; i++)
                                         {
                                         if( status.usedInFix(i) )
                                             cnt++;
                                         }
                                     mSatellites.set(cnt);
                                     }
                                 }
                                 : null;
        }

    /**
     * Synchronized so that concurrent first calls create one tracker and start one worker thread.
     */
    public static synchronized GpsTracker instance()
        {
        if( mInstance == null )
            mInstance = new GpsTracker();
        return mInstance;
        }

    /**
     * Legacy satellite handler: on satellite status events it queries the manager and counts
     * satellites used in the fix. A missing permission, or a null manager after stop(), throws
     * inside the try; the error is logged and a count of 0 is stored.
     */
    private void onGpsStatusChanged(int event)
        {
        if( event == GpsStatus.GPS_EVENT_SATELLITE_STATUS )
            {
            int cnt = 0;
            try
                {
                Context context = YellowFleetApp.getAppContext();
                if (!Permissions.get().checkPermissionGranted(context, ACCESS_FINE_LOCATION))
                    throw new SecurityException("GPS permission denied");

                for(GpsSatellite satellite : Objects.requireNonNull(mLocationManager.getGpsStatus(null)).getSatellites())
                    {
                    if( satellite.usedInFix() )
                        cnt++;
                    }
                }
            catch(Throwable e)
                {
                Logger.get().e(TAG, "SatelliteLegacyObserver", e);
                }
            mSatellites.set(cnt);
            }
        }

    /**
     * Validation is bypassed only in development mode, and only when the GPS configuration asks
     * for it.
     */
    private boolean ignoreValidation()
        {
        return mIsDevMode && ConfigurationManager.Gps.disableValidation();
        }

    /**
     * Starts a one-shot high-accuracy GPS fix limited to GPS_TIMEOUT. A newer call cancels the
     * previous signal, so one request at a time is tracked in mCancelCurrentLocation. The result
     * is marked as fallback and queued for the worker. A null result queues an empty fallback
     * point, which the worker then treats as no location.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private void enforceLocation(LocationManager locationManager, String from)
        {
        CancellationSignal signal = new CancellationSignal();
        CancellationSignal last   = mCancelCurrentLocation.getAndSet(signal);
        if( last != null ) last.cancel();

        locationManager.getCurrentLocation(LocationManager.GPS_PROVIDER, new LocationRequest.Builder(0)
                                                                                           .setDurationMillis(TimeUnit.MINUTES.toMillis(GPS_TIMEOUT))
                                                                                           .setQuality(LocationRequest.QUALITY_HIGH_ACCURACY)
                                                                                           .build(),
                                           signal, DefaultExecutor.instance(), location ->
                                                                                   {
                                                                                   // Clearing the reference leaves nothing for a later
                                                                                   // onLocationChanged or stop() to cancel.
                                                                                   mCancelCurrentLocation.set(null);
                                                                                   if (location != null)
                                                                                       mGpsQueue.add(new GpsPoint(location, mSatellites.get(), true).setFallback());
                                                                                   else
                                                                                       {
                                                                                       Logger.get().d(TAG, "enforceLocation(" + from + ") - no location found");
                                                                                       mGpsQueue.add(new GpsPoint().setFallback());
                                                                                       }
                                                                                   }
                                          );
        }

    // Worker loop: updates the ignition state and distributes the gps points to the pending requests.
    private void execute()
        {
        // The loop has no exit; each pass waits for at most one queued point and then answers
        // pending requests.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        // Ignition source handed to mVIgnition; replaced every VIRTUAL_CAR_INTERVAL.
        ChainableFuture<VirtualCar.VehicleWithParam<GpsPoint.IgnitionState>> icv    = null;
        long        icvLastFetch = 0;
        boolean     locProvider  = false;

        for( ; ;)
           {
           try
                {
                // The first pass, and every pass at least 2 minutes after the last refresh,
                // re-read both the ignition source and whether location is enabled; between
                // refreshes locProvider is a cached value.
                if( icv == null || ((System.currentTimeMillis() - icvLastFetch) >= VIRTUAL_CAR_INTERVAL) )
                    {
                    icvLastFetch = System.currentTimeMillis();

                    // With telemetry ignition off, a completed future with null vehicle and null
                    // parameter is used, so mVIgnition receives a future either way.
                    icv = ConfigurationManager.Gps.telemetryIgnition()
                              ? VirtualCar.current(false, ChainableFuture.completedFuture(null))
                              : ChainableFuture.completedFuture(new VirtualCar.VehicleWithParam<GpsPoint.IgnitionState>(null, null));
                    // Blocks the worker until the location-enabled check completes.
                    locProvider   = Gps.determineLocationEnabled().get();
                    }

                // Wait for one minute for the next location.
                GpsPoint location = mGpsQueue.poll(GPS_TIMEOUT, TimeUnit.MINUTES);
                // With location disabled, no point is distributed: pending requests are flushed
                // with an empty point, and the warning is logged only on the change from approved
                // to not approved.
                if( !locProvider )
                    {
                    handleDisabledGps();
                    if( mLastApproval )
                        {
                        mLastApproval = false;
                        Logger.get().w(TAG, "GPS is not approved.");
                        }
                    continue;
                    }
                else
                    mLastApproval = true;

                // Notifying the ignition state by location
                mVIgnition.onLocation(location, icv);

                // Here we have the last thing to do. A valid location get simply distributed, for other cases, we will ask
                // the location manager for a valid location. On success the obtained location gets distributed.
                // If the mocked GPS obtained an invalid location, this is just the invalid location, that gets communicated.
                boolean ignoreValidation = ignoreValidation();
                // A missing point, or an invalid one that does not come from a fallback request,
                // triggers an extra lookup unless validation is ignored. Invalid fallback points
                // skip it, so a failed enforced request does not start another one in the same
                // pass.
                if( location == null || (!location.isValid() && !location.fromFallback() && !ignoreValidation) )
                    {
                    try
                        {
                        // From Android S, the worker hands the one-shot request to the UI thread
                        // and waits only until it is issued, then skips this pass. Pending
                        // requests stay queued until the result arrives through mGpsQueue or the
                        // next poll times out.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            {
                            ChainableFuture.<Void>runAsyncUI(() ->
                                         {
                                         LocationManager lm = mLocationManager;
                                         if (lm != null)
                                             enforceLocation(lm, "queue");
                                         }
                                     ).get();
                            // The enforced location arrives through the queue
                            continue;
                            }
                        else
                            {
                            // Before S, the last known GPS location is read on the UI thread. A
                            // null manager throws IllegalStateException, which is caught below
                            // without logging; a null last location fails requireNonNull and is
                            // logged. In both cases location keeps its earlier null or invalid
                            // value.
                            Location loc = ChainableFuture.<Location>produceAsyncUI(() ->
                                                              {
                                                              LocationManager lm = mLocationManager;
                                                              if( lm == null )
                                                                  throw new IllegalStateException("Location manager is not initialized.");
                                                              return Objects.requireNonNull(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                                                              }
                                                          ).get();

                            location = new GpsPoint(loc, mSatellites.get(), false);

                            // Each critical timestamp decrements the shared countdown, and the
                            // SYS_LOG report with expected and supplied times goes out only when
                            // the value read is 0. Starting from 10, that is the eleventh critical
                            // timestamp; later ones drive the counter below zero, so the test
                            // stays false.
                            if( location.timestampCritical() )
                                if( gWrongTimestampNotification-- == 0 )
                                    PNAProcessor.number(18)
                                                .addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(),
                                                           "wrong gps timestamp; expected: " + DateTimeUtils.toLogString(System.currentTimeMillis())
                                                           + ", supplied: " + DateTimeUtils.toLogString(location.getTimestamp()))
                                                .handle();
                            }
                        }
                    catch (Throwable e)
                        {
                        // get() wraps failures of the UI task in ExecutionException, so the cause
                        // is unwrapped before the IllegalStateException test.
                        Throwable th = e instanceof ExecutionException ? e.getCause() : e;
                        if( !(th instanceof IllegalStateException) )
                            Logger.get().e(TAG, "Lazy location fetching", th);
                        }
                    }
                else
                if( !location.isValid() && location.fromFallback() && location.getLatitude() == 0.0
                    && location.getLongitude() == 0.0 && location.getTimestamp() == 0 )
                    // An empty fallback point carries no location
                    location = null;

                // Assistant fallback: the stored assistant point is consumed even when it is too
                // old, and used only if its timestamp is less than 2 × MAX_AGE before now.
                if( location == null || (!location.isValid() && !ignoreValidation) )
                    {
                    GpsPoint ncl = mAssistantLocation.getAndSet(null);
                    if( ncl != null && (System.currentTimeMillis() - ncl.getTimestamp()) < (GpsPoint.MAX_AGE * 2) )
                        location = new GpsPoint(ncl);
                    }

                // An empty point stands for no position, so the code below never sees null.
                if( location == null )
                    location = new GpsPoint();

                GpsPoint.IgnitionState ignition = mVIgnition.get();

                GpsPoint curLocation;
                // Under mLock, an invalid new point does not replace a valid stored one; requests
                // then receive a copy of the stored point. Otherwise the new point becomes the
                // stored point, and requests get a separate getCopy of it.
                synchronized(mLock)
                    {
                    // Do not accept invalid Gps, if the last point was valid.

                    if( !location.isValid() && mGpsPoint.isValid() )
                        curLocation = mGpsPoint.getCopy(ignoreValidation, ignition);
                    else
                        {
                        mGpsPoint = location.getCopy(ignoreValidation, ignition);
                        curLocation = location.getCopy(ignoreValidation, ignition);
                        }
                    }

                // One timestamp for the whole pass, so every request measures its wait against the
                // same time.
                long now = System.currentTimeMillis();
                // Complete all pending requests; the ones not yet completed are queued again.
                Set<Determiner> pool = new HashSet<>();
                // Entries that return false are collected and re-added only after the queue is
                // empty; re-adding them inside the loop would let poll() return them again without
                // end. Determiner has no equals override, so the set keeps entries by identity.
                for(Determiner q; (q = mLocationRequestsQueue.poll()) != null; )
                    {
                    if( !q.complete(curLocation, now, mGpsProvider) )
                        pool.add(q);
                    }

                for(Determiner q : pool)
                    mLocationRequestsQueue.add(q);
                }
            catch(Throwable e)
                {
                // Any failure in a pass is logged, and the worker sleeps one minute before the
                // next pass, so a repeating fault does not spin the thread.
                Logger.get().a(TAG, "execute(): fatal error", e);

                try
                    {
                    Thread.sleep(TimeUnit.MINUTES.toMillis(1));
                    }
                catch(Throwable ig)
                    {
                    // ignore this
                    }
                }
            }
        }

    /**
     * Clears a valid stored point so now() no longer reports a stale position, then completes
     * every pending request with an empty point. The deadline is set 2 × GPS_WAIT_MAX (10 minutes)
     * ahead and the state passed is -1, so each request is completed and released even when the
     * point is invalid; the queue ends empty.
     */
    private void handleDisabledGps()
        {
        synchronized(mLock)
            {
            if( mGpsPoint.isValid() )
                mGpsPoint = new GpsPoint();
            }
        AtomicInteger ai = new AtomicInteger(-1);
        GpsPoint       gp     = new GpsPoint();
        long now    = System.currentTimeMillis() + (GPS_WAIT_MAX * 2);
        for( ; ;)
            {
            Determiner      q;
            if( (q = mLocationRequestsQueue.poll()) == null )
                return;
            q.complete(gp, now, ai);
            }
        }

    // Call for now current gps coordinates.
    public Token acquire()
        {
        // Each call adds a reference, so the returned token must be closed.
        return new TokenImpl();
        }


    /**
     * Returns a copy of the stored point with the current ignition state right away, without
     * waiting or adding a reference; the point may be invalid.
     */
    public GpsPoint now()
        {
        boolean ignoreValidation = ignoreValidation();
        synchronized(mLock)
            {
            return mGpsPoint.getCopy(ignoreValidation, mVIgnition.get());
            }
        }

    /**
     * A null argument leaves the current assistant point unchanged; the argument is returned as
     * given.
     */
    public GpsPoint setAssistantLocation(GpsPoint gps)
        {
        if( gps != null )
            mAssistantLocation.set(gps);
        return gps;
        }

    /**
     * Token tied to the tracker's reference count: creation adds a reference and close() removes
     * one.
     */
    private class TokenImpl implements Token
        {
        private TokenImpl()
            {
            addReference();
            }

        @Override
        public ChainableFuture<GpsPoint> now(boolean simplyValid)
            {
            ChainableFuture<GpsPoint> result = ChainableFuture.incompleteFuture();
            boolean ignoreValidation = ignoreValidation();
            synchronized(mLock)
                {
                // Answers at once when the stored point is valid and, if simplyValid is set, has a
                // known ignition state, or when validation is ignored. Otherwise it checks whether
                // location is enabled. If so, a Determiner is queued and holds its own reference
                // until it is completed. If not, or if the check fails, the stored point is
                // returned with UNKNOWN ignition.
                if( (mGpsPoint.isValid() && (!simplyValid || !(mGpsPoint.getState() == GpsPoint.IgnitionState.UNKNOWN))) || ignoreValidation )
                    result.complete(mGpsPoint.getCopy(ignoreValidation, mVIgnition.get()));
                else
                    {
                    // This callback runs asynchronously, after mLock has been released.
                    Gps.determineLocationEnabled().whenCompleteAsync((b, e) -> {
                        if( b != null && b )
                            // Our job is queued, to wait for the next allowed point;
                            mLocationRequestsQueue.add(new Determiner(result, simplyValid, GpsTracker.this::addReference, GpsTracker.this::removeReference));
                        else
                            result.complete(mGpsPoint.getCopy(false, GpsPoint.IgnitionState.UNKNOWN));
                        });
                    }
                // We always return the chained future
                return result;
                }
            }

        @Override
        public void close()
            {
            // At zero references the provider is stopped on the UI thread.
            removeReference();
            }
        }

    // -------------------------------------------------------------------------------------------------------------
    // Here we are handling the stakeholders of the GPS provider. We need possibly a singleton with a reference
    // counter, so that we can stop the tracker on the very last closing of an open stakeholder.
    // On the last close of the tracker, the GPS provider has to be deregistered.

    private void addReference()
        {
        // Only a count that was non-negative before the increment starts init. init runs on the UI
        // thread after the enabled check and returns at once when a manager is already registered,
        // so repeated references do not register twice.
        if( mCounter.getAndIncrement() < 0 )
            return;
        ChainableFuture.<Boolean>produceAsync(() ->  Gps.determineLocationEnabled().get())
                       .thenAcceptUI(this::init)
                       .whenCompleteAsync(Logger.onFailedResult(TAG, "init() failed"));
        }

    /**
     * Registers this listener and the satellite observer with the LocationManager. The early
     * return rechecks the count because a token may have been closed before this UI task ran.
     * mGpsProvider becomes 0 first and stays 0 when location is not permitted, which lets queued
     * requests complete at once.
     */
    private void init(boolean isLocPermitted) throws Exception
        {
        if( mLocationManager != null || mCounter.get() <= 0 )
            return;

        mGpsProvider.set(0);

        if( isLocPermitted )
            {
            Context context = YellowFleetApp.getAppContext();

            if( !Permissions.get().checkPermissionGranted(context, ACCESS_FINE_LOCATION) )
                throw new SecurityException("GPS permission denied");

            Object obj = context.getSystemService(Context.LOCATION_SERVICE);
            if( obj == null )
                throw new UnknownServiceException("Location service is not available.");
            LocationManager manager = (LocationManager) obj;

            // Updates arrive when the device moves at least 25 m; a MIN_TIME of 0 adds no time
            // limit.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);

            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                {
                if( mSatelliteLegacyObserver != null )
                    manager.addGpsStatusListener(mSatelliteLegacyObserver);
                }
            else
                {
                if( mSatelliteObserver != null )
                    manager.registerGnssStatusCallback(mSatelliteObserver);
                }

            boolean isEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // The manager is published only after every registration call has returned, so if a
            // call throws, mLocationManager stays null and the next addReference runs init again.
            mLocationManager = manager;
            mGpsProvider.set(isEnabled ? 1 : 0);
            Logger.get().d(TAG, "init() - Location Manager acquired successfully");

            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            GpsPoint gps      = location == null ? new GpsPoint() : new GpsPoint(location, 0, false);

            // From S, a missing or invalid last known point starts a one-shot request instead;
            // below S only a valid one is queued.
            if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && !gps.isValid() )
                {
                // Request a current location
                enforceLocation(mLocationManager, "init");
                }
            else
            if( gps.isValid() )
                mGpsQueue.add(gps);
            }
        }

    private void removeReference()
        {
        // When the count drops to exactly 0, stop runs on the UI thread; a later acquire registers
        // again through init.
        if( mCounter.decrementAndGet() == 0 )
            // Now we have to cancel the provider, because we are alone
            ChainableFuture.runAsyncUI(this::stop)
                           .whenCompleteAsync(Logger.onFailedResult(TAG, "stop() failed"));
        }

    private void cancelSpecialLocation()
        {
        // Cancels the tracked one-shot request, if there is one, and clears the reference in the
        // same atomic step.
        CancellationSignal cs = mCancelCurrentLocation.getAndSet(null);
        if( cs != null )
            cs.cancel();
        }

    private void stop()
        {
        // mLocationManager is cleared before unregistering, so the worker and the legacy observer
        // see null from then on. Then the one-shot request is cancelled, and the listener and the
        // observer for this SDK level are removed.
        LocationManager lm = mLocationManager;
        if( lm != null )
            {
            mLocationManager = null;
            cancelSpecialLocation();
            lm.removeUpdates(this);
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.R )
                {
                if( mSatelliteLegacyObserver != null )
                    lm.removeGpsStatusListener(mSatelliteLegacyObserver);
                }
            else
                {
                if( mSatelliteObserver != null )
                    lm.unregisterGnssStatusCallback(mSatelliteObserver);
                }
            }
        }


    // -------------------------------------------------------------------------------------------------------------
    //  Here are all event handlers of the location manager

    @Override
    public void onStatusChanged(String cProvider, int status, Bundle c)
        {
        // Not called any more. This is for backward compatibility
        }

    @Override
    public void onProviderEnabled(String provider)
        {
        Logger.get().d(TAG, "onProviderEnabled()");
        // Records state 1 and reports the change only when the previous state was unknown or
        // disabled, and not on a terminal configuration. With an EXTERNAL connection the PNA 18
        // message is sent over the API, otherwise it is handled locally.
        int state = mGpsProvider.getAndSet(1);
        if( !MainUIConfigurator.instance().isTerminal() && state <= 0 )
            {
            PNAProcessor pna = PNAProcessor.number(18)
                                           .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "GPS aktiviert");
            if( ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL )
                PnaOverApi.safeSend(false, null, pna.create(), null);
            else
                pna.handle();
            }
        }

    @Override
    public void onProviderDisabled(String provider)
        {
        Logger.get().d(TAG, "onProviderDisabled()");
        // Reports whenever the previous state was not 0, so a first disable after the unknown
        // state -1 is reported too.
        int state = mGpsProvider.getAndSet(0);
        if( !MainUIConfigurator.instance().isTerminal() && state != 0 )
            {
            PNAProcessor pna = PNAProcessor.number(18)
                                           .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "GPS deaktiviert");
            if( ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL )
                PnaOverApi.safeSend(false, null, pna.create(), null);
            else
                pna.handle();
            }
        }

    @Override
    public void onLocationChanged(Location location)
        {
        // A regular update makes any pending one-shot request unnecessary, so it is cancelled
        // before the point is queued for the worker.
        cancelSpecialLocation();
        mGpsQueue.add( new GpsPoint(location, mSatellites.get(), true));
        }

    public ProviderAvailable isEnabled()
        {
        // Reads the raw state written by init and the provider callbacks.
        return ProviderAvailable.from(mGpsProvider.get());
        }

    /**
     * One queued request for a position. It records when it was queued, runs the prologue once at
     * creation (addReference from TokenImpl) and the completer once when it finishes
     * (removeReference), so a waiting request keeps the provider registered.
     */
    private static class Determiner
        {
        private final long                          mInsertTime;
        private final ChainableFuture<GpsPoint>     mResult;
        /**
         * True when the result needs a known ignition state, not only a valid position.
         */
        private final boolean                       mWithExactIgnition;
        private final Executable                    mCompleter;

        private Determiner(ChainableFuture<GpsPoint> future, boolean withExplicitIgn, Executable prologue, Executable completer)
            {
            mInsertTime         = System.currentTimeMillis();
            mResult             = future;
            mWithExactIgnition  = withExplicitIgn;
            mCompleter          = completer;

            // Prologue failures are swallowed, so the request is still created.
            try
                {
                prologue.run();
                }
            catch(Throwable e)
                {
                // nothing to do
                }
            }

           /**
            * Returns true once the future is completed and the reference released, false to stay
            * queued. It completes at once when the provider state is 0, or when the point is valid
            * and meets the ignition test. Otherwise it waits: queued at t=0, a pass at t=4 min
            * returns false, and a pass at t=5 min or later completes with the unsuitable point and
            * logs a warning.
            */
           private boolean complete(GpsPoint point, long now, AtomicInteger providerState)
               {
               if( (providerState.get() == 0) || (point.isValid() && (!mWithExactIgnition || point.getState() != GpsPoint.IgnitionState.UNKNOWN)) )
                   mResult.complete(point);
               else
                   {
                   if( (now - mInsertTime) < GPS_WAIT_MAX )
                      return false;

                   Logger.get().w(TAG, "On GPS fetching completion: invalid GPS point provided");
                   mResult.complete(point);
                   }
               try
                   {
                   // Completer failures are ignored, so the request still counts as done and is
                   // not queued again.
                   mCompleter.run();
                   }
               catch(Throwable e)
                   {
                   // Ignore this exception
                   }
               return true;
               }
           }

    }
