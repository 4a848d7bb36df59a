package de.belmeza.yellowfleetapp.drivingtimeprotocol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.BookingTable;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingData;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.model.BookingListItem;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.BookingEntry;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.DrivingTimeBase;
import de.belmeza.yellowfleetapp.drivingtimeprotocol.ui.DrivingTime.Finish;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A fragment representing a single Driving Time Protocol page
 * It loads the data from the local Database for a given time range
 *
 * This fragment supports also a second mode, which allows to edit already booked protocol
 * entries (driving states)
 */
public class BookingListFragment extends Fragment
{
    /**
     * The same key is used for the arguments and for onSaveInstanceState, so saved state and
     * arguments share one key set.
     */
    public static final String PARAM_BOOKING_DATA = "booking_data";
    public static final String PARAM_EDIT_MODE    = "edit_mode";
    public static final String PARAM_DT_START     = "param_dt_start";
    public static final String PARAM_DT_END       = "param_dt_end";

    private static final String TAG = "DrivingTimeBookingsF";

    private TextView    mTvEmpty;
    private ListView    mLvListEntries;

    private BookingData mBookingData;
    private long        mTSStart;
    private long        mTSEnd;

    /** Indicates if the loaded day can be really edited or not **/
    private boolean     mDayCanBeEdited;

    /** Indicates if the bookings (of this fragment) contains changed items **/
    private boolean     mHasChanges;

    private BookingListAdapter mAdapter;

    /** Menu for "Edit" entries **/
    private MenuItem    mMenuEdit;
    /** Menu for "Show today changes" entry **/
    private MenuItem    mMenuHistory;

    /** Information if the edited/changed entries are shown here or not **/
    private boolean     mShowHistory;

    /** View Mode of this fragment. A fragment can be shown in either "protocol" (readonly) or in "edit" mode **/
    private VIEW_MODE   mViewMode;


    //
    // Driving Time View Modes
    //
    public enum VIEW_MODE
    {
        /** Edit ViewMode, where all changed and editable entries will be shown beside the protocol entries **/
        EDIT,
        /** Protocol ViewMode, pretty the same view mode as in tacho, protocol view only **/
        PROTOCOL
    };

    //
    // Public Methods
    //

    /**
     * Creates the arguments for this fragment
     * @param bookingData   {@link BookingData} to be used
     * @param edit_mode     Edit mode of this fragment
     * @param dt_start      The start timestamp this fragment should load
     * @param dt_end        The end timestamp this fragment should load
     * @return              Bundle containing the arguments which should be connected to the fragment            */
    public static @NonNull Bundle arguments (@Nullable BookingData bookingData, boolean edit_mode, long dt_start, long dt_end)
    {
        // A null bookingData is stored as is; onCreate replaces a missing one with an empty
        // BookingData.
        final Bundle b = new Bundle();
        b.putParcelable(PARAM_BOOKING_DATA, bookingData);
        b.putBoolean(PARAM_EDIT_MODE, edit_mode);
        b.putLong(PARAM_DT_START, dt_start);
        b.putLong(PARAM_DT_END, dt_end);
        return b;
    }

