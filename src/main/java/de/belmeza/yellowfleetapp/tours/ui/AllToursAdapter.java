/*
 * Builds the row views for the tour overview list and fills them from ElementTour items.
 * createNewHolder maps each view type to a TourItemType, inflates its layout and picks a holder
 * class. The map item is the one view type that may have no layout; it is built with
 * createMapPunch instead. The tour holders show the title lines, state, numbering, progress and
 * swipe markers of a TourContainer, and ignore late translation results once the holder has been
 * bound again. Date sections are drawn both as list rows and as the second sticky head, using the
 * same layout and the same visibility rule.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.core.view.SegmentedProgressBar;
import de.belmeza.yellowfleetapp.core.view.SwipeFrame;
import de.belmeza.yellowfleetapp.core.view.sticky_head.BaseViewHolder;
import de.belmeza.yellowfleetapp.core.view.sticky_head.StickyAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
class AllToursAdapter extends MapHandlerAdapter<ElementTour, AllToursAdapter.LocalHolder> {

    private final Vibrator  mVibrator;
    private final LayoutInflater    mInflater;
    // Held weakly, so the adapter does not keep the manager alive; if it has been collected, the
    // null passed on at creation makes MainBarHolder.onBind throw.
    private final WeakReference<MainBarManager> mBarBuddy;

    private final int mColorHint, mColorDef;

    AllToursAdapter(List<ElementTour> data, Context context, @Nullable View headView,
                    StickyAdapter.OnElementClick<ElementTour> callback,
                    @Nullable View footView, MainBarManager barBuddy)
    {
        super(data, context, headView, false, 60, callback, footView);
        mBarBuddy = new WeakReference<>(barBuddy);
        mInflater = LayoutInflater.from(context);
        mVibrator = CoreUIUtils.extractVibrator(context);

        // The index passed to getColor follows the order of this attribute array: 0 is the solid
        // color, 1 the secondary text color. Yellow and gray are used when an attribute does not
        // resolve. Closing the TypedArray recycles it.
        try (TypedArray typedArray = context.obtainStyledAttributes(new int[]{
                R.attr.yfSolidColor,
                android.R.attr.textColorSecondary}))
        {
            mColorHint = typedArray.getColor(0, Color.YELLOW);
            mColorDef = typedArray.getColor(1, Color.GRAY);
        }
    }

    @Override
    @NonNull
    protected LocalHolder createNewHolder(@NonNull ViewGroup parent, int viewType) {
        // inflate may return null; only the map item is allowed to have no layout, because its
        // view comes from createMapPunch(parent).
        final TourItemType viewEnum = TourItemType.from(getClass(), viewType);
        final View view = viewEnum.inflate(mInflater, parent);
        if (view == null && viewEnum != TourItemType.ANY_TOUR_MAP)
            throw new IllegalArgumentException("Layout not defined");

        switch (viewEnum) {
            case ANY_TOUR_MAP:
                return new LocalHolder(createMapPunch(parent));

            case TOUR_OVERVIEW_BAR:
                return new MainBarHolder(view, mBarBuddy.get());

            case TOUR_OVERVIEW_ACTIVE:
                return new TourActiveHolder(view, mVibrator, mColorHint, mColorDef);

            case TOUR_OVERVIEW_INACTIVE:
                return new TourInActiveHolder(view, mVibrator, mColorHint, mColorDef);

            case TOUR_OVERVIEW_COMPLETED:
                return new TourCompletedHolder(view, mVibrator, mColorHint, mColorDef);

            case TOUR_OVERVIEW_DATE_SECTION:
                return new DateSectionHolder(view);
        }
        // Reached only for an enum constant that has no case in the switch above.
        throw new IllegalStateException("Wrong adapter");
    }

    /* ------------------------------------------------------------------------------------ Holders */

    static class LocalHolder extends BaseViewHolder<ElementTour> {
        protected LocalHolder(View item) {
            super(item);
        }

        @CallSuper
        @Override
        public void onBind(ElementTour data) {
            // Only the map item gets its top view adjusted; the tour and section holders override
            // onBind without calling this.
            if (data.getViewType().valueOfType() == TourItemType.ANY_TOUR_MAP.valueOfType())
                MapHandlerAdapter.adjustTopView(itemView);
        }
    }

    static class MainBarHolder extends LocalHolder {
        private final WeakReference<MainBarManager> mMasterBar;
        private MainBarManager mMe = null;

        protected MainBarHolder(View item, MainBarManager masterBar) {
            super(item);
            mMasterBar = new WeakReference<>(masterBar);
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onBind(ElementTour data) {
            MainBarManager masterBar = mMasterBar.get();
            if (masterBar == null)
                throw new IllegalStateException("Master Bar missing");

            // A new MainBarManager is built on every bind, tied to this row's view and the shared
            // master bar.
            mMe = new MainBarManager(itemView, masterBar);
        }
    }

    /* ---------------------------------------------------------------------------------- TourHolder */

    private static class TourHolder extends LocalHolder {
        private final SegmentedProgressBar mProgress;
        private final TextView[]    mDescriptions;
        private final TextView      mState;
        private final TextView      mNumbering;
        private final UIConfig.TourFewElementManager mFewBtnManager;

        private final int       mTextColor;
        private final Typeface  mTextNormal, mTextBold;

        /**
         * Bind counter for this holder. Async callbacks compare it with the value captured at
         * their bind, so results started for earlier content are dropped.
         */
        private long        mCurrentBindState = 0l;

        protected TourHolder(View item, Vibrator vibrator, int colorHint, int colorDef) {
            super(item);

            // The row root must be a SwipeFrame; any other layout root fails here with
            // ClassCastException.
            final SwipeFrame frameView = (SwipeFrame) item;
            mProgress = item.findViewById(R.id.progressBar);
            mDescriptions = new TextView[] { item.findViewById(R.id.description), item.findViewById(R.id.description_sub) };
            mState = item.findViewById(R.id.state_text);
            mNumbering = item.findViewById(R.id.numbering);
            mFewBtnManager = new UIConfig.TourFewElementManager(item);

            mTextColor = mDescriptions[0].getTextColors().getDefaultColor();
            final Typeface regular = mDescriptions[0].getTypeface();
            mTextNormal = Typeface.create(regular, Typeface.NORMAL);
            mTextBold = Typeface.create(regular, Typeface.BOLD);

            frameView.enableSwipe(SwipeFrame.SideEffect.NOTHING);

            final ImageView replyView   = frameView.findViewById(R.id.reply);
            final ImageView reverseView = frameView.findViewById(R.id.reverse_translation);
            // Only the reverse-translation marker changes: it gets the hint color while its marker
            // is shown and the default color otherwise.
            frameView.attachMarkers(replyView, reverseView, vibrator, (view, showMarker) -> {
                if (view == reverseView)
                    view.setImageTintList(ColorStateList.valueOf(showMarker ? colorHint : colorDef));
            });
        }

        @Override
        @CallSuper
        public void onBind(ElementTour data) {
            // Items that are not TourContainer leave the row as it was last bound.
            if (! (data instanceof ElementTour.TourContainer)) return;
            final ElementTour.TourContainer container = (ElementTour.TourContainer) data;
            // Example: a holder bound to tour A gets 1, is recycled and bound to tour B, getting
            // 2; when A's translation arrives it sees 1 != 2 and does not overwrite B.
            final long bindState = ++ mCurrentBindState;

            mProgress.setProgress(container.multiProgress());

            // No translation is started on error, so nothing can later replace the failure text.
            if (container.hasError()) {
                mDescriptions[0].setText(R.string.failed);
                mDescriptions[0].setTextColor(Color.RED);
                mDescriptions[1].setVisibility(View.GONE);

            } else {
                mDescriptions[0].setTextColor(mTextColor);
                // The untranslated titles appear at once; the translated pair replaces them when
                // the future completes, if no newer bind has happened.
                initiateDescription(container.formattedTitles(true),
                                    container.formattedTitles(false));
                container.launchTranslationOnTitles()
                         .thenAcceptUI(texts -> {
                             if (bindState == mCurrentBindState)
                                 initiateDescription(texts[0], texts[1]);
                         });
            }

            mState.setText(container.stateText());
            // Same pattern as the titles: the raw state text is shown first and replaced by its
            // translation only for the current bind.
            Localization.instance().translate(container.stateText())
                        .thenAcceptUI(txt -> {
                            if (bindState == mCurrentBindState)
                                mState.setText(txt);
                        });
            mNumbering.setText(container.numbering());

            mFewBtnManager.attach(itemView.getContext(), container);

            // The typeface is set on every bind because holders are recycled; states neu and
            // created show the first line bold, all others normal.
            switch (container.currentState().raw()) {
                case neu:
                case created:
                    mDescriptions[0].setTypeface(mTextBold);
                    break;
                default:
                    mDescriptions[0].setTypeface(mTextNormal);
            }
        }

        // Non-empty texts fill the rows from the top, remaining rows are hidden
        private void initiateDescription(Spanned desc1, Spanned desc2) {
            int row = 0;
            for (int i = 0; i < mDescriptions.length; i++) {
                final Spanned desc = i == 0 ? desc1 : desc2;
                // Both texts must be non-null. Example: desc1 empty and desc2 "B" puts "B" in row
                // 0 and hides row 1.
                if (desc.length() > 0) {
                    mDescriptions[row].setVisibility(View.VISIBLE);
                    mDescriptions[row].setText(desc);
                    row++;
                }
            }
            while (row < mDescriptions.length)
                mDescriptions[row++].setVisibility(View.GONE);
        }
    }

    static class TourActiveHolder extends TourHolder {
        private final TextView          mProgressText;

        protected TourActiveHolder(View item, Vibrator vibrator, int colorHint, int colorDef) {
            super(item, vibrator, colorHint, colorDef);

            mProgressText = item.findViewById(R.id.progress_text);
        }

        @Override
        @CallSuper
        public void onBind(ElementTour data) {
            super.onBind(data);

            if (data instanceof ElementTour.TourContainer) {
                final ElementTour.TourContainer container = (ElementTour.TourContainer) data;
                // The progress is multiplied by 100 and printed with one decimal and a literal
                // percent sign in the device locale, so 0.456 shows as "45.6%", or "45,6%" where
                // the comma is the decimal separator.
                mProgressText.setText(String.format(Locale.getDefault(), "%.1f%%", 100f * container.progress()));
            }
        }
    }

    static class TourInActiveHolder extends TourHolder {
        protected TourInActiveHolder(View item, Vibrator vibrator, int colorHint, int colorDef) {
            super(item, vibrator, colorHint, colorDef);
        }
    }

    static class TourCompletedHolder extends TourHolder {
        protected TourCompletedHolder(View item, Vibrator vibrator, int colorHint, int colorDef) {
            super(item, vibrator, colorHint, colorDef);
        }
    }

    /* ----------------------------------------------------------------------- Section items Holder */

    private static class DateSectionHolder extends LocalHolder {
        private final TextView mDateSort, mAlphaSort;

        protected DateSectionHolder(View item) {
            super(item);
            mDateSort = item.findViewById(R.id.date_sort);
            mAlphaSort = item.findViewById(R.id.alpha_sort);
        }

        @Override
        public void onBind(ElementTour data) {
            if (data instanceof ElementTour.OverviewSection) {
                final ElementTour.OverviewSection section = (ElementTour.OverviewSection) data;
                // Exactly one of the two views is visible, and the text goes into that one;
                // onBindSecondHead applies the same rule to the sticky head.
                mDateSort.setVisibility(section.isDateSort() ? View.VISIBLE: View.GONE);
                mAlphaSort.setVisibility(section.isDateSort() ? View.GONE: View.VISIBLE);
                if (section.isDateSort())   mDateSort.setText(section.getDate());
                else                        mAlphaSort.setText(section.getDate());
            }
        }
    }

    /* --------------------------------------------------------------------------------------------- */

    enum ControlItem {
        HOME, SETTING
    }

    /* ------------------------------------------------------------------------------- Sticky heads */

    @Override
    protected int getFirstHeadLayout() {
        // Returns 0, which is never a valid Android resource id, so no layout resource is given
        // for the first head; its bind method is empty to match.
        return 0;
    }

    @Override
    protected int getSecondHeadLayout() {
        // Same layout as the date section rows, so onBindSecondHead can look up the same date_sort
        // and alpha_sort ids.
        return R.layout.tour_all_tour_date_section;
    }

    @Override
    protected void onBindFirstHead(View headRoot, ElementTour data) {
    }

    @Override
    protected void onBindSecondHead(View headRoot, ElementTour data) {
        if (data instanceof ElementTour.OverviewSection) {
            final ElementTour.OverviewSection section = (ElementTour.OverviewSection) data;

            final TextView dateSort = headRoot.findViewById(R.id.date_sort);
            final TextView alphaSort = headRoot.findViewById(R.id.alpha_sort);

            dateSort.setVisibility(section.isDateSort() ? View.VISIBLE: View.GONE);
            alphaSort.setVisibility(section.isDateSort() ? View.GONE: View.VISIBLE);

            if (section.isDateSort())   dateSort.setText(section.getDate());
            else                        alphaSort.setText(section.getDate());
        }
    }
}
