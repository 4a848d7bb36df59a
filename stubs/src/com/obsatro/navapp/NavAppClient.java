// Stand-in for com.obsatro.navapp.NavAppClient of the TomTom NavApp client SDK (not served by any
// registry). Only what NavigatorTomTom calls. No NavApp runs beside this build: the client holds the
// registered listeners, no trip ever becomes active and the map info is answered with null.
package com.obsatro.navapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** The connection to the NavApp. */
public interface NavAppClient {
    TripManager getTripManager();

    Utils getUtils();

    /** Queries that are not about trips. */
    interface Utils {
        void getMapInfo(MapInfo.Listener listener);
    }

    final class Factory {
        private Factory() {
        }

        public static NavAppClient make(final Context context, final ErrorCallback errorCallback) {
            if (context == null || errorCallback == null)
                throw new IllegalArgumentException("context and error callback are required");
            final TripManager tripManager = new TripManager();
            final Handler handler = new Handler(Looper.getMainLooper());
            final Utils utils = listener -> handler.post(() -> listener.onMapInfo(null));
            return new NavAppClient() {
                @Override
                public TripManager getTripManager() {
                    return tripManager;
                }

                @Override
                public Utils getUtils() {
                    return utils;
                }
            };
        }
    }
}
