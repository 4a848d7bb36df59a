package de.belmeza.yellowfleetapp.parameter;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleManager.EModule;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.HomeMainActivity;

/**
 * Simple base button task handling
 */
@Keep
public class BaseButton {

	// The name of the additional parameter to open a module
	public static final String PARAMETER_MODULE = "module_button";

	// The action for the broadcast message to redirect a button call
	public static final String ACTION_REDIRECT = "de.belmeza.yellowfleetapp.intent.action.MODULE_BUTTON_CLICKED_REDIRECT";

	/**
	 * Receives and executes a button action
	 * @param logTag the log tag
	 * @param fromActivity indicates if this call made from inside an activity
	 * @param context execution context
	 * @param intent arrived intent
	 */
	public static void processButton(final String logTag, boolean fromActivity, @NonNull final Context context, @NonNull final Intent intent) {
		// Get needed info's
		final String lastActivity = YellowFleetApp.getLastActivity();
		// When the intent carries no module extra, -1 is handed to the lookup.
		final EModule modId = EModule.lookUp(intent.getLongExtra(PARAMETER_MODULE, -1));

		// Log
		Logger.get().d(logTag, "processButton() LastActivity: " + lastActivity + " Module: "+ modId);

		// Module available?
		if (!ModuleManager.get().exists(modId.mask())) {
			// Modules that are not available end here, and nothing is started.
			Logger.get().i(logTag, "processButton() ModuleId doesn't exists. (" + modId + ")." );
			return;
		}

		// App not startet?
		if (lastActivity.isEmpty()) {
			// Start the home activity with the module to open -> force creating a new task
			context.startActivity(new Intent(context, HomeMainActivity.class).putExtra("parameter_start_module", modId.mask()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			// After a cold start nothing else runs here; the home activity receives the module
			// through its start parameter.
			return;
		}

		// Call not from inside an activity
		if( !fromActivity ) {
			// The context to redirect the call has to be the actual home activity
			context.sendBroadcast(new Intent(ACTION_REDIRECT).putExtra(PARAMETER_MODULE, modId.mask()));
			// The redirect reuses PARAMETER_MODULE, so the receiving side reads the module id with
			// the same key.
			return;
		}

		// Get the module for the given id
		final ModuleItem module = ModuleManager.get().getModule(modId.mask());
		// The module can still be absent although exists() passed; then the button does nothing.
		if (module == null) {
			return;
		}

		// Module not yet open?
		if (!lastActivity.equals(module.getActivityClass().getSimpleName())) {
			// Do the module action -> this will open the module
			module.doAction(context);
			return;
		}

		// Module already open -> brings the app to foreground
		Logger.get().i(logTag, "processButton() Module already open. (" + module.getActivityClass().getSimpleName() + ")." );
		// This activity finishes at once, so starting it brings the task to the front without
		// opening the module a second time.
		context.startActivity(new Intent(context, FocusButton.class));
	}
}
