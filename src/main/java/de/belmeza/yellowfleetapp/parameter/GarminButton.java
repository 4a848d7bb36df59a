package de.belmeza.yellowfleetapp.parameter;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Keep;

import de.belmeza.yellowfleetapp.core.module.ModuleManager.EModule;
import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Intent entry points used to handle garmin's custom buttons
 */
@Keep
public class GarminButton extends Activity
{
	// The log tag
	private static final String TAG = "Navigator-Garmin790-Button";

	// The module to open
	private final EModule mModule;

	/**
	 * Constructor
	 * @param mod The module to open
	 */
	protected GarminButton(EModule mod) {
		// The subclasses fix the module; each one has a public no-argument constructor because
		// Android creates activities through it.
		this.mModule = mod;
	}

	/**
	 * On UI creation only
	 *
	 * @param savedInstanceState The bundle to save and restore actual view state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The module extra is written into the launching intent before processing, so
		// processButton always reads this class's module, whatever the caller sent.
		Logger.get().d(TAG + '-' + mModule,"onCreate()");

		// Put the module id as parameter
		getIntent().putExtra(BaseButton.PARAMETER_MODULE, mModule.mask());

		// Call the super
		super.onCreate(savedInstanceState);

		// Try to process the intent
		try {
			// Do it
			BaseButton.processButton(TAG + '-' + mModule,true, this, getIntent());
		}
		catch(Throwable t) {
			// Log
			Logger.get().a(TAG + '-' + mModule,"onCreate()", t);
		}
		finally {
			// And done...
			finish();
		}
	}
}
