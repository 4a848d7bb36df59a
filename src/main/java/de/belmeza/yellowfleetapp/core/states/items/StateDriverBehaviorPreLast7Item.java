/*
 * Driver-rating item for the seven days before the last seven. The grade comes from the pre_last_7
 * entry. A click opens the scoring screen on the PRE_LAST_7 range.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

public final class StateDriverBehaviorPreLast7Item extends StateDriverBehaviourItem {

	public static final String ID 	= "behave_pre_last_7";
	private static final String	TAG	= "StateDriverBehaviorPreLast7Item";

	public StateDriverBehaviorPreLast7Item() {
		super(ID);
	}

	@Override
	protected String getDataTag() {
		return "pre_last_7";
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_pre_last_7);
	}

	@Override
	public DriverScoringMediatorUi.Range getRange() {
		return DriverScoringMediatorUi.Range.PRE_LAST_7;
	}

	/**
	 * Null turns off the comparison, so this item never shows an up, down or no-change arrow.
	 */
	@Override
	protected String getDataPrevTag() {
		return null;
	}


}
