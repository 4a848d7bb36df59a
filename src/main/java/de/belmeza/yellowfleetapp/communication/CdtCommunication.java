/*
 * Subclass of BaseCommunication whose overrides all return a neutral value or do nothing, except
 * initialize, which always throws IllegalStateException. So no connection can be opened through
 * this class, both completion callbacks report 0, outgoing messages are prepared as null, and
 * incoming messages, queue appends and shutdown requests are ignored.
 */
package de.belmeza.yellowfleetapp.communication;

import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;

import java.util.concurrent.BlockingQueue;

@SuppressWarnings("lint:all")
public class CdtCommunication extends BaseCommunication {
    protected CdtCommunication(ServiceBinding service, ConfigurationManager.Connection.Type connection) {
        super(service, connection);
    }

    @Override
    protected long completeExceptional(ServiceBinding service, Throwable e) {
        return 0;
    }
    @Override
    protected long completeGracefully(ServiceBinding service) {
        return 0;
    }
    @Override
    protected ClosableConnection initialize(ServiceBinding communication) throws Throwable {
        throw new IllegalStateException("Not implemented in this flavor");
    }
    @Override
    protected void appendFromGlobalQueue(BlockingQueue<MessageContainer> messages, boolean forced) { }
    @Override
    protected OutData prepareMessageAsString(String message) {
        return null;
    }
    @Override
    protected void requestShutdownConnection() { }
    @Override
    protected void processIncomingMessage(String message) { }
}
