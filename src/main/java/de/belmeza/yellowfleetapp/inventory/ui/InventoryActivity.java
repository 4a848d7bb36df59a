/*
 * Opens the screen for one inventory object. It checks that the starting intent has a non-empty
 * UUID and a title, and otherwise shows a warning toast and closes. On first creation it places an
 * InventoryFragment in the container, and after recreation it adds none.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.os.Bundle;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.Objects;

public class InventoryActivity extends BaseActivity
{
    private static final String TAG = "InventoryA";

    public static final String PARAMETER_UUID        = "param_uuid";
    public static final String PARAMETER_SOURCE_TYPE = "param_source_type";
    public static final String PARAMETER_SOURCE_ID   = "param_source_id";
    public static final String PARAMETER_TITLE       = "param_title";

    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setModule(ModuleManager.EModule.INVENTORY.mask());
        setContentView(R.layout.activity_container);

        try
        {
            // Only presence is checked; the UUID string is not parsed.
            final String uuid = getIntent().getStringExtra(PARAMETER_UUID);
            final String title = getIntent().getStringExtra(PARAMETER_TITLE);

            if((uuid == null) || uuid.isEmpty() || (title == null))
                throw new Exception("Invalid parameters.");
        }
        catch(Exception e)
        {
            // The warning is logged under this tag, and returning right after finish skips the
            // action bar and fragment setup that follow.
            Logger.get().w(TAG, "onViewCreated()", e);
            AppUtils.toast(R.string.invalid_parameters, true);

            finish();
            return;
        }

        //---------------------------------------------------------------------
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        //---------------------------------------------------------------------
        if(savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, new InventoryFragment()).commit();
    }
}
