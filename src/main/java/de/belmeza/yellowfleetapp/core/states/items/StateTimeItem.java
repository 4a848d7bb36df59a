/*
 * Shows the device clock as a tacho-style tile on a 0 to 60 scale. Each parse reads the current
 * time rather than any request data. It sets the time as the value, the date as the info, and the
 * minute and hour hand positions as the two progress values. The measurement methods return fixed
 * sample strings for the value and info text.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StateTimeItem extends StateItem {
    public static final String ID = "time";

    public StateTimeItem() {
        super(ID, "", Type.DEVICE, FleetCommands.Cmd.EMPTY, 0, 60, StateView.ProgressType.TACHO, StateView.ProgressStyle.USE_SECOND, StateView.Tendency.HIDE
            , R.attr.yfStateBtnInactive, R.attr.yfStateBtnProgressNormal, 0, 0, R.attr.yfStateBtnProgressSecondary, 0, 0);
    }

    @Override
    protected Data parseData(final StateRequestData requestData, final boolean isValid, final List<Driver.Storage> driver) {
        Data item = new Data();
        Calendar cal = Calendar.getInstance();
        DateFormat time = new SimpleDateFormat("HH:mm");
        DateFormat date = new SimpleDateFormat("dd.MM.yyyy");

        // The item is always marked valid and isValid is ignored, since the data comes from the
        // local clock.
        item.valid = true;
        item.value = time.format(cal.getTime());
        item.info = date.format(cal.getTime());
        // The minute hand uses the minute itself, 0 to 59, on the 0 to 60 scale.
        item.progress = cal.get(Calendar.MINUTE);
        // The hour hand uses the same scale. Calendar.HOUR runs 0 to 11, so each hour is worth
        // five units, plus one unit per 12 minutes. For 3:30 that gives 15 + 30 / 12 = 15 + 2 =
        // 17.
        item.progressSec = cal.get(Calendar.HOUR) * 5 + item.progress / 12;

        return item;
    }

    @Override
    protected Data defaultData() {
        return new Data(emptyTime(), emptyDate());
    }

    @Override
    protected ArrayList<String> getMeasurementValues() {
        ArrayList<String> list = new ArrayList<>();
        list.add("88:88");
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementInfos() {
        ArrayList<String> list = new ArrayList<>();
        list.add("88.08.2028");
        return list;
    }
}
