/*
 * Reads the unread order count and the message count into a ShowPendingOccurrences.Data and
 * propagates it as that handler's event through the completer.
 */
package de.belmeza.yellowfleetapp.ui.event;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.chat.MessageObserver;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;

public class QueryPendingOccurrences extends IEventHandler<Void> {
    public QueryPendingOccurrences() {
    }

    @Override
    public Void onEventProcessing(final Graph.Completer<?> aCompleter, final String aEventName, final Object aData) throws Throwable {
        ShowPendingOccurrences.Data lData = new ShowPendingOccurrences.Data();

        lData.mOrderUnreadCounter = OrderObserver.getCount(OrderObserver.CountType.UNREAD);
        lData.mMessageCounter     = MessageObserver.getCount();

        // When both counts are zero, nothing is propagated and no notification follows.
        if (lData.isValid()) 
            propagate(aCompleter, ShowPendingOccurrences.EVENT, lData);

        return null;
    }
}
