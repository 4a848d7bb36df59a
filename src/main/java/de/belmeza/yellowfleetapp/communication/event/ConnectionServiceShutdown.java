/*
 * Forwards a communication-service shutdown event to the service binding that is packed into Data.
 * The binding receives the reset interval, the teardown request and the originating communication
 * object, and nothing is returned to the graph.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.communication.BaseCommunication;
import de.belmeza.yellowfleetapp.communication.CommunicationService;

public class ConnectionServiceShutdown extends IEventHandler<Void> {
    
    public static final String EVENT = "yf.graph.event.comm.service.shutdown";
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object eventData) {
    
        // The cast requires that the event was started with a Data payload; any other object
        // throws ClassCastException here.
        Data data = ((Data) eventData);
        data.mBinding.onCommunicationCompleted(data.mResetInterval, data.mTeardownRequest, data.mMe);
    
        return null;
    }
    
    public static class Data {
        
        public Data(BaseCommunication.ServiceBinding binding, long resetInterval, CommunicationService.TeardownRequest teardownRequest, BaseCommunication me) {
            mBinding = binding;
            mResetInterval = resetInterval;
            // A null teardown request becomes UNSET, so onCommunicationCompleted never gets null
            // for this argument.
            mTeardownRequest = (teardownRequest == null) ? CommunicationService.TeardownRequest.UNSET : teardownRequest;
            mMe = me;
        }
        
        private final BaseCommunication.ServiceBinding  mBinding;
        private final long                              mResetInterval;
        private final CommunicationService.TeardownRequest mTeardownRequest;
        private final BaseCommunication                 mMe;
        
    }
}
