/*
 * Checks two history clean-ups on the PNA table. store inserts rows straight through PnaProvider
 * with fixed metadata and a chosen number, text and status. Utils then clears them, and stored
 * reads back number/status pairs in insert order. Assertions filter by message number so rows from
 * other tests do not count.
 */
package de.belmeza.yellowfleetapp.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnaProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Clearing the history removes the sent messages of a module, or the workflow messages of deleted tours. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class HistoryClearTest {

    private static ContentResolver resolver() {
        return YellowFleetApp.getAppContext().getContentResolver();
    }

    private static void store(int pnaNumber, String pna, MSG_STATE status) {
        // Every row gets counter 1, times 1000 and empty GPS and driver fields; only the number,
        // the text and the status vary.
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
        v.put("pna", pna);
        resolver().insert(PnaProvider.URI, v);
    }

    /** The stored messages of the given numbers, as number/status (the queue outlives a test) */
    private static List<String> stored(String pnaNumbers) {
        List<String> rows = new ArrayList<>();
        // pnaNumbers goes into the IN clause as given, for example "403, 73"; ordering by _id
        // keeps insert order.
        try (Cursor c = resolver().query(PnaProvider.URI, null, "pna_number IN ( " + pnaNumbers + " )", null, "_id")) {
            while (c.moveToNext())
                rows.add(c.getInt(c.getColumnIndexOrThrow("pna_number")) + "/" + c.getInt(c.getColumnIndexOrThrow("status")));
        }
        return rows;
    }

    @Test
    public void clearingAModuleRemovesItsCompletedMessagesOnly() {
        store(403, "PNA|1|1|1|403|*", MSG_STATE.STATUS_COMPLETE);
        store(403, "PNA|1|1|1|403|*", MSG_STATE.STATUS_READY_TO_SEND);
        store(73, "PNA|1|1|1|73|*", MSG_STATE.STATUS_COMPLETE);

        // Clearing FUEL removes the completed 403 but keeps the ready-to-send 403, and it leaves
        // 73 untouched.
        assertTrue(Utils.clearHistoryFromPnaTable(HISTORY_MODULE.FUEL));

        assertEquals(List.of("403/" + MSG_STATE.STATUS_READY_TO_SEND.toDB(), "73/" + MSG_STATE.STATUS_COMPLETE.toDB()), stored("403, 73"));
    }

    @Test
    public void deletedToursTakeTheirWorkflowMessagesAlong() throws Exception {
        // Each 605 text is built by PNAProcessor from a tour id and 0; create returns a future,
        // and get yields the text.
        store(605, PNAProcessor.number(605).addValues(111L, 0).create().get(), MSG_STATE.STATUS_COMPLETE);
        store(605, PNAProcessor.number(605).addValues(222L, 0).create().get(), MSG_STATE.STATUS_READY_TO_SEND);
        store(605, PNAProcessor.number(605).addValues(333L, 0).create().get(), MSG_STATE.STATUS_COMPLETE);

        // Tours 111 and 222 are cleared: 111 goes because it is complete, 222 stays because it is
        // still ready to send, and 333 stays because its tour is not in the set.
        Utils.clearWorkflowHistoryFromPnaTable(Set.of(111L, 222L), new HashMap<>()).get(10, TimeUnit.SECONDS);

        assertEquals(List.of("605/" + MSG_STATE.STATUS_COMPLETE.toDB()), stored("605"));
    }
}
