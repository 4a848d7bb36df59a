/*
 * Handles portal message 860 by passing the request on to the graph event
 * yf.graph.event.inventorySendRequest with the argument true. Failures come back through
 * onPnaError, which logs them and answers with an 860 status 1 reply.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_860_InventorySendRequest extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "PNA_860_InventorySendRequest";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        propagate(completer, "yf.graph.event.inventorySendRequest", true);

        return null;
    }

    /**
     * Replies with status 1 and the exception message, then returns true.
     */
    @Override
    public boolean onPnaError(int errorCode, Throwable t) throws Throwable {
        // Error in processing. Log with details and signal the error
        Logger.get().e(TAG, "onEventProcessing()", t);

        PNAProcessor.number(860).addValues(1, t.getMessage())
                                .handle();

        return true;
    }
}
