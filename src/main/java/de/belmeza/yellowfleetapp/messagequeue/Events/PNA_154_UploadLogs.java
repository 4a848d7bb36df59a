/*
 * Handles a !154 telegram by passing all of its values to AppContentFiles.silence, which starts
 * collecting the device's log files; no reply telegram is sent here and the handler returns right
 * away.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.upload.dev.AppContentFiles;

/**
 * Stößt das aktive Einsammeln aller Log-Dateien des Gerätes an.
 */
public class PNA_154_UploadLogs extends IEventHandler<Void> {
    
    private static final String TAG = "PNA_154_UploadLogs";
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object obj) throws Throwable {
        
        Logger.get().d(TAG, "onEventProcessing()");
        
        final String[] values = Helper.getValues(obj);
        AppContentFiles.instance().silence(values);
        
        return null;
    }
    
}
