package de.belmeza.yellowfleetapp.event.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;

/**
 * Screen of the EVENT module: hosts the EventFragment (the events and their history).
 */
public class EventActivity extends BaseActivity
{
    /**
     * Tile of the EVENT module: shows the module's title only.
     */
    public static class Observer extends ModuleObserver
    {
        public Observer()
        {
            super(ModuleManager.EModule.EVENT.mask());
        }

        @Override
        protected void init()
        {
        }

        @Override
        protected ArrayList<String> getMeasurementTitles()
        {
            final ArrayList<String> result = new ArrayList<>();
            result.add(getString(R.string.events));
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
        setModule(ModuleManager.EModule.EVENT.mask());

        setContentView(R.layout.activity_container);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new EventFragment()).commit();

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setTitle(R.string.events);
            bar.setDisplayHomeAsUpEnabled(true);
        }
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
