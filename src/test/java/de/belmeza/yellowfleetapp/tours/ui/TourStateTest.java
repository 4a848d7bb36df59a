package de.belmeza.yellowfleetapp.tours.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A tour with a workflow comes from the portal (PNA 603); the driver opens it on the tour screen and
 * opens its shipment (drawn in the theme's colour) and taps the state button of its destination: the destination keeps the state in tours.db and the
 * state goes to the portal as PNA 663 on destination level. The app is YellowFleetApp itself, which
 * attaches the tour library to TourStorage and TourPnaProcessor.
 */
@RunWith(RobolectricTestRunner.class)
public class TourStateTest {

    private static final String WORKFLOW = "{\"mode\":\"STRICT_ORDERED\",\"id\":7,"
        + "\"links\":[{\"from\":null,\"to\":1,\"sort\":1,\"type\":\"DEFAULT\"}],"
        + "\"nodes\":[{\"id\":1,\"type\":\"STATE\",\"params\":{\"l\":\"arrived\",\"ident\":\"arrived\",\"aid\":11,\"actions\":[],"
        + "\"s\":[{\"l\":\"de\",\"t\":\"Angekommen\"}]}}]}";

    private static final String TOUR = "{\"id\":100,\"number\":\"T-100\",\"description\":\"Hamburg run\",\"createdOn\":1,"
        + "\"workflows\":[" + WORKFLOW + "],"
        + "\"destinations\":[{\"id\":200,\"number\":\"D-1\",\"description\":\"Depot\",\"createdOn\":1,\"position\":1,\"workflow\":7,"
        + "\"shipments\":[{\"id\":300,\"number\":\"S-1\",\"description\":\"Pallets\",\"createdOn\":1,\"position\":1,\"city\":\"Berlin\",\"action\":1}]}]}";

    /** The row of the given kind, scrolled into view, or null while the list does not show one. */
    static View row(ActivityController<?> screen, TourItemType... types) {
        RecyclerView list = screen.get().findViewById(R.id.collection);
        // the overview and the one-tour list share view type numbers
        boolean overview = list.getAdapter() instanceof AllToursAdapter;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            for (TourItemType type : types)
                if (list.getAdapter().getItemViewType(i) == type.valueOfType() && type.name().startsWith("TOUR_OVERVIEW") == overview) {
                    list.scrollToPosition(i);
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                    return holder == null ? null : holder.itemView;
                }
        return null;
    }

    @Test
    public void aDestinationStateTappedOnTheTourScreenGoesToThePortal() throws Exception {
        SCRegistration.Mode.FLEET.set(RuntimeEnvironment.getApplication());
        MessagingTestApp.deviceWithImei();
        PnaQueue.await("the PNA descriptions", () -> YellowFleetApp.PnaDescriptions.isDone());
        PortalMsgIn.processPna("PNA|0|1|1|603|100|1|" + TOUR + "|*").get(10, TimeUnit.SECONDS);
        PnaQueue.first(603, "|100|0|");

        ActivityController<ToursSurface.RealInternalModern> screen = Robolectric.buildActivity(ToursSurface.RealInternalModern.class).setup();
        PnaQueue.awaitValue("the tour listed", () -> row(screen, TourItemType.TOUR_OVERVIEW_INACTIVE, TourItemType.TOUR_OVERVIEW_ACTIVE)).performClick();
        // the screen opens the tour in a new instance of itself
        View destination = PnaQueue.awaitValue("the tour opened", () -> row(screen, TourItemType.DESTINATION_BODY));
        // its shipment row is drawn in the theme's colour (a drawable there read as a colour gives magenta)
        PnaQueue.awaitValue("the shipment listed", () -> row(screen, TourItemType.SHIPMENT_HEAD_ACTIVE, TourItemType.SHIPMENT_HEAD_INACTIVE)).performClick();
        View shipment = PnaQueue.awaitValue("the shipment opened", () -> row(screen, TourItemType.SHIPMENT_BODY_MAIN));
        assertNotEquals(Color.MAGENTA, ((ColorDrawable) shipment.findViewById(R.id.area_collection).getBackground()).getColor());
        View button = destination.findViewById(R.id.btn_states);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();

        String pna = PnaQueue.first(663);
        // destination level (2), the destination, the state's title and action, its action id and ident
        assertTrue(pna, pna.matches("PNA\\|\\d+\\|\\d+\\|663\\|2\\|200\\|Angekommen\\|0\\|11\\|arrived\\|.*"));
        // and the destination keeps its state in tours.db, stored after the PNA is queued (TourStorage takes no looper thread)
        String progress = PnaQueue.awaitValue("the destination's state stored", () -> {
            try {
                return Executors.newSingleThreadExecutor().submit(() -> TourStorage.instance().getTour(100L).getProgressData().stream().findFirst().orElse(null)).get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(progress, progress.contains("{\"stateText\":\"Angekommen\",\"state\":\"custom\",\"portalId\":200,\"currentWFStep\":1}"));
    }
}
