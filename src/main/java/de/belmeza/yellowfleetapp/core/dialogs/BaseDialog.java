/*
 * Wraps an AppCompat AlertDialog in a DialogFragment whose whole setup lives in a parcelable
 * Config, which the nested Builder fills and hands to the fragment by reference in showForResult.
 * onCreateDialog builds the dialog from that Config, first restoring the Config and the result
 * fields from saved state after recreation. Button, list, back-key, cancel and timer events record
 * an action code plus source, result and content in shared fields. onDismiss reports those fields
 * to a Callback taken from the Config, the target fragment or the activity. While resumed, the
 * dialog can take over the activity's NFC listener, and it can close itself after a delay that is
 * suspended between onPause and onResume.
 */
package de.belmeza.yellowfleetapp.core.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Cupboard;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.lib.common.virtual.NumberCommon;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.core.nfc.NfcResultParser;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements the dialog listener interfaces itself so one instance receives show, key, button,
 * cancel and dismiss events; it also acts as an NFC listener that swallows data while installed.
 */
public class BaseDialog extends DialogFragment implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, DialogInterface.OnKeyListener, DialogInterface.OnClickListener, DialogInterface.OnShowListener, BaseActivity.NfcBaseListener {

    private static final String TAG = "BaseDialog";

    /**
     * Action codes stored in mAction and passed to Callback.onDialogResult; onDismiss reports only
     * values above ACTION_NONE, so a dialog dismissed without an action set sends no callback.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_BACK = 1;
    public static final int ACTION_AUTO_CLOSE = 2;
    public static final int ACTION_CANCEL = 3;
    public static final int ACTION_NEUTRAL = 4;
    public static final int ACTION_NEGATIVE = 5;
    public static final int ACTION_POSITIVE = 6;
    public static final int ACTION_INPUT = 7;

    /**
     * Source codes for mSource telling how an input value was produced; within this class only
     * INPUT_SOURCE_SELECT is assigned, by list picks and by the read-only multi-choice positive
     * button.
     */
    public static final int INPUT_SOURCE_CANCEL = -1;
    public static final int INPUT_SOURCE_UNKNOWN = 0;
    public static final int INPUT_SOURCE_SELECT = 1;
    public static final int INPUT_SOURCE_NFC    = 2;
    public static final int INPUT_SOURCE_EDIT   = 3;
    public static final int INPUT_SOURCE_BUTTON = 4;
    public static final int INPUT_SOURCE_BARCODE= 5;

    public static final boolean DEFAULT_CANCELABLE = true;
    public static final boolean DEFAULT_CANCELABLE_BY_NAV = true;

    /**
     * Bundle keys for the result fields; onSaveInstanceState writes them and onCreateDialog reads
     * them back.
     */
    private static final String TAG_REQUEST_CODE = "requestCode";
    private static final String TAG_RESULT = "result";
    private static final String TAG_SOURCE = "source";
    private static final String TAG_CONTENT = "content";

    /**
     * Auto-close delays in milliseconds; 120000 is two minutes, and 0, the default, disables the
     * timer because restartAutoClose only schedules for positive values.
     */
    public static final long AUTO_CLOSE_TIME = 120000;
    public static final long DEFAULT_AUTO_CLOSE = 0;

    /**
     * Result state shared by all event handlers and read by onDismiss; mAction decides whether a
     * result is sent, and the others are passed through unchanged.
     */
    protected int mAction;
    protected int mRequestCode;
    protected int mResult;
    protected int mSource;
    protected String mContent;

    /**
     * Set directly by Builder.showForResult rather than through fragment arguments, so after
     * recreation it exists only because onCreateDialog restores it from saved state.
     */
    protected Config mConfig;

    /**
     * Holds the pending auto-close handle; getAndSet(null) in stopAutoClose lets exactly one
     * caller take and cancel a given handle.
     */
    private final AtomicReference<YFTimer.Cancelable> mTimer = new AtomicReference<>(null);
    /**
     * Kept from onCreate so onStart can pass it to Callback.onDialogCreated; it is null on a first
     * creation.
     */
    private Bundle mPreviouslyState = null;

