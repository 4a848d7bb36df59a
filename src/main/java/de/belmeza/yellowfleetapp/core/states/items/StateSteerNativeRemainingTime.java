/*
 * Shows the shift day's pure remaining steering time. It is alarmed, so a click opens the steer
 * time alarm dialog. The pure flag replaces the remaining value with the detail block's steer-only
 * remaining time.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateSteerNativeRemainingTime extends StateSteerTimeBase {
    public static final String ID  = "driver_time_native_remain";
    private static final String TAG = "StateShiftDaySteerTimeItem";


    public StateSteerNativeRemainingTime() {
        super("shiftDaySteerTime", "shiftDayRemainingTimeCombined", "shiftDayRemainingDetails",
                    true, true, ID, "title_d8", TAG, true);
    }


    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_day_steer_time_native_remain);
    }
}
