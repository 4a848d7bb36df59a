/*
 * Shows the forms that were saved but not sent as a list, with each saved form on one row and its
 * saved sub-forms nested beneath it. An EntryStatusObserver is given a provider query and three
 * callbacks: insert files each cursor row into an ObserverData under its master form id; sort
 * merges split rows, drops orphans, orders everything newest first and rates completeness; update
 * builds the row list in the background, diffs it against the adapter's list and applies the
 * result on the UI thread. Clicking, renaming or deleting a row goes back through callbacks into
 * this fragment. A returning form sets the adapter's one-shot invalidate flag and recreates the
 * observer, so the next update rebinds every row.
 */
package de.belmeza.yellowfleetapp.forms.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.core.ui.utils.EntryStatusObserver;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.utils.LocalizationUtils;
import de.belmeza.yellowfleetapp.core.utils.YfMenu;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.provider.PnfProvider;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;

public class FormsSavedFragment extends Fragment {
    private static final String TAG = "YFForm-FormsSavedFragment";

    /**
     * Completeness rating of one form. READY means no mandatory non-subform entry of the master is
     * empty and no direct child is INCOMPLETE. READY_BUT_CHILD means the master is complete but a
     * direct child is INCOMPLETE. INCOMPLETE means the master itself lacks a mandatory value.
     */
    private enum ReadyToSend {
        READY,
        READY_BUT_CHILD,
        INCOMPLETE
    }

    /**
     * Starts as a failed future and is replaced in onAttach. update compares it with the current
     * localization setting to detect a language change.
     */
    private ChainableFuture<LocalizationUtils.Setting> mCurrentTrans = ChainableFuture.failedFuture(new IllegalStateException());


    /**
     * Selects rows with the do-not-send status whose source is a custom dialog, oldest first.
     * ObserverData::new supplies the container that insert fills and that sort and update then
     * read.
     */
    private final EntryStatusObserver<ObserverData> mListProvider = new EntryStatusObserver<>(TAG, PnfProvider.URI,
            "status = ? AND sourcetype = ?",
            new String[]{String.valueOf(MSG_STATE.STATUS_DO_NOT_SEND.toDB()), String.valueOf(FormSrcType.CUSTOM_DIALOG.toDB())},
            "inserttime ASC", ObserverData::new, this::insert, this::sort, this::update);
    /**
     * After an opened form returns, the invalidate flag makes the next diff treat every row as
     * changed, and recreating the observer reloads the rows.
     */
    private final Contracts.Registration<Contracts.FormInputCustom, Long> mOpenForm = new Contracts.Registration<>(Contracts.OpenForm::new, id -> {
        this.mAdapter.setInvalidateAll();
        mListProvider.recreate(this);
    });
    /**
     * Same refresh as for a top-level form, for a returning sub-form.
     */
    private final Contracts.Registration<Contracts.SubFormInput, Contracts.SubFormOutput> mOpenSubForm = new Contracts.Registration<>(Contracts.OpenSubForm::new, output -> {
        this.mAdapter.setInvalidateAll();
        mListProvider.recreate(this);
    });

    private TextView mEmpty = null;
    private RecyclerView mList = null;
    private LocalAdapter mAdapter;


