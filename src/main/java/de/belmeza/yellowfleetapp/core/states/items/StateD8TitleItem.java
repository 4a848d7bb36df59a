/*
 * Title item whose ID is the info key passed by the block-remaining-time item, and which shows the
 * state_info_d8 string.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateD8TitleItem extends StateTitleItem {

    public static final String ID = "title_d8";

	public StateD8TitleItem() {
		super(ID, 0);
	}

	@Override
	protected String getDataTitle() {
		return getString(R.string.state_info_d8);
	}
}
