/*
 * Inserts and updates PNA rows through PnaProvider's URI and counts FlowEvent.GLOBAL_MESSAGE_ADDED
 * events. Only a row that becomes ready to send may wake the sender, whether by insert or by an
 * update that hits a row. The App subclass skips the start sequence, so the provider is the only
 * part under test.
 */
package de.belmeza.yellowfleetapp.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The PNA queue: rows stored through the provider, and the sender woken for rows ready to send. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PnaProviderTest.App.class)
public class PnaProviderTest {

    /** The app without its start sequence; the providers of the manifest still run. */
    public static class App extends YellowFleetApp {
        /**
         * The empty onCreate keeps the app's start sequence from queueing rows or posting events
         * before the test runs.
         */
        @Override
        public void onCreate() {
        }
    }

    /**
     * Every column gets a fixed value, so rows differ only in pna_number and status. The pna text
     * ends with the number; for 18 it reads "PNA|1|1|1|18|*".
     */
    private static ContentValues row(int pnaNumber, MSG_STATE status) {
        ContentValues v = new ContentValues();
        v.put("yfcounter", 1);
        v.put("imei", "356938035643809");
        v.put("inserttime", 1000L);
        v.put("updatetime", 1000L);
        v.put("status", status.toDB());
        v.put("gpsfix", 0);
        v.put("gps", "");
        v.put("trycounter", 0);
        v.put("driverkey", "");
        v.put("drivername", "");
        v.put("pna_number", pnaNumber);
        v.put("pna", "PNA|1|1|1|" + pnaNumber + "|*");
        return v;
    }

    @Test
    public void onlyARowReadyToSendWakesTheSender() throws Throwable {
        ContentResolver resolver = YellowFleetApp.getAppContext().getContentResolver();
        AtomicInteger woken = new AtomicInteger();
        // Each event increments the counter. The token is kept so the finally block can
        // unsubscribe and the listener does not outlive the test.
        long token = Flow.instance().subscribe(FlowEvent.GLOBAL_MESSAGE_ADDED, (Object o) -> woken.incrementAndGet());
        try {
            // The returned URI is kept because its last path segment is the row id, which the
            // update later targets.
            Uri processed = resolver.insert(PnaProvider.URI, row(18, MSG_STATE.STATUS_READY_TO_PROCESS));
            // The count is read right after insert, so any notification must already have happened
            // inside the insert call.
            assertEquals(0, woken.get());
            resolver.insert(PnaProvider.URI, row(20, MSG_STATE.STATUS_READY_TO_SEND));
            assertEquals(1, woken.get());

            ContentValues ready = new ContentValues();
            ready.put("status", MSG_STATE.STATUS_READY_TO_SEND.toDB());
            resolver.update(PnaProvider.URI, ready, "_id = ?", new String[]{processed.getLastPathSegment()});
            // Moving the row for 18 to ready to send wakes the sender once more, taking the count
            // from 1 to 2.
            assertEquals(2, woken.get());
            // An update that matches no row leaves the count at 2.
            resolver.update(PnaProvider.URI, ready, "_id = ?", new String[]{"999"});   // no row
            assertEquals(2, woken.get());
        } finally {
            Flow.instance().unsubscribe(token);
        }

        // Two rows are ready to send: the one for 20, inserted that way, and the one for 18,
        // updated; the unmatched update added nothing.
        try (Cursor c = resolver.query(PnaProvider.URI, null, "status = ?", new String[]{String.valueOf(MSG_STATE.STATUS_READY_TO_SEND.toDB())}, null)) {
            assertEquals(2, c.getCount());
        }
    }
}
