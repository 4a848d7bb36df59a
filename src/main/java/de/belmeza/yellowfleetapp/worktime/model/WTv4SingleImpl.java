/*
 * Fetches the cost centers of exactly one driver. fetchCcFor returns a failed future for any list
 * whose size is not one, including an empty list. Otherwise it requests that driver's cost centers
 * through the API cache and converts the JSON result to a list of CostCenter. Any failure is
 * logged under TAG.
 */
package de.belmeza.yellowfleetapp.worktime.model;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.worktime.CostCenter;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Handles the cost centers of a single driver.
 */
class WTv4SingleImpl extends WTv4CommonImpl
{
  /** Diagnostics */
  public static final String TAG = "WorkingTime_SingleV4";

  /**
   * Hands this class's diagnostics tag to the inherited base class.
   */
  @Override
  protected String getTag() {
    return TAG;
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Common
  ////////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public ChainableFuture<List<CostCenter>> fetchCcFor(final List<Driver.Storage> l, boolean immediate)
  {
    // Should be single
    if (l.size() != 1)
      return ChainableFuture.failedFuture(new IllegalArgumentException("Only single person should be used."));

    // Both timeouts are 30 seconds. When immediate is true, the request uses
    // CacheBypass.IMMEDIATELY_RETURN; otherwise it uses WAIT_FOR_RESULT. The conversion step uses
    // the first element returned by determineWTOptions().
    return ApiProcessor.request(UtilsWTv4.makeCostCentersRequest(l.get(0).Key))
        .setConnectionTimeout(30, TimeUnit.SECONDS)
        .setReadTimeout(30, TimeUnit.SECONDS)
        .enqueueWithCache(
            YellowFleetApp.getAppContext(),
            ApiUtils.CacheDefines.NORMAL.get(ApiUtils.CacheClients.FETCH_WT_COST_CENTERS),
            immediate
                ? ApiProcessor.YfRequest.CacheBypass.IMMEDIATELY_RETURN
                : ApiProcessor.YfRequest.CacheBypass.WAIT_FOR_RESULT
      ).thenApplyAsync(object -> UtilsWTv4.jsonToCostCenterList(object,
          UtilsWTv4.determineWTOptions().first))

          // Diagnostics
          .whenCompleteAsync(Logger.onFailedResult(TAG, "fetchCcFor(" + l.get(0) + ") failed"));
  }
}
