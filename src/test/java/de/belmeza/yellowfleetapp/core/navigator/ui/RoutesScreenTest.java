/*
 * Builds NavigationActivity under Robolectric with the app's start-up skipped. It checks that the
 * fragment in R.id.fragmentXml is a RoutesFragment and that the action bar shows
 * route_module_title. MessagingTestApp.deviceWithImei() must run before the activity is built.
 */
package de.belmeza.yellowfleetapp.core.navigator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The routes screen of the NAVIGATION and ROUTING modules hosts the routes map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RoutesScreenTest.App.class)
public class RoutesScreenTest {

    /** The app's context for the static helpers, without the app's start. */
    public static class App extends YellowFleetApp {
        @Override
        public void onCreate() {
        }
    }

    @Test
    public void theRoutesScreenHostsTheRoutesFragment() {
        // a device without IMEI restarts the app on every screen: this one has its virtual IMEI
        MessagingTestApp.deviceWithImei();

        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        // Idling runs the work posted during setup, so the fragment is attached before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentXml);
        assertTrue(fragment instanceof RoutesFragment);
        assertEquals(activity.getString(R.string.route_module_title), activity.getSupportActionBar().getTitle());
    }
}
