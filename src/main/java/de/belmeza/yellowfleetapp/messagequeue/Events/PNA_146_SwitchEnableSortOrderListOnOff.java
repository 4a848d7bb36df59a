/*
 * Turns order-list sorting on or off at the portal's request and confirms the new value. The
 * message is split by Helper and its field count is checked. Field 5 must be exactly "0" or "1";
 * anything else throws, and onPnaError then replies with PNA 146, status 1 and the error text. A
 * valid value is stored through ConfigurationManager and echoed back in PNA 146 with status 0.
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
 *      PNA 146 : switch sorting of the order list on / off
 */

public class PNA_146_SwitchEnableSortOrderListOnOff extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private final static String TAG = "PNA_146_SwitchEnableSortOrderListOnOff";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Constructor

    /**
     * DO NOT REMOVE. Only default constructor is allowed.
     */
    @Keep
    public PNA_146_SwitchEnableSortOrderListOnOff()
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

        // PNA from Portal -> Terminal
        String[] values = Helper.getValues(message);
        // The field count is checked against 7 before field 5 is read, so a short message fails
        // here and not with an index error.
        Helper.testValueCount(TAG, 146, values, 7);

        // Data structure
        //  #   DESCRIPTION
        //  5 0 oder 1

        if (values[5].length() == 0) throw new Exception("Incorrect length of setting value.");
        // Only the exact strings "0" and "1" pass, so values such as " 1", "01" or "true" are
        // rejected.
        if (!values[5].equals("0") && !values[5].equals("1")) throw new Exception("Incorrect value " + values[5]);

        // The check above guarantees a valid value here: "1" maps to 1 and "0" maps to 0.
        int value = values[5].equals("1") ? 1 : 0;

        // The setting is stored as a boolean, so 1 turns sorting on and 0 turns it off.
        ConfigurationManager.Order.setEnableSortOrderList(value > 0);

        // PNA 146 confirm new setting
        PNAProcessor.number(146)
                .addValues(
                        0,
                        value)
                .handle();

        // Returns null because the confirmation was already sent through PNAProcessor.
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
        Logger.get().a(TAG, "onEventProcessing()", error);

        // Replies with status 1 and the exception message, e.g. "Incorrect value 2" when field 5
        // was "2".
        PNAProcessor.number(146)
                .addValues(
                        1,
                        error.getMessage())
                .handle();

        return true;
    }

    // endregion
}
