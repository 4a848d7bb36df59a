package de.belmeza.yellowfleetapp.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.view.StateView;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The dashboard's state tiles, from the start against the portal stand-in: with a driver on, the score
 * and toll tiles show what the portal holds, and driving times that the portal pushes (PNA 561) go on
 * the driving-time tile.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowGooglePlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class DashboardStatesTest {

    @Test
    public void tilesShowThePortalsStatesAndPushedDrivingTimes() throws Exception {
        // This snippet is shared by every state entry and by the pushed driving times, so all of
        // them carry the same query date and driver key.
        String state = "\"queryDate\":\"2026-12-01T08:00:00Z\",\"driverKey\":\"0815AB\",";
        String data = "{\"persons\":{\"0815AB\":{\"name\":\"Max Muster\"}},\"pins\":{\"" + AppStarter.PIN + "\":{\"settings\":{\"companySettings\":"
                + "{\"toll\":{\"active\":true},\"driverBehaviour\":{\"active\":true}}},\"states\":{"
                + "\"/toll/personal/0815AB\":{" + state + "\"shift\":{\"tollCosts\":4570,\"driver\":{\"key\":\"0815AB\"}}},"
                + "\"/driverbehaviour/personal/0815AB\":{" + state + "\"current_week\":{\"grade\":7.4}}}}}}";
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-states"), data)) {
            AppStarter.pointAt(portal);
            Activity main = AppStarter.start(new StringBuilder());
            // This push logs on the driver whose key the states are filed under; the await then
            // serves the app until the driver is on.
            portal.hand("PNA|0|1|1|83|0815AB|Max Muster|*");
            AppStarter.await("driver on", () -> Driver.get().isDriver("0815AB"));
            // The stored grade of 7.4 must show as "7,4", and toll costs of 4570 must show as
            // "45.70".
            PnaQueue.await("score and toll", () -> tile(main, "behave_current_week").equals("7,4") && tile(main, "toll_driver").contains("45.70"));
            portal.hand("PNA|0|1|1|561|0|{\"url\":\"/persons/0815AB/drivertimes\",\"errorStr\":\"\",\"statusCode\":200,\"response\":{"
                    + state + "\"shiftDaySteerTime\":14400,\"shiftDayRemainingTimeCombined\":5400}}|*");
            PnaQueue.await("pushed driving time", () -> tile(main, "driver_time_left").equals("01:30"));
        }
    }

    /** The value that the dashboard's tile of the state shows. */
    private static String tile(Activity screen, String id) {
        // String.valueOf turns a missing tile into "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(find(screen.getWindow().getDecorView(), id));
    }

    /**
     * Searches depth-first and returns the value of the first StateView whose state id matches, or
     * null if none does.
     */
    private static String find(View v, String id) {
        if (v instanceof StateView && ((StateView) v).getState() != null && id.equals(((StateView) v).getState().getId()))
            return ((StateView) v).getState().getValue();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }
}
