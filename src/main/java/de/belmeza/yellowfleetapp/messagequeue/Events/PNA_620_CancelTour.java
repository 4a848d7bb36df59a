/*
 * Applies a 620 message that cancels a whole tour by its portal id from value 5. A false result
 * from Utils.cancelTour is answered with 658 and TOUR_ERR, and success with 657, which requires
 * GPS. Any exception is logged and null is returned.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;

public class PNA_620_CancelTour extends IEventHandler<Void>
{
	private static final String		TAG = "PNA_620_CancelTour";

	@Override
	public Void onEventProcessing(Graph.Completer<?> completer, String id, Object data) throws Throwable
	{
		Logger.get().d(TAG, "onEventProcessing()");

		try
		{
			// get tour id pna data
			final String[] values = Helper.getValues(data);
			// The expected count is 7 and only index 5 is read.
			Helper.testValueCount(TAG, 620, values, 7);

			TourFragmentManager.cleanup();

			final long tourId = Long.parseLong(values[5]);
			if (!Utils.cancelTour(tourId, null, true))
			{
				PNAProcessor.number(658)
						.addValues(PNAProcessor.TourType.TOUR.toPna(), tourId, PNAProcessor.TourTypeError.TOUR_ERR.toPna())
						.handle();
			}
			else
				PNAProcessor.number(657).addValues(PNAProcessor.TourType.TOUR.toPna(), tourId).requireGps().handle();
		}
		catch (Throwable t)
		{
			Logger.get().a(TAG, "onEventProcessing", t);
		}

		return null;
	}
}
