/*
 * Shows shiftDayStandbyTime as time progress on a gradient ring, using a shift duration derived
 * from the same result as the maximum. A missing driver or field, or any exception, yields default
 * data.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;

import org.json.JSONObject;

public class StateShiftDayStandbyTimeItem extends StateDriverItem {
    public static final String ID = "shift_day_standby_time";
    private static final String TAG = "StateManager-Item-ShiftDayStandbyTime";

    public StateShiftDayStandbyTimeItem() {
        super(ID, "title_shift", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0,
              100, StateView.ProgressType.RING, StateView.ProgressStyle.GRADIENT, StateView.Tendency.HIDE,
              R.attr.yfStateBtnInactive,
              R.attr.yfStateBtnProgressOk,
              R.attr.yfStateBtnProgressWarn,
              R.attr.yfStateBtnProgressFail,
              0, 0, 0);
    }

    @Override
    protected Data parseData(final StateRequestData data, final boolean valid, List<Driver.Storage> driver) {
        final boolean hasDriver = Driver.get().hasDriver();
        final Data    ret = defaultData();
        final JSONObject result = data.getResult();

        // Data for another driver, an empty result or a missing driver leaves the default data.
        if (hasDriver && (result != null) && (result.length() > 0) && isMe(driver, data.getDriverKey())) {
            try {
                ret.timestamp = parseTimeStamp(result);
                ret.valid     = valid;
                // shiftDayStart and shiftDayEndLatest are required even though only
                // shiftDayStandbyTime is read directly, because getShiftDuration receives the
                // whole result.
                if (!checkJsonFields(result, "shiftDayStandbyTime", "shiftDayStart", "shiftDayEndLatest")) return defaultData();

                final int timeEnd   = result.getInt("shiftDayStandbyTime");
                // The names stand as written: timeEnd holds the standby time and timeStart holds
                // the shift duration.
                final float timeStart = getShiftDuration(result);

                // The standby seconds are measured against the shift duration as the maximum, and
                // the gradient colors presumably shift with the ratio.
                ret.setProgress(timeEnd, timeStart, StateItem.CurrentAs.TIME, TAG);
            } catch (final Exception e) {
                // Logs the exception's full string form, including its type, rather than only its
                // message.
                Logger.get().e(TAG, "parseData() " + e);
                return defaultData();
            }
        }

        return ret;
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_shift_day_standby_time);
    }
}
