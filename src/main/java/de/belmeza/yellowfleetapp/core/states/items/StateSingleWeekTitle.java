/*
 * Provides the "single_week_times" heading item that the single-week counter and time items name
 * as their title.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateSingleWeekTitle extends StateTitleItem {
    public static final String ID = "single_week_times";


    public StateSingleWeekTitle() {
        super(ID, 0);
    }


    @Override
    protected String getDataTitle() {
        return getString(R.string.state_info_single_week_times_title);
    }
}
