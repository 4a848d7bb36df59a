/*
 * Activity that hands navigation off to Navigator. onCreate applies the configured font scale and,
 * for a VIEW intent, records the intent's scheme and data URI. onStart then opens the navigator, a
 * location for scheme "geo" or a route for scheme "navigation", and finishes. On failure it shows
 * a dialog that finishes the activity once dismissed, and a NullPointerException selects the
 * not-installed message. The nested Observer shows the navigation ETA as a module value,
 * refreshing when started and whenever the receiver it registers with Navigator gets
 * "action_navigation_eta_changed".
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.utils.GeoPosition;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.navigator.Eta;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

import java.util.ArrayList;

public class NavigationActivity extends AppCompatActivity {
    // region CONSTANTS
    private static final String TAG = "NavigationA";
    // endregion

    // region MEMBERS
    private String mScheme;
    /**
     * Both fields stay null unless the intent was ACTION_VIEW. A null mScheme selects a plain
     * Navigator open.
     */
    private String mUri;
    // endregion

    // region ACTIVITY LIFECYCLE
    protected void onCreate(Bundle savedInstanceState) {
        if(Logger.get().isEnabled()) Logger.get().d(TAG, "onCreate() Device: " + Device.get().Info() + " Action: " + getIntent().getAction());

        super.onCreate(savedInstanceState);

        Configuration configuration = getResources().getConfiguration();
        // Replaces the system font scale with the app setting, and updateConfiguration applies it
        // to this activity's resources before any view is built.
        configuration.fontScale = ConfigurationManager.App.getFontScale();
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());

        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            try {
                mScheme = getIntent().getScheme();
                // mScheme is assigned first, so when getData() is null the catch leaves mScheme
                // set while mUri stays null.
                mUri = getIntent().getData().toString();
            } catch (NullPointerException e) {
                Logger.get().e(TAG, "onCreate()", e);
            }
        }
    }

    protected void onStart() {
        if(Logger.get().isEnabled()) Logger.get().d(TAG, "onStart()");
        super.onStart();
        // Runs from onStart, so it runs again each time the activity returns to the foreground
        // before it has finished.
        startNavigation();
    }
    // endregion

    // region FUNCTIONS
    private void startNavigation() {
        if(Logger.get().isEnabled()) Logger.get().d(TAG, "startNavigation()");
        try {
            if (mScheme == null) Navigator.get().open(this);
            else {
                // Any other scheme matches no case: nothing is opened, yet the activity still
                // finishes below.
                switch (mScheme) {
                    case "geo":
                        GeoPosition position = new GeoPosition(mUri);
                        Navigator.get().location(this, position.getLatitude(), position.getLongitude(), position.getName());
                        break;
                    case "navigation":
                        position = new GeoPosition(mUri);
                        Navigator.get().navigation(this, position.getLatitude(), position.getLongitude(), position.getName());
                        break;
                }
            }

            // Only the success path finishes here. The error paths defer finish to dialog
            // dismissal so that the dialog can be read.
            finish();
        } catch (NullPointerException e) {
            if(Logger.get().isEnabled()) Logger.get().d(TAG, "startNavigation()", e);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.navigation_not_installed)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
        } catch (Exception e) {
            if(Logger.get().isEnabled()) Logger.get().a(TAG, "startNavigation()", e);
            new AlertDialog.Builder(this)
                    .setMessage(R.string.navigation_start_error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).show();

            // Unlike the NullPointerException case, other exceptions are also passed to
            // YFErrorHandler.
            YFErrorHandler.handleError(e, 2003);
        }
    }
    // endregion

    public static class Observer extends ModuleObserver {
        // region CONSTRUCTOR
        public Observer() {
            super(2L);
        }
        // endregion

        // region INTERFACE FUNCTIONS
        public void start() {
            Navigator.get().registerReceiver(mLocalReceiver, getIntentFilter());
            // A forced update right after registering shows a value before the first broadcast
            // arrives.
            update(true);
        }

        public void stop() {
            Navigator.get().unregisterReceiver(mLocalReceiver);
        }

        protected void init() {}

        public void update(boolean force) {
            String eta = "--:--", info = getString(R.string.navigation_no_eta);
            Eta navETA = Navigator.get().getEta();

            // A TimeToDest of 0 is treated like a missing ETA, so the "--:--" placeholder and the
            // no-ETA text remain.
            if (navETA != null && navETA.TimeToDest != 0) {
                eta = DateTimeUtils.toShortTimeString(navETA.TimeToDest);
                info = getString(R.string.navigation_eta);
            }

            set(eta, info, force);
        }

        protected ArrayList<String> getMeasurementTitles() {
            ArrayList<String> titles = new ArrayList<>();
            titles.add(getString(R.string.navigation));

            return titles;
        }

        protected ArrayList<String> getMeasurementValues() {
            ArrayList<String> values = new ArrayList<>();
            values.add("88:88");
            values.add("--:--");

            return values;
        }

        /**
         * Lists both info texts that update() can set, in the same order as the values above.
         */
        protected ArrayList<String> getMeasurementInfos() {
            ArrayList<String> infos = new ArrayList<>();
            infos.add(getString(R.string.navigation_no_eta));
            infos.add(getString(R.string.navigation_eta));

            return infos;
        }
        // endregion

        // region FUNCTIONS
        private IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("action_navigation_eta_changed");

            return filter;
        }
        // endregion

        // region RECEIVER
        BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Guards against a null intent or action, since a switch on a null String throws
                // NullPointerException.
                if (intent == null || intent.getAction() == null) return;

                switch (intent.getAction()) {
                    // Broadcast-driven refreshes are not forced, unlike the update in start().
                    case "action_navigation_eta_changed": update(false); break;
                }
            }
        };
        // endregion
    }
}
