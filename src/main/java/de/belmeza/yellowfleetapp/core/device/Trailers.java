/*
 * Keeps the coupled trailers as a map from id to label. notify replaces the whole map when its
 * timestamp is not older than the last one it accepted, then announces the change on the Flow bus
 * as CHANGED with the current map. query can reset that timestamp before it triggers a request
 * through PNAProcessor, so the next reply is accepted even if its timestamp is older.
 */
package de.belmeza.yellowfleetapp.core.device;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of the coupled trailers' state.
 */
public class Trailers {
    public static final String TAG = "Trailers";

    private static Trailers gInstance = null;

    private final AtomicReference<Map<String, String>> mState = new AtomicReference<>(new HashMap<>());
    private volatile long mLastTimestamp = 0L;

    public static synchronized Trailers instance() {
        if (gInstance == null) {
            gInstance = new Trailers();
        }
        return gInstance;
    }

    private Trailers() {
    }

    /**
     * Returns false without touching state when timestamp is below the last accepted one, while an
     * equal timestamp is accepted again. Only entries whose state is true are kept, so an array
     * where every state is false yields an empty map.
     */
    public boolean notify(long timestamp, JSONArray list) throws JSONException {
        synchronized (mState) {
            if (timestamp < mLastTimestamp) {
                return false;
            } else {
                mLastTimestamp = timestamp;
            }
        }

        HashMap<String, String> newState = new HashMap<>();
        for (int i = 0; i < list.length(); ++i) {
            JSONObject elem = list.getJSONObject(i);
            String id = elem.getString("id");
            boolean state = elem.getBoolean("state");
            String label = elem.getString("label");

            if (state) {
                newState.put(id, label);
            }
        }

        // Because the map is replaced rather than changed in place, views handed out earlier by
        // current() keep showing the old set.
        mState.set(newState);
        if (Logger.get().isEnabled()) {
            if (newState.isEmpty()) {
                Logger.get().d(TAG, "Current state changed: no trailers coupled");
            }
            for (Map.Entry<String, String> entry: newState.entrySet()) {
                Logger.get().d(TAG, "Current state changed: ["+ entry.getKey() +" - "+ entry.getValue() +"]");
            }
        }
        Flow.instance().surePublish(FlowEvent.CHANGED, current());

        return true;
    }

    public Map<String, String> current() {
        return Collections.unmodifiableMap(mState.get());
    }

    public ChainableFuture<Long> query(boolean force) {
        // With zero stored, the next notify with any non-negative timestamp passes the check in
        // notify.
        if (force) synchronized (mState) {
            mLastTimestamp = 0L;
        }
        return PNAProcessor.number(751).handleExt();
    }

    /**
     * The events related to the {@linkplain Trailers trailer-module}.
     */
    public enum FlowEvent implements Flow.Occurrence {
        CHANGED;
        @Override
        public String event() {
            // For CHANGED this yields "Trailers.Settings.CHANGED".
            return "Trailers.Settings." + this;
        }
    }
}
