/*
 * Records the outcome of a driver licence check and sends it as PNA message 834, and separately
 * fetches a person's licence check info from the portal. A Builder applies defaults, validates,
 * infers a missing result and stamps the current time. enqueue sends the message through
 * PnaOverApi; on success it may toast and schedules the next notification via
 * DriverLicenseManager, while any failure in the chain toasts an error and logs. ApiProvider
 * rebuilds the queued POST request from a stored JSON body and decides when finished queue rows
 * are removed. licenseInfo is an independent cached GET.
 */
package de.belmeza.yellowfleetapp.core.driver;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.lib.apicache.ApiRequest;
import de.belmeza.lib.apicache.CacheTTL;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PnaOverApi;

import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds properties needed to save a driver license check entry
 */
public class DriverLicenseCheck
{
    /**
     * Key in a queued row's raw input under which ApiProvider finds the JSON body to post.
     */
    private static final String BODY_KEY = "body_key";

    /** Log tag */
    public static final String TAG = "DriverLicenseManager-DLC";

    /**
     * Its integer code is the last value of message 834.
     */
    public enum Source
    {
        REQUEST(0),
        MANUAL(1);

        private final int mSource;
        Source(int resultCode)
        {
            mSource = resultCode;
        }

        private int asPna834()
        {
            return mSource;
        }
    }

    /**
     * Its code is the first value of message 834; fromPna834 maps a code back, and any unknown
     * code, say 5, becomes ERROR.
     */
    public enum Result
    {
          ERROR(-1)
        , SUCCEEDED(0)
        , REQUEST_READ(1)
        , BROKEN(2)
        ;

        private final int mState;
        Result(int state)
        {
            mState = state;
        }

        private int asPna834()
        {
            return mState;
        }

        public static Result fromPna834(int state)
        {
            for(Result r : Result.values())
                if (r.mState == state)
                    return r;

            return Result.ERROR;
        }
    }

    public enum NotificationType
    {
        NOTHING,
        FULL,
    }

    // Members
    private final String               mDriverLicenseID;
    private final Date                 mTimestamp;
    private final Source               mSource;
    private final Result               mResult;
    private final NotificationType     mNotificationType;
    /**
     * Driver the check is sent for instead of the current one; null or an empty Key makes enqueue
     * fall back to Driver.get().
     */
    private final Driver.Storage       mAlternativeDriver;

    /** Private constructor - validation has been done by the Builder */
    @SuppressWarnings("ConstantConditions")
    private DriverLicenseCheck(String driverLicenseID, Source source, Result result, Date timestamp, NotificationType notification, Driver.Storage driver)
    {
        super();
        mDriverLicenseID = driverLicenseID;
        mSource = source;
        mResult = result;
        mTimestamp = timestamp;
        mNotificationType = notification;
        mAlternativeDriver = driver;
    }

    /**
     * Enqueues the check and notify in case this feature was requested
     */
    public ChainableFuture<Long> enqueue()
    {
        Driver.Storage driver = mAlternativeDriver == null || mAlternativeDriver.Key.isEmpty() ? Driver.get().getDriver() : mAlternativeDriver;

        // Message values in order: result code, licence ID or "" when null, timestamp in
        // milliseconds, source code; e.g. SUCCEEDED, "A1", MANUAL gives 0, "A1", time, 1. The row
        // id then goes through inner_onCompleted and every outcome through onFailed.
        return PnaOverApi
                .rawSend(
                        false
                        , driver
                        , PNAProcessor.number(834)
                                .addValues(mResult.asPna834(), (mDriverLicenseID == null ? "" : mDriverLicenseID), mTimestamp.getTime(), mSource.asPna834())
                                .create()
                        , ModuleIdentifiers.DRIVER_LICENSE_CHECK)
                .thenApplyAsync(row -> inner_onCompleted(mDriverLicenseID, row), ChainableFuture.de())
                .whenCompleteAsync(this::onFailed);
    }

    private long inner_onCompleted(String driverLicenseID, Long row)
    {
        // Throwing here fails the future, which makes onFailed show the error toast and log, just
        // as a send failure would.
        if(row == null || row < 0) throw new IllegalStateException("No messages have been inserted into the queue.");

        // ERROR, REQUEST_READ and BROKEN only return the row id, with no toast and no scheduling.
        if(mResult == Result.SUCCEEDED)
        {
            if(mNotificationType != NotificationType.NOTHING)
            {
                AppUtils.toastNewDesign(YellowFleetApp.getAppContext().getString(R.string.driver_license_send), true, true);
            }

            // Schedule the next notification for this license
            if(mDriverLicenseID != null)
                DriverLicenseManager.instance().enqueueNextProperlyNotification(mDriverLicenseID);
        }

        return row;
    }

    private void onFailed(Long row, Throwable throwable)
    {
        // whenComplete passes a null throwable on success, so nothing happens then; the flag
        // handed to the toast is true only for FULL notification.
        if(throwable != null)
        {
            AppUtils.toastNewDesign(YellowFleetApp.getAppContext().getString(R.string.error), mNotificationType == NotificationType.FULL, false);
            Logger.get().e(TAG, "failed", throwable);
        }
    }

