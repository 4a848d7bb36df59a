package de.belmeza.yellowfleetapp.core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.tours.model.OrderObserver;
import de.belmeza.yellowfleetapp.tours.model.TrailerCheckChamber;
import de.belmeza.yellowfleetapp.tours.ui.TourItemType;
import de.belmeza.yellowfleetapp.tours.ui.ToursSurface;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * A tour destination names its trailer ("trailers": beaconMac, vehicleSign) and its workflow state checks it
 * (correct_trailer_check): when the driver sets that state, the app waits 8 minutes, asks for the coupled trailers
 * (PNA 751) and compares the portal's PNA 750 with the tour's trailer; a different trailer brings up the warning.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TrailerCheckTest {

    /**
     * Workflow 7 has a link from no node to node 1 and a link from node 1 to itself. Node 1 is the
     * state whose action is the trailer check, and the test clicks it twice.
     */
    private static final String WORKFLOW = "{\"mode\":\"STRICT_ORDERED\",\"id\":7,\"links\":[{\"from\":null,\"to\":1,\"sort\":1,\"type\":\"DEFAULT\"},"
        + "{\"from\":1,\"to\":1,\"sort\":1,\"type\":\"DEFAULT\"}],"
        + "\"nodes\":[{\"id\":1,\"type\":\"STATE\",\"params\":{\"l\":\"coupled\",\"ident\":\"coupled\",\"aid\":11,"
        + "\"actions\":[{\"a\":\"correct_trailer_check\",\"p\":{}}],\"s\":[{\"l\":\"de\",\"t\":\"Angekuppelt\"}]}}]}";
    /**
     * The destination uses workflow 7 and names trailer AA:00:42 with sign HH-TR 42. The first PNA
     * 750 reports that id and the second reports a different one.
     */
    private static final String TOUR = "{\"id\":100,\"number\":\"T-100\",\"description\":\"Hamburg run\",\"createdOn\":1,\"workflows\":[" + WORKFLOW + "],"
        + "\"destinations\":[{\"id\":200,\"number\":\"D-1\",\"description\":\"Depot\",\"createdOn\":1,\"position\":1,\"workflow\":7,"
        + "\"trailers\":[{\"beaconMac\":\"AA:00:42\",\"vehicleSign\":\"HH-TR 42\"}],"
        + "\"shipments\":[{\"id\":300,\"number\":\"S-1\",\"description\":\"Pallets\",\"createdOn\":1,\"position\":1,\"city\":\"Berlin\",\"action\":1}]}]}";

    private PortalStandInProcess mPortal;

    @Before
    public void registerDeviceAndShortenTheWait() throws Exception {
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-trailer"), "{\"pins\":{\"4711\":{}}}").routeHttps();
        PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
        // the app's timer, but the trailer check's 8 minutes to its query and the minute for the answer pass in 0 and 300 ms
        YFTimer.IYFTimer timer = YFTimer.instance();
        // Replaces the singleton by reflection with a proxy that forwards every call to the
        // original timer. Only the four-argument scheduleUI gets changed arguments.
        Field instance = YFTimer.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        instance.set(null, Proxy.newProxyInstance(YFTimer.class.getClassLoader(), new Class<?>[]{YFTimer.IYFTimer.class}, (p, m, a) -> {
            // The argument array is changed in place before the forward, so the original timer
            // receives the shortened delay and period together with milliseconds as the unit.
            if (m.getName().equals("scheduleUI") && a.length == 4) { a[1] = 0L; a[2] = 300L; a[3] = TimeUnit.MILLISECONDS; }
            return m.invoke(timer, a);
        }));
    }

    @After
    public void restore() throws Exception {
        mPortal.close();
    }

    /** The message of a shown dialog that contains the text, or null. */
    private static String shownDialogWith(String text) {
        // Only dialogs that are still showing count, and dialogs without the standard message view
        // are skipped. The full message text of the first match is returned.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).map(d -> (TextView) d.findViewById(android.R.id.message))
            .filter(m -> m != null && m.getText().toString().contains(text)).map(m -> m.getText().toString()).findFirst().orElse(null);
    }

    /** The portal reports the trailer coupled (PNA 750: timestamp, not compressed, JSON), the driver sets the destination's state, the check runs to its end. */
    private static void checkWithCoupled(RecyclerView list, long time, String id) throws Exception {
        // Waits until the PNA 750 has been processed before the click, so the chamber compares
        // against this id.
        PortalMsgIn.processPna("PNA|0|1|1|750|" + time + "|0|{\"trailers\":[{\"id\":\"" + id + "\",\"state\":true,\"label\":\"HH-TR\"}]}|*").get(10, TimeUnit.SECONDS);
        // Finds the first adapter position with the destination body's view type. Returning null
        // keeps awaitValue polling until the tour is on screen.
        int destination = PnaQueue.awaitValue("the destination shown", () -> IntStream.range(0, list.getAdapter().getItemCount())
            .filter(i -> list.getAdapter().getItemViewType(i) == TourItemType.DESTINATION_BODY.valueOfType()).boxed().findFirst().orElse(null));
        // Scrolls there first, because findViewHolderForAdapterPosition returns null for positions
        // that are not laid out.
        list.scrollToPosition(destination);
        PnaQueue.awaitValue("the destination's state", () -> list.findViewHolderForAdapterPosition(destination))
            .itemView.findViewById(R.id.btn_states).performClick();
        // Both waits are needed. The first proves the click started a check, so the second cannot
        // pass on the idle state from before the check began.
        PnaQueue.await("the trailer check started", () -> TrailerCheckChamber.instance().isChecking());
        PnaQueue.await("the trailer check done", () -> !TrailerCheckChamber.instance().isChecking());
        // its outcome goes through the tour thread to the screen
        ChainableFuture.runAsync(() -> { }, OrderObserver.tourExecutableCtx()).get(10, TimeUnit.SECONDS);
        // Repeats an always-true wait ten times only for its side effects, giving posted UI work
        // several chances to run.
        for (int i = 0; i < 10; i++) PnaQueue.await("the screen idle", () -> true);
    }

    @Test
    public void aTrailerOtherThanTheTourNamesRaisesTheWrongTrailerWarning() throws Exception {
        // Must be processed before the screen is built, because the screen opens tour 100 from the
        // preference set below.
        PortalMsgIn.processPna("PNA|0|1|1|603|100|1|" + TOUR + "|*").get(10, TimeUnit.SECONDS);
        // the portal's action for a wrong trailer (PNA 150, plain JSON)
        PortalMsgIn.processPna("PNA|0|1|1|150|0|{\"events\":[{\"type\":\"wrong.trailer\",\"action\":\"message\","
            + "\"data\":{\"title\":\"Dispatch\",\"text\":\"Call the dispatcher\"}}]}|*").get(10, TimeUnit.SECONDS);
        // the driver had tour 100 open; the chamber is up, as after the service start
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putLong(ToursSurface.class.getName() + ".current.tour.id", 100L).commit();
        // Called only to create the singleton, so that the state click finds a chamber.
        TrailerCheckChamber.instance();
        RecyclerView list = Robolectric.buildActivity(ToursSurface.RealInternalModern.class).setup().get().findViewById(R.id.collection);

        // the trailer the tour names: the app asks for the coupled trailers (PNA 751), finds it, and warns of nothing
        checkWithCoupled(list, 1700000000L, "AA:00:42");
        // Asserts that the check asked the portal for the coupled trailers.
        PnaQueue.first(751);
        // HH-TR 42 appears only in the wrong-trailer warning, so no dialog containing it means the
        // first check found the right trailer.
        assertNull(shownDialogWith("HH-TR 42"));
        assertNull(shownDialogWith("Call the dispatcher"));

        // another trailer: the warning names the one the tour expects
        checkWithCoupled(list, 1700000060L, "AA:00:99");
        // AA:00:99 differs from the tour's AA:00:42, so the warning names HH-TR 42, the sign given
        // in TOUR.
        assertEquals("Warning: trailer HH-TR 42 is not coupled.", PnaQueue.awaitValue("the wrong-trailer warning", () -> shownDialogWith("HH-TR 42")));
        // The action from PNA 150 shows too, as a dialog of its own.
        PnaQueue.awaitValue("the portal's action for a wrong trailer", () -> shownDialogWith("Call the dispatcher"));
    }
}
