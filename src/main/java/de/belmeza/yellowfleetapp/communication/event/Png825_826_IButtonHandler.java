/*
 * Handles iButton replies from the box: 825 announces a driver key and 826 reports the current key
 * login. Both read field 3 and update the Driver singleton with LOCAL control. 825 also propagates
 * a UI notification, while 826 may request a resend of the driver id through the Flow bus when
 * display login is used.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.driver.Driver;

import java.util.Locale;

/**
 * Verarbeitet die IButton-Antworten der Box
 */

public class Png825_826_IButtonHandler extends IEventHandler<Void> {

	/**
	 * Field 3 is the new driver key; nothing changes when it already belongs to the current driver
	 * and that driver has a non-empty name.
	 */
	private void onPng825(Graph.Completer<?> sender, PngEventData event) throws Throwable {
		String nextDriverId = event.values()[3];

		if (Driver.get().useDisplayAuth()) {
			// Setting -1 blocks the resend check in onPng826 until the request time is set again
			// elsewhere.
			YellowFleetApp.driverAuthSyncRequest = -1;
		}

		if (Driver.get().isDriver(nextDriverId) && !Driver.get().getName().isEmpty())
			return;

		// Schlüssel in Großbuchstaben, außer bei FAKE_KEY oder Display-Anmeldung
		Driver.Storage driver = new Driver.Storage(nextDriverId, "");
		// Example: key "ab12" becomes "AB12" unless the auth mode is FAKE_KEY or display login is
		// on.
		if ((Driver.get().getAuthMode() != Driver.AuthMode.FAKE_KEY) && !Driver.get().useDisplayAuth())
			driver.Key = driver.Key.toUpperCase(Locale.getDefault());

		Driver.get().setDriver(driver, Driver.Controlling.LOCAL);
		// The same Storage object set as driver is passed to the UI notification event.
		this.propagate(sender, "yf.graph.event.ui.show.driver.notification", driver);
	}

	/**
	 * Without display login the key simply becomes the driver if it differs. With display login an
	 * empty key signs the driver out and execution continues; the resend is published only when
	 * the request time is not -1, is more than 30 seconds old (request at t, now t+31 s passes)
	 * and the key is not the current driver.
	 */
	private void onPng826(PngEventData event) throws Throwable {
		String keyLogin = event.values()[3];

		if (!Driver.get().useDisplayAuth()) {
			if (!Driver.get().isDriver(keyLogin))
				Driver.get().setDriver(keyLogin, Driver.Controlling.LOCAL);
			return;
		}

		// Leerer Schlüssel: Fahrer abmelden
		if (keyLogin.isEmpty())
			Driver.get().clearDriver(Driver.Controlling.LOCAL);

		// Nur bei Display-Anmeldung
		if ((YellowFleetApp.driverAuthSyncRequest < System.currentTimeMillis() - 30 * 1000) &&
				(YellowFleetApp.driverAuthSyncRequest != -1) &&
				(YellowFleetApp.driverAuthSyncRequest < System.currentTimeMillis() - 30 * 1000 &&
				!Driver.get().isDriver(keyLogin)))
			Flow.instance().publish(FlowEvent.CDT_SEND_SET_DRIVER_ID, null);
	}

	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) throws Throwable {
		PngEventData event = (PngEventData) argument;
		// Same name parsing as the download handler; only 825 and 826 are accepted.
		int number = Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));

		switch (number) {
			case 825: onPng825(sender, event); break;
			case 826: onPng826(event); break;
			default:
				throw new IllegalArgumentException("Wrong PNG command: " + number);
		}

		return null;
	}
}
