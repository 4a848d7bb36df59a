package de.velravik.android.mti.enums;

/**
* Possible GPS msg types that are sent by customer application.
*/
public enum GpsMsgType {
	/**GPS no satellite reception.*/
	NOSAT(0),
	/**Only allowed for GPS devices which do not send an RMC message after the RMA message.
	This one RMA sentence contains all data. */
	GGARMC(1),
	/**Only allowed for GPS devices which send an RMC message after the RMA message.
	The RMA message's content is ignored.*/
	RMC(2);

	/**
	* Get intVal not in API provided string format, e.g. for depicting on UI.
	*/
	public int getIntVal() {
		return intVal;
	}

	/**
	 * Maps 0, 1 and 2 to NOSAT, GGARMC and RMC; other values return null. Codes equal ordinals
	 * only while the declaration order stays as it is.
	 */
	public static GpsMsgType getByInt(int intVal) {
		for (GpsMsgType v : values()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}

	private final int intVal;

	GpsMsgType(int intVal) {
		this.intVal = intVal;
	}
}
