package de.velravik.android.mti.enums;

/**
Transportation of dangerous goods class according to dangerous goods regulations.
*/
public enum VehicleLoadTrc {
	/**Not an TRC class*/
	NONE(0),
	/**This is "gefährliche Güter"*/
	B(1),
	/**This is "gefährliche Güter" and has max mass or propulsion power > 3.5 t*/
	C(2),
	/**This is "gefährlichen Kleingütern" >50km and has max mass or propulsion power > 3.5 t*/
	D(3),
	/**This is "gefährlichen Kleingütern" >50km and has max mass or propulsion power > 3.5 t*/
	E(4);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Codes 0 to 4 equal declaration order. NONE (0) is a real constant meaning no class, while
	 * any other value, such as 5, returns null.
	 */
	public static VehicleLoadTrc getByInt(int intVal) {
		for (VehicleLoadTrc v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	VehicleLoadTrc(int intVal) {
		this.intVal = intVal;
	}
}
