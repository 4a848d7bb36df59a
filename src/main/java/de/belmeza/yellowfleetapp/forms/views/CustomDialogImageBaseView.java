package de.belmeza.yellowfleetapp.forms.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.ImageManipulation;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.ui.SlideshowHistoryFragment;
import de.belmeza.yellowfleetapp.core.utils.CameraUtils;
import de.belmeza.yellowfleetapp.forms.model.Backend;
import de.belmeza.yellowfleetapp.forms.ui.FormImageOverlay;

import java.io.File;
import java.util.Objects;

/**
 * Shows the marker text until the value resolves to an existing image. After that it shows the
 * image container instead. Signature mode uses a plain ImageView limited to mMaxHeight; otherwise
 * a FormImageOverlay is used.
 */
class CustomDialogImageBaseView extends CustomDialogBaseView
{
	private final String             TAG = "CustomDialogImageBaseView";
	private final FrameLayout        mImageContainer;
	private final TextView           mValue;
	private       File               mImageFile = null;
	private       int                mIconSecond;
	private       int                mOnClickIndex;

	@Nullable
	private final ImageView          mImage;

	@Nullable
	private final FormImageOverlay   mImageOverlay;

	private final int                mMaxHeight;
	private       boolean            mContrastUI;

	@SafeVarargs
	protected CustomDialogImageBaseView(Fragment fragment, Vibrator vibrator, Backend backend, int elementId, int marker, int icon, int iconSecond, int backId, String value, Consumer<Integer>... onClickListener) {
		super(fragment, vibrator, backend, elementId, onClickListener);

		mIconSecond= iconSecond;
		// By default the free action button notifies the second listener.
		mOnClickIndex = 1;

		Context context = fragment.requireContext();
		mMaxHeight = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
					 ? context.getResources().getDimensionPixelSize(R.dimen.raster50)
					 : context.getResources().getDimensionPixelSize(R.dimen.raster22);

		// Show the free action button if available
		if (getClickableCount() > 1 && mIconSecond != 0)
			mBtnFreeAction.setImageResource(mIconSecond);

		// Set the default title and icon, which shown on empty state
		setIcon(icon);

		// Value holder field with no data. It will be hidden if a picture is set
		mValue = new TextView(context);
		mValue.setText(marker);
		mValue.setTextColor(getDefaultColor());
		mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL) );
		setControlView(mValue);

		// Container for the Image view, it will be show on pictures availability.
		int margin = context.getResources().getDimensionPixelSize(R.dimen.raster1);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mImageContainer = new FrameLayout(context);
		mImageContainer.setLayoutParams(params);
		mImageContainer.setPadding(0, margin, 0 , 0);

		// isSignatureMode() is called from this constructor, before subclass fields are
		// initialized. Overrides must return a constant and must not read their own fields.
		if (isSignatureMode()) {
			// For classic signature placeholder
			mImageOverlay = null;
			int padding = context.getResources().getDimensionPixelSize(R.dimen.raster2);

			// Configure the image control
			mImage = new ImageView(context);
			// A backId of 0 means no background.
			if (backId != 0)
				mImage.setBackgroundResource(backId);

			mImage.setPadding(0, padding, padding, padding);
			mImage.setMaxHeight(mMaxHeight);
			mImage.setAdjustViewBounds(true);
			mImage.setLayoutParams(params);
			mImageContainer.addView(mImage);
		} else {
			// For the image overlay logic
			mImage = null;
			mImageOverlay = new FormImageOverlay(context);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
			mImageOverlay.setLayoutParams(lp);
			mImageContainer.addView(mImageOverlay);
		}

		// Hide the container from the start, will be shown if an image is available.
		setControlView(mImageContainer);
		mImageContainer.setVisibility(View.GONE);
		mImageContainer.setOnClickListener(v -> onImageClicked());

		// The click should be forwarded to onClick as if done on the view itself.
		setClickListener(this);

		// Set the initial value
		if (!value.isEmpty())
			setValue(value);
	}

	protected void postProcessOnSet(boolean imageSet) {
		mBtnFreeAction.setVisibility(imageSet ? View.VISIBLE :View.GONE);
	}

	private ImageMetaData resolveImageMetadata(String path) {
		if (path.isBlank())
			return new ImageMetaData(null, false, 0, false);

		File base = new File(path);

		if ( ! base.exists())
			return new ImageMetaData(null, false, 0, false);

		// directory logic (signature + overlay)
		if (base.isDirectory()) {
			// listFiles may return null. Then the count is 0 and there is no preview.
			File[] files = base.listFiles();
			int count = files != null ? files.length : 0;

			// The first listed entry serves as the preview. pageCount counts every entry in the
			// directory.
			File firstPage = (files != null && files.length > 0) ? files[0] : null;

			return new ImageMetaData(firstPage, true, count, firstPage != null && firstPage.exists());
		}

		// single image file (picture view)
		return new ImageMetaData(base, false, 1, true);
	}

	@Override
	public void setValue(final String value)
	{
		// Set the summary to info mode to an empty string, so we can set an image
		setSummary(SummaryType.INFO, "");

		// mImageFile is set synchronously, before the metadata resolves. A result is applied only
		// while mImageFile still belongs to the value that requested it.
		mImageFile = (value != null && !value.isBlank()) ? new File(value) : null;

		if (value == null || value.isBlank()) {
			updateUiState(null);
			return;
		}

		// Filesystem checks run off the UI thread. The UI is updated only in the UI-thread
		// completion.
		final File requested = mImageFile;
		ChainableFuture.produceAsync(() -> resolveImageMetadata(value), DefaultExecutor.instance())
			.whenCompleteUI((data, ex) -> {
				// A newer setValue replaced the file meanwhile; this result is outdated.
				if (mImageFile != requested)
					return;

				// A failed or empty resolution falls back to the empty state and shows the marker
				// text.
				if (ex != null || data == null) {
					updateUiState(null);
					return;
				}

				updateUiState(data);
			});
	}

	private void updateUiState(@Nullable ImageMetaData data)
	{
		// True only when a preview file is present. A blank path, a missing path or an empty
		// directory all give false.
		boolean hasImageImage = data != null && data.exists() && data.previewImage() != null;
		String ext = getChipText();

		if (mImageOverlay != null) {
			mImageOverlay.setChipText(ext);   // e.g. "PDF"
			mImageOverlay.setSize(FormImageOverlay.OverlaySize.SMALL);

			if (data != null && showOverlay()) {
				mImageOverlay.setOverlayVisible(true);
				mImageOverlay.setPageCount(data.pageCount());
				mImageOverlay.setStatusText("");
				mImageOverlay.setVisibility(View.VISIBLE);
			} else {
				mImageOverlay.setOverlayVisible(false);
			}
		}

		if (hasImageImage) {

			ImageView imageView = null;

			if (isSignatureMode()) {
				// Only the classical signature element use the image view for loading
				imageView = mImage;
			} else if (mImageOverlay != null) {
				imageView = mImageOverlay.getImageView();
			}

			if (imageView != null) {
				CameraUtils.ImageLoaderBuilder ib = CameraUtils.ImageLoaderBuilder.instance(data.previewImage(), imageView)
					.fadeIn()
					.scaling(ImageView.ScaleType.CENTER_INSIDE);

				// Optimize the view lifecycle handling for the image load (only if current fragment is loaded).
				if (mFragment.getView() != null)
					ib.lifecycle(mFragment.getViewLifecycleOwner());

				if (isSignatureMode())
					ib.maxHeight(mMaxHeight);

				ib.load();
			}
		} else {
			// Clears any previously loaded image so a stale preview is not kept.
			if (mImage != null)
				mImage.setImageDrawable(null);
			if (mImageOverlay != null)
				mImageOverlay.getImageView().setImageDrawable(null);
		}

		// Show value if no image associated
		mValue.setVisibility(!hasImageImage ? View.VISIBLE : View.GONE);
		mImageContainer.setVisibility(hasImageImage ? View.VISIBLE : View.GONE);

		// Subclass hook. By default the free action button is visible only while an image is
		// shown.
		postProcessOnSet(hasImageImage);
	}

	protected boolean isSignatureMode()
	{
		return false;
	}

	protected boolean showOverlay()
	{
		return false;
	}

	protected String getChipText()
	{
		return "";
	}

