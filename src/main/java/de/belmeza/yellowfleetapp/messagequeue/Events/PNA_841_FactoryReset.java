/*
 * Handles a factory reset request: it stores the "cfg_start_action_factory_reset" start action and
 * schedules a delayed app restart.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;

public class PNA_841_FactoryReset extends IEventHandler<Void> {

    private static final String TAG = "PNA_841_FactoryReset";

    @Override
    public Void onEventProcessing(final Graph.Completer<?> completer, final String event, final Object argument) throws Throwable {

        Logger.get().d(TAG, "onEventProcessing()");

        // Nothing is scheduled when setStartAction returns false; otherwise the restart follows
        // after 10000 ms, tagged with 841.
        if (ConfigurationManager.StartAction.setStartAction( "cfg_start_action_factory_reset", true))
            AppUtils.restartDelayed(10000L, 841);

        return null;
    }
}
