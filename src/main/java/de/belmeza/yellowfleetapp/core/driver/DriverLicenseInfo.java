/*
 * Turns two UTC timestamps into epoch milliseconds and keeps them with an interval. The nested
 * enum pairs a soft time-to-live with a hard one, both in hours.
 */
package de.belmeza.yellowfleetapp.core.driver;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DriverLicenseInfo {
    private final Long mLatestCheck, mNextDriverLicenseCheck;
    private final int mInterval;

    DriverLicenseInfo(@NonNull String latestCheck, @NonNull String nextDriverLicenseCheck, int interval)
        throws ParseException {

        // The 'T' and 'Z' are matched as literal characters. An input with an offset such as
        // +01:00 does not match, so a ParseException leaves the constructor.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // Because the 'Z' is only a literal, this zone setting is what makes the parsed time UTC.
        // Without it the device's default zone would shift the result.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        @NonNull Date nextChecked = dateFormat.parse(latestCheck);

        mLatestCheck = nextChecked.getTime();

        @NonNull Date nextFetchChecked = dateFormat.parse(nextDriverLicenseCheck);

        mNextDriverLicenseCheck = nextFetchChecked.getTime();
        mInterval = interval;
    }

    public Long getLatestCheck() {
        return mLatestCheck;
    }

    public Long getNextDriverLicenseCheck() {
        return mNextDriverLicenseCheck;
    }

    public int getInterval() {
        return mInterval;
    }

    public enum CacheUsageStrategy {
        CACHE(4, 48),

        /**
         * Same 48-hour hard limit as CACHE, but the soft limit is 0 hours.
         */
        CACHE_RESET(0, 48);

        public final int
            mSoftTtl, // in hours
            mTtl; // in hours

        CacheUsageStrategy(int softValidityInH, int hardValidityInH) {

            mSoftTtl = softValidityInH;
            mTtl = hardValidityInH;
        }
    }
}