/* View.OnClickListener implementation ****************************************************************/

	/**
	 * Overwrite the onClick() method to handle the button click in image mode
	 *
	 * @param v The view that was clicked.
	 */
	@Override
	public void onClick(View v)
	{
		// Is the free action button clicked?
		if (v.getId() == R.id.btn_free_action)
			onClickNotify(mOnClickIndex);
		// Is the view has an image associated?
		else if (mImageContainer.getVisibility() == View.VISIBLE)
			onImageClicked();
		else
			onClickNotify(0);
	}

	/**
	 * Opens the slideshow only when a file is set and the fragment is attached. If state is
	 * already saved it does nothing, because committing the show transaction at that point would
	 * throw.
	 */
	private void onImageClicked()
	{
		// If an image is set, then open the slideshow
		if (mImageFile == null || !mFragment.isAdded() || mFragment.getParentFragmentManager().isStateSaved())
			return;

		// The callback reads mOnClickIndex when it runs, not when it is created. It therefore
		// notifies the free action index that is current at that moment.
		FragmentTransaction transaction = mFragment.getParentFragmentManager().beginTransaction();
		// We use the CustomDialogBaseView::onClickNotify() here to also trigger the click listeners registered from extern
		SlideshowHistoryFragment.getFileInstance(mImageFile, mOriginalTitle, () -> onClickNotify(mOnClickIndex)).show(transaction, "slideshow");
	}

