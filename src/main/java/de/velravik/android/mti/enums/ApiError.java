package de.velravik.android.mti.enums;

/**
* Error Codes are allocated in different ranges:
* non-negative values for status codes sharing common idea across functions
* -3000 .. -3999 for function specific errors.
*/
public enum ApiError {
	/**The requested operation finished successfully. If this error code is returned for a call to GetXxx, then the operation has been successfully queued for later execution. Listen to Xxx Result to get the actual return values*/
	OK(0),
	/**The requested operation finished successfully, but the reply will be sent later when the UI has finished.*/
	WAITING_FOR_UI(100),
	/**An internal error in the server occurred.*/
	SERVER_INTERNAL(-3000),
	/**Invalid parameters were passed to the API function.*/
	WRONG_PARAM(-3001),
	/**API function was called before the server was initialized.*/
	NOT_INITIALIZED(-3002),
	/**The operation has timed out and was dropped after it was not executed within the specified time limit.*/
	TIMEOUT(-3003),
	/**The license for the requested functionality does not exist.*/
	NO_LICENCE(-3005),
	/**A message could not be sent to a component, e.g. because the component has stopped running.*/
	MESSAGE_NOT_SEND(-3006),
	/**The client could not connect to the server.*/
	COULD_NOT_FIND_SERVER(-3007),
	/**The client could not send the message to the server.*/
	COULD_NOT_POST_TO_SERVER(-3008),
	/**The server does not offer the requested Command. Check your version of the server and of this API wrapper.*/
	UNKNOWN_COMMAND(-3009),
	/**The server rejected the handling of this command - check the parameters*/
	COMMAND_REJECTED(-3010),
	/**The message received from the server is not supported. Check your version of the server and of this API wrapper.*/
	UNKNOWN_RESPONSE(-3011),
	/**The server's message queue size was exceeded (typically while downloading an object).*/
	QUEUE_LIMIT_EXCEEDED(-3012),
	/**Request function has been called with a non-existing request ID, or with a request ID whose value was never returned by an API function*/
	UNKNOWN_ID(-3013),
	/**The client is requested to disconnect, because the server is shutting down.*/
	SERVER_IS_CLOSING(-3014),
	/**A TCP/IP error occured - e.g. the connection has been lost already.*/
	NETWORK(-3015),
	/**Component was requested to paint and, by prolonged activity, has used an excessive amount of time for painting.*/
	SOMETHING_WANTS_TO_BE_PAINTED(-3016),
	/**Error while doing transformation between two impartial coordinate systems.*/
	TRANSFORMATION(-3100),
	/**The index out of range has occured while accessing desired element.*/
	INVALID_INDEX(-3101),
	/**Geocoding failed.*/
	GEOCODING(-3102),
	/**No house number was found.*/
	NO_HOUSENUMBER_FOUND(-3103),
	/**The corresponding operation can't be done in current GPS mode, e.g. a POI can't be added during simulation.*/
	WRONG_GPS_MODE(-3201),
	/**No route to destination found.*/
	NO_ROUTE(-3202),
	/**Mapmatching failed.*/
	MAPMATCHING(-3203),
	/**The processed file does not exist.*/
	FILE_DOES_NOT_EXIST(-3300),
	/**The given layer already exists, i.e. the addLayer call would overwrite the existing layer.*/
	LAYER_ALREADY_EXISTS(-3301),
	/**The given layer does not exist*/
	LAYER_DOES_NOT_EXIST(-3302),
	/**The given item does not exist*/
	ITEM_DOES_NOT_EXIST(-3303),
	/**Navigation cannot be started because there is no valid destination.*/
	NO_DESTINATION(-3400),
	/**Can't do geocoding of destination, because geocoding failed or no unique result was found.*/
	ADDRESS_NON_UNIQUE(-3401),
	/**Value(s) from address not valid*/
	INVALID_ADDRESS(-3402),
	/**The program is currently navigating and cannot calculate a new route.*/
	NAVIGATION_RUNNING(-3403),
	/**Could not calculate route, however, it is possible that there are suggestions in regard to routing in the GUI, and that the route will be calculated after a confirmation.*/
	ROUTING(-3404),
	/**Route calculation was called but destination list was empty.*/
	INVALID_OPERATION(-3405),
	/**Routing panicked because of memory allocation problems*/
	ROUTING_MEMORY_ALLOCATION(-3406),
	/**Routing territories are not connected*/
	ROUTING_TERR_NOT_CONNECTED(-3407),
	/**The truck profile must be activated before route calculation, however, that either the truck profile does not exist, or it is not complete ("not set").*/
	NO_TRUCK_PROFILE_SET(-3500),
	/**ListType item does not exist in data source.*/
	VEHICLE_TYPE_NOT_IN_DATASET(-3501),
	/**Failed to create an UI window.*/
	CREATE_WINDOW(-3600),
	/**Failed to registered window class.*/
	REGISTER_WNDCLASS(-3601),
	/**A file could not be saved, e.g. because of insufficient write access.*/
	CANNOT_WRITE_FILE(-3700),
	/**Still receiving chunks of a gps path.*/
	STILL_RECEIVING_GPS_PATH(-3701),
	/**The operation has been cancelled.*/
	OPERATION_CANCELED(-3702),
	/**An intended operation has not started yet.*/
	NOT_STARTED(-3703),
	/**An intended operation cannot be processed due to lacking follow-me drive*/
	NO_FOLLOW_ME_RUNNING(-3705),
	/**Generic error Mapviewer.*/
	MAPVIEWER(-3800),
	/**No tts is available.*/
	NO_TTS(-3900),
	/**Sound player encountered an error when playing a sound file.*/
	SOUND_PLAYER(-3901);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		// Returns the declared code, not the ordinal. WRONG_PARAM gives -3001 although its ordinal
		// is 3.
		return intVal;
	}

	/**
	 * Maps a numeric code back to its constant by value. Codes not declared here return null:
	 * -3004 lies between TIMEOUT (-3003) and NO_LICENCE (-3005) and gives null, as does -3704.
	 */
	public static ApiError getByInt(int intVal) {
		// Linear scan over up to 49 constants. values() returns a fresh copy of the array on each
		// call, so every lookup allocates.
		for (ApiError v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		// An unknown code yields null, not an exception. A switch on the result must test for null
		// first, or it throws NullPointerException.
		return null;
	}

	/**
	 * By the ranges in the type comment, a negative code marks a failure. OK (0) and
	 * WAITING_FOR_UI (100) are the only non-negative codes, and WAITING_FOR_UI still counts as
	 * success.
	 */
	private final int intVal;

	ApiError(int intVal) {
		this.intVal = intVal;
	}
}
