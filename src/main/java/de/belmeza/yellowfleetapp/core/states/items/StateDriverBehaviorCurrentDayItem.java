/*
 * Driver-rating item for the current day. The shared behaviour base reads the grade from the
 * current_day JSON entry. A click, when the firm property allows it, opens the scoring screen on
 * the CURRENT_DAY range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorCurrentDayItem extends StateDriverBehaviourItem {

	public static final String 	ID 	= "behave_current_day";
	private static final String	TAG	= "StateDriverBehaviorCurrentDayItem";

	public StateDriverBehaviorCurrentDayItem() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "current_day";
	}

	/**
	 * The last_7 grade is the baseline: a higher current grade shows up, a lower one down, an
	 * equal one no change.
	 */
	@Override
	protected String getDataPrevTag() {
		return "last_7";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_current_day);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.CURRENT_DAY;
	}
}