/* CustomDialogBaseView implementation ****************************************************************/

	/**
	 * Change the contrast of the view
	 *
	 * @param contrast If true, then change to high contrast
	 */
	@Override
	public void onContrastChanged(boolean contrast)
	{
		super.onContrastChanged(contrast);
		// Stored so that later icon updates use the same contrast color.
		mContrastUI = contrast;

		// Change the text color
		mValue.setTextColor(contrast ? getContrastColor() : getDefaultColor());

		updateSecondActionButton();
	}

	/**
	 * Release the image drawables when the view is detached.
	 */
	@Override
	protected void onDetachedFromWindow() {
		// The drawables are released on detach and are only reloaded by a later setValue.
		super.onDetachedFromWindow();

		if (mImage != null)
			mImage.setImageDrawable(null);
		if (mImageOverlay != null)
			mImageOverlay.getImageView().setImageDrawable(null);
	}

	/**
	 * The untinted icon is set first. updateSecondActionButton then replaces it with a tinted copy
	 * when its condition holds.
	 */
	public void setIconSecond(int resId) {
		mIconSecond = resId;
		mBtnFreeAction.setImageResource(mIconSecond);
		updateSecondActionButton();
	}

	private void updateSecondActionButton()
	{
		if (getClickableCount() > 1 && mIconSecond != 0)
			mBtnFreeAction.setImageDrawable(ImageManipulation.getColoredDrawableDirect(getContext(), mIconSecond, mContrastUI ? getContrastColor() : getDefaultColor(), true));
	}

	public void setOnClickIndex(int index) {
		mOnClickIndex = index;
	}

	private static final class ImageMetaData {

		private final File    previewImage;
		private final boolean isDirectory;
		private final int     pageCount;
		private final boolean exists;

		private ImageMetaData(File previewImage, boolean isDirectory, int pageCount, boolean exists) {
			this.previewImage = previewImage;
			this.isDirectory = isDirectory;
			this.pageCount = pageCount;
			this.exists = exists;
		}

		public boolean exists() {
			return exists;
		}

		public boolean isDirectory() {
			return isDirectory;
		}

		public int pageCount() {
			return pageCount;
		}

		public File previewImage() {
			return previewImage;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof ImageMetaData))
				return false;

			ImageMetaData other = (ImageMetaData) o;
			return isDirectory == other.isDirectory && exists == other.exists && pageCount == other.pageCount
				&& Objects.equals(previewImage, other.previewImage);
		}

		@Override
		public int hashCode() {
			return Objects.hash(previewImage, isDirectory, pageCount, exists);
		}

		@Override
		public String toString() {
			return "ImageMetaData[previewImage=" + previewImage + ", isDirectory=" + isDirectory
				+ ", pageCount=" + pageCount + ", exists=" + exists + "]";
		}
	}

}
