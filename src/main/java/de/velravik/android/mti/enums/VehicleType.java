package de.velravik.android.mti.enums;

/**Vehicle type codes.*/
public enum VehicleType {
	/**The Profile refers to a car.*/
	CAR(0),
	/**The Profile refers to a truck.*/
	TRUCK(1),
	/**The Profile refers to a bus.*/
	BUS(2),
	/**The Profile refers to a cab.*/
	TAXI(3),
	/**The Profile refers to a pedestrian.*/
	PEDESTRIAN(4),
	/**The Profile refers to a bike.*/
	BIKE(5),
	/**The Profile refers to a motorbike.*/
	MOTORBIKE(6),
	/**The Profile refers to a coach.*/
	COACH(9);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * COACH has code 9 but ordinal 7, and codes 7 and 8 return null. Convert by code, never by
	 * ordinal.
	 */
	public static VehicleType getByInt(int intVal) {
		for (VehicleType v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	VehicleType(int intVal) {
		this.intVal = intVal;
	}
}
