/*
 * Process-wide singleton that hands out the navigator's current ETA and stores when an ETA was
 * last sent. get() is synchronized, so only one instance is ever created.
 */
package de.belmeza.yellowfleetapp.navigator;

import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.logger.Logger;

public class EtaManager {

    private static final String TAG = "EtaManager";

    private static EtaManager mInstance = null;

    private long sLastEtaSend = 0;

    private EtaManager() { }

    synchronized public static EtaManager get() {
        if (mInstance == null)
            mInstance = new EtaManager();

        return mInstance;
    }


    public Eta getEta() {
        Eta eta = Navigator.get().getEta();
        // Logs only when the ETA has no creation time or was created within the last 60 seconds.
        // The ETA is returned either way, and it may be null.
        if (eta != null && (eta.CreatedOn == 0 || eta.CreatedOn >= System.currentTimeMillis() - 60000))
            Logger.get().d(TAG, "setEta() " + eta);

        return eta;
    }

    public void setLastEtaSend(long iDate) { sLastEtaSend = iDate; }

    public long getLastEtaSend() { return sLastEtaSend; }
}