    /**
     * Returns a new instance of this fragment with the given parameters.
     * @param bookingData   {@link BookingData} to be used
     * @param edit_mode     Edit mode of this fragment
     * @param dt_start      The start timestamp this fragment should load
     * @param dt_end        The end timestamp this fragment should load
     * @return              The new instance of the {@link BookingListFragment}
     */
    public static @NonNull BookingListFragment newInstance(@Nullable BookingData bookingData, boolean edit_mode,
                                                           long dt_start, long dt_end)
    {
        Logger.get().d(TAG, "newInstance()");

        final BookingListFragment bf = new BookingListFragment();
        bf.setArguments(arguments(bookingData, edit_mode, dt_start, dt_end));

        return bf;
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        Logger.get().d(TAG, "onCreate()");

        setHasOptionsMenu(true); // Indicate that this fragment would like to have menu entries

        if (getArguments() != null) {
            mBookingData = getArguments().getParcelable(PARAM_BOOKING_DATA);
            mTSStart     = getArguments().getLong(PARAM_DT_START);
            mTSEnd       = getArguments().getLong(PARAM_DT_END);

            // A missing edit_mode flag falls back to PROTOCOL. onCreateOptionsMenu later sets
            // PROTOCOL again, whatever this flag says.
            mViewMode = getArguments().getBoolean(PARAM_EDIT_MODE, false) ? VIEW_MODE.EDIT : VIEW_MODE.PROTOCOL;
        }

        mShowHistory        = false;
        mHasChanges         = false;

        // aquireData reads the driver hexkey from mBookingData, so it must never be null after
        // onCreate.
        if (mBookingData == null)
            mBookingData = new BookingData();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reload on every resume so that changes made in EditBookingActivity appear on return.
        aquireData();
    }

    @Override
    public void onSaveInstanceState (@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Logger.get().d(TAG, "onSaveInstanceState()");

        outState.putParcelable(PARAM_BOOKING_DATA, mBookingData);
        outState.putLong(PARAM_DT_START, mTSStart);
        outState.putLong(PARAM_DT_END, mTSEnd);
        outState.putBoolean(PARAM_EDIT_MODE, mViewMode == VIEW_MODE.EDIT);
    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_driving_time_bookings, container, false);
        mLvListEntries   = view.findViewById(R.id.list_driving_entries);
        mAdapter         = new BookingListAdapter(requireContext(), R.layout.list_entry_driving_time_protocol);
        mLvListEntries.setAdapter(mAdapter);

        // Register the clicks on list entries here
        mLvListEntries.setOnItemClickListener((parent, view_item, position, id) ->
        {
            // First get the holder (which would contain all required fields and objects for the view)
            final Object tag_data = view_item.getTag();
            // Only rows whose tag is the adapter's ViewHolder carry data; other rows ignore the
            // click.
            if (tag_data instanceof BookingListAdapter.ViewHolder) {
                final DrivingTimeBase base = ((BookingListAdapter.ViewHolder) tag_data).Data;
                if (base instanceof BookingEntry) {
                    BookingEntry edit = (BookingEntry) base;

                    // Only entries built for EDIT mode open the editor. Protocol entries fall
                    // through to the Finish check below.
                    if (edit.ViewMode == VIEW_MODE.EDIT) {
                        // Start Edit Activity here with the required parameters
                        final Intent iStartEdit = new Intent(getContext(), EditBookingActivity.class);
                        // Check if both id's are really set (available)
                        if ((edit.IDEnd != 0) &&
                            (edit.IDStart != 0)) {
                            // Flip to Protocol mode (in case user returns later back to this fragment)
                            mViewMode = VIEW_MODE.PROTOCOL;
                            // The mode is switched before the activity starts, so the reload in
                            // onResume shows protocol mode on return.
                            setModesInGUI();

                            // Extras are looked up by exact string, so any renamed key, including
                            // "id_paortal_from", must change where the extras are read as well.
                            iStartEdit.putExtra("driver_hexkey", edit.Hexkey);
                            iStartEdit.putExtra("ts_before_from", edit.TSBeforeStart);
                            iStartEdit.putExtra("ts_from", edit.TSStart);
                            iStartEdit.putExtra("ts_id_from", edit.IDStart);
                            iStartEdit.putExtra("id_paortal_from", edit.IDPortalStart);
                            iStartEdit.putExtra("ts_to", edit.TSEnd);
                            iStartEdit.putExtra("ts_id_to", edit.IDEnd);
                            iStartEdit.putExtra("id_portal_to", edit.IDPortalEnd);
                            iStartEdit.putExtra("ts_after_to", edit.TSAfterEnd);
                            iStartEdit.putExtra("odometer", edit.Odometer);
                            iStartEdit.putExtra("show_odometer", edit.ShowOdometer);
                            iStartEdit.putExtra("action", edit.Action);
                            iStartEdit.putExtra("param_remarks", edit.Remark);

                            // Start the edit activity with the given parameters
                            startActivity(iStartEdit);
                        }
                        else {
                            // Entry can't be edited, show a toast here with an error message
                            AppUtils.toast(R.string.can_not_be_edited, false);
                        }
                        // An edit entry is fully handled here whether the editor started or not,
                        // so the Finish branch is skipped.
                        return;
                    }
                }

                // The result goes back to CalendarFragment, whose handler looks only at the
                // extras.
                if (base instanceof Finish) {
                    // User clicks on the finish entry, close the list and bring back the Finish "state"
                    final Finish finish = (Finish) base;
                    Intent i = new Intent();
                    i.putExtra("driver_hexkey", finish.Hexkey);
                    i.putExtra("ts_from", finish.TSStart);
                    i.putExtra("odometer", finish.Odometer);
                    // CalendarFragment opens BookingActivity only when this type maps to something
                    // other than TYPE.NONE.
                    i.putExtra("item_type", finish.getTypeAsInt());
                    i.putExtra("car_ident", finish.CarIdent);

                    // The result code lets the caller tell this result apart; CalendarFragment's
                    // handler does not check it.
                    requireActivity().setResult(CalendarFragment.RESULT_CODE_SHOW_DAY, i);
                    requireActivity().finish();
                }
            }
        });

