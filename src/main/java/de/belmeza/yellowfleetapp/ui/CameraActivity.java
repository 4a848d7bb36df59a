/*
 * Hosts the camera screen in a single-container activity and supplies the camera module's
 * observer. The activity tags itself with the camera module mask, shows an Up arrow that acts like
 * Back, and inserts CameraFragment only on first creation. The nested Observer gives the module
 * framework a single measurement title, the camera string. Its init, start, stop and update hooks
 * are intentionally no-ops.
 */
package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.MenuProvider;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;
import java.util.Objects;

public class CameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.get().d("CameraA", "onCreate() " + (savedInstanceState != null));

        setModule(ModuleManager.EModule.CAMERA.mask());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);

        // Throws if the theme provides no action bar, so this activity needs a theme that has one.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                if (menuItem.getItemId() == android.R.id.home) {
                    // Up is routed through the back dispatcher, so it behaves the same as the
                    // system Back action, including any registered back callbacks.
                    getOnBackPressedDispatcher().onBackPressed();
                    return true;
                }
                return false;
            }
        });

        // After a restore the fragment manager brings back the existing fragment, so a new one is
        // added only on a fresh start, which avoids two fragments stacked in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentXml, new CameraFragment(), CameraFragment.F_TAG).commit();
        }
    }

    /**
     * Registers under the same camera mask as the activity and adds only a title entry; it has no
     * lifecycle work of its own.
     */
    public static class Observer extends ModuleObserver {

        public Observer() {
            super(ModuleManager.EModule.CAMERA.mask());
        }

        @Override
        protected ArrayList<String> getMeasurementTitles() {

            ArrayList<String> titles = new ArrayList<>();

            titles.add(getString(R.string.camera));

            return titles;
        }

        @Override
        protected void init() {
            // Empty
        }

        @Override
        public void start() {
            // Empty
        }

        @Override
        public void stop() {
            // Empty
        }

        @Override
        public void update(boolean isDebug) {
            // Empty
        }
    }
}
