/*
 * Builds the support settings screen from a preference XML, hides entries that do not apply to the
 * current connection, modules or terminal mode, and routes each preference click by key to a
 * handler. Most actions that change state go through a confirmation dialog built with
 * BaseDialogInline. They run their work off the UI thread via ChainableFuture and come back to the
 * UI thread for summaries, toasts or restarts. Every preference lookup goes through
 * sureFindPreference, so a missing key is logged instead of crashing. Navigator, virtual car and
 * beacon scanner summaries are filled in onCreate; installer, driver sync and logging are
 * refreshed on each onResume, which also registers a local broadcast receiver until onPause.
 */
package de.belmeza.yellowfleetapp.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.apicache.ApiCore;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.VirtualCar;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.navigator.SelectNavigatorWithUI;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.FileAppender;
import de.belmeza.yellowfleetapp.logger.LogCatAppender;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.upload.dev.AppContentFiles;

import java.util.Objects;

public class SupportFragment extends PreferenceFragmentCompat {
	private static final String TAG = "SupportF";

	/**
	 * Resource id taken from the theme attribute yfSolidColor, or R.color.highlight when the theme
	 * does not set it; used only to colour the vehicle part of the virtual car title.
	 */
	private int mColorHighlight;

	/**
	 * Looks up a preference by key and hands it to the consumer as the type the consumer expects.
	 * A null lookup is logged at assert level and skipped. Because the cast is unchecked and
	 * erased, a wrong preference type only fails inside consume, as a ClassCastException, and that
	 * is caught and logged like any other throwable from the consumer.
	 */
	private <T extends Preference> void sureFindPreference(CharSequence key, Consumer<T> fnValid) {
		@SuppressWarnings("unchecked")
		T preference = (T)findPreference(key);
		if(preference != null) {
			try {
				fnValid.consume(preference);
			}
			catch(Throwable t) {
				Logger.get().e(TAG, "sureFindPreference()", t);
			}
		}
		else {
			Logger.get().a(TAG, "sureFindPreference(): findPreference returns null by " + key);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before every findPreference call below; without the inflated hierarchy each
		// lookup returns null and each removal or summary is just logged.
		addPreferencesFromResource(R.xml.pref_support);

		FragmentActivity activity = requireActivity();
		// Reads one attribute; try-with-resources closes the styled attribute array as soon as the
		// id is taken.
		try(TypedArray attr = activity.obtainStyledAttributes(new int[]{ R.attr.yfSolidColor })) {
			mColorHighlight = attr.getResourceId(0, R.color.highlight);
		}

		// The extra defaults to false, so when the starting intent lacks it the log upload entry
		// is removed as if not connected.
		if(!activity.getIntent().getBooleanExtra("extra.yf.connected", false)) {
			//	Remove log upload if not connected
			PreferenceCategory debugCat = findPreference("pref_debugging");
			if (debugCat != null) {
				sureFindPreference("prop_support_logging_upload", debugCat::removePreference);
			}
		}

		//	If no worktime module is present and no terminal, remove API cache button
		if(!ModuleManager.get().exists(ModuleManager.EModule.WORKTIME_V3.mask()) && !MainUIConfigurator.instance().isTerminal()) {
			// The API cache entry stays when either the worktime V3 module exists or the device
			// runs as a terminal.
			PreferenceCategory rootCat = findPreference("pref_root_common");
			if (rootCat != null) {
				sureFindPreference("pref_remove_api_cache", rootCat::removePreference);
			}
		}

		//	If order module is not allowed remove delete all tours button
		if(!ModuleManager.get().isAllowed(ModuleManager.EModule.ORDER.mask())) {
			PreferenceCategory rootCat = findPreference("pref_root_common");
			if (rootCat != null) {
				sureFindPreference("pref_support_tours_reset", rootCat::removePreference);
			}
		}

		//	Get name of current navigator
		ChainableFuture.produceAsync(() -> {
			// Runs on a background thread: when acquireName returns a future, get() blocks until
			// the name is known; when it returns null, the navigator's plain name is used instead.
			ChainableFuture<Navigator.NavData> navData = Navigator.get().acquireName();
			if (navData == null) {
				return Navigator.get().navigatorName();
			}
			else {
				return navData.get().name();
			}
		}).thenAcceptUI(navName -> {
			GraphicHelper.ensureActivityBy(this);
			// Back on the UI thread, the resolved name becomes the navigator entry's summary.
			sureFindPreference("pref_navigator_selector", navPref -> navPref.setSummary(navName));
		});

		//	Appearance for virtual car
		appearanceVirtualCar();

		//	Beaconscanner settings
		int setting = getCurrentBeaconScannerSetting();
		// The stored value defaults to 0 when never set, so a fresh install shows the "always on"
		// label.
		setBeaconScannerSummary(setting);
	}

	/**
	 * Appearance for virtual car
	 */
	private void appearanceVirtualCar() {
		// Hidden first so the entry stays invisible on terminals and until the asynchronous lookup
		// answers; the callback makes it visible again. This method is also passed as the
		// after-disconnect callback, so it runs again to redraw the entry.
		sureFindPreference("pref_virtual_car_disconnect", car -> car.setVisible(false));

		if(!MainUIConfigurator.instance().isTerminal()) {
			VirtualCar.current(true, ChainableFuture.completedFuture(null)).thenAcceptUI(car -> {
				GraphicHelper.ensureActivityBy(this);
				sureFindPreference("pref_virtual_car_disconnect", pref -> {
					pref.setVisible(true);
					// With a bound vehicle the title names it in the highlight colour and the
					// summary is cleared; without one a generic title with a force-disconnect
					// summary is shown.
					if (car.hasVehicle()) {
						pref.setTitle(VirtualCar.formatFor(car.vehicle(), R.string.virtual_car_do_disconnect, mColorHighlight));
						pref.setSummary(null);
					}
					else {
						pref.setTitle(R.string.virtual_car_title);
						pref.setSummary(R.string.virtual_car_force_disconnect);
					}
				});
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// Paired with the registration in onResume, so the receiver only reacts while the fragment
		// is resumed and is never left registered after pause.
		LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(mLocalReceiver);
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		// Only these two actions reach the receiver, and it acts only on those carrying the
		// identifier "driver".
		filter.addAction("synchronization_sync_done");
		filter.addAction("synchronization_reset_done");
		LocalBroadcastManager.getInstance(requireContext()).registerReceiver(mLocalReceiver, filter);

		// These summaries are rebuilt on every resume so they show the current installer, driver
		// sync state and logger state after returning from elsewhere.
		setPackageInstaller();
		setDriverSync();
		setLog();
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.preference.PreferenceFragmentCompat#onPreferenceTreeClick(androidx.preference.Preference)
	 */
	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		Logger.get().d(TAG, "onPreferenceTreeClick() Key: " + preference.getKey());

		// Each handled key consumes the click by returning true; unknown keys fall through to the
		// superclass handling.
		switch(preference.getKey()) {
			case "pref_support_database_backup":
				makeDatabaseBackup();
				break;
			case "pref_support_logging":
				switchLogging();
				break;
			case BEACON_SCANNER_SETTING_PREF:
				chooseBeaconScannerSetting();
				break;
			case "pref_support_tours_reset":
				deleteAllTours();
				break;
			case "pref_support_reset_queue":
				doResetQueue();
				break;
			case "pref_virtual_car_disconnect":
				// The method reference receives the fragment, so the entry is redrawn on whatever
				// instance the dialog hands back.
				VirtualCar.askDisconnect(this, SupportFragment::appearanceVirtualCar);
				break;
			case "prop_support_logging_upload":
				uploadLogFiles();
				break;
			case "pref_navigator_selector":
				askActiveNavigator();
				break;
			case "pref_support_app_init":
				appInit();
				break;
			case "pref_support_driver_sync":
				doDriverSync();
				break;
			case "pref_remove_api_cache":
				removeApiCache();
				break;
			case "pref_support_factory_reset":
				doFactoryReset();
				break;
			default:
				return super.onPreferenceTreeClick(preference);
		}
		return true;
	}

	/**
	 * Delete all tours after confirmation
	 */
	private void deleteAllTours() {
		BaseDialogInline.advance(this, 1,
				new BaseDialog.Builder(this)
						.setTitle(R.string.delete_all_tours_title)
						.setMessage(R.string.clear_orders_question)
						.setCancelable(false)
						.setNegativeButton(android.R.string.cancel)
						.setPositiveButton(android.R.string.ok),
				(fragment, result) -> {
					// Only ACTION_POSITIVE deletes. Deletion runs in the background and gives no
					// feedback when it ends.
					if(result.action() == BaseDialog.ACTION_POSITIVE) {
						ChainableFuture.runAsync(() -> TourStorage.instance().deleteAll());
					}
				}).showForResult(1);
	}

	/**
	 * Called by the inline dialog at its lifecycle steps: CREATE_DIALOG fills the spinner and
	 * restores from state, which may be null; every other step saves the widgets into state, which
	 * must then be non-null.
	 */
	private void dlgLogOnAdjust(BaseDialogInline.AdjustData data) {
		if(data.step() == BaseDialogInline.Step.CREATE_DIALOG) {
			dialogLoggingCreated(data.dialog(), data.state());
		} else {
			dialogLoggingSave(data.dialog(), Objects.requireNonNull(data.state()));
		}
	}

	/**
	 * ACTION_POSITIVE applies the dialog choices and ACTION_NEGATIVE turns logging off. setLog
	 * always runs afterwards, so after any other action the switch snaps back to the logger's
	 * real state.
	 */
	private void dlgLogOnResult(BaseDialogInline.Result result) {
		if(result.action() == BaseDialog.ACTION_POSITIVE) {
			dialogLoggingResult(result.dialog());
		}
		else if(result.action() == BaseDialog.ACTION_NEGATIVE) {
			Logger.get().removeAllAppender();
			changeLoggingSetting(0);
		}
		setLog();
	}

	/**
	 * Create dialog
	 * @param dialog Dialog
	 * @param state dialog state, could be null
	 */
	private void dialogLoggingCreated(Dialog dialog, @Nullable Bundle state) {
		// The order of the six labels is the contract: dialogLoggingResult maps spinner position 0
		// to 5 onto the Android log levels, and saved state stores the position, not the level.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_dropdown_item);

		adapter.add("Verbose");
		adapter.add("Debug");
		adapter.add("Info");
		adapter.add("Warn");
		adapter.add("Error");
		adapter.add("Assert");

		Spinner spinner = dialog.findViewById(R.id.spSupportLogLevel);
		spinner.setAdapter(adapter);

		// On first creation there is no state, so the checkboxes keep their layout defaults and
		// the spinner stays at position 0 (Verbose).
		if(state != null) {
			CheckBox checkLogCat = dialog.findViewById(R.id.cbSupportLogcat);
			CheckBox checkFile = dialog.findViewById(R.id.cbSupportFile);

			checkLogCat.setChecked(state.getBoolean(SAVE_STATE_LOG_CAT));
			checkFile.setChecked(state.getBoolean(SAVE_STATE_LOG_FILE));
			spinner.setSelection(state.getInt(SAVE_STATE_LOG_LEVEL));
		}
	}

	/**
	 * Save dialog state
	 * @param dialog Dialog
	 * @param state dialog state
	 */
	private void dialogLoggingSave(Dialog dialog, Bundle state) {
		CheckBox checkLogCat = dialog.findViewById(R.id.cbSupportLogcat);
		CheckBox checkFile = dialog.findViewById(R.id.cbSupportFile);
		Spinner spinner = dialog.findViewById(R.id.spSupportLogLevel);

		state.putBoolean(SAVE_STATE_LOG_CAT, checkLogCat.isChecked());
		state.putBoolean(SAVE_STATE_LOG_FILE, checkFile.isChecked());
		// Stores the spinner position; the conversion to a Log constant happens only when the
		// dialog is confirmed.
		state.putInt(SAVE_STATE_LOG_LEVEL, spinner.getSelectedItemPosition());
	}

	/**
	 * Handle logging dialog result
	 * @param dialog Dialog
	 */
	private void dialogLoggingResult(Dialog dialog) {
		int iLogLvl;

		CheckBox checkLogCat = dialog.findViewById(R.id.cbSupportLogcat);
		CheckBox checkFile = dialog.findViewById(R.id.cbSupportFile);
		Spinner spinner = dialog.findViewById(R.id.spSupportLogLevel);

		//	If nothing is checked, remove all appenders
		if (!checkLogCat.isChecked() && !checkFile.isChecked()) {
			// With both outputs off, the logger loses all appenders and 0 is passed on;
			// changeLoggingSetting only stores that level if the logger still reports enabled.
			iLogLvl = 0;
			Logger.get().removeAllAppender();
		}
		else {
			// Converts the position to the Android level, e.g. position 3 gives Log.WARN (5) and
			// position 5 gives Log.ASSERT (7); an unexpected position falls back to Log.VERBOSE
			// (2).
			switch (spinner.getSelectedItemPosition()) {
				case 0:
					iLogLvl = Log.VERBOSE;
					break;
				case 1:
					iLogLvl = Log.DEBUG;
					break;
				case 2:
					iLogLvl = Log.INFO;
					break;
				case 3:
					iLogLvl = Log.WARN;
					break;
				case 4:
					iLogLvl = Log.ERROR;
					break;
				case 5:
					iLogLvl = Log.ASSERT;
					break;
				default:
					iLogLvl = Log.VERBOSE;
					break;
			}
			if (checkLogCat.isChecked()) {
				// Each checked output gets its own new appender; the chosen level is then applied
				// to all appenders at once.
				Logger.get().addAppender(new LogCatAppender("YFA"));
			}
			if (checkFile.isChecked()) {
				Logger.get().addAppender(new FileAppender());
			}
			Logger.get().setLogLevelAll(iLogLvl);
		}
		changeLoggingSetting(iLogLvl);
	}

	/**
	 * Change logging setting
	 * @param level new Log level
	 */
	private void changeLoggingSetting(int level) {
		// Enable comes from the logger's real state, not from the argument, and Level is
		// overwritten only while enabled. For example, turning logging off with level 0 stores
		// Enable false and keeps the previous Level.
		ConfigurationManager.Logging logging = ConfigurationManager.Logging.getLogging();
		logging.Enable = Logger.get().isEnabled();
		if(logging.Enable) {
			logging.Level = level;
		}
		ConfigurationManager.Logging.setLogging(logging);
	}

	/**
	 * Bundle keys for the logging dialog's checkbox and spinner state across recreation.
	 */
	private static final String SAVE_STATE_LOG_CAT = "saved_state_log_cat";
	private static final String SAVE_STATE_LOG_FILE = "saved_state_log_file";
	private static final String SAVE_STATE_LOG_LEVEL = "save_state_log_level";

	/**
	 * Enable logging and choose log level
	 */
	private void switchLogging() {
		// The switch has already toggled when the click arrives, so checked means the user just
		// turned logging on and must pick outputs and level; unchecked turns it off directly.
		sureFindPreference("pref_support_logging", (SwitchPreference logging) -> {
			if(logging.isChecked()) {
				BaseDialogInline.advance(this, 1,
						new BaseDialog.Builder(this, R.layout.dialog_log_settings)
								.setTitle(Objects.requireNonNull(logging.getTitle()).toString())
								.setPositiveButton(android.R.string.ok)
								.setNegativeButton(android.R.string.cancel)
								.setCancelable(false),
						SupportFragment::dlgLogOnAdjust, SupportFragment::dlgLogOnResult
				).showForResult(1);
			}
			else {
				//	Disable logging
				Logger.get().removeAllAppender();
				changeLoggingSetting(0);
			}
		});
	}

	/**
	 * Reinitialize app
	 */
	private void appInit() {
		Logger.get().d(TAG, "clickAppInit()");

		BaseDialogInline.advance(this, 1,
				new BaseDialog.Builder(this)
						.setTitle(R.string.application_initialize)
						.setMessage(R.string.application_must_be_restarted)
						.setCancelable(false)
						.setNegativeButton(android.R.string.cancel)
						.setPositiveButton(android.R.string.ok),
				(fragment, result) -> {
					if(result.action() == BaseDialog.ACTION_POSITIVE) {
						// The init flag is set before the restart so that it is already in place
						// when the app comes back up.
						ConfigurationManager.App.setInit(true);
						AppUtils.restart();
					}
		}).showForResult(1);
	}


	/**
	 * Make backup of database
	 */
	private void makeDatabaseBackup() {
		Logger.get().d(TAG, "clickDatabaseBackup()");

		//	Trigger database backup
		YellowFleetApp.createDatabaseBackup().whenCompleteUI((file, throwable) -> {
			// Runs on the UI thread: success shows a toast, while a failure is logged and its
			// message shown in an error dialog.
			if(throwable == null) {
				AppUtils.toast(R.string.backup_created, true);
			}
			else {
				Logger.get().e(TAG, "clickDatabaseBackup()", throwable);
				showError(throwable.getMessage());
			}
		});
	}

	/**
	 * Upload current log files
	 */
	private void uploadLogFiles() {
		//	Initiate upload
		ActionManager.Completer completer = ActionManager.instance().begin(ModuleIdentifiers.DEV_CONTENT_UPLOAD);
		// Read now, while the fragment is attached; the completion callback runs asynchronously
		// and may run after the fragment is gone.
		final String failedReason = getString(R.string.activities_notify_dev_upload_reason);

		//	Upload log files
		AppContentFiles.instance().logFiles().whenCompleteAsync((unused, ex) -> {
			if(ex == null) {
				completer.makeSuccess();
			}
			else {
				// The failure text is the localized reason, a colon and the exception's string
				// form, handed to the action completer.
				completer.makeFailed(failedReason + ": " + ex);
			}
		});
	}

	/**
	 * Show message dialog error
	 * @param message Message to show
	 */
	private void showError(String message) {
		BaseDialogInline.advance(this, 1,
				new BaseDialog.Builder(this)
						.setTitle(R.string.error)
						.setMessage(message)
						.setCancelable(false)
						.setNeutralButton(android.R.string.ok),
				(fragment, result) -> { }
		).showForResult(1);
	}

	/**
	 * Reset application
	 */
	private void doFactoryReset() {
		Logger.get().d(TAG, "clickFactoryReset() - " + Process.myPid());

		BaseDialogInline.advance(this, 1,
				new BaseDialog.Builder(this)
						.setTitle(R.string.factory_reset)
						.setMessage(R.string.factory_reset_question)
						.setCancelable(false)
						.setNegativeButton(android.R.string.cancel)
						.setPositiveButton(android.R.string.ok),
				(fragment, result) -> {
					if(result.action() == BaseDialog.ACTION_POSITIVE) {
						// The start action is stored off the UI thread; only when that call
						// returns true does the UI thread restart the app, otherwise nothing
						// further happens.
						ChainableFuture.produceAsync(() -> ConfigurationManager.StartAction.setStartAction("cfg_start_action_factory_reset", true)).thenAcceptUI((Boolean restart) -> {
							if (restart) {
								AppUtils.restart();
							}
						});
					}
				}).showForResult(1);
	}

	/**
	 * Clear queue and restart application
	 */
	private void doResetQueue() {
		Logger.get().d(TAG, "clickResetQueue()");

		BaseDialogInline.advance(this, 1,
						new BaseDialog.Builder(this)
								.setTitle(R.string.queue_reset)
								.setMessage(R.string.queue_reset_question)
								.setCancelable(false)
								.setNegativeButton(android.R.string.cancel)
								.setPositiveButton(android.R.string.ok),
						(fragment, result) -> {
							if(result.action() == BaseDialog.ACTION_POSITIVE) {
								// Same flow as the factory reset, with the queue-clear start
								// action: stored in the background, restart only on a true result.
								ChainableFuture.produceAsync(() -> ConfigurationManager.StartAction.setStartAction("cfg_start_action_clear_message_queue", true)).thenAcceptUI((Boolean restart) -> {
									if (restart) {
										AppUtils.restart();
									}
								});
							}
						}).showForResult(1);
	}

	/**
	 * Do driver synchronization
	 */
	private void doDriverSync() {
		Logger.get().d(TAG, "clickDriverSync()");
		// Delegates the whole driver sync dialog to SynchronisationManager under the identifier
		// "driver", the same identifier the local receiver filters on.
		SynchronisationManager.syncInfoDialog(this, R.string.driver, "driver", true);
	}

	/**
	 * Set package installer on load/resume
	 */
	private void setPackageInstaller() {
		sureFindPreference("pref_package_installer", (Preference instPkg) -> {
			final PackageManager pm = requireContext().getPackageManager();
			final String actPackageName = requireContext().getApplicationContext().getPackageName();
			// A null installer, as for apps not installed through a store, is shown as the
			// localized "unknown" text.
			String installer = pm.getInstallerPackageName(actPackageName);
			if(installer == null) {
				installer = getString(R.string.unknown);
			}
			instPkg.setSummary(installer);
		});
	}

	/**
	 * Set driver synchronization state
	 */
	private void setDriverSync() {
		// Summary is the current driver sync message followed by a line break and the "sync now"
		// hint.
		sureFindPreference("pref_support_driver_sync", (Preference driver) -> driver.setSummary(SynchronisationManager.getSyncMessage("driver") + "\n" + getString(R.string.sync_now)));
	}

	/**
	 * Reflect current logging settings
	 */
	private void setLog() {
		// The switch mirrors the logger's live state, not the stored configuration, so a cancelled
		// or failed dialog snaps it back.
		sureFindPreference("pref_support_logging", (SwitchPreference logging) -> logging.setChecked(Logger.get().isEnabled()));
	}

	/**
	 * Local receiver for driver synchronization
	 */
	private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores null intents, intents without an action and any identifier other than
			// "driver"; only a driver sync or reset refreshes the driver summary.
			if ((intent != null) && (intent.getAction() != null) && (intent.hasExtra("identifier")) && (intent.getStringExtra("identifier").equals("driver"))) {
				setDriverSync();
			}
		}
	};

	/**
	 * Left empty because the preference hierarchy is loaded in onCreate with
	 * addPreferencesFromResource.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) { }

	/**
	 * Remove the API cache after confirmation
	 */
	private void removeApiCache() {
		BaseDialogInline.advance(this, 1,
				new BaseDialog.Builder(this)
						.setTitle(R.string.worktime)
						.setMessage(R.string.worktime_remove_api_cache_warning)
						.setAutoClose(false)
						.setBlockNfc(true)
						.setPositiveButton(R.string.yes)
						.setNegativeButton(R.string.no),
				(fragment, result) -> {
					if(result.action() == BaseDialog.ACTION_POSITIVE) {
						// Removal runs in the background, and the completion toast is issued from
						// a further asynchronous stage.
						ChainableFuture.runAsync(() -> ApiCore.removeApiCache(requireContext()))
								.thenAcceptAsync(unused -> AppUtils.toast(R.string.worktime_remove_api_cache_completed, true));
					}
				}).showForResult(1);
	}

	/**
	 * Opens the navigator chooser; the chosen name becomes the selector entry's summary.
	 */
	private void askActiveNavigator() {
		// The callback works on the fragment it receives rather than on a captured this.
		SelectNavigatorWithUI.show(this, (fragment, name) ->
				fragment.sureFindPreference("pref_navigator_selector", navPref -> navPref.setSummary(name))
		);
	}

	/**
	 * Private constants
	 */
	private final static String BEACON_SCANNER_SETTING_PREF = "pref_beaconscanner_manual_disable";

	/**
	 * Let user choose beaconscanner setting
	 */
	private void chooseBeaconScannerSetting() {
		// The labels sit at indexes 0 and 1, so the chosen index is itself the value stored in
		// shared preferences.
		String[] list = {  getBeaconScannerSummary(0),  getBeaconScannerSummary(1) };
		//	Look up current settings
		int setting = getCurrentBeaconScannerSetting();

		BaseDialogInline.advance(this, 1,
				new BaseDialog.Builder(this)
						.setTitle(R.string.beaconscanner)
						.setCancelable(false)
						.setSingleChoiceList(false, list, setting)
						.setNegativeButton(android.R.string.cancel),
				(fragment, result) -> {
					// For a single-choice list the result carries the picked index.
					int item = result.result();
					// Only ACTION_INPUT with a valid index is applied; cancel leaves the stored value
					// untouched.
					if((result.action() == BaseDialog.ACTION_INPUT) && (item >= 0) && (item < 3)) {
						// Order: update the label, store the value (apply updates the in-memory
						// preferences at once and writes to disk later), then publish the flow
						// event so listeners reading the preference see the new value.
						setBeaconScannerSummary(item);

						//	Change shared prefs
						PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext())
								.edit()
								.putInt(BEACON_SCANNER_SETTING_PREF, item)
								.apply();

						//	Publish flow
						Flow.instance().surePublish(FlowEvent.BEACONSCANNER_DISABLE, null);
					}
				}).showForResult(this, 1);
	}

	/**
	 * Set label for beacon scanner settings
	 * @param setting Current setting
	 */
	private void setBeaconScannerSummary(int setting) {
		sureFindPreference(BEACON_SCANNER_SETTING_PREF, (Preference scanner) -> scanner.setSummary(getBeaconScannerSummary(setting)));
	}

	/**
	 * Get current beaconscanner setting
	 * @return Setting of beaconscanner
	 */
	private int getCurrentBeaconScannerSetting() {
		//	Look up current settings
		return PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getInt(BEACON_SCANNER_SETTING_PREF, 0);
	}

	/**
	 * Map scanner setting to string
	 * @param setting Setting for beaconscanner
	 * @return Summary for beaconscanner setting
	 */
	private String getBeaconScannerSummary(int setting) {
		Logger.get().d(TAG, "getBeaconScannerSummary() - " + setting);
		// Maps 0 to the "always on" label, 1 to the "always off" label and any other value, such
		// as a corrupted stored int, to the "invalid" label.
		switch(setting) {
			case 0:
				return getString(R.string.beaconscanner_setting_always_on);
			case 1:
				return getString(R.string.beaconscanner_setting_always_off);
			default:
				return getString(R.string.invalid);
		}
	}
}
