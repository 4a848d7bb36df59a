package de.belmeza.yellowfleetapp.ui;

import android.os.Bundle;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;

public class UpdateActivity extends BaseActivity {

	/**
	 * Shows that the functionality is not available and closes the activity
	 * @param bundle Saved instance state
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// This screen never shows content; it toasts that the feature is unavailable and closes at
		// once.
		AppUtils.toast(R.string.functionality_not_available, true);
		finish();

	}
}
