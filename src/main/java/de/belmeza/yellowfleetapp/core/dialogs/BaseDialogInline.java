/*
 * Builds one-off BaseDialog setups in which lifecycle and result callbacks are routed to the
 * current owning Fragment or Activity, not to a captured reference. The advance overloads install
 * a BaseDialog.Callback on a builder; that callback ignores every request code but its own and
 * catches and logs anything the handlers throw. Each ready-made dialog (ask, progress, twin
 * selector, multi selector) fills in its views in an adjust handler at Step.CREATE_DIALOG and
 * reports through a result handler. The AdjustData, Result and CurrentDialog holders carry the
 * dialog, its state bundle and the outcome between these steps.
 */
package de.belmeza.yellowfleetapp.core.dialogs;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog.Builder;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings({"UnusedReturnValue","unused"})
public class BaseDialogInline
{
    // Uses the default Fragment lookup with no adjust handler.
    public static <D extends Builder, T extends Fragment> D advance(T owner, int requestCode, D builder, BiConsumer<T, Result> callback)
    {
        return advance(owner, requestCode, builder, null, callback);
    }

    // The supplied determiner takes the activity that owns the dialog and returns the first
    // fragment in it that is an instance of the owner's class. If there is none, it looks the
    // fragment up by the class name used as a tag. If that also finds nothing, or the dialog has
    // no owner activity, requireNonNull throws, and the callback catches and logs the error.
    public static <D extends Builder, T extends Fragment> D advance(T owner, int requestCode, D builder, BiConsumer<T, AdjustData> adjust, BiConsumer<T, Result> callback)
    {
        Class<?> clazz = owner.getClass();
        String cname   = clazz.getName();

        return advance(owner, requestCode, builder, dialog -> {
                FragmentManager fragmentManager = ((AppCompatActivity) Objects.requireNonNull(dialog.getOwnerActivity())).getSupportFragmentManager();
                Fragment fragment = null;
                for(Fragment f : fragmentManager.getFragments())
                {
                    if (clazz.isInstance(f))
                    {
                        fragment = f;
                        break;
                    }
                }

                return (T) Objects.requireNonNull(fragment == null ? fragmentManager.findFragmentByTag(cname) : fragment);
            },
            adjust,
            callback);
    }


    // A null determiner falls back to the class-based lookup above, which always passes a non-null
    // determiner back in, so the recursion ends after one step.
    public static <D extends Builder, T extends Fragment> D advance(T owner, int requestCode, D builder, Supplier<Dialog, T> determiner, BiConsumer<T, AdjustData> adjust, BiConsumer<T, Result> callback)
    {
        if (determiner == null)
            return advance(owner, requestCode, builder, adjust, callback);

        Class<?> clazz = owner.getClass();
        builder.setCallback(new BaseDialog.Callback() {
            // With no dialog, the originally captured owner is used. Otherwise the determiner must
            // return a non-null fragment, or a NullPointerException is thrown and then caught by
            // the calling handler.
            private T determineOwner(Dialog dialog) throws Throwable
            {
                return dialog == null ? owner : Objects.requireNonNull(determiner.supply(dialog));
            }

            @Override
            public void onDialogResult(int identifier, int action, int source, int result, @NonNull String response, Object extendedParam)
            {
                Dialog dialog = (Dialog) extendedParam;
                // Results for other request codes are dropped without being handled, so several
                // dialogs can share one owner without crossing.
                if (identifier != requestCode) return;

                try
                {
                    callback.consume(determineOwner(dialog), new Result(action, source, result, response, dialog));
                }
                catch(Throwable e)
                {
                    Logger.get().e("BaseDialog", "onDialogResult on " + clazz.getName(), e);
                }
            }

            @Override
            public void onDialogCreated(int identifier, Dialog dialog, Bundle savedInstanceState)
            {
                if (adjust != null)
                {
                    try
                    {
                        adjust.consume(determineOwner(dialog), new AdjustData(Step.CREATE_DIALOG, dialog, savedInstanceState));
                    }
                    catch(Throwable e)
                    {
                        Logger.get().e("BaseDialog", "onDialogCreated on " + clazz.getName(), e);
                    }
                }
            }

            @Override
            public void onDialogSaveInstanceState(int identifier, Dialog dialog, Bundle outState)
            {
                if (adjust != null)
                {
                    try
                    {
                        adjust.consume(determineOwner(dialog), new AdjustData(Step.SAVE_INSTANCE, dialog, outState));
                    }
                    catch(Throwable e)
                    {
                        Logger.get().e("BaseDialog", "onDialogSaveInstanceState on " + clazz.getName(), e);
                    }
                }
            }

            // Hands back the dialog itself, which matches the cast of extendedParam to Dialog in
            // onDialogResult.
            @Override
            public Object onDialogResultObject(int identifier, Dialog dialog, int action)
            {
                return dialog;
            }
        });

        return builder;
    }


