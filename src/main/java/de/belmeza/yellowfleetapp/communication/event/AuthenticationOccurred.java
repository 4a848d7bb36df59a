/*
 * Handles the driver-authentication graph event by asking the event-action settings for an action
 * among driver authentication and departure control. A driver-authentication action is run and its
 * resulting event is passed on through the completer. Otherwise the departure check runs. The
 * steer-time alarm is triggered after either branch, and nothing happens when no action is found.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.configuration.ActionOnEventSetting;
import de.belmeza.yellowfleetapp.configuration.PropertyManager;
import de.belmeza.yellowfleetapp.core.states.SteerTimeAlarm;

public class AuthenticationOccurred extends IEventHandler<Void> {
    
    public static final String EVENT = "yf.graph.event.driver.authentication";
    
    @Override
    public Void onEventProcessing(Graph.Completer<?> dependenciesAvailable, String eventName, Object eventData) throws Throwable {
    
        ActionOnEventSetting setting = new ActionOnEventSetting(PropertyManager.createReader());
    
        setting.getActionAtLeast(ActionOnEventSetting.Event.DRIVER_AUTH, ActionOnEventSetting.Event.DEPARTURE_CONTROL).ifPresent(pair -> {
        
            if (pair.first == ActionOnEventSetting.Event.DRIVER_AUTH) {
                Pair<String, Object> extractEvent = EventDrivenActions.executeAction(setting, pair.second, pair.first);
                // The action's result is a pair of event name and payload, which continues the
                // current graph run.
                propagate(dependenciesAvailable, extractEvent.first, extractEvent.second);
            } else {
                // An empty Optional makes DepartureManager fetch steer times from the server
                // itself instead of using supplied data.
                DepartureManager.instance().fetchAndCheck(Optional.empty());
            }
            SteerTimeAlarm.Manager.instance().trigger();
        
        });
    
        return null;
    }
}
