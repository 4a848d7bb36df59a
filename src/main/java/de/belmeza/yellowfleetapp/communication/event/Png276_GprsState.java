/*
 * Tracks the mobile network state reported by the box, starts data sync when the connection comes
 * up and the service call returns false, and starts the download queue once per reconnection.
 * Finally publishes the state on the Flow bus for other listeners.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.Flow;
import de.belmeza.yellowfleetapp.async.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.download.DownloadManager;

public class Png276_GprsState extends IEventHandler<Void> {
	/**
	 * Armed at start and after every disconnect, so the first connected event with queued
	 * downloads starts them.
	 */
	private boolean mCheckDownloadQueue = true;

	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) throws Throwable {
		PngEventData event = (PngEventData) argument;
		// Any value other than "0" counts as connected, so "1" or "2" both give true.
		boolean state = !event.values()[2].equals("0");

		if (!CommunicationService.setConnectStateMobileNetwork(state, YellowFleetApp.getAppContext()) && state)
			YellowFleetApp.synchronizeData();

		if (!state)
			mCheckDownloadQueue = true; // Wir haben die Verbindung verloren

		// Die Queue leeren wir nur wenn wir einen neuen Verbindungsaufbau haben!
		if (mCheckDownloadQueue && state && (DownloadManager.getQueueSize(YellowFleetApp.getAppContext()) > 0)) {
			// Example sequence: "1" with downloads queued starts them and disarms, a second "1"
			// skips, "0" rearms, the next "1" starts again. If the queue was empty at connect the
			// flag stays armed.
			DownloadManager.actionStart(YellowFleetApp.getAppContext());
			mCheckDownloadQueue = false;
		}

		Flow.instance().publish(FlowEvent.MOBILE_NETWORK_STATE, state);
		return null;
	}
}
