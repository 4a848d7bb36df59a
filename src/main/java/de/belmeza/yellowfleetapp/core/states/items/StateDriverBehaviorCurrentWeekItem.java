/*
 * Configures the shared driver-behaviour state item for the current week. It registers under ID,
 * reads its data under the "current_week" tag with "last_week" as the previous tag, and reports
 * the CURRENT_WEEK range together with a localized info string.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.states.ui.DriverScoringMediatorUi;

/**
 * State item: Driver Behavior of the current week
 */
public final class StateDriverBehaviorCurrentWeekItem extends StateDriverBehaviourItem {

    public static final String ID = "behave_current_week";
    private static final String TAG = "StateDriverBehaviorCurrentWeekItem";

    public StateDriverBehaviorCurrentWeekItem() {
        super(ID);
    }

    @Override
    protected String getDataTag() {
        return "current_week";
    }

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
