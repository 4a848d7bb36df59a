/*
 * Driver-rating item for the week before last. The grade comes from the pre_last_week entry. A
 * click opens the scoring screen on the PRE_LAST_WEEK range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorPreLastWeekItem extends StateDriverBehaviourItem {

	public static final String ID 	= "behave_pre_last_week";
	private static final String 	TAG	= "StateDriverBehaviorPreLastWeekItem";

	public StateDriverBehaviorPreLastWeekItem() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "pre_last_week";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_pre_last_week);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.PRE_LAST_WEEK;
	}

	/**
	 * Null turns off the comparison, so the tendency for this oldest weekly range always stays
	 * hidden.
	 */
	@Override
	protected String getDataPrevTag() {
		return null;
	}
}
