/*
 * Drives the event feature end to end: a 552 sync passes through PortalMsgIn, and the app's 552
 * answer is read back from PnaQueue. EventActivity is then built and its list polled until the
 * synced key shows. A click and a dialog confirmation must leave a 221 message in the queue
 * carrying that key's columns. Order matters: the device and modules are prepared first, and the
 * sync future is awaited before the activity is built.
 */
package de.belmeza.yellowfleetapp.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.event.ui.EventActivity;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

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
 * An event key the portal syncs to the device (PNA 552, module "events", table event_keys) shows in
 * the event list; the driver picks it, confirms, and the app queues PNA 221 with the event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class EventTest {

    @Test
    public void aSyncedEventKeyIsListedAndSentAsPna221() throws Exception {
        // The device identity is set first, and registerModules runs next, so both are in place
        // before the 552 message is dispatched.
        MessagingTestApp.deviceWithImei();
        MessageRegistrar.get().registerModules();   // as YellowFleetApp.init does

        // the portal syncs one event key (PNA 552, plain JSON); the app answers 552 with the new version
        String sync = "{\"data\":{\"events\":{\"sync\":{\"version\":5},\"data\":[{\"type\":\"tables\",\"table\":\"event_keys\","
                + "\"action\":\"data\",\"columns\":[\"_id\",\"ek_subject\",\"ek_key\",\"ek_color\"],"
                + "\"data\":[[\"7\",\"Panne\",\"EK-7\",\"FF0000\"]]}]}}}";
        // processPna returns a future; waiting up to 10 seconds makes the sync finish before the
        // answer is read, and a timeout throws and fails the test.
        PortalMsgIn.processPna("PNA|0|1|1|552|0|" + sync + "|*").get(10, TimeUnit.SECONDS);
        // Split on '|', index 0 is PNA, 1 the counter, 2 the fleet version, 3 the number and 4 the
        // JSON body, from which data.events is taken.
        JSONObject answer = new JSONObject(PnaQueue.newest(552).split("\\|")[4]).getJSONObject("data").getJSONObject("events");
        // The answer echoes the synced version 5.
        assertEquals(5, answer.getJSONObject("sync").getInt("version"));

        EventActivity screen = Robolectric.buildActivity(EventActivity.class).setup().get();
        RecyclerView list = screen.findViewById(android.R.id.list);
        // Rows can arrive after setup, so the main looper is idled every 20 ms until a child
        // exists or 10 s pass; on timeout the count assertion below fails with 0.
        for (long end = System.currentTimeMillis() + 10_000; list.getChildCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Panne", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // the driver picks the event and confirms it
        row.performClick();
        // Idling lets the click's dialog be shown before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // PNA|counter|fleet version|221|{"data":{...}}|*
        String[] f = PnaQueue.newest(221).split("\\|", -1);
        JSONObject event = new JSONObject(f[4]).getJSONObject("data");
        // The key's _id was synced as the string "7"; org.json's getInt converts numeric strings,
        // so it compares as 7.
        assertEquals(7, event.getInt("_id"));
        assertEquals("Panne", event.getString("ek_subject"));
        assertEquals("EK-7", event.getString("ek_key"));
    }
}
