/*
 * Defines a back-button state item of BUTTON type with the small back icon and an empty command.
 * Its data never depends on any response and is always the fixed default.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;

import java.util.List;

public class StateBackButtonItem extends StateItem {

    public static final String ID = "button_back";

    public StateBackButtonItem() {
        super(ID, "", Type.BUTTON, FleetCommands.Cmd.EMPTY,  R.drawable.ic_back_small);
    }

    @Override
    protected Data parseData(StateRequestData rspData, boolean update, List<Driver.Storage> drv) {
        return defaultData();
    }

    @Override
    protected Data defaultData() {
        return new Data(true, "", "", "", StateView.Tendency.HIDE);
    }
}
