package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;


import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The driver's first booking of the day on the driving-time screen: plate, odometer, "drive"; stored and queued as PNA 900. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class DrivingTimeScreenTest {

    @Test
    public void theFirstDriveOfTheDayIsStoredAndQueuedAsPna900() throws Exception {
        // a device with an IMEI (else the screen restarts the app)
        MessagingTestApp.deviceWithImei();

        // the driver's key comes as the person key read by NFC
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("nfc_id", "A1B2C3");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // "drive" shows only after the plate and odometer steps
        android.view.View drive = screen.findViewById(R.id.dt_view_booking_btn_drive);
        assertFalse(drive.isShown());
        ((EditText) screen.findViewById(R.id.dt_view_car_ed_value)).setText("HH-YF 1");
        screen.findViewById(R.id.dt_view_car_iv_next).performClick();
        ((EditText) screen.findViewById(R.id.dt_view_odometer_ed_value)).setText("120000");
        assertFalse(drive.isShown());
        screen.findViewById(R.id.dt_view_odometer_iv_next).performClick();
        assertTrue(drive.isShown());
        ((EditText) screen.findViewById(R.id.etRemark)).setText("Hamburg");
        screen.findViewById(R.id.dt_view_booking_btn_drive).performClick();

        String pna = PnaQueue.first(900);
        JSONObject data = new JSONObject(ParsePNA.execute(pna, null).getString("content")).getJSONObject("data");
        assertEquals("A1B2C3", data.getString("k"));
        assertEquals("HH-YF 1", data.getString("c"));
        assertEquals(1, data.getInt("a"));
        assertEquals(120000L, data.getLong("o"));
        assertEquals("Hamburg", data.getString("r"));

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
}
