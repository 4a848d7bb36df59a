/*
 * Counts the week's shortened idle periods against an allowance of 3, read from
 * "singleWeekShortIdles". It uses the shared counter logic and a full-text dialog description.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateSingleWeekCutIdles extends StateSingleWeekCounterBase {
    public static final String ID  = "single_week_cut_idles";
    private static final String TAG = "StateManager-Item_WeekCutIdles";

    public StateSingleWeekCutIdles() {
        super(TAG, ID, 3, "singleWeekShortIdles", R.string.state_single_week_cut_idles_full);
    }


    @Override
    protected String getDataInfo() {
        return getString(R.string.state_single_week_cut_idles);
    }
}
