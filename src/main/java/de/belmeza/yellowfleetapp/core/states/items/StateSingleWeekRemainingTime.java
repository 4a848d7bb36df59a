/*
 * Shows the single week's remaining steering time under the "single_week_times" heading. The
 * remainState flag is true, so progress is the remaining share, the colors run inverted, and ALERT
 * fires when progress reaches 0.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateSingleWeekRemainingTime extends StateSteerTimeBase {
    public static final String ID  = "single_week_remaining_time";
    private static final String TAG = "StateManager-Item-SingleWeekRemainingTime";

    public StateSingleWeekRemainingTime() {
        super("singleWeekSteerTime", "singeWeekRemainingTimeCombined", "singleWeekRemainingDetails",
                true, false, ID, "single_week_times", TAG, false);
    }


    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_single_week_remaining_time);
    }
}
