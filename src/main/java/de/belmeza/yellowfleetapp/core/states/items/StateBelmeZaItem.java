/*
 * Defines a logo-only state tile. It is built as an image item with an empty command, and its
 * default data is a plain new Data instance.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;

import java.util.List;

public class StateBelmeZaItem extends StateItem {
    public static final String ID = "belmeza";

    public StateBelmeZaItem() {
        super(ID, "", Type.IMAGE, FleetCommands.Cmd.EMPTY, R.drawable.ic_logo_mono);
    }

    @Override
    protected Data defaultData() {
        return new Data();
    }

    @Override
    protected Data parseData(StateRequestData requestData, boolean execTimeout, List<Driver.Storage> driver) {
        // Returns null without reading the request, the validity flag or the driver list.
        return null;
    }
}
