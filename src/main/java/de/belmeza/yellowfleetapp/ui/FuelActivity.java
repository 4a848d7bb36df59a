/*
 * Hosts the fuel screen: it marks itself as the FUEL module, shows a FuelFragment in a plain
 * container, and asks before leaving when hasChanges is true. The nested Observer registers for
 * the same FUEL module mask and reports a single measurement title, while its init, start, stop
 * and update hooks do nothing. The toolbar Up button and system back both go through the
 * OnBackPressedDispatcher into backPressed. backPressed ends the activity with RESULT_CANCELED,
 * after a confirmation dialog when there are changes.
 */
package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Objects;

public class FuelActivity extends BaseActivity
{
    private static final String TAG = "FuelActivity";

    //=============================================================================================================================================================================================================
    public static class Observer extends ModuleObserver
    {
        //=========================================================================================================================================================================================================
        public Observer()
        {
            // The mask ties this observer to the FUEL module, the same mask the activity passes to
            // setModule.
            super(ModuleManager.EModule.FUEL.mask());
        }

        //=========================================================================================================================================================================================================
        @Override
        protected void init()
        {

        }

        //=========================================================================================================================================================================================================
        @Override
        protected ArrayList<String> getMeasurementTitles()
        {
            // Returns a one-item list holding the localized fuel data title.
            ArrayList<String> result = new ArrayList<>();
            result.add(getString(R.string.fuel_data));
            return result;
        }

        //=========================================================================================================================================================================================================
        @Override
        public void start()
        {

        }

        //=========================================================================================================================================================================================================
        @Override
        public void stop()
        {

        }

        //=========================================================================================================================================================================================================
        @Override
        public void update(boolean resume)
        {

        }
    }

    //=============================================================================================================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setModule(ModuleManager.EModule.FUEL.mask());

        setContentView(R.layout.activity_container);

        // Only on a fresh start: after recreation the fragment manager restores the existing
        // FuelFragment, and replacing it would throw away that fragment and its state.
        if (savedInstanceState == null)
        {
            FuelFragment fragment = new FuelFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, fragment).commit();
        }

        ActionBar aBar = getSupportActionBar();

        if (aBar != null)
        {
            // Shows the Up arrow, which arrives as android.R.id.home in onOptionsItemSelected.
            aBar.setDisplayHomeAsUpEnabled(true);
        }

        // this handles the new OnBackPressedDispatcher
        OnBackPressedCallback callback = new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                backPressed();
            }
        };

        // Registered with this activity as lifecycle owner, so the callback is only active while
        // the activity is at least started and is removed when it is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    //=============================================================================================================================================================================================================
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Sends Up through the dispatcher so it takes the same confirmation path as system
            // back.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        // Any other menu item is reported as not handled.
        return false;
    }

    //=============================================================================================================================================================================================================
    public void backPressed()
    {
        Logger.get().d(TAG, "onBackPressed()");
        if (hasChanges())
        {
            // The title reuses the action bar title, and requireNonNull throws
            // NullPointerException if there is no action bar. The dialog is not cancelable, so it
            // only closes through its buttons; Cancel has no listener and just dismisses it,
            // leaving the activity open.
            new AlertDialog.Builder(this)
                    .setTitle(Objects.requireNonNull(getSupportActionBar()).getTitle())
                    .setMessage(R.string.cancel_recording)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, (dlg, which) ->
                    {
                        // Confirming throws away the pending changes; the caller sees
                        // RESULT_CANCELED on both paths, so no result data is ever returned.
                        setResult(RESULT_CANCELED);
                        finish();
                    }).show();
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
