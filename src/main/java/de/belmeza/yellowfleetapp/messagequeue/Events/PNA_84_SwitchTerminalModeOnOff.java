/*
 * Handles portal message 84, which switches terminal mode on or off. Value 5 must be exactly "0"
 * or "1". It is passed to ConfigurationManager.Worktime and echoed in a PNA 84 reply with status
 * 0. onPnaError replies with status 1, the last value and the error text.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_84_SwitchTerminalModeOnOff extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private boolean mValue = false;

    private static final String TAG = "PNA_84_SwitchTerminalModeOnOff";

    @Override
    public Void onEventProcessing(Graph.Completer<?> gc, String eventData, Object event) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");
        // Reset so that the error reply for a rejected message reports 0 rather than the previous
        // message's value.
        mValue = false;

        String[] message = Helper.getValues(event);

        Helper.testValueCount(TAG, 84, message, 7);

        if(!message[5].isEmpty())
        {
            if(!message[5].equals("0") && !message[5].equals("1"))
                throw new Exception("Incorrect length of setting value id.");

            mValue = message[5].equals("1");

            ConfigurationManager.Worktime.setTerminalMode(mValue);
        }
        else
            throw new Exception("Incorrect length of setting value id.");

        // Sent only after the mode was set; rejected input reaches onPnaError instead.
        PNAProcessor.number(84).addValues(0, (mValue ? 1 : 0)).handle();

        return null;
    }

    @Override
    public boolean onPnaError(int i, Throwable throwable) throws Throwable
    {
        Logger.get().a(TAG, "onEventProcessing()", throwable);
        PNAProcessor.number(84).addValues(1, (mValue ? 1 : 0), throwable.getMessage()).handle();
        return true;
    }
}
