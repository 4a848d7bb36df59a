/*
 * Switches logging on or off from a box command. Field 2 equal to "1" attaches a LogCat appender
 * tagged "YFA" and a file appender and sets every log level to 2; any other value removes all
 * appenders.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.yellowfleetapp.logger.FileAppender;
import de.belmeza.yellowfleetapp.logger.LogCatAppender;
import de.belmeza.yellowfleetapp.logger.Logger;

public class Png272_DebugEnableDisable extends IEventHandler<Void> {
	@Override
	public Void onEventProcessing(Graph.Completer<?> sender, String name, Object argument) {
		PngEventData event = (PngEventData) argument;

		if (event.values()[2].equals("1")) {
			Logger.get().addAppender(new LogCatAppender("YFA"));
			Logger.get().addAppender(new FileAppender());
			Logger.get().setLogLevelAll(2);

			// The confirmation is written only if the logger reports itself enabled after the
			// appenders were attached.
			if (Logger.get().isEnabled())
				Logger.get().i(TAG, "processPng_DebugEnableDisable() Logger activated.");
			return null;
		}

		// Every value except the exact string "1" lands here, including "0", "2" or an empty
		// field.
		Logger.get().removeAllAppender();
		if (Logger.get().isEnabled())
			Logger.get().i(TAG, "processPng_DebugEnableDisable() Logging deactivated");
		return null;
	}

	private static final String TAG = "CdtCommunication";
}
