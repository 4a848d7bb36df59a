/*
 * Stops the app after the box announces a soft reset.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;

/**
 * Verarbeitet den SoftReset der Box
 */

public class Png9970_SoftReset extends IEventHandler<Void> {
	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) throws Throwable {
		// Blocks the thread that delivers the event for ten seconds before AppUtils.stop is
		// called.
		Thread.sleep(10 * 1000);
		AppUtils.stop(null);
		return null;
	}
}
