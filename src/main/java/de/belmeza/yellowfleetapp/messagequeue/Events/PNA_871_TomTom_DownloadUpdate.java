/*
 * Handles portal message 871 by broadcasting the updater's download-update intent and replying
 * with status 0. When Device.isTomTom() is false it throws instead, and no reply is sent here.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.content.Intent;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class PNA_871_TomTom_DownloadUpdate extends IEventHandler<Void> {
    private static final String TAG = "PNA_871_TomTom_DownloadUpdate";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable {
        Logger.get().d(TAG, "onEventProcessing()");

        if (!Device.get().isTomTom())
            throw new Exception("Unknown device.");

        // Ask the TomTom updater to download the update.
        Intent updaterIntent = new Intent("com.obsatro.pnd.updater.action.DOWNLOAD_UPDATE");
        YellowFleetApp.getAppContext().sendBroadcast(updaterIntent);

        // Status 0 only means the broadcast was sent. sendBroadcast does not wait for any
        // receiver, so whether the download starts is not known here.
        PNAProcessor.number(871).addValues(0)
                                .handle();
        return null;
    }
}
