package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;

import java.util.ArrayList;

/**
 * Host activity of the logbook module (LOGBOOK): shows LogbookFragment with the entries and history
 * tabs. The up arrow closes the module.
 */
public class LogbookActivity extends BaseActivity
{
    //=============================================================================================================================================================================================================
    public static class Observer extends ModuleObserver
    {
        //=========================================================================================================================================================================================================
        public Observer()
        {
            // Ties this observer to the LOGBOOK module mask. It adds only a measurement title, and
            // its lifecycle hooks do nothing.
            super(ModuleManager.EModule.LOGBOOK.mask());
        }

        //=========================================================================================================================================================================================================
        @Override
        protected void init()
        {
            // Empty
        }

        //=========================================================================================================================================================================================================
        @Override
        protected ArrayList<String> getMeasurementTitles()
        {
            ArrayList<String> result = new ArrayList<>();
            result.add(getString(R.string.logbook));
            return result;
        }

        //=========================================================================================================================================================================================================
        @Override
        public void start()
        {
            // Empty
        }

        //=========================================================================================================================================================================================================
        @Override
        public void stop()
        {
            // Empty
        }

        //=========================================================================================================================================================================================================
        @Override
        public void update(boolean forced)
        {
            // Empty
        }
    }

    //=============================================================================================================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setModule(ModuleManager.EModule.LOGBOOK.mask());

        setContentView(R.layout.activity_container);

        // Added only on first creation; after a recreation the fragment manager restores it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new LogbookFragment()).commit();
        }

        ActionBar aBar = getSupportActionBar();

        if (aBar != null)
        {
            aBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    //=============================================================================================================================================================================================================
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
