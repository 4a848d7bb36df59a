/*
 * Container screen for the route list: it binds itself to the ROUTING module, sets the action bar
 * title and up arrow, and places a RoutesFragment into the shared container layout on first
 * creation. The up arrow is routed to the back dispatcher through a menu provider that inflates
 * nothing of its own, so the menu contents come from the fragment.
 */
package de.belmeza.yellowfleetapp.core.navigator.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.view.MenuProvider;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

/**
 * Module activity of NAVIGATION (when routes are present) and ROUTING (see NavigatorLauncher): hosts
 * RoutesFragment, which shows the routes on a map and hands a selected one to the navigator. The
 * launch of the navigator app itself (geo/navigation intents) is de.belmeza.yellowfleetapp.ui.NavigationActivity.
 */
public class NavigationActivity extends BaseActivity
{
    private static final String TAG = "NavigationRoutesA";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.get().d(TAG, "onCreate() " + (savedInstanceState != null));

        // ROUTING is always allowed; NAVIGATION opens the routes only through this module too
        setModule(ModuleManager.EModule.ROUTING.mask());
        // The module mask is set before super.onCreate, so the base activity already has it during
        // its own creation.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        final ActionBar bar = getSupportActionBar();
        if (bar != null)
        {
            bar.setTitle(R.string.route_module_title);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        addMenuProvider(new MenuProvider()
        {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater)
            {
                // The menu comes from RoutesFragment (navi_routes)
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem)
            {
                if (menuItem.getItemId() == android.R.id.home)
                {
                    // Up behaves exactly like back, so it passes through whatever back callbacks
                    // are registered instead of finishing the activity directly.
                    getOnBackPressedDispatcher().onBackPressed();
                    return true;
                }
                // Returning false lets the fragment's own menu handling take every other item.
                return false;
            }
        });

        // After recreation the fragment manager restores the fragment
        if (savedInstanceState == null)
        {
            // replace rather than add, so the container never holds more than this one fragment.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentXml, new RoutesFragment())
                    .commit();
        }
    }
}
