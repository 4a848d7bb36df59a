/*
 * Applies the driver authentication mode announced by the box to the Driver singleton under LOCAL
 * control.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.driver.Driver;

public class Png832_DriverAuthModeResponse extends IEventHandler<Void> {
	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) {
		PngEventData event = (PngEventData) argument;
		// Field 3 holds the numeric mode, converted by Driver.AuthMode.fromYF; a non-numeric field
		// throws NumberFormatException.
		int mode = Integer.parseInt(event.values()[3]);

		Driver.get().setAuthMode(Driver.AuthMode.fromYF(mode), Driver.Controlling.LOCAL);
		return null;
	}
}
