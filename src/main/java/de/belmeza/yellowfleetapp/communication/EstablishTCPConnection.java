/*
 * Decides on a background thread whether to switch the link to TCP/IP, and publishes each STEP it
 * reaches to Flow. A stored type other than EXTERNAL ends the work at once with CHECK. Otherwise
 * it forces a fresh read of the car's connection-state property. Only when that maps to
 * FORCED_CONNECTION does it record the display state, run ConnectionRestartTask to TCPIP and wait
 * for it. The STEP enum also maps each step to string resources for progress and finish messages.
 */
package de.belmeza.yellowfleetapp.communication;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.IOException;

public class EstablishTCPConnection {
    private static final String TAG = "CommunicationService-EstablishTCP";

    public static ChainableFuture<STEP> execute() {
        return ChainableFuture.produceAsync(() -> {
            Flow.instance().publish(FlowEvent.STEP_ESTABLISH_TCP_CONNECTION, STEP.CHECK);
            Logger.get().i(TAG, "Execute - check config");
            // Any type but EXTERNAL returns CHECK here, with no property read and no restart.
            if (ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.EXTERNAL) {
                return STEP.CHECK;
            }

            Flow.instance().publish(FlowEvent.STEP_ESTABLISH_TCP_CONNECTION, STEP.DECIDE);
            Logger.get().i(TAG, "Execute - fetch property");
            // FORCED skips the cache. The outer get() blocks this background thread, and the map
            // lookup gives null when the property is absent.
            CarProperties.Container container = CarProperties.acquire(ApiUtils.CacheDefines.FORCED, CarProperties.Property.CONNECTION_STATE).get().get(CarProperties.Property.CONNECTION_STATE);
            if (container != null) {
                Logger.get().i(TAG, "Execute - property found: " + container);
                ConfigurationManager.Connection.ExternalConnectionState exConState = ConfigurationManager.Connection.ExternalConnectionState.fromPna(container.asInt());
                if (exConState == ConfigurationManager.Connection.ExternalConnectionState.FORCED_CONNECTION) {
                    Flow.instance().publish(FlowEvent.STEP_ESTABLISH_TCP_CONNECTION, STEP.CONNECT);
                    ConfigurationManager.Connection.setDisplayConnectionState(exConState);
                    // second is false when doRestart found TCPIP already stored. The IOException
                    // then fails the returned future instead of reporting DONE. A failed restart
                    // makes get() throw as well.
                    if (!ConnectionRestartTask.processAsync(null, ConfigurationManager.Connection.Type.TCPIP).get().second) {
                        throw new IOException();
                    }

                    return STEP.DONE;
                }
            }

            // Reached both when the container is null and when the state is anything other than
            // FORCED_CONNECTION.
            Logger.get().i(TAG, "Execute - property not found");
            return STEP.DECIDE;
        });
    }

    public enum STEP {
        CHECK,
        DECIDE,
        CONNECT,
        DONE,
        ERROR_DECIDE,
        ERROR;

        /**
         * Maps progress steps to string resources. ERROR_DECIDE and ERROR have none, so they are
         * logged and give -1.
         */
        public static int getDescription(STEP s) {
            switch (s) {
                case CHECK:
                    return R.string.establish_tcp_con_step_check;
                case DECIDE:
                    return R.string.establish_tcp_con_step_decide;
                case CONNECT:
                    return R.string.establish_tcp_con_step_connect;
                case DONE:
                    return R.string.establish_tcp_con_step_done;
                default:
                    Logger.get().e(TAG, "no description for " + s);
                    return -1;
            }
        }

        /**
         * Every constant has a message here, and DECIDE and ERROR_DECIDE share one.
         */
        public static int getFinishMessage(STEP s) {
            switch (s) {
                case CHECK:
                    return R.string.establish_tcp_con_error_check;
                case DECIDE:
                case ERROR_DECIDE:
                    return R.string.establish_tcp_con_error_decide;
                case CONNECT:
                    return R.string.establish_tcp_con_error_connect;
                case DONE:
                    return R.string.establish_tcp_con_error_done;
                case ERROR:
                    return R.string.establish_tcp_con_error_error;
                default:
                    Logger.get().e(TAG, "no description for " + s);
                    return -1;
            }
        }
    }
}
