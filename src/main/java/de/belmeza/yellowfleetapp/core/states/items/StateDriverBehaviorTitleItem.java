/*
 * Title item whose ID, title_rating, is the info key passed by every rating and league item. It
 * shows the state_info_rating string.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public final class StateDriverBehaviorTitleItem extends StateTitleItem {
    public static final String ID = "title_rating";

    public StateDriverBehaviorTitleItem() {
        super(ID, 0);
    }

    @Override
    protected String getDataTitle() {
        return getString(R.string.state_info_rating);
    }
}
