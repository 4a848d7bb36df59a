/*
 * Answers a portal request for the current order-list sort mode. onEventProcessing ignores the
 * incoming message, reads the stored mode from ConfigurationManager and sends PNA 143 back with
 * status 0 and that mode. If processing throws, onPnaError sends PNA 143 with status 1 and the
 * exception text instead, so the portal gets a reply on both paths.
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
 *      PNA 143 : Workflow-Sortierung
 * get method for workflow sort mode settings
 */

public class PNA_143_GetOrderListSortMode extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private final static String TAG = "PNA_143_GetOrderListSortMode";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Constructor

    /**
     * DO NOT REMOVE. Only default constructor is allowed.
     */
    @Keep
    public PNA_143_GetOrderListSortMode()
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

        // The mode is read anew on each request, so the reply shows whatever
        // ConfigurationManager.Order.setWorkFLowSortMode last stored; the PNA 144 handler calls
        // that setter.
        final int workflow = ConfigurationManager.Order.getWorkFlowSortMode();

        // Status 0 is used on this path and 1 on the error path; the second value is the sort mode
        // as an integer.
        PNAProcessor.number(143)
                .addValues(
                        0,
                        workflow)
                .handle();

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
        // The error is logged before the reply is built, so it is recorded even if sending the
        // reply fails.
        Logger.get().a(TAG, "onEventProcessing()", error);

        PNAProcessor.number(143)
                .addValues(
                        1,
                        error.getMessage())
                .handle();

        // Returns true on every path that gets this far, after the error reply has been handed to
        // PNAProcessor.
        return true;
    }

    // endregion
}
