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
 * Form field that shows a picture taken or chosen for it. The file path is kept as a keyed tag on
 * the image view. That tag alone decides hasValue and getValue; the bitmap only mirrors it.
 */
public class CustomDialogPictureView extends CustomDialogBaseView {
    private static final String TAG = "CustomDialogPictureView";

    /// UI references
    private ImageView mPicture;
    private TextView  mValue;

    /* Constructor */

    @SuppressWarnings("unchecked")
    public CustomDialogPictureView(Fragment origin, final Backend backend, int id,
                                   final String value,
                                   final ChainableFuture.Consumer<Integer> takePhotoClickListener,
                                   final ChainableFuture.Consumer<Integer> chooseCameraClickListener) {

        // Both listeners go to the base view, and onClick chooses between them by the index it
        // passes to onClickNotify.
        super(origin, backend, id, takePhotoClickListener, chooseCameraClickListener);

        // Initialize UI
        init(origin.requireContext(), value);
    }

    /* Implemented methods and overridden methods */

    /**
     * Initialize layout content.
     */
    private void init(Context context, String value) {
        Logger.get().d(TAG, "init()");

        // Set icons and menu items
        mOpenGallery.setVisibility(View.VISIBLE);

        // Get icon view from base custom view and set up
        setIcon(R.drawable.ic_add_photo);

        // Get value view from base custom view and set up the value view
        mValue = new TextView(context);
        mValue.setText(R.string.picture_record);
        mValue.setTextColor(getDefaultColor());
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setControlView(mValue);

        // Set maximum height of the image depending on the orientation
        final int maxHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                              ? context.getResources().getDimensionPixelSize(R.dimen.raster50)
                              : context.getResources().getDimensionPixelSize(R.dimen.raster22);

        // Create new instance of ImageView and add it to the layout
        mPicture = new ImageView(context);
        mPicture.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPicture.setBackgroundResource(R.color.picture_background);
        // The height cap follows the orientation at construction time. setValue reads the
        // orientation again, so a later load uses the one current then.
        mPicture.setMaxHeight(maxHeight);
        // The maximum height only takes effect while view bounds are adjusted.
        mPicture.setAdjustViewBounds(true);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
        mPicture.setLayoutParams(params);
        setControlView(mPicture);
        // Hidden until a picture is set, because the label and the picture are shown in turn.
        mPicture.setVisibility(View.GONE);

        // Add custom listener
        setClickListener(this);

        // Set value if it is not empty
        if(!value.isEmpty()) {
            // value must not be null, since isEmpty is called on it. A path whose file is missing
            // is ignored here, so the field starts empty without the edit flag being set.
            final File file = new File(value);
            if(file.exists()) {
                setValue(value);
            }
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
        // The tag is set as soon as setValue finds the file, before the bitmap is decoded. So this
        // can be true while the image is still loading, and it turns false again only if that load
        // fails.
        return mPicture.getTag(R.id.tag_custom_dialog_pic) != null;
    }

    /**
     * Get picture value.
     *
     * @return Current value in the picture view
     */
    @Override
    public File getValue() {
        if(hasValue()) {
            final String filePath = (String) mPicture.getTag(R.id.tag_custom_dialog_pic);
            return new File(filePath);
        }

        // Return value is empty
        return null;
    }

    /**
     * Set picture value.
     *
     * @param value Picture path to set in the picture view
     */
    @Override
    public void setValue(String value) {
        Logger.get().d(TAG, "setValue() " + value);

        // Check if photo exist otherwise ignore taken photo
        final File file = new File(value);

        // Set summary type to 'info'
        setSummary(SummaryType.INFO, "");

        // Set edit flag to define that value is in edit mode
        setEditFlag();

        // If file not exists remove presented image
        if(!file.exists()) {
            mValue.setVisibility(View.VISIBLE);
            mPicture.setTag(R.id.tag_custom_dialog_pic, null);
            mPicture.setVisibility(View.GONE);
        }

        // Otherwise load and display the image
        else {
            // Set maximum height of the image depending on the orientation
            final int maxHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                                  ? getResources().getDimensionPixelSize(R.dimen.raster50)
                                  : getResources().getDimensionPixelSize(R.dimen.raster22);
            // Decoding and scaling run off the UI thread, and only the finished bitmap is handed
            // to the image view on the UI thread. The target rectangle bounds only the height,
            // matching the image view's maximum height.
            ChainableFuture.produceAsync(() -> {
                        // Load photo as new bitmap
                        return BitmapFactory.decodeFile(file.getAbsolutePath());
                    })
                    .thenApplyAsync(original -> {
                        // Compress for smallest size and quality
                        return CameraUtils.compressForTarget(original, new Rect(0, 0, 0, maxHeight));
                    })
                    .thenAcceptUI(compressed -> {
                        // Display compressed bitmap
                        mPicture.setImageBitmap(compressed);
                    }).whenCompleteUI((result, error) -> {
                // If UI error occurred: Log error and remove image
                if(error != null) {
                    // This runs after the tag was already set below. On failure it undoes that,
                    // and the field counts as empty again.
                    Logger.get().a(TAG, "setValue()", error);
                    mValue.setVisibility(View.VISIBLE);
                    mPicture.setTag(R.id.tag_custom_dialog_pic, null);
                    mPicture.setVisibility(View.GONE);
                }
            });

            mValue.setVisibility(View.GONE);
            mPicture.setTag(R.id.tag_custom_dialog_pic, value);
            mPicture.setVisibility(View.VISIBLE);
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

        // The gallery button notifies index 1. Any other click, including the row itself, notifies
        // index 0.
        if(v.getId() == R.id.insert_from_gall_btn)
            onClickNotify(1);
        else onClickNotify(0);
    }

    /**
     * Update ui if contrast mode changed.
     *
     * @param contrast Different color mode setting for high contrast mode if enabled
     */
    @Override
    public void onContrastChanged(final boolean contrast) {
        super.onContrastChanged(contrast);

        mValue.setTextColor(contrast ? getContrastColor() : getDefaultColor());

        // Set new icon for "gallery" item if there is a change in the contrast mode
        mOpenGallery.setImageResource(contrast ? R.drawable.ic_baseline_image_search_white_48 : R.drawable.ic_baseline_image_search_24);
    }
}
