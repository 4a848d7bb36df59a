/*
 * Switches the device to the external connection when a !153 telegram carries "1" in values[5];
 * any other value is ignored. A static busy flag allows only one switch at a time. The restart
 * runs asynchronously, so onEventProcessing returns before the switch finishes.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.communication.ConnectionRestartTask;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PNA zum Umstellen auf die externe Verbindung
 */
public class PNA_153_ChangedConnection extends IEventHandler<Void> {
    
    private static final String                      TAG                      = "PNA_153_ChangedConnection";
    private static final AtomicBoolean               gChangedConnectionBusy   = new AtomicBoolean(false);
    
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object obj) throws Throwable {
        
        Logger.get().d(TAG, "onEventProcessing()");
        final String[] values = Helper.getValues(obj);
        if (values[5].equals("1")) {
            
            // A second telegram that arrives while a switch is still running fails with
            // IllegalStateException instead of starting another restart.
            if (!gChangedConnectionBusy.compareAndSet(false, true)) {
                throw new IllegalStateException("Previously Pna_ChangedConnection is waiting for completion.");
            }
            
            // The restart is chained after a one-second sleep. On completion, whether it succeeded
            // or failed, the display state is set to DISCONNECTED and the busy flag is cleared, so
            // the next telegram can switch again.
            ConnectionRestartTask.processAsync(
                    ChainableFuture.runAsync(() -> Thread.sleep(1000)),
                    ConfigurationManager.Connection.Type.EXTERNAL
            ).whenCompleteAsync((rc, ex) -> {
                ConfigurationManager.Connection.setDisplayConnectionState(ConfigurationManager.Connection.ExternalConnectionState.DISCONNECTED);
                gChangedConnectionBusy.set(false);
                if (ex != null) {
                    Logger.get().e(TAG, "processPna_ChangedConnection()", ex);
                }
            });
        }
        return null;
    }
}
