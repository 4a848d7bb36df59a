/*
 * Keeps one StateRequestData per URL key in a synchronized map, creating the entry on first
 * lookup.
 */
package de.belmeza.yellowfleetapp.core.states.repo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StateRequestRepository {
    private final Map<String, StateRequestData> mData;

    public StateRequestRepository() {
        mData = Collections.synchronizedMap(new HashMap<>());
    }

    public StateRequestData getSet(final String key) {
        // Holding the map's lock across the get and the put stops two callers from creating
        // separate entries for one key.
        synchronized (mData) {
            StateRequestData data = mData.get(key);
            if (data == null) {
                mData.put(key, data = new StateRequestData(key));
            }
            return data;
        }
    }

    public void clear() {
        mData.clear();
    }

    public ArrayList<String> getKeys() {
        synchronized (mData) {
            // The keys are copied under the lock, because iterating a synchronized map's key view
            // requires holding its monitor.
            return new ArrayList<>(mData.keySet());
        }
    }
}
