/*
 * Shows the vehicle's toll costs, read from drive.tollCosts. Its command follows the driver state:
 * with a driver present it uses STATE_TOLL_D8, otherwise STATE_TOLL. Whenever the URL path
 * switches, the cached result of the previous path is cleared through StateManager, so a result
 * from the other endpoint is not kept. Parsing returns the default whenever there is no drive
 * object or parsing throws.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.StateManager;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StateTollVehicleItem extends StateItem {
    public static final String ID = "toll_vehicle";

    private static final String TAG = "StateTollVehicleItem";

    /**
     * URL path of the last command returned. It is null until getCommand first runs, so the first
     * call clears nothing.
     */
    private String mLastUrlPath = null;

    public StateTollVehicleItem() {
        super(ID, "title_toll", Type.VEHICLE, FleetCommands.Cmd.STATE_TOLL, R.drawable.ic_coins);
    }

    @Override
    protected Data parseData(final StateRequestData requestData, final boolean isValid, final List<Driver.Storage> driver) {
        Data item = defaultData();
        JSONObject data;

        // A response without drive returns the default. A drive object that lacks tollCosts still
        // throws below.
        if ((data = requestData.getResult()) == null || data.length() == 0 || !data.has("drive")) {
            return item;
        }

        try {
            item.value = asCurrency(data.getJSONObject("drive").getInt("tollCosts"));
            item.timestamp = parseTimeStamp(data);
            item.valid = isValid;

        } catch (Exception ex) {
            Logger.get().e(TAG, "parseData() " + ex.getMessage());
            item = defaultData();
        }
        return item;
    }

    @Override
    protected Data defaultData() {
        return new Data(emptyCurrency(), getString(R.string.state_info_toll_vehicle));
    }


    @Override
    public FleetCommands.Cmd getCommand() {
        FleetCommands.Cmd cmd = Driver.get().hasDriver() ? FleetCommands.Cmd.STATE_TOLL_D8 : FleetCommands.Cmd.STATE_TOLL;
        String newPath = cmd.asUrlPath();

        // Acts only when the path changes, for example when a driver logs in and STATE_TOLL
        // becomes STATE_TOLL_D8. Repeated calls in the same state just return the stored mCommand.
        if (mLastUrlPath == null || !mLastUrlPath.equals(newPath)) {
            if (mLastUrlPath != null) {
                StateManager.get().clearResult(mLastUrlPath);
            }
            mLastUrlPath = newPath;
            mCommand = cmd;
        }
        return mCommand;
    }

    @Override
    protected ArrayList<String> getMeasurementValues() {
        ArrayList<String> list = new ArrayList<>();
        list.add(measureCurrency());
        return list;
    }

    @Override
    protected ArrayList<String> getMeasurementInfos() {
        ArrayList<String> list = new ArrayList<>();
        // The info sample is the full info text itself.
        list.add(getString(R.string.state_info_toll_vehicle));
        return list;
    }
}
