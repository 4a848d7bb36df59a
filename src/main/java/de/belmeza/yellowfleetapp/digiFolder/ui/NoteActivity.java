/*
 * Shows one note full screen. It checks that the launching Intent carries a title and content,
 * sets the title, and hosts a NoteFragment with the content and the optional attachment list in
 * its container layout.
 */
package de.belmeza.yellowfleetapp.digiFolder.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

public class NoteActivity extends BaseActivity
{
    public static final String PARAMETER_TITLE   = "param_title";
    public static final String PARAMETER_CONTENT = "param_content";
    public static final String PARAMETER_ATTACHMENTS = "param_attachments";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the module is already assigned while the base class's
        // onCreate runs.
        setModule(ModuleManager.EModule.DIGI_FOLDER.mask());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        // Only title and content are required, and without them the activity closes with a toast;
        // attachments are optional and may arrive as null.
        if(getIntent() == null || !getIntent().hasExtra(PARAMETER_TITLE) || !getIntent().hasExtra(PARAMETER_CONTENT))
        {
            AppUtils.toast(R.string.invalid_parameters, true);
            finish();
            return;
        }
        setTitle(getIntent().getStringExtra(PARAMETER_TITLE));

        // Only on first creation; after recreation the fragment manager restores the existing
        // NoteFragment together with its arguments.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentXml, new NoteFragment(
                    getIntent().getStringExtra(PARAMETER_CONTENT), getIntent().getParcelableArrayListExtra(PARAMETER_ATTACHMENTS)))
                .commit();
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return false;
    }
}
