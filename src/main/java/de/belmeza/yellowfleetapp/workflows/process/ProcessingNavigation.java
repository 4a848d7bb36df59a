/*
 * Queues a PNA 660 navigation request for the level and id carried in a Level.Info. The message
 * uses a title from the German string resource that starts the navigation app, and it is marked as
 * needing GPS.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.workflows.model.Level;

import java.util.Locale;

public class ProcessingNavigation extends IEventHandler<Void> {

    /**
     * the ident to process navigation
     */
    public static final String PROCESS_NAVIGATION = "yf.workflows.process.state.navigation";

    private static final String TAG = "ProcessingState";

    /**
     * The data must be a Level.Info. The PNA level sent is one below Where.toPNA().
     */
    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String eventId, Object data) throws Throwable {
        // 1. get current level container
        final Level.Info information = (Level.Info) data;
        // 2. navigate
        PNAProcessor.number(660)
                .addValues(information.Where.toPNA() - 1,
                        information.ID,
                        Language.getLocaleStringResource(Locale.GERMAN, R.string.start_navigation_app, YellowFleetApp.getAppContext()),
                        0)
                .requireGps()
                .handle();
        // The handler passes no result back to the graph; its only effect is the queued message.
        return null;
    }
}
