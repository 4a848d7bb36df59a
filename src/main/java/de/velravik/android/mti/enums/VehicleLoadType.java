package de.velravik.android.mti.enums;

/**
Type of the vehicle load, which may modify the routing away from certain roads.
*/
public enum VehicleLoadType {
	/**Res: Harvest or products of field*/
	AGRICULTURE_LOAD(1),
	/**Res: Transport of animals*/
	LIVESTOCK_LOAD(2),
	/**Res: Hazardous building materials*/
	BUILDING_LOAD(4),
	/**Res: Residual waste or hazardous medical waste*/
	SANITARY_WASTE(8),
	/**Res: Transport of burial corpses*/
	DEAD_LOAD(16),
	/**Res: Transport of goods, if too heavy or too long*/
	COMMODITY_LOAD(32),
	/**Res: Hazardous goods with the red labels: toxic material, burdening material*/
	GENERAL_HAZARDOUS_LOAD(64),
	/**Res: Explosives*/
	EXPLOSIVE_LOAD(128),
	/**Res: Flammable liquids with label orange (flashpoint < 61°C) or blue (> 61°C < 101°C)*/
	HARMFUL_TO_WATER(256);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Each code is a distinct power of two from 1 to 256, so each occupies its own bit. Only a
	 * single flag is recognised: a combined value like 3 (1 | 2) returns null, and so does 0.
	 */
	public static VehicleLoadType getByInt(int intVal) {
		for (VehicleLoadType v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	VehicleLoadType(int intVal) {
		this.intVal = intVal;
	}
}
