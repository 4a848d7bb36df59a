package de.belmeza.yellowfleetapp.inventory.ui;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.TitleObserver;
import de.belmeza.yellowfleetapp.ui.ModuleHostActivity;

/**
 * Screen of the INVENTORY module: hosts the InventoriesFragment (the tabs of the inventories).
 */
public class InventoriesActivity extends ModuleHostActivity
{
    /**
     * The host of the inventory lists: a list opens and closes its search through it, and shows
     * the search in the host's container.
     */
    public interface OnSearchListener
    {
        void openSearch();

        void closeSearch();

        ViewGroup parentContainer();
    }

    /**
     * Tile of the INVENTORY module: shows the module's title only.
     */
    public static class Observer extends TitleObserver
    {
        public Observer()
        {
            super(ModuleManager.EModule.INVENTORY.mask(), R.string.inventory_management_short);
        }
    }

    public InventoriesActivity()
    {
        super(ModuleManager.EModule.INVENTORY.mask(), 0);
    }

    @Override
    protected Fragment createFragment()
    {
        return new InventoriesFragment();
    }
}