        mTvEmpty         = view.findViewById(R.id.tvEmpty);

        return view;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is always built in protocol mode, overriding the mode taken from the arguments.
        mViewMode = VIEW_MODE.PROTOCOL;

        inflater.inflate(R.menu.menu_driving_time, menu);
        // Store the edit menu to change later the view (icon, title) depending on the current mode
        mMenuEdit    = menu.findItem(R.id.action_edit);
        // Because mViewMode was just set to PROTOCOL, the edit entry is always visible at this
        // point.
        mMenuEdit.setVisible(mViewMode != VIEW_MODE.EDIT); // Show the Edit menu only in protocol mode

        mMenuHistory = menu.findItem(R.id.action_show_history);

        final MenuItem sync_info = menu.findItem(R.id.action_sync_information);
        sync_info.setVisible(false); // Don't show sync information here

        setModesInGUI();
        // This runs in addition to the load from onResume; mHasChanges is only known once a load
        // has finished.
        aquireData(); // Reload the data for being able to check the GUI if there are edited entries
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Both checks are independent. Any other item still refreshes the GUI and reloads the
        // data.
        if (item.getItemId() == R.id.action_show_history) {
            // Flip the mode of displaying edit/changes entries
            mShowHistory = !mShowHistory;
        }

        if (item.getItemId() == R.id.action_edit) {
            // Flip between protocol and edit mode
            mViewMode = mViewMode == VIEW_MODE.EDIT ? VIEW_MODE.PROTOCOL : VIEW_MODE.EDIT;
        }

        setModesInGUI();
        aquireData();

