/*
 * Signature form element built on the image base view, with a delete icon on its free action
 * button and no background (backId 0).
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.os.Vibrator;

import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;

public class CustomDialogSignatureView extends CustomDialogImageBaseView
{
	public CustomDialogSignatureView(Fragment fragment, Vibrator vibrator, Backend backend, int elementId, String view, Consumer<Integer> listener, Consumer<Integer> secondListener) {
		super(fragment, vibrator, backend, elementId, R.string.signature_set, R.drawable.ic_draw, R.drawable.ic_delete, 0, view, listener, secondListener);
	}

	/**
	 * Picks the plain ImageView branch in the base view instead of the overlay, so the preview is
	 * capped at the height set for the screen orientation.
	 */
	@Override
	protected boolean isSignatureMode() {
		return true;
	}
}
