/*
 * Shows a grouped history of this device's queued booking requests and lets the user narrow it by
 * insertion time. An EntryStatusObserver walks the request queue rows newest first and hands each
 * one to gather. gather keeps this device's rows that fall inside the time window mDbRange and
 * merges them into HistoryItem groups; sort then orders the groups, and updateByDB diffs them into
 * the LocalAdapter off the UI thread. Cut, reset and continue change mDbRange and mAppendFromDB,
 * so a later observer pass loads a different slice of the table. A range dialog filters the loaded
 * list by position, and tapping a group opens one driver's HistoryFragment.
 */
package de.belmeza.yellowfleetapp.worktime.convoy.ui;

import static de.belmeza.lib.common.virtual.NumberCommon.clamp;
import static de.belmeza.lib.common.yfui.GraphicHelper.ensureActivityBy;
import static de.belmeza.lib.common.yfui.GraphicHelper.setRippleEffect;
import static de.belmeza.yellowfleetapp.worktime.Utils.navigateUI;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.SimdController;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline.AdjustData;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.ui.utils.Guide;
import de.belmeza.yellowfleetapp.core.ui.utils.GuideConvoy;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.ApiRequestQueueTable;
import de.belmeza.yellowfleetapp.provider.ApiRequestQueueProvider;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.Utils.BookingRequest;
import de.belmeza.yellowfleetapp.worktime.Utils.HistoryEntry;
import de.belmeza.yellowfleetapp.worktime.ui.HistoryFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ConvoyHistory extends Fragment {

    private final static String TAG = "GlobalConvoyHistory";
    /**
     * Bundle key under which only the lower bound of mDbRange is saved; the upper bound is not
     * stored.
     */
    private static final String ENTRY_DB_RANGE_START = "db.range.start";

    /**
     * DATE_FORMAT gives the long date of each list row, and DATE_FORMAT_SUB gives the short dates
     * used in the title and the range dialog. Both are static, so the constructor's time zone call
     * affects every instance.
     */
    private final static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
    private final static DateFormat DATE_FORMAT_SUB = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    private static String makeKey(@NonNull HistoryEntry j) {
        return j.costCenter() + "@#@" + j.activity();
    }

    /**
     * The menu is registered as a lifecycle observer in onAttach; its select and prepare callbacks
     * are the two yf* methods below.
     */
    private final YfMenu mOptionsMenu = new YfMenu(YfMenu.CreateStrategy.CLEAR, R.menu.menu_convoy_history, this::yfOptionsItemSelected, this::yfPrepareOptionsMenu);
    private View mEmpty = null;
    private View mList = null;
    private LocalAdapter mListAdapter = null;
    /**
     * Groups already shown before a "continue" load. The next updateByDB puts them in front of the
     * freshly loaded older groups and then clears this field, so they are used once.
     */
    private List<HistoryItem> mAppendFromDB = null;

    /**
     * Holds the activity's own NFC listener between onStart and onStop while a no-op listener
     * replaces it.
     */
    private BaseActivity.NfcBaseListener mNfcListener = null;

    private TextView mProgressText;
    /**
     * Counts rows of this device seen in the current observer pass; it drives the progress text
     * and is reset by the observer's start supplier.
     */
    private int mCallingIndex;
    private View mBtnCut;
    private View mBtnReset;

    /**
     * Set by the cut button and consumed with getAndSet inside gather, so the cut applies to
     * exactly one row: the first row of this device in the next pass.
     */
    private final AtomicBoolean mCalcRangeNow = new AtomicBoolean(false);
    /**
     * Queries queued requests whose provider is BookingRequest, newest first. The descending order
     * matters: gather relies on it for the cut bound, and HistoryItem grouping relies on it for
     * its time chaining. Each pass runs the start supplier, then gather per row, then sort, and
     * then delivers the list to updateByDB.
     */
    private final EntryStatusObserver<List<HistoryItem>> mObserver = new EntryStatusObserver<>(
            TAG,
            ApiRequestQueueProvider.getUri(ApiRequestQueueProvider.QUEUE_SEND),
            "rprovider = ?",
            new String[]{BookingRequest.class.getName()},
            "inserted DESC",
            () -> {
                // Runs at the start of each observer pass; the row counter is reset. A pending cut
                // request stays set until gather consumes it.
                mCallingIndex = 0;
                return new ArrayList<>();
            },
            this::gather,
            a -> sort(a),
            this::updateByDB);



    // _____________________________________________________________________________________________
    public static class HistoryItem {
        /**
         * One list row: requests with the same cost center and activity, made by different drivers
         * close together in time. Each driver is paired with the queue status of that driver's
         * request, and that status later picks the name colour.
         */
        private final List<Pair<Driver.Storage, ApiRequestQueueTable.Status>> mDrivers;
        private final String mKey;
        private final String mCostCenter;
        private final String mActivity;
        /**
         * Earliest insert time among the group's entries. Rows arrive newest first, so this value
         * only moves back as older entries join.
         */
        private long mRecentInsertTime;

        /**
         * Starts a group from its first, newest entry; an empty cost center is shown as "----"
         * instead of its name.
         */
        private HistoryItem(@NonNull HistoryEntry j) {
            mDrivers = new ArrayList<>();
            mKey = makeKey(j);
            mCostCenter = j.costCenter().isEmpty() ? "----" : j.ccName();
            mActivity = j.activityName();
            mRecentInsertTime = j.insertTime();
            mDrivers.add(Pair.create(new Driver.Storage(j.person(), j.personName()), j.status()));
        }

        /**
         * Adds an entry to this group only if it is not yet eaten, has the same key, a driver not
         * already present, lies within five minutes of the group's earliest time, and reports
         * canBeEat.
         */
        private void belongs(@NonNull HistoryEntry j) {
            if (j.eaten()) return;
            if (!makeKey(j).equals(mKey)) return;
            for (Pair<Driver.Storage, ApiRequestQueueTable.Status> i: mDrivers) {
                if (i.first.Key.equals(j.person())) return;
            }
            // The window is measured from the current earliest time, so groups can chain. Entries
            // at 10:10, 10:07 and 10:03 all join: 10:07 is 3 minutes from 10:10, and 10:03 is 4
            // minutes from the lowered 10:07.
            if (Math.abs(mRecentInsertTime - j.insertTime()) > TimeUnit.MINUTES.toMillis(5)) return;
            if (j.canBeEat()) {
                mDrivers.add(Pair.create(new Driver.Storage(j.person(), j.personName()), j.status()));
                if (j.insertTime() < mRecentInsertTime)
                    mRecentInsertTime = j.insertTime();
            }
        }

        /**
         * Two groups are equal when the key matches and the drivers and statuses match pairwise in
         * the same order. A changed request status therefore makes a group unequal, which
         * updateByDB's diff relies on.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof HistoryItem)) return false;
            if (!mKey.equals(((HistoryItem) obj).mKey)) return false;
            if (mDrivers.size() != ((HistoryItem) obj).mDrivers.size()) return false;

            for (int i = 0; i < mDrivers.size(); ++i) {
                if (!mDrivers.get(i).first.equals(((HistoryItem) obj).mDrivers.get(i).first)) return false;
                if (mDrivers.get(i).second != ((HistoryItem) obj).mDrivers.get(i).second) return false;
            }
            return true;
        }
    }
    // _____________________________________________________________________________________________
    private void gather(@NonNull List<HistoryItem> data, @NonNull Cursor cursor) throws Throwable {
        // Handles one cursor row per call during an observer pass, adding to or extending the
        // groups in data.
        ApiRequestQueueTable e = ApiRequestQueueTable.getItem(cursor);
        // Rows queued by other devices are dropped before any counting or range checks.
        if (!e.imei().equals(ApiUtils.fetchImei(null))) return;
        // A pending cut takes the insert time of this first row of the pass, the newest row, as
        // the new exclusive lower bound. That row and everything older fall outside the window
        // from now on, so only later requests will show.
        if (mCalcRangeNow.getAndSet(false)) {
            Pair<Long, Long> range2 = mDbRange.get();
            mDbRange.set(Pair.create(e.dateInserted(), range2.second));
        }
        Pair<Long, Long> range = mDbRange.get();
        // Both bounds are exclusive. After a "continue", the window is (MIN, old lower bound), so
        // the row that set that bound is not loaded twice.
        if ((e.dateInserted() > range.first) && (e.dateInserted() < range.second)) {
            HistoryEntry j = new HistoryEntry(e);
            if (j.fetchLegacy()) {
                Utils.fetchMissingDataFromLegacy(Collections.singletonMap(j.legacyEntryID(), j));
            }
            // Each existing group gets a chance to absorb the entry. If none does and the entry is
            // still not eaten, it starts a new group.
            if (!data.isEmpty()) {
                new SimdController(data.size()).run(i -> data.get(i).belongs(j));
            }
            if (!j.eaten()) {
                data.add(new HistoryItem(j));
            }
        }
        // Every 100th counted row posts a progress line to the UI thread. For example, row 200 of
        // a cursor with 800 rows shows "25% (200 / 800)".
        ++mCallingIndex;
        final int i = mCallingIndex;
        if (i % 100 == 0) {
            final int count = cursor.getCount();
            ChainableFuture.runAsyncUI(() -> {
                ensureActivityBy(this);
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setText(String.format(Locale.ENGLISH, "%d%% (%d / %d)", (i * 100) / count, i, count));
            });
        }
    }

    /**
     * Drops groups without drivers and sorts the rest in place by their earliest time, newest
     * first. The title and the range dialog assume this order.
     */
    private static List<HistoryItem> sort(@NonNull List<HistoryItem> items) {
        for (Iterator<HistoryItem> iter = items.iterator(); iter.hasNext(); ) {
            if (iter.next().mDrivers.isEmpty()) {
                iter.remove();
            }
        }
        Collections.sort(items, (o1, o2) -> Long.compare(o2.mRecentInsertTime, o1.mRecentInsertTime));
        return null;
    }

    /**
     * Registers the data observer and the menu with the fragment lifecycle, then reads the three
     * status colours from the theme.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        Lifecycle lifecycle = getLifecycle();
        lifecycle.addObserver(mObserver);
        lifecycle.addObserver(mOptionsMenu);

        // Gray, green and red are the fallbacks when the theme does not define textColor or the
        // two accent attributes.
        try (TypedArray typedArray = context.obtainStyledAttributes(new int[]{android.R.attr.textColor, R.attr.yfGuideAccentColor, R.attr.yfWarningAccentColor})) {
            mColorReady = typedArray.getColor(0, Color.GRAY);
            mColorRunning = typedArray.getColor(1, Color.GREEN);
            mColorWarning = typedArray.getColor(2, Color.RED);
        }
    }

    @Override
    public void onDestroy() {
        // Marks the adapter dead so a filter result that finishes after destruction is dropped.
        if (mListAdapter != null) {
            mListAdapter.onDestroy();
        }
        super.onDestroy();
    }


    /**
     * Exclusive (lower, upper) insert-time window that gather loads. (MIN, MAX) means everything.
     */
    private final AtomicReference<Pair<Long, Long>> mDbRange = new AtomicReference<>(Pair.create(Long.MIN_VALUE, Long.MAX_VALUE));

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the lower bound comes back from saved state, so after recreation the window always
        // runs from that bound up to MAX.
        if (savedInstanceState != null) {
            Pair<Long, Long> pair = Pair.create(savedInstanceState.getLong(ENTRY_DB_RANGE_START, Long.MIN_VALUE), Long.MAX_VALUE);
            mDbRange.set(pair);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A window left by "continue" has MIN as its lower bound, so saving it stores MIN and
        // restores the full range.
        outState.putLong(ENTRY_DB_RANGE_START, mDbRange.get().first);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout supplies the list, the empty view, the progress text and the cut and reset
        // buttons looked up below.
        return inflater.inflate(R.layout.simple_list_surface_waitable, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmpty = view.findViewById(android.R.id.empty);
        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        mList = recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Colours were read in onAttach, so they are ready before the adapter copies them here.
        recyclerView.setAdapter(mListAdapter = new LocalAdapter(requireContext(), mColorReady, mColorRunning, mColorWarning, this::onListItemClick));

        mProgressText = view.findViewById(R.id.progress_text);
        (mBtnCut = view.findViewById(R.id.btn_cut)).setOnClickListener(v -> Guide.instance(Guide.Area.CONVOY).showCaption(this,
                        GuideConvoy.HISTORY_DB_CUT,
                        (fragment, isOk) -> {
                            // A confirmed cut disables the button until the next updateByDB and
                            // leaves the flag for gather to pick up. The callback acts on the
                            // fragment it is handed, not on a captured instance.
                            if (isOk) {
                                fragment.mBtnCut.setEnabled(false);
                                fragment.mCalcRangeNow.set(true);
                            }
                        }));
        (mBtnReset = view.findViewById(R.id.btn_reset)).setOnClickListener(v -> Guide.instance(Guide.Area.CONVOY).showCaption(this,
                        GuideConvoy.HISTORY_DB_RESET,
                        (data, isOk) -> {
                            // A confirmed reset reloads the whole table.
                            if (isOk) data.resetDbLoad();
                        }));
    }

    /**
     * Clears any pending append, opens the window to (MIN, MAX), empties the list at once, and
     * recreates the observer for the view lifecycle so a fresh pass starts.
     */
    private void resetDbLoad() {
        mBtnReset.setEnabled(false);
        mAppendFromDB = null;
        mDbRange.set(Pair.create(Long.MIN_VALUE, Long.MAX_VALUE));
        updateByDB(new ArrayList<>());
        mObserver.recreate(getViewLifecycleOwner());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is built from whatever the adapter holds now; before the first load it falls
        // back to the empty-history text or to no state.
        prepareTitle();
        // Подменить обработчик NFC на пустой
        BaseActivity parent = (BaseActivity) requireActivity();
        mNfcListener = parent.getNfcListener();
        parent.setNfcListener((a, b, c, d) -> {});
    }

    // Восстановить обработчик NFC
    @Override
    public void onStop() {
        ((BaseActivity) requireActivity()).setNfcListener(mNfcListener);
        // Dropping the saved listener after restoring it keeps the activity's handler from being
        // restored twice.
        mNfcListener = null;
        super.onStop();
    }

    /**
     * The "continue" item appears only when something is loaded and the window is not the full
     * (MIN, MAX) range, which happens after a cut or a previous continue.
     */
    private void yfPrepareOptionsMenu(@NonNull Menu menu) {
        final Pair<Long,Long> p = mDbRange.get();
        menu.findItem(R.id.db_fetch_continue).setVisible((mListAdapter == null || mListAdapter.attachedRawData().isEmpty()) ? false : (p.first != Long.MIN_VALUE || p.second != Long.MAX_VALUE));
    }

    /**
     * Sets the title with the date span of the shown, possibly filtered, groups. While no adapter
     * exists, the state stays null.
     */
    private void prepareTitle() {
        String state = null;
        if (mListAdapter != null) {
            List<HistoryItem> data = mListAdapter.attachedFilteredData();
            if (!data.isEmpty()) {
                // Data is sorted newest first, so the span reads from the newest date to the
                // oldest.
                state = String.format(Locale.ENGLISH,
                        "[%s - %s]",
                        DATE_FORMAT_SUB.format(data.get(0).mRecentInsertTime),
                        DATE_FORMAT_SUB.format(data.get(data.size() - 1).mRecentInsertTime));
            } else {
                state = YellowFleetApp.getAppContext().getString(R.string.convoy_empty_history);
            }
        }

        Utils.setFragmentTitle(this, R.string.convoy_history_title, state);
    }

    /**
     * Handles the home, range and continue items; it returns false for any other item so the
     * caller can handle it.
     */
    private boolean yfOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;

        } else if (item.getItemId() == R.id.ch_range) {
            // Opening the range dialog first goes through a guide caption; setRange runs only when
            // the caption is confirmed.
            Guide.instance(Guide.Area.CONVOY).showCaption(this,
                    GuideConvoy.HISTORY_RANGE,
                    (fragment, isOk) -> {
                        if (isOk) fragment.setRange();
                    });
            return true;

        } else if (item.getItemId() == R.id.db_fetch_continue) {
            Guide.instance(Guide.Area.CONVOY).showCaption(this,
                    GuideConvoy.HISTORY_DB_CONTINUE,
                    (data, result) -> {
                        if (result) {
                            // After the caption, a non-cancelable yes/no dialog with NFC blocked
                            // asks again. Only the positive button starts continueDbLoad.
                            BaseDialogInline.advance(data,
                                    1,
                                    new BaseDialog.Builder(data)
                                            .setTitle(R.string.bookings)
                                            .setMessage(R.string.convoy_history_db_continue)
                                            .setBlockNfc(true)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.yes)
                                            .setNegativeButton(R.string.no),
                                    (c, r) -> {
                                        if (r.action() == BaseDialog.ACTION_POSITIVE)
                                            c.continueDbLoad();
                                    }).showForResult(data, 1);
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Loads groups older than the current lower bound and keeps the ones already shown on top. It
     * does nothing when the list is empty.
     */
    private void continueDbLoad() {
        if (mListAdapter != null && !mListAdapter.attachedRawData().isEmpty()) {
            final Pair<Long,Long> p = mDbRange.get();
            // The new window is everything strictly older than the old lower bound; the old upper
            // bound is dropped.
            mDbRange.set(Pair.create(Long.MIN_VALUE, p.first));
            List<HistoryItem> oldData = new ArrayList<>(mListAdapter.attachedRawData());
            // mAppendFromDB is nulled before the clearing call so that this call does not use up
            // the saved groups. It is set just afterwards for the next pass.
            mAppendFromDB = null;
            updateByDB(new ArrayList<>());
            mAppendFromDB = oldData;
            mObserver.recreate(getViewLifecycleOwner());
        }
    }

    /**
     * Receives a finished pass, or an empty list to clear the screen. It updates visibility,
     * merges any pending append, and diffs old against new off the UI thread.
     */
    private void updateByDB(@NonNull List<HistoryItem> data) {
        // Emptiness is judged on the incoming list before any pending append is merged in.
        boolean isEmpty = data.isEmpty() || (mListAdapter == null);
        mList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mProgressText.setVisibility(View.INVISIBLE);
        if (mListAdapter == null) return;

        final List<HistoryItem> oldData = mListAdapter.attachedRawData();
        // The kept, newer groups go first and the freshly loaded older groups follow, which
        // preserves the newest-first order.
        if (mAppendFromDB != null) {
            List<HistoryItem> a = new ArrayList<>(mAppendFromDB);
            a.addAll(data);
            mAppendFromDB = null;
            data = a;
        }

        final List<HistoryItem> newData = data;

        ChainableFuture.produceAsync(() -> {
            // Moves are not detected. Because item identity is full equality, a group whose status
            // changed is dispatched as a removal plus an insertion, not as a change.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldData.size();
                }

                @Override
                public int getNewListSize() {
                    return newData.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return areContentsTheSame(oldItemPosition, newItemPosition);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return oldData.get(oldItemPosition).equals(newData.get(newItemPosition));
                }
            }, false);
            return Pair.create(diffResult, newData);
        }).whenCompleteUI((a, e) -> {
            ensureActivityBy(this);
            // If the diff fails, the adapter is emptied and all old rows are reported as removed.
            if (e != null) {
                mListAdapter.swap(new ArrayList<>());
                mListAdapter.notifyItemRangeRemoved(0, oldData.size());
            } else {
                mListAdapter.swap(a.second);
                a.first.dispatchUpdatesTo(mListAdapter);
            }
            // The menu and title are refreshed after the swap because both read the adapter's
            // data.
            requireActivity().invalidateMenu();
            prepareTitle();
        });

        // Both buttons are re-enabled when the update is started, before the async diff has
        // finished.
        mBtnCut.setEnabled(true);
        mBtnReset.setEnabled(true);
    }

    /**
     * Цвета в зависимости от статуса запроса
     */
    private int mColorReady;        // Цвет выполненного запроса
    private int mColorRunning;      // Цвет события в работе
    private int mColorWarning;      // Была ошибочная отправка запроса

    // _____________________________________________________________________________________________
    private static class Holder extends RecyclerView.ViewHolder {
        /**
         * Row view for one group; the drivers container keeps its child views across binds.
         */
        private final TextView mCostCenter;
        private final TextView mActivity;
        private final TextView mDate;
        private final LinearLayout mDrivers;

        private Holder(@NonNull View itemView) {
            super(itemView);
            mCostCenter = itemView.findViewById(R.id.convoy_history_cost_center);
            mActivity = itemView.findViewById(R.id.convoy_history_activity);
            mDate = itemView.findViewById(R.id.convoy_history_date);
            mDrivers = itemView.findViewById(R.id.convoy_drivers);
            setRippleEffect(itemView);
        }

        /**
         * Fills the row and adds one name view per driver, coloured by that driver's request
         * status.
         */
        private void bind(@NonNull HistoryItem i, @NonNull LayoutInflater inflater, int colorReady, int colorRunning, int colorWarning, @NonNull Runnable itemClick) {
            mCostCenter.setText(i.mCostCenter);
            mActivity.setText(i.mActivity);
            mDate.setText(DATE_FORMAT.format(i.mRecentInsertTime));

            // Existing children are reused, and new ones are inflated only past them. For example,
            // with 3 children and 1 driver, child 0 is reused and children 1 and 2 are hidden.
            final int amount = mDrivers.getChildCount();
            int currentIndex = 0;
            for (Pair<Driver.Storage, ApiRequestQueueTable.Status> j: i.mDrivers) {
                View v;
                if (currentIndex >= amount) {
                    v = inflater.inflate(R.layout.person_item_history, mDrivers, false);
                    mDrivers.addView(v);
                } else {
                    v = mDrivers.getChildAt(currentIndex);
                    v.setVisibility(View.VISIBLE);
                }
                TextView driverName = v.findViewById(R.id.driver_name);
                driverName.setText(j.first.getDisplay(false));
                // Completed requests use the ready colour and errors use the warning colour; every
                // other status uses the running colour.
                if (j.second == ApiRequestQueueTable.Status.STATUS_COMPLETED) {
                    driverName.setTextColor(colorReady);
                } else if (j.second == ApiRequestQueueTable.Status.STATUS_ERROR) {
                    driverName.setTextColor(colorWarning);
                } else {
                    driverName.setTextColor(colorRunning);
                }
                ++currentIndex;
            }
            for (int toHide = amount - currentIndex; toHide > 0; --toHide) {
                mDrivers.getChildAt(currentIndex++).setVisibility(View.GONE);
            }
            // The click listener is replaced on every bind, so a recycled row never calls back
            // with its previous group.
            itemView.setOnClickListener(a -> itemClick.run());
        }
    }

    // _____________________________________________________________________________________________
    private static class LocalAdapter extends RecyclerView.Adapter<Holder> {
        /**
         * Set in onDestroy; a late filter result checks it and does nothing.
         */
        private boolean mIamDead = false;
        /**
         * mFullHistory is the loaded list. While mFilterList is non-null, it is shown in its
         * place.
         */
        private List<HistoryItem> mFullHistory = new ArrayList<>();
        private List<HistoryItem> mFilterList = null;               // Прорежанный список
        /**
         * Incremented on each swap, so a filter computed against an older list can tell it is
         * stale.
         */
        private long mDbUpdateCounter = 0;

        // Локальные цвета
        private final int mColorReady;        // Цвет выполненного запроса
        private final int mColorRunning;      // Цвет события в работе
        private final int mColorWarning;      // Была ошибочная отправка запроса

        private final LayoutInflater mInflater;
        private final Consumer<HistoryItem> mOnClickItem;

        private LocalAdapter(@NonNull Context context, int colorReady, int colorRunning, int colorWarning, @NonNull Consumer<HistoryItem> c) {
            super();
            mColorReady = colorReady;
            mColorRunning = colorRunning;
            mColorWarning = colorWarning;
            mInflater = LayoutInflater.from(context);
            mOnClickItem = c;
        }

        /**
         * Replacing the data always drops the current filter and invalidates any filter still
         * running.
         */
        void swap(@NonNull List<HistoryItem> data) {
            ++mDbUpdateCounter;
            mFullHistory = data;
            mFilterList = null;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(mInflater.inflate(R.layout.list_item_convoy_history, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Positions refer to the filtered list when one is set, otherwise to the full list.
            final HistoryItem j = (mFilterList == null) ? mFullHistory.get(position) : mFilterList.get(position);
            holder.bind(j, mInflater, mColorReady, mColorRunning, mColorWarning, () -> {
                // An exception thrown by the click consumer is swallowed so it does not escape the
                // click handler.
                try {
                    mOnClickItem.consume(j);
                } catch (Throwable e) {
                    // ignored
                }
            });
        }

        @Override
        public int getItemCount() {
            return (mFilterList != null) ? mFilterList.size() : mFullHistory.size();
        }

        /**
         * attachedRawData returns the unfiltered list, which the range dialog and load logic use;
         * attachedFilteredData returns what is on screen.
         */
        @NonNull
        private List<HistoryItem> attachedRawData() {
            return mFullHistory;
        }

        @NonNull
        private List<HistoryItem> attachedFilteredData() {
            return (mFilterList != null) ? mFilterList : mFullHistory;
        }

        private void onDestroy() {
            mIamDead = true;
        }

        /**
         * Keeps only positions in [min, max) of a snapshot of the full list and applies the result
         * on the UI thread. postActions runs only if the result is applied.
         */
        private void executeFilter(int min, int max, @NonNull Executable postActions) {
            final long dbUpdateCounter = mDbUpdateCounter;
            List<HistoryItem> copyList = new ArrayList<>(mFullHistory);
            ChainableFuture.produceAsync(() -> {
                // Without a valid filter, for example (-1, -1), the result is null, which shows
                // the full list again. With min 2 and max 5 on ten groups, positions 2, 3 and 4
                // remain.
                final boolean haveFilter = (min >= 0) && (max > min);
                if (haveFilter && !copyList.isEmpty()) {
                    int idx = 0;
                    for (Iterator<HistoryItem> iter = copyList.iterator(); iter.hasNext(); ++idx) {
                        iter.next();
                        if ((idx < min) || (idx >= max)) iter.remove();
                    }
                }
                return haveFilter ? copyList : null;
            }).thenAcceptUI(data -> {
                // The result is thrown away if the adapter was destroyed or swapped since the
                // snapshot was taken.
                if (mIamDead || (dbUpdateCounter != mDbUpdateCounter)) return;
                mFilterList = data;
                notifyDataSetChanged();
                postActions.run();
            });
        }
    }



    // _____________________________________________________________________________________________
    public ConvoyHistory() {
        // Sets the shared static formatters to the current default zone each time a fragment is
        // created.
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
        DATE_FORMAT_SUB.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Lists the group's drivers in a single-choice dialog; picking one opens that driver's
     * history. The positive button only dismisses.
     */
    private void onListItemClick(@NonNull HistoryItem historyItem) {
        ArrayList<String> options = new ArrayList<>();
        for (Pair<Driver.Storage, ApiRequestQueueTable.Status> i: historyItem.mDrivers) {
            options.add(i.first.getDisplay(false));
        }

        BaseDialogInline.advance(
                this,
                1,
                new BaseDialog.Builder(this)
                        .setTitle(R.string.bookings)
                        .setSingleChoiceList(false, options.toArray(new String[0]), -1)
                        .setPositiveButton(android.R.string.cancel),
                (data, result) -> {
                    // A selection counts only as an input action whose index lies inside the
                    // option list.
                    if ((result.action() == BaseDialog.ACTION_INPUT) && (result.result() >= 0) && (result.result() < options.size())) {
                        data.openHistory(historyItem.mDrivers.get(result.result()).first);
                    }
                }
        ).showForResult(this, 1);
    }

    /**
     * Shows the chosen driver's HistoryFragment on the back stack, sliding in from the bottom.
     */
    private void openHistory(@NonNull Driver.Storage i) {
        List<String> driverKeys = Collections.singletonList(i.Key);
        HistoryFragment fragment = new HistoryFragment(driverKeys, i, false);
        navigateUI(requireActivity(), fragment, fragmentTransaction -> {
            fragmentTransaction
                    .setCustomAnimations(
                            R.anim.enter_from_bottom,
                            R.anim.exit_to_top,
                            R.anim.enter_from_top,
                            R.anim.exit_to_bottom
                    )
                    .addToBackStack(null)
                    .setReorderingAllowed(true);
        });
    }

    // _____________________________________________________________________________________________
    // Расчет размера CHECKED -> SIZE_IN_VALUES
    private static int getSize(int value, int size, int max) {
        // Maps a seek bar value in 0..max to a count in 0..size. For example, value 25 of max 100
        // with size 40 gives round(10.0) = 10.
        return clamp(Math.round(((float) value / max) * size), 0, size);
    }

    // Расчет офсета CHECKED -> OFFSET_IN_VALUES
    private static int getOffset(int value, int size, int max) {
        // Maps a seek bar value to an index in 0..size-1. Value 25 of max 100 with size 40 gives
        // round(9.75) = 10, and value 100 gives 39.
        final int limit = size - 1;
        return clamp(Math.round(((float) value / max) * limit), 0, limit);
    }

    /**
     * The list runs newest first, so the chronological start is the date of position last-1 and
     * the end is the date of position first. An empty range shows "nothing", and an inverted range
     * shows "error".
     */
    private void setRangeDate(@NonNull List<HistoryItem> data, @NonNull TextView tvStart, @NonNull TextView tvEnd, int first, int last) {
        if (first < last) {
            final String start = DATE_FORMAT_SUB.format(data.get(first).mRecentInsertTime);
            tvStart.setText(DATE_FORMAT_SUB.format(data.get(last - 1).mRecentInsertTime));
            tvEnd.setText(start);
        } else if (first == last) {
            tvEnd.setText(R.string.nothing);
            tvStart.setText(R.string.nothing);
        } else {
            tvEnd.setText(R.string.error);
            tvStart.setText(R.string.error);
        }
    }

    /**
     * Shows how many groups the range covers, using the warning colour when it is zero or
     * negative.
     */
    private void setRangeText(@NonNull TextView tvRange, int first, int last) {
        final int range = Math.max(0, last - first);
        tvRange.setText("[" + range + "]");
        tvRange.setTextColor((range > 0) ? mColorRunning : mColorWarning);
    }

    /**
     * Opens the range dialog over a snapshot of the loaded groups; it does nothing when the list
     * is empty.
     */
    private void setRange() {
        if (mListAdapter == null) return;
        List<HistoryItem> data = mListAdapter.attachedRawData();
        if (data.isEmpty()) return;

        // first and last start at the whole list, [0, size). They are shared by reference between
        // the seek bar listeners and the result callback, so the dialog's final choice reaches
        // onResultRangeDialog.
        final List<HistoryItem> fullData = new ArrayList<>(data);
        final AtomicInteger first = new AtomicInteger(0);
        final AtomicInteger last = new AtomicInteger(data.size());

        BaseDialogInline.advance(
                this,
                1,
                new BaseDialog.Builder(this, R.layout.convoy_history_range_dlg)
                        .setTitle(R.string.convoy_title)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok)
                        .setNegativeButton(android.R.string.cancel)
                        .setNeutralButton(R.string.reset),
                (f, s) -> f.adjustRangeDialog(s, fullData, first, last),
                (f, r) -> f.onResultRangeDialog(r.action(), first.get(), last.get())
        ).showForResult(this, 1);
    }

    /**
     * Wires the dialog's views when it is created: the start bar trims old groups by lowering
     * last, and the end bar trims new groups by raising first.
     */
    private void adjustRangeDialog(@NonNull AdjustData data, @NonNull List<HistoryItem> fullData, @NonNull AtomicInteger first, @NonNull AtomicInteger last) {
        if (data.step() == BaseDialogInline.Step.CREATE_DIALOG) {
            final int max = fullData.size();

            final Dialog dialog = data.dialog();
            final TextView tvRange = dialog.findViewById(R.id.range);
            setRangeText(tvRange, first.get(), last.get());
            final TextView tvRangeStart = dialog.findViewById(R.id.rangeStart);
            final TextView tvRangeEnd = dialog.findViewById(R.id.rangeEnd);
            setRangeDate(fullData, tvRangeStart, tvRangeEnd, first.get(), last.get());

            final SeekBar seekBarStart = dialog.findViewById(R.id.seekBarStart);
            final int range2x = seekBarStart.getMax();
            // Both bars are inverted; with last equal to max, the start bar begins at progress 0.
            float alphaEnd = ((float) last.get()) / max;
            seekBarStart.setProgress(range2x - ((int) (alphaEnd * range2x)));
            seekBarStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(@NonNull SeekBar absSeekBar, int i, boolean b) {
                    // For example, with a bar maximum of 100 and 40 groups, progress 30 gives 70,
                    // so last = round(0.7 * 40) = 28 and the 12 oldest groups are cut.
                    final int i2 = range2x - i;
                    final int l = last.get();
                    // The compare-and-set succeeds whenever no other write changed last between
                    // the read and the write, including when the new value is equal.
                    if (last.compareAndSet(l, getSize(i2, max, range2x))) {
                        setRangeDate(fullData, tvRangeStart, tvRangeEnd, first.get(), last.get());
                        setRangeText(tvRange, first.get(), last.get());
                    }
                }

                @Override
                public void onStartTrackingTouch(@NonNull SeekBar absSeekBar) { /* ignored */ }

                @Override
                public void onStopTrackingTouch(@NonNull SeekBar absSeekBar) { /* ignored */ }
            });


            final SeekBar seekBarEnd = dialog.findViewById(R.id.seekBarEnd);
            // With first at 0, the end bar begins at its full progress.
            float alphaStart = ((float) first.get()) / (max - 1);
            seekBarEnd.setProgress(range2x - ((int) (alphaStart * range2x)));
            seekBarEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(@NonNull SeekBar absSeekBar, int i, boolean b) {
                    // With a bar maximum of 100 and 40 groups, progress 80 gives 20, so first =
                    // round(0.2 * 39) = 8 and the 8 newest groups are cut.
                    final int i2 = range2x - i;
                    final int f = first.get();
                    if (first.compareAndSet(f, getOffset(i2, max, range2x))) {
                        setRangeDate(fullData, tvRangeStart, tvRangeEnd, first.get(), last.get());
                        setRangeText(tvRange, first.get(), last.get());
                    }
                }

                @Override
                public void onStartTrackingTouch(@NonNull SeekBar absSeekBar) { /* ignored */ }

                @Override
                public void onStopTrackingTouch(@NonNull SeekBar absSeekBar) { /* ignored */ }
            });
        }
    }

    /**
     * OK applies [min, max) when it is non-empty, Reset removes the filter, and Cancel changes
     * nothing. The menu and title refresh after an applied filter.
     */
    private void onResultRangeDialog(int action, int min, int max) {
        if (mListAdapter == null) return;

        Executable actionsPost = () -> {
            requireActivity().invalidateMenu();
            prepareTitle();
        };

        if (action == BaseDialog.ACTION_POSITIVE) {
            if (min < max) mListAdapter.executeFilter(min, max, actionsPost);
        } else if (action == BaseDialog.ACTION_NEUTRAL) {
            // Passing -1 makes executeFilter's haveFilter false, so the filter is cleared.
            mListAdapter.executeFilter(-1, -1, actionsPost);
        }
    }
}
