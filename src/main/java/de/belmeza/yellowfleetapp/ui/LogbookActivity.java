package de.belmeza.yellowfleetapp.ui;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.TitleObserver;

/**
 * Host activity of the logbook module (LOGBOOK): shows LogbookFragment with the entries and history
 * tabs. The up arrow closes the module.
 */
public class LogbookActivity extends ModuleHostActivity
{
    /**
     * Tile of the LOGBOOK module: shows the module's title only.
     */
    public static class Observer extends TitleObserver
    {
        public Observer()
        {
            super(ModuleManager.EModule.LOGBOOK.mask(), R.string.logbook);
        }
    }

    public LogbookActivity()
    {
        super(ModuleManager.EModule.LOGBOOK.mask(), 0);
    }

    @Override
    protected Fragment createFragment()
    {
        return new LogbookFragment();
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
