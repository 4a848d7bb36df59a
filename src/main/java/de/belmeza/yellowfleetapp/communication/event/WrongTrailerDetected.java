/*
 * Handles the wrong-trailer graph event by running whatever action the configuration assigns to
 * WRONG_TRAILER and passing that action's result on to the completer. When no action is configured
 * it does nothing and returns null.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.lib.common.virtual.Pair;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;

public class WrongTrailerDetected extends IEventHandler<Void> {

    public static final String EVENT = "yf.graph.event.wrong.trailer";

    @Override
    public Void onEventProcessing(final Graph.Completer<?> completer, final String providerEvent, final Object eventData) throws Throwable {
        // The settings are built from a fresh property reader on every event, so configuration
        // changes take effect with the next event.
        final ActionOnEventSetting settings = new ActionOnEventSetting(PropertyManager.createReader());
        final Pair<String, Object> result;

        if (settings.hasActionFor(ActionOnEventSetting.Event.WRONG_TRAILER)) {
            // The action is looked up only after hasActionFor has returned true, and its result
            // pair is forwarded unchanged to propagate.
            result = EventDrivenActions.executeAction(settings,
                    settings.getActionAtLeast(ActionOnEventSetting.Event.WRONG_TRAILER).get().second,
                    ActionOnEventSetting.Event.WRONG_TRAILER);
            propagate(completer, result.first, result.second);
        }
        return null;
    }

}
