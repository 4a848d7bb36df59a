/*
 * Opens the form described by a GraphUiEvent.FormData once an activity is running and the driver
 * is operational. Event processing resolves the dialog, then queues a task with PendingPool for
 * MAIN_UI_START. If addOrExecute returns false, the app's HomeActivity is started so that a UI
 * start eventually occurs. On the UI side, if the driver is not yet operational, the launch is
 * stored in mPendingLaunches and a local broadcast receiver is registered. The first broadcast
 * seen while the driver is operational replays every stored launch through PendingPool. The pool
 * future is completed either when the form finishes or immediately when the launch is deferred.
 */
package de.belmeza.yellowfleetapp.ui.event;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import androidx.activity.ComponentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.app.libyfapl.graph.IEventHandler;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.database.PnfTable.ID_TYPE;
import de.belmeza.yellowfleetapp.forms.FormUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.model.Level;
import de.belmeza.yellowfleetapp.ui.HomeActivity;

public class ShowFormHandler extends IEventHandler<Void> {
	private final static String TAG = "DriverAuthenticationCore";

	// --------------------------------------------------------------------
	// Members

	private final List<Runnable>  mPendingLaunches  = new ArrayList<>();

	// --------------------------------------------------------------------
	// Internal methods

	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context aContext, Intent aIntent) {
			if (Driver.get().getAuthState().mStateOfAuth != Driver.State.OPERATIONAL)
				return;

			LocalBroadcastManager.getInstance(aContext).unregisterReceiver(mLocalReceiver);
			// Copying and clearing before running leaves the list empty before any launch starts
			// and keeps iteration off the live list.
			List<Runnable> lLaunches = new ArrayList<>(mPendingLaunches);
			mPendingLaunches.clear();
			for (Runnable lLaunch : lLaunches)
				lLaunch.run();
        }
    };

	/**
	 * Queues a fresh MAIN_UI_START task that opens the form without checking authentication again.
	 * The task's future completes once the form finishes, whether with a result or with an error.
	 */
	private static void launchOnMainUI(final CustomDialogTable aDialog, final boolean aRequired, final ID_TYPE aDialogType, final Level.FormInfo aTour) {
		PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, (aActivity, aFuture) ->
			FormUtils.launchAndForget(aDialog, aRequired, aDialogType, aTour, 0)
					 .whenCompleteAsync((aResult, aError) -> aFuture.complete(null)));
	}

	// --------------------------------------------------------------------
	// Overrides

	@Override
	public Void onEventProcessing(Graph.Completer<?> aCompleter, String aEventName, Object aData) throws Throwable {
		GraphUiEvent.FormData  lFormData    = (GraphUiEvent.FormData)aData;
		// Data built from a title has no dialog, so the dialog is built here from the cursor row
		// before that cursor is closed below.
		CustomDialogTable      lDialog      = (lFormData.mDialog != null) ? lFormData.mDialog : CustomDialogTable.getItem(lFormData.mFormDbEntry);
		boolean                lRequired    = lFormData.mRequired;
		PnfTable.ID_TYPE       lType        = lFormData.mDialogType;
		Level.FormInfo         lTourInfo    = lFormData.mTourInfo;

		// Every field is copied into a local first, so the deferred lambda never touches lFormData
		// or its cursor.
		final boolean lExecuted = PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, aCompleter, aEventName, (aActivity, aFuture) -> {
			Logger.get().d(TAG, "ShowFormHandler-GUI: evaluate the form opening");

			executeOnUi(aActivity, lDialog, lRequired, lType, aFuture, lTourInfo);

			return null;
		});

		if (!lExecuted)
			selfLaunch();

		// The cursor is closed whether or not the task ran, which is safe because the dialog has
		// already been read from it.
		if (lFormData.mFormDbEntry != null)
			lFormData.mFormDbEntry.close();

		return null;
	}
	
	private void executeOnUi(ComponentActivity aActivity, final CustomDialogTable aDialog, final boolean aRequired, final ID_TYPE aDialogType, final ChainableFuture<Void> aFuture, final Level.FormInfo aTour) {
		if (Driver.get().getAuthState().mStateOfAuth != Driver.State.OPERATIONAL) {
			Logger.get().d(TAG, "ShowFormHandler-GUI: driver is not available -> wait for portal");
			// Remember the form until the driver is operational
			mPendingLaunches.add(() -> launchOnMainUI(aDialog, aRequired, aDialogType, aTour));

			// Registers the local receiver for the broadcast.
			LocalBroadcastManager.getInstance(aActivity).registerReceiver(mLocalReceiver, new IntentFilter("action_config_driver_auth_state_wait"));

			// The future is completed at once so the pool is not kept waiting; the form comes back
			// later as a new task through launchOnMainUI.
			aFuture.complete(null);

			return;
		}

		Logger.get().d(TAG, "ShowFormHandler-GUI: start the form");

		// whenCompleteAsync runs on success and on error alike, so the future always completes;
		// the result itself is discarded.
		FormUtils.launchAndForget(aDialog, aRequired, aDialogType, aTour, 0)
				 .whenCompleteAsync((aResult, aError) -> aFuture.complete(null));
	}

	/**
	 * Brings HomeActivity up from the application context so that a MAIN_UI_START can happen. Any
	 * failure is only logged and is never passed back to the caller.
	 */
	private static void selfLaunch() {
		try {
			Context   lContext = YellowFleetApp.getAppContext();
			Intent	  lIntent	= null;

			Logger.get().d(TAG, "ShowFormHandler-GUI: Try to self launch");

			lIntent = Intent.makeMainActivity(new ComponentName(lContext, HomeActivity.class));
			// NEW_TASK is required to start an activity from a non-activity context, and together
			// with CLEAR_TASK any existing task is cleared before HomeActivity starts.
			lIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				   .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				   .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			lContext.startActivity(lIntent);
		}
		catch (Throwable lEx) {
			Logger.get().e(TAG, "ShowFormHandler-GUI: Self launch failed", lEx);
		}
	}
}
