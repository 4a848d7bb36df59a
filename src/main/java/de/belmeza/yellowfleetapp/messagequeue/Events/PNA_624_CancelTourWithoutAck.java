/*
 * Handles message 624 by cancelling a whole tour through Utils.cancelTour, and always answers with
 * message 623. Fields 5 to 8 carry the tour id, an optional reason code, an optional reason text
 * and a paperless flag that is true only for "1". Blank reason fields become null, and a missing
 * code is reported as -3. The third reply value is 0 when cancelTour returns true, 1 when it
 * returns false and 2 when anything throws; in that last case the exception message is appended.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class PNA_624_CancelTourWithoutAck extends IEventHandler<Void>
{
    private static final String TAG = "PNA_624_CancelTourWithoutAck";

    @Override
    public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
    {
        Logger.get().d(TAG, "onEventProcessing()");
        // Read outside the try so the catch block can echo params[5]; a failure here propagates
        // with no reply.
        String[] params = Helper.getValues(data);

        try
        {
            Helper.testValueCount(TAG, 624, params, 10);

            TourFragmentManager.cleanup();

            long tourId = Long.parseLong(params[5]);
            Integer reasonCode = params[6].trim().equals("") ? null : Integer.parseInt(params[6]);
            String reason = params[7].trim().equals("") ? null : params[7].trim();
            boolean paperless = params[8].equals("1");

            boolean canceled = Utils.cancelTour(tourId, reason, paperless);

            if(!canceled)
                PNAProcessor.number(623).addValues(0, tourId, 1/* No success */, reasonCode == null ? -3 : reasonCode).handle();
            else
                PNAProcessor.number(623).addValues(0, tourId, 0, reasonCode == null ? -3 : reasonCode).handle();
        }
        catch(Throwable t)
        {
            Logger.get().a(TAG, "onEventProcessing", t);
            PNAProcessor.number(623).addValues(0, params[5], 2/*Error*/, -3, t.getMessage()).handle();
        }

        return null;
    }

}
