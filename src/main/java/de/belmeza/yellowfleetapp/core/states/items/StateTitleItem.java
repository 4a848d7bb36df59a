/*
 * Base for header tiles with an empty command. Parsing ignores the request and returns the
 * default, which is a valid Data whose value is the subclass's getDataTitle text.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import de.belmeza.api.FleetCommands;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.states.repo.StateRequestData;
import de.belmeza.yellowfleetapp.core.view.StateView;

import java.util.List;

public abstract class StateTitleItem extends StateItem {
    public StateTitleItem(final String uid, final int title) {
        super(uid, "", Type.TITLE, FleetCommands.Cmd.EMPTY, title);
    }

    @Override
    protected Data parseData(final StateRequestData requestData, final boolean isValid, final List<Driver.Storage> driver) {
        return defaultData();
    }

    @Override
    protected Data defaultData() {
        return new Data(true, getDataTitle(), "", "", StateView.Tendency.HIDE);
    }

    /**
     * Called on every defaultData, so the title text is read again on each parse.
     */
    protected abstract String getDataTitle();
}
