/*
 * Builds the shared row for one form field: an inflated SwipeFrame with an icon, a title, a
 * summary, a container for the subclass control, a free-action button and a progress indicator.
 * Subclasses fill the row through setIcon, setControlView and optionally setClickListener,
 * implement setValue, and write changes to the Backend. setBasicConfig shows the title at once,
 * then translates it and builds a suffix in the background. Once a differing translation arrives,
 * a long click or a right swipe toggles between the original and the translated title. getId and
 * getTag return the field id and a private tag instead of the View's own values.
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.lib.common.yfui.TextManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.view.SwipeFrame;
import de.belmeza.yellowfleetapp.forms.model.Backend;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ViewConstructor")
public abstract class CustomDialogBaseView extends LinearLayout implements View.OnClickListener {

    public enum SummaryType {
        INFO, ERROR
    }


    protected final Fragment mFragment;
    protected final Backend mBackend;

    private final SwipeFrame mSwipeRoot;
    private final ImageView mIcon;
    protected final TextView mTitle;
    private final TextView mSummary;

    private final LinearLayout mContainer;
    private final View mClickContainer;
    private final View mProgress;
    protected final ImageButton mBtnFreeAction;
    private final View mMarkTranslated;
    protected final LinearLayout mExtendedList;

    protected final int mId;
    private Object mTag;

    private boolean mMandatory = false;
    private SummaryType mError = SummaryType.INFO;
    private boolean mShowFreeButtonOnProgressEnd = false;

    private final int mColorMandatory;
    private final int mContrastColor1;
    private final int mContrastColor2;
    private final int mDefaultColor;
    private final int mSelectedColor;

    protected String mOriginalTitle = null;
    private ChainableFuture<String> mSuffixGenerator = null;
    private String mSuffix = null;
    private String mTranslatedTitle = null;

    private final int mDefaultTitleColor;

    /**
     * Callbacks indexed by onClickNotify, each receiving mId. A constructor call without extra
     * arguments yields an empty array, not null.
     */
    private final Consumer<Integer>[] mProcessClick;

    @SafeVarargs
    public CustomDialogBaseView(Fragment fragment, Vibrator vibrator, Backend backend, int fieldId, Consumer<Integer>... onClicks) {
        super(fragment.requireContext());
        Context ctx = fragment.requireContext();
        mProcessClick = onClicks;

        mFragment = fragment;
        mBackend = backend;
        mId = fieldId;

        // ta.getColor reads by position in this array, so index 2 (textColor) becomes the selected
        // color and index 3 (textColorSecondary) the default color. Reordering the attributes
        // swaps which color each field gets.
        TypedArray ta = ctx.obtainStyledAttributes( new int[] {
                R.attr.yfContrastColor1,
                R.attr.yfContrastColor2,
                android.R.attr.textColor,
                android.R.attr.textColorSecondary,
                R.attr.yfGuideAccentColor
        });
        mContrastColor1 = ta.getColor(0, Color.RED);
        mContrastColor2 = ta.getColor(1, Color.RED);
        mDefaultColor = ta.getColor(3, 0);
        mSelectedColor = ta.getColor(2, 0);
        mColorMandatory = ta.getColor(4, Color.GREEN);
        ta.recycle();

        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without attaching, then added as the only child at the end of the constructor.
        mSwipeRoot = (SwipeFrame) inflater.inflate(R.layout.view_custom_dialog_text, this, false);
        mIcon = mSwipeRoot.findViewById(android.R.id.icon);
        mTitle = mSwipeRoot.findViewById(android.R.id.text1);
        mSummary = mSwipeRoot.findViewById(android.R.id.summary);
        mContainer = mSwipeRoot.findViewById(R.id.container);
        mClickContainer = mSwipeRoot.findViewById(R.id.clickContainer);
        mBtnFreeAction = mSwipeRoot.findViewById(R.id.btn_free_action);
        mExtendedList = mSwipeRoot.findViewById(R.id.extended_list);
        mProgress = mSwipeRoot.findViewById(R.id.progress);

        mMarkTranslated = mSwipeRoot.findViewById(R.id.mark_translated);
        // The marker's visibility is also the state that tells which title is shown: visible means
        // the translated title.
        mMarkTranslated.setVisibility(GONE);

        // Captured before any contrast change so that onContrastChanged can restore it.
        mDefaultTitleColor = mTitle.getTextColors().getDefaultColor();
        // An empty INFO summary hides the summary line from the start.
        setSummary(SummaryType.INFO, "");

        mClickContainer.setOnLongClickListener((v) -> {
            onLongClickNotify();
            return true;
        });

        // Swiping starts disabled; setBasicConfig enables RIGHT only after a differing translation
        // arrives.
        mSwipeRoot.enableSwipe(SwipeFrame.SideEffect.NOTHING);
        final ImageView replyIcon = mSwipeRoot.findViewById(R.id.reply);
        final ImageView reverseTranslate = mSwipeRoot.findViewById(R.id.reverse_translation);

        // Only the reverse-translation marker is tinted: contrast color 1 while marked, default
        // color otherwise.
        mSwipeRoot.attachMarkers(replyIcon, reverseTranslate, vibrator, (direction, marked) -> {
                    if (direction == reverseTranslate) {
                        direction.setImageTintList(ColorStateList.valueOf((marked) ? mContrastColor1 : mDefaultColor));
                    }
                });

        // We swipe null or right only!
        mSwipeRoot.setOnSwipeListener(direction -> {
            if (direction == SwipeFrame.SideEffect.RIGHT) {
                onLongClickNotify();
            }
        });

        addView(mSwipeRoot);
    }

    /**
     * Needs both titles; mTranslatedTitle stays null until a translation that differs from the
     * original arrives. Subclasses are told the text now shown, even when that text is the
     * original.
     */
    protected void onLongClickNotify() {
        if (mOriginalTitle == null || mTranslatedTitle == null)
            return; // Not used in this view or translation was not applied.

        // True when the marker is hidden, meaning the translated title should be shown next.
        boolean translated = mMarkTranslated.getVisibility() != VISIBLE;
        String newText = (translated) ? mTranslatedTitle : mOriginalTitle;
        internalSetTitle(newText, mSuffix);
        mMarkTranslated.setVisibility((translated) ? VISIBLE : GONE);

        notifyTranslationReady(newText);
    }

    protected int getClickableCount() {
        return ((mProcessClick != null) ? mProcessClick.length : 0);
    }

    /**
     * An index at or beyond getClickableCount, or an exception from the callback, is caught and
     * ignored.
     */
    protected void onClickNotify(int index) {
        if (mProcessClick != null) try {
            mProcessClick[index].consume(this.mId);
        } catch (Throwable ignored) {
        }
    }

    /**
     * No-op hook, called with the title just shown after a translation arrives or a toggle.
     */
    protected void notifyTranslationReady(String translatedTitle) { }

    protected void setIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    protected ViewGroup getViewParent() {
        return mContainer;
    }

    /**
     * addView at index 1 places the control after the container's first child, and it requires at
     * least one existing child.
     */
    protected void setControlView(View control) {
        mContainer.addView(control, 1);
    }

    /**
     * One listener serves both the row and the free-action button. Passing null also makes both
     * non-clickable.
     */
    protected void setClickListener(OnClickListener listener) {
        mClickContainer.setOnClickListener(listener);
        mClickContainer.setClickable(listener != null);
        mBtnFreeAction.setOnClickListener(listener);
        mBtnFreeAction.setClickable(listener != null);
    }

    /**
     * Remembers that the free-action button was visible so that hideProgress can show it again.
     */
    protected void showProgress() {
        if (mBtnFreeAction.getVisibility() == VISIBLE) {
            mShowFreeButtonOnProgressEnd = true;
            mBtnFreeAction.setVisibility(GONE);
        }
        mProgress.setVisibility(VISIBLE);
    }

    protected void hideProgress() {
        mProgress.setVisibility(GONE);
        if (mShowFreeButtonOnProgressEnd)
            mBtnFreeAction.setVisibility(VISIBLE);
    }

    /**
     * Resets the translation state, shows the title with the placeholder suffix, then starts the
     * translation. cbStartTranslate runs at once, and cbStopTranslate runs on the UI thread when
     * the work ends, whether it succeeded or failed.
     */
    public void setBasicConfig(String title, boolean isMandatory, AtomicInteger uiState, ChainableFuture<String> dynamicSuffix, String dummySuffix, Runnable cbStartTranslate, Runnable cbStopTranslate) {

        // Setup and reset translation magic
        cbStartTranslate.run();
        mMarkTranslated.setVisibility(GONE);
        this.mMandatory = isMandatory;
        this.mOriginalTitle = title;
        this.mSuffix = dummySuffix;
        this.mSuffixGenerator = dynamicSuffix;
        this.mTranslatedTitle = null;

        // Set title with dummy, if any provided
        internalSetTitle(title, dummySuffix);

        // Snapshot of the caller's UI state. If uiState is 3 here and is raised to 4 before
        // completion, the translated title is dropped, but a new suffix is still applied.
        int myState = uiState.get();

        Localization.instance()
                .translate(title)
                .thenApplyAsync(newTitle -> {
                    ChainableFuture<String> suffixGenerator = mSuffixGenerator;
                    if (suffixGenerator == null)
                        return Pair.create(newTitle, (String) null);
                    return Pair.create(newTitle, suffixGenerator.get());
                })
                .whenCompleteUI((titleAndSuffix, ex) -> {
                    cbStopTranslate.run();
                    String newTitle = (titleAndSuffix != null) ? titleAndSuffix.first : null;
                    String newSuffix = (titleAndSuffix != null) ? titleAndSuffix.second : null;

                    // new suffix
                    if (newSuffix != null && !newSuffix.isBlank() && !newSuffix.equalsIgnoreCase(mSuffix)) {
                        mSuffix = newSuffix;
                        internalSetTitle((mMarkTranslated.getVisibility() == VISIBLE) ? mTranslatedTitle : mOriginalTitle, mSuffix);
                    }

                    // new title
                    if (newTitle != null && myState == uiState.get() && !TextUtils.equals(newTitle, title)) {
                        mMarkTranslated.setVisibility(VISIBLE);
                        mTranslatedTitle = newTitle;
                        internalSetTitle(newTitle, mSuffix);
                        notifyTranslationReady(newTitle);
                        if (mSwipeRoot != null)
                            mSwipeRoot.enableSwipe(SwipeFrame.SideEffect.RIGHT);
                    }
                });
    }

    @SuppressWarnings("ConstantConditions")
    private void internalSetTitle(String title, String dynamicSuffix) {
        if (dynamicSuffix != null)
            title += dynamicSuffix;

        if (mMandatory) {
            mTitle.setText(TextManipulation.formatText(title + " {0}",
                i -> "*",
                (i, j) -> (i == 0 && j == 0) ? new ForegroundColorSpan(mColorMandatory) : null));
        } else
            mTitle.setText(title);
    }

    /**
     * INFO uses the default color and any other type uses the alert color. errorText must not be
     * null, and an empty text hides the summary. Visibility is set only when it actually changes.
     */
    public void setSummary(SummaryType type, String errorText) {
        mError = type;
        mSummary.setTextColor((type == SummaryType.INFO) ? mDefaultColor : ImageManipulation.getColor(getContext(), R.color.text_alert));
        mSummary.setText(errorText);

        if (errorText.isEmpty() && mSummary.getVisibility() != GONE)
            mSummary.setVisibility(GONE);
        else if (!errorText.isEmpty() && mSummary.getVisibility() != VISIBLE)
            mSummary.setVisibility(VISIBLE);
    }

    public abstract void setValue(String strValue);

    public boolean isMandatory() {
        return mMandatory;
    }

    public SummaryType summaryType() {
        return mError;
    }

    @Override
    public void setTag(Object tag) {
        mTag = tag;
    }

    @Override
    public Object getTag() {
        return mTag;
    }

    @Override
    public int getId() {
        return mId;
    }

    protected int getContrastColor() { return mContrastColor2; }
    protected int getDefaultColor() { return mDefaultColor; }

    protected int getSelectedColor() {
        return mSelectedColor;
    }

    /**
     * Changes only the title color; subclasses override this to recolor their controls.
     */
    public void onContrastChanged(boolean isEnabled) {
        this.mTitle.setTextColor((isEnabled) ? mContrastColor1 : mDefaultTitleColor);
    }

    /**
     * No-op hooks for subclasses that keep state across form recreation.
     */
    public void onFormSaveInstance(Bundle outState) { }

    public void onFormRestoreInstance(Bundle inState) { }

    @Override
    public void onClick(View v) { }
}
