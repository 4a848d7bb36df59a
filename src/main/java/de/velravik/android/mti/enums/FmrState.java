package de.velravik.android.mti.enums;

/*
Represents the current high level interpretation of the state of routing.
*/
public enum FmrState {
	/**Routing not running, interpretation aborted.*/
	UNKNOWN(0),
	/**Route definition incomplete or unknown, interpretation suspended.*/
	PAUSED(1),
	/**Engine is calculating route and driving with it.*/
	ACTIVE_GUIDANCE(2),
	/**User has changed something with the route, but its not clear yet if informing driver is semantically worth it. */
	COLLECTING_REMAINING_EVENTS(3),
	/**Just before reaching a destination.*/
	APPROACHING(4),
	/**User has left the route.*/
	LEFT_ROUTE(5),
	/**Route finished.*/
	TERMINATED(6);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Codes 0 to 6 follow declaration order. UNKNOWN is a real constant with code 0, distinct from
	 * the null returned for values outside that range, such as 7.
	 */
	public static FmrState getByInt(int intVal) {
		for (FmrState v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	FmrState(int intVal) {
		this.intVal = intVal;
	}
}
