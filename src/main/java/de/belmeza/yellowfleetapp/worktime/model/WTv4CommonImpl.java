/*
 * Implements the shared parts of the v4 working-time model and leaves only the log tag to
 * subclasses. Each operation returns a ChainableFuture. Driver keys and activities are fetched
 * through the response cache with 30-second timeouts, and noCache selects the cache-bypass mode.
 * Booking, settings and last-booking lookups are handed to Utils and UtilsWTv4. Creating a cost
 * center also clears each driver's cached cost-center list, so the next fetch includes the new
 * one.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import android.content.Context;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiCore;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.driver.DriverLogin;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.Activity;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

abstract class WTv4CommonImpl implements GeneralModel
    {
    @Override
    public ChainableFuture<Map<String, List<Driver.Storage>>> fetchAllKeysFor(List<Driver.Storage> drivers, boolean noCache)
        {
        // An empty driver list finishes at once with an empty map and sends no requests.
        if( drivers.isEmpty() )
            return ChainableFuture.completedFuture(new HashMap<>());

        final Context ctx = YellowFleetApp.getAppContext();
        // Synchronized because the thenAcceptAsync callbacks below may write to it from several
        // threads at once.
        final Map<String, List<Driver.Storage>> keys = Collections.synchronizedMap(new HashMap<>());
        final List<ChainableFuture<Void>> list = new ArrayList<>();

        for( final Driver.Storage driver : drivers )
            {
            // Sends one request per driver. Drivers that share a Key share one map entry, and the
            // last response written wins.
            final var request = DriverLogin.makeAllKeysRequest(driver.Key);
            final ChainableFuture<Void> f = ApiProcessor.request(request)
                                                        .setConnectionTimeout(30, TimeUnit.SECONDS)
                                                        .setReadTimeout(30, TimeUnit.SECONDS)
                                                        .enqueueWithCache(ctx
                                                                         , ApiUtils.CacheDefines.NORMAL.get(ApiUtils.CacheClients.PERSONAL_KEYS)
                                                                         , noCache ? ApiProcessor.YfRequest.CacheBypass.IMMEDIATELY_RETURN
                                                                                   : ApiProcessor.YfRequest.CacheBypass.WAIT_FOR_RESULT)
                                                        .thenAcceptAsync(jsonObject -> keys.put(driver.Key, DriverLogin.apiV2ToPersonalKeys(jsonObject)));
            list.add(f);
            }

        // A single request is chained directly, without allOf.
        if( list.size() == 1 )
            return list.get(0).thenApplyAsync(ignored -> keys);

        // The map is returned only after every per-driver future has completed.
        return //noinspection RedundantCast
               ChainableFuture.allOf((ChainableFuture<Void>[]) list.toArray(new ChainableFuture[0]))
                              .thenApplyAsync(ignored -> keys);
        }

    @Override
    public ChainableFuture<Pair<Utils.WithoutCCState, Boolean>> settings(boolean noCache)
        {
        // noCache is not used. determineWTOptions blocks, so it runs through produceAsync.
        return ChainableFuture.produceAsync(UtilsWTv4::determineWTOptions);
        }

    @Override
    public ChainableFuture<Utils.LastBookings> fetchLastBookingsFor(List<Driver.Storage> drivers)
        {
        // The set removes duplicate driver keys before the lookup.
        final Set<String> keys = new HashSet<>();

        for( final Driver.Storage driver : drivers )
            keys.add(driver.Key);

        return Utils.lastBookingsFor(keys);
        }

    @Override
    public ChainableFuture<Collection<Activity>> fetchActFor(CostCenter costCenter, boolean noCache)
        {
        // A cost center for which going() is true is rejected with a failed future.
        if( costCenter.going() )
            return ChainableFuture.failedFuture(new IllegalArgumentException("Invalid cost center " + costCenter));

        final Pair<Boolean, Map<String, Activity>> state = costCenter.completeActivities();
        // When the flag is false, the activities the cost center already holds are returned
        // without any request.
        if( !state.first )
            return ChainableFuture.completedFuture(state.second.values());

        final Context ctx = YellowFleetApp.getAppContext();
        return ApiProcessor.request(UtilsWTv4.makeActivitiesRequest())
                           .setConnectionTimeout(30, TimeUnit.SECONDS)
                           .setReadTimeout(30, TimeUnit.SECONDS)
                           .enqueueWithCache(ctx
                                            , ApiUtils.CacheDefines.NORMAL.get(ApiUtils.CacheClients.FETCH_WT_ACTIVITIES)
                                            , noCache ? ApiProcessor.YfRequest.CacheBypass.IMMEDIATELY_RETURN
                                                      : ApiProcessor.YfRequest.CacheBypass.WAIT_FOR_RESULT)
                           .thenApplyAsync(jActivities ->
                                                 {
                                                 // Completes the activities inside the map returned
                                                 // by completeActivities, and the values view of that
                                                 // same map is the result.
                                                 UtilsWTv4.fulfillActivities(jActivities, state.second);
                                                 return state.second.values();
                                                 });
        }

    @Override
    public ChainableFuture<Void> bookFor(List<Driver.Storage> drivers, CostCenter costCenter, Activity activity, boolean isAttendanceBooking)
        {
        // Runs on the ChainableFuture.de() executor. A null costCenter sends a null id and name,
        // the time argument is always 0, and activity must not be null.
        return ChainableFuture.runAsync(() ->
                                              Utils.sendBookingApiRequest( drivers
                                                                         , activity.getId()
                                                                         , activity.getName()
                                                                         , costCenter == null ? null : costCenter.getId()
                                                                         , costCenter != null ? costCenter.getName() : null
                                                                         , activity.color()
                                                                         , 0L
                                                                         , isAttendanceBooking)
                                       , ChainableFuture.de());
        }

    @Override
    public ChainableFuture<String> createCostCenter(String newCostCenterName, List<Driver.Storage> drivers)
        {
        final Context ctx = YellowFleetApp.getAppContext();
        return ApiProcessor.request(UtilsWTv4.makeCreateCCRequest(newCostCenterName))
                           .enqueue(ctx)
                           .thenApplyAsync(jCostCenter -> jCostCenter.getString("id"))
                           .thenApplyAsync(ccId ->
                                                 {
                                                 // Each driver's cached cost-center response is
                                                 // removed so that the new cost center shows up.
                                                 // Building each request calls get(), which blocks,
                                                 // and a failed removal is only logged, so the new id
                                                 // is still returned.
                                                 for( Driver.Storage driver : drivers )
                                                     if( !ApiCore.removeApiCacheFor(ctx
                                                                                   , UtilsWTv4.makeCostCentersRequest(driver.Key).get()
                                                                                   , ApiUtils.fetchImei(null)) )
                                                         Logger.get().d(getTag(), "CC-cache for " + driver + " could not be cleared");

                                                 return ccId;
                                                 }, ChainableFuture.de());
        }

    /**
     * Supplies the log tag used by the shared code, such as the cache-clearing message in
     * createCostCenter.
     */
    protected abstract String getTag();
    }
