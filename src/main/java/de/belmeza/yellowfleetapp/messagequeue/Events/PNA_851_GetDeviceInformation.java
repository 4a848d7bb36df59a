/*
 * Answers portal message 851 by reading the device phone number and sending it to the portal as a
 * PNA 18 system-log line. Nothing from the incoming message is read.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

public class PNA_851_GetDeviceInformation extends IEventHandler<Void>
{

    private static final String TAG = "PNA_851_GetDeviceInformation";

    @Override
    public Void onEventProcessing(Graph.Completer<?> gc, String eventData, Object event) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");

        String sMsg = "Antwort auf PNA 0851: " + "Telefonnummer: " + DeviceUtils.getPhoneNumber(YellowFleetApp.getAppContext(), true);

        PNAProcessor.number(18).addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), sMsg).handle();

        return null;
    }
}
