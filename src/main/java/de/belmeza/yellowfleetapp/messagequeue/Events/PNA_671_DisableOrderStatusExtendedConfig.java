/*
 * Handles message 671 by deleting every row with relation 0 whose type is not 10, through the
 * settings provider path "/60", then replies with message 672 carrying 0. If an Exception occurs,
 * the reply carries 1 and the exception message instead; Errors are not caught here. The selection
 * text is the same one message 676 uses when its first entry is not of type 10.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.net.Uri;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

public class PNA_671_DisableOrderStatusExtendedConfig extends IEventHandler<Void>
{
    private static final String TAG = "PNA_671_DisableOrderStatusExtendedConfig";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");
        try
        {
            String[] params = Helper.getValues(data);
            Helper.testValueCount(TAG, 671, params, 6);

            YellowFleetApp.getAppContext().getContentResolver()
                    .delete(Uri.parse(SettingsProvider.CONTENT_URI + "/60")
                            , "type <> ? AND relation = 0"
                            , new String[]{String.valueOf(10)});

            PNAProcessor.number(672).addValues(0).handle();
        }
        catch(Exception e)
        {
            Logger.get().e(TAG, "onEventProcessing()", e);
            PNAProcessor.number(672).addValues(1, e.getMessage()).handle();
        }

        return null;
    }
}