    // The Activity variant resolves the owner from the dialog's owner activity, not through a
    // fragment search. A null owner activity throws, and the handler catches and logs it.
    public static <D extends Builder, T extends Activity> D advance(T owner, int requestCode, D builder, BiConsumer<T, AdjustData> adjust, BiConsumer<T, Result> callback)
    {
        Class<?> clazz = owner.getClass();
        builder.setCallback(new BaseDialog.Callback() {

            private T determineOwner(Dialog dialog)
            {
                return dialog == null ? owner : (T) Objects.requireNonNull(dialog.getOwnerActivity());
            }

            @Override
            public void onDialogResult(int identifier, int action, int source, int result, @NonNull String response, Object extendedParam)
            {
                Dialog dialog = (Dialog) extendedParam;
                if (identifier != requestCode) return;

                try
                {
                    callback.consume(determineOwner(dialog), new Result(action, source, result, response, dialog));
                }
                catch(Throwable e)
                {
                    Logger.get().e("BaseDialog", "onDialogResult on " + clazz.getName(), e);
                }
            }

            @Override
            public void onDialogCreated(int identifier, Dialog dialog, Bundle savedInstanceState)
            {
                if (adjust != null)
                {
                    try
                    {
                        adjust.consume(determineOwner(dialog), new AdjustData(Step.CREATE_DIALOG, dialog, savedInstanceState));
                    }
                    catch(Throwable e)
                    {
                        Logger.get().e("BaseDialog", "onDialogCreated on " + clazz.getName(), e);
                    }
                }
            }

            @Override
            public void onDialogSaveInstanceState(int identifier, Dialog dialog, Bundle outState)
            {
                if (adjust != null)
                {
                    try
                    {
                        adjust.consume(determineOwner(dialog), new AdjustData(Step.SAVE_INSTANCE, dialog, outState));
                    }
                    catch(Throwable e)
                    {
                        Logger.get().e("BaseDialog", "onDialogSaveInstanceState on " + clazz.getName(), e);
                    }
                }
            }

            @Override
            public Object onDialogResultObject(int identifier, Dialog dialog, int action)
            {
                return dialog;
            }
        });

        return builder;
    }


    // The Fragment is asked a yes/no question with a "don't show again" checkbox. The flag lives
    // in the caller's AtomicBoolean: it is read to preset the checkbox and written on every
    // toggle. Both the negative button and the neutral cancel button lead to positive receiving
    // false; only ACTION_POSITIVE yields true.
    public static <T extends Fragment> void ask(T owner, int titleResId, int messageResId, int btnPositiveResId, int btnNegativeResId, AtomicBoolean dontShowAgain, BiConsumer<T, Boolean> positive)
    {
        advance(owner,
                1,
                new Builder(owner, R.layout.dlg_view_dont_show_again)
                    .setTitle(titleResId)
                    .setAutoClose(false)
                    .setCancelable(false)
                    .setBlockNfc(true)
                    .setPositiveButton(btnPositiveResId)
                    .setNegativeButton(btnNegativeResId)
                    .setNeutralButton(android.R.string.cancel),
                (o,d) -> {
                    // Views exist only once the dialog has been created; save-instance calls are
                    // ignored here.
                    if (d.step() != Step.CREATE_DIALOG) return;

                    CompoundButton cb = d.dialog().findViewById(R.id.no_show_check);
                    cb.setOnCheckedChangeListener((button, checked) -> dontShowAgain.set(checked));
                    cb.setChecked(dontShowAgain.get());
                    ((TextView)d.dialog().findViewById(android.R.id.text1)).setText(messageResId);
                },
                (o,d) -> positive.consume(o, d.action() == BaseDialog.ACTION_POSITIVE))
                .showForResult(1);
    }


