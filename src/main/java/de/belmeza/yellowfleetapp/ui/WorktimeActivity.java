package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;

/**
 * Host activity of the worktime module (WORKTIME_V2): shows WorktimeFragment with the booking and
 * history tabs. The up arrow closes the module.
 */
public class WorktimeActivity extends BaseActivity
{
    //=============================================================================================================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setModule(ModuleManager.EModule.WORKTIME_V2.mask());

        setContentView(R.layout.activity_container);

        // Added only on first creation; after a recreation the fragment manager restores it.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new WorktimeFragment()).commit();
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
