/*
 * Launches DriverScoringSurface under Robolectric with the app's start-up skipped and a device
 * IMEI set. The launch extra carries the range as the ordinal of DriverScoringMediatorUi.Range.
 * The test expects one tab per Range value, and the selected tab must be the one requested.
 */
package de.belmeza.yellowfleetapp.core.states.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import com.google.android.material.tabs.TabLayout;

import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The driver league screen: one page per range, opened at the range the dashboard item asks for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriverScoringSurfaceTest.App.class)
public class DriverScoringSurfaceTest {

    /** The app's context for the static helpers, without the app's start. */
    public static class App extends YellowFleetApp {
        @Override
        public void onCreate() {
        }
    }

    @Test
    public void opensOnTheRequestedRangeAmongAllRanges() {
        // a device without IMEI restarts the app on every screen: this one has its virtual IMEI
        MessagingTestApp.deviceWithImei();

        // The range travels as its ordinal, so the screen maps the int back to a Range value;
        // reordering the enum shifts which tab opens.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), DriverScoringSurface.class)
                .putExtra(DriverScoringSurface.EXTRA_PARAM_RANGE_ON_LAUNCH, DriverScoringMediatorUi.Range.LAST_WEEK.ordinal());
        DriverScoringSurface surface = Robolectric.buildActivity(DriverScoringSurface.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = surface.findViewById(R.id.tabs);
        assertEquals(DriverScoringMediatorUi.Range.values().length, tabs.getTabCount());
        // The expected label is the English text, so this relies on the default resources
        // Robolectric loads.
        assertEquals("Last week", tabs.getTabAt(tabs.getSelectedTabPosition()).getText().toString());
    }
}
