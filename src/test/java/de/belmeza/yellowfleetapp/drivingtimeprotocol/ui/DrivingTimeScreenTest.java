/*
 * Drives MainActivity of the driving-time module under Robolectric, with the driver's key passed
 * as the extra nfc_id. It then checks the results in the queued PNA 900, in DrivingTimeProvider
 * and in the lists. The helpers build on each other: openModule opens the screen, openWithCar
 * passes the plate and odometer steps, and bookTheDay stores a drive and a break for KEY.
 * assertEachBookingShowsItsOwnRemark then reads both the Today list and the calendar day. Every
 * helper idles the main looper after opening or tapping, so that posted work such as list loading
 * has run before the checks.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;


import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.YFTimePicker;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.DrivingTimeBase;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The driving-time screen: the driver's first booking of the day (plate, odometer, "drive"; stored and queued as PNA 900),
 * the day's bookings in the Today list and the calendar day, and the edit screen of a booking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class DrivingTimeScreenTest {

    @After
    public void forget() throws Exception {
        // the lists read drivingtime.db through a singleton on this test's app
        Field db = DatabaseHelper.class.getDeclaredField("mInstance");
        db.setAccessible(true);
        // The field is static, so it is set with a null receiver; clearing it keeps a helper made
        // for this test's app out of the next test.
        db.set(null, null);
    }

    @Test
    public void theFirstDriveOfTheDayIsStoredAndQueuedAsPna900() throws Exception {
        // a device with an IMEI (else the screen restarts the app)
        MessagingTestApp.deviceWithImei();

        // the driver's key comes as the person key read by NFC
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nfc_id", "A1B2C3");
        // nfc_id "A1B2C3" becomes the booking's driver key, which is checked below as k in the PNA
        // and as driver_hexkey in the store.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the Today tab says that the day has no bookings yet
        tab(screen, 1);
        TextView empty = screen.findViewById(R.id.tvEmpty);
        assertTrue(empty.isShown());
        assertEquals("No driving time bookings", empty.getText().toString());
        // Back to the activity tab, where the car and booking steps are.
        tab(screen, 0);

        // "drive" shows only after the plate and odometer steps
        android.view.View drive = screen.findViewById(R.id.dt_view_booking_btn_drive);
        // isShown is false while the button or any of its parents is not visible.
        assertFalse(drive.isShown());
        ((EditText) screen.findViewById(R.id.dt_view_car_ed_value)).setText("HH-YF 1");
        screen.findViewById(R.id.dt_view_car_iv_next).performClick();
        ((EditText) screen.findViewById(R.id.dt_view_odometer_ed_value)).setText("120000");
        // The plate alone is not enough: the button stays hidden until the odometer step is
        // confirmed as well.
        assertFalse(drive.isShown());
        screen.findViewById(R.id.dt_view_odometer_iv_next).performClick();
        assertTrue(drive.isShown());
        ((EditText) screen.findViewById(R.id.etRemark)).setText("Hamburg");
        screen.findViewById(R.id.dt_view_booking_btn_drive).performClick();

        String pna = PnaQueue.first(900);
        // ParsePNA gives the PNA's content field, a JSON text whose data object holds k, c, a, o
        // and r. As compared below, these are the key, the plate, the action (1 for a drive), the
        // odometer and the remark.
        JSONObject data = new JSONObject(ParsePNA.execute(pna, null).getString("content")).getJSONObject("data");
        assertEquals("A1B2C3", data.getString("k"));
        assertEquals("HH-YF 1", data.getString("c"));
        assertEquals(1, data.getInt("a"));
        assertEquals(120000L, data.getLong("o"));
        assertEquals("Hamburg", data.getString("r"));

        // The same booking as stored locally: one row for the driver, with action_id 1 and the
        // plate.
        try (Cursor c = screen.getContentResolver().query(DrivingTimeProvider.getUri(10), null, "driver_hexkey = ?", new String[]{"A1B2C3"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("action_id")));
            assertEquals("HH-YF 1", c.getString(c.getColumnIndexOrThrow("car_ident")));
            assertEquals(1, c.getCount());
        }
        // the booking closes the screen
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        assertTrue(screen.isFinishing());
    }

    private static final String KEY = "04C3D2E1F0";

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A tap on a tab of the module: 0 activity, 1 today, 2 calendar. */
    private static void tab(MainActivity screen, int page) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The module opened with the driver's key, as read by NFC. */
    private static MainActivity openModule() {
        return open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nfc_id", KEY));
    }

    /** The module opened and its car (plate, odometer) entered, so its booking buttons show. */
    private static MainActivity openWithCar(String plate, String odometer) {
        MainActivity screen = openModule();
        ((EditText) screen.findViewById(R.id.dt_view_car_ed_value)).setText(plate);
        screen.findViewById(R.id.dt_view_car_iv_next).performClick();
        ((EditText) screen.findViewById(R.id.dt_view_odometer_ed_value)).setText(odometer);
        screen.findViewById(R.id.dt_view_odometer_iv_next).performClick();
        return screen;
    }

    /** The day of a user: a drive (plate, odometer) and then a break, each with its remark, not yet synced; gives the break button's word. */
    private static String bookTheDay() throws Exception {
        MessagingTestApp.deviceWithImei();
        MainActivity screen = openWithCar("HH-TR 882", "215400");
        ((EditText) screen.findViewById(R.id.etRemark)).setText("A7 Richtung Kassel");
        screen.findViewById(R.id.dt_view_booking_btn_drive).performClick();
        Thread.sleep(10);   // a booking is keyed by its creation time
        // A fresh screen is opened for the break, since a booking closes the screen, as the first
        // test checks.
        screen = openModule();
        ((EditText) screen.findViewById(R.id.etRemark)).setText("Pause Rastplatz Hasselberg");
        screen.findViewById(R.id.dt_view_booking_btn_break).performClick();
        assertEquals(2, bookingIds().size());
        // The break button's text is returned because the lists name a break by that same word.
        return ((TextView) screen.findViewById(R.id.dt_view_booking_btn_break)).getText().toString();
    }

    /** The local ids of the driver's bookings, in the order of their times. */
    private static List<String> bookingIds() {
        List<String> ids = new ArrayList<>();
        // Ordered by entry_date, so index 0 is the drive and index 1 the break when bookTheDay
        // made them.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DrivingTimeProvider.getUri(10), null, "driver_hexkey = ?", new String[]{KEY}, "entry_date")) {
            while (c.moveToNext()) ids.add(c.getString(c.getColumnIndexOrThrow("_id")));
        }
        return ids;
    }

    /** One column (such as the remark) of a booking list's rows (header first), as the list shows them once it has loaded. */
    private static List<String> column(android.app.Activity screen, int id) throws InterruptedException {
        ListView list = screen.findViewById(R.id.list_driving_entries);
        // Waits up to 100 rounds until at least three rows (the header and two bookings) are in
        // the adapter. Each row is then built by getView with no recycled view, so rows off screen
        // are read too.
        for (int i = 0; i < 100 && list.getAdapter().getCount() < 3; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        List<String> remarks = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            remarks.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return remarks;
    }

    /** Today's bookings in the Today tab and in the calendar's day (opened as a tap on the day opens it): own remarks, the break named as its button. */
    private static void assertEachBookingShowsItsOwnRemark(String breakWord) throws InterruptedException {
        MainActivity screen = openModule();
        tab(screen, 1);
        // The header row carries the remark label itself, so the label is the first expected
        // entry.
        List<String> expected = Arrays.asList(screen.getString(R.string.remark), "A7 Richtung Kassel", "Pause Rastplatz Hasselberg");
        assertEquals(expected, column(screen, R.id.remark));
        // Position 2 is the break, after the header and the drive.
        assertEquals(breakWord, column(screen, R.id.activity).get(2));

        tab(screen, 2);
        Calendar today = Calendar.getInstance();
        // The day is chosen by calling the CalendarFragment's onSelectedDayChange directly with
        // today's date. Calendar.MONTH is zero-based, as the calendar callback expects.
        for (Fragment page : screen.getSupportFragmentManager().getFragments())
            if (page instanceof CalendarFragment)
                ((CalendarFragment) page).onSelectedDayChange((CalendarView) screen.findViewById(R.id.driving_time_protocol_calendar),
                        today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        // The tap starts BookingListActivity, which is then opened with that intent.
        BookingListActivity day = open(BookingListActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals(expected, column(day, R.id.remark));
        assertEquals(breakWord, column(day, R.id.activity).get(2));
    }

    @Test
    public void eachBookingOfTheDayShowsItsOwnRemarkBeforeAndAfterThePortalsSync() throws Exception {
        String breakWord = bookTheDay();
        assertEachBookingShowsItsOwnRemark(breakWord);

        // the portal's sync (PNA 552) gives the bookings their portal ids
        MessageRegistrar.get().registerModules();   // as YellowFleetApp.init does
        // The local ids come in entry order, so the drive gets portal id 7101 and the break 7102
        // in the sync below.
        List<String> ids = bookingIds();
        String sync = "{\"data\":{\"drivingTime\":{\"sync\":{\"drivingtime_booking\":1,\"drivingtime_protocol_check\":1,\"drivingtime_booking_history\":1},"
                + "\"data\":[{\"type\":\"tables\",\"table\":\"drivingtime_booking\",\"action\":\"data\",\"columns\":[\"_id\",\"portal_id\"],"
                + "\"data\":[[\"" + ids.get(0) + "\",\"7101\"],[\"" + ids.get(1) + "\",\"7102\"]]}]}}}";
        PortalMsgIn.processPna("PNA|0|1|1|552|0|" + sync + "|*").get(10, TimeUnit.SECONDS);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DrivingTimeProvider.getUri(10), null, "driver_hexkey = ?", new String[]{KEY}, "entry_date")) {
            // The last booking by entry date, the break, now holds portal id 7102.
            assertTrue(c.moveToLast());
            assertEquals(7102, c.getInt(c.getColumnIndexOrThrow("portal_id")));
        }
        // The same checks after the sync: portal ids must not make the bookings swap or share
        // remarks.
        assertEachBookingShowsItsOwnRemark(breakWord);
    }

    @Test
    public void aDoubleTapOnABookingButtonBooksOnce() throws Exception {
        MessagingTestApp.deviceWithImei();
        MainActivity screen = openWithCar("HH-YF 1", "120000");
        screen.findViewById(R.id.dt_view_booking_btn_drive).performClick();
        Thread.sleep(10);   // a booking is keyed by its creation time
        screen.findViewById(R.id.dt_view_booking_btn_drive).performClick();   // before the screen closes
        // The sleep gives the second tap its own creation time, so a second booking would have
        // made a second row; one row shows that the second tap booked nothing.
        assertEquals(1, bookingIds().size());
    }

    private static void assertOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The message names the view, its top, its size and the root's height, to show on failure
        // where the view ended up.
        String where = view.getResources().getResourceEntryName(view.getId()) + " at " + at[1] + ", " + view.getWidth() + "x" + view.getHeight() + " in " + view.getRootView().getHeight();
        assertTrue(where, view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // Only vertical placement is checked: the view must lie fully between the top and the
        // bottom of the root view.
        assertTrue(where, at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")   // the device of the README start (StartApp)
    public void theEditScreenShowsTheBookingsFieldsOpensTheTimePickerAndSaysWhyAnOdometerIsRefused() throws Exception {
        // The booked day gives the edit screen a drive with plate HH-TR 882 and odometer 215400.
        bookTheDay();
        // Today -> edit -> the drive
        MainActivity screen = openModule();
        tab(screen, 1);
        column(screen, R.id.remark);   // the list has loaded
        // The edit menu item switches the Today list into edit mode, which is awaited below.
        shadowOf(screen).clickMenuItem(R.id.action_edit);
        ListView list = screen.findViewById(R.id.list_driving_entries);
        // Waits until the drive row, position 1 after the header, has switched to the edit view
        // mode before it is tapped.
        for (int i = 0; i < 100 && ((DrivingTimeBase) list.getItemAtPosition(1)).ViewMode != BookingListFragment.VIEW_MODE.EDIT; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        // performItemClick with position 1 and id 1 taps the drive; its edit screen is then opened
        // from the started intent.
        list.performItemClick(list.getChildAt(1), 1, 1);
        EditBookingActivity edit = open(EditBookingActivity.class, shadowOf(screen).getNextStartedActivity());

        for (int id : new int[]{R.id.tvInputActivity, R.id.tvInputTimeFrom, R.id.tvInputTimeTo, R.id.tvOdometer})
            assertOnScreen(edit.findViewById(id));
        // The drive shows as R.string.driving, and its odometer label is the one for a drive.
        assertEquals(edit.getString(R.string.driving), ((TextView) edit.findViewById(R.id.tvInputActivity)).getText().toString());
        assertEquals(edit.getString(R.string.odometer_driving), ((TextView) edit.findViewById(R.id.tvOdometer)).getText().toString());

        // a tap on the start time opens its picker
        edit.findViewById(R.id.tvInputTimeFrom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker counts as open once a YFTimePicker fragment is attached to the edit screen.
        assertTrue(edit.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof YFTimePicker && f.isAdded()));

        // an odometer below the last one is refused, and the screen says why
        ((EditText) edit.findViewById(R.id.etOdometer)).setText("100");
        shadowOf(edit).clickMenuItem(R.id.action_send);
        shadowOf(Looper.getMainLooper()).idle();
        TextView error = edit.findViewById(R.id.errorOdometer);
        assertOnScreen(error);
        assertEquals("The odometer must not be 0 nor below the last value.", error.getText().toString());
    }
}
