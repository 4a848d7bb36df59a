/*
 * Counts the week's extended steering periods against an allowance of 2, read from
 * "singleWeekExtendedSteer". It uses the shared counter display and click dialog of
 * StateSingleWeekCounterBase.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateSingleWeekExtendSteer extends StateSingleWeekCounterBase {
    public static final String ID  = "single_week_extend_steer";
    private static final String TAG = "StateManager-Item_WeekExtendSteer";

    public StateSingleWeekExtendSteer() {
        super(TAG, ID, 2, "singleWeekExtendedSteer", R.string.state_single_week_extend_steer_full);
    }


    @Override
    protected String getDataInfo() {
        return getString(R.string.state_single_week_extend_steer);
    }
}
