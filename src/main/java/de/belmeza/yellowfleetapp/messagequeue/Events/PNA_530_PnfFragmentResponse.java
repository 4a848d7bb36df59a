/*
 * Handles portal message 530 by writing only a debug log entry. The message contents are not read,
 * and no reply or state change follows.
 */
package de.belmeza.yellowfleetapp.messagequeue.Events;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Class to process the pna 530
 */
public class PNA_530_PnfFragmentResponse extends IEventHandler<Void>
{
	private static final String TAG = "YFForm-PNA530PnfFragmentResponse";

	@Override
	public Void onEventProcessing( final Graph.Completer<?> completer, final String inItem, final Object data ) throws Throwable
	{
		Logger.get().d( TAG, "onEventProcessing()" );
		return null;
	}
}
