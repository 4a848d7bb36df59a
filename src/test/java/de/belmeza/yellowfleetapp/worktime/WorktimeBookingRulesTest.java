/*
 * Checks the working-time booking rules in Utils against request-queue rows built by hand. The
 * rules covered are which queued booking counts as a person's last one, how recent activities are
 * weighted, when a new booking repeats the last one, how long sent bookings stay in the history,
 * how a per-person answer to the double-booking question is stored and reset, and that a history
 * entry joins only one convoy group. Rows are made from a MatrixCursor through
 * ApiRequestQueueTable.getItem, so no database is needed, and Robolectric supplies the Android
 * classes and the preferences.
 */
package de.belmeza.yellowfleetapp.worktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.MatrixCursor;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;

import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.worktime.model.OnlineLastBooking;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules of the working-time bookings: last bookings, double bookings, convoy grouping. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WorktimeBookingRulesTest
{
    /**
     * A fixed clock handed to lastBookingsOf, so that the 30-day window and the 40-day-old row do
     * not depend on when the test runs.
     */
    private static final long NOW = 1_700_000_000_000L;

    /** A queued booking row as the request queue stores it (newest rows first in the lists below). */
    private static ApiRequestQueueTable row(long id, String person, String cc, String act, long time, ApiRequestQueueTable.Status status) throws Exception
    {
        // The booking input under the Utils.IN_* keys. Display names are made from the ids ("P
        // p1", "A a1"), and a blank cost centre gets a blank name, as row 1 of the first test
        // uses.
        final JSONObject input = new JSONObject()
                .put(Utils.IN_PERSON, person).put(Utils.IN_PERSON_NAME, "P " + person)
                .put(Utils.IN_ACTIVITY, act).put(Utils.IN_ACTIVITY_NAME, "A " + act)
                .put(Utils.IN_COSTCENTER, cc).put(Utils.IN_COSTCENTER_NAME, cc.isEmpty() ? "" : "C " + cc)
                .put(Utils.IN_TIME, time);
        // These are the column names that ApiRequestQueueTable.getItem reads, with one row per
        // cursor.
        final MatrixCursor c = new MatrixCursor(new String[]{"_id", "inserted", "status", "location", "inputraw", "rprovider", "resultrecv", "finalized", "trying"});
        // The insertion time is the booking time, the raw input is wrapped in a version 2 envelope
        // with an IMEI, and the provider column names Utils.BookingRequest. The finalized column
        // stays 0.
        c.addRow(new Object[]{id, time, status.toDB(), "",
                new JSONObject().put("version", 2).put("imei", "123456789012345").put("input", input).toString(),
                Utils.BookingRequest.class.getName(), "", 0L, 0});
        // A new MatrixCursor sits before its first row, so it must be moved onto the row before
        // getItem reads it.
        c.moveToFirst();
        return ApiRequestQueueTable.getItem(c);
    }

    @Test
    public void lastBookingIsTheNewestOfThePersonsAndFailedOnesDoNotCount() throws Exception
    {
        final List<ApiRequestQueueTable> rows = new ArrayList<>();
        rows.add(row(4, "other", "cc9", "a9", NOW - 1000, ApiRequestQueueTable.Status.STATUS_READY));
        rows.add(row(3, "p1", "cc2", "a3", NOW - 2000, ApiRequestQueueTable.Status.STATUS_ERROR));
        rows.add(row(2, "p1", "cc1", "a1", NOW - 3000, ApiRequestQueueTable.Status.STATUS_COMPLETED));
        rows.add(row(1, "p1", "", "a2", NOW - 4000, ApiRequestQueueTable.Status.STATUS_COMPLETED));
        rows.add(row(0, "p1", "cc1", "a1", NOW - TimeUnit.DAYS.toMillis(40), ApiRequestQueueTable.Status.STATUS_COMPLETED));

        // Only bookings of the persons in the set count, so row 4 of "other" is skipped although
        // it is newer than every p1 row.
        final Utils.LastBookings last = Utils.lastBookingsOf(rows, Set.of("p1"), NOW);

        // Row 3 is newer but failed (STATUS_ERROR), so the last booking comes from row 2: cost
        // centre cc1 and activity a1.
        assertEquals("cc1", last.lastBooking().first);
        assertEquals("a1", last.lastBooking().second);
        // shares of the bookings of the last 30 days: a1 once, a2 once; the 40 days old one and the failed one don't count
        assertEquals(0.5f, last.recentlyActivities().get("a1"), 0.0001f);
        assertEquals(0.5f, last.recentlyActivities().get("a2"), 0.0001f);
        // a9 belongs to another person, so it gets no entry at all, not even a share of zero.
        assertFalse(last.recentlyActivities().containsKey("a9"));
    }

    @Test
    public void withoutBookingsTheLastBookingIsEmpty() throws Exception
    {
        // The only row belongs to another person, so p1 has no booking. Both halves of the pair
        // are null, and the share map is empty rather than null.
        final Utils.LastBookings last = Utils.lastBookingsOf(Collections.singletonList(row(1, "other", "cc", "a", NOW, ApiRequestQueueTable.Status.STATUS_COMPLETED)), Set.of("p1"), NOW);

        assertNull(last.lastBooking().first);
        assertNull(last.lastBooking().second);
        assertTrue(last.recentlyActivities().isEmpty());
    }

    @Test
    public void aDoubleBookingRepeatsActivityAndCostCenter()
    {
        final Activity act = new Activity("1a2b-3c", 0);
        final CostCenter cc = new CostCenter("cc-1", "Site", new HashMap<>());
        // The last booking as the portal reports it: cost centre "cc1" and activity "1a2b3c", both
        // without dashes.
        final OnlineLastBooking.RealBookingEntry last = new OnlineLastBooking.RealBookingEntry(0, "cc1", "1a2b3c", new AtomicReference<>(null));

        // ids compare without dashes, as the portal returns them
        assertTrue(Utils.isDoubleBooking(last, cc, act));
        // "cc-2" without its dash is cc2, not cc1, so a different cost centre is no double booking
        // even when the activity is the same.
        assertFalse(Utils.isDoubleBooking(last, new CostCenter("cc-2", "Other", new HashMap<>()), act));
        assertFalse(Utils.isDoubleBooking(last, cc, new Activity("ffff", 0)));
        // no cost center on both sides is the same booking place
        assertTrue(Utils.isDoubleBooking(new OnlineLastBooking.RealBookingEntry(0, null, "1a2b3c", new AtomicReference<>(null)),
                                         null, act));
        // nothing booked yet
        assertFalse(Utils.isDoubleBooking(null, cc, act));
    }

    @Test
    public void sentBookingsStayInTheHistoryFor90Days() throws Exception
    {
        final Utils.BookingRequest provider = new Utils.BookingRequest();
        // getCleanUpStrategy takes no time argument, so ages are measured from the real clock.
        // Staying one day either side of 90 keeps the result stable while the test runs.
        final long now = System.currentTimeMillis();

        assertEquals(ApiRequestQueueTable.CleanUpStrategy.RETAIN, provider.getCleanUpStrategy(finished(now - TimeUnit.DAYS.toMillis(89), ApiRequestQueueTable.Status.STATUS_COMPLETED)));
        assertEquals(ApiRequestQueueTable.CleanUpStrategy.REMOVE, provider.getCleanUpStrategy(finished(now - TimeUnit.DAYS.toMillis(91), ApiRequestQueueTable.Status.STATUS_COMPLETED)));
        // A failed row is removed after 90 days just like a completed one.
        assertEquals(ApiRequestQueueTable.CleanUpStrategy.REMOVE, provider.getCleanUpStrategy(finished(now - TimeUnit.DAYS.toMillis(91), ApiRequestQueueTable.Status.STATUS_ERROR)));
        // not sent yet: kept whatever its age
        assertEquals(ApiRequestQueueTable.CleanUpStrategy.RETAIN, provider.getCleanUpStrategy(finished(0, ApiRequestQueueTable.Status.STATUS_READY)));
    }

    /**
     * Builds a queue row that was inserted and finalized at `completed`, with an empty input, so
     * that only its age and status decide the clean-up strategy.
     */
    private static ApiRequestQueueTable finished(long completed, ApiRequestQueueTable.Status status) throws Exception
    {
        final MatrixCursor c = new MatrixCursor(new String[]{"_id", "inserted", "status", "location", "inputraw", "rprovider", "resultrecv", "finalized", "trying"});
        c.addRow(new Object[]{1L, completed, status.toDB(), "",
                new JSONObject().put("version", 2).put("imei", "123456789012345").put("input", new JSONObject()).toString(),
                Utils.BookingRequest.class.getName(), "", completed, 0});
        c.moveToFirst();
        return ApiRequestQueueTable.getItem(c);
    }

    @Test
    public void aStoredDoubleBookingAnswerIsPerPersonUntilReset() throws Exception
    {
        // the app's context for the preferences, without starting the whole app
        final YellowFleetApp app = new YellowFleetApp();
        // attachBaseContext is protected in ContextWrapper, hence the reflection. It gives the
        // unstarted app the Robolectric application as its base context, so the default
        // preferences below can be resolved.
        final Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication());
        // Each answer is stored under the Utils class name plus ".double.booking." plus the person
        // key, holding the enum constant's name. commit writes the values synchronously before the
        // checks read them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                         .putString(Utils.class.getName() + ".double.booking.p1", Utils.DoNotShowDriverDlg.BOOK.name())
                         .putString(Utils.class.getName() + ".double.booking.p2", Utils.DoNotShowDriverDlg.DO_NOT_BOOK.name())
                         .commit();

        assertEquals(Utils.DoNotShowDriverDlg.BOOK, Utils.hasDoubleBookingDecision("p1").get());
        // A person with no stored answer gives UNKNOWN.
        assertEquals(Utils.DoNotShowDriverDlg.UNKNOWN, Utils.hasDoubleBookingDecision("p3").get());

        // Resetting p1 reports true and removes only p1's answer; p2's DO_NOT_BOOK survives, as
        // the next line checks.
        assertTrue(Utils.resetDoubleBookingAsking("p1").get());
        assertEquals(Utils.DoNotShowDriverDlg.UNKNOWN, Utils.hasDoubleBookingDecision("p1").get());
        assertEquals(Utils.DoNotShowDriverDlg.DO_NOT_BOOK, Utils.hasDoubleBookingDecision("p2").get());

        // null resets every person; nothing left to reset afterwards
        assertTrue(Utils.resetDoubleBookingAsking(null).get());
        assertEquals(Utils.DoNotShowDriverDlg.UNKNOWN, Utils.hasDoubleBookingDecision("p2").get());
        assertFalse(Utils.resetDoubleBookingAsking(null).get());
    }

    @Test
    public void anEntryJoinsOneConvoyGroupOnly() throws Exception
    {
        // A completed booking of p1, wrapped as a history entry.
        final Utils.HistoryEntry entry = new Utils.HistoryEntry(row(7, "p1", "cc1", "a1", NOW, ApiRequestQueueTable.Status.STATUS_COMPLETED));

        assertFalse(entry.eaten());
        // canBeEat both answers and claims. The first call succeeds and marks the entry eaten, so
        // any later caller gets false.
        assertTrue(entry.canBeEat());
        assertFalse(entry.canBeEat());
        assertTrue(entry.eaten());
    }
}