    // Shows a non-cancelable progress dialog and returns a future. The future completes when the
    // dialog has been created and CurrentDialog holds its message view and Dialog, so callers can
    // wait on it before calling dismiss or setProgressTitle. The result handler does nothing; the
    // dialog is expected to be closed through CurrentDialog.
    public static <T extends Fragment> ChainableFuture<Void> openProgressDialog(T owner, CurrentDialog dialog, int messageId)
    {
        ChainableFuture<Void> completion = ChainableFuture.incompleteFuture();

        BaseDialogInline.advance(owner,
                1,
                new Builder(owner, R.layout.view_progressbar2)
                    .setCancelable(false)
                    .setCancelableByNav(false)
                    .setBlockNfc(true),
                (o,d) -> {
                    if (d.step() != Step.CREATE_DIALOG) return;

                    dialog.mMessage = d.dialog().findViewById(R.id.progressMessage);
                    dialog.mMessage.setText(messageId);
                    dialog.mCurrentDlg.set(d.dialog());
                    // The future is completed before the cancel view is wired up, so code that
                    // follows the completion may run before the cancel button is configured.
                    completion.complete(null);

                    final View cancelView = d.dialog().findViewById(R.id.cancel_action);

                    // The cancel button appears only when a cancellation action was given. After
                    // the first click, getAndSet(null) leaves a null action, so later clicks
                    // return early and the action runs at most once.
                    if (dialog.mCancellation.get() != null)
                    {
                        cancelView.setVisibility(View.VISIBLE);
                        cancelView.setOnClickListener(v -> {
                            Executable cancellation = dialog.mCancellation.getAndSet(null);
                            if (cancellation == null) return;
                            cancelView.setVisibility(View.GONE);
                            try
                            {
                                cancellation.run();
                            }
                            catch(Throwable ignore) { }
                        });
                    }
                    else
                    {
                        cancelView.setVisibility(View.GONE);
                        cancelView.setOnClickListener(null);
                    }
                },
                (o,d) -> { /* do nothing */ })
            .showForResult(1);

        return completion;
    }


