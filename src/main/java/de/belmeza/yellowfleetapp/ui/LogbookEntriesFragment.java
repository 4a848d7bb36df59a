/*
 * Lists logbook entries from the settings content provider as radio-button rows, and sends the
 * tapped entry with an optional reason. A lifecycle-bound observer loads the rows sorted by _id
 * into LBEntry records and passes them to updateOnLoad, which marks the last chosen identifier and
 * diffs the list into LocalAdapter off the UI thread. A tap stores the identifier, reloads the
 * list and opens a three-button dialog: the positive button starts HistoryInputActivity to collect
 * a reason, which returns through onActivityResult, and the neutral button sends at once. A
 * successful send remembers the identifier in default shared preferences and finishes the
 * activity. Translation settings control the menu and let each row show a translated title above
 * the original.
 */
package de.belmeza.yellowfleetapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.core.view.sticky_head.YfLinearLayoutManager;
import de.belmeza.yellowfleetapp.database.LogbookTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class LogbookEntriesFragment extends Fragment {
    private static final String TAG = "Logbook-UI";
    /**
     * Lets onActivityResult tell the reason screen's result apart from any other request.
     */
    private static final int REQUEST_LOGBOOK_REASON = 18987;
    /**
     * These three extras go out to HistoryInputActivity and are read back from its result intent,
     * because the entry has to be rebuilt there; the reason screen must return them for a send to
     * happen.
     */
    private static final String PARAMETER_LOGBOOK_ID = "param_logbook_id";
    private static final String PARAMETER_LOGBOOK_IDENTIFIER = "param_logbook_identifier";
    private static final String PARAMETER_LOGBOOK_TITLE = "param_logbook_title";
    /**
     * Serves as the key both in the saved instance state and in the default shared preferences.
     */
    private static final String LAST_CHOICE = "logbook_last_identifier";

    /**
     * Queries the logbook URI with no selection, ordered by _id ascending, turns each cursor row
     * into an LBEntry inside a new ArrayList and delivers the list to updateOnLoad.
     */
    private final EntryStatusObserver<List<LBEntry>> mObserver = new EntryStatusObserver<>(TAG, SettingsProvider.getUri(SettingsProvider.CONTENT_LOGBOOK),
                                                                                           null, null, "_id ASC", ArrayList::new, (L,C)->L.add(new LBEntry(C)), this::updateOnLoad);

    private boolean          mTranslationEnabled  = false;
    private LocalizationUtils.Language mCurrentLanguage = null;

    private RecyclerView mListView;
    private TextView     mEmptyLabel;

    /**
     * Identifier of the last chosen entry; swap pre-checks the row whose identifier matches it,
     * and an empty or blank value checks none.
     */
    private String        mIdentifier = null;

    public LogbookEntriesFragment() {
        super(R.layout.fragment_list_recycle);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        getLifecycle().addObserver(mObserver);
        getLifecycle().addObserver(new YfMenu(YfMenu.CreateStrategy.EXPAND, R.menu.menu_event, this::yfOptionsItemSelected, this::adjustMenu));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start takes the persisted choice from preferences, while a recreated fragment
        // takes the value from its saved state and falls back to "", which selects nothing.
        if (savedInstanceState == null) {
            mIdentifier = getLastChoice();
        } else {
            mIdentifier = savedInstanceState.getString(LAST_CHOICE, "");
        }

        Flow.instance().surePublish(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, requireActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.get().d(TAG, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        mEmptyLabel = view.findViewById(android.R.id.empty);
        mEmptyLabel.setText(R.string.empty_logbook);

        mListView = view.findViewById(android.R.id.list);
        mListView.setLayoutManager(new YfLinearLayoutManager(requireContext(), TAG, true));

        // The progress view is handed to the adapter's ProgressManager, which holders notify as
        // each row's translation starts and finishes.
        mListView.setAdapter(new LocalAdapter(requireContext(), view.findViewById(R.id.progress_circular), this::onLogbookClick));

        // The first fetch passes false and only rebuilds the menu; the AutoUpdater passes true, so
        // a later settings change also rebinds the rows through onTranslationChanged.
        fetchTranslationSet(false);
        getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(false, ()->fetchTranslationSet(true)));
    }

    private void fetchTranslationSet(boolean update) {
        Localization.instance().setting()
                    .thenAcceptUI(set->{
                        GraphicHelper.ensureActivityBy(this);
                        mTranslationEnabled = set.allowed();
                        mCurrentLanguage = set.getTargetIfActive();

                        if (update) {
                            onTranslationChanged();
                        } else {
                            requireActivity().invalidateMenu();
                        }
                    });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(LAST_CHOICE, mIdentifier);
    }

    private void onLogbookClick(@NonNull LBEntry item) {
        Logger.get().d(TAG, "onListItemClick(" + item + ")");
        // Stored before recreate so that the reload checks the tapped row's radio button.
        mIdentifier = item.dbEntry().Identifier;
        mObserver.recreate(this);

        sendDialog(item.dbEntry());
    }

    private void sendDialog(@NonNull LogbookTable entry) {
        BaseDialogInline.advance(this,
                                 1,
                                 new BaseDialog.Builder(this).setTitle(R.string.logbook_reason)
                                                             .setMessage(R.string.logbook_reason_question)
                                                             .setPositiveButton(R.string.send_with_reason)
                                                             .setNeutralButton(R.string.send_without_reason)
                                                             .setNegativeButton(R.string.cancel)
                                                             .setCancelable(false),
                                 (f,r)->f.onReasonDialog(r, entry))
                        .showForResult(1);
    }

    /**
     * ACTION_POSITIVE asks for a reason first and ACTION_NEUTRAL sends with an empty reason. Any
     * other action, such as the cancel button, sends nothing.
     */
    private void onReasonDialog(@NonNull BaseDialogInline.Result result,
                                @NonNull LogbookTable entry) {
        switch (result.action()) {
            case BaseDialog.ACTION_POSITIVE:
                // send with reason: ask for the reason first
                try {
                    Intent intent = new Intent(getActivity(), HistoryInputActivity.class);
                    intent.putExtra("param_title",                 getString(R.string.logbook_reason));
                    intent.putExtra("param_input_key",             "logbook");
                    intent.putExtra("param_input_value",           "");
                    intent.putExtra("param_input_hint",            getString(R.string.reason));
                    intent.putExtra("param_empty_input_message",   getString(R.string.logbook_no_reason_question));
                    intent.putExtra("param_empty_input_button1",   getString(R.string.set_reason));
                    intent.putExtra("param_empty_input_button2",   getString(R.string.send_without_reason));
                    // The captured entry exists only in this dialog callback, so its id,
                    // identifier and title travel with the intent to be read back in
                    // onActivityResult.
                    intent.putExtra(PARAMETER_LOGBOOK_ID,          entry.Id);
                    intent.putExtra(PARAMETER_LOGBOOK_IDENTIFIER,  entry.Identifier);
                    intent.putExtra(PARAMETER_LOGBOOK_TITLE,       entry.Title);
                    startActivityForResult(intent, REQUEST_LOGBOOK_REASON);
                } catch (Exception e) {
                    // If the activity cannot be started, the error is logged and a toast is shown;
                    // nothing is sent.
                    Logger.get().a(TAG, "onListItemClick()", e);
                    AppUtils.toast(R.string.choose_error, true);
                }
                break;

            case BaseDialog.ACTION_NEUTRAL:
                // send without reason
                send(entry, "");
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Logger.get().d(TAG, "onActivityResult() Request: " + requestCode + " ResultCode: " + resultCode);
        // Only an OK result for this request is handled, so cancelling the reason screen sends
        // nothing.
        if (requestCode == REQUEST_LOGBOOK_REASON && resultCode == Activity.RESULT_OK) {
            try {
                // A missing id becomes 0, whereas a missing identifier or title (or null data)
                // throws; the catch below turns that into the choose_error toast.
                LogbookTable l = LogbookTable.getItem(data.getIntExtra    (PARAMETER_LOGBOOK_ID,         0),
                                                      Objects.requireNonNull(data.getStringExtra(PARAMETER_LOGBOOK_IDENTIFIER)),
                                                      Objects.requireNonNull(data.getStringExtra(PARAMETER_LOGBOOK_TITLE)));
                String reason = data.getStringExtra("param_input_value");

                // A null reason is sent as "", which is the same as sending without a reason.
                send(l, reason != null ? reason : "");
            } catch (Exception e) {
                Logger.get().a(TAG, "onActivityResult()", e);
                AppUtils.toast(R.string.choose_error, true);
            }
        }
    }

    private void send(@NonNull LogbookTable event, @NonNull String reason) {
        Logger.get().d(TAG, "send() Reason: " + reason + " Logbook: " + event);
        try {
            // The values go in the order id, identifier, title, reason, and GPS is required for
            // the message.
            PNAProcessor.number(73)
                        .addValues(event.Id, event.Identifier, event.Title, reason)
                        .requireGps()
                        .handle();

            AppUtils.toast(R.string.logbook_entry_will_be_sent, true);
            // The choice is persisted only once handle() has returned without throwing, so a
            // failed send leaves the last stored choice unchanged.
            setLastChoice(event.Identifier);
            requireActivity().finish();
        } catch (Exception e) {
            // On failure the activity stays open and a one-button error dialog is shown instead of
            // finishing.
            Logger.get().a(TAG, "send()", e);
            BaseDialogInline.advance(this,
                                     1,
                                     new BaseDialog.Builder(this).setTitle(requireActivity().getTitle().toString())
                                                                 .setMessage(R.string.send_error)
                                                                 .setPositiveButton(android.R.string.ok),
                    (f,r)->{})
                            .showForResult(1);
        }
    }

    /**
     * Returns "" when nothing has been stored yet, which swap treats as no selection.
     */
    private String getLastChoice() {
        return PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getString(LAST_CHOICE, "");
    }

    private void setLastChoice(@NonNull String identifier) {
        PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().putString(LAST_CHOICE, identifier).apply();
    }

    /**
     * Runs on each load from the observer and relies on mListView having been set in
     * onViewCreated; it does nothing unless the adapter is a LocalAdapter.
     */
    private void updateOnLoad(@NonNull List<LBEntry> newItems) {
        RecyclerView.Adapter<?> adapter = mListView.getAdapter();

        if (adapter instanceof LocalAdapter) {
            LocalAdapter localAdapter = (LocalAdapter)adapter;
            // The empty label and the list switch visibility right away, before the asynchronous
            // diff reaches the adapter.
            mEmptyLabel.setVisibility(newItems.isEmpty() ? View.VISIBLE : View.GONE);
            mListView.setVisibility(newItems.isEmpty() ? View.GONE    : View.VISIBLE);
            localAdapter.swap(newItems, mListView, mIdentifier);
        }
    }

    /**
     * The reset and translation items are visible only while translation is allowed, and the
     * translation item's title then names the current target language.
     */
    private void adjustMenu(@NonNull Menu menu) {
        MenuItem item;

        menu.findItem(R.id.action_sync_information).setVisible(false);

        menu.findItem(R.id.action_reset).setVisible(mTranslationEnabled);

        item = menu.findItem(R.id.action_translation);
        item.setVisible(mTranslationEnabled);
        if (mTranslationEnabled) {
            item.setTitle(LocalizationUtils.prepareMenuEntry(requireContext(), mCurrentLanguage));
        }
    }

    /**
     * Returns true for the three items it handles and false for any other item.
     */
    private boolean yfOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_sync_information) {
            SynchronisationManager.syncInfoDialog(this, R.string.events, "events", false);
            return true;
        }

        if (menuItem.getItemId() == R.id.action_translation) {
            selectLanguage();
            return true;
        }

        if (menuItem.getItemId() == R.id.action_reset) {
            resetLanguage();
            return true;
        }

        return false;
    }

    private void selectLanguage() {
        // The callback gets the fragment as f, updates the target language from the chosen setting
        // and then refreshes the menu and the rows.
        LocalizationUtils.selectTargetLanguageWithUI(this, (f, setting) -> {
            f.mCurrentLanguage = setting.getTargetIfActive();
            f.onTranslationChanged();
        });
    }

    private void resetLanguage() {
        // After the reset, the setting is read again so that both the allowed flag and the target
        // language are updated before the refresh.
        LocalizationUtils.resetAllTranslations(this,
                                               f->{
                                                   Localization.instance()
                                                               .setting()
                                                               .thenAcceptUI(s->{
                                                                   f.mTranslationEnabled = s.allowed();
                                                                   f.mCurrentLanguage = s.getTargetIfActive();
                                                                   f.onTranslationChanged();
                                                               });
                                               });
    }

    /**
     * Rebuilding the menu updates the language title; languageChanged rebinds every row, so each
     * row requests its translation again.
     */
    private void onTranslationChanged() {

        requireActivity().invalidateMenu();

        RecyclerView.Adapter<?> adapter = mListView.getAdapter();
        if (adapter instanceof LocalAdapter) {
            ((LocalAdapter)adapter).languageChanged();
        }
    }

    /**
     * selected is mutable and is set in swap; equals compares the database entry and the current
     * selection state, so DiffUtil treats a changed check mark as a different item.
     */
    private record LBEntry(@NonNull LogbookTable dbEntry, @NonNull AtomicBoolean selected) {

        private LBEntry(@NonNull Cursor cursor) {
            // Rows built from the cursor always start unchecked.
            this(LogbookTable.getItem(cursor), new AtomicBoolean(false));
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof LBEntry) {
                LBEntry other = (LBEntry)o;
                return dbEntry.equals(other.dbEntry) && selected.get() == other.selected.get();
            }
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "LB-Entry [" + dbEntry + "; sel: " + selected.get() + "]";
        }
    }

    private static class LocalHolder extends RecyclerView.ViewHolder {
        private final TextView mText1;
        private final TextView mText2;
        private final RadioButton mRadioButton;

        private final Runnable mRefInc;
        private final Runnable mRefDec;

        /**
         * Generation counter bumped on every bind. A translation callback writes only if its
         * captured value still matches, e.g. row A binds with 1, the holder is rebound to row B
         * with 2, and A's late result (1 ≠ 2) is dropped.
         */
        private final AtomicInteger mScope = new AtomicInteger(0);

        private LocalHolder(@NonNull View itemView, @NonNull Runnable refInc, @NonNull Runnable refDec) {
            super(itemView);

            mRefInc = refInc;
            mRefDec = refDec;

            mRadioButton = itemView.findViewById(R.id.btn_selector1);
            mText1       = itemView.findViewById(android.R.id.text1);
            mText2       = itemView.findViewById(android.R.id.text2);
        }

        private void bind(@NonNull LBEntry event,
                          @NonNull Consumer<LBEntry> onClick) {

            mText1.setText(event.dbEntry().Title);
            // The second line stays hidden until a translation that differs from the title
            // arrives.
            mText2.setVisibility(View.GONE);

            mRadioButton.setChecked(event.selected().get());

            // Any Throwable thrown by the click consumer is swallowed here.
            itemView.setOnClickListener(v-> {try{onClick.consume(event);} catch (Throwable ignore) {}});

            final int sc = mScope.incrementAndGet();
            final String original = event.dbEntry().Title;

            // Each increment is paired with the decrement in the completion callback, which runs
            // whatever the outcome or scope, so the ProgressManager count stays balanced.
            mRefInc.run();

            Localization.instance()
                        .translate(original)
                        .whenCompleteUI((v,x)->{
                            mRefDec.run();
                            // Only a non-null translation that differs from the original replaces
                            // the title, and the original then moves to the second line.
                            if ((v != null) && !v.equals(original) && (sc == mScope.get())) {
                                mText1.setText(v);
                                mText2.setText(original);
                                mText2.setVisibility(View.VISIBLE);
                            }
                        });
        }

    }

    /**
     * mItems changes only on the UI thread inside swap's completion. mCheckMark makes sure only
     * the latest swap's diff is applied.
     */
    private static class LocalAdapter extends RecyclerView.Adapter<LocalHolder> {
        private final List<LBEntry> mItems = new ArrayList<>();
        private final LayoutInflater mInflater;
        private final Consumer<LBEntry> mOnClick;
        private final AtomicLong mCheckMark = new AtomicLong(0);

        private final LocalizationUtils.ProgressManager mProgressTranslating;

        private LocalAdapter(@NonNull Context context,
                             @NonNull View root,
                             @NonNull Consumer<LBEntry> onClick) {
            mInflater = LayoutInflater.from(context);
            mOnClick = onClick;

            mProgressTranslating = new LocalizationUtils.ProgressManager(root);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            mProgressTranslating.onAttachToTreeView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            mProgressTranslating.onDetachFromTreeView();
        }

        @NonNull
        @Override
        public LocalHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder reports translation start and end to the shared ProgressManager.
            return new LocalHolder(mInflater.inflate(R.layout.list_item_radio_button_left, parent, false), mProgressTranslating::onAddRef, mProgressTranslating::onRelease);
        }

        @Override
        public void onBindViewHolder(@NonNull LocalHolder holder, int position) {
            holder.bind(mItems.get(position), mOnClick);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Rebinding the full range makes each bound holder start a new translation under a new
         * scope value.
         */
        private void languageChanged() {
            mProgressTranslating.onLanguageChanged();
            notifyItemRangeChanged(0, mItems.size());
        }

        private void swap(@NonNull List<LBEntry> newItems,
                          @NonNull RecyclerView parent,
                          @Nullable String lastIdentifier) {

            final long mark = mCheckMark.incrementAndGet();


            // Only the first entry whose identifier matches is checked; the others keep the state
            // they were built with.
            if (lastIdentifier != null && !lastIdentifier.isBlank()) {
                for (LBEntry item : newItems) {
                    if (item.dbEntry.Identifier.equals(lastIdentifier)) {
                        item.selected.set(true);
                        break;
                    }
                }
            }

            // The snapshot keeps the diff stable while mItems may change on the UI thread during
            // the background calculation.
            var oldItems = List.copyOf(mItems);

            // The diff runs off the UI thread with move detection on; the result is applied in
            // whenCompleteUI.
            ChainableFuture.produceAsync(()->DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return newItems.size();
                }

                // Identity uses full equality, so an entry whose data or check mark changed is
                // reported as a removal plus an insertion rather than a change.
                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return areContentsTheSame(oldItemPosition, newItemPosition);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
                }
            }, true))
            .whenCompleteUI((result, exception) -> {
                // A result is dropped if a newer swap has started since (mark no longer matches)
                // or if the list is no longer attached to a window.
                if ((mark == mCheckMark.get()) && parent.isAttachedToWindow()) {

                    int oldCount = mItems.size();

                    mItems.clear();

                    // A failed diff leaves the list empty and removes all rows that were shown
                    // before.
                    if (result != null) {
                        mItems.addAll(newItems);
                        result.dispatchUpdatesTo(this);
                    } else {
                        if (oldCount > 0) {
                            notifyItemRangeRemoved(0, oldCount);
                        }
                    }
                }
            });
        }
    }
}
