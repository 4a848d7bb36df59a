package de.belmeza.yellowfleetapp.inventory.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Screen of the INVENTORY module: hosts the InventoriesFragment (the tabs of the inventories).
 */
public class InventoriesActivity extends BaseActivity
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
    public static class Observer extends ModuleObserver
    {
        public Observer()
        {
            super(ModuleManager.EModule.INVENTORY.mask());
        }

        @Override
        protected void init()
        {
        }

        @Override
        protected ArrayList<String> getMeasurementTitles()
        {
            final ArrayList<String> result = new ArrayList<>();
            result.add(getString(R.string.inventory_management_short));
            return result;
        }

        @Override
        public void start()
        {
        }

        @Override
        public void stop()
        {
        }

        @Override
        public void update(boolean forced)
        {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setModule(ModuleManager.EModule.INVENTORY.mask());

        setContentView(R.layout.activity_container);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new InventoriesFragment()).commit();

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
