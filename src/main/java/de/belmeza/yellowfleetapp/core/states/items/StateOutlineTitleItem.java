/*
 * Defines a title state item whose text is the outline string. A click opens the developer-option
 * module, but only when the app configuration allows developer options.
 */
package de.belmeza.yellowfleetapp.core.states.items;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;

public class StateOutlineTitleItem extends StateTitleItem {
    public static final String ID = "title_outline";

    public StateOutlineTitleItem() { super(ID, 0); }

    @Override
    protected String getDataTitle() {
        return getString(R.string.state_info_outline);
    }

    @Override
    public boolean performClickHandling(final Fragment fragment, final boolean stateEnabled) {
        // With developer options hidden, the click is reported as unhandled.
        if (!ConfigurationManager.App.showDevOption()) return false;

        final ModuleItem item = ModuleManager.get().getModule(ModuleManager.EModule.DEV_OPTION.mask());
        // The module lookup may return null; the click then counts as handled without any action.
        if (item != null) item.doAction(fragment.requireActivity());

        return true;
    }
}
