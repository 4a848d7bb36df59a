/*
 * Exposes a static get() that writes a debug log entry tagged with the class name and returns
 * null.
 */
package de.belmeza.yellowfleetapp.core.device;

import de.belmeza.yellowfleetapp.logger.Logger;

public class DafManager {
    private static final String TAG = "DafManager";

    public static DafManager get() {
        Logger.get().d(TAG,"get()");

        return null;
    }
}
