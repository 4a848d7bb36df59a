/*
 * Driver-rating item for the previous month. The grade comes from the previous_month entry. A
 * click opens the scoring screen on the PREV_MONTH range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorLastMonthItem extends StateDriverBehaviourItem {

	public static final String ID 	= "behave_last_month";

	private static final String 	TAG	= "StateDriverBehaviorLastMonthItem";

	public StateDriverBehaviorLastMonthItem() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "previous_month";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_last_month);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.PREV_MONTH;
	}

	/**
	 * Null turns off the comparison, so the tendency of this item is always hidden.
	 */
	@Override
	protected String getDataPrevTag() {
		return null;
	}

}
