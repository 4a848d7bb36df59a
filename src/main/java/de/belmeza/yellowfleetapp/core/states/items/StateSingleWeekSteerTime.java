/*
 * Shows the single week's accumulated steering time under the "single_week_times" heading. It
 * reads the same keys as the remaining-time item but with remainState false, so ALERT fires at
 * 100.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateSingleWeekSteerTime extends StateSteerTimeBase {
    public static final String ID  = "single_week_steer_time";
    private static final String TAG = "StateManager-Item-SingleWeekSteerTime";


    public StateSingleWeekSteerTime() {
        super("singleWeekSteerTime", "singeWeekRemainingTimeCombined", "singleWeekRemainingDetails",
                false, false, ID, "single_week_times", TAG, false);
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_single_week_steer_time);
    }
}
