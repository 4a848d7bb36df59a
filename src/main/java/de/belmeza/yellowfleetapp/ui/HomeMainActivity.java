/*
 * Runs the app's main screen: it picks one content fragment from the UI state that AppUtils
 * reports and aligns the connection type with what the loaded modules need. Lifecycle calls drive
 * it. onCreate starts communication, schedules updates, may open a start module and subscribes to
 * Flow events. onResume registers the listeners and receiver that onPause releases, and it calls
 * buildUI unless the instance came from saved state. Configuration broadcasts rebuild the UI,
 * resize the driver views or restart the activity, while a MAIN_UI_CHANGED event recreates it with
 * an extra that forces a rebuild. Side paths handle the launcher hint, the location approval
 * screen and beacon scanner permission requests.
 */
package de.belmeza.yellowfleetapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.app.libyfapl.YFTimer;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.ConnectionRestartTask;
import de.belmeza.yellowfleetapp.communication.TunnelStateManager;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.beacons.BeaconScanner;
import de.belmeza.yellowfleetapp.core.beacons.BeaconScannerManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.device.CommonFleetContextMenu;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialogInline;
import de.belmeza.yellowfleetapp.core.gps.Gps;
import de.belmeza.yellowfleetapp.core.gps.ui.ApprovalSurface;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.core.ui.utils.TunnelStateAdapter;
import de.belmeza.yellowfleetapp.core.ui.whatsnew.Assistant;
import de.belmeza.yellowfleetapp.core.utils.AppGlobalLocale;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.receiver.PowerManagementOptimization;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.update.UpdateManager;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.GlobalErrorHandler;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Main user interface.
 */
