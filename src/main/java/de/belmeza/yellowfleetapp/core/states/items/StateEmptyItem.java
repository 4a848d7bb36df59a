/*
 * Defines a placeholder state item of type EMPTY with an empty title, command EMPTY and no shift
 * data; parsing always yields null, while the default data is a freshly constructed Data.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;

import java.util.List;

@SuppressWarnings({"unused", "SameParameterValue"})
public class StateEmptyItem extends StateItem {
    public static final String ID = "empty";

    public StateEmptyItem() {
        super(ID, "", Type.EMPTY, FleetCommands.Cmd.EMPTY, 0);
    }

    @Override
    protected Data parseData(final StateRequestData data, final boolean valid, List<Driver.Storage> driver) { return null; }
    @Override
    protected Data defaultData() { return new Data(); }
}
