/*
 * Configures the shared base with this item's ID, log tag and the flag true.
 */
package de.belmeza.yellowfleetapp.core.states.items;

public class StateShiftDayAbsTime extends StateShiftWTorAbsTime {
    public static final String ID  = "shift_day_abs_time";
    private static final String TAG = "StateManager-Item-ShiftDayAbsTime";

    public StateShiftDayAbsTime() {
        super(ID, TAG, true);
    }
}
