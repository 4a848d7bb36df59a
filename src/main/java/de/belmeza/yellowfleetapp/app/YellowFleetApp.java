/*
 * Application object that boots the app in two phases. onCreate runs once per process: it sets up
 * logging, works out the upgrade status from the stored version code, records the start time,
 * resets the connection flags and starts the PNA description parse in the background. It also
 * initialises the Tour, Apl, Api and Inv library cores. init is then called by other code,
 * possibly many times; it returns a STATE_ code until mandatory permissions, the IMEI (fleet mode)
 * and any version migration are in place, and only then starts the device, navigator, workers and
 * observers. All state is static, so the static helpers only work after the framework has
 * constructed this class and set gMe.
 */
package de.belmeza.yellowfleetapp.app;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.AplCore;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.DefaultExecutor;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.auth.VirtualDevice;
import de.belmeza.cross.libtours.TourLib;
import de.belmeza.lib.apicache.ApiCore;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.async.impl.BackgroundNotifyHost;
import de.belmeza.yellowfleetapp.chat.ChatMessageObserver;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.Config;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.driver.DriverLicenseManager;
import de.belmeza.yellowfleetapp.core.files.FileCleanupWorker;
import de.belmeza.yellowfleetapp.core.messages.MessageRegistrar;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.navigator.Navigator;
import de.belmeza.yellowfleetapp.core.synchronisation.SynchronisationManager;
import de.belmeza.yellowfleetapp.core.utils.AppGlobalLocale;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.inventory.InventoryMessageObserver;
import de.belmeza.yellowfleetapp.logger.FileAppender;
import de.belmeza.yellowfleetapp.logger.LogCatAppender;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.logger.impl.LoggerHost;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.receiver.DataSaverOptimization;
import de.belmeza.yellowfleetapp.receiver.OnChargingReceiver;
import de.belmeza.yellowfleetapp.receiver.OnConnectivityChangeReceiver;
import de.belmeza.yellowfleetapp.receiver.PowerManagementOptimization;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.tours.callbacks.TourLogger;
import de.belmeza.yellowfleetapp.tours.callbacks.TourNotification;
import de.belmeza.yellowfleetapp.tours.callbacks.TourPnaProcessor;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.tours.model.FormatCrafting;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.utils.impl.FileStorageImpl;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implementing Configuration.Provider lets WorkManager take its executors from
 * getWorkManagerConfiguration.
 */
public class YellowFleetApp extends MultiDexApplication implements Configuration.Provider {

  private static final String          TAG                             = "YellowFleetAppCore";

  /**
   * Only read by setVersion, for Play Store flavors that have no stored PREF_VERSION_CODE yet.
   */
  private static final String          LEGACY_KEY_APP_FIRST_START_FLAG = "flag_app_started";
  /**
   * Holds the wall-clock time of the previous process start; setAppStart compares it with the
   * device boot time.
   */
  private static final String          KEY_APP_START_TIME_FLAG         = "flag_app_start_time";
  /**
   * Version code that setVersion compares against; renewCurrentVersion writes it only after a
   * migration has finished without error.
   */
  private static final String          PREF_VERSION_CODE               = "pref_version_code";

  /**
   * Flavor names are compared with BuildConfig.FLAVOR by isGooglePlayVersion and isNonOverlay.
   */
  public static final String           FLAVOR_MERCEDES                 = "mercedes";
  public static final String           FLAVOR_VOLVO                    = "volvo";
  public static final String           FLAVOR_GENERIC                  = "generic";
  public static final String           FLAVOR_PLAYSTORE                = "playstore";
  public static final String           FLAVOR_LIMITED                  = "limited";
  public static final String           FLAVOR_NARROWED                 = "narrowed";
  public static final String           BUILD_TYPE_DEVELOP              = "develop";
  public static final Locale           PortalMassageLocale             = Locale.ENGLISH;

  public static long                   gLastMsgCleanUp                 = 0;
  /**
   * Time of the last driver authentication sync request of the box; -1 turns its republish off.
   */
  public static volatile long          driverAuthSyncRequest           = 0;
  /**
   * Volatile so a value written on one thread by setSupportCdtUpload is seen by readers on other
   * threads.
   */
  private static volatile boolean      gSupportCdtUpload               = false;

