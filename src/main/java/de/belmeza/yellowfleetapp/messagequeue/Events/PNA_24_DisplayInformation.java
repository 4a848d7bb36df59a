/*
 * Stores the display and box labels from a !24 telegram in the default shared preferences,
 * together with a response value from values[5] and a request value reset to 0. Label lengths are
 * checked first, then the cached VirtualCar data is dropped so it is fetched again. Success is
 * reported as !24 with status 0, and any exception as !24 with status 1 and its message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.apicache.ApiCore;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.VirtualCar;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

/**
 * Setzt die Label für die Displayanzeige und die Box.
 */
public class PNA_24_DisplayInformation extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    
    private static final String TAG = "PNA_24_DisplayInformation";
    
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object obj) throws Throwable {
        
        Logger.get().d(TAG, "onEventProcessing()");
        
        final String[] values = Helper.getValues(obj);
        
        Helper.testValueCount(TAG, 24, values, 9);
        
        // Both labels must be at most 20 characters before trimming. This check runs before
        // anything is stored, so a rejected telegram changes nothing.
        if (values[6].length() > 20) {
            throw new Exception("Incorrect length of display label.");
        } else if (values[7].length() > 20) {
            throw new Exception("Incorrect length of box label.");
        }
        
        // Caching für die VirtualCar-Information löschen, damit ein Update der Daten erzwungen wird.
        try {
            // A failure to clear the cache is ignored so that it cannot block storing the new
            // labels.
            ApiCore.removeApiCacheFor(YellowFleetApp.getAppContext(),
                    VirtualCar.makeGetRequest().get(),
                    DeviceIdentification.get().getImei()
                    );
        } catch (Throwable ignore) {}
        
        // Neue Labels speichern
        
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                YellowFleetApp.getAppContext()).edit();
        
        editor.putString("pref_device_display", values[6].trim());
        editor.putString("pref_device_box", values[7].trim());
        editor.putLong("pref_device_request", 0);
        // values[5] is multiplied by 1000 before storing, so "30" becomes 30000. A non-numeric
        // value throws here before apply, leaving the preferences unchanged.
        editor.putLong("pref_device_response", Long.parseLong(values[5]) * 1000);
        editor.apply();
        
        // Erfolgreich zurückmelden.
        
        PNAProcessor.number(24).addValues(0).handle();
        
        return null;
    }
    
    @Override
    public boolean onPnaError(int pna, Throwable e) {
        Logger.get().a(TAG, "processPna_DisplayInformation()", e);
        PNAProcessor.number(24).addValues(1, e.getMessage()).handle();
        return true;
    }
}
