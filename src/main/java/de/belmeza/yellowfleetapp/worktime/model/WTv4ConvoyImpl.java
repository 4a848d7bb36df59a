package de.belmeza.yellowfleetapp.worktime.model;

import android.content.Context;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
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
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Convoy variant: a cost center or activity is offered only to the extent that every driver in the
 * convoy has it.
 */
@SuppressWarnings("unused")
class WTv4ConvoyImpl extends WTv4CommonImpl
    {
    public static final String TAG = "WorkingTime_ConvoyV4";

    @Override
    protected String getTag()
        {
        return TAG;
        }

    @Override
    public ChainableFuture<List<CostCenter>> fetchCcFor(final List<Driver.Storage> drivers, boolean noCache)
        {
        // A convoy needs at least one driver. An empty list fails instead of returning an empty
        // result.
        if( drivers.isEmpty() )
            return ChainableFuture.failedFuture(new IllegalArgumentException("Convoy missing"));

        final Context ctx = YellowFleetApp.getAppContext();
        // This is a read-only view, not a copy, so later changes by the caller still show through
        // it.
        final List<Driver.Storage> ulist = Collections.unmodifiableList(drivers);

        return ChainableFuture.produceAsync(() ->
                                                  {
                                                  // Keyed by driver.Key. Drivers with the same key
                                                  // collapse into one entry and are intersected as a
                                                  // single driver.
                                                  final Map<String, JSONObject> ccs = Collections.synchronizedMap(new HashMap<>());
                                                  final List<ChainableFuture<Void>> list = new ArrayList<>();

                                                  for( final Driver.Storage driver : ulist )
                                                      {
                                                      final ChainableFuture<ApiRequest> request = UtilsWTv4.makeCostCentersRequest(driver.Key);
                                                      list.add(ApiProcessor.request(request)
                                                                           .setConnectionTimeout(30, TimeUnit.SECONDS)
                                                                           .setReadTimeout(30, TimeUnit.SECONDS)
                                                                           .enqueueWithCache(ctx, ApiUtils.CacheDefines.NORMAL.get(ApiUtils.CacheClients.FETCH_WT_COST_CENTERS))
                                                                           .thenAcceptAsync(jsonObject -> ccs.put(driver.Key, jsonObject)));
                                                      }

                                                  //noinspection RedundantCast
                                                  return ChainableFuture.allOf((ChainableFuture<Void>[]) list.toArray(new ChainableFuture[0]))
                                                                        .thenApplyAsync(ignored -> ccs)
                                                                        .get();
                                                  })
                               .thenApplyAsync(ccs -> intersectAll(ccs, UtilsWTv4.determineWTOptions().first), ChainableFuture.de())
                               .whenCompleteAsync(Logger.onFailedResult(TAG, "fetchCcFor() failed"));
        }

    /**
     * Runs the intersection. Each driver's list is parsed in parallel, then cost centers are
     * matched through CostCenter equality.
     */
    private static List<CostCenter> intersectAll(final Map<String, JSONObject> costCentersPerDriver, Utils.WithoutCCState tmpWithoutCc) throws Exception
        {
        // With a single driver, its list is returned unchanged, with no intersection.
        if( costCentersPerDriver.size() == 1 )
            //Only 1 driver means simple filling of the list
            return UtilsWTv4.jsonToCostCenterList(costCentersPerDriver.values().iterator().next(), tmpWithoutCc);

        //Filling the driver's cost center and activities into a list
        final List<ChainableFuture<Pair<String, List<CostCenter>>>> gatherers = new ArrayList<>();
        for( final var entry : costCentersPerDriver.entrySet() )
            gatherers.add(gatherAll(entry.getKey(), entry.getValue(), tmpWithoutCc));

        //noinspection RedundantCast
        ChainableFuture.allOf((ChainableFuture<Pair<String, List<CostCenter>>>[]) gatherers.toArray(new ChainableFuture[0])).get();

        // The size of this set is the driver count that the completeness check below compares
        // against.
        final Set<Pair<String, List<CostCenter>>> planned = new HashSet<>();
        for( final var gatherer : gatherers )
            planned.add(gatherer.get());

        //Building the multiMap
        final Map<CostCenter, List<Collection<Activity>>> multiMap = new HashMap<>();

        //Filling the map (equal cost centers of different drivers share one entry)
        for( final var entry : planned )
            for( final var centers : entry.second )
                multiMap.computeIfAbsent(centers, ignored -> new ArrayList<>()).add(centers.borrowActivities());

        final List<CostCenter> intersected = new ArrayList<>();
        for( final var me : multiMap.entrySet() )
            {
            //Not every driver has this CC, so the CC is by definition not visible (because of inaccessible activities)
            if( me.getValue().size() < planned.size() )
                {
                //The CC exists but some driver has no permission for this CC -> building up a new one (cloning)
                CostCenter trackHere = me.getKey().getId() == null ? new CostCenter((Map<String, Activity>) null)
                                                                   : new CostCenter(me.getKey().getId(), me.getKey().getName(), new HashMap<>());
                for( Pair<String, List<CostCenter>> driver : planned )
                    //Here is a driver which has no access right for this CC -> save the keys
                    if( !driver.second.contains(me.getKey()) )
                        trackHere.addUnusablePerson(driver.first);

                intersected.add(trackHere);

                //No need to look for an activity intersection here -> cost center itself is inaccessible
                continue;
                }

            //Remove all (for any reason) NULL activity lists.
            me.getValue().removeIf(Objects::isNull);
            // When no activity collections remain, only a bare placeholder is added, and the
            // original id is dropped.
            if( me.getValue().isEmpty() )
                {
                //No activity lists left, so only the "without" CC object is added
                intersected.add(new CostCenter((Map<String, Activity>) null));

                continue;
                }

            // Starts from the first driver's activities and keeps those that every list has, e.g.
            // {A,B,C}, {B,C} and {C,D} leave {C}.
            final List<Activity> inner = new ArrayList<>(me.getValue().get(0));
            //Simple intersection of the activities
            for( final var sameCCinner : me.getValue() )
                inner.retainAll(sameCCinner);

            // Keyed by id. A later activity with the same id replaces an earlier one.
            final Map<String, Activity> complete = new HashMap<>();
            for( final Activity left : inner )
                complete.put(left.getId(), left);

            //Every driver has this CC -> rebuild it with the intersected activities
            intersected.add(new CostCenter(me.getKey().getId(), me.getKey().getName(), complete));
            }

        return intersected;
        }

    private static ChainableFuture<Pair<String, List<CostCenter>>> gatherAll(String key, JSONObject result, Utils.WithoutCCState tmpWithoutCc)
        {
        return ChainableFuture.produceAsync(() -> Pair.create(key, UtilsWTv4.jsonToCostCenterList(result, tmpWithoutCc))
                                           , DefaultExecutor.instancePerformance());
        }
    }
