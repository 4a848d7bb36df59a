/*
 * Steer-time item for the double week. It hands the base the same double-week JSON keys and the
 * same single_week_times key as the remaining-time sibling, but passes false as its fourth
 * argument.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;

public class StateDoubleWeekSteerTime extends StateSteerTimeBase {

	public static final String 	ID = "double_week_steer_time";

	private static final String TAG = "StateManager-Item-SingleWeekSteerTime";

	public StateDoubleWeekSteerTime() {
		super
		(
		 "doubleWeekSteerTime",
		 "doubleWeekRemainingTime",
		 null,
		 false,
		 false,
		 ID,
		 "single_week_times",
		 TAG,
		 false
		);
	}

	@Override
	protected String getDataInfo() {
		return getString(R.string.state_info_double_week_steer_time);
	}
}
