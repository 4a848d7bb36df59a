/*
 * Lists work-time bookings from the send queue that belong to the master driver or to a set of
 * selected persons, and opens a detail page for a tapped entry. An EntryStatusObserver added in
 * onCreate queries queue rows of the booking provider newest first, passes each row through
 * appendBooking, the collected list through extendList, and finally to a callback that hides the
 * progress bar and shows either the list or the empty text. That callback relies on the views
 * looked up in onViewCreated. Between onStart and onStop NFC events are muted and the previous
 * listener restored afterwards.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.api.ApiUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.ApiRequestQueueProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HistoryFragment extends Fragment {

    public static final String TAG = "WorkingTime_UIHistory";

    private final YfMenu mOptionsMenu = new YfMenu(YfMenu.CreateStrategy.CLEAR,
                                                   (m, i) -> {},
                                                   this::yfMenuItemSelected);

    private ContentLoadingProgressBar
            mLoadingProgressBar;

    private HistoryFragmentAdapter
            mAdapter;

    /**
     * Person keys from the arguments; cleared before refilling in onCreate so a repeated onCreate
     * does not duplicate them.
     */
    private final List<String>
            mPersonKeys = new ArrayList<>();

    private Driver.Storage
            mMaster;

    /**
     * Activity's listener saved in onStart and put back in onStop; null while stopped.
     */
    private BaseActivity.NfcBaseListener
            mNfcListener = null;

    private TextView
            mEmptyText;

    private RecyclerView
            mBookings;

    public HistoryFragment() {
        super(R.layout.history_fragment);
    }

    /**
     * Stores the keys as a string array plus master and stand-alone flag under HistorySurface
     * keys; the flag later decides how the home button leaves this page.
     */
    public HistoryFragment(final @NonNull List<String> personKeys, final @NonNull Driver.Storage master, final boolean standAlone) {
        this();

        final Bundle arguments = new Bundle();
        arguments.putStringArray(HistorySurface.ARG_PERSONS, personKeys.toArray(new String[0]));
        arguments.putParcelable(HistorySurface.ARG_MASTER, master);
        arguments.putBoolean(HistorySurface.ARG_STAND_ALONE, standAlone);

        setArguments(arguments);
    }

    /***********************************************************************************************
     *
     * Fragment callbacks
     *
     **********************************************************************************************/
    @Override
    public void onAttach(final @NonNull Context context) {
        super.onAttach(context);

        getLifecycle().addObserver(mOptionsMenu);
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = requireArguments();
        mPersonKeys.clear();
        // requireNonNull throws when the persons array is missing, so this fragment cannot start
        // without it.
        mPersonKeys.addAll(Arrays.asList(Objects.requireNonNull(arguments.getStringArray(HistorySurface.ARG_PERSONS))));
        mMaster = arguments.getParcelable(HistorySurface.ARG_MASTER);

        // Selects queue rows whose rprovider is the BookingRequest class name, sorted by insertion
        // time descending; ArrayList::new supplies the result list that appendBooking fills row by
        // row.
        getLifecycle().addObserver(new EntryStatusObserver<>(TAG,
                ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND),
                "rprovider = ?",
                new String[] { Utils.BookingRequest.class.getName() },
                "inserted DESC",
                ArrayList::new,
                this::appendBooking,
                HistoryFragment::extendList,
                r -> {

                    // Runs with the final list: the progress bar is always hidden, then either the
                    // empty text or the list is shown.
                    mLoadingProgressBar.setVisibility(View.GONE);

                    if(r.isEmpty()) {
                        mEmptyText.setVisibility(View.VISIBLE);
                        mBookings.setVisibility(View.GONE);
                    }
                    else {
                        mEmptyText.setVisibility(View.GONE);
                        mBookings.setVisibility(View.VISIBLE);
                        mAdapter.setHistory(r);
                    }
                }));

    }

    @Override
    public void onStart() {
        super.onStart();

        // Title shows the master's display name, set on each start.
        Utils.setFragmentTitle(this, R.string.history, mMaster.getDisplay(false));

        final BaseActivity baseActivity = (BaseActivity)requireActivity();
        mNfcListener = baseActivity.getNfcListener();
        baseActivity.setNfcListener((eventType, eventData, rawTag, ndef) -> {});
    }

    @Override
    public void onStop() {
        ((BaseActivity)requireActivity()).setNfcListener(mNfcListener);
        mNfcListener = null;

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull final View root, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        mBookings = root.findViewById(R.id.api_az_v3_history_recycler_view);
        mEmptyText = root.findViewById(R.id.empty_text);
        mLoadingProgressBar = root.findViewById(R.id.content_loading_indicator);

        mAdapter = new HistoryFragmentAdapter(mMaster);
        // Taps on an entry go to openDetailPage.
        mAdapter.setListener(this::openDetailPage);

        mBookings.setLayoutManager(new LinearLayoutManager(getContext()));
        mBookings.setAdapter(mAdapter);
    }

    /***********************************************************************************************
     *
     * "YF" option menu callback
     *
     **********************************************************************************************/
    @SuppressLint("NonConstantResourceId")
    private boolean yfMenuItemSelected(final @NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            final FragmentActivity activity = requireActivity();

            // In stand-alone mode the back dispatcher decides what leaving means for the activity;
            // otherwise only this fragment is popped.
            if(requireArguments().getBoolean(HistorySurface.ARG_STAND_ALONE)) {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
            else {
                activity.getSupportFragmentManager().popBackStack();
            }
            return true;
        }

        return false;
    }

    /***********************************************************************************************
     *
     * Local helper
     *
     **********************************************************************************************/
    private void appendBooking(final @NonNull List<Utils.HistoryEntry> rows, final @NonNull Cursor curs) throws Exception {
        // Row is decoded first; it is kept only if its IMEI matches this device's and its person
        // is the master or one of the selected keys, e.g. with keys A and B and master C, a row of
        // person B is kept and one of person D is dropped.
        final ApiRequestQueueTable item = ApiRequestQueueTable.getItem(curs);

        // Only entries sent from this device
        if(item.imei().equals(ApiUtils.fetchImei(null))) {
            final Utils.HistoryEntry historyItem = new Utils.HistoryEntry(item);

            // Only entries of the master or of the selected persons
            if(mMaster.Key.equals(historyItem.person()) || mPersonKeys.contains(historyItem.person())) {
                rows.add(historyItem);
            }
        }
    }

    /**
     * Helper: For legacy items to fetch the missing data from legacy entries
     *
     * @param list  loaded items
     */
    private static List<Utils.HistoryEntry> extendList(final @NonNull List<Utils.HistoryEntry> list) throws Throwable {
        // Entries still needing legacy data are keyed by legacyEntryID; an ID shared by two
        // entries keeps only the later one in the map, so only that one is handed to the legacy
        // lookup.
        final Map<Long, Utils.HistoryEntry> legacyRequests = new HashMap<>();

        for(final Utils.HistoryEntry item : list) {
            if(item.fetchLegacy()) {
                legacyRequests.put(item.legacyEntryID(), item);
            }
        }

        if(!legacyRequests.isEmpty()) {
            Utils.fetchMissingDataFromLegacy(legacyRequests);

            // Entries that still report fetchLegacy after the lookup could not be completed and
            // are only logged, not removed.
            for(final Utils.HistoryEntry item : legacyRequests.values()) {
                if (item.fetchLegacy()) {
                    Logger.get().d(TAG, "Booking " + item + " could not be extended from legacy DB.");
                }
            }
        }

        return null;
    }

    private void openDetailPage(final @NonNull Utils.HistoryEntry entry) {
        // Detail page gets the entry and the master; it is added to the back stack so its
        // popBackStack returns here, with slide animations for enter, exit and the reverse pop.
        Utils.navigateUI(requireActivity(),
                new HistoryDetailsFragment(entry, mMaster),
                transaction -> transaction
                        .setCustomAnimations(R.anim.enter_from_bottom,
                                R.anim.exit_to_top,
                                R.anim.enter_from_top,
                                R.anim.exit_to_bottom)
                        .addToBackStack(null)
                        .setReorderingAllowed(true));
    }
}
