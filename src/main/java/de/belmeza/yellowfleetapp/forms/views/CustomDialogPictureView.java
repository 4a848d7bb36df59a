/*
 * Picture form element with three listeners. A tap on the empty view notifies index 0, and the
 * free action button switches between a gallery search (index 1) and a delete (index 2), depending
 * on whether an image is shown.
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.os.Vibrator;
import android.view.View;

import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;

public class CustomDialogPictureView extends CustomDialogImageBaseView
{
	public CustomDialogPictureView(Fragment fragment, Vibrator vibrator, Backend backend, int elementId, String value, Consumer<Integer> listener, Consumer<Integer> secondListener, Consumer<Integer> thirdListener) {
		super(fragment, vibrator, backend, elementId, R.string.picture_record, R.drawable.ic_add_photo,R.drawable.ic_baseline_image_search_24, R.color.picture_background, value, listener, secondListener, thirdListener);

		// Show the free action button from the start
		mBtnFreeAction.setVisibility(View.VISIBLE);
	}

	/**
	 * The base version hides the button when no image is set. This override keeps the button
	 * visible and makes its icon and click index follow the image state.
	 */
	@Override
	protected void postProcessOnSet(boolean imageSet) {
		if (imageSet) {
			// Show delete button
			setIconSecond(R.drawable.ic_delete);
			setOnClickIndex(2);
		} else {
			// Use the search button to let user choose from gallery
			setIconSecond(R.drawable.ic_baseline_image_search_24);
			setOnClickIndex(1);
		}
	}

	@Override
	protected String getChipText() {
		return "JPG";
	}
}