    /**
     * Fetches the licence check state of a person (latest and next check, interval) from the portal.
     * NORMAL may answer from the cache (DriverLicenseInfo.CacheUsageStrategy.CACHE), FORCED asks the
     * portal again (CACHE_RESET). An empty key fails the future without a request.
     */
    public static ChainableFuture<DriverLicenseInfo> licenseInfo(ApiUtils.CacheDefines cacheDefine, String personKey)
    {
        // Null is rejected the same way as an empty key.
        if (personKey == null || personKey.isEmpty())
            return ChainableFuture.failedFuture(new IllegalArgumentException("Missing person key"));

        // Any value other than FORCED, including null, uses the cached strategy.
        final DriverLicenseInfo.CacheUsageStrategy strategy = cacheDefine == ApiUtils.CacheDefines.FORCED
                ? DriverLicenseInfo.CacheUsageStrategy.CACHE_RESET
                : DriverLicenseInfo.CacheUsageStrategy.CACHE;

        // The strategy's soft and hard TTLs are read in hours, and the response is mapped to
        // DriverLicenseInfo from three fields on a ChainableFuture.de() stage.
        return ApiProcessor.request(ApiUtils.makeRequest(builder -> builder.setUrlPath(FleetCommands.Cmd.DRIVERLICENSE_INFO_PERSON, personKey)
                                                                           .setMethod(ApiRequest.Method.GET))
                                            .hostAsync())
                           .enqueueWithCache(YellowFleetApp.getAppContext(),
                                             new CacheTTL.InPlaceCacheUsage(strategy.mSoftTtl, strategy.mTtl, TimeUnit.HOURS, TimeUnit.HOURS))
                           .thenApplyAsync(obj -> new DriverLicenseInfo(obj.getString("latestDriverLicenceCheck"),
                                                                        obj.getString("nextDriverLicenceCheck"),
                                                                        obj.getInt("checkInterval")),
                                           ChainableFuture.de());
    }

    /**
     * Constructs the request object
     */
    public static class ApiProvider implements ApiRequestQueueTable.RequestProvider
    {
        @Override
        public ApiProcessor.YfRequest produce(ApiRequestQueueTable queueTable) throws Throwable
        {
            // A row without raw input throws here; produce declares Throwable, so the failure goes
            // to the queue code that called it.
            JSONObject content = Objects.requireNonNull(queueTable.inputRaw()).getJSONObject(BODY_KEY);
            // The request gets a 30-second read timeout on top of the portal defaults applied by
            // makeRequest.
            return ApiProcessor.request(
                    ApiUtils.makeRequest(builder ->
                            builder.setUrlPath(FleetCommands.Cmd.DRIVERLICENSE_CHECK)
                                    .setMethod(ApiRequest.Method.POST)
                                    .setContent(content))
                            .hostAsync())
                    .setReadTimeout(30,TimeUnit.SECONDS);
        }

        @Override
        public ApiRequestQueueTable.CleanUpStrategy getCleanUpStrategy(ApiRequestQueueTable queueTable)
        {
            // Invalid rows are removed at once, whatever their status.
            if(!queueTable.isValid())
                return ApiRequestQueueTable.CleanUpStrategy.REMOVE;

            switch(queueTable.status())
            {
                case STATUS_COMPLETED:
                case STATUS_ERROR:
                    // Completed and failed rows share this age check; e.g. one completed 91 days
                    // ago is removed, one completed 89 days ago is retained, as is every row in
                    // any other status.
                    if(System.currentTimeMillis() - queueTable.dateCompleted() >= TimeUnit.DAYS.toMillis(90))
                        return ApiRequestQueueTable.CleanUpStrategy.REMOVE;
            }

            return ApiRequestQueueTable.CleanUpStrategy.RETAIN;
        }
    }

    /**
     * Object which holds properties to create an {@link DriverLicenseCheck}.
     */
    public static class Builder
    {
        private String               mDriverLicenseID = null;
        /**
         * Defaults when not set: no licence ID, MANUAL source, result inferred in build, FULL
         * notification, current driver.
         */
        private Source               mSource = Source.MANUAL;
        private Result               mResult = null;
        private NotificationType     mNotificationType = NotificationType.FULL;
        private Driver.Storage       mAlternativeDriver = null;

        public Builder setDriverLicense(String driverLicenseID)
        {
            mDriverLicenseID = driverLicenseID;
            return this;
        }

        public Builder setSource(Source source)
        {
            mSource = source;
            return this;
        }

        public Builder setResult(Result result)
        {
            mResult = result;
            return this;
        }

        public Builder setNotification(NotificationType notification)
        {
            mNotificationType = notification;
            return this;
        }

        public Builder setDriver(Driver.Storage driver)
        {
            mAlternativeDriver = driver;
            return this;
        }

        /**
         * The timestamp is taken when build runs, not when enqueue is called.
         */
        public DriverLicenseCheck build() throws IllegalArgumentException
        {
            // Checked before inference, so an explicit SUCCEEDED without an ID throws, e.g.
            // setResult(SUCCEEDED) with ID "".
            if((mDriverLicenseID == null || mDriverLicenseID.isEmpty()) && mResult == Result.SUCCEEDED)
                throw new IllegalArgumentException("The license ID missing.");

            // No result given: a missing or empty ID yields ERROR, any ID yields SUCCEEDED, so an
            // inferred SUCCEEDED always has an ID.
            if(mResult == null)
                mResult = mDriverLicenseID == null || mDriverLicenseID.isEmpty() ? Result.ERROR : Result.SUCCEEDED;

            // Create object
            return new DriverLicenseCheck(
                    mDriverLicenseID,
                    mSource,
                    mResult,
                    new Date(),
                    mNotificationType,
                    mAlternativeDriver);
        }
    }
}