  /**
   * Replaced in onCreate by the future of the background parse, so readers should fetch this field
   * only after onCreate has run.
   */
  public static ChainableFuture<Map<Integer, List<ParsePnaDescriptionFile.Colunm>>> PnaDescriptions = ChainableFuture.incompleteFuture();
  public static Set<Integer>             gPnasToBeDeletedAfterAck        = new HashSet<>();
  /**
   * Handed to the parser so it can add PNA numbers to the static gPnasToBeDeletedAfterAck set
   * while parsing.
   */
  private final Consumer<Integer>        addPnaToBeDeletedAfterAck       = integer -> YellowFleetApp.gPnasToBeDeletedAfterAck.add(integer);

  /**
   * Return codes of init; callers keep calling init until it returns STATE_READY.
   */
  public static final int     STATE_READY                  = 0;
  public static final int     STATE_WAIT_FOR_PERMISSIONS   = 1;
  public static final int     STATE_WAIT_FOR_IMEI          = 2;
  public static final int     STATE_WAIT_FOR_MIGRATION     = 5;

  /**
   * Set in setAppStart; used by getUptime(false).
   */
  private static long         sAppStartUpTime;
  /**
   * Set in init once all gates have passed; used by getUptime(true).
   */
  private static long         sAppStartUpCompletedTime;
  /**
   * Once true, init returns STATE_READY at once without repeating any start-up step.
   */
  private static boolean      sInitDone;
  private static volatile String sCurrentActivity;
  private static String       sLastActivity;
  /**
   * Computed once per process by setAppStart.
   */
  private static boolean      sDeviceRestarted;
  private static String       sVersionName;
  private static int          sVersionCode;
  /**
   * Set in the constructor; every static helper that needs a Context reads through it.
   */
  private static YellowFleetApp gMe;

  @Override
  @SuppressWarnings("CheckResult")
  public Configuration getWorkManagerConfiguration() {
    // Worker jobs run on the default executor and WorkManager's internal tasks on the performance
    // instance.
    return new Configuration.Builder()
            .setExecutor(DefaultExecutor.instance())
            .setTaskExecutor(DefaultExecutor.instancePerformance())
            .build();
  }

  /**
   * setVersion derives the status by comparing the installed version code with the stored one;
   * UNKNOWN remains only if that step throws.
   */
  public enum UpgradeStatus {
    UNKNOWN,
    FIRST_START,
    SAME_VERSION,
    UPGRADE,
    DOWNGRADE
  }

  private static UpgradeStatus  gUpgradeStatus     = UpgradeStatus.UNKNOWN;
  public static String           PACKAGE_NAME;
  /**
   * Stored version code before this start; stays 0 on a first start.
   */
  private static int        gPreviousAppVersion = 0;
  /**
   * True when the stored version code differs from the installed one or is missing; it makes init
   * run the migration and is cleared by renewCurrentVersion.
   */
  private static boolean    gRenewVersion       = false;
  /**
   * Null means no migration has been started, or the result of the last one has already been
   * consumed by init.
   */
  private static Future<Void> gMigrationTask = null;
  /**
   * Counts onCreate calls in this process; used only in the log line.
   */
  private static int        gStarted            = 0;

