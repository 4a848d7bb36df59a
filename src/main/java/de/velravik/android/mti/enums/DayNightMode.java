package de.velravik.android.mti.enums;

/*
Instructs the MapViewer to use day or night design.
*/
public enum DayNightMode {
	/**the color code returned for day map design*/
	DAY_MODE(0),
	/**the color code returned for night map design*/
	NIGHT_MODE(1),
	/**changes map design to day or night, depending on the current time between sunset and sunrise*/
	AUTOMATIC_DAY_NIGHT_MODE(2);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Codes 0 to 2 match declaration order. Any other value, such as 3, returns null rather than a
	 * default mode.
	 */
	public static DayNightMode getByInt(int intVal) {
		for (DayNightMode v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	DayNightMode(int intVal) {
		this.intVal = intVal;
	}
}
