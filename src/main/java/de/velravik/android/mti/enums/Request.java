package de.velravik.android.mti.enums;

/**
* Request IDs with special meaning.
* Most functions report asynchronous results via one callback.
* These callbacks contain a request id.
* This is the request id that is passed to the "get..Result" callback.
*/
public enum Request {
	/**Request ID not given. The client didn't expect a result. */
	NO_REQUEST_ID(-1),
	/**Initial request ID.*/
	ID_INIT(0);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Only -1 and 0 are special. Any other request id, such as 5, returns null here, which just
	 * means the id has no special meaning.
	 */
	public static Request getByInt(int intVal) {
		for (Request v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	Request(int intVal) {
		this.intVal = intVal;
	}
}
