/*
 * Handles portal message 872 by broadcasting the updater's install-update intent and replying with
 * status 0. When Device.isTomTom() is false it throws instead, and no reply is sent here.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.Intent;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class PNA_872_TomTom_InstallUpdate extends IEventHandler<Void> {
    private static final String TAG = "PNA_872_TomTom_InstallUpdate";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        if (!Device.get().isTomTom())
            throw new Exception("Unknown device.");

        // Ask the TomTom updater to install the update.
        Intent updaterIntent = new Intent("com.obsatro.pnd.updater.action.INSTALL_UPDATE");
        YellowFleetApp.getAppContext().sendBroadcast(updaterIntent);

        // Status 0 only means the broadcast was sent. sendBroadcast does not wait for any
        // receiver, so whether the install runs is not known here.
        PNAProcessor.number(872).addValues(0)
                                .handle();
        return null;
    }
}
