/*
 * Hosts a single EditBookingFragment inside a container layout and keeps that same fragment
 * instance across activity recreation through the fragment manager's saved state. On first
 * creation it titles the action bar with the date taken from the "ts_from" intent extra. Date and
 * time picker results arrive here as the callback and are handed straight to the fragment, while
 * the Up button closes the activity.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.dialogs.DateTimePicker;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DateTimeUtils;

import java.util.GregorianCalendar;

import org.joda.time.DateTime;

/**
 * Helper activity for editing only one particular editable booking entry
 */
public class EditBookingActivity extends AppCompatActivity implements DateTimePicker.DateTimeCallback
{
    private static final String TAG      = "EditBookingActivity";
    /**
     * Key for the fragment reference in the saved state; onCreate and onSaveInstanceState must use
     * the same key to get the instance back.
     */
    private static final String SAVE_FRAG = "save_frag";

    /**
     * Either freshly created or restored in onCreate, so it is set before any picker callback is
     * forwarded to it.
     */
    private EditBookingFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onCreate() " + (savedInstanceState != null));

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_container); // Set the container layout

        // A new fragment only on first start; after recreation the saved instance is fetched so
        // its state survives instead of being replaced by an empty one.
        if (savedInstanceState == null)
            mFragment = new EditBookingFragment();
        else
            mFragment = (EditBookingFragment) getSupportFragmentManager().getFragment(savedInstanceState, SAVE_FRAG);

        // Show the Up button in the action bar.
        final ActionBar  actionBar   = getSupportActionBar();
        final View root              = findViewById(R.id.fragmentXml);
        // Padding of 8 dp on the sides and bottom, 12 dp on top.
        final int padding            = GraphicHelper.dpToPx(this, 8);
        root.setPadding(padding, GraphicHelper.dpToPx(this, 12), padding, padding);

        actionBar.setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, mFragment).commit();

        // Set the date here
        if (savedInstanceState == null)
            actionBar.setTitle(String.format(getResources().getString(R.string.drivingtime_at),
                DateTimeUtils.toDateString(getIntent().getExtras().getLong("ts_from"))));
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, SAVE_FRAG, mFragment);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The switch has one case, so the missing break has no effect; the super call's result is
        // still returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //
    // DateTimeCallback implementation
    //
    @Override
    public void onDateTimeSet (boolean force, int dialogId, DateTimePicker.Type type, int year, int month, int day, int hour,
                               int minute, int second, GregorianCalendar utcGC, DateTime date, int weekday)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onDateTimeSet()");

        // Passes every picker value through unchanged; the fragment decides what to do with it.
        mFragment.setDateTime(force, dialogId, type, year, month, day, hour, minute, second, utcGC, date, weekday);
    }
}
