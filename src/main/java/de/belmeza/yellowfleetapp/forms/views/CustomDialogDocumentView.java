/*
 * Document form element built on the image base view in overlay mode, labelled with a "PDF" chip
 * and shown through the first file of its stored path.
 */
package de.belmeza.yellowfleetapp.forms.views;

import android.os.Vibrator;

import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.forms.model.Backend;

public class CustomDialogDocumentView extends CustomDialogImageBaseView
{
	public CustomDialogDocumentView(Fragment fragment, Vibrator vibrator, Backend backend, int elementId, String view, Consumer<Integer> listener, Consumer<Integer> secondListener) {
		super(fragment, vibrator, backend, elementId, R.string.scan_document, R.drawable.ic_document_scanner_24, R.drawable.ic_delete, R.color.picture_background, view, listener, secondListener);
	}

	/**
	 * Turns the overlay on, so each resolved value also shows a page count: the number of files in
	 * a directory, or 1 for a single file.
	 */
	@Override
	protected boolean showOverlay() {
		return true;
	}

	@Override
	protected String getChipText() {
		return "PDF";
	}
}
