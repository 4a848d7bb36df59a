/*
 * Handles a !159 telegram by refreshing the navigator routes asynchronously and publishing
 * Event.UPDATE on the Flow once they are retrieved; the handler itself returns at once, and
 * failures are only logged.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.navigator.module.NavigatorLauncher;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * PNA handler class to handle all necessary stuff for !159-telegram
 */
public class PNA_159_RoutesUpdate extends IEventHandler<Void> {
    
    private static final String TAG = "Navigator-PNA159";
    
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object eventData) throws Throwable {
        
        Logger.get().d(TAG, "onEventProcessing()");
        
        NavigatorLauncher.retrieveRoutes(true).thenAcceptAsync(object ->
                Flow.instance().surePublish(Event.UPDATE, null)
        ).whenCompleteAsync(Logger.onFailedResult(TAG, "Routes update failed"));
        
        return null;
    }
    
    
    public enum Event implements Flow.Occurrence {
        UPDATE;
        
        @Override
        public String event() {
            // The name is the fixed prefix joined directly to the constant name, so UPDATE yields
            // "PNA_159_RoutesUpdate.Flow.EventUPDATE" with no separator.
            return "PNA_159_RoutesUpdate.Flow.Event" + this;
        }
    }
}
