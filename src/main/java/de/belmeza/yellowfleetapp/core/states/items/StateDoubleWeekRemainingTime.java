/*
 * Remaining-time item for the double week. It hands the double-week steer and remaining-time JSON
 * keys to the shared steer-time base. It differs from the steer-time sibling only in its fourth
 * argument, which is true here.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateDoubleWeekRemainingTime extends StateSteerTimeBase {

	public static final String 	ID = "double_week_remaining_time";

	private static final String TAG = "StateManager-Item-SingleWeekRemainingTime";

	public StateDoubleWeekRemainingTime() {
		super
		(
		 "doubleWeekSteerTime",
		 "doubleWeekRemainingTime",
		 null,
		 true,
		 false,
		 ID,
		 "single_week_times",
		 TAG,
		 false
		);
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_double_week_remaining_time);
	}
}