        return super.onOptionsItemSelected(item);
    }

    //
    // Private Methods
    //

    /**
     * Sets the menu entries as well as the list entry divider depending on
     * the selected view mode ({@link VIEW_MODE#EDIT} or {@link VIEW_MODE#PROTOCOL}).
     * Called whenever the view mode {@link #mViewMode} is changing, or entries inside the
     * fragment changes (which could have effect on the menu)
     */
    private void setModesInGUI()
    {
        // Nothing to do before onCreateOptionsMenu() has created the menu entries
        if ((mMenuHistory == null) || (mMenuEdit == null))
            return;

        // Set the icon and title of edit menu depending on mViewMode
        if (mViewMode == VIEW_MODE.EDIT) {
            // In edit mode the rows get a divider; protocol mode uses none.
            mLvListEntries.setDivider(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.divider, getActivity().getTheme()));
            mMenuEdit.setIcon(R.drawable.ic_menu_edit_done);
            mMenuEdit.setTitle(R.string.finish);
        }
        else {
            mLvListEntries.setDivider(null);
            mMenuEdit.setIcon(R.drawable.ic_menu_edit);
            mMenuEdit.setTitle(R.string.edit);
        }

        // The title describes the action the next tap performs, not the current state.
        if (mShowHistory)
            mMenuHistory.setTitle(R.string.changes_hide);
        else
            mMenuHistory.setTitle(R.string.changes_show);

        // Show the changes menu only in case that the fragment has entries which are historical/changed
        mMenuHistory.setVisible(mHasChanges);
    }

    /**
     * Reads the data from the local database asynchronously
     */
    private void aquireData()
    {
        Logger.get().d(TAG, "aquireData()");

        // The order hexkey, start, end must match the placeholders in getBookingListItems. Longs
        // become decimal strings, e.g. 1500 gives "1500".
        final String[] whereArgs = { mBookingData.getDriverHexkey(), String.valueOf(mTSStart), String.valueOf(mTSEnd) };

        // The query runs off the main thread; fillItems runs back on the UI thread because it
        // touches views.
        ChainableFuture.produceAsync(() -> DatabaseHelper.get(getContext()).getBookingListItems(whereArgs))
                       .thenAcceptUI(this::fillItems);
    }

    /**
     * Fills the internal list with the given items depending on current configuration {@link #mViewMode}
     * and {@link #mShowHistory}
     * @param items Collection containing the booking-DB items
     */
    @MainThread
    private void fillItems(@NonNull List<BookingListItem> items)
    {
        Logger.get().d(TAG, "fillItems()");

        // Find out if the day should be editable or not
        if (items.size() > 0) {
            // In all entries is a BookingTable object reference inside
            final BookingTable btFirst = items.get(0).bookingTable;

            // Check if the underlying entry date is after the start of today
            final Calendar cal = new GregorianCalendar();
            // HOUR, MINUTE and SECOND are reset but MILLISECOND is not, so the boundary lies up to
            // 999 ms after local midnight.
            cal.setTimeZone(TimeZone.getDefault());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            mDayCanBeEdited = btFirst.entryDate > cal.getTime().getTime();

            // The editable flag also follows the first entry's checked field: a value of 1
            // makes the day read-only. With an empty list this block is skipped and the flag keeps
            // its previous value, which is false on the first load.
            mDayCanBeEdited = mDayCanBeEdited && btFirst.checked != 1;
        }

        // Clear before refilling so that repeated loads never duplicate rows.
        mAdapter.clear();

        // setHasChanges is passed as a callback so the history menu entry can follow what the
        // processing finds.
        try {
            // Populate the edit-mode depending on the fragment logic, if some entries have EditState!=SINGLE/NONE
            // then show these entries too depending on main setting "Edit" and local setting "Show today changes"
            final ProcessBookingList pbl = new ProcessBookingList(items, mDayCanBeEdited, mViewMode, mShowHistory, this::setHasChanges);

            // Set the visibility of "no content" info
            if (pbl.items.size() == 0)
                mTvEmpty.setVisibility(View.VISIBLE);
            else
                mTvEmpty.setVisibility(View.GONE);

            // The empty info is set from pbl.items before adding, so both always reflect the same
            // list.
            mAdapter.addAll(pbl.items);
        }
        catch(Throwable th) {
            // On any failure the adapter stays cleared and only the empty info is shown.
            Logger.get().e(TAG, "fillItems", th);

            // There is definitely no content here
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null value would throw here when it is unboxed to boolean.
     */
    private void setHasChanges(Boolean hasChanges)
    {
        mHasChanges = hasChanges;

        // Trigger menu entries
        setModesInGUI();
    }
}
