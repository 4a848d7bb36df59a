/*
 * A base list screen for inventory data that shows a sectioned list, narrows it by typed text and
 * by feature/value inclusions, and opens an entry looked up by an NFC tag or a barcode.
 * ItemsAdapter keeps the full list in a snapshot while a filter is active. It matches entries
 * against the shared mObjectFilter set and the query text. The EFNS overlay builds a feature
 * catalogue from stored entities and lets the user pick values. On confirm, its inclusions replace
 * mObjectFilter and the adapter filter runs again. The overlay settings go to a file under the
 * origin storage path, and named copies of that file act as presets. Across recreation, the search
 * mode, the overlay parameters and the inclusions are carried in the saved-state bundle.
 */
package de.belmeza.yellowfleetapp.inventory.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.dialogs.BaseInputDialog;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.ListPosition;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;

/**
 * Subclasses provide the adapter, the empty-list text, item clicks, the match counts shown in the
 * overlay, and the handling of a scanned object. The base class implements the action-mode
 * callback and the SearchView listeners itself, so the search bar feeds straight into the adapter
 * filter.
 */
public abstract class InventoriesBaseFragment extends ListFragment implements ActionMode.Callback, SearchView.OnCloseListener, SearchView.OnQueryTextListener
    {
    private static final String TAG = "InventoriesBaseF";
    /**
     * This preference key holds the overlay's advanced-usage flag, which is kept in default shared
     * preferences rather than in the settings file.
     */
    private static final String ADVANCED_USAGE = InventoriesBaseFragment.class.getName() + ".advanced.usage";

    /**
     * These bundle keys carry three things across recreation: whether search mode was active, the
     * Cupboard token of the open overlay's parameters, and the active inclusions.
     */
    protected static final String SAVE_SEARCH_ACTIVE = "save_search_active";
    private static final String SAVE_ENHANCED_PARAMS = "save_enhanced_params";
    private static final String SAVE_OBJECT_FILTERS = "save_object_filters";

    /**
     * This name is used both for the storage subdirectory and for the default settings file inside
     * it. Preset saving and listing refuse it, compared case-insensitively, so a preset can never
     * replace the default file.
     */
    private static final String ENHANCED_SAVE_NAME = "inventory_enhanced_filter";

    /**
     * A list row is either an entry or a section header. The capital letter is the header text,
     * and 0 stands for no text.
     */
    static class BaseItem
        {
        private final ItemType mType;
        private final char mCapital;

        protected BaseItem(final ItemType type, final char capital)
            {
            mType = type;
            mCapital = capital;
            }

        String getTitle()
            {
            // Entry rows are built with capital 0, so this yields an empty string for them and a
            // one-letter string for a section.
            return mCapital == 0 ? "" : Character.toString(mCapital);
            }

        ItemType getType()
            {
            return mType;
            }
        }

    enum ItemType
        {
        ITEM, SECTION
        }

    /**
     * The section constructor leaves the payload null and the item constructor leaves the capital
     * at 0. Code therefore checks getType() before reading either one.
     */
    static class EntryItem<T> extends BaseItem
        {
        private final T mItem;

        protected EntryItem(final char capital)
            {
            super(ItemType.SECTION, capital);
            mItem = null;
            }

        protected EntryItem(final T item)
            {
            super(ItemType.ITEM, (char) 0);
            mItem = item;
            }

        T getItem()
            {
            return mItem;
            }
        }

    /**
     * ArrayAdapter does not expose its backing list, so the adapter mirrors it in mItems through
     * its clear() and addAll() overrides. That mirror is what the filter snapshots and what
     * currentContent() returns. The preFilter reference is read on every filter pass, so a set
     * that is swapped in later takes effect the next time filtering runs.
     */
    abstract static class ItemsAdapter<T> extends ArrayAdapter<EntryItem<T>>
        {
        private final List<EntryItem<T>> mItems = new ArrayList<>();
        private final LayoutInflater mLayoutInflater;
        private final int mResource;
        private final AtomicReference<Set<EFNS.Inclusion>> mPreFilter;
        /**
         * This is the full, unfiltered content while a filter result is on screen, and null when
         * nothing is filtered. It is created on the first filter pass and dropped when a pass has
         * neither query nor inclusions.
         */
        private List<EntryItem<T>> mOriginalItems = null;

        protected ItemsAdapter(@NonNull final Context context, @LayoutRes final int resource, @IdRes final int textViewResourceId, @NonNull final List<EntryItem<T>> objects,
                               final AtomicReference<Set<EFNS.Inclusion>> preFilter)
            {
            super(context, resource, textViewResourceId, objects);
            mLayoutInflater = LayoutInflater.from(context);
            mResource = resource;
            mPreFilter = preFilter;
            }

        /**
         * A recycled view is reused only when its holder has the same row type as the item.
         * Otherwise a fresh view of the right type is inflated, so a section layout never shows an
         * entry or the other way round.
         */
        @Override
        public View getView(final int position, final View convertView, @NonNull final ViewGroup parent)
            {
            ViewHolder holder;
            View view = convertView;
            final EntryItem<T> item = Objects.requireNonNull(getItem(position));

            if ((view == null) && (item.getType() == ItemType.SECTION))
                {
                holder = new ViewHolder();
                view = createSectionView(parent, holder);
                view.setTag(holder);
                }
            else if (view == null)
                {
                holder = new ViewHolder();
                view = createItemView(parent, holder);
                view.setTag(holder);
                }
            else
                {
                holder = (ViewHolder) view.getTag();

                // The adapter reports a single view type, so ListView may hand over a recycled
                // view of the other kind. This check catches that case.
                if (holder.Type != item.getType())
                    {
                    holder = new ViewHolder();

                    switch (item.getType())
                        {
                        case ITEM:
                            view = createItemView(parent, holder);
                            break;
                        case SECTION:
                            view = createSectionView(parent, holder);
                            break;
                        }

                    view.setTag(holder);
                    }
                }

            switch (item.getType())
                {
                case ITEM:
                    holder.Title.setText(getCaption(item.getItem()));
                    // Subclasses style entry rows after the caption is set. Section rows get only
                    // their letter.
                    onAppearanceView(view, item);
                    break;
                case SECTION:
                    holder.Title.setText(item.getTitle());
                    break;
                }

            return view;
            }

        private View createSectionView(@NonNull final ViewGroup parent, @NonNull final ViewHolder holder)
            {
            final View view = mLayoutInflater.inflate(R.layout.list_item_section, parent, false);

            // Section rows carry no click action of their own. onListItemClick also ignores them
            // by type.
            view.setOnClickListener(null);
            holder.Type = ItemType.SECTION;
            holder.Title = view.findViewById(android.R.id.text1);

            return view;
            }

        private View createItemView(@NonNull final ViewGroup parent, @NonNull final ViewHolder holder)
            {
            final View view = mLayoutInflater.inflate(mResource, parent, false);

            holder.Type = ItemType.ITEM;
            holder.Title = view.findViewById(android.R.id.text1);

            return view;
            }

        @Override
        public Filter getFilter()
            {
            return new Filter()
                {
                // Android runs performFiltering on a worker thread and publishResults on the UI
                // thread. This pass reads the shared inclusion set once, so a swap made mid-pass
                // does not mix two sets.
                @Override
                protected FilterResults performFiltering(final CharSequence query)
                    {
                    Logger.get().d(TAG, "performFiltering() " + query);

                    // When both the mirror and the snapshot are empty, there is nothing to filter.
                    // A null result makes publishResults leave the list empty.
                    if (mItems.isEmpty() && (mOriginalItems != null) && mOriginalItems.isEmpty())
                        return null;

                    final Set<EFNS.Inclusion> preFilters = mPreFilter == null ? null : mPreFilter.get();
                    final boolean hasPreFilter = (preFilters != null) && !preFilters.isEmpty();

                    // The first pass takes the snapshot. Later passes while filtering stay active
                    // keep filtering that same full list, not the narrowed one on screen.
                    if (mOriginalItems == null)
                        mOriginalItems = new ArrayList<>(mItems);

                    final FilterResults results = new FilterResults();

                    // With no inclusions and no text, the snapshot itself is returned and the
                    // field is cleared. Publishing that list restores the complete content,
                    // section headers included, and ends the filtered state.
                    if (!hasPreFilter && ((query == null) || query.equals("")))
                        {
                        results.count = mOriginalItems.size();
                        results.values = mOriginalItems;
                        mOriginalItems = null;

                        return results;
                        }

                    final String lowerQuery = (query == null) ? "" : query.toString().toLowerCase(Locale.getDefault());
                    final List<EntryItem<T>> filtered = new ArrayList<>();

                    // Sections are skipped, so a filtered result contains entries only. An entry
                    // must contain the query in its caption, ignoring case. If any inclusion
                    // exists, the entry must also satisfy at least one of them. For example, with
                    // query "dri" and inclusions {A, B}, "Drill" matching only B is kept, while
                    // "Saw" is dropped.
                    for (int i = 0; i < mOriginalItems.size(); ++i)
                        {
                        final EntryItem<T> entry = mOriginalItems.get(i);

                        if (entry.getType() == ItemType.SECTION)
                            continue;

                        final T item = entry.getItem();
                        final boolean sqlMatch = lowerQuery.isEmpty() || getCaption(item).toLowerCase(Locale.getDefault()).contains(lowerQuery);

                        if (sqlMatch)
                            {
                            boolean addThis = !hasPreFilter;

                            if (hasPreFilter)
                                {
                                for (final EFNS.Inclusion inc : preFilters)
                                    {
                                    if (isMatch(item, inc))
                                        {
                                        addThis = true;
                                        break;
                                        }
                                    }
                                }

                            if (addThis)
                                filtered.add(entry);
                            }
                        }

                    results.count = filtered.size();
                    results.values = filtered;

                    return results;
                    }

                @Override
                protected void publishResults(final CharSequence query, final FilterResults results)
                    {
                    Logger.get().d(TAG, "publishResults()");

                    clear();

                    if ((results != null) && (results.count > 0))
                        addAll((List<EntryItem<T>>) results.values);

                    notifyDataSetChanged();
                    }
                };
            }

        @Override
        public void clear()
            {
            mItems.clear();
            super.clear();
            }

        @Override
        public void addAll(@NonNull final Collection<? extends EntryItem<T>> collection)
            {
            mItems.addAll(collection);
            super.addAll(collection);
            }

        /**
         * Callers get every entry regardless of the active text or inclusion filter.
         */
        protected List<EntryItem<T>> currentContent()
            {
            if (mOriginalItems != null)
                return mOriginalItems;

            return mItems;
            }

        /**
         * The caption serves both as the row text and as the string the search query is matched
         * against.
         */
        abstract protected String getCaption(final T item);

        abstract protected void onAppearanceView(final View view, final EntryItem<T> item);

        /**
         * This is true when the item satisfies one feature/value inclusion. Inclusions are
         * combined with OR in the filter.
         */
        abstract protected boolean isMatch(final T item, final EFNS.Inclusion inclusion);

        static class ViewHolder
            {
            public ItemType Type;
            public TextView Title;
            }
        }

    /**
     * The listener supplies the container that hosts the filter overlay and is told when search
     * mode opens and closes.
     */
    private InventoriesActivity.OnSearchListener mSearchListener;
    /**
     * This flag decides whether the filter, reset and scanned-item menu entries are shown at all.
     */
    private final boolean mHasAdvancedFilter;
    private final int mSearchMsg;
    /**
     * The field is non-null only while the search action mode is running. onDestroyActionMode
     * resets it.
     */
    private ActionMode mActionMode = null;
    private ListPosition mPosition;

    /**
     * The filter icon uses the control colour when no inclusion is active and the highlight colour
     * when one is.
     */
    private int mColorControl;
    private int mColorHighlight;

    /**
     * The field is non-null exactly while the enhanced filter overlay is open. Menu visibility and
     * the back and home handling depend on it.
     */
    private EFNS.Manager mEnhancedFilterManager = null;
    /**
     * This token points to overlay parameters parked in Cupboard during onSaveInstanceState. It is
     * consumed and cleared when the overlay opens again. While it is null, opening reads the
     * settings file instead.
     */
    private Cupboard.Token<EFNS.Parameters> mSavedEnhancedParams = null;

    /**
     * This holds the active feature/value inclusions. The reference is protected, so subclasses
     * can pass it to an ItemsAdapter as its preFilter. Code here replaces the set wholesale rather
     * than changing it in place.
     */
    protected final AtomicReference<Set<EFNS.Inclusion>> mObjectFilter = new AtomicReference<>(new HashSet<>());
    /**
     * The future for the merged profile catalogue is loaded lazily when the overlay first opens,
     * and loaded again on every reSearch.
     */
    private ChainableFuture<Collection<Entity.Profile>> mFilterableProfiles = null;

    /**
     * The flag starts true on every attach and is updated only through reSearch. While it is true,
     * search, NFC and barcode actions show a toast instead of starting.
     */
    private boolean mContentIsEmpty = true;

    protected InventoriesBaseFragment(@StringRes final int msgId, final boolean hasNewAdvanced)
        {
        mHasAdvancedFilter = hasNewAdvanced;
        mSearchMsg = msgId;
        }

    /**
     * The theme colours are read with white and yellow as fallbacks. The NFC and barcode launchers
     * and the menu handler are added as lifecycle observers here, so they are bound to this
     * fragment before it starts.
     */
    @Override
    public void onAttach(@NonNull final Context context)
        {
        super.onAttach(context);

        try (TypedArray ta = context.obtainStyledAttributes(new int[]{ android.R.attr.colorControlNormal, R.attr.yfSolidColor }))
            {
            mColorControl = ta.getColor(0, 0xFFFFFFFF);
            mColorHighlight = ta.getColor(1, 0xFFFFFF00);
            }

        mContentIsEmpty = true;

        final var lifecycle = getLifecycle();

        lifecycle.addObserver(mGetNfc);
        lifecycle.addObserver(mGetBarCode);

        // Nothing is inflated by this handler itself. It only routes item selection and menu
        // preparation to the two methods below.
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.EXPAND, ((menu, inflater) -> {}), this::yfOptionsItemSelected, this::yfPrepareOptionsMenu));
        }

    @Override
    public void onCreate(@Nullable final Bundle icicle)
        {
        super.onCreate(icicle);

        // The Cupboard token is restored before the view exists, so onViewCreated can decide
        // whether to reopen the overlay.
        mSavedEnhancedParams = Cupboard.fromSafe(SAVE_ENHANCED_PARAMS, icicle);

        if ((icicle != null) && icicle.containsKey(SAVE_OBJECT_FILTERS))
            {
            final Parcelable[] rawSaves = icicle.getParcelableArray(SAVE_OBJECT_FILTERS);
            // getParcelableArray returns Parcelable[], so the array is copied into an Inclusion[]
            // before the set is built. A missing array leaves the initial empty set in place.
            final EFNS.Inclusion[] saves = rawSaves == null ? null : Arrays.copyOf(rawSaves, rawSaves.length, EFNS.Inclusion[].class);

            if (saves != null)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    mObjectFilter.set(Set.of(saves));
                else
                    mObjectFilter.set(new HashSet<>(Arrays.asList(saves)));
            }
        }

    @Override
    public void onDestroy()
        {
        // The overlay is closed without writing its parameters to the settings file.
        closeEnhancedFilter(false, false);
        super.onDestroy();
        }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
        {
        return inflater.inflate(R.layout.fragment_list, container, false);
        }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState)
        {
        super.onViewCreated(view, savedInstanceState);
        Logger.get().d(TAG, "onCreate()");

        //noinspection DataFlowIssue
        ((TextView) getListView().getEmptyView()).setText(getEmptyText());
        setListAdapter(createAdapter());

        mPosition = new ListPosition(getListView(), TAG, savedInstanceState);

        // Search mode takes priority. If search was active, the overlay is not reopened, and
        // opening the action mode would close it anyway. Otherwise, a parked parameter token means
        // the overlay was open and is rebuilt.
        if ((savedInstanceState != null) && savedInstanceState.getBoolean(SAVE_SEARCH_ACTIVE, false))
            mActionMode = ((BaseActivity) requireActivity()).startSupportActionMode(this);
        else if (mSavedEnhancedParams != null)
            openAdvancedFilter(false);
        }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
        {
        super.onSaveInstanceState(outState);
        mPosition.store(outState);

        outState.putBoolean(SAVE_SEARCH_ACTIVE, mActionMode != null);
        // While the overlay is open, its live parameters are parked in Cupboard and the token is
        // kept in mSavedEnhancedParams too. With no overlay, an explicit null is stored.
        outState.putSerializable(SAVE_ENHANCED_PARAMS, mEnhancedFilterManager == null ? null : (mSavedEnhancedParams = Cupboard.instance().put(mEnhancedFilterManager.mLive.mParams)));

        final var objectFilter = mObjectFilter.get();

        // The inclusions are written only when present, so an empty filter restores as the initial
        // empty set.
        if (!objectFilter.isEmpty())
            outState.putParcelableArray(SAVE_OBJECT_FILTERS, objectFilter.toArray(new EFNS.Inclusion[0]));
        }

    @Override
    public void onResume()
        {
        super.onResume();
        mPosition.set();
        }

    @Override
    public void onPause()
        {
        mPosition.store();
        super.onPause();
        }

    /**
     * This returns true only when an open overlay was actually closed, which lets the activity
     * consume the back press in that case alone.
     */
    boolean onProvidedBackPressed()
        {
        return closeEnhancedFilter(false, false);
        }

    private void yfPrepareOptionsMenu(final Menu menu)
        {
        final MenuItem filter = menu.findItem(R.id.action_filter);
        filter.setVisible(mHasAdvancedFilter);

        // The filter icon is recoloured on every menu preparation, so it reflects whether
        // mObjectFilter currently holds any inclusion.
        filter.setIcon(ImageManipulation.getColoredDrawableDirect(requireContext(), R.drawable.ic_filter, mObjectFilter.get().isEmpty() ? mColorControl : mColorHighlight, false));
        menu.findItem(R.id.action_reset).setVisible(mHasAdvancedFilter);
        menu.findItem(R.id.toggle_scanned_all).setVisible(mHasAdvancedFilter);
        menu.findItem(R.id.action_remove_all_scanned).setVisible(mHasAdvancedFilter);

        // NFC, barcode and sync entries are hidden while the overlay is open.
        menu.findItem(R.id.action_nfc).setVisible(mEnhancedFilterManager == null);
        menu.findItem(R.id.action_barcode).setVisible(mEnhancedFilterManager == null);
        menu.findItem(R.id.action_sync_information).setVisible(mEnhancedFilterManager == null);
        }

    /**
     * Search, NFC and barcode all return true even when entriesExists() refuses them, so the click
     * counts as handled after the toast.
     */
    boolean yfOptionsItemSelected(@NonNull final MenuItem item)
        {
        if (item.getItemId() == R.id.action_search)
            {
            if (entriesExists())
                mActionMode = ((BaseActivity) requireActivity()).startSupportActionMode(this);

            return true;
            }
        else if (item.getItemId() == R.id.action_filter)
            {
            openAdvancedFilter(false);
            return true;
            }
        else if (item.getItemId() == R.id.action_reset)
            {
            EFNS.Utils.totalCleanup(this);
            return true;
            }
        else if (item.getItemId() == R.id.action_nfc)
            {
            if (entriesExists())
                mGetNfc.launch(new Contracts.PickNfc.Input().title(getString(R.string.inventory_nfc_tag))
                                                            .action(getString(R.string.put_on_nfc_reader))
                                                            .card(R.drawable.ic_inventory));

            return true;
            }
        else if (item.getItemId() == R.id.action_barcode)
            {
            if (entriesExists())
                mGetBarCode.launch(Pair.create(getString(R.string.barcode_scan), getString(R.string.put_on_code_scanner)));

            return true;
            }
        else if (item.getItemId() == android.R.id.home)
            return closeEnhancedFilter(false, false);

        return false;
        }

    /**
     * With ignoreInflate false, an open overlay is closed without saving and the call ends there,
     * so the menu item acts as a toggle. With ignoreInflate true, closeEnhancedFilter saves and
     * closes the overlay but returns false, so the overlay is then rebuilt from the freshly
     * written settings file. Mode switching and preset loading rely on that.
     */
    private void openAdvancedFilter(final boolean ignoreInflate)
        {
        if (closeEnhancedFilter(ignoreInflate, ignoreInflate)) // an already open filter is closed instead of opened again
            return;

        if (mFilterableProfiles == null)
            mFilterableProfiles = EFNS.Utils.loadFilterableProfiles();

        final var surface = mSearchListener.parentContainer();
        // The wait indicator in the parent container is shown here and hidden again by the
        // Appearance constructor once the overlay is built.
        EFNS.Utils.beginOpenUI(surface);

        // The sorted feature list is computed asynchronously while the parameters are restored,
        // from the parked token or from the file. Only when both are ready is the Manager created
        // on the UI thread. Any failure ends up in the log.
        ChainableFuture.produceAsync(() -> EFNS.Utils.createSortedFeatures(mFilterableProfiles))
                       .thenAcceptBothUI(EFNS.Utils.restoreParameters(mSavedEnhancedParams),
                                         (sortedList, params) -> {
                                             // The token is consumed here, so a later open reads
                                             // the settings file rather than stale parked
                                             // parameters.
                                             mSavedEnhancedParams = null;
                                             mEnhancedFilterManager = new EFNS.Manager(surface, sortedList, params, this);

                                             if (!ignoreInflate)
                                                 requireActivity().invalidateOptionsMenu();
                                             })
                       .whenCompleteAsync(Logger.onFailedResult(TAG, "onCreateActionMode with enhanced filter failed"));
        }

    /**
     * The second argument, when true, writes the overlay parameters to the default settings file
     * while closing. The method returns true only if an overlay existed and the menu was
     * invalidated. With ignoreInflate true, it closes silently and returns false.
     */
    private boolean closeEnhancedFilter(final boolean ignoreInflate, final boolean ignoreFiltering)
        {
        if (mEnhancedFilterManager != null)
            {
            mEnhancedFilterManager.close(ignoreFiltering);
            mEnhancedFilterManager = null;
            mSavedEnhancedParams = null;

            if (!ignoreInflate)
                {
                requireActivity().invalidateOptionsMenu();
                return true;
                }
            }

        return false;
        }

    /**
     * The new set replaces the old one, and a filter pass with a null query then applies the
     * inclusions alone. The adapter reads the same AtomicReference, so no other handover is
     * needed.
     */
    private void setEnhancedFilter(final Set<EFNS.Inclusion> enhancedFilter)
        {
        mObjectFilter.set(enhancedFilter);

        final var adapter = getListAdapter();

        if (adapter != null)
            ((ItemsAdapter<?>) adapter).getFilter().filter(null);
        }

    public void setSearchListener(final InventoriesActivity.OnSearchListener listener)
        {
        mSearchListener = listener;
        }


    @Override
    public void onListItemClick(@NonNull final ListView l, @NonNull final View v, final int position, final long id)
        {
        // The clicked object is checked to be a BaseItem first, because the list may contain other
        // rows. Only ITEM rows reach onElementClick.
        final var aObject = l.getItemAtPosition(position);

        if (!(aObject instanceof BaseItem))
            return;

        final BaseItem item = (BaseItem) aObject;

        if (item.getType() == ItemType.ITEM)
            {
            Logger.get().d(TAG, "onListItemClick() " + position);

            onElementClick((EntryItem<?>) item);
            }
        }

    protected abstract void onElementClick(EntryItem<?> item);

    @Override
    public boolean onCreateActionMode(final ActionMode mode, final Menu menu)
        {
        Logger.get().d(TAG, "onCreateActionMode()");
        // Opening search closes any overlay first, so the text search and the enhanced filter
        // editor are never shown together.
        closeEnhancedFilter(false, false);

        final MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_search, menu);

        final MenuItem searchItem = menu.findItem(R.id.search);
        searchItem.setActionView(R.layout.inventory_filter_view);

        final var view = searchItem.getActionView();

        if (view != null)
            {
            final SearchView search = view.findViewById(R.id.search_field);
            // The SearchView starts expanded and uses the full bar width, and its close and query
            // callbacks come back to this fragment.
            search.setIconified(false);
            search.setMaxWidth(Integer.MAX_VALUE);
            search.setOnCloseListener(this);
            search.setOnQueryTextListener(this);
            search.setQueryHint(getString(mSearchMsg));
            }

        if (mSearchListener != null)
            mSearchListener.openSearch();

        return true;
        }

    @Override
    public boolean onPrepareActionMode(final ActionMode mode, final Menu menu)
        {
        // The menu never needs updating after creation, and the search bar has no action items to
        // handle.
        return false;
        }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem item)
        {
        return false;
        }

    @Override
    public void onDestroyActionMode(final ActionMode mode)
        {
        Logger.get().d(TAG, "onDestroyActionMode()");

        //noinspection DataFlowIssue
        ((TextView) getListView().getEmptyView()).setText(getEmptyText());
        final var adapter = getListAdapter();

        if (adapter != null)
            ((ItemsAdapter<?>) adapter).getFilter().filter(null);

        if (mSearchListener != null)
            mSearchListener.closeSearch();

        mActionMode = null;
        }

    /**
     * After the content changes, this records whether any content exists, reloads the profile
     * catalogue, and reapplies whichever filter is in effect. A non-empty search query wins.
     * Failing that, active inclusions are applied. It returns true when a filter pass was started.
     * For example, an open search holding "ab" runs filter("ab"), while an open search with an
     * empty query returns false.
     */
    protected boolean reSearch(final boolean contentIsEmpty)
        {
        mContentIsEmpty = contentIsEmpty;
        mFilterableProfiles = EFNS.Utils.loadFilterableProfiles();

        boolean filtered = false;

        if (mActionMode != null)
            {
            final MenuItem searchItem = mActionMode.getMenu().findItem(R.id.search);
            final View view = Objects.requireNonNull(searchItem.getActionView());
            final SearchView search = view.findViewById(R.id.search_field);

            final CharSequence newFilter = search.getQuery();

            if ((newFilter != null) && !newFilter.toString().isEmpty())
                {
                final var adapter = getListAdapter();

                if (adapter != null)
                    {
                    ((ItemsAdapter<?>) adapter).getFilter().filter(newFilter);
                    filtered = true;
                    }
                }
            }
        else if (!mObjectFilter.get().isEmpty())
            {
            final var adapter = getListAdapter();

            if (adapter != null)
                {
                ((ItemsAdapter<?>) adapter).getFilter().filter(null);
                filtered = true;
                }
            }

        // The open overlay's result counts are refreshed, because the underlying entries may have
        // changed.
        if (mEnhancedFilterManager != null)
            mEnhancedFilterManager.adjustSelectionTitle();

        //noinspection DataFlowIssue
        ((TextView) getListView().getEmptyView()).setText(getEmptyText());

        return filtered;
        }

    abstract protected int getEmptyText();

    @Override
    public boolean onClose()
        {
        Logger.get().d(TAG, "onClose()");

        // Closing the SearchView ends the whole action mode. Returning true suppresses the
        // SearchView's own clear-and-collapse behaviour.
        mActionMode.finish();
        return true;
        }

    @Override
    public boolean onQueryTextSubmit(final String query)
        {
        // Submitting is left to the default handling, because every keystroke already filters.
        return false;
        }

    @Override
    public boolean onQueryTextChange(final String newText)
        {
        Logger.get().d(TAG, "onQueryTextChange() " + newText);

        //noinspection DataFlowIssue
        ((TextView) getListView().getEmptyView()).setText(getString(R.string.empty_search, newText));
        final var adapter = getListAdapter();

        if (adapter != null)
            ((ItemsAdapter<?>) adapter).getFilter().filter(newText);

        return true;
        }

    /**
     * This shows the empty-content toast as a side effect whenever it refuses.
     */
    private boolean entriesExists()
        {
        if (mContentIsEmpty)
            AppUtils.toast(getEmptyText(), false);

        return !mContentIsEmpty;
        }

    // NFC /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final Contracts.Registration<Contracts.PickNfc.Input, NfcResultParser> mGetNfc = new Contracts.Registration<>(Contracts.PickNfc::new, parser -> {
        if ((parser != null) && parser.test(this, false, true, R.string.nfc_title_readtag, R.string.put_on_nfc_reader))
            searchTag(parser.getResult(true), true);
    });

    /**
     * The uuid is looked up asynchronously. A missing entity becomes a FileNotFoundException. A
     * found one is reported through notifyScannedObject inside the async producer, and then
     * InventoryActivity is started on the UI thread with the uuid string and title as extras.
     * Errors are logged, and the user sees a toast only for a not-found result when retry is true.
     */
    public void searchTag(final String uuid, final boolean retry)
        {
        ChainableFuture.produceAsync(() -> {
                            final var entity = InvCore.storage_findForNfc(uuid);

                            if (entity == null)
                                throw new FileNotFoundException("Inventory " + uuid + " not found");

                            notifyScannedObject(entity.uuid());
                            return Pair.create(entity.uuid(), entity.title());
                            })
                       .thenAcceptUI(data -> startActivity(new Intent(getActivity(), InventoryActivity.class).putExtra("param_uuid", data.first.toString()).putExtra("param_title", data.second)))
                       .whenCompleteAsync(Logger.onFailedResult(TAG, "searchTag() failed", thr -> {
                           if (retry && (thr instanceof FileNotFoundException))
                               AppUtils.toast(R.string.inventory_not_found, true);
                           }));
        }

    // Barcode /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final Contracts.Registration<Pair<String, String>, String> mGetBarCode = new Contracts.Registration<>(Contracts.PickBarCode::new, agCode -> {
        if ((agCode != null) && !agCode.isEmpty())
            searchTag(agCode, true);
        });

    /**
     * Subclasses compute how many objects match the given inclusions, in total and per inclusion.
     * The overlay shows these counts in its selection header and rows.
     */
    protected abstract ChainableFuture<EFNS.Applyable> checkForApply(Set<EFNS.Inclusion> inclusions);

    abstract protected ListAdapter createAdapter();

    abstract protected void notifyScannedObject(final UUID uuid);

    /**
     * The stored list position is reapplied after the content changes. The null check covers calls
     * that arrive before onViewCreated has created it.
     */
    protected void afterListChanged()
        {
        if (mPosition != null)
            mPosition.set();
        }

    /**
     * This groups the enhanced filter: the inclusion value type, the match-count result, the
     * persisted parameters, the overlay views, the controller that wires them, and static helpers.
     */
    protected static class EFNS
        {
        /**
         * An inclusion pairs a feature id with one raw value. It is Parcelable so the active set
         * can travel in the saved-state bundle. equals and hashCode are not overridden, so sets
         * hold inclusions by identity. Code that must find an equal inclusion compares mFeatureId
         * and mValue itself.
         */
        protected static class Inclusion implements Parcelable
            {
            protected final int mFeatureId;
            protected final String mValue;

            private Inclusion(final int featureId, final String value)
                {
                mFeatureId = featureId;
                mValue = value;
                }

            protected Inclusion(final Parcel in)
                {
                mFeatureId = in.readInt();
                mValue = in.readString();
                }

            @Override
            public void writeToParcel(@NonNull final Parcel dest, final int flags)
                {
                // The write order, int then string, must match the order in which the Parcel
                // constructor reads.
                dest.writeInt(mFeatureId);
                dest.writeString(mValue);
                }

            @Override
            public int describeContents()
                {
                return 0;
                }

            @SuppressWarnings("unused")
            public static final Creator<Inclusion> CREATOR = new Creator<>()
                {
                @Override
                public Inclusion createFromParcel(final Parcel in)
                    {
                    return new Inclusion(in);
                    }

                @Override
                public Inclusion[] newArray(final int size)
                    {
                    return new Inclusion[size];
                    }
                };
            }

        /**
         * mTotal counts distinct matching objects. mByValues pairs each inclusion with the number
         * of entries that matched it.
         */
        protected static class Applyable
            {
            protected final int mTotal;
            protected final Set<Pair<Inclusion, Integer>> mByValues;

            protected Applyable(final int total)
                {
                mTotal = total;
                mByValues = new HashSet<>();
                }

            private Applyable(final int total, @NonNull final Set<Pair<Inclusion, Integer>> byValues)
                {
                mTotal = total;
                mByValues = byValues;
                }

            protected static Accumulation beginAccumulate(@NonNull final Set<Inclusion> filters)
                {
                return new Accumulation(filters);
                }

            /**
             * Each inclusion gets its own counter, and entity ids are collected in a set. That
             * way, an object matching several inclusions adds to each counter but is counted once
             * in the total.
             */
            protected static class Accumulation
                {
                private final Set<Pair<Inclusion, AtomicInteger>> mAccu = new HashSet<>();
                private final Set<UUID> mObjects = new HashSet<>();
                private int mCount = 0;

                private Accumulation(@NonNull final Set<Inclusion> filters)
                    {
                    filters.forEach((inc) -> mAccu.add(Pair.create(inc, new AtomicInteger(0))));
                    }

                /**
                 * The outer loop runs over inclusions and the inner loop over entry items,
                 * skipping sections. For example, if X matches A and B and Y matches B, the counts
                 * are A=1 and B=2, and the total is 2. Exceptions from the supplied functions
                 * propagate to the caller.
                 */
                protected <T> Applyable create(@NonNull final List<EntryItem<T>> items, @NonNull final BiSupplier<T, Inclusion, Boolean> isMatch, @NonNull final Supplier<T, UUID> entityId) throws Throwable
                    {
                    for (final var entry : mAccu)
                        {
                        for (final var entryItem : items)
                            if (entryItem.getType() != ItemType.SECTION)
                                {
                                final T item = entryItem.getItem();

                                if (isMatch.supply(item, entry.first))
                                    {
                                    entry.second.incrementAndGet();

                                    if (mObjects.add(entityId.supply(item)))
                                        mCount += 1;
                                    }
                                }
                        }

                    final Set<Pair<Inclusion, Integer>> results = new HashSet<>();
                    mAccu.forEach((pair) -> results.add(Pair.create(pair.first, pair.second.get())));

                    return new Applyable(mCount, results);
                    }
                }
            }

        /**
         * The overlay settings are: hidden feature ids, favourite feature ids, selected
         * inclusions, and three view toggles. All but the advanced-usage flag are stored in a
         * file.
         */
        private static class Parameters
            {
            private final Set<Integer> mHiddenFeatures;
            private final Set<Integer> mFavorites;
            private final Set<Inclusion> mFilters;

            private boolean mShowHidden;
            private boolean mShowFavorites;
            private boolean mShowAdvancedUsage;

            /**
             * Both id sets are copied, but the copy starts with no inclusions. cloneParams fills
             * those in from the current selection.
             */
            private Parameters(final Parameters params)
                {
                mHiddenFeatures = new HashSet<>(params.mHiddenFeatures);
                mFavorites = new HashSet<>(params.mFavorites);
                mFilters = new HashSet<>();

                mShowHidden = params.mShowHidden;
                mShowFavorites = params.mShowFavorites;
                mShowAdvancedUsage = params.mShowAdvancedUsage;
                }

            /**
             * This reads the default settings file if it is readable and at least 20 bytes long,
             * which is five ints' worth. An existing file that fails that check is deleted. The
             * read order mirrors close(): two flags, three counts, the hidden ids, the favourite
             * ids, then id/UTF pairs. Read errors propagate out of the constructor.
             */
            private Parameters() throws Exception
                {
                mHiddenFeatures = new HashSet<>();
                mFavorites = new HashSet<>();
                mFilters = new HashSet<>();

                mShowHidden = false;
                mShowFavorites = false;
                // The advanced-usage flag comes from shared preferences, so it survives even when
                // the file is missing or discarded.
                mShowAdvancedUsage = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getBoolean(ADVANCED_USAGE, false);

                final var dir = new File(StorageUtils.StoragePath.ORIGIN.fullPath(), ENHANCED_SAVE_NAME);
                final var file = new File(dir, ENHANCED_SAVE_NAME + ".dat");

                if (file.exists() && file.canRead() && (file.length() >= Integer.BYTES * 5))
                    {
                    try (var stream = new ObjectInputStream(new FileInputStream(file)))
                        {
                        mShowHidden = stream.readInt() != 0;
                        mShowFavorites = stream.readInt() != 0;

                        final int hidCount = stream.readInt();
                        final int favCount = stream.readInt();
                        final int filCount = stream.readInt();

                        for (int hid=0; hid < hidCount; ++hid)
                            mHiddenFeatures.add(stream.readInt());

                        for (int fav=0; fav < favCount; ++fav)
                            mFavorites.add(stream.readInt());

                        for (int fil=0; fil < filCount; ++fil)
                            mFilters.add(new Inclusion(stream.readInt(), stream.readUTF()));
                        }
                    }
                else if (file.exists())
                    file.delete();
                }

            /**
             * This writes the parameters to the given save name, the default or a preset, as a
             * background task on the "AG.common" queue. The storage directory is created if
             * needed, and any existing file is deleted before writing. Failures are only logged.
             */
            private void close(final String saveName)
                {
                //noinspection CodeBlock2Expr
                ChainableFuture.runAsync(() -> {
                    final var dir = new File(StorageUtils.StoragePath.ORIGIN.ensureExist(), ENHANCED_SAVE_NAME);

                    if (!dir.isDirectory() && !dir.mkdir())
                        throw new IOException("Directory " + dir + "could not be created");

                    final var file = new File(dir, saveName + ".dat");

                    if (file.exists() && !file.delete())
                        throw new IOException("File " + file + "could not be created");

                    try (var stream = new ObjectOutputStream(new FileOutputStream(file)))
                        {
                        // The counts are written before the values so the reader knows how many of
                        // each to read. This order must stay in step with the reading constructor.
                        stream.writeInt(mShowHidden ? 1 : 0);
                        stream.writeInt(mShowFavorites ? 1 : 0);
                        stream.writeInt(mHiddenFeatures.size());
                        stream.writeInt(mFavorites.size());
                        stream.writeInt(mFilters.size());

                        for (final var hid : mHiddenFeatures)
                            stream.writeInt(hid);

                        for (final var fav : mFavorites)
                            stream.writeInt(fav);

                        for (final var fil : mFilters)
                            {
                            stream.writeInt(fil.mFeatureId);
                            stream.writeUTF(fil.mValue);
                            }
                        }

                    PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().putBoolean(ADVANCED_USAGE, mShowAdvancedUsage).apply();
                    }, QueuedExecutor.Pool.instance().byName("AG.common"))
                               .whenCompleteAsync(Logger.onFailedResult(TAG, "EnhancedFilterParams::save failed"));
                }
            }

        /**
         * These are the views and working state of the overlay. mSorted is the feature catalogue.
         * mFilterSet holds one single-value virtual profile per selected value. mMainListFeatures
         * tells whether the main list shows features or the values of one feature.
         * mMainScrollOffset keeps the feature list's scroll position while values are shown.
         */
        private static class Appearance
            {
            private final Parameters mParams;
            private final ViewGroup mParent;
            private final List<Pair<Entity.Profile,Entity.ProfileDetailValue>> mSorted;
            private final Set<Entity.Profile> mFilterSet;

            private final LayoutInflater mInflater;
            private final View mDlg;
            private final View mBtnBack;
            private final TextView mHeader;
            private final TextView mSelectionHead;
            private final View mBtnShowAll;
            private final View mBtnHideInvisible;
            private final ScrollView mMainContainer;
            private final ScrollView mSecondContainer;
            private final LinearLayout mMainList;
            private final View mBtnLoadPreset;
            private final View mBtnSavePreset;
            private final LinearLayout mSelectedList;
            private final View mBtnOk;
            private final View mBtnFavOn;
            private final View mBtnFavOff;
            private final ImageView mBtnMenuAdvanced;
            private final EditText mEditFastLookup;

            private boolean mMainListFeatures = true;
            private int mMainScrollOffset = 0;
            private String mFastLookupKey = "";

            /**
             * The saved inclusions are turned into virtual profiles, but only for features present
             * in the catalogue. The inclusions are then cleared from the parameters, so mFilterSet
             * becomes the only record of the selection until close(). For example, favourites {3,
             * 7} against catalogue ids {3, 5} leave favourites {3}.
             */
            private Appearance(final FragmentActivity activity, final ViewGroup parent,
                               final List<Pair<Entity.Profile, Entity.ProfileDetailValue>> sorted, final Parameters params)
                {
                mParams = params;
                mParent = parent;
                mSorted = sorted;
                mFilterSet = new HashSet<>();

                final Set<Integer> lostFeatures = new HashSet<>(params.mFavorites); // favorites without an existing feature get dropped

                for (final var pair : mSorted)
                    {
                    lostFeatures.remove(pair.second.id());

                    for (final var inc : mParams.mFilters)
                        if (inc.mFeatureId == pair.second.id())
                            mFilterSet.add(Utils.reduce(inc, pair));
                    }

                params.mFilters.clear();
                lostFeatures.forEach((mParams.mFavorites::remove));

                // Favourites mode is switched off when no favourite survived, so the list never
                // opens empty.
                if (mParams.mShowFavorites && mParams.mFavorites.isEmpty())
                    mParams.mShowFavorites = false;

                mInflater = LayoutInflater.from(activity);
                // The dialog is inflated without being attached. The Manager adds it to the parent
                // once all listeners are wired.
                mDlg = mInflater.inflate(R.layout.inventory_filter_dlg, parent, false);

                mBtnBack = mDlg.findViewById(R.id.btn_back);
                mHeader = mDlg.findViewById(R.id.selected_profile);
                mSelectionHead = mDlg.findViewById(R.id.title_selection);
                mBtnShowAll = mDlg.findViewById(R.id.btn_show_all);
                mBtnHideInvisible = mDlg.findViewById(R.id.btn_hide_invisible);
                mMainContainer = mDlg.findViewById(R.id.container_main_content);
                mSecondContainer = mDlg.findViewById(R.id.second_container);
                mMainList = mDlg.findViewById(R.id.current_content);
                mBtnLoadPreset = mDlg.findViewById(R.id.btn_load);
                mBtnSavePreset = mDlg.findViewById(R.id.btn_save);
                mSelectedList = mDlg.findViewById(R.id.selected_content);
                mBtnOk = mDlg.findViewById(R.id.btn_ok);
                mBtnFavOn = mDlg.findViewById(R.id.btn_favorites_on);
                mBtnFavOff = mDlg.findViewById(R.id.btn_favorites_off);
                mBtnMenuAdvanced = mDlg.findViewById(R.id.btn_menu);
                mEditFastLookup = mDlg.findViewById(R.id.fast_lookup);

                // This hides the wait indicator that beginOpenUI showed.
                final ViewGroup wait = parent.findViewById(R.id.wait_filter_root);
                wait.findViewById(R.id.wait_filter).setVisibility(View.GONE);
                wait.setVisibility(View.GONE);
                }

            /**
             * The view is detached, and the selection is written back into the parameters as
             * id/raw pairs, taken from each virtual profile's first value. The file is saved only
             * when toParams is true.
             */
            private void close(final boolean toParams)
                {
                mParent.removeView(mDlg);

                mParams.mFilters.clear();
                mFilterSet.forEach((prof) -> {
                    var val = prof.allValues().iterator().next();
                    mParams.mFilters.add(new Inclusion(val.id(), val.rawValue()));
                    });

                if (toParams)
                    mParams.close(ENHANCED_SAVE_NAME);
                }

            /**
             * This is a detached snapshot used for saving a preset. Later changes in the overlay
             * do not alter what is written.
             */
            private Parameters cloneParams()
                {
                final var result = new Parameters(mParams);
                mFilterSet.forEach((prof) -> {
                    var val = prof.allValues().iterator().next();
                    result.mFilters.add(new Inclusion(val.id(), val.rawValue()));
                    });

                return result;
                }
            }

        /**
         * This wires the overlay's buttons, its fast-lookup field and its two lists to the
         * Appearance state. It keeps only a weak reference to the fragment, and callOnSurface
         * skips any action once the fragment has been collected.
         */
        private static class Manager implements TextWatcher
            {
            private final WeakReference<InventoriesBaseFragment> mSurfaceParent;
            private final Appearance mLive;
            private final int mColorHighlight;

            /**
             * This sequence number rises with each main-list rebuild. A delayed scroll restore
             * runs only if no later rebuild happened.
             */
            private int mUiActionCounter = 0;
            /**
             * The list's original LayoutTransition is cached here so it can be put back after a
             * quick rebuild turned animations off.
             */
            private LayoutTransition mMainTransition = null;

            private Manager(@NonNull final ViewGroup parent, @NonNull final List<Pair<Entity.Profile, Entity.ProfileDetailValue>> sorted,
                            @NonNull final Parameters params, @NonNull final InventoriesBaseFragment surfaceParent)
                {
                mSurfaceParent = new WeakReference<>(surfaceParent);

                try (TypedArray ta = surfaceParent.requireContext().obtainStyledAttributes(new int[]{ R.attr.yfSolidColor }))
                    {
                    mColorHighlight = ta.getColor(0, 0xFFFFFF00);
                    }

                mLive = new EFNS.Appearance(surfaceParent.requireActivity(), parent, sorted, params);

                mLive.mBtnBack.setOnClickListener((final View v) -> fillMainList(false));
                mLive.mBtnOk.setOnClickListener((final View v) -> onPositiveClose());
                mLive.mBtnShowAll.setOnClickListener((final View v) -> onToggleShowing(true));
                // A long press on either show/hide button inverts the hidden state of every
                // feature.
                mLive.mBtnShowAll.setOnLongClickListener((final View v) -> invertHidden());
                mLive.mBtnHideInvisible.setOnClickListener((final View v) -> onToggleShowing(false));
                mLive.mBtnHideInvisible.setOnLongClickListener((final View v) -> invertHidden());
                mLive.mBtnFavOff.setOnClickListener((final View v) -> onToggleFavorites(true));
                mLive.mBtnFavOn.setOnClickListener((final View v) -> onToggleFavorites(false));
                mLive.mBtnSavePreset.setOnClickListener((final View v) -> callOnSurface((final InventoriesBaseFragment fragment) -> Utils.savePresetUI(mLive.cloneParams(), fragment)));
                mLive.mBtnLoadPreset.setOnClickListener((final View v) -> callOnSurface(Utils::loadPresetUI));
                mLive.mBtnMenuAdvanced.setOnClickListener(this::onSettings);

                toggleVisual(mLive.mParams.mShowFavorites, mLive.mBtnFavOn, mLive.mBtnFavOff);
                setVisual(mLive.mParams.mShowAdvancedUsage, mLive.mBtnSavePreset, mLive.mBtnLoadPreset);

                mLive.mEditFastLookup.addTextChangedListener(this);
                // Scrolling either list hides the soft keyboard of the fast-lookup field.
                mLive.mMainContainer.setOnScrollChangeListener((final View v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) -> callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup)));
                mLive.mSecondContainer.setOnScrollChangeListener((final View v, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) -> callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup)));

                fillMainList(false);

                // Rows for inclusions restored from the parameters are added before the counts are
                // requested, so adjustSelectionTitle can annotate each one.
                for (final var prof : mLive.mFilterSet)
                    {
                    final var val = prof.allValues().iterator().next();
                    final String humanText = Utils.getHumanReadableValue(val);

                    insertInclusionItem(val.title() + " (" + prof.title() + ")", val.rawValue(), val.id(), humanText);
                    }

                adjustSelectionTitle();

                parent.addView(mLive.mDlg, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }

            /**
             * Any throwable from the action is logged and swallowed, so a failing UI callback does
             * not propagate out of a click listener.
             */
            private void callOnSurface(final Consumer<InventoriesBaseFragment> action)
                {
                final var fragment = mSurfaceParent.get();

                if (fragment != null)
                    try
                        {
                        action.consume(fragment);
                        }
                    catch (final Throwable thr)
                        {
                        Logger.get().e(TAG, "EnhancedFilterManager#callOnSurface", thr);
                        }
                }

            /**
             * Exactly one of the two views is visible afterwards. With toA true, A is shown and B
             * is gone.
             */
            private static <T extends View> void toggleVisual(final boolean toA, final T visA, final T visB)
                {
                visA.setVisibility(toA ? View.VISIBLE : View.GONE);
                visB.setVisibility(toA ? View.GONE : View.VISIBLE);
                }

            @SafeVarargs
            private static <T extends View> void setVisual(final boolean to, final T... vis)
                {
                for (final T v : vis)
                    v.setVisibility(to ? View.VISIBLE : View.GONE);
                }

            /**
             * The filters are fetched with the favourites update, so every confirmed feature
             * becomes a favourite. The fragment's filter is set before the overlay closes, and
             * closing then saves the parameters to the default file.
             */
            private void onPositiveClose()
                {
                final var filters = fetchFilters(true);
                callOnSurface((final InventoriesBaseFragment fragment) -> {
                    fragment.setEnhancedFilter(filters);
                    fragment.closeEnhancedFilter(false, true);
                    });
                }

            /**
             * This returns a fresh set of new Inclusion objects built from the selection. With
             * andFavs true, it also adds each selected feature id to the favourites.
             */
            private Set<Inclusion> fetchFilters(final boolean andFavs)
                {
                final Set<Inclusion> filters = new HashSet<>();

                for (final var prof : mLive.mFilterSet)
                    {
                    final var val = prof.allValues().iterator().next();

                    if (andFavs)
                        mLive.mParams.mFavorites.add(val.id());

                    filters.add(new Inclusion(val.id(), val.rawValue()));
                    }

                return filters;
                }

            private void close(final boolean toParams)
                {
                // The text watcher is removed first, so teardown cannot trigger a list rebuild.
                mLive.mEditFastLookup.removeTextChangedListener(this);
                mLive.close(toParams);
                }

            private void onToggleShowing(final boolean showHidden)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                mLive.mParams.mShowHidden = showHidden;
                toggleVisual(showHidden, mLive.mBtnHideInvisible, mLive.mBtnShowAll);

                // In values mode, only the saved scroll offset is reset. The feature list is
                // rebuilt with the new setting when the user goes back.
                if (mLive.mMainListFeatures)
                    fillMainList(false);
                else
                    mLive.mMainScrollOffset = 0;
                }

            private void onToggleFavorites(final boolean toFavs)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                mLive.mParams.mShowFavorites = toFavs;
                toggleVisual(toFavs, mLive.mBtnFavOn, mLive.mBtnFavOff);
                mLive.mMainScrollOffset = 0;

                if (mLive.mMainListFeatures)
                    fillMainList(false);
                }

            /**
             * The popup shows either "advance" or "simplify" depending on the current mode. Reset
             * clears the selection and then confirms, which applies an empty filter and closes.
             * Toggling the mode clears the hidden features when simplifying, then reopens the
             * overlay with ignoreInflate true. That saves the changed parameters and rebuilds from
             * them.
             */
            private void onSettings(@NonNull final View view)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> {
                    GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup);
                    final EFNS.Manager manager = fragment.mEnhancedFilterManager;

                    final var menu = new PopupMenu(fragment.requireContext(), view);
                    final var menuBar = menu.getMenu();
                    menu.getMenuInflater().inflate(R.menu.inventory_enhanced_filter, menuBar);

                    if (manager.mLive.mParams.mShowAdvancedUsage)
                        menuBar.findItem(R.id.action_advance).setVisible(false);
                    else
                        menuBar.findItem(R.id.action_simplify).setVisible(false);

                    menu.setOnMenuItemClickListener((final MenuItem item) -> {
                        if (item.getItemId() == R.id.action_reset)
                            {
                            manager.mLive.mParams.mFilters.clear();
                            manager.mLive.mFilterSet.clear();

                            // The confirm step is posted rather than called directly, so it runs
                            // after the popup's click handling has finished.
                            ChainableFuture.runAsyncUI(this::onPositiveClose);
                            }
                        else if (item.getItemId() == R.id.action_advance || item.getItemId() == R.id.action_simplify)
                            {
                            manager.mLive.mParams.mShowAdvancedUsage = !manager.mLive.mParams.mShowAdvancedUsage;

                            if (!manager.mLive.mParams.mShowAdvancedUsage)
                                {
                                manager.mLive.mParams.mHiddenFeatures.clear();
                                manager.mLive.mParams.mShowHidden = false;
                                }

                            ChainableFuture.runAsyncUI(() -> fragment.openAdvancedFilter(true));
                            }

                        return true;
                        });

                    menu.show();
                    });
                }

            /**
             * Each catalogue feature flips between hidden and shown. For example, hidden {2} over
             * features 1, 2 and 3 becomes {1, 3}. It returns true so the long click counts as
             * handled.
             */
            private boolean invertHidden()
                {
                for (final var pair : mLive.mSorted)
                    if (!mLive.mParams.mHiddenFeatures.remove(pair.second.id()))
                        mLive.mParams.mHiddenFeatures.add(pair.second.id());

                if (mLive.mMainListFeatures)
                    fillMainList(false);

                return true;
                }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
                {
                }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
                {
                }

            @Override
            public void afterTextChanged(final Editable s)
                {
                // The text is trimmed and lowercased. The list is rebuilt only when the key
                // actually changes, and then without animation, so typing stays responsive.
                final String lower = s.toString().trim().toLowerCase();

                if (lower.compareToIgnoreCase(mLive.mFastLookupKey) != 0)
                    {
                    mLive.mFastLookupKey = lower;

                    fillMainList(true);
                    }
                }

            /**
             * This always returns to feature mode and rebuilds the feature rows from the
             * catalogue. The show/hide buttons appear only in advanced mode outside favourites. A
             * quick rebuild turns the layout animation off. A normal rebuild restores the saved
             * scroll position after 500 ms, but only if mUiActionCounter still equals this call's
             * number. For example, calls numbered 5 and 6 within that window mean only call 6
             * scrolls.
             */
            private void fillMainList(final boolean quickUI)
                {
                final int uiCounter = ++mUiActionCounter;

                mLive.mMainListFeatures = true;
                mLive.mBtnBack.setVisibility(View.GONE);

                if (mLive.mParams.mShowFavorites || !mLive.mParams.mShowAdvancedUsage)
                    setVisual(false, mLive.mBtnShowAll, mLive.mBtnHideInvisible);
                else
                    toggleVisual(mLive.mParams.mShowHidden, mLive.mBtnHideInvisible, mLive.mBtnShowAll);

                mLive.mHeader.setVisibility(View.GONE);
                mLive.mEditFastLookup.setVisibility(View.VISIBLE);

                if (mMainTransition == null)
                    mMainTransition = mLive.mMainList.getLayoutTransition();

                if (quickUI)
                    mLive.mMainList.setLayoutTransition(null);
                else
                    mLive.mMainList.setLayoutTransition(mMainTransition);

                mLive.mMainList.removeAllViews();

                for (final var pair : mLive.mSorted)
                    insertMainEntry(pair);

                if (!quickUI)
                    {
                    // restore the scroll position delayed, but only if no newer UI action happened meanwhile
                    mLive.mMainContainer.postDelayed(() -> {
                        if (uiCounter == mUiActionCounter)
                            mLive.mMainContainer.setScrollY(mLive.mMainScrollOffset);
                        }, 500);
                    }
                }

            /**
             * A row is skipped unless its feature title contains the lookup key. In favourites
             * mode, only favourites are listed. Otherwise, hidden features appear only while
             * mShowHidden is set. For example, a hidden feature outside favourites mode with
             * mShowHidden false gets no row.
             */
            private void insertMainEntry(final Pair<Entity.Profile,Entity.ProfileDetailValue> pair)
                {
                if (!mLive.mFastLookupKey.isEmpty())
                    if (!pair.second.title().toLowerCase().contains(mLive.mFastLookupKey))
                        return;

                final boolean hiddenFeature = mLive.mParams.mHiddenFeatures.contains(pair.second.id());
                final boolean visibleFeature = !hiddenFeature;

                if (mLive.mParams.mShowFavorites ? mLive.mParams.mFavorites.contains(pair.second.id()) : (mLive.mParams.mShowHidden || !hiddenFeature))
                    {
                    final View entry = mLive.mInflater.inflate(R.layout.inventory_filter_item, mLive.mMainList, false);

                    entry.setTag(pair);
                    entry.setOnClickListener(this::onFeatureClick);

                    final TextView titleProfile = entry.findViewById(R.id.title_profile);
                    titleProfile.setText(pair.first.title());

                    final TextView titleFeature = entry.findViewById(R.id.title_feature);
                    titleFeature.setText(pair.second.title());

                    final View btnDelete = entry.findViewById(R.id.btn_delete);

                    final View btnShow = entry.findViewById(R.id.btn_show);
                    final View btnHide = entry.findViewById(R.id.btn_hide);

                    // Favourites mode offers only the remove-favourite button, simple mode offers
                    // no buttons, and advanced mode offers the show/hide pair that matches the
                    // feature's state.
                    if (mLive.mParams.mShowFavorites || !mLive.mParams.mShowAdvancedUsage)
                        {
                        if (mLive.mParams.mShowFavorites)
                            btnDelete.setOnClickListener((final View view) -> onMainEntryFavoriteOff(pair, entry));

                        btnDelete.setVisibility(mLive.mParams.mShowFavorites ? View.VISIBLE : View.GONE);
                        setVisual(false, btnShow, btnHide);
                        }
                    else
                        {
                        btnShow.setOnClickListener((final View view) -> onMainEntryShow(pair, btnShow, btnHide));
                        btnHide.setOnClickListener((final View view) -> onMainEntryHide(pair, entry, btnShow, btnHide));

                        toggleVisual(visibleFeature, btnHide, btnShow);
                        btnDelete.setVisibility(View.GONE);
                        }

                    mLive.mMainList.addView(entry);
                    }
                }

            private void onMainEntryShow(final Pair<Entity.Profile, Entity.ProfileDetailValue> pair, final View btnShow, final View btnHide)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                // The buttons flip only if the feature really was hidden, so a repeated tap
                // changes nothing.
                if (mLive.mParams.mHiddenFeatures.remove(pair.second.id()))
                    toggleVisual(false, btnShow, btnHide);
                }

            private void onMainEntryHide(final Pair<Entity.Profile, Entity.ProfileDetailValue> pair, final View entry, final View btnShow, final View btnHide)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                // A newly hidden feature keeps its row with swapped buttons while hidden features
                // are shown. Otherwise the row is removed.
                if (mLive.mParams.mHiddenFeatures.add(pair.second.id()))
                    {
                    if (mLive.mParams.mShowHidden)
                        toggleVisual(true, btnShow, btnHide);
                    else
                        mLive.mMainList.removeView(entry);
                    }
                }

            private void onMainEntryFavoriteOff(final Pair<Entity.Profile, Entity.ProfileDetailValue> pair, final View entry)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                if (mLive.mParams.mFavorites.remove(pair.second.id()))
                    mLive.mMainList.removeView(entry);
                }

            private void onFeatureClick(final View v)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));
                // The feature list's scroll position is recorded before the list is replaced by
                // values, so going back can restore it.
                mLive.mMainScrollOffset = mLive.mMainContainer.getScrollY();
                fillValuesList((Pair<Entity.Profile,Entity.ProfileDetailValue>) v.getTag());
                }

            /**
             * This switches to values mode for one feature: a back button, a header with the
             * highlighted feature title, and one row per candidate raw value. Each row is tagged
             * with its profile and a single-value feature from a virtual profile. The display text
             * is computed once per row for its click handler.
             */
            private void fillValuesList(final Pair<Entity.Profile,Entity.ProfileDetailValue> pairParent)
                {
                mLive.mMainContainer.setScrollY(0);

                mLive.mMainListFeatures = false;
                setVisual(true, mLive.mBtnBack, mLive.mHeader);
                setVisual(false, mLive.mBtnShowAll, mLive.mBtnHideInvisible, mLive.mEditFastLookup);

                mLive.mHeader.setText(Utils.formatFor(pairParent.second, R.string.inventory_select_value, mColorHighlight));

                mLive.mMainList.removeAllViews();

                for (final String raw : pairParent.second.defaultRawValue())
                    {
                    final Pair<Entity.Profile, Entity.ProfileDetailValue> valuePair = Pair.create(pairParent.first, Utils.reduce(new Inclusion(pairParent.second.id(), raw), pairParent).allValues().iterator().next());
                    final var entry = mLive.mInflater.inflate(R.layout.inventory_value_item, mLive.mMainList, false);

                    entry.setTag(valuePair);
                    final String humanText = Utils.getHumanReadableValue(valuePair.second);
                    entry.setOnClickListener((final View v) -> onValueClick((Pair<Entity.Profile, Entity.ProfileDetailValue>) v.getTag(), humanText));

                    final var title = entry.<TextView>findViewById(R.id.title_value);
                    title.setText(humanText);

                    mLive.mMainList.addView(entry);
                    }
                }

            /**
             * The new value is checked against the selection by feature id and raw value.
             * Inclusions are not equal by value, so the loop compares fields. A duplicate only
             * flashes its existing row red. A new value adds a virtual profile and a selection
             * row, refreshes the counts, and returns to the feature list.
             */
            private void onValueClick(final Pair<Entity.Profile, Entity.ProfileDetailValue> pair, final String humanText)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                final Entity.ProfileDetailValue selected = pair.second;

                boolean exists = false;

                for (final var curr : mLive.mFilterSet)
                    {
                    final var currPair = curr.allValues().iterator().next();

                    if (selected.id() == currPair.id())
                        if (selected.rawValue().equals(currPair.rawValue()))
                            {
                            exists = true;
                            break;
                            }
                    }

                final var inc = new Inclusion(selected.id(), selected.rawValue());

                if (!exists)
                    {
                    mLive.mFilterSet.add(Utils.reduce(inc, Pair.create(pair.first, selected)));

                    insertInclusionItem(selected.title() + " (" + pair.first.title() + ")", selected.rawValue(), selected.id(), humanText);
                    adjustSelectionTitle();

                    if (!mLive.mMainListFeatures)
                        fillMainList(false);
                    }
                else
                    hintExistingInclusion(inc.mFeatureId, inc.mValue);
                }

            /**
             * The value TextView's tag keeps the plain display text, so adjustSelectionTitle can
             * rebuild "text (count)" each time without appending counts twice. The row's tag is
             * the inclusion used for lookup and removal.
             */
            private void insertInclusionItem(final String featureProfile, final String selfRawValue, final int selfId, final String humanValue)
                {
                final View selItem = mLive.mInflater.inflate(R.layout.inventory_result_filter_entry, mLive.mSelectedList, false);
                selItem.setOnClickListener(this::onInclusionClick);

                final var titleFeature = selItem.<TextView>findViewById(R.id.title_feature);
                titleFeature.setText(featureProfile);

                final var titleValue = selItem.<TextView>findViewById(R.id.title_value);
                titleValue.setText(humanValue);
                titleValue.setTag(humanValue);

                selItem.findViewById(R.id.btn_delete).setOnClickListener((final View v) -> onInclusionRemove(selItem));
                selItem.setTag(new Inclusion(selfId, selfRawValue));

                mLive.mSelectedList.addView(selItem);
                }

            /**
             * The values of the inclusion's feature open and the chosen value flashes green. If
             * the feature is no longer in the catalogue, nothing happens.
             */
            private void onInclusionClick(final View inclusionView)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                final var inclusion = (Inclusion) inclusionView.getTag();

                for (final var pair : mLive.mSorted)
                    if (pair.second.id() == inclusion.mFeatureId)
                        {
                        fillValuesList(pair);
                        hintSelectedInclusion(inclusion);
                        break;
                        }
                }

            /**
             * The first selected profile whose value matches the row's inclusion by id and raw
             * value is removed together with the row, and the counts are refreshed.
             */
            private void onInclusionRemove(final View inclusionView)
                {
                callOnSurface((final InventoriesBaseFragment fragment) -> GraphicHelper.keyboardHide(fragment.requireActivity(), mLive.mEditFastLookup));

                final var inclusion = (Inclusion) inclusionView.getTag();

                final var iter = mLive.mFilterSet.iterator();

                while (iter.hasNext())
                    {
                    final var currPair = iter.next().allValues().iterator().next();

                    if (currPair.id() == inclusion.mFeatureId)
                        if (currPair.rawValue().equals(inclusion.mValue))
                            {
                            iter.remove();
                            mLive.mSelectedList.removeView(inclusionView);
                            adjustSelectionTitle();
                            break;
                            }
                    }
                }

            /**
             * The inclusions are sent to the fragment's checkForApply. When the counts arrive, the
             * manager is looked up again on the fragment, because the overlay may have closed or
             * been rebuilt in the meantime. The header shows the total, and each selection row
             * appends the count of the inclusion matching it by id and value. For example, "Red"
             * matched 4 times reads "Red (4)".
             */
            private void adjustSelectionTitle()
                {
                final var inclusions = fetchFilters(false);

                //noinspection CodeBlock2Expr
                callOnSurface((final InventoriesBaseFragment fragment) -> fragment.checkForApply(inclusions).thenAcceptUI((final Applyable applyable) -> {
                    GraphicHelper.ensureActivityBy(fragment);
                    final var manager = fragment.mEnhancedFilterManager;

                    if (manager != null)
                        {
                        manager.mLive.mSelectionHead.setText(fragment.getString(R.string.inventory_result_title) + " (" + applyable.mTotal + ")");

                        final int count = manager.mLive.mSelectedList.getChildCount();

                        for (int i=0; i < count; ++i)
                            {
                            final View entry = manager.mLive.mSelectedList.getChildAt(i);
                            final Inclusion entryTag = (Inclusion) entry.getTag();
                            final TextView entryText = entry.findViewById(R.id.title_value);

                            final var builder = new StringBuilder((String) entryText.getTag());

                            for (final var insFound : applyable.mByValues)
                                if ((entryTag.mFeatureId == insFound.first.mFeatureId) && (entryTag.mValue.compareTo(insFound.first.mValue)) == 0)
                                    builder.append(" (").append(insFound.second).append(')');

                            entryText.setText(builder);
                            }
                        }
                    }));
                }

            private void hintSelectedInclusion(final Inclusion inclusion)
                {
                // After fillValuesList the main list holds one row per value, each tagged with its
                // value pair. The row with the matching raw value flashes green.
                for (int i=0; i < mLive.mMainList.getChildCount(); ++i)
                    {
                    final View child = mLive.mMainList.getChildAt(i);
                    final var pairCheck = (Pair<Entity.Profile, Entity.ProfileDetailValue>) child.getTag();

                    // Every value row belongs to the same feature, so comparing the raw value
                    // alone is enough.
                    if (pairCheck.second.rawValue().equals(inclusion.mValue))
                        {
                        Utils.hintBackground(child, Color.GREEN, true);
                        break;
                        }
                    }
                }

            private void hintExistingInclusion(final int featureId, final String value)
                {
                final int count = mLive.mSelectedList.getChildCount();

                for (int i=0; i < count; ++i)
                    {
                    final var existingSelection = mLive.mSelectedList.getChildAt(i);
                    final var existingInc = (Inclusion) existingSelection.getTag();

                    if (existingInc.mFeatureId == featureId)
                        if (existingInc.mValue.compareTo(value) == 0)
                            {
                            // The duplicate's row flashes red at once, with no start delay.
                            Utils.hintBackground(existingSelection, Color.RED, false);
                            return;
                            }
                    }
                }
            }

        /**
         * These static helpers cover the overlay's loading and formatting, the wait indicator, the
         * row flash, preset save and load, and the full reset.
         */
        private static class Utils
            {
            private static void beginOpenUI(final ViewGroup parent)
                {
                final var wait = parent.<ViewGroup>findViewById(R.id.wait_filter_root);
                wait.findViewById(R.id.wait_filter).setVisibility(View.VISIBLE);
                wait.setVisibility(View.VISIBLE);
                }

            /**
             * A parked token yields its parameters immediately. Without one, the default settings
             * file is read on the "AG.common" queue.
             */
            private static ChainableFuture<Parameters> restoreParameters(final Cupboard.Token<Parameters> safe)
                {
                return safe == null ? ChainableFuture.produceAsync(Parameters::new,
                                                                   QueuedExecutor.Pool.instance().byName("AG.common"))
                                    : ChainableFuture.completedFuture(safe.get());
                }

            /**
             * This builds a virtual profile holding the pair's feature with the inclusion's value.
             * Callers take that profile's first value as the selected one.
             */
            private static Entity.Profile reduce(final Inclusion inc, final Pair<Entity.Profile, Entity.ProfileDetailValue> pair)
                {
                return InvCore.prf_createSingleVirtual(pair.first, pair.second, inc.mValue);
                }

            /**
             * The profiles of one entity are merged into a map holding one mirror profile per
             * profile uuid. Inside each mirror there is one feature per feature id. Each real
             * value then adds to the mirror feature's candidate values through appendDefaults, so
             * the map ends up covering every stored entity.
             */
            private static void loadNextObjectDependencies(final Collection<Entity.Profile> profiles, final Map<UUID, Entity.Profile> previewParents)
                {
                for (final var prof : profiles)
                    {
                    Entity.Profile mirrored = previewParents.get(prof.uuid());

                    if (mirrored == null)
                        previewParents.put(prof.uuid(), mirrored = makeEmptyFrom(prof));

                    for (final Entity.ProfileDetailValue val : prof.allValues())
                        {
                        Entity.ProfileDetailValue existing = null;

                        for (final var dval : mirrored.allValues())
                            if (dval.id() == val.id())
                                {
                                existing = dval;
                                break;
                                }

                        if (existing == null)
                            addFeature(mirrored, existing = makeEmptyFrom(val));

                        appendDefaults(existing, val);
                        }
                    }
                }

            /**
             * All stored entities are walked asynchronously, and the merged mirror profiles are
             * returned as the catalogue.
             */
            private static ChainableFuture<Collection<Entity.Profile>> loadFilterableProfiles()
                {
                return ChainableFuture.produceAsync(() -> {
                    final Map<UUID,Entity.Profile> rawProfiles = new HashMap<>();
                    InvCore.storage_iterateOver((final Entity cur) -> loadNextObjectDependencies(cur.profiles(), rawProfiles));

                    return rawProfiles.values();
                    });
                }

            /**
             * This waits for the catalogue and keeps only features that have at least one
             * candidate value, as (profile, feature) pairs. It sorts them by feature title,
             * ignoring case, so "Alpha" comes before "beta".
             */
            private static List<Pair<Entity.Profile,Entity.ProfileDetailValue>> createSortedFeatures(final ChainableFuture<Collection<Entity.Profile>> filterable) throws Exception
                {
                final List<Pair<Entity.Profile, Entity.ProfileDetailValue>> sorted = new ArrayList<>();

                for (final var prof : filterable.get())
                    for (final var val : prof.allValues())
                        if (!val.defaultRawValue().isEmpty())
                            sorted.add(Pair.create(prof, val));

                Collections.sort(sorted, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.second.title(), b.second.title()));

                return sorted;
                }

            /**
             * Numbers use the value's own formatting, dates and times become dd.MM.yyyy and HH:mm
             * forms, and a boolean shows yes for "1" and no for anything else. Other types, or any
             * parse failure, fall back to the raw string.
             */
            private static String getHumanReadableValue(@NonNull final Entity.ProfileDetailValue val)
                {
                final String raw = val.rawValue();

                try
                    {
                    switch (val.type())
                        {
                        case INTEGER:
                        case FLOAT:
                            return val.formattedValue(YellowFleetApp.getAppContext());

                        case DATE_TIME:
                            {
                            final var dt = DateTime.parse(raw);
                            return String.format(Locale.getDefault(), "%02d.%02d.%04d %02d:%02d", dt.getDayOfMonth(), dt.getMonthOfYear(), dt.getYear(), dt.getHourOfDay(), dt.getMinuteOfHour());
                            }

                        case TIME:
                            {
                            final var dt = DateTime.parse(raw);
                            return String.format(Locale.getDefault(), "%02d:%02d", dt.getHourOfDay(), dt.getMinuteOfHour());
                            }

                        case DATE:
                            {
                            final var dt = DateTime.parse(raw);
                            return String.format(Locale.getDefault(), "%02d.%02d.%04d", dt.getDayOfMonth(), dt.getMonthOfYear(), dt.getYear());
                            }

                        case BOOLEAN:
                            return raw.equals("1") ? YellowFleetApp.getAppContext().getString(R.string.yes) : YellowFleetApp.getAppContext().getString(R.string.no);
                        }
                    }
                catch (final Throwable ignore) {}

                return raw;
                }

            /**
             * A BOOLEAN feature gets the fixed candidates "0" and "1" once. An ENUM takes the
             * defaults of the first value seen. Any other type collects distinct non-empty raw
             * values, so the values "A", "B", "A" and "" give the candidates A and B.
             */
            private static void appendDefaults(final Entity.ProfileDetailValue currentDefault, final Entity.ProfileDetailValue againstVal)
                {
                if (againstVal.type() == Entity.DataTypes.BOOLEAN)
                    {
                    if (currentDefault.defaultRawValue().isEmpty())
                        InvCore.prf_val_setDefaultRawValues(currentDefault, List.of("0", "1")); // both boolean variants
                    }
                else if (againstVal.type() == Entity.DataTypes.ENUM)
                    {
                    if (currentDefault.defaultRawValue().isEmpty())
                        InvCore.prf_val_setDefaultRawValues(currentDefault, againstVal.defaultRawValue());
                    }
                else
                    {
                    // distinct, non-empty values only
                    for (final String rawValue : currentDefault.defaultRawValue())
                        if (rawValue.equals(againstVal.rawValue()))
                            return;

                    if (!againstVal.rawValue().isEmpty())
                        InvCore.prf_val_addDefaultRawValue(currentDefault, againstVal.rawValue());
                    }
                }

            private static Entity.Profile makeEmptyFrom(final Entity.Profile prof)
                {
                return InvCore.prf_createEmptyVirtual(prof);
                }

            private static Entity.ProfileDetailValue makeEmptyFrom(final Entity.ProfileDetailValue feature)
                {
                return InvCore.prf_val_createEmptyVirtual(feature);
                }

            private static void addFeature(final Entity.Profile profile, final Entity.ProfileDetailValue feature)
                {
                InvCore.prf_addFeature(profile, feature);
                }

            /**
             * The background animates from black to the colour and back, since REVERSE with one
             * repeat runs two legs, and then returns to the standard list item background. With
             * delayed true, it starts after 100 ms.
             */
            private static void hintBackground(final View view, final int color, final boolean delayed)
                {
                final ValueAnimator animator = ValueAnimator.ofArgb(Color.BLACK, color);

                animator.addUpdateListener((final ValueAnimator anim) -> view.setBackground(new ColorDrawable((Integer) anim.getAnimatedValue())));
                animator.addListener(new AnimatorListenerAdapter()
                    {
                    @Override
                    public void onAnimationEnd(final Animator animation)
                        {
                        view.setBackground(ResourcesCompat.getDrawable(YellowFleetApp.getAppContext().getResources(), R.drawable.list_item_std_background, null));
                        }
                    });

                if (delayed)
                    animator.setStartDelay(100);

                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(1);
                animator.start();
                }

            /**
             * The entered name is trimmed and cut at the first dot, so "Winter.v2" is saved as
             * "Winter". A name that starts with a dot, that is empty, or that equals the reserved
             * default name ignoring case is not saved. The cloned parameters are then written as a
             * preset file.
             */
            private static void savePresetUI(final Parameters clonedParams, final Fragment surface)
                {
                final var input = new BaseInputDialog.Builder(surface).setInputCanBeEmpty(false)
                                                                      .setMessage(R.string.inventory_save_preset)
                                                                      .setScanButtons(0)
                                                                      .setNegativeButton(android.R.string.cancel)
                                                                      .setPositiveButton(android.R.string.ok)
                                                                      .setCancelable(false)
                                                                      .setCancelableByNav(false)
                                                                      .setTitle(R.string.inventory_management);

                BaseDialogInline.advance(surface, 1, input, (fragment, result) -> {
                    if (result.action() == BaseDialog.ACTION_POSITIVE)
                        {
                        String saveName = result.content().trim();
                        final int dotIndex = saveName.indexOf('.');

                        if (dotIndex > 0)
                            saveName = saveName.substring(0, dotIndex);
                        else if (dotIndex == 0)
                            return;

                        if (!saveName.isEmpty() && (saveName.compareToIgnoreCase(ENHANCED_SAVE_NAME) != 0))
                            clonedParams.close(saveName);
                        }
                    })
                         .showForResult(surface, 1);
                }

            /**
             * Preset files are gathered on the background queue, and their names without ".dat"
             * are offered in a single-choice dialog. Picking one clears the active inclusions,
             * refreshes the menu, and loads the chosen file.
             */
            private static void loadPresetUI(@NonNull final InventoriesBaseFragment surface)
                {
                ChainableFuture.produceAsync(Utils::loadPresetGatherFiles, QueuedExecutor.Pool.instance().byName("AG.common"))
                               .thenAcceptUI((final File[] profiles) -> {
                    GraphicHelper.ensureActivityBy(surface);

                    final String[] profileNames = new String[profiles.length];
                    int curr = 0;

                    for (final var file : profiles)
                        {
                        final String name = file.getName();
                        profileNames[curr++] = name.substring(0, name.lastIndexOf(".dat"));
                        }

                    final var choose = new BaseDialog.Builder(surface).setTitle(R.string.inventory_management)
                                                                      .setSingleChoiceList(false, profileNames, -1)
                                                                      .setCancelable(false)
                                                                      .setCancelableByNav(false)
                                                                      .setNegativeButton(android.R.string.cancel);

                    BaseDialogInline.advance(surface, 1, choose, (fragment, result) -> {
                        if (result.action() == BaseDialog.ACTION_INPUT)
                            if (result.result() >= 0)
                                {
                                final var target = fragment;
                                target.setEnhancedFilter(new HashSet<>());
                                target.requireActivity().invalidateOptionsMenu();
                                loadPresetPerform(target, profiles, result.result());
                                }
                        })
                                 .showForResult(surface, 1);
                    });
                }

            /**
             * This accepts readable files of at least 20 bytes whose name has a non-empty stem
             * before ".dat" and is not the reserved default name. Because extIdx must be above 0,
             * a file named just ".dat" is excluded. The list is sorted by path name. A missing
             * directory or an empty result throws FileNotFoundException.
             */
            private static File[] loadPresetGatherFiles() throws Exception
                {
                final File dir = new File(StorageUtils.StoragePath.ORIGIN.fullPath(), ENHANCED_SAVE_NAME);

                if (!dir.isDirectory())
                    throw new FileNotFoundException("Directory '" + dir + "' does not exist");

                final File[] result = dir.listFiles((final File pathname) -> {
                    final String filename = pathname.getName();
                    final int extIdx = filename.lastIndexOf(".dat");

                    if (extIdx <= 0)
                        return false;

                    final String saveName = filename.substring(0, extIdx);

                    return pathname.isFile() && pathname.canRead() && (pathname.length() >= Integer.BYTES * 5) && (saveName.compareToIgnoreCase(ENHANCED_SAVE_NAME) != 0);
                    });

                if ((result == null) || (result.length == 0))
                    throw new FileNotFoundException("Directory '" + dir + "' is empty");

                Arrays.sort(result);

                return result;
                }

            /**
             * The open overlay closes without writing, and the chosen preset is copied over the
             * default settings file on the "AG.common" queue. The overlay then reopens on the UI
             * thread. With no parked token, it reads the file just copied.
             */
            private static void loadPresetPerform(@NonNull final InventoriesBaseFragment surface, final File[] profiles, final int selected)
                {
                surface.closeEnhancedFilter(true, false);
                ChainableFuture.runAsync(() -> {
                                    final File inventoryDat = new File(new File(StorageUtils.StoragePath.ORIGIN.fullPath(), ENHANCED_SAVE_NAME), ENHANCED_SAVE_NAME + ".dat");
                                    StorageUtils.copy(profiles[selected], inventoryDat);
                                    }, QueuedExecutor.Pool.instance().byName("AG.common"))
                               .thenAcceptUI(v -> {
                                   GraphicHelper.ensureActivityBy(surface);
                                   surface.openAdvancedFilter(true);
                                   });
                }

            /**
             * The first "{0}" in the string resource is replaced by the feature title, and that
             * span is made bold and highlighted. For example, "Select {0}" with the title "Color"
             * gives "Select Color", styled from index 7 to 12.
             */
            private static CharSequence formatFor(final Entity.ProfileDetailValue val, @StringRes final int stringId, final int highlight)
                {
                final String source = YellowFleetApp.getAppContext().getString(stringId);

                final int pos = source.indexOf("{0}");
                final String title = val.title();
                final String dest = source.replace("{0}", title);

                final var spannable = new SpannableString(dest);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(highlight), pos, pos + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                return spannable;
                }

            /**
             * After a yes in the confirmation dialog, the active inclusions are cleared and the
             * menu refreshed. The whole save directory is then deleted in the background,
             * including the default settings and all presets.
             */
            private static void totalCleanup(final InventoriesBaseFragment fragment)
                {
                final var confirm = new BaseDialog.Builder(fragment).setTitle(R.string.inventory_management)
                                                                    .setMessage(R.string.inventory_total_reset)
                                                                    .setCancelable(false)
                                                                    .setCancelableByNav(false)
                                                                    .setNegativeButton(R.string.no)
                                                                    .setPositiveButton(R.string.yes);

                BaseDialogInline.advance(fragment, 1, confirm, (surface, result) -> {
                    if (result.action() == BaseDialog.ACTION_POSITIVE)
                        {
                        surface.setEnhancedFilter(new HashSet<>());
                        surface.requireActivity().invalidateOptionsMenu();

                        //noinspection CodeBlock2Expr
                        ChainableFuture.runAsync(() -> {
                            final File saveDir = new File(StorageUtils.StoragePath.ORIGIN.fullPath(), ENHANCED_SAVE_NAME);
                            if (saveDir.isDirectory())
                                StorageUtils.delete(saveDir);
                            }, QueuedExecutor.Pool.instance().byName("AG.common"))
                                       .whenCompleteAsync(Logger.onFailedResult(TAG, "EFNS::Utils::totalCleanup() failed"));
                        }
                    }).showForResult(fragment, 1);
                }
            }
        }
    }
