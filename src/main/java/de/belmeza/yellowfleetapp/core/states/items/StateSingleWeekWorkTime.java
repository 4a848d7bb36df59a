/*
 * Shows the driver's work time for the single week on a gradient ring against a fixed maximum of
 * 60 hours. Its colors run ok, warn and fail as the time grows. parseData reads
 * "singleWeekWorkTime" in seconds and raises ALERT when progress reaches 100. A missing driver, an
 * empty or foreign response, a missing field or a parsing error all yield defaultData(). The item
 * is made clickable, but this class does not override the click handling itself.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import androidx.annotation.NonNull;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StateSingleWeekWorkTime extends StateDriverItem {
    public static final String ID  = "single_week_work_time";
    private static final String TAG = "StateManager-Item-SingleWeekWorkTime";


    public StateSingleWeekWorkTime() {
        super(ID, "single_week_times", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0, 100,
                StateView.ProgressType.RING, StateView.ProgressStyle.GRADIENT, StateView.Tendency.HIDE, R.attr.yfStateBtnInactive,
                R.attr.yfStateBtnProgressOk, R.attr.yfStateBtnProgressWarn, R.attr.yfStateBtnProgressFail,
                0, 0, 0);

        setClickable(true);
    }


    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_single_week_work_time);
    }


    @Override
    protected Data parseData(@NonNull StateRequestData res, boolean isCyclic, final List<Driver.Storage> authDrivers) {
        final boolean noDriver = !Driver.get().hasDriver();
        JSONObject data = res.getResult();
        Data retVal = defaultData();
        // Returns default data without parsing when no driver is active, the response is empty, or
        // the response belongs to another authenticated driver.
        if(noDriver || (data == null || data.length() <= 0) || !isMe(authDrivers, res.getDriverKey()))
            return retVal;

        try {
            // Get timestamp from the response
            retVal.timestamp = parseTimeStamp(data);
            retVal.valid = isCyclic;

            if (!checkJsonFields(data, "singleWeekWorkTime"))
                return defaultData();

            // The limit is 48 + 12 = 60 hours, which is 216000 seconds, matching the seconds unit
            // of "singleWeekWorkTime".
            int max = (int) TimeUnit.HOURS.toSeconds(48 + 12);
            retVal.setProgress(data.getInt("singleWeekWorkTime"), max, CurrentAs.TIME, TAG);
            if (retVal.progress == 100)
                retVal.tendency = StateView.Tendency.ALERT;
        } catch (Exception ex) {
            // Only the exception message is logged, not the exception type.
            Logger.get().e(TAG, "parseData() " + ex.getMessage());
            retVal = defaultData();
        }

        return retVal;
    }
}
