package de.velravik.android.mti.enums;

/**
* Enum reporting information of certain events to the application.
*/
public enum Info {
	/**Triggered after navigation was successfully started*/
	NAVIGATION_STARTED(1000),
	/**Triggered after FMR was successfully started*/
	FMR_STARTED(1006),
	/**Triggered before the server is shut down.*/
	SERVER_IS_CLOSING(1009),
	/**The control window was minimized*/
	MAPTRIP_WAS_MINIMIZED(1014),
	/**The control window was restored from minimized state*/
	MAPTRIP_WAS_RESTORED(1015),
	/**The control window was started*/
	MAPTRIP_STARTED(1016),
	/**Triggered before a spoken advice starts*/
	BEFORE_ADVICE_STARTS(1017),
	/**Triggered after a spoken advice has finished*/
	AFTER_ADVICE_FINISHED(1018),
	/**The speech was suppressed e.g. by phone call*/
	MUTE_ON(1019),
	/**The speech was no longer suppressed*/
	MUTE_OFF(1020),
	/**Triggered when the API reaches a new destination.*/
	REACHED_DESTINATION(1001),
	/**Triggered when a route was calculated successfully.*/
	ROUTE_CALCULATED(1002),
	/**The server is ready to receive further input (after the calculation of a route, or cancellation of calculation).*/
	READY_FOR_INPUT(1003),
	/**A routing process is about to be calculated, the UI may want to inhibit destination interaction.*/
	ROUTING_STARTED(1005),
	/**The route led over an interstation*/
	REACHED_INTERSTATION(1010),
	/**Maptrip active*/
	MAPTRIP_ACTIVE(1021),
	/**Maptrip inactive*/
	MAPTRIP_INACTIVE(1022),
	/**Copy operation successful*/
	COPY_FILE(1023),
	/**Delete operation successful*/
	DELETE_FILE(1024),
	/**Map feature active*/
	MAP_ACTIVE(1030),
	/**Map feature inactive*/
	MAP_INACTIVE(1031);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Constants are not declared in code order, and no code equals its ordinal:
	 * REACHED_DESTINATION has code 1001 but ordinal 10. Look up by code only. Unused codes such as
	 * 1004, 1007 or 1008 return null.
	 */
	public static Info getByInt(int intVal) {
		for (Info v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Separate from ApiError. Info.SERVER_IS_CLOSING is 1009, while ApiError.SERVER_IS_CLOSING is
	 * -3014.
	 */
	private final int intVal;

	Info(int intVal) {
		this.intVal = intVal;
	}
}