@SuppressWarnings("ConstantConditions")
public class HomeMainActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Intent extra holding a module identifier for ModuleManager.getModule. onCreate reads it only
     * on a fresh creation, so a recreation does not open the module a second time.
     */
    public static final String PARAMETER_START_MODULE = "parameter_start_module";

    /**
     * Value passed to UpdateManager.setNextSyncAlarm when no sync alarm is pending at creation
     * time.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int UPDATE_SERVICE_START_TIME = 4000;

    private static final String TAG = "HomeUIActivity";
    /**
     * Extra put on the intent just before recreate() after a MAIN_UI_CHANGED event. onCreate
     * removes it once seen, so a later recreation falls back to the normal saved-state rule.
     */
    private static final String ARG_REBUILD_ON_MAIN_UI_CHANGED = HomeMainActivity.class.getName() + ".rebuild.on.main.ui.changed";

    private SharedPreferences mPreferences;
    /**
     * UI state that buildUI last built. Starting at NONE means the first buildUI call rebuilds,
     * unless AppUtils also reports NONE.
     */
    private AppUtils.UiState mUiState = AppUtils.UiState.NONE;
    /**
     * True when this instance was created from saved state without the rebuild extra, and onResume
     * skips buildUI while it is true. Only the MAIN_UI_CHANGED handler clears it again.
     */
    private boolean mSavedState = false;
    /**
     * Launcher hint container, null until onCreate looks it up; setLauncherConfig returns early
     * while it is null.
     */
    private View mLauncherView;
    /**
     * Flow subscription tokens; onDestroy unsubscribes them and resets them to 0.
     */
    private long mMainUiChangedToken = 0;
    private long mAutomatismUseCaseToken = 0;
    /**
     * Token of the action-bar subscription made in the constructor, released in onDestroy.
     */
    private long mRequireBar;

    /**
     * Created anew by every configActionBar call. Until then adjustDriverCustomMenu, called with
     * null views, finds nothing and returns.
     */
    private TunnelStateAdapter mTunnelObserver = null;
    private final CommonFleetContextMenu<HomeMainActivity> mMenuLogon = new CommonFleetContextMenu<>(this);
    /**
     * Registered as field initializers, so during construction, which the activity result API
     * requires before the activity starts. Every outcome, including a refusal, ends in
     * onPermissionsResult.
     */
    private final ActivityResultLauncher<Intent> mBLEGeneralPermissions = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> onPermissionsResult());
    private final ActivityResultLauncher<String[]> mBLEPermission = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), s -> onPermissionsResult());

    /**
     * Handles module and driver configuration broadcasts only between onResume, where it is
     * registered with getIntentFilter, and onPause, where it is unregistered.
     */
    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.get().d(TAG, "onReceive()");
            if ((intent == null) || (intent.getAction() == null))
                return;

            switch (intent.getAction())
            {
                // Re-evaluates the warning views; buildUI then replaces the fragment only if the
                // UI state really changed.
                case "action_config_module_changed":
                    HomeMainActivity.this.setWarnings();
                    HomeMainActivity.this.buildUI();
                    break;

                // Passing null makes adjustDriverCustomMenu fetch the driver views from the
                // current tunnel adapter, then size or hide them for the new driver state.
                case "action_config_driver_auth_changed":
                case "action_config_driver_changed":
                case "action_config_driver_auth_state_wait":
                    HomeMainActivity.this.adjustDriverCustomMenu(null, null);
                    break;

                // Finishes this instance and starts a new one, so onCreate runs again with fresh
                // subscriptions and a NONE UI state.
                case "action_config_module_rights_changed":
                    HomeMainActivity.this.finish();
                    HomeMainActivity.this.startActivity(new Intent(HomeMainActivity.this.getApplicationContext(), HomeMainActivity.class),
                            HomeMainActivity.this.getIntent().getExtras());
                    break;

                default:
                    break;
            }
        }
    };

    public HomeMainActivity()
    {
        // Terminal mode keeps this activity out of BaseScaledActivity scaling and every other mode
        // includes it. The choice is made per construction, so a mode change affects the next
        // instance.
        if (MainUIConfigurator.instance().isTerminal())
            BaseScaledActivity.excludeFromScaling(HomeMainActivity.class);
        else
            BaseScaledActivity.includeForScaling(HomeMainActivity.class);

        // The subscription is made in the constructor and released in onDestroy(). The bar that
        // gets configured belongs to the publishing instance, not necessarily to this one. Each
        // instance subscribes an object of its own (a lambda that captures nothing is one shared
        // object, which Flow refuses twice while the finishing instance is still subscribed).
        mRequireBar = Flow.instance().subscribe(FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, new Consumer<Object>()
        {
            @Override
            public void consume(Object source)
            {
                // A null source or a source of another type configures nothing.
                if (source instanceof HomeMainActivity)
                    ((HomeMainActivity) source).configActionBar();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.get().d(TAG, "onCreate() SaveInstanceState: " + (savedInstanceState != null));
        // The locale observer follows this activity's lifecycle from here on.
        getLifecycle().addObserver(AppGlobalLocale.instance());

        // Attached before any call to adjustDriverLogonUI, which reaches this menu through
        // adjustDriverCustomMenu.
        mMenuLogon.attach();

        // The rebuild extra beats saved state, so after a recreate() caused by MAIN_UI_CHANGED,
        // onResume still calls buildUI even though a Bundle was supplied.
        if (getIntent().getBooleanExtra(ARG_REBUILD_ON_MAIN_UI_CHANGED, false))
        {
            Logger.get().i(TAG, "onCreate() ARG_REBUILD_ON_MAIN_UI_CHANGED detected");
            mSavedState = false;
            getIntent().removeExtra(ARG_REBUILD_ON_MAIN_UI_CHANGED);
        }
        else
            mSavedState = (savedInstanceState != null);

        setContentView(R.layout.activity_home);
        // Replaces the process-wide default handler each time an instance is created.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalErrorHandler(this));
        setOverflowMenuIcon();

        mPreferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());

        if (Device.get().isGarmin())
            DeviceUtils.enableGarminDialogs(this, false);

        mLauncherView = findViewById(R.id.llLauncherContainer);
        findViewById(R.id.buttonLauncher).setOnClickListener(this::onLauncherConfig);

        CommunicationService.actionStartAsync(this);

        UpdateManager update = new UpdateManager(this);
        update.applicationStart();

        // Schedules only when no alarm is pending, so repeated creations do not keep pushing the
        // next sync back.
        if (!update.hasNextSyncAlarm())
            update.setNextSyncAlarm(UPDATE_SERVICE_START_TIME);

        mUiState = AppUtils.UiState.NONE;

        if (savedInstanceState == null && getIntent().getExtras() != null)
        {
            // -1 is used when the extra is absent. Only a non-null module opens its activity, on
            // top of this screen.
            long appModule = getIntent().getExtras().getLong(PARAMETER_START_MODULE, -1);

            ModuleItem module = ModuleManager.get().getModule(appModule);
            if (Logger.get().isEnabled())
                Logger.get().d(TAG, "onCreate() Module: " + (module == null ? "none" : module.getTitleText(this)));

            if (module != null)
                startActivity(new Intent(this, module.getActivityClass()));
        }

        // Power warnings appear only on a first creation over TCP/IP, while not charging and with
        // upgrade status SAME_VERSION. The two checks are independent, so both warnings can show.
        if (savedInstanceState == null && ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP)
            if (!DeviceUtils.isCharging(this) && (YellowFleetApp.upgradeStatus() == YellowFleetApp.UpgradeStatus.SAME_VERSION))
            {
                if (PowerManagementOptimization.isPowerSaveMode() == PowerManagementOptimization.State.ON)
                    PowerManagementOptimization.showSaveModeWarning();

                if (PowerManagementOptimization.isBatteryOptimized() == PowerManagementOptimization.State.ON)
                    PowerManagementOptimization.showBatteryOptimizationWarning();
            }

        // The handler moves to the UI thread. If the activity is at least STARTED, it sets the
        // rebuild extra and recreates. Otherwise it only clears mSavedState, so the next onResume
        // builds the UI.
        mMainUiChangedToken = Flow.instance().subscribe(MainUIConfigurator.MainUIChanged.MAIN_UI_CHANGED,
                args -> ChainableFuture.runAsyncUI(() ->
                {
                    boolean started = getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
                    Logger.get().w(TAG, "onCreate(MAIN_UI_CHANGED to " + args + ") + recreate: " + started);

                    mSavedState = false;
                    if (started)
                    {
                        getIntent().putExtra(ARG_REBUILD_ON_MAIN_UI_CHANGED, true);
                        recreate();
                    }
                }));
    }

    @Override
    protected void onResume()
    {
        Logger.get().d(TAG, "onResume()");
        super.onResume();

        // Each registration in this block has a matching release in onPause.
        setWarnings();
        ConnectivityActivityManager.get().registerManager();
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        setLauncherConfig();
        ModuleManager.get().registerReceiver(mLocalReceiver, getIntentFilter());

        // Skipped for an instance restored from saved state; module broadcasts can still call
        // buildUI directly.
        if (!mSavedState)
            buildUI();

        Assistant.offer();

        // The check runs off the UI thread and its result is handled on it. The dialog path starts
        // only when beacon scanning is activated for the company and the permissions are missing;
        // showBeaconScannerPermissions adds further guards.
        ChainableFuture.produceAsync(() -> (BeaconScannerManager.companyIsActivated()) && (!BeaconScanner.instance().permissionsGranted()))
                .thenAcceptUI(p ->
                {
                    if (p)
                        showBeaconScannerPermissions();
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Logger.get().d(TAG, "onCreateOptionsMenu()");
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Information and settings entries are shown only when a single module is active; the
        // developer entry depends on configuration alone.
        boolean show = ModuleManager.get().isSingleModule();
        menu.findItem(R.id.action_information).setVisible(show);
        menu.findItem(R.id.action_setting).setVisible(show);
        menu.findItem(R.id.action_open_dev_menu).setVisible(ConfigurationManager.App.showDevOption());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.get().d(TAG, "onOptionsItemSelected()");

        if (item.getItemId() == R.id.action_information)
        {
            startActivity(new Intent(this, InformationActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.action_setting)
        {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        if (item.getItemId() == R.id.action_open_dev_menu)
        {
            // Opens the developer options through their module. The item counts as handled even
            // when that module is absent.
            ModuleItem module = ModuleManager.get().getModule(ModuleManager.EModule.DEV_OPTION.mask());
            if (module != null)
                module.doAction(this);
            return true;
        }

        // Items not matched above are reported as not handled.
        return false;
    }

    @Override
    protected void onDestroy()
    {
        Logger.get().d(TAG, "onDestroy()");

        // Releases the subscriptions from the constructor and onCreate; the tokens are reset
        // afterwards.
        Flow.instance().unsubscribe(mMainUiChangedToken);
        Flow.instance().unsubscribe(mAutomatismUseCaseToken);
        Flow.instance().unsubscribe(mRequireBar);

        mRequireBar = 0;
        mMainUiChangedToken = 0;
        mAutomatismUseCaseToken = 0;
        YellowFleetApp.setLastActivity("");

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Logger.get().d(TAG, "onPause()");
        // Undoes the onResume registrations, so preference changes and broadcasts are not handled
        // while paused.
        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        ConnectivityActivityManager.get().unregisterManager();
        ModuleManager.get().unregisterReceiver(mLocalReceiver);

        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // The key can be null when the preferences are cleared on newer platforms. Only the
        // launcher configuration key triggers an update.
        if (key != null && key.equals("cfg_launcher_standard_config"))
            setLauncherConfig();
    }

    private void onLauncherConfig(View sender)
    {
        try
        {
            // getLaunchIntentForPackage returns null when the launcher package has no launchable
            // entry. requireNonNull then throws, which ends in the same error dialog as a failed
            // startActivity.
            Intent intent = getPackageManager().getLaunchIntentForPackage("de.belmeza.yellowfoxlauncher");
            Objects.requireNonNull(intent).setClassName("de.belmeza.yellowfoxlauncher",
                    "de.belmeza.yellowfoxlauncher.ui.SetStandardAppActivity");

            startActivity(intent);
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "onLauncherConfig()", e);
            // Non-cancelable error dialog with only an OK button; both result callbacks do
            // nothing.
            BaseDialogInline.advance(this, 1, new BaseDialog.Builder(this)
                    .setTitle(R.string.home)
                    .setMessage(R.string.activity_home_launcher_error)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok), (r, h) -> {}, (r, h) -> {})
                    .showForResult(null, 1);
        }
    }

    private void configActionBar()
    {
        // Throws if the theme provides no support action bar.
        ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
        // The theme flag picks the light or dark logo.
        actionBar.setIcon(ConfigurationManager.GlobalUITheme.get() ? R.drawable.ic_logo_fox_light : R.drawable.ic_logo_fox_dark);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams
                (
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                );

        // The adapter's view becomes the custom view, and attaching the adapter to
        // TunnelStateManager lets it follow the tunnel state.
        mTunnelObserver = new TunnelStateAdapter(this);
        actionBar.setCustomView(mTunnelObserver.getUI(), lp);
        TunnelStateManager.instance().attach(mTunnelObserver);
        actionBar.show();

        ImageView iv = mTunnelObserver.driverIfPresent();
        TextView tv = mTunnelObserver.driverCountdown();
        // The driver views are sized once, at the next ON_RESUME, and then 500 ms later on the GUI
        // executor. Nothing is scheduled if the adapter lacks either view.
        if ((iv != null) && (tv != null))
            ObservationWrapper.observeOnce(getLifecycle(), Lifecycle.Event.ON_RESUME, Pair.create(iv, tv), p -> ChainableFuture
                    .runAsync(() -> adjustDriverCustomMenu(p.first, p.second),
                    YFTimer.instance().withDelay(new ChainableFuture.GuiExecutor(), 500, TimeUnit.MILLISECONDS)));
    }

    /**
     * @return Filtered intent filter.
     */
    private IntentFilter getIntentFilter()
    {
        // These actions must match the cases handled in mLocalReceiver; any action added here
        // without a case there is ignored.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("action_config_module_changed");
        intentFilter.addAction("action_config_module_rights_changed");
        intentFilter.addAction("action_config_driver_changed");
        intentFilter.addAction("action_config_driver_auth_changed");
        intentFilter.addAction("action_config_driver_auth_state_wait");

        return intentFilter;
    }

    private void setWarnings()
    {
        // The log line is built only when logging is enabled.
        if (Logger.get().isEnabled())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("setWarnings() - show in home main activity: ");
            boolean visible = ModuleManager.get().isSingleModule() || ModuleManager.get().showAsList();
            sb.append(visible);
            Logger.get().d(TAG, sb.toString());
        }

        try
        {
            // The warning views go to ConnectivityActivityManager only in single-module or list
            // mode and are hidden otherwise. A failure is logged, so onResume continues.
            if (ModuleManager.get().isSingleModule() || ModuleManager.get().showAsList())
            {
                ConnectivityActivityManager.get().setAirPlainView(findViewById(R.id.llAirplainMode));
                ConnectivityActivityManager.get().setInternetView(findViewById(R.id.llNoInternet));
            }
            else
            {
                findViewById(R.id.llAirplainMode).setVisibility(View.GONE);
                findViewById(R.id.llNoInternet).setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            Logger.get().e(TAG, "setWarnings()", e);
        }
    }

    /**
     * Sizes the driver logon views in the action bar, or hides them outside fleet mode without an active session.
     */
    private void adjustDriverCustomMenu(ImageView driverView, TextView countdownView)
    {
        // Views not supplied fall back to those of the current tunnel adapter. Both must exist, or
        // the method does nothing.
        if (driverView == null)
            driverView = (mTunnelObserver != null) ? mTunnelObserver.driverIfPresent() : null;

        if (countdownView == null)
            countdownView = (mTunnelObserver != null) ? mTunnelObserver.driverCountdown() : null;

        if ((driverView == null) || (countdownView == null))
            return;

        // Hidden unless the registration mode is FLEET or a session is active; for example,
        // another mode with no session hides both views.
        if ((SCRegistration.Mode.current(this) != SCRegistration.Mode.FLEET) && !SCSession.isActive(this))
        {
            driverView.setVisibility(View.GONE);
            countdownView.setVisibility(View.GONE);
            return;
        }

        TypedValue typedValue = new TypedValue();
        // The icon edge is 80% of the smaller of the theme's action bar size and the bar's height,
        // or 34 dp without a bar. With both at 168 px, this gives round(168 * 0.8) = 134 px.
        int actionBarSize = getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)
                ? TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics()) : 0;
        ActionBar actionBar = getSupportActionBar();
        int size = Math.round(Math.min(actionBarSize,
                actionBar != null ? actionBar.getHeight() : GraphicHelper.dpToPx(this, 34)) * 0.8f);

        // The width is fixed to the computed size while the height fills the bar; mMenuLogon
        // receives the same size for the countdown view.
        ViewGroup.LayoutParams layoutParams = driverView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = size;
        driverView.setLayoutParams(layoutParams);
        mMenuLogon.adjustDriverLogonUI(driverView, countdownView, size);
    }

    private void setOverflowMenuIcon()
    {
        final int deviceSdk = Build.VERSION.SDK_INT;

        try
        {
            // Below API level R, when the device reports a permanent menu key, the hidden field is
            // set to false through reflection so the overflow icon is shown. A missing or
            // inaccessible field is logged and ignored.
            if (deviceSdk < Build.VERSION_CODES.R)
            {
                ViewConfiguration viewConfiguration = ViewConfiguration.get(this);
                if (viewConfiguration.hasPermanentMenuKey())
                {
                    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                    if (menuKeyField != null)
                    {
                        menuKeyField.setAccessible(true);
                        menuKeyField.setBoolean(viewConfiguration, false);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(TAG, "setOverflowMenuIcon()", ex);
        }
    }

    private void setLauncherConfig()
    {
        if (mLauncherView == null)
            return;

        try
        {
            int launcherConfig = ConfigurationManager.App.getLauncherStandardConfig();
            boolean launcherActive = DeviceUtils.isLauncherActive(this);
            Logger.get().d(TAG, "setLauncherConfig() Config: " + launcherConfig + " IsLauncherActive: " + launcherActive);

            // Value 1 with the launcher active resets the value to 0 and hides the hint. Value 1
            // with the launcher inactive fades the hint in and returns. Every other value, and any
            // exception, falls through to hiding it.
            if (launcherConfig == 1)
            {
                if (launcherActive)
                    ConfigurationManager.App.setLauncherStandardConfig(0);
                else
                {
                    mLauncherView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                    mLauncherView.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().a(TAG, "setLauncherConfig()", e);
        }

        // Reached for every value except 1 with an inactive launcher, including after a reset or
        // an exception.
        mLauncherView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        mLauncherView.setVisibility(View.GONE);
    }

    void buildUI()
    {
        Logger.get().i(TAG, "buildUI()");

        // No rebuild if no state transition took place!
        final AppUtils.UiState newState = AppUtils.getUIstate();
        if (newState == mUiState)
        {
            // Even without a rebuild, the soft input mode is reapplied and the menu is rebuilt, so
            // visibility changes from onCreateOptionsMenu take effect.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            invalidateMenu();
            return;
        }

        Logger.get().w(TAG, "buildUI() rebuild on state " + newState);

        try
        {
            ActionBar actionBar = Objects.requireNonNull(getSupportActionBar());
            // The old fragment and NFC listener are removed before the new state is recorded.
            removeFragment();
            setNfcListener(null);
            // Recorded before the fragment is built, so a build that throws is not retried by
            // later calls reporting the same state.
            mUiState = newState;
            int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            boolean handleTunnel = true;

            Fragment fragment;
            switch (newState)
            {
                case SINGLE:
                {
                    // Uses the first module of getModules(-1). An empty list throws, and the catch
                    // below handles it.
                    ModuleItem module = Objects.requireNonNull(ModuleManager.get().getModules(-1).get(0));
                    actionBar.setTitle(module.getTitleRes());
                    fragment = Objects.requireNonNull(module.instantiateFragment());
                    break;
                }

                case MULTI_TERMINAL:
                {
                    // Worktime takes precedence over the driver license module. Either one fixes
                    // the screen to sensor landscape.
                    ModuleItem worktime = ModuleManager.get().getModule(ModuleManager.EModule.WORKTIME_V3.mask());
                    ModuleItem digitalTacho = ModuleManager.get().getModule(ModuleManager.EModule.DRIVER_LICENSE.mask());
                    if ((worktime != null) || (digitalTacho != null))
                    {
                        ModuleItem module = (worktime != null) ? worktime : digitalTacho;
                        actionBar.setTitle(module.getTitleRes());
                        fragment = Objects.requireNonNull(module.instantiateFragment());
                        orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    }
                    else
                    {
                        // Without either module, a ModuleFragment is prepared by
                        // fixTerminalUpgrade and the connection is left as it is.
                        handleTunnel = false;
                        Logger.get().d("WorkingTime", "Wrong terminal configuration detected.");
                        ModuleFragment mfragment = new ModuleFragment();
                        de.belmeza.yellowfleetapp.worktime.Utils.fixTerminalUpgrade(mfragment);
                        fragment = mfragment;
                    }
                    break;
                }

                case MODULE:
                    fragment = new ModuleFragment();
                    break;

                default:
                    // Covers NONE and every state not named above.
                    fragment = new HomeFragment();
                    // External logon IMEI: switch to the external connection instead of setting up the tunnel.
                    if (DeviceIdentification.get().isImeiValid() && DeviceIdentification.get().getImei().equals("999999999999GGL"))
                    {
                        ConnectionRestartTask.processAsync(null, ConfigurationManager.Connection.Type.EXTERNAL);
                        handleTunnel = false;
                    }
                    break;
            }

            // Skipped when a branch above chose the external connection or found the terminal
            // misconfigured.
            if (handleTunnel)
                setUpConnectionByModule();

            setRequestedOrientation(orientation);
            // The fragment is tagged with its class name and replaces whatever the container held.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentXml, fragment, fragment.getClass().getName()).commit();
            checkAndNotifyOnLocationWarning();
        }
        catch (Exception ex)
        {
            Logger.get().a(TAG, "buildStartMenu() failed", ex);
            // Failures are logged and passed to the app error handler; the window and menu steps
            // below still run.
            YFErrorHandler.handleError(ex, 1001);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        invalidateMenu();
    }

    /**
     * Switches the connection depending on whether the current modules require the tunnel.
     */
    private void setUpConnectionByModule()
    {
        // The ternary binds last, so this is false only when no module requires the tunnel and
        // YellowFleetApp's version check is true; for example, required=false with the check true
        // gives false, and required=true gives true.
        boolean tunnelActive = !ModuleManager.get().tunnelRequired() && YellowFleetApp.isGooglePlayVersion() ? false : true;
        ConfigurationManager.Connection.Type connection = ConfigurationManager.Connection.getConnection().ConnectionType;

        // The tunnel is needed but another connection is in use: the display state is set to
        // CONNECTED, then a restart over TCP/IP is requested.
        if (tunnelActive && (connection != ConfigurationManager.Connection.Type.TCPIP))
        {
            ConfigurationManager.Connection.setDisplayConnectionState(ConfigurationManager.Connection.ExternalConnectionState.CONNECTED);
            ConnectionRestartTask.processAsync(null, ConfigurationManager.Connection.Type.TCPIP);
        }
        else
        if (!tunnelActive && (connection == ConfigurationManager.Connection.Type.TCPIP))
        {
            ConfigurationManager.Connection.ExternalConnectionState displayState = ConfigurationManager.Connection.getDisplayConnectionState();
            // The tunnel is not needed but TCP/IP is in use: a CONNECTED display state produces a
            // processor message with value 1, FORCED_CONNECTION leaves the connection as it is,
            // and any other state restarts with the external connection.
            if (displayState == ConfigurationManager.Connection.ExternalConnectionState.CONNECTED)
                PNAProcessor.number(152).addValues(1).handle();
            else
            if (displayState != ConfigurationManager.Connection.ExternalConnectionState.FORCED_CONNECTION)
                ConnectionRestartTask.processAsync(null, ConfigurationManager.Connection.Type.EXTERNAL);
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);

        // Memory levels are only logged; nothing is released here.
        switch (level)
        {
            case TRIM_MEMORY_UI_HIDDEN:
                Logger.get().d(TAG, "TRIM_MEMORY_UI_HIDDEN");
                break;

            case TRIM_MEMORY_BACKGROUND:
                Logger.get().d(TAG, "TRIM_MEMORY_BACKGROUND");
                break;

            default:
                Logger.get().d(TAG, "unrecognized or deprecated memory level " + level);
                break;
        }
    }

    /**
     * Checks the location setting approval and launches the approval UI if needed.
     */
    private void checkAndNotifyOnLocationWarning()
    {
        // Terminal mode never shows the approval screen.
        if (MainUIConfigurator.instance().isTerminal())
            return;

        // The approval state is fetched with the FORCED cache define, and the callback runs on the
        // UI thread.
        Gps.retrieveSettingApproval(ApiUtils.CacheDefines.FORCED).thenAcceptUI(state ->
        {
            String activeActivity = YellowFleetApp.getCurrentActivity();
            // No second launch while the approval screen is the current activity.
            if ((activeActivity != null) && (!activeActivity.isEmpty()) && "ApprovalSurface".equals(activeActivity))
            {
                Logger.get().d(TAG, "The approval UI is still open.");
                return;
            }

            // && binds tighter than ||: either alarm state launches; DISABLED_BY_DISPATCHER
            // launches only when approvalOnDisable is false.
            if ((state == Gps.SettingLocationState.ENABLED_BY_USER_PERMISSION_ALARM) || (state == Gps.SettingLocationState.ENABLED_BY_DISPATCHER_PERMISSION_ALARM) ||
                    (state == Gps.SettingLocationState.DISABLED_BY_DISPATCHER) && !ConfigurationManager.Gps.approvalOnDisable())
                launchGpsApprovalUI(state);
        });
    }

    /**
     * Launches approval ui.
     *
     * @param state                the Gps approval state.
     */
    public static void launchGpsApprovalUI(Gps.SettingLocationState state)
    {
        Logger.get().i(TAG, "Launch location permissions check");
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
        // FLAG_ACTIVITY_CLEAR_TASK clears that task first, so the approval screen is started with
        // nothing beneath it.
        Context context = YellowFleetApp.getAppContext();
        Intent intent = new Intent(context, ApprovalSurface.class)
                .putExtra(ApprovalSurface.EXTRA_APPROVAL_STATE, state)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Requesting beacon scanner permissions.
     *
     * Only requested on TCP/IP connections.
     */
    private void showBeaconScannerPermissions()
    {
        if (MainUIConfigurator.instance().isTerminal())
            return;

        if (BeaconScannerManager.isDialogDisabled())
            return;

        if (ConfigurationManager.Connection.getConnection().ConnectionType != ConfigurationManager.Connection.Type.TCPIP)
            return;

        // The callbacks launch a runtime permission request, launch a settings intent, or handle a
        // refusal; the first two report back through onPermissionsResult.
        AuthenticationDialogs.onPermissionsResult(this, BeaconScanner.instance().getPermissions(), (a, p) ->
                        a.mBLEPermission.launch(p),
                (a, i) -> a.mBLEGeneralPermissions.launch(i),
                a -> onPermissionsDenied());
    }

    /**
     * Process launching permissions result activity.
     */
    private void onPermissionsResult()
    {
        Logger.get().d(TAG, "onPermissionsResult(): " + BeaconScanner.instance().permissionsGranted());
        BeaconScannerManager.sendStatusPNA(true);
        // The dialog is disabled after any result, so later resumes do not offer it again.
        BeaconScannerManager.disableDialog();
        // The permission state is stored as true even if permissions are still missing; the grant
        // check below decides only whether BEACONSCANNER_DISABLE is published.
        BeaconScannerManager.setPermissionState(true);

        if (BeaconScanner.instance().permissionsGranted())
            Flow.instance().surePublish(FlowEvent.BEACONSCANNER_DISABLE, null);
    }

    private void onPermissionsDenied()
    {
        Logger.get().w(TAG, "onPermissionsDenied()");
        // Same reporting as onPermissionsResult, but it stores a false permission state and
        // publishes nothing.
        BeaconScannerManager.sendStatusPNA(true);
        BeaconScannerManager.disableDialog();
        BeaconScannerManager.setPermissionState(false);
    }
}
