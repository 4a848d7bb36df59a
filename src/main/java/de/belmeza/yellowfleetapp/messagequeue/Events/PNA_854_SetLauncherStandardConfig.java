/*
 * Handles portal message 854, which sets or clears the launcher as the standard home app. Value 5
 * is the action, and only 0 and 1 are accepted. Any other number throws, which onPnaError answers
 * with PNA 854 status 1 and the error text. setLauncherStandardConfig answers every accepted
 * action with exactly one PNA 854 status code.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

public class PNA_854_SetLauncherStandardConfig extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private static final String TAG = "PNA_854_SetLauncherStandardConfig";

    @Override
    public Void onEventProcessing(Graph.Completer<?> gc, String eventData, Object event) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");
        String[] message = Helper.getValues(event);

        Helper.testValueCount(TAG, 854, message, 7);

        setLauncherStandardConfig(Integer.parseInt(message[5]));

        return null;
    }

    @Override
    public boolean onPnaError(int i, Throwable throwable) throws Throwable
    {
        Logger.get().a(TAG, "processPna_SetYFLauncherAsStandardApp()", throwable);

        PNAProcessor.number(854).addValues(1, throwable.getMessage()).handle();

        return true;
    }

    /**
     * The checks run in order. A missing launcher (version code -1) wins over everything else. For
     * action 1, an already active launcher is only reported. Otherwise the configuration is
     * applied. Action 0 skips the active check, so action 0 with an active launcher still reaches
     * ConfigurationManager.
     */
    private static void setLauncherStandardConfig(int action) throws Exception
    {
        if(action == 0 || action == 1)
        {
            if(DeviceUtils.getLauncherVersionCode(YellowFleetApp.getAppContext()) == -1)
            {
                // *Statuscode 4 = Für die Launcher-Applikation wurde keine Version gefunden
                PNAProcessor.number(854).addValues(4).handle();
            }
            else if(action == 1 && DeviceUtils.isLauncherActive(YellowFleetApp.getAppContext()))
            {
                // *Statuscode 3 = Der Launcher wurde bereits als Standardanwendung konfiguriert.
                PNAProcessor.number(854).addValues(3).handle();
            }
            else
            {
                ConfigurationManager.App.setLauncherStandardConfig(action);
                // *Statuscode 0 = Das Setzen des Launchers als Standardanwendung wurde erfolgreich ausgeführt.
                PNAProcessor.number(854).addValues(0).handle();

                // Only enabling the launcher raises the extra notification.
                if(action == 1)
                    EventNotifications.setLauncherStandardConfig();
            }
        }
        else
            throw new Exception("Unknown action (" + action + ").");
    }
}