    /**
     * The activity's NFC listener that was active before nfcLock installed this dialog, put back
     * by nfcRelease.
     */
    protected BaseActivity.NfcBaseListener mSavedNfcListener;
    public static final int DEFAULT_RESOURCE = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.get().d(TAG,"onCreate()");
        mPreviouslyState = savedInstanceState;
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (Logger.get().isEnabled()) {
            Logger.get().d(TAG,"onCreateDialog()");
        }
        // After recreation mConfig is null because it was never in the fragment arguments, so it
        // and the result fields must be read back before anything below touches mConfig. View is
        // cleared so that the layout is inflated afresh from Layout further down.
        if (savedInstanceState != null) {
            mConfig = CoreUIUtils.getParcelableFrom(Config.TAG_CONFIG, savedInstanceState, Config.class);
            mRequestCode = savedInstanceState.getInt(TAG_REQUEST_CODE);
            mSource = savedInstanceState.getInt(TAG_SOURCE);
            mResult = savedInstanceState.getInt(TAG_RESULT);
            mContent = savedInstanceState.getString(TAG_CONTENT);
            mConfig.View = null;
        }

        AlertDialog.Builder builder;
        // -1 is the Config default meaning no explicit theme; any other value is passed as the
        // theme resource.
        if (mConfig.mDialogTheme == -1) {
            builder = new AlertDialog.Builder(requireContext());
        } else {
            builder = new AlertDialog.Builder(requireContext(), mConfig.mDialogTheme);
        }

        if (mConfig.Title != null)            builder.setTitle(mConfig.Title);
        // A Drawable icon wins over IconId, and an IconId of 0 means no icon.
        if (mConfig.Icon != null)             builder.setIcon(mConfig.Icon);
        else if (mConfig.IconId != 0)         builder.setIcon(mConfig.IconId);
        if (mConfig.Message != null)          builder.setMessage(mConfig.Message);

        // ListEntries starts as an empty array, so a dialog without a list skips this block.
        if (mConfig.ListEntries.length > 0) {
            switch (mConfig.ListType) {
                // Plain list: a tap stores the row index as mResult and its text as mContent, then
                // closes at once; read-only lists get a null listener.
                case Config.LIST_TYPE_NONE -> builder.setItems(mConfig.ListEntries, mConfig.ListReadonly ? null : (dialog, which) -> {
                    // The timer is stopped first so it cannot fire after this choice and replace
                    // mAction with ACTION_AUTO_CLOSE.
                    stopAutoClose();
                    mAction = ACTION_INPUT;
                    mSource = INPUT_SOURCE_SELECT;
                    mResult = which;

                    // An out-of-range index is only logged; mContent then keeps its previous value
                    // while mResult still holds the index.
                    try {
                        mContent = mConfig.ListEntries[which];
                    } catch (Exception ex) {
                        Logger.get().e(TAG, "onClick()", ex);
                    }

                    dismiss();
                });

                // Same handling as the plain list, but ListCheckedEntry is shown preselected and
                // -1 leaves every row unchecked.
                case Config.LIST_TYPE_SINGLE -> builder.setSingleChoiceItems(mConfig.ListEntries, mConfig.ListCheckedEntry, mConfig.ListReadonly ? null : (dialog, which) -> {
                    stopAutoClose();
                    mAction = ACTION_INPUT;
                    mSource = INPUT_SOURCE_SELECT;
                    mResult = which;

                    try {
                        mContent = mConfig.ListEntries[which];
                    } catch (Exception ex) {
                        Logger.get().e(TAG, "onClick()", ex);
                    }

                    dismiss();
                });

                // Multi-choice toggles do not close the dialog; each one restarts the auto-close
                // timer and writes the new state into ListChecked. That is the same array given to
                // the builder, so it is saved with the Config and read by onClick for the positive
                // button.
                case Config.LIST_TYPE_MULTI -> builder.setMultiChoiceItems(mConfig.ListEntries, mConfig.ListChecked, mConfig.ListReadonly ? null : (dialog, which, isChecked) -> {
                    restartAutoClose();
                    try {
                        mConfig.ListChecked[which] = isChecked;
                    } catch (Exception ex) {
                        Logger.get().e(TAG, "onClick()", ex);
                    }
                });
            }
        }

        // A View set through Builder.setView takes priority; otherwise the Layout resource is
        // inflated, and an inflation failure is logged and leaves the dialog without a custom
        // view.
        if ((mConfig.View == null) && (mConfig.Layout != DEFAULT_RESOURCE)) {
            try {
                mConfig.View = requireActivity().getLayoutInflater().inflate(mConfig.Layout, null);
            } catch (Throwable th) {
                Logger.get().e(TAG,"Inflate failed",th);
            }
        }
        if (mConfig.View != null) builder.setView(mConfig.View);

