/*
 * Passes tour library log calls to the app logger, tagging each with "CrossTour-" plus the
 * caller's source, so source "Sync" is logged under "CrossTour-Sync".
 */
package de.belmeza.yellowfleetapp.tours.callbacks;

import de.belmeza.cross.libtours.interfaces.ILogger;
import de.belmeza.yellowfleetapp.logger.Logger;

public class TourLogger implements ILogger {
    static public final String TAG = "CrossTour";

    @Override
    public void log(String source, LogLevel level, String message) {
        switch(level) {
            case info:      Logger.get().i(TAG + "-" + source, message);
                break;
            case error:     Logger.get().e(TAG + "-" + source, message);
                break;
            // Every level other than info and error is logged at debug.
            default:        Logger.get().d(TAG + "-" + source, message);
        }
    }
}
