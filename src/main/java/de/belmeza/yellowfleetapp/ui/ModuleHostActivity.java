package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;

/**
 * Screen of a module that hosts the module's fragment: the module's flag is set, the fragment shows
 * in activity_container under the given title (0 keeps the activity's own), and the up arrow acts
 * as the back key.
 */
public abstract class ModuleHostActivity extends BaseActivity
{
    private final long mModule;
    private final int  mTitle;

    protected ModuleHostActivity(long module, int title)
    {
        mModule = module;
        mTitle = title;
    }

    /** The module's fragment, made on a fresh start. */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setModule(mModule);

        setContentView(R.layout.activity_container);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, createFragment()).commit();

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            if (mTitle != 0)
                bar.setTitle(mTitle);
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
