/*
 * Writes rows straight into drivingtime.db through DatabaseHelper and reads them back with
 * getBookingListItems, which takes a driver key and an entry-date range as strings. The helpers
 * build table objects whose prepareItem values go into insert. booking fixes the plate and the
 * drive action, so only the fields under test vary.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingListItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** drivingtime.db: the booking list of a driver and the history joined to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DrivingTimeDatabaseTest {

    private static BookingTable booking(int portalId, String driver, long entry, long created, int deleted) {
        BookingTable b = new BookingTable();
        b.portalId = portalId;
        b.driverHexKey = driver;
        b.carIdent = "HH-YF 1";
        b.action = BookingTable.ACTION_DRIVE;
        b.entryDate = entry;
        b.createDate = created;
        b.deleted = deleted;
        return b;
    }

    private static BookingHistoryTable history(int portalId, long editDate, String remarks) {
        BookingHistoryTable h = new BookingHistoryTable();
        h.PortalId = portalId;
        h.EditDate = editDate;
        h.Remarks = remarks;
        return h;
    }

    @Test
    public void listsTheDriversLiveBookingsInsideTheBoundsWithTheirHistory() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();

        db.insert(BookingTable.TABLE, null, booking(7, "A1", 300, 1, 0).prepareItem());
        db.insert(BookingTable.TABLE, null, booking(8, "A1", 200, 2, 0).prepareItem());
        db.insert(BookingTable.TABLE, null, booking(9, "A1", 250, 3, 1).prepareItem());   // deleted
        db.insert(BookingTable.TABLE, null, booking(10, "B2", 220, 4, 0).prepareItem());  // other driver
        db.insert(BookingTable.TABLE, null, booking(11, "A1", 100, 5, 0).prepareItem());  // on the lower bound
        db.insert(BookingHistoryTable.TABLE, null, history(7, 20, "second edit").prepareItem());
        db.insert(BookingHistoryTable.TABLE, null, history(7, 10, "first edit").prepareItem());

        // The arguments are the driver, the lower entry date and the upper entry date. Of the five
        // rows, 9 is deleted, 10 belongs to B2, and 11 sits at exactly 100 and is left out, so the
        // lower bound does not include its own value.
        List<BookingListItem> items = helper.getBookingListItems(new String[]{"A1", "100", "400"});

        assertEquals(2, items.size());
        // 8 (entry 200) comes before 7 (entry 300): items are ordered by entry date, not by
        // insertion order or portal id.
        assertEquals(8, items.get(0).bookingTable.portalId);
        // A booking without history gets an empty list.
        assertEquals(0, items.get(0).bookingHistory.size());
        assertEquals(7, items.get(1).bookingTable.portalId);
        // History is ordered by edit date: the edit at 10 comes first, though it was inserted
        // last.
        assertEquals("first edit", items.get(1).bookingHistory.get(0).Remarks);
        assertEquals("second edit", items.get(1).bookingHistory.get(1).Remarks);
        helper.close();
    }

    @Test
    public void aSecondBookingOfTheSameDriverAndCreateDateReplacesTheFirst() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();

        db.insert(BookingTable.TABLE, null, booking(1, "A1", 150, 42, 0).prepareItem());
        db.insert(BookingTable.TABLE, null, booking(2, "A1", 160, 42, 0).prepareItem());

        List<BookingListItem> items = helper.getBookingListItems(new String[]{"A1", "0", "1000"});
        // Both rows share driver A1 and create date 42; only the later insert, portal id 2,
        // remains.
        assertEquals(1, items.size());
        assertEquals(2, items.get(0).bookingTable.portalId);
        helper.close();
    }
}
