/*
 * Shows a full-text overlay with a title and description over the tour list, and hides it again on
 * close, on a tap that starts outside the dialog, or on a click on the root or the area
 * collection. The constructor wires all views and listeners once. After that, show fills and
 * reveals the overlay and close empties and hides it. A parent rectangle is cached by show and
 * cleared by resetLayout, so calling resetLayout makes the next show read it again.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.belmeza.cross.libtours.interfaces.IGui;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.LinkConverter;

import java.util.concurrent.atomic.AtomicBoolean;

class ReadMoreOverlay {

    private final View mRoot;
    private final TextView mTitle;
    private final TextView mDescription;
    private final ScrollView mContainer;
    private final int mColorHighLight;

    /**
     * Cached global visible rect of the overlay's parent; while it is empty, the next show
     * captures it again.
     */
    private final Rect mCurrentPos = new Rect();

    ReadMoreOverlay(View parent) {
        final Context context   = parent.getContext();
        final int intendLevel   = GraphicHelper.dpToPx(context, 24);

        mRoot = parent.findViewById(R.id.read_more_overlay);
        // Semi-transparent backdrop: the 0xAA alpha keeps the list behind visible, tinted white
        // when GlobalUITheme is set and black otherwise.
        mRoot.setBackgroundColor(ConfigurationManager.GlobalUITheme.get() ? 0xAAFFFFFF : 0xAA000000);

        mContainer = mRoot.findViewById(R.id.area_container);
        ((FrameLayout.LayoutParams) mContainer.getLayoutParams()).setMargins(intendLevel, intendLevel, intendLevel, intendLevel);
        mContainer.findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
        mTitle = mContainer.findViewById(R.id.title);

        // try-with-resources releases the TypedArray; if the theme lacks yfSolidColor, the
        // highlight falls back to yellow.
        try (TypedArray type_array = context.obtainStyledAttributes(new int[] {R.attr.yfSolidColor})) {
            mColorHighLight = type_array.getColor(0, Color.YELLOW);
        }
        mDescription = mContainer.findViewById(R.id.description);

        final View area_collection = mRoot.findViewById(R.id.area_collection);
        final Rect dialog_area = new Rect();
        // The outside-touch state must live from ACTION_DOWN to the matching UP or CANCEL, so it
        // is held in a holder the lambda can change.
        final AtomicBoolean touched_out_side = new AtomicBoolean(false);

        mContainer.setOnTouchListener((view, motionEvent) -> {
            // Re-read on every event because the dialog may have moved or resized since the last
            // touch.
            area_collection.getGlobalVisibleRect(dialog_area);

            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used so the ScrollView's scroll offset does not
                    // shift the hit test.
                    touched_out_side.set(!dialog_area.contains(Math.round(motionEvent.getRawX()), Math.round(motionEvent.getRawY())));
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // getAndSet clears the flag so a later gesture starting inside the dialog
                    // won't close it; a cancelled gesture that began outside closes as well.
                    if (touched_out_side.getAndSet(false))
                        close();

                    break;
            }

            // Returning false leaves the event to the ScrollView, so scrolling still works inside
            // the dialog.
            return false;
        });
        mRoot.setOnClickListener(v -> close());
        area_collection.setOnClickListener(v -> close());
    }

    void resetLayout() {
        mCurrentPos.setEmpty();
    }

    void show(OneTourAdapter.ReadMoreData info) {
        mTitle.setText(info.title());
        // 12sp for shipments, 14sp for every other level.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, info.level() == IGui.ElementLevel.shipment ? 12 : 14);
        mDescription.setText(info.text());

        // Links are converted only when the data marks the device as modern; otherwise the
        // description stays plain text.
        if (info.modernDevice())
            LinkConverter.setLinks(mDescription);

        // The parent rect is captured once and reused until resetLayout empties it.
        if (mCurrentPos.isEmpty())
            ((ViewGroup) mRoot.getParent()).getGlobalVisibleRect(mCurrentPos);

        mRoot.setVisibility(View.VISIBLE);
        // Each show starts at the top, even if the previous text was left scrolled.
        mContainer.scrollTo(0, 0);
    }

    void close()  {
        // The visibility guard makes close idempotent, so the several close paths wired in the
        // constructor can fire together without repeating the work.
        if (mRoot.getVisibility() == View.VISIBLE) {
            mTitle.setText("");
            mDescription.setText("");
            mRoot.setVisibility(View.GONE);
        }
    }
}
