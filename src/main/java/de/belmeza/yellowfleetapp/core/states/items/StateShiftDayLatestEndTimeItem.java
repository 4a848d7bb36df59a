/*
 * Shows the latest shift-day end as a 24-hour HH:mm string and drives a tacho dial from it. The
 * primary progress holds the minute, and the secondary progress holds an hour-hand position on a
 * sixty-step scale. Default data shows an empty time placeholder with the info text.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class StateShiftDayLatestEndTimeItem extends StateDriverItem {
    public static final String ID  = "shift_day_end_latest";
    private static final String TAG = "StateManager-Item-ShiftDayLatestEndTime";

    public StateShiftDayLatestEndTimeItem() {
        super(ID, "title_shift", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0,
              60, StateView.ProgressType.TACHO, StateView.ProgressStyle.USE_SECOND, StateView.Tendency.HIDE,
              R.attr.yfStateBtnInactive, R.attr.yfStateBtnProgressNormal, 0,   0,   R.attr.yfStateBtnProgressSecondary, 0, 0);
    }

    @Override
    protected Data parseData(final StateRequestData data, final boolean valid, List<Driver.Storage> driver) {
        final boolean hasDriver   = Driver.get().hasDriver();
        final Data    ret         = defaultData();
        final JSONObject result     = data.getResult();

        // The try is the body of the if, so parsing is attempted only for the current driver's
        // non-empty result.
        if (hasDriver && (result != null) && (result.length() > 0) && isMe(driver, data.getDriverKey())) try {
            ret.timestamp = parseTimeStamp(result);
            ret.valid     = valid;

            if (!checkJsonFields(result, "shiftDayEndLatest")) return defaultData();

            // The field is a date-time string that is converted to epoch milliseconds.
            final long time = DateTimeUtils.getAsTimeStamp(result.getString("shiftDayEndLatest"));

            // Calendar.getInstance uses the device's default time zone, so the minute and hour
            // shown are local.
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);

            // HH formats the hour from 0 to 23.
            ret.value       = new SimpleDateFormat("HH:mm", Locale.GERMAN).format(c.getTime());
            // The minute, from 0 to 59.
            ret.progress    = c.get(Calendar.MINUTE);
            // HOUR is the 12-hour field, from 0 to 11, giving five steps per hour plus one per
            // twelve minutes. Example: 14:36 gives HOUR 2, so 2*5 + 36/12 = 13.
            ret.progressSec = c.get(Calendar.HOUR)*5 + ret.progress/12;
        } catch (final Exception e) {
            Logger.get().e(TAG, "parseData() " + e.getMessage());
            return defaultData();
        }

        return ret;
    }

    @Override
    protected Data defaultData() {
        // An empty time placeholder stands in until a valid end time is parsed.
        return new Data(emptyTime(), getDataInfo());
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_shift_day_latest_end);
    }
}
