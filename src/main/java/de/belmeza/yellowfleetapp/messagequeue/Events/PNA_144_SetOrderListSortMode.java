package de.belmeza.yellowfleetapp.messagequeue.Events;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

/**
 * Event handler for Portal -> Terminal
 *      PNA 144 : Workflow-Sortierung
 * set method for workflow sort mode settings
 */

public class PNA_144_SetOrderListSortMode extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler
{
    private final static String TAG = "PNA_144_SetOrderListSortMode";

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // #Constructor
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // region #Constructor

    /**
     * DO NOT REMOVE. Only default constructor is allowed.
     */
    @Keep
    public PNA_144_SetOrderListSortMode()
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
        // The sort mode is read from index 5, so the count check has to come first.
        Helper.testValueCount(TAG, 144, values, 7);

        // Data structure
        //  #   DESCRIPTION
        //  5 sort mode (index into the order sort settings)

        // sort mode from string to integer
        if (values[5].length() == 0) throw new Exception("Incorrect length of setting value.");
        // The empty check above only gives a clearer message. Any other non-numeric text still
        // fails here with NumberFormatException.
        final int workflow = Integer.parseInt(values[5]);

        // The mode is an index into R.array.orders_sort_settings. With 6 entries, max is 5 and
        // only 0..5 is accepted, so adding or removing entries changes what the portal may send.
        int max = YellowFleetApp.getAppContext().getResources().getStringArray(R.array.orders_sort_settings).length - 1;

        if (workflow < 0 || workflow > max) throw new Exception("Incorrect value " + values[5]);

        // Nothing is stored unless the value passed the range check.
        ConfigurationManager.Order.setWorkFLowSortMode(workflow);

        // The confirmation echoes the value that was actually stored, with a status of 0.
        PNAProcessor.number(144)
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
        Logger.get().a(TAG, "onEventProcessing()", error);

        // Error reply layout: a status of 1, then the exception message.
        PNAProcessor.number(144)
                .addValues(
                        1,
                        error.getMessage())
                .handle();

        return true;
    }

    // endregion
}
