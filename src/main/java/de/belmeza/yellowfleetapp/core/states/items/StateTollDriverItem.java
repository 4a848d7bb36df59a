/*
 * Shows the toll costs of the current driver's shift as a currency tile. Parsing keeps the
 * empty-currency default unless a driver is present, the response is non-empty and isMe accepts
 * the response's driver key for the given driver list. Only then is shift.tollCosts formatted as
 * currency and the caller's validity applied.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StateTollDriverItem extends StateItem {
    public static final String ID = "toll_driver";

    private static final String TAG = "StateTollDriverItem";

    public StateTollDriverItem() {
        super(ID, "title_toll", Type.DRIVER, FleetCommands.Cmd.STATE_TOLL_D8, R.drawable.ic_coins);
    }

    @Override
    protected Data parseData(final StateRequestData requestData, final boolean isValid, final List<Driver.Storage> driver) {
        boolean hasDriver = Driver.get().hasDriver();
        Data item = defaultData();
        JSONObject data = requestData.getResult();

        // If any of these checks fails, the untouched default is returned, so a result that fails
        // isMe is never shown.
        if (!hasDriver || data == null || data.length() == 0 || !isMe(driver, requestData.getDriverKey())) {
            return item;
        }

        try {
            // The timestamp and value are set before valid, so validity is only applied after both
            // have parsed.
            item.timestamp = parseTimeStamp(data);
            item.value = asCurrency(data.getJSONObject("shift").getInt("tollCosts"));
            item.valid = isValid;

        } catch (Exception ex) {
            Logger.get().e(TAG, "parseData() " + ex.getMessage());
            // A missing shift or tollCosts key throws. The item is rebuilt from defaults so that
            // partly set fields are dropped.
            item = defaultData();
        }
        return item;
    }

    @Override
    protected Data defaultData() {
        return new Data(emptyCurrency(), getString(R.string.state_info_toll_driver));
    }

    @Override
    protected ArrayList<String> getMeasurementValues() {
        ArrayList<String> list = new ArrayList<>();
        list.add(measureCurrency());
        return list;
    }
}
