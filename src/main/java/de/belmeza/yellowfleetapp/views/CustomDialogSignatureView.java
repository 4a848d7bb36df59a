package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.File;

/**
 * Form field that shows a captured signature image. Its file path is kept as the image view's
 * plain, unkeyed tag, which alone decides hasValue and getValue. Any other use of setTag on this
 * view would change that.
 */
public class CustomDialogSignatureView extends CustomDialogBaseView {
    private static final String TAG = "CustomDialogSignatureView";

    /// UI references
    private ImageView mSignature;
    private TextView  mValue;

    /* Constructor */

    @SuppressWarnings("unchecked")
    public CustomDialogSignatureView(Fragment origin, final Backend backend, int id,
                                     final String value,
                                     final ChainableFuture.Consumer<Integer> signatureClickListener) {

        // Only one listener is registered, so every click notifies index 0.
        super(origin, backend, id, signatureClickListener);

        // Initialize UI
        init(origin.requireContext(), value);
    }

    /* Implemented methods and overridden methods */

    /**
     * Initialize layout content.
     */
    private void init(Context context, String value) {
        Logger.get().d(TAG, "CustomDialogSignatureView()");

        // Get icon view from base custom view and set up
        setIcon(R.drawable.ic_draw);

        // Get value view from base custom view and set up the value view
        mValue = new TextView(context);
        mValue.setText(R.string.signature_set);
        mValue.setTextColor(getDefaultColor());
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setControlView(mValue);

        // Get signature padding
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.raster2);

        // Set maximum height of the image depending on the orientation
        final int maxHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                              ? getResources().getDimensionPixelSize(R.dimen.raster50)
                              : getResources().getDimensionPixelSize(R.dimen.raster22);

        // Create new instance of ImageView and add it to the layout
        mSignature = new ImageView(context);
        mSignature.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mSignature.setBackgroundResource(R.color.signature_background);
        // Padding goes on top, right and bottom only; the left edge stays flush.
        mSignature.setPadding(0, padding, padding, padding);
        // The height cap follows the orientation at construction time, and setValue reads it again
        // for each load.
        mSignature.setMaxHeight(maxHeight);
        // The maximum height only takes effect while view bounds are adjusted.
        mSignature.setAdjustViewBounds(true);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
        mSignature.setLayoutParams(params);
        setControlView(mSignature);
        mSignature.setVisibility(View.GONE);

        // Add custom listener
        setClickListener(this);

        // Set value if it is not empty
        if(!value.isEmpty() && new File(value).exists()) {
            setValue(value);
        }
    }

    /**
     * Returns the status of having a valid value.
     * Also indicates whether the value is mandatory and missing.
     *
     * @return False: value needs to be chosen, True: is valid value
     */
    @Override
    public boolean hasValue() {
        // True from the moment setValue finds the file, before decoding ends. It turns false again
        // only if loading fails.
        return mSignature.getTag() != null;
    }

    /**
     * Get signature value.
     *
     * @return Current value in the signature view
     */
    @Override
    public File getValue() {
        if(hasValue()) {
            final String filePath = (String) mSignature.getTag();
            return new File(filePath);
        }

        // Return value is empty
        return null;
    }

    /**
     * Set signature image value.
     *
     * @param value Image path to set in the signature view
     */
    @Override
    public void setValue(String value) {
        Logger.get().d(TAG, "setValue() " + value);

        // Check if signature exist otherwise ignore it
        final File file = new File(value);

        // Set summary type to 'info'
        setSummary(SummaryType.INFO, "");

        // Set edit flag to define that value is in edit mode
        setEditFlag();

        // If file not exists remove presented image
        if(!file.exists()) {
            mValue.setVisibility(View.VISIBLE);
            mSignature.setTag(null);
            mSignature.setVisibility(View.GONE);
        }

        // Otherwise load and display the image
        else {
            // Set maximum height of the image depending on the orientation
            final int maxHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                                  ? getResources().getDimensionPixelSize(R.dimen.raster50)
                                  : getResources().getDimensionPixelSize(R.dimen.raster22);
            // Decoding and scaling run in the background, and the bitmap is set on the UI thread.
            // Only the height bound is given to the scaler.
            ChainableFuture.produceAsync(() -> {
                        // Load signature as new bitmap
                        return BitmapFactory.decodeFile(file.getAbsolutePath());
                    })
                    .thenApplyAsync(original -> {
                        // Compress for smallest size and quality
                        return CameraUtils.compressForTarget(original, new Rect(0, 0, 0, maxHeight));
                    })
                    .thenAcceptUI(compressed -> {
                        // Display signature as compressed bitmap
                        mSignature.setImageBitmap(compressed);
                    }).whenCompleteUI((result, error) -> {
                // If UI error occurred: Log error and remove image
                if(error != null) {
                    // Runs after the tag was set below, so a failed load clears it and the field
                    // counts as empty again.
                    Logger.get().a(TAG, "setValue()", error);
                    mValue.setVisibility(View.VISIBLE);
                    mSignature.setTag(null);
                    mSignature.setVisibility(View.GONE);
                }
            });

            // Set before the load finishes, so the value is kept even while the image is still
            // blank.
            mSignature.setTag(value);
            mValue.setVisibility(View.GONE);
            mSignature.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle click events of inserted view-controls.
     *
     * @param v View which received the click event
     */
    @Override
    public void onClick(final View v) {
        Logger.get().d(TAG, "onClick()");
        onClickNotify(0);
    }

    /**
     * Update ui if contrast mode changed.
     *
     * @param contrast Different color mode setting for high contrast mode if enabled
     */
    @Override
    public void onContrastChanged(final boolean contrast) {
        super.onContrastChanged(contrast);

        // Only the label colour changes with contrast; there is no gallery icon to swap here.
        mValue.setTextColor(contrast ? getContrastColor() : getDefaultColor());
    }
}