        AlertDialog dialog = builder.create();

        // The fragment flag follows CancelableByNav, while the dialog's own cancel and
        // touch-outside flags below follow Cancelable; onKey treats either flag as permission for
        // the back key.
        setCancelable(mConfig.CancelableByNav);
        // For read-only lists the click listener of each checked-text row is removed as the list
        // adds it; getListView is null when no list items were set.
        if (mConfig.ListReadonly && (dialog.getListView() != null)) {
            dialog.getListView().setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    if (child instanceof AppCompatCheckedTextView) child.setOnClickListener(null);
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    /* do nothing */
                }
            });
        }

        // All three buttons report to onClick, which only records the action; the AlertDialog then
        // dismisses itself, which leads to onDismiss.
        if (mConfig.PositiveButton != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, mConfig.PositiveButton, this);
        if (mConfig.NegativeButton != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mConfig.NegativeButton, this);
        if (mConfig.NeutralButton != null)  dialog.setButton(DialogInterface.BUTTON_NEUTRAL,  mConfig.NeutralButton,  this);
        dialog.setCancelable(mConfig.Cancelable);
        dialog.setCanceledOnTouchOutside(mConfig.Cancelable);
        // onShow sizes a fullscreen dialog once it is shown, and onKey handles the back key
        // itself.
        dialog.setOnShowListener(this);
        dialog.setOnKeyListener(this);

        // The timer starts here and is restarted in onResume; because restartAutoClose stops any
        // earlier handle first, at most one timer is pending.
        restartAutoClose();

        return dialog;
    }

    /**
     * Cancels any pending timer, then schedules a new one for AutoClose milliseconds that sets
     * ACTION_AUTO_CLOSE and dismisses. With AutoClose 120000 the dialog closes two minutes after
     * the last restart unless something stops the timer.
     */
    protected void restartAutoClose() {
        stopAutoClose();
        if (mConfig.AutoClose > 0) {
            mTimer.set(YFTimer.instance().scheduleUI(() -> {
                mAction = ACTION_AUTO_CLOSE;
                dismiss();
            }, mConfig.AutoClose, TimeUnit.MILLISECONDS));
        }
    }

    private void stopAutoClose() {
        YFTimer.Cancelable cancel = mTimer.getAndSet(null);
        if (cancel != null) cancel.cancel();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, not only the first, so the callback may receive onDialogCreated
        // more than once for the same dialog.
        Callback cb = getCallbackListener();
        if (cb != null) {
            cb.onDialogCreated(mRequestCode, getDialog(), mPreviouslyState);
        }
    }

    @Override
    public void onPause() {
        Logger.get().d(TAG, "onPause()");
        // The timer does not run while paused; onResume schedules a full new delay rather than the
        // remaining time.
        stopAutoClose();
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.get().d(TAG, "onResume()");
        super.onResume();

        restartAutoClose();
        // NFC is taken over on each resume; nfcLock returns early when this dialog is already the
        // listener, so mSavedNfcListener is not overwritten with itself.
        nfcLock(mConfig.BlockNfc);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Logger.get().d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);

        // The Config is written through its parcel form, which leaves out View and Icon.
        outState.putParcelable(Config.TAG_CONFIG, mConfig);
        outState.putInt(TAG_REQUEST_CODE, mRequestCode);
        outState.putInt(TAG_RESULT, mResult);
        outState.putInt(TAG_SOURCE, mSource);
        outState.putString(TAG_CONTENT, mContent);

        Callback cb = getCallbackListener();
        if (cb != null) {
            cb.onDialogSaveInstanceState(mRequestCode, getDialog(), outState);
        }
    }

    /**
     * While this dialog is installed as the activity's listener, NFC data is dropped here instead
     * of reaching the listener kept in mSavedNfcListener.
     */
    @Override
    public void onNfcBaseDataReceive(int requestCode, String id, String payload, @Nullable ArrayList<String> extensions) {
        Logger.get().d(TAG, "onNfcBaseDataReceive() is blocked");
        // block nfc base data
    }

    @Override
    public boolean catchThisNfcData(NfcResultParser nfc, boolean binary) {
        return mConfig.BlockNfc;
    }

    protected void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    /**
     * With a live dialog, Dialog.cancel leads to onCancel, which sets ACTION_CANCEL before the
     * dismissal; without one, the action is set here and dismiss is called directly.
     */
    public void cancel() {
        if (getDialog() != null) getDialog().cancel();
        else {
            mAction = ACTION_CANCEL;
            dismiss();
        }
    }

    /**
     * Any int is accepted as the action; a mode of ACTION_NONE or below closes the dialog without
     * a callback, since onDismiss only reports positive actions.
     */
    public void closeWith(int mode) {
        mAction = mode;
        dismiss();
    }

    /**
     * Returns the custom content view from Config instead of the fragment's own view, so it is
     * null when neither a Layout nor a View was given.
     */
    @Override
    public View getView() {
        return mConfig.View;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Saves the current activity listener and installs this dialog; nothing happens when block is
     * false or the host is not a BaseActivity.
     */
    protected void nfcLock(boolean block) {
        if (block) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                BaseActivity basis = (BaseActivity) activity;

                if (basis.getNfcListener() == this) return;
                mSavedNfcListener = basis.getNfcListener();
                basis.setNfcListener(this);
            }
        }
    }

    /**
     * Restores the saved listener only if this dialog is still the active one, so a listener
     * installed by someone else in the meantime stays in place; the saved reference is cleared
     * when it is restored.
     */
    protected void nfcRelease(boolean release) {
        if (release) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                BaseActivity basis = (BaseActivity) activity;

                if (basis.getNfcListener() == this) {
                    BaseActivity.NfcBaseListener restore = mSavedNfcListener;
                    mSavedNfcListener = null;
                    basis.setNfcListener(restore);
                }
            }
        }
    }

    /**
     * Priority is Config.Callback, then the target fragment, then the host activity; null means
     * the result is dropped without notice.
     */
    private Callback getCallbackListener() {
        if (mConfig.Callback != null)                                               return mConfig.Callback;
        if ((getTargetFragment() != null) && (getTargetFragment() instanceof Callback)) return (Callback) getTargetFragment();
        if ((getActivity() != null) && (getActivity() instanceof Callback))             return (Callback)getActivity();

        return null;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        Logger.get().d(TAG, "onShow()");
        if (this.mConfig.Fullscreen) {
            if (dialog instanceof AlertDialog) {
                AlertDialog d = (AlertDialog) dialog;
                if (d.getWindow() != null) {
                    Context cxt = requireContext();

                    Point size = new Point();
                    CoreUIUtils.extractWindowBounds(cxt, false, size);

                    int orientation = cxt.getResources().getConfiguration().orientation;

                    int hPadding;
                    int vPadding;
                    // Portrait uses the portrait pair, and every other orientation value uses the
                    // landscape pair.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        hPadding = mConfig.fullScreenPaddingHorizontalPortrait;
                        vPadding = mConfig.fullScreenPaddingVerticalPortrait;
                    } else {
                        hPadding = mConfig.fullScreenPaddingHorizontalLandscape;
                        vPadding = mConfig.fullScreenPaddingVerticalLandscape;
                    }

                    // negative padding means a percentage of the window size
                    int width;
                    // The float cast makes the division fractional: hPadding -80 on a 1080 px
                    // window gives 80 / 100 * 1080 = 864 px, whereas integer arithmetic would make
                    // 80 / 100 equal 0. The percentage is first passed through NumberCommon.clamp
                    // with bounds 0 and 100.
                    if (hPadding < 0) {
                        width = Math.round((float) NumberCommon.clamp(-hPadding, 0, 100) / 100 * size.x);
                    } else {
                        // A positive padding is converted with GraphicHelper.dpToPx and taken off
                        // both sides: if that yields 32 px, a 1080 px window gives 1080 - 64 =
                        // 1016 px; a padding of 0 fills the whole width.
                        width = size.x - GraphicHelper.dpToPx(cxt, hPadding) * 2;
                    }
                    int height;
                    if (vPadding < 0) {
                        // Same rule vertically: vPadding -50 on a window 1920 px high gives 960
                        // px.
                        height = Math.round((float) NumberCommon.clamp(-vPadding, 0, 100) / 100 * size.y) ;
                    } else {
                        height = size.y - GraphicHelper.dpToPx(cxt, vPadding) * 2;
                    }

                    Window window = d.getWindow();
                    window.setLayout(width, height);
                    // Centering keeps the reduced window evenly inset on all sides.
                    window.setGravity(Gravity.CENTER);
                }
            }
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        Logger.get().d(TAG, "onDismiss()");
        // NFC and the timer are released before reporting, so neither outlives the dialog.
        nfcRelease(mConfig.BlockNfc);
        stopAutoClose();

        if (mAction > 0) {
            Callback cb = getCallbackListener();
            if (cb != null) {
                // The payload is fetched here, before super.onDismiss, and onDialogResult is then
                // queued through ChainableFuture.runAsyncUI; the lambda reads mAction and the
                // other fields when it runs, not at this point.
                Object payload = cb.onDialogResultObject(mRequestCode, getDialog(), mAction);
                ChainableFuture.runAsyncUI(() -> cb.onDialogResult(mRequestCode, mAction, mSource, mResult, mContent, payload));
            }
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        Logger.get().d(TAG, "onCancel()");
        // Set before the superclass call, so the dismissal that follows a cancel reports
        // ACTION_CANCEL unless a later handler changes mAction.
        mAction = ACTION_CANCEL;
        super.onCancel(dialog);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Logger.get().d(TAG, "onClick()");
        stopAutoClose();

        switch(which) {
            case DialogInterface.BUTTON_POSITIVE:
                                    // For a read-only multi-choice list, the positive button
                                    // reports the check states as input: ListChecked {true, false,
                                    // true} gives mContent "1,0,1" and mResult 2, the number of
                                    // checked rows. Any other dialog reports a plain
                                    // ACTION_POSITIVE.
                                    if ((mConfig.ListType == Config.LIST_TYPE_MULTI) && mConfig.ListReadonly) {
                                        mAction  = ACTION_INPUT;
                                        mSource = INPUT_SOURCE_SELECT;
                                        mResult = 0;

                                        // Two chars per entry are room for each digit and its
                                        // comma.
                                        StringBuilder bool = new StringBuilder(mConfig.ListChecked.length * 2);
                                        for (boolean b : mConfig.ListChecked) {
                                            int res = (b ? 1 : 0);
                                            if (bool.length() > 0) bool.append(",");
                                            bool.append((res == 0) ? "0" : "1");
                                            mResult += res;
                                        }

                                        mContent = bool.toString();
                                    } else {
                                        mAction = ACTION_POSITIVE;
                                    }
                                    break;

            case DialogInterface.BUTTON_NEGATIVE:
                                    mAction = ACTION_NEGATIVE;
                                    break;

            case DialogInterface.BUTTON_NEUTRAL:
                                    mAction = ACTION_NEUTRAL;
                                    break;

            // Other codes leave mAction unchanged.
            default:                break;
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        Logger.get().d(TAG, "onKey()");
        try {
            // Only the key-up of BACK is handled; the matching key-down falls through to return
            // false.
            if ((event.getAction() == KeyEvent.ACTION_UP)
            &&  (keyCode == KeyEvent.KEYCODE_BACK)) {
                // The event is consumed even when neither flag allows closing, so back does
                // nothing on a non-cancelable dialog; a close from here reports ACTION_BACK, not
                // ACTION_CANCEL.
                if (mConfig.Cancelable || mConfig.CancelableByNav) {
                    mAction = ACTION_BACK;
                    dismiss();
                }

                return true;

            }
        } catch (Exception e) {
            Logger.get().e(TAG,"onKey()",e);
        }
        return false;
    }

    /**
     * Implemented by whoever receives results, chosen by getCallbackListener; the request code
     * given to showForResult identifies the dialog in every method.
     */
    public interface Callback {

        void onDialogCreated(int requestCode, Dialog dialog, Bundle savedInstanceState);

        void onDialogSaveInstanceState(int requestCode, Dialog dialog, Bundle outState);

        /**
         * Called on the dismiss path only when an action is set, just before onDialogResult, and
         * its return value is passed on as payload.
         */
        Object onDialogResultObject(int requestCode, Dialog dialog, int action);

        void onDialogResult(int requestCode, int action, int source, int result, String content, Object payload);
    }

    /**
     * Collects settings into one Config and creates the fragment; the Context is used only to
     * resolve string resources.
     */
    public static class Builder {

        private static final String TAG = "BaseDialog.Builder";

        protected FragmentManager mFragmentManager;
        protected Context mContext;

        protected Config mConfig;

        public Builder(Fragment fragment) {
            this(fragment, DEFAULT_RESOURCE);
        }

        /**
         * The dialog is shown through the fragment's parent fragment manager. If the fragment has
         * no Context yet, getString returns null, and the resource-based setters then leave their
         * fields null.
         */
        public Builder(Fragment fragment, int layout) {
            mContext = fragment.getContext();
            mFragmentManager = fragment.getParentFragmentManager();

            mConfig = new Config(layout);
        }

        public Builder(AppCompatActivity activity) {
            this(activity, DEFAULT_RESOURCE);
        }

        public Builder(AppCompatActivity activity, int layout) {
            mContext = activity;
            mFragmentManager = activity.getSupportFragmentManager();

            mConfig = new Config(layout);
        }

        public Builder setIcon(int icon) {
            mConfig.IconId = icon;
            return this;
        }

        public Builder setTitle(int title) {
            return setTitle(getString(title));
        }

        public Builder setTitle(String title) {
            mConfig.Title = title;
            return this;
        }

        public Builder setView(View view) {
            mConfig.View = view;
            return this;
        }

        public View getView() {
            return mConfig.View;
        }

        public Builder setMessage(int message) {
            return setMessage(getString(message));
        }

        public Builder setMessage(CharSequence message) {
            mConfig.Message = message;
            return this;
        }

        /**
         * A plain list is always read-only here, so no selection listener is attached and taps on
         * items record no input.
         */
        public Builder setList(String[] entries) {
            mConfig.ListType = Config.LIST_TYPE_NONE;
            mConfig.ListReadonly = true;
            mConfig.ListEntries = entries;
            mConfig.ListChecked = null;
            mConfig.ListCheckedEntry = -1;
            return this;
        }

        /**
         * checked is the preselected index, or -1 for none.
         */
        public Builder setSingleChoiceList(boolean readOnly, String[] entries, int checked) {
            mConfig.ListType = Config.LIST_TYPE_SINGLE;
            mConfig.ListReadonly = readOnly;
            mConfig.ListEntries = entries;
            mConfig.ListChecked = null;
            mConfig.ListCheckedEntry = checked;
            return this;
        }

        /**
         * checked is kept as the live state array, so the dialog writes toggles straight into the
         * caller's array.
         */
        public Builder setMultiChoiceList(boolean readOnly, String[] entries, boolean[] checked) {
            mConfig.ListType = Config.LIST_TYPE_MULTI;
            mConfig.ListReadonly = readOnly;
            mConfig.ListEntries = entries;
            mConfig.ListChecked = checked;
            mConfig.ListCheckedEntry = -1;
            return this;
        }

        /**
         * true selects AUTO_CLOSE_TIME, and false turns the timer off.
         */
        public Builder setAutoClose(boolean autoClose) {
            if (autoClose) {
                mConfig.AutoClose = AUTO_CLOSE_TIME;
            } else {
                mConfig.AutoClose = DEFAULT_AUTO_CLOSE;
            }

            return this;
        }

        /**
         * Delay in milliseconds; zero or a negative value disables the timer.
         */
        public Builder setAutoClose(long autoClose) {
            mConfig.AutoClose = autoClose;
            return this;
        }

        /**
         * The argument is a string resource id; an unresolvable id yields null, which hides the
         * button.
         */
        public Builder setPositiveButton(int position) {
            return setPositiveButton(getString(position));
        }

        public Builder setPositiveButton(String position) {
            mConfig.PositiveButton = position;
            return this;
        }

        public Builder setNegativeButton(int negative) {
            return setNegativeButton(getString(negative));
        }

        public Builder setNegativeButton(String negative) {
            mConfig.NegativeButton = negative;
            return this;
        }

        public Builder setNeutralButton(int neutral) {
            return setNeutralButton(getString(neutral));
        }

        public Builder setNeutralButton(String neutral) {
            mConfig.NeutralButton = neutral;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mConfig.Cancelable = cancelable;
            return this;
        }

        public Builder setCancelableByNav(boolean cancelable) {
            mConfig.CancelableByNav = cancelable;
            return this;
        }

        public Builder setCallback(Callback callback) {
            mConfig.Callback = callback;
            return this;
        }

        public Builder setBlockNfc(boolean blockNfc) {
            mConfig.BlockNfc = blockNfc;
            return this;
        }

        public Builder setFullscreen(boolean fullscreen) {
            mConfig.Fullscreen = fullscreen;
            return this;
        }

        /**
         * Applies the same horizontal and vertical padding to both orientations; positive values
         * are dp and negative values are percentages of the window.
         */
        public Builder setFullscreenPadding(int horizontalDp, int verticalDp) {
            return setFullscreenPadding(verticalDp, horizontalDp, verticalDp, horizontalDp);
        }

        /**
         * The arguments come vertical first, unlike the two-argument form.
         */
        public Builder setFullscreenPadding(
                int verticalPortraitDp, int horizontalPortraitDp, int verticalLandscapeDp, int horizontalLandscapeDp) {
            mConfig.fullScreenPaddingVerticalPortrait = verticalPortraitDp;
            mConfig.fullScreenPaddingVerticalLandscape = verticalLandscapeDp;
            mConfig.fullScreenPaddingHorizontalPortrait = horizontalPortraitDp;
            mConfig.fullScreenPaddingHorizontalLandscape = horizontalLandscapeDp;
            return this;
        }

        /**
         * A theme resource id; -1 brings back the default theme.
         */
        public Builder setTheme(int theme) {
            mConfig.mDialogTheme = theme;
            return this;
        }

        /**
         * Any failure, including an unknown id or a missing Context, returns null instead of
         * throwing.
         */
        protected String getString(int id) {
            try {
                return mContext.getString(id);
            } catch (Exception ex) {
                return null;
            }
        }

        public BaseDialog show() {
            return showForResult(null, 0, null);
        }

        public BaseDialog showForResult(int requestCode) {
            return showForResult(null, requestCode, null);
        }

        public BaseDialog showForResult(Fragment fragment, int requestCode) {
            return showForResult(fragment, requestCode, null);
        }

        /**
         * Returns null without showing anything once the fragment manager has saved its state. The
         * Config is handed over by reference, so later changes made through this Builder reach a
         * dialog already shown. The target fragment is set only when one is given, while the
         * request code is always stored.
         */
        public BaseDialog showForResult(Fragment fragment, int requestCode, String tag) {
            Logger.get().d(TAG, "showForResult()");
            if (!mFragmentManager.isStateSaved()) {
                BaseDialog dialog = new BaseDialog();
                dialog.mConfig = mConfig;

                if (fragment != null) dialog.setTargetFragment(fragment, requestCode);
                dialog.setRequestCode(requestCode);
                dialog.show(mFragmentManager, tag);
                return dialog;

            } else {
                Logger.get().w(TAG, "showForResult() - fragment manager in saved state, can not create dialog");
                return null;
            }
        }
    }

    /**
     * Parcelable settings of one dialog; writeToParcel and the Parcel constructor must keep the
     * same field order, because values are read back by position.
     */
    public static class Config implements Parcelable {

        public static final String TAG_CONFIG = "config";

        public static final int LIST_TYPE_NONE   = 0;
        public static final int LIST_TYPE_SINGLE = 1;
        public static final int LIST_TYPE_MULTI  = 2;

        /**
         * Layout 0 (DEFAULT_RESOURCE) means there is no layout to inflate.
         */
        public int       Layout;
        /**
         * View and Icon are not written to the parcel, so a restored Config has them null.
         */
        public View      View;

        public Drawable  Icon;
        public int       IconId;
        public String    Title;
        public CharSequence Message;
        public int       ListType;
        public boolean   ListReadonly;
        public String[]  ListEntries;
        public boolean[] ListChecked;
        public int       ListCheckedEntry;

        public long      AutoClose;
        public boolean   Cancelable;
        public boolean   CancelableByNav;

        public String    PositiveButton;
        public String    NegativeButton;
        public String    NeutralButton;

        public boolean   BlockNfc;
        public boolean   Fullscreen;
        public int       fullScreenPaddingVerticalPortrait;
        public int       fullScreenPaddingHorizontalPortrait;
        public int       fullScreenPaddingVerticalLandscape;
        public int       fullScreenPaddingHorizontalLandscape;

        /**
         * Carried through the parcel by Cupboard rather than written field by field.
         */
        public Callback  Callback;

        /**
         * -1 means the AlertDialog default theme.
         */
        public int       mDialogTheme;

        /**
         * Defaults: cancelable both ways, no timer, no list, and 16 dp fullscreen padding in every
         * direction.
         */
        public Config(int layout) {
            Layout = layout;
            IconId = 0;
            AutoClose = DEFAULT_AUTO_CLOSE;
            Cancelable = DEFAULT_CANCELABLE;
            CancelableByNav = DEFAULT_CANCELABLE_BY_NAV;
            Callback = null;
            ListEntries = new String[0];
            ListChecked = new boolean[0];
            BlockNfc = false;
            Fullscreen = false;
            fullScreenPaddingVerticalPortrait = 16;
            fullScreenPaddingHorizontalPortrait = 16;
            fullScreenPaddingVerticalLandscape = 16;
            fullScreenPaddingHorizontalLandscape = 16;
            mDialogTheme = -1;
        }

        protected Config(Parcel in) {
            Layout = in.readInt();
            IconId = in.readInt();
            Title = in.readString();
            // Message comes back as a plain String, since writeToParcel stores only its toString,
            // so any styling on the CharSequence is lost.
            Message = in.readString();
            ListType = in.readInt();
            ListReadonly = in.readByte() != 0;

            // Each array is preceded by its length; 0 stands for null or empty and is read back as
            // an empty array, so the list fields are never null after a restore.
            int len = in.readInt();
            if (len > 0) {
                ListEntries = new String[len];
                in.readStringArray(ListEntries);
            } else ListEntries = new String[0];

            len = in.readInt();
            if (len > 0) {
                ListChecked = new boolean[len];
                in.readBooleanArray(ListChecked);
            } else ListChecked = new boolean[0];

            ListCheckedEntry = in.readInt();

            AutoClose = in.readLong();
            Cancelable = in.readByte() != 0;
            CancelableByNav = in.readByte() != 0;

            PositiveButton = in.readString();
            NegativeButton = in.readString();
            NeutralButton = in.readString();

            BlockNfc = in.readByte() != 0;
            Fullscreen = in.readByte() != 0;

            fullScreenPaddingVerticalPortrait = in.readInt();
            fullScreenPaddingHorizontalPortrait = in.readInt();
            fullScreenPaddingVerticalLandscape = in.readInt();
            fullScreenPaddingHorizontalLandscape = in.readInt();

            // Read back through Cupboard, the same path writeToParcel uses for a non-null
            // callback.
            Callback = (Callback) Cupboard.fromParcel(in).getSafe();
            mDialogTheme = in.readInt();
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeInt(Layout);
            dest.writeInt(IconId);
            dest.writeString(Title);
            dest.writeString((Message == null) ? null : Message.toString());
            dest.writeInt(ListType);
            dest.writeByte((byte) (ListReadonly ? 1 : 0));

            if ((ListEntries != null) && (ListEntries.length > 0)) {
                dest.writeInt(ListEntries.length);
                dest.writeStringArray(ListEntries);
            } else dest.writeInt(0);

            if ((ListChecked != null) && (ListChecked.length > 0)){
                dest.writeInt(ListChecked.length);
                dest.writeBooleanArray(ListChecked);
            } else dest.writeInt(0);

            dest.writeInt(ListCheckedEntry);

            dest.writeLong(AutoClose);
            dest.writeByte((byte) (Cancelable ? 1 : 0));
            dest.writeByte((byte) (CancelableByNav ? 1 : 0));

            dest.writeString(PositiveButton);
            dest.writeString(NegativeButton);
            dest.writeString(NeutralButton);

            dest.writeByte((byte) (BlockNfc ? 1 : 0));
            dest.writeByte((byte) (Fullscreen ? 1 : 0));

            dest.writeInt(fullScreenPaddingVerticalPortrait);
            dest.writeInt(fullScreenPaddingHorizontalPortrait);
            dest.writeInt(fullScreenPaddingVerticalLandscape);
            dest.writeInt(fullScreenPaddingHorizontalLandscape);

            // A null callback takes a long 0 in the slot that the Cupboard entry otherwise fills;
            // the reader always goes through Cupboard.fromParcel(...).getSafe().
            if (Callback != null) Cupboard.instance().put(Callback).write(dest);
            else dest.writeLong(0L);

            dest.writeInt(mDialogTheme);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable; createFromParcel delegates to the Parcel constructor.
         */
        public static final Creator<Config> CREATOR = new Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                return new Config(in);
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };
    }
}
