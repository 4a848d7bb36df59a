/*
 * Handles portal message 844, which rebinds, lists or switches the navigation app.
 * onEventProcessing requires at least seven values. It lets Command decode the action from value 5
 * and dispatches to reBind, query or set. For set, it also takes the navigator index from value 6,
 * clamped into the range of Navigator.Type. Results are reported back as PNA 18 system-log lines,
 * and onPnaError turns any thrown failure into such a line as well. Stopping and starting the
 * navigator runs on the UI thread through ChainableFuture, while the pause between them runs
 * asynchronously.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.navigator.SelectNavigatorWithUI;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

public class PNA_844_RebindNavigator extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{

    public PNA_844_RebindNavigator() {

    }

    private static final String TAG = "Navigator";

    /**** IEventHandler ****/
    @Override
    public Void onEventProcessing(Graph.Completer<?> gc, String eventData, Object event) throws Throwable
    {
        String[] values = Helper.getValues(event);
        if(values.length < 7)
            throw new IllegalArgumentException("Incorrect length of PNA 844 message. Got " + values.length + " values / min. 7 expected");

        final Command command = Command.from(values);

        //noinspection IfCanBeSwitch
        if(command == Command.REBIND)
            reBind();
        else if (command == Command.QUERY)
            query();
        else if (command == Command.SET)
            set(NumberCommon.clamp(Integer.parseInt(values[6]), 0, Navigator.Type.values().length - 1));

        return null;
    }

    @Override
    public boolean onPnaError(int pnaVersion, Throwable throwable) throws Throwable
    {
        PNAProcessor.number(18).
                addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PNA 844 failed: " + throwable).
                handle();
        return true;
    }

    /**
     * Maps the numeric command in value 5 onto the three actions.
     */
    private enum Command
    {
        REBIND      (0),
        QUERY       (1),
        SET         (2),

        ;

        static @NonNull Command from(@NonNull String[] values) {
            // Out-of-range numbers are clamped rather than rejected, so "5" selects SET and "-1"
            // selects REBIND. Non-numeric text throws NumberFormatException.
            final int command = NumberCommon.clamp(Integer.parseInt(values[5]), 0, 2);
            for(Command p : values())
            {
                if(p.mCommand == command)
                    return p;
            }
            return REBIND;
        }
        private final int mCommand;

        Command(int command) {
            mCommand = command;
        }
    }

    /**
     * Stops the current navigator on the UI thread, then sleeps 500 ms on an async step so the UI
     * thread is not blocked. It then starts the navigator again on the UI thread and logs its
     * name. Any failure in the chain is logged under TAG and reported as a PNA 18 line.
     */
    private static void reBind() {
        ChainableFuture.runAsyncUI(() -> {
            Navigator.get().stop();
        }).
        thenAcceptAsync(Void -> {
            Thread.sleep(500);
        }).
        thenAcceptUI(Void -> {
            Navigator.get().start();

            PNAProcessor.number(18).
                    addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "Navigator \"" + Navigator.get().navigatorName() + "\" rebound.").
                    handle();
        }).
        whenCompleteAsync(Logger.onFailedResult(TAG, "rebound failed", failure ->
            PNAProcessor.number(18).
                    addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PNA 844 (rebind) failed: " + failure).
                    handle()
        ));
    }

    private static void query() throws Exception {

        // Entries are indexed by navigator type. Null entries are skipped and the rest are joined
        // as index#name separated by semicolons, so {"A", null, "B"} gives "0#A;2#B".
        final String[] result = SelectNavigatorWithUI.gatherNames();
        final StringBuilder response = new StringBuilder();
        for(int i = 0; i < result.length; i++) {
            if(result[i] != null) {
                if(response.length() > 0)
                    response.append(';');
                response.append(Navigator.Type.values()[i].ordinal()).append('#').append(result[i]);
            }
        }

        // When no name was found at all, the query ends with an exception instead of a log line.
        if(response.length() == 0)
            throw new IllegalStateException("Navigator not found.");

        PNAProcessor.number(18).
                addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "PNA 844 query: " + response).
                handle();
    }

    /**
     * Looks up the type with the given ordinal and refuses an unknown or unavailable navigator
     * before changing anything. Then, on the UI thread, it stores the ordinal in the default
     * shared preferences, starts the navigator and logs its new name.
     */
    private static void set(final int ordinal) {
        Navigator.Type navigatorType = null;
        for(Navigator.Type t : Navigator.Type.values())
        {
            if(t.ordinal() == ordinal) {
                navigatorType = t;
                break;
            }
        }
        if(navigatorType == null)
            throw new IllegalArgumentException("Navigator " + ordinal + " not defined.");
        if(!Navigator.isAvailable(navigatorType))
            throw new IllegalStateException("Navigator " + navigatorType + " not available.");

        ChainableFuture.runAsyncUI(() -> {
            PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).
                    edit().
                    putInt(Navigator.PREF_KEY_NAVIGATOR_SELECTION, ordinal).
                    apply();
            Navigator.get().start();

            PNAProcessor.number(18).
                    addValues(PNAProcessor.PNA18Type.SYS_LOG.toPna(), "Navigator changed to \"" + Navigator.get().navigatorName() + "\"").
                    handle();
        });
    }
}
