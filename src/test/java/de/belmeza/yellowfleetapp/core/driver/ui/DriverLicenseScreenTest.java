/*
 * Builds the licence screen under an app whose onCreate does nothing, with only the device IMEI
 * and the module rights set up by the test. It checks that the screen stays open, shows the
 * waiting status, and keeps the history list hidden.
 */
package de.belmeza.yellowfleetapp.core.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The driver licence check of the DRIVER_LICENSE module waits for the licence card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DriverLicenseScreenTest.App.class)
public class DriverLicenseScreenTest {

    /** The app's context for the static helpers, without the app's start. */
    public static class App extends YellowFleetApp {
        /**
         * Leaves out the app's start, while the static helpers still work through this instance.
         */
        @Override
        public void onCreate() {
        }
    }

    @Test
    public void theCheckWaitsForTheLicenceCard() {
        // a device without IMEI restarts the app on every screen: this one has its virtual IMEI
        MessagingTestApp.deviceWithImei();
        // the screen closes when the module is not among the rights, and hands over to the home
        // screen when it is the only module
        ModuleManager.get().setRights(ModuleManager.EModule.DRIVER_LICENSE.mask() | ModuleManager.EModule.FUEL.mask());

        DriverLicenseActivity activity = Robolectric.buildActivity(DriverLicenseActivity.class).setup().get();
        // Runs the main thread's posted work, so the status text is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Fails if the rights check closed the screen.
        assertFalse(activity.isFinishing());
        TextView status = activity.findViewById(R.id.tvDriverLicenseState);
        assertEquals("Status: " + activity.getString(R.string.wait_for_driver_license), status.getText().toString());
        // the history of earlier checks shows only after a card was read
        assertEquals(View.GONE, activity.findViewById(R.id.listView).getVisibility());
    }
}
