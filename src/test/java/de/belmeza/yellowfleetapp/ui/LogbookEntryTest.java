/*
 * Drives the logbook screens with the messaging test app. The first test feeds a PNA 72 with two
 * entries through PortalMsgIn and waits until the list draws both. A tap plus a dialog
 * confirmation leads into HistoryInputActivity, whose typed reason is handed back as an activity
 * result that makes the logbook screen queue PNA 73. The second test puts forty reasons straight
 * into the settings provider and checks that a long-press mark does not travel to recycled rows.
 * Both tests idle the main looper by hand, since dialogs, list loads and results appear only once
 * posted main-thread work runs.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The logbook entries of PNA 72 are offered on the logbook screen; one sent with a reason is queued as PNA 73. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class LogbookEntryTest {

    /** The newest row of the query, waiting up to ten seconds while the main looper runs. */
    private static String newest(Uri uri, String column, String where, String arg) throws InterruptedException {
        // awaitValue keeps calling the lambda while it yields null, so a missing cursor or an
        // empty result means "try again" rather than a failure; sorting by _id DESC puts the most
        // recently inserted row first.
        return PnaQueue.awaitValue("a row under " + uri + " for " + arg, () -> {
            // The cursor is closed on every attempt, including those that find nothing.
            try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(uri, null, where, new String[]{arg}, "_id DESC")) {
                return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(column)) : null;
            }
        });
    }

    /**
     * Idling first lets the dialog posted by the previous step exist and be the latest; idling
     * after lets the click's handlers run before the caller continues. The latest dialog must be
     * an AlertDialog or the cast throws.
     */
    private static void press(int button) {
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anEntrySentWithAReasonIsQueuedAsPna73() throws Exception {
        MessagingTestApp.deviceWithImei();
        // The two entries, ids 3 and 7, become the two rows the list waits for; id 7's ident and
        // text reappear in the PNA 73 checked at the end.
        String xml = CompressibleJSONObject.escape("<l><e id=\"3\" i=\"PRIV\" t=\"Privatfahrt\"/><e id=\"7\" i=\"BUS\" t=\"Dienstfahrt\"/></l>");
        // Waiting on the future means the confirmation is already queued when checked; after ten
        // seconds get throws and the test fails.
        PortalMsgIn.processPna("PNA|0|1|1|72|" + xml + "|*").get(10, TimeUnit.SECONDS);
        assertTrue(PnaQueue.newest(72).contains("|72|0|"));   // the app confirms

        LogbookActivity screen = Robolectric.buildActivity(LogbookActivity.class).setup().get();
        press(DialogInterface.BUTTON_POSITIVE);   // the logbook information
        RecyclerView list = screen.findViewById(android.R.id.list);
        // Polls every 20 ms for at most ten seconds, idling the looper each round because the
        // entries load off the main thread; a timeout shows up in the next assert as a wrong
        // count.
        for (long end = System.currentTimeMillis() + 10_000; list.getChildCount() < 2 && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertEquals(2, list.getChildCount());

        // the driver taps the business trip and chooses to give a reason
        list.getChildAt(1).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // This is null if the dialog did not start anything, so a wrong path fails here.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(HistoryInputActivity.class.getName(), asked.intent.getComponent().getClassName());

        // Robolectric does not launch the requested screen itself; it is built from the captured
        // intent so it gets the logbook screen's extras.
        HistoryInputActivity input = Robolectric.buildActivity(HistoryInputActivity.class, asked.intent).setup().get();
        ShadowLooper.idleMainLooper();
        ((ScannableEditTextView) input.findViewById(android.R.id.input)).setText("Kundentermin Ulm");
        shadowOf(input).clickMenuItem(R.id.action_send);   // the fragment handles it but answers false
        // Lets the send's posted work set the result before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // the reason is kept in the input history of the logbook
        assertEquals("Kundentermin Ulm", newest(SettingsProvider.getUri(30), "value", "key = ?", "logbook"));

        // Delivers the input screen's result by hand, as if it had finished. The logbook screen
        // then queues PNA 73, e.g. 7|BUS|Dienstfahrt followed by the reason, and finishes.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        String pna = PnaQueue.newest(73);
        assertTrue(pna, pna.endsWith("|73|7|BUS|Dienstfahrt|Kundentermin Ulm|*"));
        assertTrue(screen.isFinishing());
    }

    /** A row selected in the history is shown selected only in its own place after the list scrolls. */
    @Test
    public void aSelectedHistoryRowStaysWithItsValueWhenTheListScrolls() throws Exception {
        MessagingTestApp.deviceWithImei();
        for (int i = 0; i < 40; i++) {
            ContentValues row = new ContentValues();
            row.put("key", "logbook");
            row.put("value", "Grund " + i);
            // lastuse runs from 1000000 to 1000039; the failure message below assumes the list
            // shows them newest first, so position 0 is Grund 39.
            row.put("lastuse", 1_000_000L + i);
            YellowFleetApp.getAppContext().getContentResolver().insert(SettingsProvider.getUri(30), row);
        }
        Intent intent = new Intent(YellowFleetApp.getAppContext(), HistoryInputActivity.class)
                .putExtra(HistoryInputActivity.PARAMETER_TITLE, "Fahrtzweck")
                .putExtra(HistoryInputActivity.PARAMETER_INPUT_KEY, "logbook")
                .putExtra(HistoryInputActivity.PARAMETER_EMPTY_INPUT_MESSAGE, "Kein Grund?")
                .putExtra(HistoryInputActivity.PARAMETER_EMPTY_INPUT_BUTTON1, "Ja")
                .putExtra(HistoryInputActivity.PARAMETER_EMPTY_INPUT_BUTTON2, "Nein");
        HistoryInputActivity input = Robolectric.buildActivity(HistoryInputActivity.class, intent).setup().get();
        ListView list = input.findViewById(android.R.id.list);
        for (long end = System.currentTimeMillis() + 10_000; list.getChildCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        // Fewer children than rows proves the ListView recycles views, the condition under which a
        // mark could follow a reused row.
        assertTrue(list.getChildCount() < 40);

        // the driver long-presses the newest reason, then scrolls to the oldest ones
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        list.setSelection(39);
        ShadowLooper.idleMainLooper();
        // Without a real scroll the check below would look at the same rows as before and prove
        // nothing.
        assertTrue(list.getFirstVisiblePosition() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            Drawable background = list.getChildAt(i).getBackground();
            // Child i at first visible position f shows Grund (39 - f - i); e.g. f = 30, i = 2
            // names Grund 7. Only a non-transparent ColorDrawable counts as a mark, and the
            // long-pressed row 0 is now off screen.
            assertFalse("Grund " + (39 - list.getFirstVisiblePosition() - i) + " is shown selected",
                    background instanceof ColorDrawable && ((ColorDrawable) background).getColor() != Color.TRANSPARENT);
        }
    }
}
