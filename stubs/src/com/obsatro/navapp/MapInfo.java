// Stand-in for com.obsatro.navapp.MapInfo of the TomTom NavApp client SDK (not served by any
// registry). Only what NavigatorTomTom calls.
package com.obsatro.navapp;

import org.json.JSONObject;

/** The description of the map that the NavApp uses (name, release number, ...). */
public class MapInfo {
    private final JSONObject mMapInfo;

    public MapInfo(JSONObject mapInfo) {
        mMapInfo = mapInfo;
    }

    public JSONObject getMapInfo() {
        return mMapInfo;
    }

    @Override
    public String toString() {
        return String.valueOf(mMapInfo);
    }

    /** Receives the map info; null when the NavApp gives none. */
    public interface Listener {
        void onMapInfo(MapInfo info);
    }
}
