package de.belmeza.yellowfleetapp.tours.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.cross.libtours.Pnas.IncomingPna;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

/**
 * The tour screen of a registered fleet device shows the tours it received from the portal.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TourScreenTest {

    /** A tour of one destination with one shipment, as the portal sends it (PNA 603/605 JSON). */
    public static final String TOUR = "{\"id\":100,\"number\":\"T-100\",\"description\":\"Hamburg run\",\"createdOn\":1,"
        + "\"destinations\":[{\"id\":200,\"number\":\"D-1\",\"description\":\"Depot\",\"createdOn\":1,\"position\":1,"
        + "\"shipments\":[{\"id\":300,\"number\":\"S-1\",\"description\":\"Pallets\",\"createdOn\":1,\"position\":1,\"city\":\"Berlin\",\"action\":1}]}]}";

    private PortalStandInProcess mPortal;
    /** The screens a case opened: each is closed after it, as a screen left open keeps its subscriptions. */
    private final List<ActivityController<ToursSurface.RealInternalModern>> mScreens = new ArrayList<>();

    @Before
    public void registerDevice() throws Exception {
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-tours"), "{\"pins\":{\"4711\":{}}}").routeHttps();
        PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
    }

    @After
    public void restore() throws Exception {
        for (ActivityController<ToursSurface.RealInternalModern> screen : mScreens)
            screen.pause().stop().destroy();
        mPortal.close();
    }

    private ActivityController<ToursSurface.RealInternalModern> openScreen() {
        ActivityController<ToursSurface.RealInternalModern> screen = Robolectric.buildActivity(ToursSurface.RealInternalModern.class).setup();
        // Recording the controller here is what lets restore close it.
        mScreens.add(screen);
        return screen;
    }

    private static boolean showsATour(RecyclerView list) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            int type = list.getAdapter().getItemViewType(i);
            // Only tour rows count, active or inactive; the map and bar rows that come first do
            // not.
            if (type == TourItemType.TOUR_OVERVIEW_INACTIVE.valueOfType() || type == TourItemType.TOUR_OVERVIEW_ACTIVE.valueOfType())
                return true;
        }
        return false;
    }

    @Test
    public void theTourScreenShowsAReceivedTour() throws Exception {
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> IncomingPna.Companion.process(603,
            new ArrayList<>(Arrays.asList("PNA", "1", "0", "0", "603", "100", "1", TOUR, "*")))).get());

        ToursSurface.RealInternalModern screen = openScreen().get();
        RecyclerView list = screen.findViewById(R.id.collection);
        // the overview loads on a worker: map and bar come first, the tour follows
        for (int i = 0; i < 200 && !showsATour(list); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // 200 passes of 20 ms cap the wait at about four seconds.
            Thread.sleep(20);
        }
        assertTrue(showsATour(list));
    }

    @Test
    public void aDestinationWithSevenDocumentsListsSixOfThem() throws Exception {
        StringBuilder files = new StringBuilder();
        // Builds seven comma-separated file objects: for i = 1 no comma is added, and the result
        // starts {"ref":"f1","name":"Doc 1.pdf",...}.
        for (int i = 1; i <= 7; i++)
            files.append(i > 1 ? "," : "").append("{\"ref\":\"f").append(i).append("\",\"name\":\"Doc ").append(i)
                .append(".pdf\",\"type\":\"application/pdf\",\"size\":10}");
        // The matched text occurs only in the destination, so the files array goes into the
        // destination and not into the shipment; if it stops matching, the tour stays unchanged
        // and the attachments row never appears.
        String tour = TOUR.replace("\"position\":1,\"shipments\"", "\"position\":1,\"files\":[" + files + "],\"shipments\"");
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> IncomingPna.Companion.process(603,
            new ArrayList<>(Arrays.asList("PNA", "1", "0", "0", "603", "100", "1", tour, "*")))).get());

        ActivityController<ToursSurface.RealInternalModern> screen = openScreen();
        // The tour row is clicked to open the tour, whose list then holds the destination's rows.
        PnaQueue.awaitValue("the tour listed", () -> TourStateTest.row(screen, TourItemType.TOUR_OVERVIEW_INACTIVE, TourItemType.TOUR_OVERVIEW_ACTIVE)).performClick();
        // the destination's block of documents has six fields: it shows the first six (a seventh failed the list's layout)
        View documents = PnaQueue.awaitValue("the documents listed", () -> TourStateTest.row(screen, TourItemType.DESTINATION_ATTACHMENTS));
        // The sixth field shows the sixth document, so the list holds at least six of the seven.
        assertEquals("Doc 6.pdf", ((TextView) documents.findViewById(R.id.field_file_6)).getText().toString());
    }
}
