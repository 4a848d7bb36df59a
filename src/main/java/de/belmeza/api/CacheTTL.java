/*
 * Holds per-client cache lifetimes and a one-time cleanup of an old cache directory. Callers pick
 * a CacheDefines mode, NORMAL or FORCED, and call get with a CacheClients value. The result is a
 * CacheUsage whose softTtl and ttl each pair an amount with a TimeUnit. FORCED keeps the same ttl
 * as NORMAL but sets the soft value to zero milliseconds. migrateCache stands apart and acts only
 * on an upgrade status.
 */
package de.belmeza.api;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.Pair;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class CacheTTL {

    public static void migrateCache(YellowFleetApp.UpgradeStatus status, int oldVersion) {
        if (status == YellowFleetApp.UpgradeStatus.UPGRADE) {
            // Only upgrades from versions up to and including 4192 clear the old directory; fresh
            // installs and later upgrades leave storage untouched.
            if (oldVersion <= 4192) {
                File oldCache = new File(StorageUtils.StoragePath.ORIGIN.fullPath(),"api_cache" );
                if (oldCache.isDirectory()) {
                    // Only plain files directly inside api_cache are deleted, so subdirectories
                    // and the directory itself stay. listFiles yields null on an I/O error, hence
                    // the null check, and failed deletes are ignored.
                    File[] files = oldCache.listFiles(File::isFile);
                    if (files != null) {
                        for (File f : files)
                            //noinspection ResultOfMethodCallIgnored
                            f.delete();
                    }
                }
            }
        }
    }

    public interface CacheUsage {
        Pair<Long, TimeUnit> softTtl();
        Pair<Long, TimeUnit> ttl();
    }

    public enum CacheDefines {
        NORMAL,
        FORCED;

        /**
         * Each entry is built as (soft amount, ttl amount, soft unit, ttl unit), with both amounts
         * before their units. For example, CAR_PROPERTY gets a soft value of 480 minutes (8 hours)
         * and a ttl of 7 days.
         */
        private final Map<CacheClients, InPlaceCacheUsage> mNormal = Map.of(
                CacheClients.CAR_PROPERTY, new InPlaceCacheUsage(480, 7, TimeUnit.MINUTES, TimeUnit.DAYS),
                CacheClients.FIRM_PROPERTY, new InPlaceCacheUsage(240, 7, TimeUnit.MINUTES, TimeUnit.DAYS),
                CacheClients.DLC, new InPlaceCacheUsage(4, 48, TimeUnit.HOURS, TimeUnit.HOURS),
                CacheClients.PERSONAL_KEYS, new InPlaceCacheUsage(4, 7, TimeUnit.HOURS, TimeUnit.DAYS),
                CacheClients.FETCH_WT_COST_CENTERS, new InPlaceCacheUsage(5, 7, TimeUnit.MINUTES, TimeUnit.DAYS),
                CacheClients.FETCH_WT_ACTIVITIES, new InPlaceCacheUsage(5, 7, TimeUnit.MINUTES, TimeUnit.DAYS)
                );

        /**
         * Same ttl values as mNormal, with the soft value set to 0 ms for every client.
         */
        private final Map<CacheClients, InPlaceCacheUsage> mForced = Map.of(
                CacheClients.CAR_PROPERTY, new InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.FIRM_PROPERTY, new InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.DLC, new InPlaceCacheUsage(0, 48, TimeUnit.MILLISECONDS, TimeUnit.HOURS),
                CacheClients.PERSONAL_KEYS, new InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.FETCH_WT_COST_CENTERS, new InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS),
                CacheClients.FETCH_WT_ACTIVITIES, new InPlaceCacheUsage(0, 7, TimeUnit.MILLISECONDS, TimeUnit.DAYS)
                );

        /**
         * Picks mNormal for NORMAL and mForced otherwise. A client missing from the chosen map
         * makes requireNonNull throw NullPointerException, so a new CacheClients constant needs an
         * entry in both maps.
         */
        public CacheUsage get(CacheClients client) {
            if (this == NORMAL)
                return Objects.requireNonNull(mNormal.get(client));
            else {
                return Objects.requireNonNull(mForced.get(client));
            }
        }
    }

    public static class InPlaceCacheUsage implements CacheUsage {
        private final long mSoftTtl;
        private final long mTtl;
        private final TimeUnit mTuSoft;
        private final TimeUnit mTu;

        public InPlaceCacheUsage(long softTtl, long ttl, TimeUnit tuSoft, TimeUnit tu) {
            mSoftTtl = softTtl;
            mTtl = ttl;
            mTuSoft = tuSoft;
            mTu = tu;
        }

        @Override
        public Pair<Long, TimeUnit> softTtl() {
            return Pair.create(mSoftTtl, mTuSoft);
        }

        @Override
        public Pair<Long, TimeUnit> ttl() {
            return Pair.create(mTtl, mTu);
        }
    }

    public enum CacheClients {
        CAR_PROPERTY,
        FIRM_PROPERTY,
        DLC,
        PERSONAL_KEYS,
        FETCH_WT_COST_CENTERS,
        FETCH_WT_ACTIVITIES,
    }
}
