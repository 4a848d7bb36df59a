/*
 * Handles portal message 859 by switching the driver authentication mode under remote control. It
 * then echoes the received mode number back in an 859 reply that also requires GPS.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class PNA_859_ModeDriverAuth extends IEventHandler<Void> {
    private static final String TAG = "DriverAuthenticationCore-PNA_859_ModeDriverAuth";

    @Override public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        String[] lnValues = Helper.getValues(data);

        Helper.testValueCount(TAG, 859, lnValues, 7);

        // A non-numeric value throws NumberFormatException before the mode changes. The reply
        // echoes the raw number, not the mapped AuthMode.
        int     lnTemp = Integer.parseInt( lnValues[5] );
        Driver.AuthMode lmode = Driver.AuthMode.fromYF(lnTemp);

        Logger.get().d(TAG, "onEventProcessing(set to: " + lmode + ")");

        // Switch internal setting
        Driver.get().setAuthMode(lmode, Driver.Controlling.REMOTE);

        // Trigger event with new settings
        PNAProcessor.number(859).addValues(lnTemp)
                                .requireGps()
                                .handle();

        return null;
    }
}
