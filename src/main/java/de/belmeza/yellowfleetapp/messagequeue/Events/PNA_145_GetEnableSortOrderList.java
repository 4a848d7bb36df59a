/*
 * Tells the portal whether sorting of the order list is turned on. onEventProcessing ignores the
 * message contents, turns the stored flag into 1 or 0 and replies with PNA 145, status 0 and that
 * number. When processing throws, onPnaError replies with PNA 145, status 1 and the exception
 * text.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

/**
 * Event handler for Portal -> Terminal
 *      PNA 145 : Workflow-Sortierung aktiv
 */

public class PNA_145_GetEnableSortOrderList extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private final static String TAG = "PNA_145_GetEnableSortOrderList";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Constructor

    /**
     * DO NOT REMOVE. Only default constructor is allowed.
     */
    @Keep
    public PNA_145_GetEnableSortOrderList()
    {
    }

    // endregion

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Override IEventHandler
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Override IEventHandler

    @Nullable
    @Override
    public Void onEventProcessing(@NonNull Graph.Completer<?> handler, @NonNull String parent, @Nullable Object message) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");

        // The boolean goes out as an integer: true becomes 1 and false becomes 0. This is the same
        // 0/1 form that the PNA 146 handler accepts when it sets the flag.
        int val = ConfigurationManager.Order.getEnableSortOrderList() ? 1 : 0;

        // PNA 145 send whether order list sorting is enabled
        PNAProcessor.number(145)
                .addValues(
                        0,
                        val)
                .handle();

        // Returns null because the answer leaves through PNAProcessor, not through the return
        // value.
        return null;
    }

    // endregion

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Implement `PnaErrorHandler` Interface
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Implement `PnaErrorHandler` Interface

    /** @inheritDoc */
    @Override
    public boolean onPnaError(int number, @Nullable Throwable error) throws Throwable
    {
        // The error is logged first, so it is recorded even if building or sending the reply
        // fails.
        Logger.get().a(TAG, "onEventProcessing()", error);

        // Status 1 marks the error reply, and its second value is the exception message instead of
        // a flag.
        PNAProcessor.number(145)
                .addValues(
                        1,
                        error.getMessage())
                .handle();

        // Returns true after the error reply has been handed to PNAProcessor.
        return true;
    }

    // endregion
}
