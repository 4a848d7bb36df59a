/*
 * One handler serves three message numbers, read from values[4], and each becomes a Navigator
 * profiling action. 800 queries the profiles, 801 requests the current profile, and 802 sets the
 * current profile to the name in values[5]. On failure, onPnaError replies under the failing event
 * number with status 1 and the exception message.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import android.os.Bundle;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

@SuppressWarnings({"unused"})
public class PNA_800_801_802_Ptv extends IEventHandler<Void> implements PortalMsgIn.PnaErrorHandler {

    private static final String TAG = "PNA_800_801_802_PTV";

    @Override
    public Void onEventProcessing(final Graph.Completer<?> completer, final String event, final Object argument) throws Throwable {

        final String[] values = Helper.getValues(argument);

        // Any other number matches no case, so nothing is done and no reply is sent.
        switch (Integer.parseInt(values[4])) {
            case 800:
                Navigator.get().sendAction(Navigator.Profiling.QUERY_PROFILES, null);
                break;

            case 801:
                Navigator.get().sendAction(Navigator.Profiling.GET_CURRENT_PROFILE, null);
                break;

            case 802:
                // Only 802 carries an argument, so only this case checks for 7 values before
                // reading values[5].
                Helper.testValueCount(TAG, 802, values, 7);

                Bundle args = new Bundle();
                args.putString("Profile", values[5]);
                Navigator.get().sendAction(Navigator.Profiling.SET_CURRENT_PROFILE, args);
                break;
        }
        return null;
    }

    @Override
    public boolean onPnaError(int event, Throwable throwable) throws Throwable {

        Logger.get().a(TAG, "onEventProcessing()", throwable);

        // Uses the event passed in, so the error reply goes out as 800, 801 or 802 to match the
        // request.
        PNAProcessor.number(event)
                .addValues(1, throwable.getMessage() )
                .handle();

        return true;
    }
}