    public FormsSavedFragment() {
        // The layout must provide the android.R.id.empty and android.R.id.list views that
        // onViewCreated looks up.
        super(R.layout.fragment_list_recycle);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        final Lifecycle lifecycle = getLifecycle();
        // The observers are registered in onAttach, before any view exists, so update can run
        // while mAdapter is still null; update checks for that.
        lifecycle.addObserver(mListProvider);
        lifecycle.addObserver(mOpenForm);
        lifecycle.addObserver(mOpenSubForm);
        // A menu observer with the CLEAR strategy, a no-op create callback and an item handler
        // that consumes nothing.
        lifecycle.addObserver(new YfMenu(YfMenu.CreateStrategy.CLEAR, (m, i) -> {}, item -> false));
        // Snapshot of the localization setting, compared later in update.
        mCurrentTrans = Localization.instance().setting();
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmpty  = view.findViewById(android.R.id.empty);
        mEmpty.setText(YellowFleetApp.getAppContext().getString(R.string.forms_are_not_saved));

        mList = view.findViewById(android.R.id.list);
        mList.setLayoutManager(new LinearLayoutManager(requireContext()));

        // The adapter only renders; click, rename and delete all come back into this fragment
        // through these three callbacks.
        mAdapter = new LocalAdapter(requireContext(), this::onListItemClick, this::inputDialogForCustomTitle, this::onDeleteItem);
        mList.setAdapter(mAdapter);

        // When the localization changes, every row is rebound so that the titles are translated
        // again.
        getLifecycle().addObserver(new LocalizationUtils.AutoUpdater(true, () -> 
                mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount())));
    }

    private void onListItemClick(PnfTable item) {
        final ChainableFuture<CustomDialogTable> receive;
        // A ParentPnfId of 0 marks a top-level form. Any other value is the PnfId of the form that
        // owns this sub-form.
        if(item.ParentPnfId == 0) {
            // Loads the form's own template and puts the saved entries in place of the template's
            // entries.
            receive = ChainableFuture.produceAsync(() -> {
                final CustomDialogTable tpl = FormUtils.fetchTemplate(item.DialogId);
                tpl.Entries = item.Data;
                tpl.setIdTypeIfNone(item.Type);
                return tpl;
            });
        }
        else {
            receive = ChainableFuture.produceAsync(() -> {
                // A sub-form has no template of its own here. The parent's dialog id is resolved,
                // and the sub-form is taken from the parent template's first subform entry whose
                // Form.Id matches item.DialogId.
                final int parentTpl = FormUtils.retrieveParentDialogID(item.ParentPnfId);
                final CustomDialogTable tpl = FormUtils.fetchTemplate(parentTpl);

                for (CustomDialogTable.CustomDialogEntry entry : tpl.Entries) {
                    if(entry.Type == CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM && entry.Form.Id == item.DialogId) {
                        entry.Form.Entries = item.Data;
                        entry.Form.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
                        return entry.Form;
                    }
                }

                // Failing the future sends the UI callback below into its error branch, so the
                // user sees the error dialog.
                throw new Resources.NotFoundException("Sub-form template could not be retrieved for " + item);
            });
        }

        // Runs on the UI thread. A null tplData means one of the background loaders threw, and err
        // holds the cause.
        receive.whenCompleteUI((tplData, err) -> {
            GraphicHelper.ensureActivityBy(this);
            if(tplData != null) {
                if(item.ParentPnfId == 0) {
                    FormUtils.launchForm(mOpenForm.getLauncher(), tplData, item.PnfId, item.ChangedTitle, false);
                }
                else {
                    // A sub-form is launched with its parent PnfId and source data, so the right
                    // parent gets the result.
                    FormUtils.launchSubForm(mOpenSubForm.getLauncher(), tplData, item.PnfId, item.ParentPnfId, item.ChangedTitle,
                            item.SourceId, item.SourceType, FormUtils.SaveBehavior.SHOW, false);
                }
            }
            else {
                Logger.get().e(TAG, "Open (sub-) form failed", err);
                
                // Display an error dialog.
                BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                                .setTitle(requireContext().getString(R.string.error))
                                .setMessage(requireContext().getString(R.string.form_can_not_be_continue))
                                .setNeutralButton(android.R.string.ok), (f, r) -> {})
                        .showForResult(this, 1);
            }
        });
    }

    private void insert(@NonNull ObserverData data, @NonNull Cursor cursor) throws JSONException {
        // Called once for each row the observer's cursor is positioned on, and fills data.mForms.
        final PnfTable pnf = PnfTable.getItem(cursor);

        // Skip entry if another device created it.
        if(!pnf.Imei.isEmpty() && !pnf.Imei.equals(ApiUtils.fetchImei(null))) {
            return;
        }

        // Rows are grouped under their top-level form. A master row with PnfId 7 and a sub-form
        // row with PnfId 9 and ParentPnfId 7 both land under key 7, whatever order the cursor
        // returns them in.
        final Long masterID = (pnf.ParentPnfId == 0)? pnf.PnfId : pnf.ParentPnfId;
        FormElement master = data.mForms.get(masterID);
        // A sub-form row may come before its master, so an empty FormElement is created here. If
        // the master never arrives, sort removes that element because it has no fragments.
        if(master == null) {
            data.mForms.put(masterID, master = new FormElement());
        }

        if(pnf.ParentPnfId == 0) {
            // Several top-level rows with the same PnfId collect as fragments of one form, and
            // combine later merges them.
            master.extend(pnf);
        }
        else {
            master.addChild(pnf);
        }
    }

    /**
     * Appends the keys of forms to target without clearing it, then orders them by the master's
     * InsertTime, largest first. With times 100 and 200, the key at 200 comes first.
     */
    private static void sortAllForms(@NonNull Map<Long, FormElement> forms, @NonNull List<Long> target) {
        // Sort by the latest always to the top.
        if(!forms.isEmpty()) {
            target.addAll(forms.keySet());
            if(target.size() > 1) {
                target.sort((o1, o2) -> {
                    // The long difference is reduced to its sign rather than cast to int, so large
                    // time gaps cannot overflow the comparator's result.
                    final long diff = forms.get(o2).master().InsertTime - forms.get(o1).master().InsertTime;
                    if(diff < 0) return -1;
                    if(diff > 0) return 1;
                    return 0;
                });
            }
        }
    }

    /**
     * Prepares data for update. Orphans are removed first, because master() on an element with no
     * fragments would throw. The forms are combined before sorting, because both the sort and the
     * plausibility check read the first fragment, which combine leaves as the only one.
     */
    private ObserverData sort(@NonNull ObserverData data) {

        // Combine and sort.
        for(Iterator<Map.Entry<Long, FormElement>> forms = data.mForms.entrySet().iterator(); forms.hasNext(); ) {
            final Map.Entry<Long, FormElement> entry = forms.next();
            if(entry.getValue().mFragments.isEmpty()) {
                // No PNF entry found for master, this entry needs to be removed.
                Logger.get().e(TAG, "Found parent form without PNF-entry: " + entry.getKey());
                forms.remove();
            }
        }
        for(FormElement form : data.mForms.values()) {
            form.combine();
            // Children are sorted within each form, so the sub-form rows also appear newest first.
            sortAllForms(form.mChildren, form.mChildSortedRef);
        }
        sortAllForms(data.mForms, data.mMasterSortedRef);

        // Check for any incomplete instance to set the enabling flags.
        plausibilityCheck(data.mForms.values());

        return null;
    }

    /**
     * Rates every form in the collection and then recurses into its children. Returns false when
     * any form at this level has an INCOMPLETE master. Only a direct child's own INCOMPLETE marks
     * the parent: a child that is READY_BUT_CHILD still returns true, so the parent stays READY.
     */
    private boolean plausibilityCheck(Collection<FormElement> forms) {
        boolean plausibel = true;
        for(FormElement form : forms) {
            // Check master.
            form.mReadyToSend = ReadyToSend.READY;
            // Reads only the first fragment, which holds all the entries after combine. Subform
            // entries are skipped because their forms are rated as children.
            for(CustomDialogTable.CustomDialogEntry entry : form.mFragments.get(0).Data) {
                // Check mandatory-ness of entry
                if(entry.Type != CustomDialogTable.CustomDialogEntry.FORM_ELEMENT.TYPE_SUBFORM && entry.Mandatory && entry.getValue().isEmpty()) {
                    form.mReadyToSend = ReadyToSend.INCOMPLETE;
                    break;
                }
            }
            if(form.mReadyToSend == ReadyToSend.INCOMPLETE) {
                plausibel = false;
            }

            if(!plausibilityCheck(form.mChildren.values())) {
                if(form.mReadyToSend == ReadyToSend.READY) {
                    form.mReadyToSend = ReadyToSend.READY_BUT_CHILD;
                }
            }
        }
        return plausibel;
    }

    private void update(@NonNull ObserverData data) {
        // A null adapter is treated as empty, so the empty text shows until the view and the
        // adapter exist.
        final boolean empty = data.mForms.isEmpty() || mAdapter == null;
        mList.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        if(mAdapter == null) {
            return;
        }

        // The old list and the one-shot invalidate flag are captured on the UI thread before any
        // background work. A flag set after this point therefore applies to the next pass.
        final List<FormElement> oldList = mAdapter.current();
        final boolean invalidate = mAdapter.getInvalidateAll();
        // Builds the new row list on the named shared executor, in the newest-first order that
        // sortAllForms produced.
        ChainableFuture.<List<FormElement>>produceAsync(() -> {
            List<FormElement> list = new ArrayList<>();
            for (Long id : data.mMasterSortedRef) {
                list.add(data.mForms.get(id));
            }
            return list;
        }, QueuedExecutor.Pool.instance().byName("AG.common")).thenApplyAsync(newList -> {
            final DiffUtil.Callback cb = new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldList.size();
                }

                @Override
                public int getNewListSize() {
                    return newList.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    // Identity and content use the same test. When invalidate is set, every pair
                    // counts as different, so DiffUtil reports all old rows removed and all new
                    // rows inserted, and every row is rebound.
                    return areContentsTheSame(oldItemPosition, newItemPosition);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    // Without invalidate, equality is the structural FormElement.equals, which
                    // compares fragment ids and child structure.
                    return !invalidate && oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
                }
            };

            // Use Myers algorithm
            return Pair.create(DiffUtil.calculateDiff(cb, false), newList);
        }, ChainableFuture.de()).whenCompleteUI((diff, err) -> {
            GraphicHelper.ensureActivityBy(this);
            if (err == null) {
                // Setup new content list
                mAdapter.swap(diff.second);
                diff.first.dispatchUpdatesTo(mAdapter);
            } else {
                // On failure the list is emptied, and removal of all old positions is reported.
                mAdapter.swap(new ArrayList<>());
                mAdapter.notifyItemRangeRemoved(0, oldList.size());
            }
            // Runs only on passes without invalidate. If the snapshot setting differs from the
            // current one, the snapshot is refreshed and a full reload is forced. The reload is an
            // invalidate pass, so it does not run this comparison again.
            if(!invalidate) {
                ChainableFuture.produceAsync(() -> mCurrentTrans.get()) // get current value from background.
                        .thenAcceptBothUI(Localization.instance().setting(), (old, current) -> {
                            if (!old.equals(current)) {
                                mCurrentTrans = Localization.instance().setting();
                                mAdapter.setInvalidateAll();
                                mListProvider.recreate(this);
                            }
                        });
            }
        });
    }

    private void inputDialogForCustomTitle(@NonNull PnfTable item) {
        // The callback receives the fragment instance and reaches its adapter through it. It
        // forces a full rebind on the next update.
        FormUtils.changeCustomTitleWithUI(this, item, f -> f.mAdapter.setInvalidateAll());
    }

    private void onDeleteItem(@NonNull PnfTable item) {
        // Whether the form may be removed is decided in the background. The UI part then shows
        // either a confirmation dialog or a refusal dialog.
        ChainableFuture.produceAsync(() -> FormUtils.canBeRemoved(item)).thenAcceptUI(canBeRemoved -> {
            if(canBeRemoved) {
                BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                    .setTitle(R.string.forms_delete_saved)
                    .setMessage(R.string.forms_delete_saved_ask)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes)
                    .setNegativeButton(android.R.string.cancel), (f, r) -> {
                        // Positive button confirmed the deletion.
                        if(r.action() == BaseDialog.ACTION_POSITIVE) {
                            // The deletion runs in the background, and its result is not awaited
                            // here.
                            ChainableFuture.runAsync(() -> FormUtils.deleteSavedForm(item));
                        }
                    }).showForResult(this, 1);
            }
            else {
                BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                        .setTitle(R.string.forms_delete_saved)
                        .setMessage(R.string.form_delete_not_allowed)
                        .setPositiveButton(android.R.string.ok), (f, r) -> {})
                        .showForResult(this, 1);
            }
        });
    }


    /*
     *******************************************************************************
     * List building / sorting and data processing.
     *******************************************************************************
     */

    private static class ObserverData {
        /**
         * Keys of mForms, newest master first, filled by sortAllForms and read by update.
         */
        private final List<Long> mMasterSortedRef = new ArrayList<>();
        /**
         * Master PnfId mapped to the form together with its fragments and sub-forms.
         */
        private final Map<Long, FormElement> mForms = new HashMap<>();
    }

    /**
     * One saved form: its row fragments, its sub-forms keyed by their PnfId, their display order
     * and its completeness rating.
     */
    private static class FormElement {
        /**
         * Rows that share one PnfId, in cursor order until combine merges them into a single row.
         */
        private final List<PnfTable> mFragments = new ArrayList<>();

        private final Map<Long, FormElement> mChildren = new HashMap<>();
        private final List<Long> mChildSortedRef = new ArrayList<>();

        /**
         * Stays INCOMPLETE until plausibilityCheck rates the form.
         */
        private ReadyToSend mReadyToSend = ReadyToSend.INCOMPLETE;


        private PnfTable master() {
            // Throws when no fragment exists, which is why sort removes empty top-level elements
            // first. Children are always created together with a fragment.
            return mFragments.get(0);
        }

        private void extend(PnfTable form) {
            mFragments.add(form);
        }

        private void addChild(PnfTable sub) {
            // Rows of the same sub-form PnfId collect in one child element, like the fragments of
            // a master.
            FormElement child = mChildren.get(sub.PnfId);
            if(child == null) {
                mChildren.put(sub.PnfId, child = new FormElement());
            }
            child.extend(sub);
        }
        
        /**
         * Merges children first, then this form. Fragments are ordered by Fragment number, and
         * their entries are joined in that order into the first fragment's row. Rows numbered 2, 0
         * and 1 holding [c], [a] and [b] become a single row for fragment 0 holding [a, b, c].
         */
        private void combine() {

            for(FormElement c : mChildren.values()) {
                c.combine();
            }

            if(mFragments.size() <= 1) {
                // Nothing to combine.
                return;
            }

            // Sort by fragment
            mFragments.sort((o1, o2) -> o1.Fragment - o2.Fragment);

            // Combine data
            List<CustomDialogTable.CustomDialogEntry> entries = null;
            for(Iterator<PnfTable> it = mFragments.iterator(); it.hasNext();)
            {
                PnfTable temp = it.next();
                
                if(entries == null) {
                    entries = new ArrayList<>(Arrays.asList(temp.Data));
                }
                else {
                    entries.addAll(Arrays.asList(temp.Data));
                    // Only the lowest-numbered fragment stays in the list. The other rows are
                    // dropped after their entries are copied.
                    it.remove();
                }
            }

            // Put all data into the first ("master") entry
            PnfTable temp = mFragments.remove(0);
            mFragments.clear();
            // The surviving row now carries the entries of all fragments, so master() and
            // plausibilityCheck see the whole form.
            temp.Data = entries.toArray(new CustomDialogTable.CustomDialogEntry[0]);
           
            mFragments.add(temp);
        }


        @Override
        public boolean equals(@Nullable Object other) {
            if(other instanceof FormElement) {
                FormElement o = (FormElement) other;

                if(mFragments.size() != o.mFragments.size()) {
                    return false;
                }
                if(mChildren.size() != o.mChildren.size()) {
                    return false;
                }
                if(mChildSortedRef.size() != o.mChildSortedRef.size()) {
                    return false;
                }

                for (int i = 0; i < mFragments.size(); ++i) {
                    if (mFragments.get(i).PnfId != o.mFragments.get(i).PnfId) {
                        return false;
                    }
                }
                for (Map.Entry<Long, FormElement> e : mChildren.entrySet()) {
                    FormElement oo = o.mChildren.get(e.getKey());
                    if(oo == null) {
                        return false;
                    }
                    if(!e.getValue().equals(oo)) {
                        return false;
                    }
                }

                return true;
            }
            return false;
        }
    }

    /*
     *******************************************************************************
     * ListAdapter for derived form elements.
     *******************************************************************************
     */

    private static class LocalAdapter extends RecyclerView.Adapter<LocalAdapter.Holder> {

        /**
         * Views for one form row, used both for the main entry and for each sub-form row.
         */
        private static class ElementHolder {
            private final View mTitleContainer;
            private final ImageView mImageSuccess;
            private final View mImageIncomplete;
            private final TextView mTitle;
            private final TextView mOrigin;
            private final TextView mCreatedOn;
            private final View mBtnEdit;
            private final View mBtnDelete;

            private ElementHolder(View root) {
                mTitleContainer = root.findViewById(R.id.title_container);
                mImageSuccess = root.findViewById(R.id.success_image);
                mImageIncomplete = root.findViewById(R.id.error_image);
                mTitle = root.findViewById(android.R.id.text1);
                mOrigin = root.findViewById(R.id.text_origin);
                mCreatedOn = root.findViewById(R.id.created_on);
                mBtnEdit = root.findViewById(R.id.btn_edit);
                mBtnDelete = root.findViewById(R.id.btn_delete);

                GraphicHelper.setRippleEffect(mTitleContainer);
            }

            private void bind(FormElement data, Consumer<PnfTable> onClick, Consumer<PnfTable> onEdit, Consumer<PnfTable> onDelete, int colorSuccess, int colorInherit, Format time) {
                // The check icon shows unless the form is INCOMPLETE. Its tint marks a
                // READY_BUT_CHILD form with the theme color and a READY form with green.
                mImageSuccess.setVisibility(data.mReadyToSend != ReadyToSend.INCOMPLETE ? View.VISIBLE : View.GONE);
                if(data.mReadyToSend != ReadyToSend.INCOMPLETE) {
                    if(data.mReadyToSend == ReadyToSend.READY_BUT_CHILD) {
                        mImageSuccess.setImageTintList(ColorStateList.valueOf(colorInherit));
                    }
                    else {
                        mImageSuccess.setImageTintList(ColorStateList.valueOf(colorSuccess));
                    }
                }

                mImageIncomplete.setVisibility(data.mReadyToSend == ReadyToSend.INCOMPLETE ? View.VISIBLE : View.GONE);

                // Hidden first because holders are reused and an earlier binding may have shown
                // it.
                mOrigin.setVisibility(View.GONE);
                final PnfTable item = data.master();

                // The custom title is used only when it is non-blank and differs from Title after
                // trimming. Otherwise the stored title is shown and a translation is requested.
                if(item.ChangedTitle == null || item.ChangedTitle.isBlank() ||
                        item.Title.equals(item.ChangedTitle.trim())) {
                    final String title = item.Title;
                    mTitle.setText(title);
                    Localization.instance().translate(title).whenCompleteUI((translated, err) -> {
                        // A translation is shown only when it differs from the title, ignoring
                        // case. The original title then appears in mOrigin beneath it.
                        if(translated == null || translated.isBlank() || translated.equalsIgnoreCase(title)) {
                            return;
                        }

                        mOrigin.setVisibility(View.VISIBLE);
                        mOrigin.setText(title);
                        mTitle.setText(translated);
                    });
                } 
                else {
                    // New value was applied by user
                    mTitle.setText(item.ChangedTitle);
                }

                mCreatedOn.setText(time.format(item.InsertTime));

                // The listeners are replaced on every bind, so they always carry the item of the
                // current binding. Exceptions thrown by the callbacks are swallowed.
                mTitleContainer.setOnClickListener(v -> {
                    try {
                        onClick.consume(item);
                    }
                    catch (Throwable ignore) {}
                });
                mBtnEdit.setOnClickListener(v -> {
                    try {
                        onEdit.consume(item);
                    }
                    catch (Throwable ignore) {}
                });
                mBtnDelete.setOnClickListener(v -> {
                    try {
                        onDelete.consume(item);
                    }
                    catch (Throwable ignore) {}
                });
            }
        }

        /**
         * One list row: the master entry plus a container holding the sub-form rows.
         */
        private static class Holder extends RecyclerView.ViewHolder {
            private final LayoutInflater mInflater;
            private final ElementHolder mParent;
            private final LinearLayout mSubForms;

            public Holder(View itemView) {
                super(itemView);

                mInflater = LayoutInflater.from(itemView.getContext());
                mParent = new ElementHolder(itemView.findViewById(R.id.main_entry));
                mSubForms = itemView.findViewById(R.id.sub_forms);
            }

            private void appendChildView() {
                // Inflated without attaching and then added. The ElementHolder is kept in the tag,
                // so a later bind reuses it instead of looking up the views again.
                final View v = mInflater.inflate(R.layout.item_list_form_saved, mSubForms,false);
                v.setTag(new ElementHolder(v));
                mSubForms.addView(v);
            }

            private void bind(FormElement data, Consumer<PnfTable> onClick, Consumer<PnfTable> onEdit, Consumer<PnfTable> onDelete, int colorSuccess, int colorInherit, Format time) {
                mParent.bind(data, onClick, onEdit, onDelete, colorSuccess, colorInherit, time);
                if(!data.mChildren.isEmpty()) {
                    final int count = data.mChildren.size();
                    // Only adds the missing rows. With 3 children and 1 existing row, 2 rows are
                    // appended. Surplus rows from an earlier binding are hidden below, not
                    // removed.
                    for(int i = count - mSubForms.getChildCount(); i > 0; --i) {
                        appendChildView();
                    }
                    mSubForms.setVisibility(View.VISIBLE);
                    for(int i = 0; i < mSubForms.getChildCount(); ++i) {
                        final View child = mSubForms.getChildAt(i);
                        child.setVisibility(i < count ? View.VISIBLE : View.GONE);
                        if(i < count) {
                            ((ElementHolder)child.getTag()).bind(data.mChildren.get(data.mChildSortedRef.get(i)), onClick, onEdit, onDelete, colorSuccess, colorInherit, time);
                        }
                    }
                }
                else {
                    mSubForms.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Short date and time in the default locale. The constructor sets the default time zone on
         * it.
         */
        private final DateFormat LABEL_TIME = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

        private final Consumer<PnfTable> mOnClickItem;
        private final Consumer<PnfTable> mOnEditItem;
        private final Consumer<PnfTable> mOnDeleteItem;
        private final LayoutInflater mInflater;

        private final int mColorButChild;
        private final int mColorSuccess;

        private List<FormElement> mItems  = new ArrayList<>();
        private boolean mInvalidate = false;


        private LocalAdapter(Context context, @NonNull Consumer<PnfTable> onClick, @NonNull Consumer<PnfTable> onEdit, @NonNull Consumer<PnfTable> onDelete) {
            mInflater = LayoutInflater.from(context);
            mOnClickItem = onClick;
            mOnEditItem = onEdit;
            mOnDeleteItem = onDelete;
            LABEL_TIME.setTimeZone(TimeZone.getDefault());

            try(TypedArray slct = context.obtainStyledAttributes(new int[]{R.attr.dialogContentColor})) {
                // The theme's dialog content color, with gray as the fallback, is the tint for
                // READY_BUT_CHILD forms.
                mColorButChild = slct.getColor(0, Color.GRAY);
            }
            mColorSuccess = ResourcesCompat.getColor(context.getResources(), R.color.green_9, null);
        }

        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(mInflater.inflate(R.layout.list_item_form_saved, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            Logger.get().d(TAG, "Adapter - bind item at " + position);
            // An out-of-range position is only logged, and the holder keeps its previous content.
            if(position < 0 || position >= mItems.size()) {
                Logger.get().e(TAG, "Wrong position for view holder: " + position + ", range [0-" + mItems.size() + ")");
            }
            else {
                holder.bind(mItems.get(position), mOnClickItem, mOnEditItem, mOnDeleteItem, mColorSuccess, mColorButChild, LABEL_TIME);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        private void setInvalidateAll() {
            mInvalidate = true;
        }

        /**
         * Read-and-clear: the flag covers exactly one update pass. After a form returns, the next
         * update reads true and the pass after it reads false.
         */
        private boolean getInvalidateAll() {
            final boolean ret = mInvalidate;
            mInvalidate = false;
            return  ret;
        }

        private List<FormElement> current() {
            // Returns the live list. swap replaces the reference instead of changing the list, so
            // the old list captured by update stays intact while the diff runs.
            return mItems;
        }

        private void swap(List<FormElement> other) {
            mItems = other;
        }
    }
}
