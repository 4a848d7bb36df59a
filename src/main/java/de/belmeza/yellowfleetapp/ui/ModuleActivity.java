/*
 * Hosts ModuleFragment for the MENU module and closes itself after a period with no touch input.
 * The timeout comes from preferences; the timer starts in onResume, stops in onPause, restarts on
 * every dispatched touch, and onTimeout finishes the activity. A value of zero or less disables
 * the timer. The nested Observer shows the number of modules and refreshes that count when module
 * configuration or rights broadcasts arrive between start and stop.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.utils.Timer;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.ArrayList;

public class ModuleActivity extends BaseActivity implements Timer.Callback {
    private static final String MENU_TIMEOUT_PREF_KEY = "pref_menu_timeout";
    /**
     * Used when the preference has not been set.
     */
    private static final int MENU_TIMEOUT_DEFAULT = 60 * 1000;

    /**
     * Null when the timeout is disabled, which is why each use checks for null.
     */
    private Timer mTimer;

    public ModuleActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Select this module
        setModule(ModuleManager.EModule.MENU.mask());

        setContentView(R.layout.activity_container);

        if (getSupportActionBar() != null) {
            // Show the back navigation
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Created before the early return below, so a recreated activity also gets its timer.
        timerInit();

        // After recreation the fragment manager restores the fragment, so adding it again would
        // stack a second copy.
        if (savedInstanceState != null) {
            return;
        }

        getSupportFragmentManager().beginTransaction()
                                   .replace(R.id.fragmentXml, new ModuleFragment())
                                   .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        timerStart();
    }

    @Override
    protected void onPause() {
        timerStop();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow closes the activity; every other item returns false.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // dispatchTouchEvent sees every touch before any child view does, so even touches that
        // children consume restart the countdown.
        if (mTimer != null) {
            mTimer.restart();
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onTimeout() {
        finish();
    }

    private void timerInit() {
        // A stored value of zero or less means no timer at all.
        int timeout = PreferenceManager.getDefaultSharedPreferences(this).getInt(MENU_TIMEOUT_PREF_KEY, MENU_TIMEOUT_DEFAULT);

        if (timeout > 0) {
            mTimer = new Timer(this, timeout);
        } else {
            mTimer = null;
        }
    }

    private void timerStart() {
        if (mTimer != null) {
            mTimer.start();
        }
    }

    private void timerStop() {
        if (mTimer != null) {
            mTimer.stop();
        }
    }

    public static class Observer extends ModuleObserver {

        private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.get().d("ModuleManager-Observer", "onReceive()");
                if ((intent != null) && (intent.getAction() != null)) {
                    switch (intent.getAction()) {
                        // Either configuration action triggers a non-animated refresh of the
                        // count.
                        case "action_config_module_changed", "action_config_module_rights_changed" -> update(false);
                    }
                }
            }
        };

        public Observer() {
            super(ModuleManager.EModule.MENU.mask());
        }

        /**
         * Shows the size of getModules(-1) with the entries label as its caption.
         */
        @Override
        public void update(boolean animate) {
            set(String.valueOf(ModuleManager.get().getModules(-1).size()), getString(R.string.entries), animate);
        }

        @Override
        protected void init() {

        }

        @Override
        protected ArrayList<String> getMeasurementTitles() {
            ArrayList<String> measurements = new ArrayList<>();
            measurements.add(getString(R.string.title_modules));
            return measurements;
        }

        @Override
        public void start() {
            // The receiver is registered here and removed in stop; the first refresh is animated.
            ModuleManager.get().registerReceiver(mLocalReceiver, getIntentFilter());
            update(true);
        }

        @Override
        public void stop() {
            ModuleManager.get().unregisterReceiver(mLocalReceiver);
        }

        /**
         * Lists the same two actions that onReceive switches on.
         */
        private IntentFilter getIntentFilter() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("action_config_module_changed");
            filter.addAction("action_config_module_rights_changed");
            return filter;
        }
    }
}
