/*
 * Holds one string constant, ON_FIRST_APP_START, used as a graph event key.
 */
package de.belmeza.yellowfleetapp.receiver.event;

public class GraphReceiverEvent {

    public static final String ON_FIRST_APP_START = "yf.graph.event.app.start";
}
