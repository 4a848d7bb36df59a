package de.belmeza.lib.apicache;

import java.util.concurrent.TimeUnit;

/**
 * Defines how long the results of an API command are cached before they need to be
 * reloaded. The time-to-live (TTL) value can be split into a soft TTL value after which
 * an update of the cache value is triggered; data older than the TTL value is fetched again.
 */
public class CacheTTL
{
    /**
     * Alters the TTL for any command.
     */
    public interface CacheUsage
    {
        /**
         * Should return the soft TTL, the value after which the cache value is already updated,
         * but the cache value is returned despite the update.
         *
         * @return the soft TTL including the time unit.
         */
        TimeEntity softTtl() ;

        /**
         * Should return the TTL, the value after which the server is accessed again.
         *
         * @return the TTL including the time unit.
         */
        TimeEntity ttl() ;
    }

    //-----------------------------------------------------------------------------------------
    // CacheUsage with fixed values
    public static class InPlaceCacheUsage implements CacheUsage
    {
        private final long mSoftTtl;
        private final long mTtl;
        private final TimeUnit mTuSoft;
        private final TimeUnit mTu;

        /**
         * Values are stored unchecked. A soft TTL at or above the TTL leaves no span for an update
         * phase, because data past the TTL is fetched again. For example, soft 60 min with TTL 30
         * min means data aged 40 min is refetched.
         */
        public InPlaceCacheUsage(long softTtl, long ttl, TimeUnit softTtlUnit, TimeUnit ttlUnit)
        {
            mSoftTtl = softTtl;
            mTtl = ttl;
            mTuSoft = softTtlUnit;
            mTu = ttlUnit;
        }

        @Override
        public TimeEntity softTtl()
        {
            // A new entity is made per call. The amount is counted in the paired unit, e.g. (5,
            // MINUTES).
            return new TimeEntity(mSoftTtl, mTuSoft);
        }

        @Override
        public TimeEntity ttl()
        {
            return new TimeEntity(mTtl, mTu);
        }
    }

    //-----------------------------------------------------------------------------------------

    public record TimeEntity(long timeStamp, TimeUnit timeUnit)
    {
    }
}
