package de.belmeza.yellowfleetapp.digiFolder.ui;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.ui.ModuleHostActivity;

/**
 * Screen of the DIGI_FOLDER module (digital folder): hosts the NotesFragment with the notes.
 */
public class NotesActivity extends ModuleHostActivity
{
    public NotesActivity()
    {
        super(ModuleManager.EModule.DIGI_FOLDER.mask(), R.string.digi_folder_title);
    }

    @Override
    protected Fragment createFragment()
    {
        final NotesFragment fragment = new NotesFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
