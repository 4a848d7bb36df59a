package de.belmeza.yellowfleetapp.ui;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.core.module.ModuleManager;

/**
 * Host activity of the worktime module (WORKTIME_V2): shows WorktimeFragment with the booking and
 * history tabs (no history while PNA 86 hides it). The up arrow closes the module.
 */
public class WorktimeActivity extends ModuleHostActivity
{
    public WorktimeActivity()
    {
        super(ModuleManager.EModule.WORKTIME_V2.mask(), 0);
    }

    @Override
    protected Fragment createFragment()
    {
        return new WorktimeFragment();
    }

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
