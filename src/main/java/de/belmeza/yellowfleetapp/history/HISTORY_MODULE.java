/*
 * Enumerates the history modules, each with a numeric item code, a comma-separated list of PNA
 * numbers and a display label. get maps a code back to its constant, and Utils uses getPnas to
 * build the pna_number IN clause that selects a module's rows in the PNA table.
 */
package de.belmeza.yellowfleetapp.history;

public enum HISTORY_MODULE {
	INVENTORY	    (10),
	CUSTOM_DIALOGS  (20),
	WORKTIME_V3		(30),
	WORKTIME		(40),
	FUEL			(50),
	LOGBOOK			(60),
	WORKFLOW		(70),
	EVENT			(80),
	CHAT			(90),
    DLC             (100),
	;

	/**
	 * Numeric code of the module; get reverses it, so get(FUEL.getItem()) returns FUEL.
	 */
	private final int mItem;

	HISTORY_MODULE(int item) {
		mItem = item;
	}

	public int getItem() {
		return mItem;
	}

	/**
	 * Returns the constant whose code is item, or null for any other value such as 45.
	 */
	public static HISTORY_MODULE get(int item) {
		switch (item) {
			case 10: return INVENTORY;
			case 20: return CUSTOM_DIALOGS;
			case 30: return WORKTIME_V3;
			case 40: return WORKTIME;
			case 50: return FUEL;
			case 60: return LOGBOOK;
			case 70: return WORKFLOW;
			case 80: return EVENT;
			case 90: return CHAT;
            case 100: return DLC;
			default: return null;
		}
	}

    /**
     * The returned text is placed as-is between the parentheses of an SQL IN clause, so its
     * entries are comma-separated numbers.
     */
    public String getPnas() {
        switch (this) {
            case INVENTORY:
                return "863";
            case CUSTOM_DIALOGS:
                return "";
            case WORKTIME_V3:
                return "85";
            case WORKTIME:
                return "81, 82";
            case FUEL:
                return "403";
            case LOGBOOK:
                return "73";
            case WORKFLOW:
                return "605, 660, 663, 863";
            case EVENT:
                return "221";
            case CHAT:
                return "57, 58";
            case DLC:
                return "836";
        }
        // Reached only by a constant that has no case above.
        throw new IncompatibleClassChangeError();
    }

    @Override
	public String toString() {
		switch (this) {
			case INVENTORY:      return "objekte";
			case CUSTOM_DIALOGS: return "formulare";
			case WORKTIME_V3:    return "wt v3";
			case WORKTIME:       return "wt v2";
			case FUEL:           return "fuel";
			case LOGBOOK:        return "logbook";
			case WORKFLOW:       return "workflow";
			case EVENT:          return "event";
            case DLC:            return "driverlicensecheck";
		}

		return "Unknown";
	}
}