    // All four producers are evaluated before anything is shown. If any of them throws, onResult
    // receives ACTION_CANCEL with a new, unshown Dialog, and no dialog appears.
    public static <T extends Activity> void showTwinSelector(T owner, Producer<String> titleProducer, Producer<CharSequence> textProducer, Producer<TwinSelector> firstProducer, Producer<TwinSelector> secondProducer, BiConsumer<T, Result> onResult)
    {
        String       title;
        CharSequence text;
        TwinSelector selector1;
        TwinSelector selector2;

        try
        {
            title     = titleProducer.make();
            text      = textProducer.make();
            selector1 = firstProducer.make();
            selector2 = secondProducer.make();
        }
        catch(Throwable e)
        {
            try
            {
                onResult.consume(owner, new Result(BaseDialog.ACTION_CANCEL, 0, 0, "", new Dialog(owner)));
            }
            catch(Throwable ignore) {} // Ignore

            return;
        }

        // Without the Google Play build, the text is set to 12sp and both selector frames to 50dp
        // tall.
        final boolean isNoGooglePlay = !YellowFleetApp.isGooglePlayVersion();
        // Shared by both selector clicks and the dialog's own result, so onResult is called at
        // most once even when a selector click dismisses the dialog and a result also arrives.
        final AtomicBoolean consumed = new AtomicBoolean(false);

        advance(owner,
                1,
                new Builder((AppCompatActivity) owner, R.layout.dialog_twin_selector)
                    .setTitle(title)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel),
                (o,d) -> {
                    if (d.step() != Step.CREATE_DIALOG) return;

                    TextView dlgTextText = d.dialog().findViewById(android.R.id.text1);
                    if (isNoGooglePlay) dlgTextText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    dlgTextText.setText(text);

                    d.dialog().findViewById(R.id.img_selector1).setVisibility(selector1.withIcon() ? View.VISIBLE : View.GONE);
                    ((TextView) d.dialog().findViewById(R.id.selector1)).setText(selector1.text());

                    View frame1 = d.dialog().findViewById(R.id.btn_selector1);
                    if (isNoGooglePlay) frame1.getLayoutParams().height = GraphicHelper.dpToPx(frame1.getContext(), 50);
                    frame1.setOnClickListener(v -> {
                        d.dialog().dismiss();
                        if (consumed.compareAndSet(false, true))
                        {
                            // ACTION_INPUT with source 0 marks the first selector, and the second
                            // selector reports source 1.
                            try { onResult.consume(o, new Result(BaseDialog.ACTION_INPUT, 0, 0, "", d.dialog())); } catch(Throwable ignore) { }
                        }
                    });

                    d.dialog().findViewById(R.id.img_selector2).setVisibility(selector2.withIcon() ? View.VISIBLE : View.GONE);
                    ((TextView) d.dialog().findViewById(R.id.selector2)).setText(selector2.text());

                    View frame2 = d.dialog().findViewById(R.id.btn_selector2);
                    if (isNoGooglePlay) frame2.getLayoutParams().height = GraphicHelper.dpToPx(frame2.getContext(), 50);
                    frame2.setOnClickListener(v -> {
                        d.dialog().dismiss();
                        if (consumed.compareAndSet(false, true))
                        {
                            try { onResult.consume(o, new Result(BaseDialog.ACTION_INPUT, 0, 1, "", d.dialog())); } catch(Throwable ignore) { }
                        }
                    });
                },
                (o,d) -> {
                    // This fires for the negative button or other dialog results only if no
                    // selector click was reported first.
                    if (consumed.compareAndSet(false, true))
                        onResult.consume(o, d);
                })
            .showForResult(1);
    }


    // Shows a single-choice list whose entries come from methodSupplier, called with index 0, 1, 2
    // and so on until it returns null. Each entry view keeps its index as its tag. onResult
    // receives that index only on the positive button with an entry selected.
    public static <F extends Fragment> void showMultiSelector(F owner, int title, int textInfoResId, Supplier<Integer,String> methodSupplier, int selectedIdx, BiConsumer<F, Integer> onResult)
    {
        final int paddingInPixel = GraphicHelper.dpToPx(owner.requireContext(), 8);

        // outcome holds the entry view that is currently highlighted. selected holds the chosen
        // index across recreation, starting at selectedIdx.
        final AtomicReference<View>      outcome = new AtomicReference<>(null);
        final AtomicInteger              selected = new AtomicInteger(selectedIdx);

        advance(owner,
                1,
                new Builder(owner, R.layout.single_choice_general)
                    .setTitle(title)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel),
                (o,d) -> {
                    if (d.step() == Step.CREATE_DIALOG)
                    {
                        ((TextView)d.dialog().findViewById(R.id.area_info)).setText(textInfoResId);

                        final LayoutInflater inflater = LayoutInflater.from(d.dialog().getContext());
                        final LinearLayout   dlgArea  = d.dialog().findViewById(R.id.area_actioned);

                        String entryTitle;
                        // For example, a supplier that returns "A", "B" and then null creates two
                        // entries with tags 0 and 1; a supplier that returns null at once leaves
                        // the list empty.
                        for(int index=0; (entryTitle = methodSupplier.supply(index)) != null; index++)
                        {
                            View added = inflater.inflate(R.layout.single_choice_entry, dlgArea, false);
                            TextView ttv = added.findViewById(R.id.text_translated);
                            ttv.setText(entryTitle);
                            ttv.setGravity(Gravity.CENTER_HORIZONTAL);
                            TextView otv = added.findViewById(R.id.text_origin);
                            otv.setVisibility(View.GONE);

                            /* Set a click listener to the view to handle the click */
                            added.setOnClickListener(v -> {
                                // Swapping in the clicked view first means a repeat click on the
                                // same entry changes nothing. A new click clears the highlight on
                                // the previous entry and sets it on the clicked one.
                                View old = outcome.getAndSet(v);
                                if (old == v) return;

                                if (old != null)
                                    old.setSelected(false);
                                v.setSelected(true);
                            });

                            added.setTag(index);

                            dlgArea.addView(added,                       new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                            // An empty view 8dp tall is added after every entry as spacing.
                            dlgArea.addView(new View(d.dialog().getContext()), new LinearLayout.LayoutParams(MATCH_PARENT, paddingInPixel));

                            // Preselects the entry whose index matches the stored selection; an
                            // index outside the range leaves nothing selected.
                            if (selected.get() == index)
                                outcome.set(added);
                        }

                        if (outcome.get() != null)
                            outcome.get().setSelected(true);
                        return;
                    }

                    // The index of the highlighted entry is copied into selected, so a recreated
                    // dialog highlights the same entry again. If nothing is highlighted, the
                    // previous value is kept.
                    if (d.step() == Step.SAVE_INSTANCE)
                    {
                        /* If something is selected, then store it here */
                        if (outcome.get() == null) return;

                        selected.set((int)outcome.get().getTag());
                    }
                },
                (o,d) -> {
                    // outcome is cleared on every result, whatever the action, so a stale view is
                    // never reused.
                    View verify = outcome.getAndSet(null);
                    if (d.action() != BaseDialog.ACTION_POSITIVE || verify == null) return;
                    onResult.consume(o, (int)verify.getTag());
                })
            .showForResult(owner, 1);
    }


    // Tells an adjust handler whether it is being called after the dialog was created or while its
    // state is being saved.
    public enum Step
    {CREATE_DIALOG, SAVE_INSTANCE}


    // Passed to adjust handlers. The bundle is the saved state at CREATE_DIALOG and the outgoing
    // state at SAVE_INSTANCE, and it may be null at creation.
    public static class AdjustData
    {
        /**
         * Step information
         */
        private final Step mStep;
        /**
         * Own dialog
         */
        private final Dialog mOwnDialog;
        /**
         * The state bundle
         */
        private final Bundle mState;

        private AdjustData(Step step, Dialog dlg, Bundle bundle)
        {
            mStep = step;
            mOwnDialog = dlg;
            mState     = bundle;
        }

        /** Returns the step */
        public Step step() { return mStep; }

        /** Returns the dialog */
        public Dialog dialog() { return mOwnDialog; }

        /** Returns the bundle */
        public Bundle state() { return mState; }

    } // class AdjustData

    // An immutable outcome passed to result handlers, carrying the action, source, result code,
    // text content and the dialog that produced it.
    public static class Result
    {
        /**
         * Action identifier
         */
        private final int mAction;
        /**
         * Identifier of the source
         */
        private final int mSource;
        /**
         * Result for identification
         */
        private final int mResult;
        /**
         * Content that returned
         */
        private final String mContent;
        /**
         * The dialog that returned the result
         */
        private final Dialog mOwnDialog;

        private Result(int action, int source, int result, String content, Dialog dlg)
        {
            mAction  = action;
            mSource  = source;
            mResult  = result;
            mContent = content;
            mOwnDialog = dlg;
        }

        /**
         * Copies every field from base except the content, which is replaced.
         */
        public Result(Result base, String newContent)
        {
            this.mAction = base.mAction;
            this.mSource = base.mSource;
            this.mResult = base.mResult;
            this.mContent = newContent;
            this.mOwnDialog = base.mOwnDialog;
        }

        /**
         * A Result input keeps its source, result, content and dialog but takes the new action. A
         * Dialog input yields source 0, result 0 and empty content. Any other input, including
         * null, throws IllegalArgumentException.
         */
        public static <T> Result forAction(int action, T obj)
        {
            if (obj instanceof Result)
                return new Result(action, ((Result)obj).source(), ((Result)obj).result(), ((Result)obj).content(), ((Result)obj).dialog());

            if (!(obj instanceof Dialog))
                throw new IllegalArgumentException("Expected either a Result or a Dialog");

            return new Result(action, 0, 0, "", (Dialog)obj);
        }

        /** Returns the action identifier */
        public int action()  { return mAction; }

        /** Returns the identifier of the source */
        public int source()  { return mSource; }

        /** Returns the result */
        public int result()  { return mResult; }

        /** Returns the content */
        public String content() { return mContent; }

        /** Returns the dialog */
        public Dialog dialog() { return mOwnDialog; }

    } // class Result

    // Tracks one progress dialog opened by openProgressDialog. mCurrentDlg is non-null from
    // creation until the first dismiss, and mCancellation holds an optional action that can be
    // taken only once.
    public static class CurrentDialog
    {
        private final AtomicReference<Dialog> mCurrentDlg;
        private final AtomicReference<Executable> mCancellation;
        private       TextView mMessage;

        public CurrentDialog()
        {
            mCurrentDlg   = new AtomicReference<>(null);
            mMessage      = null;
            mCancellation = new AtomicReference<>(null);
        }

        public CurrentDialog(Executable cancellation)
        {
            mCurrentDlg   = new AtomicReference<>(null);
            mMessage      = null;
            mCancellation = new AtomicReference<>(cancellation);
        }

        public boolean isInProgress()
        {
            return mCurrentDlg.get() != null;
        }

        /**
         * Clearing the reference first means only one caller can dismiss the dialog. It throws
         * when no dialog is held, and also when the dialog has no owner activity, even though the
         * dialog was already dismissed by then.
         */
        public AppCompatActivity dismiss()
        {
            Dialog toClose = mCurrentDlg.getAndSet(null);
            if (toClose != null)
            {
                AppCompatActivity owner = (AppCompatActivity) toClose.getOwnerActivity();

                toClose.dismiss();

                if (owner != null)
                    return owner;
            }

            throw new IllegalStateException("Progress dialog is empty");
        }

        /**
         * A BaseDialog fragment whose Dialog is the held one is dismissed through the fragment, so
         * the fragment manager drops it too. Only when no such fragment is found is the Dialog
         * dismissed directly. It throws under the same conditions as dismiss().
         */
        public AppCompatActivity dismissOnFragment()
        {
            Dialog toClose = mCurrentDlg.getAndSet(null);
            if (toClose != null)
            {
                AppCompatActivity owner = (AppCompatActivity) toClose.getOwnerActivity();

                /* First iterate all fragments, maybe one of the active fragments listen to the dialog and they must dismiss the dialog */
                if (owner != null)
                {
                    for(Fragment fragment : owner.getSupportFragmentManager().getFragments())
                    {
                        if (fragment instanceof BaseDialog)
                        {
                            if (((BaseDialog) fragment).getDialog() == toClose)
                            {
                                ((BaseDialog) fragment).dismiss();
                                return owner;
                            }
                        }
                    }
                }

                toClose.dismiss();

                if (owner != null)
                    return owner;
            }

            throw new IllegalStateException("Progress dialog is empty or does not have an owner.");
        }

        public void setProgressTitle(String msg)
        {
            // The text is updated on the UI thread, and only while the message view is attached,
            // so calls made after the dialog closes or before it is created change nothing.
            ChainableFuture.runAsyncUI(() -> {
                if (mMessage != null && mMessage.isAttachedToWindow())
                    mMessage.setText(msg);
            });
        }

    } // class CurrentDialog

    /**
     * Selector entry used by {@link #showTwinSelector}
     */
    public record TwinSelector(CharSequence text, boolean withIcon) {}

} // class BaseDialogInline
