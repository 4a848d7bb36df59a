package de.velravik.android.mti.enums;

/*
Mode for stopping a follow-me drive.
*/
public enum FmrStopMode {
	/**When reaching the destination, a dialog will be shown asking about sending the gathered data to the back end (if any).*/
	ASK_USER(0),
	/**When reaching the destination, information will automatically be sent to the back end.*/
	COLLECT(1),
	/**When reaching the destination, information will automatically be discarded.*/
	DISCARD(2);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Only 0, 1 and 2 are known. Anything else returns null, not ASK_USER.
	 */
	public static FmrStopMode getByInt(int intVal) {
		for (FmrStopMode v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	FmrStopMode(int intVal) {
		this.intVal = intVal;
	}
}
