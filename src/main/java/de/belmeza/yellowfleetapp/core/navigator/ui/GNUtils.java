/*
 * Keeps two pieces of navigator state in the default shared preferences: the chosen sort order and
 * a map from identifier to last-access timestamp. The sort order is cached in a static field after
 * its first read or write, so later reads skip the preference store. The timestamp map is a lazily
 * created singleton. Its constructor parses the stored string once, get and modify update it only
 * in memory, and clean prunes it. It is written back only when destroy runs save on a background
 * task, and a later instance() reloads from the stored string.
 */
package de.belmeza.yellowfleetapp.core.navigator.ui;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class GNUtils {
    private static final String PARAM_SORT_METHOD = GNUtils.class.getName() + ".sort.method";
    private static final String PARAM_LAST_ACCESS = GNUtils.class.getName() + ".last.route.access";
    /**
     * Cache shared by SortMethod.get and set. Null means nothing has been read or written yet in
     * this process.
     */
    private static SortMethod gCachedSortValue = null;

    enum SortMethod {
        ALPHABET_AZ,
        ALPHABET_ZA,
        DATA_TIME_ASC,
        DATA_TIME_DESC;

        static SortMethod get(final Context context) {
            if (gCachedSortValue != null) {
                return gCachedSortValue;
            }

            // A missing key defaults to DATA_TIME_ASC's ordinal. A stored ordinal that matches no
            // constant, for example 7, falls through the loop to ALPHABET_AZ instead of that
            // default.
            final int index = PreferenceManager.getDefaultSharedPreferences(context).getInt(PARAM_SORT_METHOD, DATA_TIME_ASC.ordinal());
            for (SortMethod value : values()) {
                if (value.ordinal() == index) {
                    return gCachedSortValue = value;
                }
            }
            return gCachedSortValue = ALPHABET_AZ;
        }

        boolean set(final Context context) {
            // Compares only against the cache and returns false when nothing changes, so the
            // caller can skip work. If get was never called the cache is null, and the value is
            // always written.
            if (gCachedSortValue == this) {
                return false;
            }

            gCachedSortValue = this;
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putInt(PARAM_SORT_METHOD, ordinal())
                    .apply();
            return true;
        }

        boolean isOpposite() {
            // True for the two descending variants, Z to A and newest date first.
            return (this == ALPHABET_ZA) || (this == DATA_TIME_DESC);
        }

        boolean isAlphabetically() {
            return (this == ALPHABET_AZ) || (this == ALPHABET_ZA);
        }
    }

    static class LastAccess {
        private static LastAccess gInstance = null;
        /**
         * Maps identifier to epoch milliseconds. Single calls are synchronized by the wrapper, but
         * compound steps and iteration lock on this map object explicitly.
         */
        private final Map<Long, Long> mLastAccess = Collections.synchronizedMap(new HashMap<>());

        static synchronized LastAccess instance() {
            if (gInstance == null) {
                gInstance = new LastAccess();
            }
            return gInstance;
        }

        static synchronized void destroy() {
            // The singleton is cleared before saving, so callers after this point get a fresh
            // instance while the detached one is persisted asynchronously.
            final LastAccess instance = gInstance;
            gInstance = null;

            if (instance != null) {
                ChainableFuture.runAsync(instance::save);
            }
        }

        private LastAccess() {
            final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
            final String data = store.getString(PARAM_LAST_ACCESS, "");
            // Stored format is "id$time" pairs joined by "@". For example "12$500@15$900" yields
            // {12→500, 15→900}. An empty string splits to [""] and is skipped by the length check,
            // and pairs with unparsable numbers are dropped silently.
            final String[] items = data.split("@");
            for (String item : items) {
                final String[] tuple = item.split("\\$");
                if (tuple.length >= 2) {
                    try {
                        mLastAccess.put(Long.parseLong(tuple[0]), Long.parseLong(tuple[1]));
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        private void save() {
            // Iterating a synchronized map requires holding its lock, which also keeps get/clean
            // from changing entries mid-serialization.
            synchronized (mLastAccess) {
                final StringBuilder sb = new StringBuilder();
                for (Map.Entry<Long, Long> item : mLastAccess.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('@');
                    }
                    sb.append(item.getKey())
                            .append('$')
                            .append(item.getValue());
                }

                // An empty map writes nothing, so whatever string was stored before stays in the
                // preferences.
                if (sb.length() > 0) {
                    final SharedPreferences store = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
                    store.edit()
                            .putString(PARAM_LAST_ACCESS, sb.toString())
                            .apply();
                }
            }
        }

        <T> void clean(Collection<T> activeItems, Supplier<T, Long> key) throws Throwable {
            // Collects the key of every active item, then removes map entries whose identifier is
            // not among them. An empty collection removes every entry. An exception from the
            // supplier propagates before any removal.
            synchronized (mLastAccess) {
                final Set<Long> index = new HashSet<>();
                for (T item : activeItems) {
                    index.add(key.supply(item));
                }

                for (Iterator<Map.Entry<Long, Long>> it = mLastAccess.entrySet().iterator(); it.hasNext(); ) {
                    final Map.Entry<Long, Long> entry = it.next();
                    if (!index.contains(entry.getKey())) {
                        it.remove();
                    }
                }
            }
        }

        long get(long identifier) {
            synchronized (mLastAccess) {
                Long last = mLastAccess.get(identifier);
                // An unknown identifier is recorded with the current time, so the first query
                // counts as an access and later calls return that same value until modify runs.
                if (last == null) {
                    mLastAccess.put(identifier, last = System.currentTimeMillis());
                }
                return last;
            }
        }

        long modify(long identifier) {
            final long timestamp = System.currentTimeMillis();
            // Overwrites unconditionally. A single put is atomic in the synchronized map, so no
            // explicit lock is needed.
            mLastAccess.put(identifier, timestamp);
            return timestamp;
        }
    }
}
