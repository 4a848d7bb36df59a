/*
 * Turns a PNG command number into the graph event name that handlers are registered under.
 */
package de.belmeza.yellowfleetapp.communication.event;

import de.belmeza.yellowfleetapp.upload.event.Node;

public class GraphNetEvent {
	/**
	 * Numbers 361 and 363 take their name from Node; any other number is appended to the prefix,
	 * so 276 gives "yf.graph.event.net.process.png.276".
	 */
	public static String getPngEvent(int png) {
		switch (png) {
			case 361: return Node.PNG361.toGraph();
			case 363: return Node.PNG363.toGraph();
		}
		return "yf.graph.event.net.process.png." + png;
	}

    public static final String PROCESS_PNG_BASIC_PATH = "yf.graph.event.net.process.png.";
}
