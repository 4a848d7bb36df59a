package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingData;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.provider.DrivingTimeProvider;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.DrivingTimeBase;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * A fragment representing a single Calendar Page, which displays a standard {@link CalendarView}.
 *
 * This implementation will directly start {@link de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.BookingListActivity}
 * once day is clicked, and connect this activity with results. If the result carries an item type other than
 * {@link DrivingTimeBase.TYPE#NONE}, then the fragment will start
 * {@link de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.BookingActivity} to process to this day.
 */
public class CalendarFragment extends Fragment implements CalendarView.OnDateChangeListener
{
    /**
     * arguments() never sets this key, so onCreate reads 0 and setDate has to determine the date.
     */
    public static final String PARAM_MIN_DATE = "param_min_date";
    private static final String TAG = "CalendarFragment";

    /** Id for returning the information from the booking activity **/
    public static final int RESULT_CODE_SHOW_DAY = 211;

    private CalendarView mCalView;

    /**
     * Stays false until onCreate finds arguments; day selections are ignored while it is false.
     */
    private boolean      mIsActive = false;
    private long         mMinDate;
    private BookingData  mBookingData;

    /**
     * The callback handles the result from BookingListActivity. A Finish click there returns
     * driver_hexkey, ts_from, odometer, item_type and car_ident.
     */
    private final Contracts.Registration<Intent, ActivityResult> mActivityLauncher =
        new Contracts.Registration<> (ActivityResultContracts.StartActivityForResult::new, result ->
        {
            Logger.get().d(TAG, "onActivityResult()");

            // Expect here the finish entry and select it
            final Intent inner_data = result.getData();
            // The data is null when the list closes without a result, e.g. on back, so nothing
            // follows.
            if (inner_data != null) {
                final Bundle b = inner_data.getExtras();
                // A missing item_type reads as 0 and goes through TYPE.get like any other value.
                if (DrivingTimeBase.TYPE.get(b.getInt("item_type", 0)) != DrivingTimeBase.TYPE.NONE) {
                    final Intent intent = new Intent(getContext(), BookingActivity.class);
                    // All extras are forwarded unchanged, so BookingActivity reads the same keys
                    // that BookingListFragment wrote.
                    intent.putExtras(b);
                    startActivity(intent);
                }
            }
        });

    //
    // Public Methods
    //

    /**
     * Creates the arguments for this fragment
     * @param bookingData   {@link BookingData} to be used
     * @return              Bundle containing the arguments which should be connected to the fragment
     */
    public static @NonNull Bundle arguments(@Nullable BookingData bookingData)
    {
        final Bundle b = new Bundle();
        // The same literal as BookingListFragment.PARAM_BOOKING_DATA.
        b.putParcelable("booking_data", bookingData);
        return b;
    }

    /**
     * Returns a new instance of this fragment with the given parameters.
     * @param bookingData   {@link BookingData} to be used
     * @return              The new instance of the {@link CalendarFragment}
     */
    public static @NonNull CalendarFragment newInstance(@Nullable BookingData bookingData)
    {
        final CalendarFragment cal = new CalendarFragment();
        cal.setArguments(arguments(bookingData));
        return cal;
    }

    @Override
    public void onAttach (@NonNull Context context)
    {
        super.onAttach(context);
        // The launcher is tied to this fragment's lifecycle in onAttach, before any day click can
        // call launch.
        getLifecycle().addObserver(mActivityLauncher);
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        Logger.get().d(TAG, "onCreate()");

        if (getArguments() != null) {
            mBookingData = getArguments().getParcelable("booking_data");
            mMinDate     = getArguments().getLong(PARAM_MIN_DATE, 0);
            // The page becomes active only when arguments exist; setPageActive can change this
            // later.
            mIsActive    = true;
        }

        if (mBookingData == null)
            mBookingData = new BookingData();
    }

    @Override
    public void onSaveInstanceState (@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Logger.get().d(TAG, "onSaveInstanceState()");

        outState.putParcelable("booking_data", mBookingData);
        outState.putLong(PARAM_MIN_DATE, mMinDate);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.get().d(TAG, "onResume()");
        // Runs on every resume so the max date is refreshed to now.
        setDate();
    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_driving_time_calendar, container, false);
        mCalView = view.findViewById(R.id.driving_time_protocol_calendar);

        // This is the main attribute for which the fragment is here for
        mCalView.setOnDateChangeListener(this);

        return view;
    }

    //
    // CalendarView.OnDateChangeListener implementation
    //
    @Override
    public void onSelectedDayChange (@NonNull CalendarView view, int year, int month, int dayOfMonth)
    {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "onSelectedDayChange() - " + year + "," + month + "," + dayOfMonth);

        // Inactive pages ignore selections.
        if (!mIsActive)
            return;

        // Start the Booking List and show booking days for this particular day
        final Intent i = new Intent(getActivity(), BookingListActivity.class);
        i.putExtra("driver_hexkey", mBookingData.getDriverHexkey());
        i.putExtra("protocol_year", year);
        // CalendarView months are zero-based (January = 0), and they are passed on unchanged.
        i.putExtra("protocol_month", month);
        i.putExtra("protocol_day", dayOfMonth);
        // The list opened from the calendar always starts in protocol mode.
        i.putExtra(BookingListFragment.PARAM_EDIT_MODE, false);

        // Launch the activity, and pass the current state here
        mActivityLauncher.launch(i);
    }

    /**
     * Sets the page active or not (view)
     * @param active true = Active, false = Inactive
     */
    public void setPageActive(boolean active)
    {
        mIsActive = active;
    }

    /**
     * Sets the min and max date inside the {@link android.widget.CalendarView}, determining the min date
     * asynchronously if it is not known yet
     */
    private void setDate()
    {
        // 0 means not yet known. Once found, the value is cached and no later resume queries
        // again.
        if (mMinDate != 0)
            setMinDate(mMinDate);
        else
            ChainableFuture.produceAsync(this::determineMinDate).thenAcceptUI(this::setMinDate);
    }

    @WorkerThread
    private long determineMinDate()
    {
        Logger.get().d(TAG, "determineMinDate()");
        // Search now for the minimum date in the bookings, just to limit the reachable days
        final String[] columns = { "MIN( entry_date ) AS min_date" };

        // Only the smallest entry_date is needed, and it limits how far back the calendar can
        // scroll.
        try (final Cursor cur = getContext().getContentResolver().query(
            Uri.parse(DrivingTimeProvider.CONTENT_URI + "/10"),
            columns, null, new String[0], null)) {
            // If there are some entries, pick up the minimum date from the result
            if ((cur != null) && (cur.moveToFirst() == true))
                return cur.getLong(cur.getColumnIndexOrThrow("min_date"));
        }

        // There are no entries at all, use now
        return System.currentTimeMillis();
    }

    @MainThread
    private void setMinDate(long minDate)
    {
        Logger.get().d(TAG, "setMinDate()");

        mMinDate = minDate;
        // Days after now cannot be selected. The max date is taken at each call, so it moves
        // forward with time.
        mCalView.setMaxDate(System.currentTimeMillis());
        mCalView.setMinDate(mMinDate);
    }

}
