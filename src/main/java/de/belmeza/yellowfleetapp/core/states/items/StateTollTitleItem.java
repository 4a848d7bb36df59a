/*
 * Header tile for the toll group. Its ID equals the group key that both toll items pass to
 * StateItem, and its text comes from a string resource.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateTollTitleItem extends StateTitleItem {
    public static final String ID = "title_toll";

    public StateTollTitleItem() {
        super(ID, 0);
    }

    @Override
    protected String getDataTitle() {
        return getString(R.string.state_info_toll);
    }
}
