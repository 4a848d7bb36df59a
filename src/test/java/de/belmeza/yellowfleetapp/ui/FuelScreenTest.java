/*
 * Drives one refuelling from start to finish under Robolectric. An incoming PNA 210 carries the
 * fuel card list, and the app answers with its own 210 confirmation. The fuel screen is then
 * filled in, a card is picked from the dialog that the card button opens, and the send menu item
 * queues a 403. The steps share state: the card list stored while the 210 is processed is what the
 * dialog lists later, and PnaQueue is where both outgoing messages are read.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The fuel cards of PNA 210 are offered on the fuel screen, and a refuelling entered there is queued as PNA 403. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class FuelScreenTest {

    @Test
    public void aRefuellingWithAReceivedCardIsQueuedAsPna403() throws Exception {
        // a device with an IMEI (else the screen restarts the app)
        MessagingTestApp.deviceWithImei();
        // the portal sends the card list as escaped XML
        String cardXml = CompressibleJSONObject.escape("<cards><c id=\"1\" t=\"DKV-1\"/><c id=\"2\" t=\"UTA-7\"/></cards>");
        // get waits up to ten seconds for processing to finish, so the card list is stored before
        // the screen is built; a timeout throws and fails the test.
        PortalMsgIn.processPna("PNA|0|1|1|210|" + cardXml + "|*").get(10, TimeUnit.SECONDS);
        assertTrue(PnaQueue.newest(210).contains("|210|0|"));   // the app confirms the cards

        FuelActivity screen = Robolectric.buildActivity(FuelActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) screen.findViewById(R.id.etSummary)).setText("80,50");
        ((EditText) screen.findViewById(R.id.etAmount)).setText("52.3");
        ((EditText) screen.findViewById(R.id.etAdBlueSummary)).setText("12");
        ((EditText) screen.findViewById(R.id.etAdBlueAmount)).setText("10");
        ((EditText) screen.findViewById(R.id.etMileage)).setText("123456");

        // the card button offers the received cards; the driver picks the second
        screen.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the one the card button just opened, so its list view holds the
        // received cards in the order of the message.
        ListView cards = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, cards.getAdapter().getCount());
        assertEquals("UTA-7", cards.getAdapter().getItem(1).toString());
        // Position 1 is zero-based, so this picks the second card, UTA-7; the looper then runs so
        // the choice reaches the fuel_card label.
        cards.performItemClick(cards.getChildAt(1), 1, cards.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper();
        assertEquals("UTA-7", ((TextView) screen.findViewById(R.id.fuel_card)).getText().toString());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_send));
        String pna = PnaQueue.newest(403);
        // The tail shows how the typed text is carried over: amount 52.3, summary "80,50" as 80.5
        // with the comma read as a decimal point, mileage 123456 as 123456.0, then the card,
        // AdBlue amount 10 as 10.0 and AdBlue summary 12 as 12.0.
        assertTrue(pna, pna.endsWith("|403|52.3|80.5|123456.0|UTA-7|10.0|12.0|*"));
        assertTrue(screen.isFinishing());
    }
}
