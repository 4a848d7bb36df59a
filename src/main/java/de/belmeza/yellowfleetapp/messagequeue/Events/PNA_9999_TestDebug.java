/*
 * Handles message 9999 by logging it and publishing a fixed one-entry map, with a hard-coded
 * string key and value, on Trailers.FlowEvent.CHANGED. No PNA reply is sent.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.device.Trailers;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class PNA_9999_TestDebug extends IEventHandler<Void>{
    private static final String TAG = "PNA_9999_TestDebug";
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        Logger.get().d(TAG, "pna 999 did receive");
        Map<String, String> tList = new HashMap<>();
        tList.put("D0CF5E596753", "Anna Muster Traile");

        // Every subscriber to Trailers.FlowEvent.CHANGED receives this map in place of real
        // trailer data.
        Flow.instance().publish(Trailers.FlowEvent.CHANGED, tList);
        return null;
    }
}
