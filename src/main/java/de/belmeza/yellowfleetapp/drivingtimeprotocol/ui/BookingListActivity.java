/*
 * Shows one driver's bookings for one day. The activity reads the driver key, the year, month and
 * day, and the edit flag from the intent extras, then builds the action-bar title from that date.
 * It queries the provider's day-checked URI with the day's local-midnight millisecond timestamp
 * and appends a "checked" note when a row exists. On first creation it hands BookingListFragment
 * the key, the edit flag and the day's start and end in milliseconds. Back, once registered, and
 * Up both finish the activity.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingData;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.Utils;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class BookingListActivity extends BaseActivity {

    private static final String TAG = "DrivingTimeProtocolA";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "onCreate() " + ( savedInstanceState != null ));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Bundle bundle = getIntent().getExtras();
        // Without extras the activity shows the empty container, with no title change and no
        // fragment.
        if (bundle == null) return;

        final String hexKey = bundle.getString("driver_hexkey");
        final int year = bundle.getInt("protocol_year");
        // The month goes straight into Calendar.set below, so it is zero-based (0 = January).
        final int month = bundle.getInt("protocol_month");
        final int day = bundle.getInt("protocol_day");
        final boolean editMode = bundle.getBoolean("edit_mode");


        // Get the day.
        final Calendar selectedCal = new GregorianCalendar();
        selectedCal.setTimeZone(TimeZone.getDefault());
        // set(year, month, day) keeps the current time of day, so the next four lines zero it to
        // get local midnight.
        selectedCal.set(year, month, day);
        selectedCal.set(Calendar.HOUR_OF_DAY, 0);
        selectedCal.set(Calendar.MINUTE, 0);
        selectedCal.set(Calendar.SECOND, 0);
        selectedCal.set(Calendar.MILLISECOND, 0);

        final SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());

        // Milliseconds at local midnight. The provider matches this value against checked_day, so
        // check rows must be stored with the same midnight value.
        long tsCheckDay = selectedCal.getTime().getTime();
        // The title is "Lenkzeitprotokoll vom <day>. <abbreviated month in the default locale>
        // <year>". Locale.ENGLISH here only affects how the numbers are formatted.
        String title = String.format(Locale.ENGLISH, "Lenkzeitprotokoll vom %d. %s %d",day,
                sdf.format(selectedCal.getTime()), year);

        // Check if day is checked
        try (Cursor cursor = YellowFleetApp.getAppContext().getContentResolver().query(DrivingTimeProvider.getUri(DrivingTimeProvider.CONTENT_DAY_CHECKED),
                null, null, new String[]{hexKey, String.valueOf(tsCheckDay)},null)){

            // The cursor can be null, because the provider returns null for an unmatched URI or
            // empty arguments. try-with-resources closes it after the check.
            if (cursor != null && cursor.moveToFirst()) {
                    title += " - " + getResources().getString(R.string.driving_protocol_day_is_checked);
            }
        }

        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(title);

        // Add fragment.
        if (savedInstanceState != null) return;

        final BookingData bookingData = new BookingData();
        bookingData.setDriverHexkey(hexKey);
        // getTimestampFromDate's result is multiplied by 1000, so it is treated as seconds. The
        // fragment receives the day's range from 00:00:00 to 23:59:59 in milliseconds.
        final BookingListFragment fragment = BookingListFragment.newInstance(bookingData, editMode,
                Utils.getTimestampFromDate(year, month, day, 0, 0,0)*1000L,
                Utils.getTimestampFromDate(year, month, day, 23, 59,59)*1000L
        );

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentXml, fragment)
                .commit();

        // Created after the recreation return above, so this callback is registered only on first
        // creation; it finishes the activity on back.
        final OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (Logger.get().isEnabled()) Logger.get().d(TAG, "onBackPressed()");
                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
