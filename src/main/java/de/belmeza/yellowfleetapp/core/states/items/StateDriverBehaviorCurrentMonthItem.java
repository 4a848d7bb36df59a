/*
 * Driver-rating item for the current month. The behaviour base reads the grade from the
 * current_month entry. A click opens the scoring screen on the CURRENT_MONTH range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorCurrentMonthItem extends StateDriverBehaviourItem {

	public static final String ID 	= "behave_current_month";
	private static final String 	TAG	= "StateDriverBehaviorCurrentMonthItem";

	public StateDriverBehaviorCurrentMonthItem() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "current_month";
	}

	/**
	 * The previous_month grade is the baseline for the tendency arrow, so equal grades show no
	 * change rather than a hidden arrow.
	 */
	@Override
	protected String getDataPrevTag() {
		return "previous_month";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_current_month);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.CURRENT_MONTH;
	}

}
