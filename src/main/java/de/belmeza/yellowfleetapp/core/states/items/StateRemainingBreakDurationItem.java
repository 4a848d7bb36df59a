/*
 * Shows remainingBreakDuration as time progress on a ring, using nextBreakDuration as the maximum
 * when it is positive and eleven hours otherwise. Unlike its sibling items, it returns early on
 * missing input and folds the field check into validity.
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

public class StateRemainingBreakDurationItem extends StateDriverItem {
    public static final String ID = "break_remaining";
    private static final String TAG = "StateRemainingBreakDurationItem";

    public StateRemainingBreakDurationItem() {
        super(ID, "title_d8", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0,
              100, StateView.ProgressType.RING, StateView.ProgressStyle.NORMAL, StateView.Tendency.HIDE,
              R.attr.yfStateBtnInactive, R.attr.yfStateBtnProgressNormal, 0, 0, 0, 0, 0);
    }

    @Override
    protected Data parseData(final StateRequestData data, final boolean valid, List<Driver.Storage> driver) {
        final boolean hasDriver = Driver.get().hasDriver();
        final Data    ret = defaultData();
        final JSONObject result = data.getResult();

        // Without a driver, with an empty result or with data for another driver, the default data
        // is returned unchanged.
        if (!hasDriver || (result == null) || (result.length() <= 0) || !isMe(driver, data.getDriverKey())) return ret;

        try {
            ret.timestamp = parseTimeStamp(result);
            // Validity requires both the caller's flag and both fields present.
            ret.valid     = valid && checkJsonFields(result, "nextBreakDuration", "remainingBreakDuration");

            // An invalid input flag therefore also yields plain defaults, not data marked invalid.
            if (!ret.valid) return defaultData();

            // Already checked as present; the optInt fallback of 0 selects the 39600-second
            // default maximum below.
            final float  next        = result.optInt("nextBreakDuration", 0);
            final int remainingTime = result.getInt("remainingBreakDuration");

            // Example: next 2700 and remaining 900 give progress 900 of 2700; next 0 gives 900 of
            // 39600.
            ret.setProgress(remainingTime, (next > 0) ? next : 11.0f*3600, StateItem.CurrentAs.TIME, TAG);
        } catch (final Exception e) {
            Logger.get().e(TAG, "parseData() " + e.getMessage());
            return defaultData();
        }

        return ret;
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_remaining_break_duration);
    }
}
