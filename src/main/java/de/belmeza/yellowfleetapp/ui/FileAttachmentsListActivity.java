package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import de.belmeza.yellowfleetapp.activities.R;

/**
 * Host activity of FileAttachmentsListFragment. The ids of the file rows to list arrive in the
 * int array extra {@link #EXTRA_ATT_FILES}; the up arrow closes the list.
 */
public class FileAttachmentsListActivity extends BaseActivity
{
    public static final String EXTRA_ATT_FILES = "extra_att_files";

    //=============================================================================================================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        setTitle(R.string.attachments);

        // Added only on first creation; after a recreation the fragment manager restores it.
        if (savedInstanceState == null)
        {
            int[] files = getIntent().getIntArrayExtra(EXTRA_ATT_FILES);

            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.fragmentXml, new FileAttachmentsListFragment(files != null ? files : new int[0]))
                                       .commit();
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
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
