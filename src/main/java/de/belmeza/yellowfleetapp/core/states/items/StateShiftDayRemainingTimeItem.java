/*
 * All parsing comes from StateSteerTimeBase, which receives the shift-day JSON field names and
 * flags. This class supplies the ID, the title key, the log tag and the info text.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateShiftDayRemainingTimeItem extends StateSteerTimeBase {
    public static final String ID  = "driver_time_left";
    private static final String TAG = "StateManager-Item-ShiftDayRemainingTime";

    public StateShiftDayRemainingTimeItem() {
        super("shiftDaySteerTime", "shiftDayRemainingTimeCombined", "shiftDayRemainingDetails", true, false,
              StateShiftDayRemainingTimeItem.ID, "title_d8", TAG, true);
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_shift_day_remaining_time);
    }
}
