/*
 * Under the default app, the case registers fleet mode and an IMEI and waits for the PNA
 * descriptions. It then feeds the tour with its two-link workflow as PNA 603 through PortalMsgIn
 * and opens the modern tour screen. It opens the tour, taps the destination's state button and
 * reads the PNA 663. It then taps the destination's history button, builds HistoryMainUI from the
 * intent the screen started, and reads the second row of its list. row and PnaQueue.awaitValue
 * together poll until the wanted views exist, because lists load on workers.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Goes on from TourStateTest: after the destination's state went out as PNA 663, the destination's history
 * button on the tour screen opens HistoryMainUI (workflow history of that destination), which lists the state.
 * The workflow ends with a link from the state to the end: without one the library marks the destination
 * with an error once the state is set, and the tour screen no longer shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class TourHistoryTest {

    /** TourStateTest's tour, its workflow with the end link. */
    private static final String TOUR = "{\"id\":100,\"number\":\"T-100\",\"description\":\"Hamburg run\",\"createdOn\":1,"
        + "\"workflows\":[{\"mode\":\"STRICT_ORDERED\",\"id\":7,\"links\":[{\"from\":null,\"to\":1,\"sort\":1,\"type\":\"DEFAULT\"},{\"from\":1,\"to\":null,\"sort\":1,\"type\":\"DEFAULT\"}],"
        + "\"nodes\":[{\"id\":1,\"type\":\"STATE\",\"params\":{\"l\":\"arrived\",\"ident\":\"arrived\",\"aid\":11,\"actions\":[],"
        + "\"s\":[{\"l\":\"de\",\"t\":\"Angekommen\"}]}}]}],"
        + "\"destinations\":[{\"id\":200,\"number\":\"D-1\",\"description\":\"Depot\",\"createdOn\":1,\"position\":1,\"workflow\":7,"
        + "\"shipments\":[{\"id\":300,\"number\":\"S-1\",\"description\":\"Pallets\",\"createdOn\":1,\"position\":1,\"city\":\"Berlin\",\"action\":1}]}]}";

    /** The first row of the list showing the given kind, or null while there is none. */
    private static View row(ActivityController<?> screen, boolean overview, TourItemType type) {
        // The same list view shows either the overview or one tour, and the adapter's class tells
        // which.
        RecyclerView list = screen.get().findViewById(R.id.collection);
        // A row counts only when its type number matches and its adapter is AllToursAdapter
        // exactly when the overview is asked for, because the same number can appear in both
        // lists.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            if (list.getAdapter().getItemViewType(i) == type.valueOfType() && (list.getAdapter() instanceof AllToursAdapter) == overview) {
                list.scrollToPosition(i);
                // The holder is null until layout has placed the scrolled-to position, and that
                // null makes awaitValue try again.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
        return null;
    }

    @Test
    public void aDestinationStateShowsInItsHistory() throws Exception {
        SCRegistration.Mode.FLEET.set(RuntimeEnvironment.getApplication());
        MessagingTestApp.deviceWithImei();
        // The descriptions must be loaded before any PNA is processed.
        PnaQueue.await("the PNA descriptions", () -> YellowFleetApp.PnaDescriptions.isDone());
        // get blocks for up to ten seconds until the 603 has been processed.
        PortalMsgIn.processPna("PNA|0|1|1|603|100|1|" + TOUR + "|*").get(10, TimeUnit.SECONDS);

        ActivityController<ToursSurface.RealInternalModern> screen = Robolectric.buildActivity(ToursSurface.RealInternalModern.class).setup();
        // A tour not yet started shows as TOUR_OVERVIEW_INACTIVE, and clicking it opens the tour.
        PnaQueue.awaitValue("the tour listed", () -> row(screen, true, TourItemType.TOUR_OVERVIEW_INACTIVE)).performClick();
        View destination = PnaQueue.awaitValue("the tour opened", () -> row(screen, false, TourItemType.DESTINATION_BODY));
        destination.findViewById(R.id.btn_states).performClick();
        // The PNA 663 is read before the history is opened, so the state has gone out.
        PnaQueue.first(663);

        // the destination's history button
        PnaQueue.awaitValue("the destination still shown", () -> row(screen, false, TourItemType.DESTINATION_BODY))
            .findViewById(R.id.action_history).performClick();
        // Robolectric records the started intent but does not start the activity, so the history
        // screen is built from the intent here.
        Intent open = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(HistoryMainUI.class.getName(), open.getComponent().getClassName());

        HistoryMainUI history = Robolectric.buildActivity(HistoryMainUI.class, open).setup().get();
        RecyclerView list = history.findViewById(android.R.id.list);
        // a day header, then the state entry
        String shown = PnaQueue.awaitValue("the history listed", () -> {
            // Until the header and the entry are both in, this returns null and the wait goes on.
            if (list.getAdapter().getItemCount() < 2) return null;
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
            return holder == null ? null : ((TextView) holder.itemView.findViewById(android.R.id.text1)).getText().toString();
        });
        // Exactly two rows: one day header and the one state entry.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Destination status set: Angekommen", shown);
    }
}
