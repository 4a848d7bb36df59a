/*
 * Shows one module's history of stored queue entries as a list of day sections, and offers
 * clearing and translation from the options menu. onCreate starts an asynchronous IMEI fetch.
 * onViewCreated waits for that IMEI, then registers an EntryStatusObserver that queries the
 * provider with the subclass's selection plus an IMEI clause, fills rows through insertFromDb and
 * hands the sorted list to loadCompleted. loadCompleted adds day headers and computes a diff off
 * the UI thread, then applies it to the adapter on the UI thread. The static createOf, findOf and
 * argumentsOf build the concrete subclass for a module, along with its arguments bundle.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.CoreUtils;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.history.HISTORY_MODULE;
import de.belmeza.yellowfleetapp.history.Utils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.provider.PnfProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public abstract class HistoryFragmentBase extends Fragment {
    public static final String TAG = "HistoryF";

    public static final String PARAMETER_HISTORY_MODULE = "param_history_module";

    public static final String PARAMETER_QUEUE_MODULE = "param_queue_module";
    public static final String PARAMETER_QUEUE_ID = "param_queue_id";

    /**
     * Bundle key under which onSaveInstanceState stores the module number, so that onCreate can
     * restore mHistoryModule after recreation.
     */
    private static final String KEY_MODULE = HistoryFragmentBase.class.getName() + "history.module";

    protected HISTORY_MODULE mHistoryModule;

    protected String mModuleIdent = "";

    private HistoryAdapter<?,?> mListAdapter    = null;
    private TextView            mEmpty          = null;
    private View                mList           = null;

    /**
     * Holds the pending IMEI fetch from onCreate until onViewCreated takes it; replacing it
     * cancels the earlier fetch.
     */
    private final AtomicReference<ChainableFuture<String>> mCurrentIMEI = new AtomicReference<>(null);

    private boolean                 mTranslationEnabled       = false;
    private LocalizationUtils.Language mCurrentLanguage        = null;
    /**
     * Set by the translation actions; read once by the next loadCompleted so that every row is
     * rebound with the new language.
     */
    private boolean                 mFullUpdateOnTranslationChanged = false;

    // Counts database loads so that only the result of the newest one is applied.
    private int                     mLoadGeneration           = 0;

    protected EntryStatusObserver<List<HistoryItem>> mObserver = null;

    public HistoryFragmentBase() { super(R.layout.fragment_list_recycle); }

    /**
     * Used by subclasses to fix their module; the public no-arg constructor leaves mHistoryModule
     * to be restored from the saved state.
     */
    HistoryFragmentBase(HISTORY_MODULE module) {
        this();
        mHistoryModule = module;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The menu is registered as a lifecycle observer; subclasses that return true from
        // onMenuRegistration get EXPAND, all others get CLEAR.
        getLifecycle().addObserver(
                new YfMenu(
                        onMenuRegistration() ? YfMenu.CreateStrategy.EXPAND : YfMenu.CreateStrategy.CLEAR,
                        R.menu.menu_history,
                        this::yfOptionsItemSelected,
                        this::yfPrepareOptionsMenu
                )
        );
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fetch runs asynchronously and only logs a failure; onViewCreated later consumes this
        // future to build the observer.
        final ChainableFuture<String> oldFuture = mCurrentIMEI.getAndSet(
                ChainableFuture.produceAsync(() -> ApiUtils.fetchImei(null))
                        .whenCompleteAsync(Logger.onFailedResult(TAG, "onCreate() failed with fetchImei"))
        );

        if(oldFuture != null)
            oldFuture.cancel(false);

        // The saved module number overrides the one given by the constructor, so a restored
        // fragment shows the same module.
        if(savedInstanceState != null)
            mHistoryModule = HISTORY_MODULE.get(savedInstanceState.getInt(KEY_MODULE));

        // Get the module ident from arguments if it exists
        Bundle arguments = getArguments();
        if(arguments != null)
            mModuleIdent = arguments.getString(PARAMETER_QUEUE_MODULE, "");

        // Once the localization setting is known, the translation flags are stored and the menu is
        // invalidated, so that yfPrepareOptionsMenu shows or hides the translation items.
        Localization.instance().setting().thenAcceptUI(setting -> {
            FragmentActivity activity = (FragmentActivity) GraphicHelper.ensureActivityBy(this);

            mTranslationEnabled = setting.allowed();
            mCurrentLanguage = setting.getTargetIfActive();

            activity.invalidateMenu();
        });
    }

    /**
     * Subclasses return true to add their entries to an existing menu instead of replacing it.
     */
    protected boolean onMenuRegistration() { return false; }

    /**
     * Subclasses override this to supply their own adapter and row layout; click is wired to
     * itemClick.
     */
    protected <F extends HistoryItem, T extends HistoryAdapterBaseHolder<F>> HistoryAdapter<F,T>  createAdapter(Context context, Consumer<HistoryItem> click) {
        return new HistoryAdapter<>(context, R.layout.list_item_history, click);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.get().d(TAG, "onViewCreated()");

        mEmpty = view.findViewById(android.R.id.empty);

        // Entries come from the Pna provider, except in the custom dialog module, which reads the
        // Pnf provider.
        Uri uri = PnaProvider.CONTENT_URI;

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        mList = recyclerView;

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter((mListAdapter = createAdapter(requireContext(), this::itemClick)));

        if (mHistoryModule == HISTORY_MODULE.CUSTOM_DIALOGS) {
            uri = PnfProvider.CONTENT_URI;
        }

        // Taking the future and nulling it ensures the observer is built at most once per fetch;
        // the mObserver check stops a second one from being added while one exists.
        ChainableFuture<String> imeiFuture = mCurrentIMEI.getAndSet(null);
        if(imeiFuture != null && mObserver == null) {
            final Uri dUri = uri;

            imeiFuture.thenAcceptUI(imei -> {
                // The observer filters with the subclass selection joined to the IMEI clause,
                // orders rows newest first, builds the list through createEmptyDbList and
                // insertFromDb, sorts it with HistoryComparator and delivers it to loadCompleted.
                mObserver = new EntryStatusObserver<>(
                        TAG,
                        dUri,
                        makeDbSelect(imei, getDbSelect()),
                        getDbArg(),
                        "inserttime DESC",
                        this::createEmptyDbList,
                        this::insertFromDb,
                        list -> { sort(list, new HistoryComparator()); return null;},
                        this::loadCompleted
                );

                getLifecycle().addObserver(mObserver);
            });
        }

        // When the language changes, every visible row is rebound in place without reloading the
        // data.
        getLifecycle().addObserver(
                new LocalizationUtils.AutoUpdater(true, () -> mListAdapter.notifyItemRangeChanged(0, mListAdapter.getItemCount()))
        );
    }

    /**
     * Builds the WHERE clause: the optional subclass condition in parentheses, followed by a
     * clause that accepts rows with the given IMEI or with an empty one.
     */
    private static String makeDbSelect(String imei, String where) {
        final StringBuilder select = new StringBuilder();

        if(where != null && !where.isEmpty())
            select.append('(').append(where).append(')');

        // Quotes are doubled so the value stays a single SQL literal
        final String escapedImei = imei == null ? null : imei.replace("'", "''");
        select.append(" AND (imei = '").append(escapedImei).append("' OR imei = '')");

        return select.toString();
    }

    /**
     * Selection arguments for the placeholders in getDbSelect.
     */
    protected abstract String[] getDbArg();

    /**
     * Subclass condition on the rows; it is wrapped in parentheses by makeDbSelect.
     */
    protected abstract String getDbSelect();

    /**
     * Called once per cursor row; implementations turn the row into a HistoryItem and add it to
     * listDb, or skip it.
     */
    protected abstract void insertFromDb(List<HistoryItem> listDb, Cursor cursor) throws Throwable;

    /**
     * Sorts in place, newest timestamp first; the return value is not a sorted list.
     */
    protected List<HistoryItem> sort(List<HistoryItem> listDb) {
        listDb.sort(new HistoryComparator());
        return null;
    }

    protected List<HistoryItem> createEmptyDbList() {
        return new ArrayList<>();
    }

    /**
     * Sorts the given list in place with the given comparator, which is how the observer's sort
     * step uses it.
     */
    protected List<HistoryItem> sort(List<HistoryItem> listDb, Comparator<HistoryItem> comparator) {
        listDb.sort(comparator);
        return null;
    }

    /**
     * Shows the empty view while the observer requeries for the view lifecycle; mObserver must
     * already exist, because it is created only after the IMEI has arrived.
     */
    @CallSuper protected void updateObserverAndView() {
        mList.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mObserver.recreate(getViewLifecycleOwner());
    }

    /**
     * Applies a finished database load: it sets the visibility of the list and the empty view,
     * then builds sections and a diff off the UI thread and applies the result on the UI thread.
     */
    private void loadCompleted(List<HistoryItem> list) {
        // A missing adapter counts as empty, so the empty view is shown and nothing is bound.
        final boolean isEmpty = list.isEmpty() || mListAdapter == null;
        mList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mEmpty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

        if(mListAdapter == null)
            return;

        // The flag is reset when a load that read it is applied, so only the first applied load
        // after a translation change rebinds every row. Later loads go back to normal diffing.
        final boolean fullUpdate = mFullUpdateOnTranslationChanged;

        // oldList is the adapter's data when the load starts, and the diff is computed against it;
        // the generation number tags this load so that stale results can be dropped.
        final List<?> oldList = mListAdapter.attachedData();
        final int generation = ++mLoadGeneration;
        ChainableFuture
                .produceAsync(() -> makeSections(list), QueuedExecutor.Pool.instance().byName("AG.common"))
                .thenApplyAsync(newList ->
                                Pair.create(
                                        DiffUtil.calculateDiff(new DiffUtil.Callback() {
                                            @Override public int getOldListSize() { return oldList.size(); }
                                            @Override public int getNewListSize() { return newList.size(); }

                                            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                                                // Items count as the same only when they are equal,
                                                // so DiffUtil reports changed entries as a removal
                                                // plus an insertion.
                                                return !fullUpdate && areContentsTheSame(oldPos, newPos);
                                            }

                                            @Override
                                            public boolean areContentsTheSame(int oldPos, int newPos) {
                                                // During a full update every pair differs, so
                                                // DiffUtil removes and reinserts all rows and each
                                                // one is rebound.
                                                return !fullUpdate && oldList.get(oldPos).equals(newList.get(newPos));
                                            }
                                        }, false),
                                        newList
                                ),
                        ChainableFuture.de()
                )
                .whenCompleteUI((result, error) -> {
                    GraphicHelper.ensureActivityBy(this);

                    // A newer load has taken its snapshot of the adapter since this one started,
                    // so this result is dropped to leave that snapshot in step with the adapter.
                    if(generation != mLoadGeneration)
                        return;
                    if(fullUpdate)
                        mFullUpdateOnTranslationChanged = false;

                    // On failure the adapter is emptied and all rows from the snapshot are
                    // reported removed.
                    if(error != null) {
                        mListAdapter.swap(new ArrayList<>());
                        mListAdapter.notifyItemRangeRemoved(0, oldList.size());
                    } else {
                        //noinspection unchecked
                        mListAdapter.swap((List) result.second);
                        result.first.dispatchUpdatesTo(mListAdapter);
                    }
                });
    }

    /**
     * Groups the list by calendar day, placing a header item before each group. For example, items
     * at 14:00 and 09:00 on one day and 20:00 on the previous day give header, item, item, header,
     * item. A new header starts whenever an item falls outside the current window.
     */
    private static List<HistoryItem> makeSections(final List<HistoryItem> list) {
        final List<HistoryItem> sectionList = new ArrayList<>();
        if(!list.isEmpty()) {
            Calendar startTime  = null;
            Calendar endTime    = null;

            HistoryItem sectionItem = null;
            for(HistoryItem item: list) {
                // The window runs from midnight of the item's day to the following midnight; the
                // first item always opens a section.
                if (sectionItem == null
                        || item.getSortedTimestamp().before(startTime)
                        || item.getSortedTimestamp().after(endTime)) {
                    startTime = (Calendar) item.getSortedTimestamp().clone();
                    endTime = (Calendar) item.getSortedTimestamp().clone();

                    startTime.set(Calendar.HOUR_OF_DAY, 0);
                    startTime.set(Calendar.MINUTE, 0);
                    startTime.set(Calendar.SECOND, 0);
                    startTime.set(Calendar.MILLISECOND, 0);

                    // Moving one day ahead and then zeroing the time gives the next midnight,
                    // including at month and year ends.
                    endTime.add(Calendar.DAY_OF_MONTH, 1);
                    endTime.set(Calendar.HOUR_OF_DAY, 0);
                    endTime.set(Calendar.MINUTE, 0);
                    endTime.set(Calendar.SECOND, 0);
                    endTime.set(Calendar.MILLISECOND, 0);

                    // The header carries the timestamp of the first item in its section.
                    sectionItem = new HistoryItem(item.getSortedTimestamp());
                    sectionList.add(sectionItem);
                }

                sectionList.add(item);
            }
        }

        return sectionList;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // mHistoryModule must be set here; its number is read back in onCreate.
        outState.putInt(KEY_MODULE, mHistoryModule.getItem());
    }

    private void yfPrepareOptionsMenu(@NonNull Menu menu) {
        // Clearing is not offered for the workflow module; clear checks the same condition.
        menu.findItem(R.id.action_clear).setVisible(mHistoryModule != HISTORY_MODULE.WORKFLOW);


        // The target language and reset entries are shown only when translation is allowed, and
        // the target entry's title shows the current language.
        final boolean showTranslationItems = mTranslationEnabled;
        final MenuItem selectTargetItem = menu.findItem(R.id.action_select_target);
        selectTargetItem.setVisible(showTranslationItems);
        final MenuItem resetItem = menu.findItem(R.id.action_reset);
        resetItem.setVisible(showTranslationItems);

        if(showTranslationItems) {
            selectTargetItem.setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));
        }

    }

    /**
     * Returns true for the items it handles, so that other menu handlers do not act on them.
     */
    private boolean yfOptionsItemSelected(final @NonNull MenuItem item) {
        if(item.getItemId() == R.id.action_clear) {
            clear();

            return true;
        } else if(item.getItemId() == android.R.id.home) {
            requireActivity().onBackPressed();

            return true;
        } else if(item.getItemId() == R.id.action_select_target || item.getItemId() == R.id.action_reset) {

            this.actionOnTranslation(item.getItemId() == R.id.action_select_target);

            return true;
        }

        return false;
    }

    /**
     * Chooses a target language (true) or resets all translations (false). Both paths mark the
     * next load as a full update, refresh the menu and reload the list.
     */
    private void actionOnTranslation(boolean selectTarget) {
        if(selectTarget) {
            LocalizationUtils.selectTargetLanguageWithUI(this, (base, setting) -> {

                // The callback works on the passed base fragment rather than this, so it acts on
                // the instance that is current when the selection ends.
                base.mFullUpdateOnTranslationChanged = true;
                base.mCurrentLanguage = setting.getTargetIfActive();
                base.requireActivity().invalidateMenu();

                base.updateObserverAndView();
            });
        } else {
            LocalizationUtils.resetAllTranslations(this, base -> Localization.instance().setting().thenAcceptUI(setting -> {
                base.mFullUpdateOnTranslationChanged = true;
                base.mTranslationEnabled = setting.allowed();
                base.mCurrentLanguage = setting.getTargetIfActive();
                base.requireActivity().invalidateMenu();

                base.updateObserverAndView();
            }));
        }
    }

    /**
     * Opens the detail screen for an entry, passing the module number, the entry's table Id and
     * the queue module ident.
     */
    private void itemClick(HistoryItem item) {
        // In worktime terminal mode, taps on items are ignored.
        if(mHistoryModule == HISTORY_MODULE.WORKTIME && ConfigurationManager.Worktime.getTerminalMode())
            return;

        Logger.get().d(TAG, "onListItemClick()");

        try {
            // Custom dialog items open with the custom dialog module even when they appear in
            // another module's list.
            HISTORY_MODULE history_module = item instanceof HistoryCustomDialogItem ? HISTORY_MODULE.CUSTOM_DIALOGS : mHistoryModule;

            startActivity(new Intent(getActivity(), HistoryDetailActivity.class)
                    .putExtra(PARAMETER_HISTORY_MODULE, history_module.getItem())
                    .putExtra(PARAMETER_QUEUE_ID, item.dbTable().Id)
                    .putExtra(PARAMETER_QUEUE_MODULE, mModuleIdent)
            );
        } catch (Exception e) {
            Logger.get().a(TAG, "onListItemClick() start detail history failed", e);
        }
    }

    /**
     * Asks for confirmation before clearing; when the list is already empty it only shows a toast.
     */
    private void clear() {
        if(mHistoryModule == HISTORY_MODULE.WORKFLOW)
            return;

        Logger.get().d(TAG, "clear() - module: " + mHistoryModule.toString());

        if(mListAdapter.getItemCount() == 0) {
            AppUtils.toast(R.string.empty_history, false);
        } else {
            showClearAskDialog(HistoryFragmentBase::processClear);
        }
    }

    /**
     * The dialog result arrives with the fragment that is current at that time, which is cast to F
     * and passed to processClear.
     */
    protected <F extends HistoryFragmentBase>void showClearAskDialog(final @NonNull BiConsumer<F, Set<Object>> processClear) {
        final int REQ_CLEAR = 1;

        BaseDialogInline
            .advance(
                this,
                REQ_CLEAR,
                new BaseDialog.Builder(this)
                    .setTitle(R.string.history)
                    .setMessage(R.string.clear_history_question)
                    .setCancelable(false)
                    .setBlockNfc(true)
                    .setNegativeButton(android.R.string.cancel)
                    .setPositiveButton(android.R.string.ok),
                (fragment, result) -> {
                    // The clear runs only for ACTION_POSITIVE. It is given a null behaviour set,
                    // which the default clearDb ignores.
                    if (result.action() == BaseDialog.ACTION_POSITIVE)
                        processClear.consume((F) fragment, null);
                }
            )
            .showForResult(this, REQ_CLEAR);
    }

    /**
     * Shows a progress dialog, runs clearDb once that dialog's future completes, then dismisses it
     * and reports any failure in a new dialog.
     */
    private void processClear(Set<Object> behaviour) {
        final BaseDialogInline.CurrentDialog progressDialog = new BaseDialogInline.CurrentDialog();

        clearDb(
                behaviour,
                BaseDialogInline.openProgressDialog(this, progressDialog, R.string.history_will_be_cleared)
        )
                .whenCompleteUI((result, error) -> {
                    // dismiss returns the activity that hosts the dialog, which then hosts the
                    // error dialog.
                    AppCompatActivity activity = progressDialog.dismiss();
                    if(error != null) {
                        BaseDialogInline
                                .advance(
                                        activity,
                                        0,
                                        new BaseDialog.Builder(activity)
                                                .setTitle(R.string.history)
                                                .setMessage(R.string.clear_history_error)
                                                .setPositiveButton(android.R.string.ok),
                                        null,
                                        (dialog, selected) -> {}
                                )
                                .show();
                    }
                });
    }

    /**
     * Default clear: after the progress future completes, it deletes this module's history from
     * the Pna table on a background thread. Subclasses may override this to use behaviour.
     */
    protected ChainableFuture<Void> clearDb(Set<Object> behaviour, ChainableFuture<Void> future) {
        return future.thenAcceptAsync(none -> Utils.clearHistoryFromPnaTable(mHistoryModule));
    }

    /**
     * Builds the fragment for a module: findOf picks the class and argumentsOf the bundle, and a
     * construction failure becomes an IllegalStateException.
     */
    public static Fragment createOf(final @NonNull HISTORY_MODULE module, final String queueModuleId, final Object... extraArguments) {
        final Class<? extends Fragment> fragmentClass = findOf(module);
        final Bundle fragmentArguments = argumentsOf(module, queueModuleId, extraArguments);

        try {
            final Fragment fragment = CoreUtils.constructSuperInstance(fragmentClass, Fragment.class);
            // Arguments are set only when there is something in them, so a module with no extra
            // arguments and no queue id gets none.
            if(fragmentArguments != null && !fragmentArguments.isEmpty())
                fragment.setArguments(fragmentArguments);

            return fragment;
        } catch (Throwable cause) {
            throw new IllegalStateException(
                    "This module " + module + " could not be instantiated from " + fragmentClass.getSimpleName()
            );
        }
    }

    /**
     * Maps each known module to its fragment class; any other value throws
     * IllegalArgumentException.
     */
    public static Class<? extends Fragment> findOf(final @NonNull HISTORY_MODULE module) throws IllegalArgumentException {
        switch (module) {
            case CUSTOM_DIALOGS:
                return HistoryCustomDialog.class;
            case WORKTIME:
                return HistoryWorktime.class;
            case FUEL:
                return HistoryFuel.class;
            case LOGBOOK:
                return HistoryLogbook.class;
            case EVENT:
                return HistoryEvent.class;
            case WORKFLOW:
                return HistoryWorkflow.class;
            case INVENTORY:
                return HistoryInventory.class;
            default:
                throw new IllegalArgumentException("This module " + module + " is unknown.");
        }
    }

    /**
     * Only the workflow and inventory modules take extra arguments, and their classes validate
     * them. For example, inventory with a uuid string and a null queue id gives a bundle holding
     * only that uuid.
     */
    public static Bundle argumentsOf(final @NonNull HISTORY_MODULE module, final String queueModuleId, final Object... extraArguments) {
        Bundle bundle = null;

        switch (module) {
            case WORKFLOW:
                bundle = HistoryWorkflow.arguments(extraArguments);
                break;
            case INVENTORY:
                bundle = HistoryInventory.arguments(extraArguments);
                break;
        }

        // The queue module id is read back in onCreate into mModuleIdent; when it is absent, the
        // ident stays empty.
        if(queueModuleId != null) {
            if(bundle == null)
                bundle = new Bundle();

            bundle.putString(PARAMETER_QUEUE_MODULE, queueModuleId);
        }

        return bundle;
    }

    /**
     * Orders items by getTimestamp, newest first.
     */
    private static class HistoryComparator implements Comparator<HistoryItem> {
        @Override
        public int compare(HistoryItem lhs, HistoryItem rhs) {
            return rhs.getTimestamp().compareTo(lhs.getTimestamp());
        }
    }
}
