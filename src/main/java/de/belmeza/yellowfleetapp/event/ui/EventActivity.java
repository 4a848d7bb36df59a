package de.belmeza.yellowfleetapp.event.ui;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.TitleObserver;
import de.belmeza.yellowfleetapp.ui.ModuleHostActivity;

/**
 * Screen of the EVENT module: hosts the EventFragment (the events and their history).
 */
public class EventActivity extends ModuleHostActivity
{
    /**
     * Tile of the EVENT module: shows the module's title only.
     */
    public static class Observer extends TitleObserver
    {
        public Observer()
        {
            super(ModuleManager.EModule.EVENT.mask(), R.string.events);
        }
    }

    public EventActivity()
    {
        super(ModuleManager.EModule.EVENT.mask(), R.string.events);
    }

    @Override
    protected Fragment createFragment()
    {
        return new EventFragment();
    }
}
