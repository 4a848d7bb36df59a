/*
 * Shows the driver license check screen for module 256. When that module runs alone, it hands the
 * show-last-check flag and last-check time from its intent to the home screen and closes.
 * Otherwise it puts a driver license fragment into the container layout. A new intent replaces the
 * current one and rebuilds the activity, and the nested observer only supplies a title list.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.ArrayList;

public class DriverLicenseActivity extends BaseActivity {

    static final String TAG = "DriverLicenseCheck-UI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set module
        setModule(256L);

        // Execute super
        super.onCreate(savedInstanceState);

        // Set main view
        setContentView(R.layout.activity_container);

        // Check if only this module is running. In this case go to main activity and return directly here...
        if(ModuleManager.get().isSingleModule() &&
            ModuleManager.get().getModule(256L) != null) {

            // A missing extra yields false here and 0 below, and those defaults are still passed
            // on to the home screen.
            final boolean tOldExecution = getIntent().getBooleanExtra(DriverLicenseFragment.PARAMETER_SHOW_LAST_CHECK, false);
            final long tLastCheck = getIntent().getLongExtra(DriverLicenseFragment.PARAMETER_LAST_CHECK, 0L);

            Logger.get().d(TAG, "Called in single mode, redirect to main UI with " + tOldExecution + " - " + DateTimeUtils.toDateString(tLastCheck));
            // CLEAR_TOP removes any activities above an existing home instance, so the user lands
            // on it instead of a new copy.
            startActivity(Intent.makeMainActivity(new ComponentName(
                YellowFleetApp.getAppContext(),
                HomeActivity.class)).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                putExtra(DriverLicenseFragment.PARAMETER_SHOW_LAST_CHECK, tOldExecution).
                putExtra(DriverLicenseFragment.PARAMETER_LAST_CHECK, tLastCheck));
            finish();
            // The activity is already finishing, so the fragment setup below must not run.
            return;
        }

        Logger.get().d(TAG, "onCreate(" + (savedInstanceState == null ? "FIRST" : "UPDATE") + ")");
        // After a recreation the fragment manager restores the fragment itself, so replacing again
        // would rebuild it needlessly.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentXml, new DriverLicenseFragment())
                .commit();
        }

        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // Rebuild the UI with the new intent
        setIntent(intent);
        // setIntent must come first so the recreated onCreate reads the new extras.
        recreate();
    }

    @Override
    public Runnable onCompletionNfcHint(){
        // Closes this screen once the NFC hint completes.
        return this::finish;
    }

    @Override
    public boolean forceShowNfcHint(){
        return true;
    }

    public static class Observer extends ModuleObserver{

        public Observer() {
            super(256L);
        }

        @Override
        protected void init() {}

        @Override
        public void start() {}

        @Override
        public void stop() {}

        @Override
        public void update(boolean isAllowed) {}

        @Override
        protected ArrayList<String> getMeasurementTitles() {
            final ArrayList<String> tArrayList = new ArrayList<>();
            tArrayList.add(getString(R.string.driver_license_check_short));
            return tArrayList;
        }

    }

}
