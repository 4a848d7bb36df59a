package de.belmeza.yellowfleetapp.parameter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * Broadcast receiver to open a module from anywhere
 */
@Keep
public class ModuleButton extends BroadcastReceiver {
	// The log tag
	private static final String TAG = "ModuleButton";

	/**
	 * Receives and executes a module button action
	 *
	 * @param context execution context
	 * @param intent arrived intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.get().d(TAG, "onReceive()");

		try {
			// false: a receiver cannot open the module itself, so processButton starts the home
			// activity or sends the redirect broadcast instead.
			BaseButton.processButton(TAG, false, context, intent);
		}
		catch(Exception ex) {
			// Errors are only logged, so a failing button never breaks the receiver.
			Logger.get().a(TAG, "onReceive()", ex);
		}
	}
}
