/*
 * Driver-rating item for the current week. The behaviour base reads the grade from the
 * current_week entry. A click opens the scoring screen on the CURRENT_WEEK range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorCurrentWeek extends StateDriverBehaviourItem {

	public static final String ID 	= "behave_current_week";

	public StateDriverBehaviorCurrentWeek() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "current_week";
	}

	/**
	 * The last_week grade is compared with the current one to choose the up, down or no-change
	 * arrow.
	 */
	@Override
	protected String getDataPrevTag() {
		return "last_week";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_current_week);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.CURRENT_WEEK;
	}
}
