package de.belmeza.yellowfleetapp.tours.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.cross.libtours.Pnas.IncomingPna;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The legacy tour screen of a registered fleet device lists the tours it received from the portal.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LegacyTourScreenTest {

    private PortalStandInProcess mPortal;

    @Before
    public void registerDevice() throws Exception {
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-legacy-tours"), "{\"pins\":{\"4711\":{}}}").routeHttps();
        PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
    }

    @After
    public void restore() throws Exception {
        mPortal.close();
    }

    private static boolean showsATour(RecyclerView list) {
        // The adapter can still be null before the screen's worker sets it, so a null adapter
        // counts as no tour.
        return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
    }

    @Test
    public void theLegacyTourScreenListsAReceivedTour() throws Exception {
        // The tour is processed on its own thread, and get() blocks until process returns; the
        // case goes on only if that result is true.
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> IncomingPna.Companion.process(603,
            new ArrayList<>(Arrays.asList("PNA", "1", "0", "0", "603", "100", "1", TourScreenTest.TOUR, "*")))).get());

        ToursSurface.RealInternalLegacy screen = Robolectric.buildActivity(ToursSurface.RealInternalLegacy.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.workflows_list);
        // the list loads on a worker
        for (int i = 0; i < 200 && !showsATour(list); i++) {
            // Each pass runs the tasks the worker posted to the main looper. The 200 passes of 20
            // ms sleep cap the wait at about four seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(showsATour(list));
    }
}
