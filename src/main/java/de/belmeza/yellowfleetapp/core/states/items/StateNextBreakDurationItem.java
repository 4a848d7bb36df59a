/*
 * Shows the integer field nextBreakDuration of the driver's steering-time result as time progress
 * on a ring against a fixed eleven-hour maximum. The info text switches to a next-day variant once
 * the value stored by setProgress exceeds one hour; otherwise the text from getDataInfo applies.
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

public class StateNextBreakDurationItem extends StateDriverItem {
    public static final String ID            = "break_duration";
    private static final String TAG = "StateNextBreakDurationItem";

    public StateNextBreakDurationItem() {
        super(ID, "title_d8", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0,
              100, StateView.ProgressType.RING, StateView.ProgressStyle.NORMAL, StateView.Tendency.HIDE,
              R.attr.yfStateBtnInactive, R.attr.yfStateBtnProgressNormal, 0,   0,   0,   0, 0);
    }

    @Override
    protected Data parseData(final StateRequestData data, final boolean valid, List<Driver.Storage> driver) {
        final boolean hasDriver = Driver.get().hasDriver();
        final Data    ret = defaultData();
        final JSONObject result = data.getResult();

        // A missing driver, an empty result or data for another driver leaves the default data.
        if (hasDriver && (result != null) && (result.length() > 0) && isMe(driver, data.getDriverKey())) {
            try {
                ret.timestamp = parseTimeStamp(result);
                ret.valid     = valid;

                // Returning defaults here also drops the timestamp and validity already set on
                // ret.
                if (!checkJsonFields(result, "nextBreakDuration")) return defaultData();

                final int nextBreakDuration = result.getInt("nextBreakDuration");

                // The maximum is 11 * 3600 = 39600 seconds.
                ret.setProgress(nextBreakDuration, 11.0f*3600, StateItem.CurrentAs.TIME, TAG);

                // Example: a stored value of 5400 exceeds 3600, so the next-day text replaces the
                // default info.
                if (ret.val > 3600) ret.info = getString(R.string.state_info_next_day_break_duration);
            } catch (final Exception e) {
                // Every failure is logged, with no deduplication, before falling back to defaults.
                Logger.get().e(TAG, "parseData() " + e.getMessage());
                return defaultData();
            }
        }

        return ret;
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_next_break_duration);
    }
}