  public YellowFleetApp() {
    YellowFleetApp.gMe = this;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Logger.get().d(TAG, "onCreate(): " + (++YellowFleetApp.gStarted));

    YellowFleetApp.PACKAGE_NAME = getApplicationContext().getPackageName();

    final LoggerHost logHost = new LoggerHost();

    // The graph catalog is loaded before anything can start a graph event, such as the migration
    // in init or the inventory request in synchronizeData.
    Graph.instance().initCatalog(this, R.raw.async_graph_nodes, logHost);

    YellowFleetApp.sLastActivity = "";
    YellowFleetApp.sCurrentActivity = "";
    YellowFleetApp.sVersionName = "";
    YellowFleetApp.sInitDone = false;

    // The file appender is added only if storage write permission is already granted; init adds
    // the appenders again after the permission gate.
    if (ConfigurationManager.Logging.getLogging().Enable || Development.DEVELOP) {
      Logger.get().addAppender(new LogCatAppender("YFA"));

      if (getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        Logger.get().addAppender(new FileAppender());
    }

    // Must run before init, because it sets gRenewVersion, which decides whether init waits for a
    // migration.
    YellowFleetApp.setVersion();

    /*
     * Perform a factory reset before the device is started
     */
    if (ConfigurationManager.StartAction.getStartAction("cfg_start_action_factory_reset", false)) {
      getAppContext().deleteDatabase("yellowfleetapp.db");
    }

    // Device is created before setAppStart, which needs Device.get().uptime().
    Device.get();

    setAppStart();

    // The connection state starts out as disconnected at every process start.
    YellowFleetApp.setConnectionFlag();

    // initialize the module datas
    ModuleManager.get();

    // Parsing runs in the background; a failure is only logged, on the UI thread.
    PnaDescriptions = ChainableFuture.produceAsync(() -> ParsePnaDescriptionFile.execute(addPnaToBeDeletedAfterAck)).whenCompleteUI(
    Logger.onFailedResult(TAG, "Init PNA's failed - must never happen!")
    );

    // setup TourLib shared instance
    TourLib.Companion.shared().init(TourStorage.instance(), new TourPnaProcessor(), new TourNotification(), new TourLogger(), Locale.getDefault().getLanguage());

    // The same file storage instance is shared by ApiCore and InvCore; AplCore and InvCore get a
    // supplier that returns this application.
    final FileStorageImpl fileStorage = new FileStorageImpl();
    AplCore.init(logHost, () -> this);
    ApiCore.init(logHost, fileStorage);
    InvCore.init(new ApiUtils.ApiPreCreatorImpl(),
        new BackgroundNotifyHost(), logHost, fileStorage, () -> this, true, false, true);

    FormatCrafting.registerCarPropertiesHandler();

    MainUIConfigurator.instance();
    AppGlobalLocale.instance();
  }

  public static void registerReceivers() {
    Logger.get().d(TAG, "Register receivers: connectivity, changing, power");
    YellowFleetApp.gMe.registerReceiver(new OnConnectivityChangeReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    final IntentFilter powerFilter = new IntentFilter();
    powerFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
    powerFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
    YellowFleetApp.gMe.registerReceiver(new OnChargingReceiver(), powerFilter);
    YellowFleetApp.gMe.registerReceiver(new PowerManagementOptimization(), new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED"));
    YellowFleetApp.gMe.registerReceiver(new DataSaverOptimization(), new IntentFilter("android.net.conn.RESTRICT_BACKGROUND_CHANGED"));
  }

  /**
   * Synchronizes the data with the backend.
   */
  public static void synchronizeData() {

    // The poll is always sent; the inventory request is started only when the INVENTORY module bit
    // is allowed.
    SynchronisationManager.sendPoll();

    if (ModuleManager.get().isAllowed(ModuleManager.EModule.INVENTORY.mask()))
      Graph.instance().start(Void.class, "yf.graph.event.inventorySendRequest", Boolean.FALSE);
  }

  /**
   * Initializes the core- und UI Modules.
   *
   * @return the state of the initialization
   */
  public static synchronized int init(final ChainableFuture<Void> callback) {
    if (YellowFleetApp.sInitDone) {
      Logger.get().d(TAG, "init() - is ready");
      return YellowFleetApp.STATE_READY;
    }

    if (!Permissions.get().checkPermissionsGranted(YellowFleetApp.getAppContext(), Permissions.Kind.combine(Permissions.Kind.MANDATORY))) {
      Logger.get().w(TAG, "init() - wait for permissions");
      return YellowFleetApp.STATE_WAIT_FOR_PERMISSIONS;
    }

    // Only fleet registration mode needs a valid IMEI; setImei tries to read it before this gate
    // decides.
    if (SCRegistration.Mode.current(null) == SCRegistration.Mode.FLEET && !YellowFleetApp.setImei()) {
      Logger.get().w(TAG, "init() - wait for imei");
      return YellowFleetApp.STATE_WAIT_FOR_IMEI;
    }

    if (YellowFleetApp.gRenewVersion) {
      // A call without a callback, or a call made while a migration is already running, falls
      // through to the waiting branch.
      if (callback != null && YellowFleetApp.gMigrationTask == null) {

        try {
          // The callback completes only after gMigrationTask is done, so the caller's next init()
          // finds the migration finished.
          final ChainableFuture<Void> migration = Graph.instance().start(Void.class, "yf.graph.event.global.migration", null);
          YellowFleetApp.gMigrationTask = migration;
          migration.whenCompleteAsync(
          (res, err) -> {
            if (err != null)
              callback.completeExceptionally(err);
            else
              callback.complete(null);
          });
        } catch (Throwable thrown) {
          // If the graph cannot even start the migration, it is treated as finished without error,
          // so the next init call records the new version and moves on.
          YellowFleetApp.gMigrationTask = ChainableFuture.completedFuture(null);
          callback.complete(null);
        }
        return STATE_WAIT_FOR_MIGRATION;
      }
      else {
        // The task is left in place while it is running, so repeated calls keep returning the
        // waiting state.
        if (YellowFleetApp.gMigrationTask == null || !YellowFleetApp.gMigrationTask.isDone()) {
          return STATE_WAIT_FOR_MIGRATION;
        }

        try {
          // get rethrows a failed migration as ExecutionException, which carries the original
          // cause.
          YellowFleetApp.gMigrationTask.get();
          YellowFleetApp.renewCurrentVersion();
        } catch (ExecutionException e) {
          Logger.get().d(TAG, "Migration failed.", e.getCause());
          return STATE_WAIT_FOR_MIGRATION;
        } catch (Throwable thrown) {
          Logger.get().d(TAG, "Migration failed.", thrown);
          return STATE_WAIT_FOR_MIGRATION;
        } finally {
          // Clearing the task on every path means a failed migration is started again by the next
          // call that passes a callback.
          YellowFleetApp.gMigrationTask = null;
        }
      }
    }

    // From here on, getUptime(true) measures time since start-up finished.
    YellowFleetApp.sAppStartUpCompletedTime = System.currentTimeMillis();

    final ConfigurationManager.Logging logging = ConfigurationManager.Logging.getLogging();

    // Unlike in onCreate, the file appender is added here without a permission check, because the
    // mandatory permission gate has already passed, and the configured log level is applied.
    if (logging.Enable || Development.DEVELOP) {
      Logger.get().addAppender(new LogCatAppender("YFA"));
      Logger.get().addAppender(new FileAppender());
      Logger.get().setLogLevelAll(logging.Level);
      Logger.get().i(TAG, "init() Logger active");
    }

    Logger.get().d(TAG, "init(" + (callback == null ? "no migration" : "with migration") + ")");

    CommunicationService.checkGprsConfiguration();

    // Register all known message modules
    MessageRegistrar.get().registerModules();

    /*
     * Perform a pending shutdown start action
     */
    if (ConfigurationManager.StartAction.getStartAction("cfg_start_action_shutdown", false))
      YellowFleetApp.wasShutdown();

    /*
     * Clear message queue before the device is started
     */
    if (ConfigurationManager.StartAction.getStartAction("cfg_start_action_clear_message_queue", false))
      YellowFleetApp.clearMessageQueue();

    /*
     * Perform a factory reset before the device is started
     */
    if (ConfigurationManager.StartAction.getStartAction("cfg_start_action_factory_reset", false))
      YellowFleetApp.doFactoryReset();

    Device.get().start();

    Navigator.get().start();

    // Because of the KEEP policy under a unique name, repeated init calls or restarts do not reset
    // an existing seven-day schedule, and this enqueue comes after doFactoryReset has cancelled
    // all work.
    final PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(FileCleanupWorker.class, 7, TimeUnit.DAYS).build();
    WorkManager.getInstance(YellowFleetApp.getAppContext()).enqueueUniquePeriodicWork("Cleanup_Files",
      ExistingPeriodicWorkPolicy.KEEP, workRequest);

    // set device id
    DeviceIdentification.get().setDeviceId();

    ConfigurationManager.Phone.initDetection();

    // setup the style of the notifications
    if (YellowFleetApp.isNonOverlay())
      ConfigurationManager.Notifications.initStyle(ConfigurationManager.Notifications.Style.ANDROID);
    else
      ConfigurationManager.Notifications.initStyle(ConfigurationManager.Notifications.Style.FULLSCREEN);

    ConfigurationManager.AutoShutdown.init();

    // The flag is set before the observers and the license check start, so a nested init call from
    // them on this thread returns STATE_READY, since the lock is reentrant.
    YellowFleetApp.sInitDone = true;

    ChatMessageObserver.instance();
    InventoryMessageObserver.instance();

    DriverLicenseManager.instance().determineDLC(true);

    return YellowFleetApp.STATE_READY;
  }

  /**
   * The copy runs in the background and yields the new file. The name is "yellowfleetapp" (the
   * fixed name minus ".db"), then "_", the timestamp in the form yyyMMdd_HHmmss, and ".db".
   */
  public static ChainableFuture<File> createDatabaseBackup() {
    Logger.get().d(TAG, "createDatabaseBackup()");

    return ChainableFuture.produceAsync(() -> {
      final File
              dbSrc = YellowFleetApp.gMe.getApplicationContext().getDatabasePath("yellowfleetapp.db"),
              dbDst = new File(StorageUtils.StoragePath.BACKUP.ensureExist(), "yellowfleetapp.db".substring(0, "yellowfleetapp.db".length() - 3) + "_" +
              new SimpleDateFormat("yyyMMdd_HHmmss", Locale.GERMANY).format(System.currentTimeMillis()) + ".db");

      StorageUtils.copy(dbSrc, dbDst);

      return dbDst;
    });
  }

  /**
   * Set by the box (PNG 1): whether uploads may go over the CDT link.
   */
  public static void setSupportCdtUpload(final boolean support) {
    gSupportCdtUpload = support;
  }

  /**
   * Milliseconds since onCreate, or since init completed when completed is true; before init
   * completes, the completed time is still 0, so the result is the current epoch time.
   */
  public static long getUptime(final boolean completed) {
    return System.currentTimeMillis() - (completed ? sAppStartUpCompletedTime : sAppStartUpTime);
  }

  /**
   * Resets the shutdown start action and reports the result.
   */
  private static void wasShutdown() {
    Logger.get().d(TAG, "wasShutdown()");
    try {
      ConfigurationManager.StartAction.setStartAction("cfg_start_action_shutdown", false);
      PNAProcessor.number(840).addValues(0).handle();
    }
    catch (final Exception e) {
      Logger.get().a(TAG, "wasShutdown()", e);
      PNAProcessor.number(840).addValues(1, e.getMessage()).handle();
    }
  }

  private static void clearMessageQueue() {
    Logger.get().d(TAG, "clearMessageQueue()");
    try {
      ConfigurationManager.StartAction.setStartAction("cfg_start_action_clear_message_queue", false);

      final Context context = YellowFleetApp.gMe.getApplicationContext();
      // Deletes only queue rows whose status is below the complete value, so completed messages
      // stay; PNA 842 reports the outcome.
      context.getContentResolver().delete(PnaProvider.URI,
              "status < ?",
              new String[]{String.valueOf(MSG_STATE.STATUS_COMPLETE.toDB())});

      PNAProcessor.number(842).addValues(0).handle();
    }
    catch (final Exception e) {
      Logger.get().a(TAG, "clearMessageQueue()", e);
      PNAProcessor.number(842).addValues(1, e.getMessage()).handle();
    }
  }

  /**
   * Resets stored files, tours, preferences and configurations to the factory state.
   */
  private static void doFactoryReset() {
    Logger.get().d(TAG, "doFactoryReset()");
    try {

      // The connection is read before the preferences are cleared and written back afterwards; an
      // EXTERNAL connection is replaced by the default one.
      ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();

      if (connection.ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL)
        connection = ConfigurationManager.Connection.getDefaultConnection();

      final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
      // The device settings are read before the preferences are cleared, then used by restore
      // afterwards.
      final SCSession.Settings deviceSettings = new SCSession.Settings(YellowFleetApp.getAppContext());

      ConfigurationManager.StartAction.setStartAction("cfg_start_action_factory_reset", false);

      try {
        // A failed media deletion is only logged; the rest of the reset still runs.
        StorageUtils.delete(StorageUtils.StoragePath.MEDIA_COMMON.fullPath());
      }
      catch (final Throwable t) {
        Logger.get().e(TAG, "doFactoryReset(): delete of 'StoragePath.MEDIA_COMMON' failed", t);
      }

      TourStorage.instance().deleteAll();
      TourStorage.instance().removeConfigurations();

      MessageRegistrar.get().resetModules(true, false, false);

      SharedPreferences.Editor editor = pref.edit();
      editor.clear();
      ConfigurationManager.Connection.setConnection(connection);
      editor.apply();

      VirtualDevice.get().restore();

      deviceSettings.restore(YellowFleetApp.getAppContext());

      // Modules are unregistered while all configurations are reset and registered again
      // afterwards.
      MessageRegistrar.get().unregisterModules();

      Config.resetAllConfigs(false);

      MessageRegistrar.get().registerModules();

      // This also cancels the cleanup job, which init schedules again right after the start
      // actions.
      WorkManager.getInstance(getAppContext()).cancelAllWork();

      PNAProcessor.number(841).addValues(0).handle();
    }
    catch (final Exception e) {
      Logger.get().a(TAG, "doFactoryReset()", e);
      PNAProcessor.number(841).addValues(1, e.getMessage()).handle();
    }
  }

  /**
   * Resets the connect state to cellular network and the connectivity state to disconnected.
   */
  private static void setConnectionFlag() {
    try {
      CommunicationService.setConnectStateMobileNetwork(false, YellowFleetApp.getAppContext());
      CommunicationService.setConnectivityState(false, YellowFleetApp.getAppContext());

      Flow.instance().publish(FlowEvent.MOBILE_NETWORK_STATE, false);
    }
    catch (final Throwable t) {
      Logger.get().a(TAG, "setConnectionFlag", t);
    }
  }

  /**
   * Set the IMEI.
   */
  private static boolean setImei() {
    try {
      if (!DeviceIdentification.get().isImeiValid())
        DeviceIdentification.get().setImei(YellowFleetApp.gMe.getApplicationContext());
    }
    catch (final Exception e) {
      // ignored, the validity is checked below
    }

    return DeviceIdentification.get().isImeiValid();
  }

  /**
   * Example: stored 120 and installed 125 give UPGRADE. A Play Store build with no stored code but
   * a legacy key is assumed to be 4060. With no stored code at all the result is FIRST_START. If
   * the package lookup fails, the version code is 0, so any stored code gives DOWNGRADE.
   */
  private static void setVersion() {
    try {
      final PackageInfo pInfo = YellowFleetApp.gMe.getApplicationContext().getPackageManager().getPackageInfo(
        YellowFleetApp.gMe.getApplicationContext().getPackageName(), 0);
      YellowFleetApp.sVersionName = pInfo.versionName;
      YellowFleetApp.sVersionCode = AppUtils.extractVersionCode(pInfo);
    }
    catch (final Exception ex) {
      Logger.get().a(TAG, "setVersion()", ex);
      YellowFleetApp.sVersionName = "";
      YellowFleetApp.sVersionCode = 0;
    }

    // Ermitteln der zuletzt gespeicherten VersionCodes
    try {
      final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.gMe.getApplicationContext());

      int oldVersionCode = 0;
      if (YellowFleetApp.isGooglePlayVersion() && !pref.contains(PREF_VERSION_CODE)) {
        if (pref.contains(LEGACY_KEY_APP_FIRST_START_FLAG) || pref.contains("pref_connect_state"))
          oldVersionCode = 4060;
      }
      else
        oldVersionCode = pref.getInt(PREF_VERSION_CODE, 0);

      if (oldVersionCode != 0) {
        YellowFleetApp.gPreviousAppVersion = oldVersionCode;

        if (YellowFleetApp.sVersionCode > oldVersionCode)
          YellowFleetApp.gUpgradeStatus = UpgradeStatus.UPGRADE;
        else if (YellowFleetApp.sVersionCode < oldVersionCode)
          YellowFleetApp.gUpgradeStatus = UpgradeStatus.DOWNGRADE;
        else
          YellowFleetApp.gUpgradeStatus = UpgradeStatus.SAME_VERSION;
      }
      else
        YellowFleetApp.gUpgradeStatus = UpgradeStatus.FIRST_START;

      Logger.get().d(TAG, "setVersion() New VersionCode: " + YellowFleetApp.sVersionCode +
              "; Old VersionCode: " + YellowFleetApp.gPreviousAppVersion +
              "; Upgrade status: " + YellowFleetApp.gUpgradeStatus);

      // Every status except SAME_VERSION, including FIRST_START, makes init run the migration; if
      // this block throws, gRenewVersion stays false.
      YellowFleetApp.gRenewVersion = YellowFleetApp.gUpgradeStatus != UpgradeStatus.SAME_VERSION;
    }
    catch (final Exception e) {
      Logger.get().a(TAG, "setVersion()", e);
    }
  }

  /**
   * commit is synchronous and returns whether the write succeeded; a failed write leaves
   * gRenewVersion true.
   */
  private static void renewCurrentVersion() {
    if (YellowFleetApp.gRenewVersion) {
      YellowFleetApp.gRenewVersion = !PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.gMe.getApplicationContext())
              .edit().putInt(PREF_VERSION_CODE, YellowFleetApp.sVersionCode).commit();
    }
  }

  public static UpgradeStatus upgradeStatus() {
    return YellowFleetApp.gUpgradeStatus;
  }

  public static int previousAppVersion() {
    return YellowFleetApp.gPreviousAppVersion;
  }

  public static String getVersionName() {
    return YellowFleetApp.sVersionName;
  }

  public static int getVersionCode() {
    return YellowFleetApp.sVersionCode;
  }

  public static Context getAppContext() {
    return YellowFleetApp.gMe.getApplicationContext();
  }

  public static String getLastActivity() {
    return YellowFleetApp.sLastActivity;
  }

  public static void setLastActivity(final String activity) {
    YellowFleetApp.sLastActivity = activity;
  }

  public static String getCurrentActivity() {
    return YellowFleetApp.sCurrentActivity;
  }

  public static void setCurrentActivity(final String activity) {
    YellowFleetApp.sCurrentActivity = activity;
  }

  /**
   * Reads the current configuration on every call.
   */
  public static ConfigurationManager.Connection.Type getConnectionType() {
    return ConfigurationManager.Connection.getConnection().ConnectionType;
  }

  /**
   * Subtracting the device uptime from the current time gives the moment the uptime count began.
   * If that is later than the stored last start, or no start was stored, the device counts as
   * restarted. Example: last start 1,000,000, now 5,000,000, uptime 3,000,000 gives 2,000,000, so
   * it was restarted.
   */
  private void setAppStart() {
    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
    final long currentTime = System.currentTimeMillis();
    final long lastStartTime = pref.getLong(KEY_APP_START_TIME_FLAG, 0);
    YellowFleetApp.sAppStartUpTime = currentTime;
    YellowFleetApp.sDeviceRestarted = lastStartTime == 0 || currentTime - Device.get().uptime() > lastStartTime;
    pref.edit().putLong(KEY_APP_START_TIME_FLAG, YellowFleetApp.sAppStartUpTime).apply();
  }

  public static boolean deviceRestarted() {
    return sDeviceRestarted;
  }

  /**
   * The playstore, limited and narrowed flavors count as Play Store builds; setVersion treats them
   * specially.
   */
  public static boolean isGooglePlayVersion() {
    return FLAVOR_PLAYSTORE.equals(BuildConfig.FLAVOR) ||
           FLAVOR_LIMITED  .equals(BuildConfig.FLAVOR) ||
           FLAVOR_NARROWED .equals(BuildConfig.FLAVOR);
  }

  /**
   * Picks the Android notification style in init.
   */
  public static boolean isNonOverlay() {
    return FLAVOR_MERCEDES.equals(BuildConfig.FLAVOR) ||
           FLAVOR_LIMITED .equals(BuildConfig.FLAVOR) ||
           FLAVOR_VOLVO   .equals(BuildConfig.FLAVOR);
  }
}
