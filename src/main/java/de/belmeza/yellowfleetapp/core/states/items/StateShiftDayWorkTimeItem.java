/*
 * Shows the shift day's work time using the shared two-parser logic of StateShiftWTorAbsTime, with
 * the exchanged flag set to false.
 */
package de.belmeza.yellowfleetapp.core.states.items;

public class StateShiftDayWorkTimeItem extends StateShiftWTorAbsTime {
    public static final String ID  = "shift_day_work_time";
    private static final String TAG = "StateManager-Item-ShiftDayWorkTime";


    public StateShiftDayWorkTimeItem() {
        super(ID, TAG, false);
    }
}
