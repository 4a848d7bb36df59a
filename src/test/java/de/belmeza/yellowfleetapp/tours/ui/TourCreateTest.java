/*
 * Drives the two screens on which a driver creates an order by hand, under MessagingTestApp with a
 * device IMEI. The first case fills the legacy create screen and picks Unload from its action
 * dialog, then sends. It waits through PnaQueue until a PNA 606 is queued and the screen is
 * finishing, unpacks that PNA and checks the order JSON. It then feeds the portal's 608 answer
 * through PortalMsgIn and reads the tour back from TourStorage under the portal tour ID. The
 * second case sends from the workflow create screen and checks that the error dialog keeps the
 * screen open until its positive button is clicked.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import de.belmeza.cross.libtours.interfaces.IStorage;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.ui.legacy.TourCreateActivity;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The driver creates an order by hand (the "create" action of the tour screens): the screen sends it to the portal
 * as PNA 606 and closes; the portal's answer (PNA 608) gives it portal IDs, and the order is stored in tours.db.
 * Where the workflow screens' create screen cannot store the order, it shows the error until the driver confirms it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class TourCreateTest {

    @Test
    public void aCreatedOrderIsSentAndStoredUnderItsPortalIds() throws Exception {
        // a device with an IMEI (else the screen restarts the app)
        MessagingTestApp.deviceWithImei();

        TourCreateActivity screen = Robolectric.buildActivity(TourCreateActivity.class).setup().get();
        ((ScannableEditTextView) screen.findViewById(R.id.order_number)).setText("A-77");
        ((ScannableEditTextView) screen.findViewById(R.id.order_name1)).setText("Miller");
        ((EditText) screen.findViewById(R.id.order_city)).setText("Berlin");
        // the order's fields are shown at once; the form section stays hidden while the portal has set no default form
        for (int field : new int[]{R.id.order_number, R.id.order_name1, R.id.order_city}) {
            assertTrue("field shown", screen.findViewById(field).isShown());
        }
        assertFalse("form section hidden", screen.findViewById(R.id.ll_form).isShown());
        // the driver picks the action by its word: Unload is a delivery, the tour library's action 0
        screen.findViewById(R.id.order_action).performClick();
        // The action picker is the latest dialog shown, and its list holds the action words.
        ListView actions = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String unload = screen.getString(R.string.order_action_offload);
        // The entry is matched by its text, so the order of the actions does not matter; if no
        // entry matches, nothing is clicked and the check of the shown action fails.
        for (int i = 0; i < actions.getCount(); i++) {
            if (unload.equals(actions.getItemAtPosition(i).toString())) shadowOf(actions).performItemClick(i);
        }
        // The item click's effects are posted to the main looper, and idling applies them before
        // the action field is read.
        ShadowLooper.idleMainLooper();
        assertEquals(unload, ((TextView) screen.findViewById(R.id.order_action)).getText().toString());
        // clickMenuItem returns true only when the menu handled the send item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_send));

        // the screen sends on workers and closes when the order is handed over
        PnaQueue.await("PNA 606 queued and the screen closed", () -> !PnaQueue.rows(606).isEmpty() && screen.isFinishing());
        assertTrue(screen.isFinishing());
        // ParsePNA turns the queued row into fields, of which content and contenttype are read
        // here.
        JSONObject values = ParsePNA.execute(PnaQueue.rows(606).get(0), null);
        String content = values.getString("content");
        // When contenttype is 2 the content is Base64-decoded and gunzipped into UTF-8 JSON; any
        // other value is read as plain JSON text.
        JSONObject order = new JSONObject(values.getInt("contenttype") == 2
                ? new String(GzipUtils.decompress(Base64YF.decode(content)), StandardCharsets.UTF_8) : content);
        assertEquals("A-77", order.getString("number"));
        JSONObject destination = order.getJSONArray("destinations").getJSONObject(0);
        JSONObject shipment = destination.getJSONArray("shipments").getJSONObject(0);
        assertEquals("Miller", shipment.getString("name1"));
        assertEquals("Berlin", shipment.getString("city"));
        // Unload maps to action 0, as the action picked above must.
        assertEquals(0, shipment.getInt("action"));

        // the portal answers with its IDs for the order's tour, destination and shipment
        PortalMsgIn.processPna("PNA|0|1|1|608|" + new JSONObject().put("portal_tour_id", 9100).put("portal_destination_id", 9200)
                .put("portal_shipment_id", 9300).put("display_tour_id", order.getLong("id"))
                .put("display_destination_id", destination.getLong("id")).put("display_shipment_id", shipment.getLong("id")) + "|*")
                .get(10, TimeUnit.SECONDS);
        // The read runs on a single worker thread off the main looper, and get() waits for it.
        // 9100 is the portal_tour_id from the 608 answer, so finding the tour under it shows that
        // the portal IDs were applied.
        IStorage.ToursData stored = Executors.newSingleThreadExecutor().submit(() -> TourStorage.instance().getTour(9100L)).get();
        assertEquals(1, stored.getTours().size());
        // The stored tour is JSON text, so the order number is checked as a substring.
        assertTrue(stored.getTours().get(0).contains("\"number\":\"A-77\""));
    }

    @Test
    public void anOrderTheWorkflowScreenCannotStoreShowsTheErrorUntilConfirmed() throws Exception {
        MessagingTestApp.deviceWithImei();

        de.belmeza.yellowfleetapp.workflows.ui.TourCreateActivity screen =
                Robolectric.buildActivity(de.belmeza.yellowfleetapp.workflows.ui.TourCreateActivity.class).setup().get();
        ((ScannableEditTextView) screen.findViewById(R.id.order_number)).setText("A-78");
        ((EditText) screen.findViewById(R.id.order_city)).setText("Berlin");
        // Only the number and city are filled; the send still goes ahead, and storing then fails.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_send));

        // a new database lacks the legacy order tables (dropped with version 39), so storing fails:
        // the error stays shown and the screen open until the driver confirms it
        androidx.appcompat.app.AlertDialog error = PnaQueue.awaitValue("error dialog",
                () -> (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog());
        // Idling runs the pending dialog work, so isShowing reflects the shown state.
        ShadowLooper.idleMainLooper();
        assertTrue(error.isShowing());
        assertFalse(screen.isFinishing());
        // Confirming the error is what lets the screen finish, which the idle on the next line
        // applies.
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }
}
