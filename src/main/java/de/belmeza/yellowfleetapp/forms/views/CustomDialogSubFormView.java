/*
 * Shows a form field that stands for a nested sub-form: a count of filled sub-forms checked
 * against min/max bounds, plus an expandable list of saved sub-forms. setCountOfFillForms drives
 * the text, the colour and the backend value. If the list is open when the count changes, it
 * closes and refetches the list. A click runs toggleSubs, which fetches sub-forms in the
 * background, sorts them newest first and takes at least about 300 ms. fillSubForms then builds
 * the rows on the UI thread, with a top row for starting a new form. mSubForms being non-null
 * marks the list as open, and toggling, count updates and instance save/restore all share that
 * state.
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.forms.model.BackendData;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unchecked")
public class CustomDialogSubFormView extends CustomDialogBaseView {
    private final static String TAG = "YFForm-CustomDialogDateTimeView";
    /**
     * mId is appended to this prefix, so several sub-form fields can save their open state in the
     * same bundle without overwriting each other.
     */
    private final static String KEY_SAVE_SUBFORM_OPEN = CustomDialogSubFormView.class.getName() + ".sub.forms.open-";

    private final LayoutInflater mInflater;
    private final BiConsumer<CustomDialogTable, PnfTable> mOpenSavedForm;
    private final Consumer<PnfTable> mDeleteSavedForm;
    private final Consumer<PnfTable> mEditNameForm;
    private final Consumer<CustomDialogTable> mOpenNewForm;
    private final CustomDialogTable mForm;
    private TextView mValue;
    /**
     * Read from the theme attribute yfSolidColor, with yellow as the fallback. Only used to colour
     * the form title in the "open new sub-form" row.
     */
    private final int mColor;

    /**
     * mMax of 0 means there is no upper limit: setValueText shows the infinite text, and maxFilled
     * can only become true when mMax > 0.
     */
    private final int mMin;
    private final int mMax;

    private int mCurrent;
    private boolean mContrastUI = false;
    /**
     * Stops a second toggleSubs from starting while a fetch is still running.
     */
    private boolean mBusyFetchSubs = false;
    /**
     * Null means the list is closed; any list, even an empty one, means open. Row click listeners
     * read from it by position.
     */
    private List<Pair<CustomDialogTable, PnfTable>> mSubForms = null;

    public CustomDialogSubFormView(@NonNull Fragment fragment, @NonNull Vibrator vibrator, @NonNull Backend backend, int id, @NonNull CustomDialogTable form, int min_forms, int max_forms,
                                   @NonNull Consumer<CustomDialogTable> newForm, @NonNull BiConsumer<CustomDialogTable, PnfTable> savedForm,
                                   @NonNull Consumer<PnfTable> consumerDeleteForm, @NonNull Consumer<PnfTable> consumerEditNameForm) {
        super(fragment, vibrator, backend, id);

        mOpenNewForm = newForm;
        mOpenSavedForm = savedForm;
        mDeleteSavedForm = consumerDeleteForm;
        mEditNameForm = consumerEditNameForm;
        mForm = form;

        mMax = max_forms;
        mMin = min_forms;

        mInflater = LayoutInflater.from(getContext());

        // The TypedArray is recycled in finally, even if getColor throws.
        TypedArray ta = getContext().obtainStyledAttributes(new int[] { R.attr.yfSolidColor });
        try {
            mColor = ta.getColor(0, Color.YELLOW);
        } finally {
            ta.recycle();
        }

        // init must run first because setCountOfFillForms writes into mValue. Count 0 also sends
        // the initial value to the backend; mSubForms is still null, so no fetch starts.
        init(fragment.requireContext());
        setCountOfFillForms(0);
    }

    private void init(Context context) {
        Logger.get().d(TAG, "CustomDialogDateTimeView()");

        setIcon(R.drawable.ic_content_paste);

        mValue = new TextView(context);
        mValue.setTextColor(getDefaultColor());
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // The extended list starts visible but empty; rows are only added by fillSubForms.
        mExtendedList.setVisibility(View.VISIBLE);

        setControlView(mValue);
        setClickListener(this);
    }

    // ---------------------------------------------------------------------------------------------
    // Form update management

    @Override
    public void setBasicConfig(String title, boolean enable, AtomicInteger id, ChainableFuture<String> trans, String summary, @NonNull Runnable started, @NonNull Runnable completed) {
        final String formNL = getContext().getString(R.string.form);
        // Fallback summary built from the untranslated title; it is also passed as the initial
        // summary while translation runs.
        final String defSummaryNL = " [" + formNL + ": " + mForm.Title + "]";

        // started runs before the translation request, and completed runs once that future
        // finishes, whether it succeeds or fails.
        started.run();
        super.setBasicConfig(title, enable, id, Localization.instance().translate(mForm.Title)
                .thenApplyAsync(result -> {
                    // Example: title "Damage" translated to "Schaden" gives " [Form: Schaden
                    // (Damage)]". A blank result, or one equal to the title ignoring case, keeps
                    // the fallback.
                    return (result.isBlank() || result.equalsIgnoreCase(mForm.Title)) ? defSummaryNL
                            : " [" + formNL + ": " + result + " (" + mForm.Title + ")]";
                }).whenCompleteAsync((r, e) -> completed.run(), ChainableFuture.de()), defSummaryNL, started, completed);
    }

    // ---------------------------------------------------------------------------------------------
    // Handling of values

    private void setValueText() {
        // Four display cases. With no bounds (both 0) it shows a fill/filled message. Otherwise it
        // shows count and range, e.g. mMin 2, mMax 5, mCurrent 3 gives "3 forms … 2 - 5".
        if ((mMin == 0) && (mMax == 0) && (mCurrent == 0)) {
            mValue.setText(YellowFleetApp.getAppContext().getString(R.string.fill_form));
        } else if ((mMin == 0) && (mMax == 0) && (mCurrent > 0)) {
            mValue.setText(YellowFleetApp.getAppContext().getString(R.string.form_is_filled));
        } else if (mMax == 0) {
            mValue.setText(String.format(YellowFleetApp.PortalMassageLocale, "%d %s %s %d - %s", mCurrent, YellowFleetApp.getAppContext().getResources().getQuantityString(R.plurals.forms, mCurrent), YellowFleetApp.getAppContext().getString(R.string.form_filled_out), mMin, YellowFleetApp.getAppContext().getString(R.string.infinite)));
        } else {
            mValue.setText(String.format(YellowFleetApp.PortalMassageLocale, "%d %s %s %d - %d", mCurrent, YellowFleetApp.getAppContext().getResources().getQuantityString(R.plurals.forms, mCurrent), YellowFleetApp.getAppContext().getString(R.string.form_filled_out), mMin, mMax));
        }

        // The summary is only cleared once the minimum is reached; below it, any existing summary
        // stays.
        if (mCurrent >= mMin) setSummary(SummaryType.INFO, "");
    }

    public void setCountOfFillForms(int count) {
        mCurrent = count;
        setValueText();
        updateValueColor();

        // The backend stores a readable count (number, plural word, "filled" string) rather than a
        // raw number.
        mBackend.setValue(mCurrent + " " + YellowFleetApp.getAppContext().getResources().getQuantityString(R.plurals.forms, mCurrent) + " " + YellowFleetApp.getAppContext().getString(R.string.forms_filled), mId);

        // Refresh of an open list: resetting mSubForms and the busy flag makes toggleSubs treat
        // the list as closed, so it refetches and reopens with the new count's maxFilled.
        final boolean isOpen = mSubForms != null;
        if (isOpen) {
            mSubForms = null;
            mBusyFetchSubs = false;

            toggleSubs((mMax > 0) && (mCurrent >= mMax));
        }
    }

    /**
     * Ignored because the display and the backend value both come from setCountOfFillForms.
     */
    @Override
    public void setValue(String value) {
        // The shown value is derived from the count of filled forms
    }

    // ---------------------------------------------------------------------------------------------
    // View handling

    @Override
    public void onClick(View view) {
        Logger.get().d(TAG, "onClick()");
        // maxFilled is true only with an upper limit that has been reached. Example: mMax 3,
        // mCurrent 3 shows "max reached" in the new-form row and makes that row not clickable.
        toggleSubs((mMax > 0) && (mCurrent >= mMax));
    }

    @Override
    public void onContrastChanged(boolean show) {
        super.onContrastChanged(show);
        mContrastUI = show;
        updateValueColor();
    }

    private void updateValueColor() {
        // Contrast mode overrides everything. Otherwise the selected colour needs at least one
        // filled form and the minimum met, so mMin 0 with mCurrent 0 stays in the default colour.
        if (mContrastUI) mValue.setTextColor(getContrastColor());
        else mValue.setTextColor((mCurrent > 0) && (mCurrent >= mMin) ? getSelectedColor() : getDefaultColor());
    }


    @Override
    public void onFormSaveInstance(@NonNull Bundle bundle) {
        // Only the open/closed state is saved; the list contents are fetched again after restore.
        bundle.putBoolean(KEY_SAVE_SUBFORM_OPEN + mId, mSubForms != null);
    }

    @Override
    public void onFormRestoreInstance(@NonNull Bundle bundle) {
        if (bundle.getBoolean(KEY_SAVE_SUBFORM_OPEN + mId, false)) {
            mSubForms = new ArrayList<>();  // Marks the list as open so it is reopened on the next count update
        }
    }

    private void toggleSubs(boolean maxFilled) {
        final BackendData bData = mBackend.getBackendData().getValue();
        // Without backend data there is no pnfID to fetch with, so the click does nothing.
        if (bData == null) return;

        // Read-then-set: a call during a running fetch finds busy already true and returns, so
        // overlapping fetches are dropped.
        final boolean busy = mBusyFetchSubs;
        mBusyFetchSubs = true;
        if (busy) return;

        // Rows are cleared both when closing and before a fetch, so old rows never remain under
        // the progress indicator.
        removeAll();

        if (mSubForms != null) {
            // The close path finishes synchronously, so the busy flag is released here rather than
            // in a completion handler.
            mSubForms = null;
            mBusyFetchSubs = false;
        } else {
            showProgress();

            AtomicLong start = new AtomicLong(System.currentTimeMillis());
            ChainableFuture.produceAsync(()-> {
                // Sub-forms are looked up by the parent pnfID and this form's definition Id.
                final List<PnfTable> forms = FormUtils.fetchAnySubForms(bData.pnfID(), mForm.Id, false);
                final List<Pair<CustomDialogTable, PnfTable>> subForms = new ArrayList<>();

                if (!forms.isEmpty()) {
                    for (PnfTable form : forms) {
                        // A JSON round-trip gives each row its own copy of the form definition.
                        // Replacing Entries with the saved data therefore does not change mForm.
                        CustomDialogTable table = CustomDialogTable.getItem(mForm.toJsonObject().toString());
                        table.Entries = form.Data;
                        table.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
                        subForms.add(Pair.create(table, form));
                    }

                    if (subForms.size() > 1) {
                        // Newest InsertTime first. It compares the sign of the long difference
                        // instead of casting it to int, which could overflow.
                        subForms.sort((o1, o2) -> {
                            final long t = o2.second.InsertTime - o1.second.InsertTime;
                            if (t < 0) return -1;
                            if (t > 0) return 1;
                            return 0;
                        });
                    }
                }

                // Keeps the progress indicator shown for about 300 ms. Example: a fetch taking 100
                // ms sleeps 200 ms; one taking 260 ms leaves 40 ms, below the 50 ms threshold, so
                // it does not sleep.
                final long remaining = 300 - (System.currentTimeMillis() - start.get());
                if (remaining > 49L) {
                    Thread.sleep(remaining);
                }

                return subForms;

            }).whenCompleteUI((subForms, error) -> {
                // Runs on the UI thread. The busy flag is released even on error, and a null
                // result leaves mSubForms null so the list stays closed.
                hideProgress();
                mBusyFetchSubs = false;

                if (subForms != null) {
                    fillSubForms(subForms, maxFilled);
                }
            });
        }
    }

    private void removeAll() {
        if (mExtendedList.getChildCount() > 0) {
            mExtendedList.removeAllViews();
        }
    }

    private void fillSubForms(@NonNull List<Pair<CustomDialogTable, PnfTable>> subForms, boolean maxFilled) {
        // No saved sub-forms and room for more: it opens a new form directly instead of showing a
        // list. mSubForms stays null, so the field still counts as closed.
        if (subForms.isEmpty() && !maxFilled) {
            try { mOpenNewForm.consume(mForm); } catch (Throwable ignore) {}
            return;
        }

        // Set before the listeners are created. The listeners re-check bounds and null at click
        // time, so a list closed or replaced later is not indexed out of range.
        mSubForms = subForms;
        final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());

        int count = 0;

        for (Pair<CustomDialogTable, PnfTable> form : subForms) {
            final View view = mInflater.inflate(R.layout.sub_form_list_item, mExtendedList, false);
            final int position = count++;

            final TextView tTitle = view.findViewById(R.id.title);
            final TextView tOrigin = view.findViewById(R.id.text_origin);
            tOrigin.setVisibility(View.GONE);

            // A custom name is shown if it is set and differs from Title. Otherwise the title is
            // translated asynchronously, and on a real translation the original appears
            // underneath.
            if ((form.second.ChangedTitle != null) && !form.second.ChangedTitle.isEmpty() && !form.second.ChangedTitle.equals(form.second.Title)) {
                tTitle.setText(form.second.ChangedTitle);
            } else {
                final String rFormNL = form.second.Title;
                tTitle.setText(rFormNL);
                Localization.instance().translate(rFormNL).thenAcceptUI(rFormNT-> {
                    if (!rFormNT.isBlank() && !rFormNT.equalsIgnoreCase(rFormNL)) {
                        tOrigin.setVisibility(View.VISIBLE);
                        tOrigin.setText(rFormNL);
                        tTitle.setText(rFormNT);
                    }
                });
            }

            final TextView tDateTime = view.findViewById(R.id.datetime_value);
            // Only STATUS_DO_NOT_SEND rows get delete, rename and open actions. Every other status
            // shows its update time, has its action buttons hidden and only shows a toast when
            // clicked.
            if (form.second.Status == MSG_STATE.STATUS_DO_NOT_SEND) {
                tDateTime.setText(dateFormatter.format(form.second.InsertTime));
                boolean filled = true;

                // One empty mandatory entry marks the form unfilled.
                for (CustomDialogTable.CustomDialogEntry dialogEntry : form.second.Data) {
                    if (dialogEntry.Mandatory && dialogEntry.getValue().isEmpty()) {
                        filled = false;
                        break;
                    }
                }

                // Hides the icon that does not apply: filled hides error_image and leaves
                // success_image; unfilled does the opposite.
                view.findViewById(filled ? R.id.error_image : R.id.success_image).setVisibility(View.GONE);
                view.findViewById(R.id.sent_image).setVisibility(View.GONE);
                view.findViewById(R.id.new_image).setVisibility(View.GONE);

                final View btnDelete = view.findViewById(R.id.btn_delete);
                btnDelete.setOnClickListener(clickView -> {
                    if ((mSubForms != null) && (position >= 0) && (position < mSubForms.size())) {
                        try { mDeleteSavedForm.consume(mSubForms.get(position).second); } catch (Throwable ignore) {}
                    }
                });
                GraphicHelper.setRippleEffect(btnDelete);

                final View btnEdit = view.findViewById(R.id.btn_edit);
                btnEdit.setOnClickListener(clickView -> {
                    if ((mSubForms != null) && (position >= 0) && (position < mSubForms.size())) {
                        try { mEditNameForm.consume(mSubForms.get(position).second); } catch (Throwable ignore) {}
                    }
                });
                GraphicHelper.setRippleEffect(btnEdit);

                view.setOnClickListener(clickView -> {
                    if ((mSubForms != null) && (position >= 0) && (position < mSubForms.size())) {
                        try { mOpenSavedForm.consume(mSubForms.get(position).first, mSubForms.get(position).second); } catch (Throwable ignore) {}
                    }
                });
            } else {
                tDateTime.setText(dateFormatter.format(form.second.UpdateTime));
                view.findViewById(R.id.success_image).setVisibility(View.GONE);
                view.findViewById(R.id.error_image).setVisibility(View.GONE);
                view.findViewById(R.id.new_image).setVisibility(View.GONE);
                view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
                view.findViewById(R.id.btn_edit).setVisibility(View.GONE);

                view.setOnClickListener(v-> AppUtils.toast(R.string.form_sub_already_sent, true));
            }

            mExtendedList.addView(view);
        }

        // The header row is inserted at index 0 below, above the newest-first rows.
        final View viewNew = mInflater.inflate(R.layout.sub_form_list_item, mExtendedList, false);
        viewNew.findViewById(R.id.text_origin).setVisibility(View.GONE);

        ((TextView) viewNew.findViewById(R.id.title)).setText(maxFilled ? getContext().getString(R.string.forms_max_is_reached) :
                TextManipulation.formatText(getContext(), R.string.form_open_new_sub_form, t-> mForm.Title,
                (pos, length)-> {
                    // Only this position/length pair gets the theme colour span; returning null
                    // leaves every other part uncoloured.
                    if ((pos == 0) && (length == 0)) {
                        return new ForegroundColorSpan(mColor);
                    }
                    return null;
                }));

        viewNew.findViewById(R.id.datetime_value).setVisibility(View.GONE);
        viewNew.findViewById(R.id.success_image).setVisibility(View.GONE);
        viewNew.findViewById(R.id.error_image).setVisibility(View.GONE);
        viewNew.findViewById(R.id.sent_image).setVisibility(View.GONE);
        viewNew.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        viewNew.findViewById(R.id.btn_edit).setVisibility(View.GONE);

        // Once the maximum is reached the header has no click listener and its new-form icon is
        // hidden.
        if (!maxFilled) {
            viewNew.setOnClickListener(v -> {
                try { mOpenNewForm.consume(mForm); } catch (Throwable ignore) {}
            });
        } else {
            viewNew.findViewById(R.id.new_image).setVisibility(View.GONE);
        }

        mExtendedList.addView(viewNew, 0);
        // Runs after every row is added, so the animation covers the whole list.
        mExtendedList.startLayoutAnimation();
    }
}
