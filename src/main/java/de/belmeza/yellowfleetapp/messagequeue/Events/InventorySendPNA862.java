/*
 * Handles the graph event that reports the outcome of an inventory sync back to the portal as a
 * PNA 862 message. The event data must be a Data instance, and its SetLastSynch flag decides
 * whether the last sync response time is stamped before the values are sent.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class InventorySendPNA862 extends IEventHandler<Void> {
    //region Static

    public static final String IDENT = "yf.graph.event.inventorySendPNA862";
    private static final String TAG = "InventorySendPNA862";

    //endregion

    //region Overrides

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventIdent, Object eventData) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        // The cast throws ClassCastException if the event is started with any other payload type.
        final Data data = (Data) eventData;

        if (data.SetLastSynch) {
            ConfigurationManager.Inventory.lastSyncResponse(System.currentTimeMillis());
        }

        // Values go out in the order version, code, message; the call sites in this document use
        // code 0 (empty), 1 (error) and 2 (already synced).
        PNAProcessor.number(862)
                .addValues(data.Version, data.Code, data.Message)
                .handle();

        return null;
    }

    //endregion

    //region Data

    static class Data {
        //region Declaration

        int Code;

        String Message;

        boolean SetLastSynch;

        Long Version;

        //endregion

        //region Constuctors

        Data(int code, String message, boolean setLastSynch, Long version) {
            Code = code;
            Message = message;
            SetLastSynch = setLastSynch;
            Version = version;
        }

        //endregion
    }

    //endregion
}
