/*
 * Driver-rating item for the last seven days. The behaviour base reads the grade from the last_7
 * entry. A click opens the scoring screen on the LAST_7 range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorLast7Item extends StateDriverBehaviourItem {

	public static final String ID 	= "behave_last_7";
	private static final String 	TAG	= "StateDriverBehaviorLast7Item";

	public StateDriverBehaviorLast7Item() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "last_7";
	}

	/**
	 * The pre_last_7 grade is the baseline. If that entry lacks a grade, the tendency stays
	 * hidden.
	 */
	@Override
	protected String getDataPrevTag() {
		return "pre_last_7";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_last_7);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.LAST_7;
	}

}
