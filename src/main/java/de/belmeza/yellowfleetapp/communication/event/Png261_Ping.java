/*
 * Reacts to each ping reply from the box by reporting the keep-alive to the connection. On the
 * first reply seen by this handler it marks the connection as connected, queues a German
 * "connected" info message via PNA 18, synchronizes data and starts upload processing.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.RunOnce;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.upload.UploadManager;

import java.util.Locale;

public class Png261_Ping extends IEventHandler<Void> {
	private static final String TAG = "Png261_Ping";

	/**
	 * Per-instance guard that decides whether the connect block below runs; its state lives as
	 * long as this handler object.
	 */
	private final RunOnce mCallOnce = new RunOnce();

	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) throws Throwable {
		PngEventData event = (PngEventData) argument;
		// Runs on every reply, before the one-time block, so keep-alive tracking continues after
		// the connect steps are done.
		event.communication().onKeepAliveResponse();
		// Connect state is set before the info message and before sync and upload, so those steps
		// run against a connected link; the debug line is logged only when run reports that the
		// block ran.
		if (mCallOnce.run(() -> {
			event.communication().setConnectState(true);
			PNAProcessor.number(18).addValues(
						PNAProcessor.PNA18Type.INFO.toPna(),
						Language.getLocaleStringResource(Locale.GERMAN, R.string.display_connected_to_device, YellowFleetApp.getAppContext())).handle();

			YellowFleetApp.synchronizeData();
			UploadManager.instance().process();
		})) {
			Logger.get().d(TAG, "First pong from the A-Box.");
		}
		return null;
	}
}
