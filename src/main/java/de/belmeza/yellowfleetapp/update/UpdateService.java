/*
 * An IntentService with intent extra keys and status codes; its receiver methods keep no state,
 * isRunning answers true on every call, and onHandleIntent ignores its intent.
 */
package de.belmeza.yellowfleetapp.update;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

/**
 * An {@link IntentService} subclass for handling asynchronous background task for the application update.
 *
 * @see IntentService
 */
public class UpdateService extends IntentService
{
	private static final String TAG = "UpdateService";

	public static final String EXTRA_SHOW_NOTIFICATION = "de.belmeza.yellowfleetapp.update.extra.EXTRA_SHOW_NOTIFICATION";
	public static final String EXTRA_ONLY_PROCESS = "de.belmeza.yellowfleetapp.update.extra.EXTRA_ONLY_PROCESS";
	/**
	 * The three status codes differ from each other, so a receiver can tell them apart.
	 */
	public static final int STATUS_RUNNING = 10;
	public static final int STATUS_ERROR = 20;
	public static final int STATUS_FINISHED = 30;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public UpdateService() {
		super("UpdateService");
	}

	public static void setReceiver(ResultReceiver receiver) {}
	public static void removeReceiver() {}
	public static boolean isRunning() { return true; }

	@Override
	protected void onHandleIntent(Intent intent) {}
}
