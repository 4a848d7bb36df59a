/*
 * Shows the shift day's accumulated steering time as an elapsed value. It is not a remaining
 * value, has no alarm dialog, and reads the shift-day steer, combined-remaining and detail keys.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateShiftDaySteerTimeItem extends StateSteerTimeBase {
    public static final String ID  = "driver_time_acc";
    private static final String TAG = "StateManager-Item-ShiftDaySteerTime";

    public StateShiftDaySteerTimeItem() {
        super("shiftDaySteerTime", "shiftDayRemainingTimeCombined", "shiftDayRemainingDetails",
                false, false, ID, "title_d8", TAG, false);
    }


    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_shift_day_steer_time);
    }
}
