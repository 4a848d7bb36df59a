/*
 * Applies a portal setting that hides or shows the working-time history. The sixth value must not
 * be empty. The flag is stored through ConfigurationManager.Worktime, and an 86 reply with code 0
 * and the applied flag confirms it. On error, onPnaError replies with code 1 and the exception
 * message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_86_WorkingTimeHideHistory extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {
    private static final String TAG = "WorkingTime_" + "FMIv3PNA86";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventName, Object argument) throws Throwable {
        String[] values = Helper.getValues(argument);
        Helper.testValueCount(TAG, 86, values, 7);

        if (values[5].length() == 0)
            throw new Exception("Incorrect length of setting value id.");

        // Only exactly "1" hides the history; any other non-empty text, such as "0" or "2", shows
        // it.
        boolean settingValue = values[5].equals("1");

        ConfigurationManager.Worktime.setHideHistory(settingValue);

        Logger.get().d(TAG, "History was " + (settingValue ? "hidden" : "shown"));

        PNAProcessor.number(86)
                .addValues(0, settingValue ? 1 : 0)
                .handle();

        return null;
    }

    @Override
    public boolean onPnaError(int causeCode, Throwable e) throws Throwable {
        PNAProcessor.number(86)
                .addValues(1, e.getMessage())
                .handle();

        return true;
    }
}
