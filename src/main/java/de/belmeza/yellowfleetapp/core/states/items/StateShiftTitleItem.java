/*
 * Provides the "title_shift" heading item that the shift-day items, such as the shift start time,
 * name as their title.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateShiftTitleItem extends StateTitleItem {
    public static final String ID = "title_shift";


    public StateShiftTitleItem() {
        super(ID, 0);
    }


    @Override
    protected String getDataTitle() {
        return getString(R.string.state_info_shift);
    }
}
