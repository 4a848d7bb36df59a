/*
 * Shows the clock time at which the driver's current shift day started. The time is shown both as
 * "HH:mm" text and as a tacho dial. parseData turns the response's "shiftDayStart" value into a
 * Calendar in the device's default time zone. The minute becomes the primary progress and the
 * 12-hour hour position becomes the secondary progress. Any missing, foreign or unparsable
 * response falls back to defaultData(), which shows an empty time.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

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

public class StateShiftDayStartTimeItem extends StateDriverItem {
    public static final String ID  = "shift_day_start";
    private static final String TAG = "StateManager-Item-ShiftDayStartTime";


    public StateShiftDayStartTimeItem() {
        super(ID, "title_shift", Type.DRIVER, FleetCommands.Cmd.STEER_TIMES, 0, 60,
                StateView.ProgressType.TACHO, StateView.ProgressStyle.USE_SECOND,
                StateView.Tendency.HIDE, R.attr.yfStateBtnInactive, R.attr.yfStateBtnProgressNormal, 0,
                0, R.attr.yfStateBtnProgressSecondary, 0, 0);
    }


    @Override
    protected Data parseData(@NonNull StateRequestData res, boolean isCyclic, final List<Driver.Storage> authDrivers) {
        // Returns default data without parsing when no driver is active, the response is empty, or
        // the response belongs to a driver other than the authenticated one.
        final boolean noDriver = !Driver.get().hasDriver();
        JSONObject data = res.getResult();
        Data retVal = defaultData();
        if(noDriver || (data == null || data.length() <= 0) || !isMe(authDrivers, res.getDriverKey()))
            return retVal;

        try {
            // Get timestamp from the response
            retVal.timestamp = parseTimeStamp(data);
            // Data only counts as valid when it came from a cyclic request.
            retVal.valid = isCyclic;

            if (checkJsonFields(data, "shiftDayStart")) {
                long tmp = DateTimeUtils.getAsTimeStamp(data.getString("shiftDayStart"));
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(tmp);

                // Display time if there is already an active shift
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.GERMAN);
                // The text is built from the calendar in the default time zone, so the same
                // timestamp can read differently on devices with other zone settings.
                retVal.value = sdf.format(cal.getTime());

                // Note: 0 - 59 min => 0 - 59
                retVal.progress    = cal.get(Calendar.MINUTE);
                // Note: 0 - 11 hours => 0 - 55, plus the minutes' share of the hour
                retVal.progressSec = cal.get(Calendar.HOUR) * 5 + (retVal.progress / 12);
            } else retVal = defaultData(); // No active shift... reset
        } catch (Exception ex) {
            Logger.get().e(TAG, "parseData() " + ex);
            // Both the error path and the missing-field path replace the whole object, so the
            // timestamp and valid flag set above are discarded as well.
            retVal = defaultData();
        }

        return retVal;
    }


    @Override
    protected Data defaultData() {
        return new Data(emptyTime(), getDataInfo());
    }

    @Override
    protected String getDataInfo() {
        return getString(R.string.state_info_shift_day_start);
    }
}
