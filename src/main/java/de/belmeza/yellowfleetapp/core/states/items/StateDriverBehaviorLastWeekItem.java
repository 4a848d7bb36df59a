/*
 * Driver-rating item for last week. The grade comes from the last_week entry. A click opens the
 * scoring screen on the LAST_WEEK range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorLastWeekItem extends StateDriverBehaviourItem {

	public static final String ID 	= "behave_last_week";

	private static final String 	TAG	= "StateDriverBehaviorLastWeekItem";

	public StateDriverBehaviorLastWeekItem() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "last_week";
	}

	/**
	 * The pre_last_week grade is the baseline. A missing entry or grade leaves the tendency
	 * hidden.
	 */
	@Override
	protected String getDataPrevTag() {
		return "pre_last_week";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_last_week);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.LAST_WEEK;
	}

}
