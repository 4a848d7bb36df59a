/*
 * Black FrameLayout that stacks a SurfaceView for the camera preview with a title label at the top
 * and an action label at the bottom, both semi-transparent overlays. CodeScanner takes the surface
 * holder from it and reports the shown frame size through setFrameSize, which triggers a new
 * layout. onLayout then sizes and centres the SurfaceView so the frame aspect ratio is kept and
 * the view is fully covered. Until a frame size is known the preview simply fills the view.
 */
package de.belmeza.yellowfleetapp.core.qrbarcode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * View of the QR/Barcode scanner: the camera preview (filled by a CodeScanner), a title above it and
 * an optional action text below it. The preview keeps the aspect ratio of the camera frames and
 * covers the whole view (centred, cut at the edges).
 */
public class CodeScannerView extends FrameLayout {

    private final SurfaceView mPreview;
    private final TextView    mTitle;
    private final TextView    mAction;

    /** Size of the camera frames as shown (after rotation), 0 while unknown */
    private int mFrameWidth  = 0;
    private int mFrameHeight = 0;

    public CodeScannerView(@NonNull Context context) {
        this(context, null);
    }

    public CodeScannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CodeScannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);

        mPreview = new SurfaceView(context);
        // Added first so that both labels lie on top of the preview.
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mTitle = makeLabel(context, 20);
        addView(mTitle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mAction = makeLabel(context, 16);
        mAction.setVisibility(View.GONE);
        addView(mAction, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private static TextView makeLabel(Context context, int textSizeSp) {
        final TextView label = new TextView(context);
        // 12 dp converted to pixels for the current screen density.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        // Black at about 60 % alpha, so the preview shows through the labels.
        label.setBackgroundColor(0x99000000);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        return label;
    }

    public void setTitle(@StringRes int title) {
        mTitle.setText(title);
    }

    public void setTitle(@Nullable String title) {
        mTitle.setText(title);
    }

    /** Shows the action that the scanned code is meant for below the preview. */
    public void setAction(@Nullable String action) {
        mAction.setText(action);
        // Null or empty text hides the label so it takes no space.
        mAction.setVisibility(action == null || action.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The surface that the camera preview is drawn on */
    SurfaceHolder getSurfaceHolder() {
        return mPreview.getHolder();
    }

    /** Tells the size of the camera frames as shown, so the preview keeps their aspect ratio. */
    void setFrameSize(int width, int height) {
        // A layout is requested only on a real change, so repeated calls with the same size cost
        // nothing.
        if (width != mFrameWidth || height != mFrameHeight) {
            mFrameWidth = width;
            mFrameHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super lays out all children first; only the preview's bounds are then overridden, while
        // the labels keep theirs.
        super.onLayout(changed, left, top, right, bottom);

        final int width = right - left;
        final int height = bottom - top;
        // Until both the frame size and a real view size are known, the preview keeps the
        // full-view bounds from super.
        if (mFrameWidth <= 0 || mFrameHeight <= 0 || width <= 0 || height <= 0)
            return;

        // Scale the frame so that it covers the view, then centre it
        final float scale = Math.max((float) width / mFrameWidth, (float) height / mFrameHeight);
        final int previewWidth = Math.round(mFrameWidth * scale);
        final int previewHeight = Math.round(mFrameHeight * scale);
        final int previewLeft = (width - previewWidth) / 2;
        final int previewTop = (height - previewHeight) / 2;
        mPreview.layout(previewLeft, previewTop, previewLeft + previewWidth, previewTop + previewHeight);
    }
}
