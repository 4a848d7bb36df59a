/*
 * Runs the app's startup as a table-driven state machine that leads the user through overlay and
 * runtime permissions, exact-alarm access, a background-location disclosure, choice of operation
 * mode, device or subcontractor logon, a Google Play services check and a first background
 * initialization before HomeMainActivity opens. The constructor builds an ordered list of nodes
 * for each stage. moveStage runs the first node whose condition holds, records that node's next
 * stage, runs its action, and then either goes on at once or waits. Dialog callbacks,
 * activity-result launchers and completion callbacks of background futures resume the machine by
 * calling moveStage again. The current stage is saved across recreation, and the
 * first-initialization job and retry flags are static, so a recreated instance can pick up work
 * already running.
 */
package de.belmeza.yellowfleetapp.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.belmeza.api.ApiUtils;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.auth.AuthenticationDialogs;
import de.belmeza.auth.VirtualDevice;
import de.belmeza.lib.apicache.YfApiException;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.ConnectionLostAlarm;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.device.FirmProperties;
import de.belmeza.yellowfleetapp.core.dialogs.BaseDialog;
import de.belmeza.yellowfleetapp.core.module.StartUpPortalSync;
import de.belmeza.yellowfleetapp.core.navigator.module.NavigatorLauncher;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.exceptions.InitializationError;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.receiver.OnAlarmExactPermission;
import de.belmeza.yellowfleetapp.receiver.OnServiceStartReceiver;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.subcontractor.SCSession;
import de.belmeza.yellowfleetapp.subcontractor.SCValidation;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public class HomeActivity extends AppCompatActivity
{
    /**
     * Format of the hasSoftKeys debug lines: the name of the probe and its boolean outcome.
     */
    private static final String LOG_TEXT = "hasSoftKeys() - test: %s, result: %b";
    private static final String TAG = "LaunchActivity_Home";
    /**
     * Bundle key under which onSaveInstanceState stores the current stage.
     */
    private static final String KEY_STAGE = HomeActivity.class.getName() + ".key.stage";
    /**
     * Preference key that completeFirstStart sets to 1. While the key is absent (read as -1), the
     * app counts as being on its first start.
     */
    private static final String PREF_FIRST_INIT = HomeActivity.class.getName() + ".first.init";
    /**
     * Marks a start from the launch reminder notification (boolean extra). Like every extra of the
     * launching intent it is forwarded to the main screen.
     */
    public static final String LAUNCH_EXTRA_FROM_REMINDER = HomeActivity.class.getName() + ".extra.from.reminder";

    /**
     * Set on every onResume, so it is true once any instance of this screen has reached the
     * foreground in this process. Nothing in this class clears it.
     */
    public static boolean gIWasLaunching = false;

    /**
     * Font scale seen on the first attachBaseContext in this process; 0.0 means it has not been
     * captured yet. Later contexts are forced back to this value.
     */
    private static float gAppNativeFontScale = 0.0f;
    /**
     * Background first-initialization job. It is static, so a recreated activity finds and waits
     * on a job started by an earlier instance. It is cleared once its outcome has been handled.
     */
    private static ChainableFuture<Void> mFirstInit = null;
    /**
     * False until performFirstInitialization first runs. After that, every run is a repeat that
     * starts with a three-second sleep and skips the portal sync.
     */
    private static boolean mFirstInitDelay = false;
    /**
     * Becomes true once the system permission request has been launched, or when no mandatory
     * permission is missing. From then on a retry opens the app's settings page instead of the
     * request dialog.
     */
    private static boolean gReTryShowSystemDialog = false;

    /**
     * Stage whose node list moveStage evaluates next. It is set before a node's action runs, so
     * callbacks started by that action resume from the new stage.
     */
    private Stages mStageState = Stages.STARTED;
    /**
     * Read-only map from each stage to its ordered nodes. plausibilityCheck ensures that every
     * list ends in exactly one unconditional node.
     */
    private final Map<Stages, List<StateNode>> mTransitions;
    /**
     * Status code from the last Google Play services check, -1 until checkGoogleApi has run.
     * tryShowRepairForGoogle and showGoogleFatalError read it.
     */
    private int mGoogleAvailabilityResult = -1;

    /**
     * All three launchers ignore the returned result and only re-run moveStage, so the stage set
     * before the launch re-checks the real permission state itself. They are registered in field
     * initializers, which run before the activity is created, as the result API requires.
     */
    private final ActivityResultLauncher<Intent> mOpenPermissions =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> moveStage());

    private final ActivityResultLauncher<Intent> mOpenOverlay =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> moveStage());

    private final ActivityResultLauncher<String[]> mPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> moveStage());

    public HomeActivity()
    {
        // Read once per instance. On a first start, the permission check also covers offered
        // permissions, and on builds other than Google Play the mode node picks FLEET by itself.
        boolean first_init = determineFirstStart();
        // Mutable copy of the first-start flag, shared by the permission nodes and dialogs. The
        // permission retry sets it to false, so later checks cover only mandatory permissions.
        AtomicBoolean first = new AtomicBoolean(first_init);
        Map<Stages, List<StateNode>> transitions = new HashMap<>();

        // With overlay access granted, or on a build that needs none, the machine goes straight to
        // permissions. Otherwise a guide dialog is shown, and its positive button moves on to
        // CHECK_OVERLAY.
        transitions.put(Stages.STARTED, Arrays.asList(
                new StateNode(this::checkOverlayPermission, Stages.CHECK_PERMISSIONS),
                new StateNode(this::overlayShowGuideDialog, Stages.CHECK_OVERLAY, false)));

        // Opens the overlay settings screen, and ends startup with FAIL if launching throws. The
        // stage moves to CHECKING_OVERLAY first, so the launcher's result re-checks the permission
        // there.
        transitions.put(Stages.CHECK_OVERLAY, Collections.singletonList(
                new StateNode(() -> mOpenOverlay.launch(AppUtils.combineLauncher(this, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)), InitResult.FAIL, Stages.CHECKING_OVERLAY)));

        // If overlay access is still missing after the settings screen, the app is restarted
        // instead of asking again.
        transitions.put(Stages.CHECKING_OVERLAY, Arrays.asList(
                new StateNode(this::checkOverlayPermission, Stages.CHECK_PERMISSIONS),
                new StateNode(() -> close(InitResult.RESTART), Stages.CHECKING_OVERLAY, false)));

        // Example on a first start: if mandatory and offered permissions are all granted, the
        // machine goes on to CHECK_ALARM_PERMISSION. If the system says a rationale is due, it
        // moves at once to the rationale stage. Otherwise the dialog is shown and the machine
        // waits in CHECKING_PERMISSIONS_RATIONALE for a callback.
        transitions.put(Stages.CHECK_PERMISSIONS, Arrays.asList(
                new StateNode(() -> Permissions.get().checkPermissionsGranted(this, first.get() ? Permissions.Kind.combine(Permissions.Kind.MANDATORY, Permissions.Kind.OFFERED) : Permissions.Kind.combine(Permissions.Kind.MANDATORY)), Stages.CHECK_ALARM_PERMISSION),
                new StateNode(() -> shouldShowRationale(first.get()), Stages.CHECKING_PERMISSIONS_RATIONALE),
                new StateNode(() -> permissionsShowDialog(first, false), Stages.CHECKING_PERMISSIONS_RATIONALE, false)));

        // Re-checks the grant. If permissions are still missing, it shows the dialog in rationale
        // mode and leaves the stage at CHECK_PERMISSIONS, so the result of the system request
        // starts the permission check over.
        transitions.put(Stages.CHECKING_PERMISSIONS_RATIONALE, Arrays.asList(
                new StateNode(() -> Permissions.get().checkPermissionsGranted(this, first.get() ? Permissions.Kind.combine(Permissions.Kind.MANDATORY, Permissions.Kind.OFFERED) : Permissions.Kind.combine(Permissions.Kind.MANDATORY)), Stages.CHECK_ALARM_PERMISSION),
                new StateNode(() -> permissionsShowDialog(first, true), Stages.CHECK_PERMISSIONS, false)));

        // Exact-alarm access is only checked from Android 12 (S) on. The dialog node keeps the
        // stage, so the result of the settings screen re-evaluates the grant.
        transitions.put(Stages.CHECK_ALARM_PERMISSION, Arrays.asList(
                new StateNode(() -> (Build.VERSION.SDK_INT < Build.VERSION_CODES.S), Stages.LOCATION_DISCLAIMER),
                new StateNode(() -> OnAlarmExactPermission.granted(this), Stages.LOCATION_DISCLAIMER),
                new StateNode(this::alarmPermissionDialog, Stages.CHECK_ALARM_PERMISSION, false)));

        // The disclosure is skipped when fine location is not granted or was already accepted;
        // both paths lead to mode selection.
        transitions.put(Stages.LOCATION_DISCLAIMER, Arrays.asList(
                new StateNode(this::skipDisclaimer, Stages.OPERATION_MODE_SET),
                new StateNode(this::showDisclaimer, Stages.OPERATION_MODE_SET, false)));

        // A mode that is already set picks the matching logon flow. Otherwise a repeat start or a
        // Google Play build asks the user, and a first start of any other build sets FLEET and
        // moves on at once.
        transitions.put(Stages.OPERATION_MODE_SET, Arrays.asList(
                new StateNode(() -> SCRegistration.Mode.current(this) == SCRegistration.Mode.FLEET, Stages.VIRTUAL_IMEI),
                new StateNode(() -> SCRegistration.Mode.current(this) == SCRegistration.Mode.SUBCONTRACTOR, Stages.SUB_CONTRACTOR_LOGON),
                new StateNode(() -> (!first_init) || YellowFleetApp.isGooglePlayVersion(), this::showPreinstalledModeSelection, Stages.OPERATION_MODE_SET, false),
                new StateNode(() -> SCRegistration.Mode.FLEET.set(this), Stages.VIRTUAL_IMEI, true)));

        // Devices below Android 10 (Q), except one listed model, skip the logon, as do devices
        // that already hold a virtual IMEI. Without mobile internet an error dialog is shown and
        // the stage stays, so its retry button re-runs these checks.
        transitions.put(Stages.VIRTUAL_IMEI, Arrays.asList(
                new StateNode(HomeActivity::isLegacyDevice, Stages.GOOGLE_API_CHECK),
                new StateNode(() -> !(VirtualDevice.get().getImei().isEmpty()), Stages.GOOGLE_API_CHECK),
                new StateNode(() -> !DeviceUtils.hasMobileInternet(null), this::showVIMEI_NoInternet, Stages.VIRTUAL_IMEI, false),
                new StateNode(this::showVIMEI_Logon, Stages.VIRTUAL_IMEI_OBTAINING, false)));

        // A failed request shows an error and returns to VIRTUAL_IMEI. A finished request releases
        // the future and goes back to VIRTUAL_IMEI at once, where a now non-empty IMEI passes. A
        // running request shows a wait dialog, whose completion calls moveStage here again.
        transitions.put(Stages.VIRTUAL_IMEI_OBTAINING, Arrays.asList(
                new StateNode(() -> VirtualDevice.get().getAvailableVIMEI().isCompletedExceptionally(), this::vIMEI_OnFailure, Stages.VIRTUAL_IMEI, false),
                new StateNode(() -> VirtualDevice.get().getAvailableVIMEI().isDone(), this::vIMEI_OnSuccess, Stages.VIRTUAL_IMEI, true),
                new StateNode(this::vIMEI_OnRunning, Stages.VIRTUAL_IMEI_OBTAINING, false)));

        // A registration already in the RUNNING state counts as logged on. Otherwise the same
        // no-internet check as in the IMEI flow runs before the subcontractor logon dialog.
        transitions.put(Stages.SUB_CONTRACTOR_LOGON, Arrays.asList(
                new StateNode(() -> SCSession.current(this).registration().state(this) == SCRegistration.State.RUNNING, Stages.GOOGLE_API_CHECK),
                new StateNode(() -> !DeviceUtils.hasMobileInternet(null), this::showVIMEI_NoInternet, Stages.SUB_CONTRACTOR_LOGON, false),
                new StateNode(this::showSubcontractorLogon, Stages.SUB_CONTRACTOR_OBTAINING, false)));

        // Mirrors VIRTUAL_IMEI_OBTAINING for the online subcontractor session. Failure returns to
        // the logon stage with an error, success goes on to the Google check, and anything else
        // waits.
        transitions.put(Stages.SUB_CONTRACTOR_OBTAINING, Arrays.asList(
                new StateNode(() -> SCSession.online().isFailed(), this::sc_OnFailure, Stages.SUB_CONTRACTOR_LOGON, false),
                new StateNode(() -> SCSession.online().isSucceeded(), Stages.GOOGLE_API_CHECK),
                new StateNode(this::sc_OnRunning, Stages.SUB_CONTRACTOR_OBTAINING, false)));

        // Builds that are not Google Play versions skip the check. checkGoogleApi stores the
        // status code that the repair node reads in the same pass when the services are not
        // available.
        transitions.put(Stages.GOOGLE_API_CHECK, Arrays.asList(
                new StateNode(() -> !YellowFleetApp.isGooglePlayVersion(), Stages.FIRST_INITIALIZATION),
                new StateNode(this::checkGoogleApi, Stages.FIRST_INITIALIZATION),
                new StateNode(this::tryShowRepairForGoogle, Stages.GOOGLE_API_CHECK, false)));

        // A failed job shows its error, and a finished job is cleared and leads to READY. With no
        // job yet, firstInitialization starts one and waits. The null tests keep the first pass,
        // before any job exists, on the last node.
        transitions.put(Stages.FIRST_INITIALIZATION, Arrays.asList(
                new StateNode(() -> (mFirstInit != null) && mFirstInit.isCompletedExceptionally(), this::showFirstInit_Failure, Stages.FIRST_INITIALIZATION, false),
                new StateNode(() -> (mFirstInit != null) && mFirstInit.isDone(), () -> mFirstInit = null, Stages.READY, true),
                new StateNode(this::firstInitialization, Stages.FIRST_INITIALIZATION, false)));

        // READY only closes with OK. This also covers a recreated activity whose saved stage is
        // READY.
        transitions.put(Stages.READY, Collections.singletonList(
                new StateNode(() -> close(InitResult.OK), Stages.READY, false)));

        // Sanity check
        mTransitions = Collections.unmodifiableMap(transitions);
        // Fails construction at once if a stage table breaks the node-ordering rules that
        // moveStage depends on.
        plausibilityCheck();
    }

    /**
     * True below Android 10 (Q), except for one manufacturer and model pair that is never treated
     * as legacy. Legacy devices skip the virtual IMEI logon.
     */
    private static boolean isLegacyDevice()
    {
        if (Build.MANUFACTURER.equals("Topicon") && Build.MODEL.equals("mdt740"))
            return false;

        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
    }

    /**
     * Requires every stage list to be non-empty, every node but the last to have a condition, and
     * the last node to have none, so moveStage always has a fallback. Example: a list of two nodes
     * that both have conditions throws, because its last node has a condition.
     */
    private void plausibilityCheck()
    {
        for(Map.Entry<Stages, List<StateNode>> node : mTransitions.entrySet())
        {
            List<StateNode> nodes = node.getValue();

            if (nodes.isEmpty())
                throw new IllegalStateException("Stage description should have al least one node. " + node.getKey());

            if ((nodes.size() == 1) && (nodes.get(0).mCondition != null))
                throw new IllegalStateException("Default condition should be empty to execute this node anywhere. " + node.getKey());

            for (int i = 0; i < nodes.size(); i += 1) {
                if ((i == (nodes.size() - 1)) && (nodes.get(i).mCondition != null))
                    throw new IllegalStateException("Last condition should be empty to execute this node anywhere. " + node.getKey());

                if ((i < (nodes.size() - 1)) && (nodes.get(i).mCondition == null))
                    throw new IllegalStateException("A condition may not be empty. " + node.getKey());
            }
        }
    }

    private static boolean determineFirstStart()
    {
        // -1 is the default for a missing key, so any stored value, as written by
        // completeFirstStart, means the first start has completed.
        boolean completed = (PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getInt(PREF_FIRST_INIT, -1) != -1);
        Logger.get().d(TAG, "First Start State: " + (!completed));
        return (!completed);
    }

    private static void completeFirstStart()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext());
        preferences.edit().putInt(PREF_FIRST_INIT, 1).apply();
    }

    /**
     * Evaluates the current stage's nodes in order, and a condition that throws counts as false.
     * The matching node's next stage is stored and its action runs. If the action throws and the
     * node names a close result, startup ends with it; other action failures are only logged.
     * Nodes with mMoveNow recurse into the next stage at once, and the others return and wait for
     * a callback. Example: in STARTED with overlay granted, node 0 matches, the stage becomes
     * CHECK_PERMISSIONS, and the recursion evaluates that stage immediately.
     */
    private void moveStage()
    {
        Stages stage = mStageState;
        int i = 0;

        // All fifteen stages have an entry in the table, so the lookup never returns null for a
        // Stages value.
        for(StateNode node : Objects.requireNonNull(mTransitions.get(stage)))
        {
            try
            {
                if ((node.mCondition == null) || (node.mCondition.make()))
                {
                    Logger.get().d(TAG, "Node for " + stage + " [" + i + "] " + node);

                    // This must stay ahead of the executor. Dialog and activity-result callbacks
                    // started by the executor call moveStage() later and rely on the new stage.
                    // The ACTION_NEUTRAL callbacks overwrite it again with OPERATION_MODE_SET.
                    mStageState = node.mNext;

                    if (node.mExecutor != null)
                    {
                        try
                        {
                            node.mExecutor.run();
                        }
                        catch (Throwable e)
                        {
                            Logger.get().e(TAG, "Stage " + stage + " failed on move to " + mStageState, e);

                            if (node.mCloseOnThrow != null)
                            {
                                close(node.mCloseOnThrow);
                                return;
                            }
                        }
                    }

                    if (node.mMoveNow)
                        moveStage();

                    return;
                }
            }
            catch (Throwable ignore) { }

            i++;
        }
    }

    /**
     * Keeps the activity's font scale at the value first seen in this process, and its density at
     * the display's real density, so changes to system settings do not rescale the layout.
     * Example: the first attach sees fontScale 1.0 and stores it. After the user picks 1.3, the
     * next attach finds 1.3, resets it to 1.0 and counts one override. One device check skips the
     * correction entirely.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        Context ctx = base;
        int override = 0;

        // Do not correct context/DisplayMetrics for Garmin
        if (!Device.get().isGarmin6())
        {
            Configuration configuration = ctx.getResources().getConfiguration();
            WindowManager wm = (WindowManager) ctx.getSystemService(WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            if (gAppNativeFontScale == 0.0f)
                gAppNativeFontScale = configuration.fontScale;

            if (configuration.fontScale != gAppNativeFontScale)
            {
                configuration.fontScale = gAppNativeFontScale;
                override++;
            }

            if (configuration.densityDpi != metrics.densityDpi)
            {
                configuration.densityDpi = metrics.densityDpi;
                override++;
            }

            // A new configuration context is built only when at least one value was changed.
            if (override > 0)
                ctx = ctx.createConfigurationContext(configuration);
        }

        super.attachBaseContext(ctx);

        // On Android 7.1 (N_MR1) and below, the overridden configuration is also applied to the
        // activity after attaching.
        if (override > 0 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
            applyOverrideConfiguration(ctx.getResources().getConfiguration());
    }

    /**
     * Restores the saved stage, or on a fresh launch resets connection-lost and subcontractor
     * state. Work still running in the background takes precedence: a pending virtual IMEI
     * request, an online subcontractor session or a first-initialization job puts the machine into
     * the matching waiting stage and waits for it. The wait dialog is only shown again on a fresh
     * launch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        if (savedInstanceState != null)
        {
            mStageState = (Stages)savedInstanceState.getSerializable(KEY_STAGE);

            if (mStageState == null)
                mStageState = Stages.STARTED;
        }
        else
        {
            ConnectionLostAlarm.onConnectionLostCompleted(this);
            SCValidation.onStopSC(this);
        }

        Logger.get().d(TAG, "onCreate() with " + mStageState);

        if (VirtualDevice.get().vImeiInProgress())
        {
            // If there is async request for device virtual IMEI confirmation, wait until this process will be finished
            mStageState = Stages.VIRTUAL_IMEI_OBTAINING;
            waitForVImeiConformation();

            if (savedInstanceState == null)
                AuthenticationDialogs.showWait(this);

            return;
        }
        else if (SCSession.isOnlineSessionActive())
        {
            // If there is active SC registration in progress, wait until this process will be finished
            mStageState = Stages.SUB_CONTRACTOR_OBTAINING;
            waitForSCRegistration();

            if (savedInstanceState == null)
                AuthenticationDialogs.showWait(this);

            return;
        }
        else if (mFirstInit != null)
        {
            // If there is async first device auto-inits, wait until this process will be finished
            mStageState = Stages.FIRST_INITIALIZATION;
            waitForFirstInit();
            return;
        }
        else if ((savedInstanceState == null) || (mStageState == Stages.READY))
            moveStage();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so the machine resumes at the same stage after recreation instead of starting
        // over.
        outState.putSerializable(KEY_STAGE, mStageState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        gIWasLaunching = true;
        // Paired with the dec call in onPause to count screens in the foreground.
        AppUtils.ForegroundDetector.instance().inc();
    }

    @Override
    protected void onPause()
    {
        AppUtils.ForegroundDetector.instance().dec();
        super.onPause();
    }

    private void showVIMEI_NoInternet()
    {
        // Callbacks act on the activity passed in rather than on this, which after recreation may
        // be a different instance. ACTION_POSITIVE re-runs the stage and ACTION_NEGATIVE ends with
        // FAIL.
        AuthenticationDialogs.showError(this, getString(R.string.request_imei_no_inet), (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
                a.moveStage();
            else if (r.action() == BaseDialog.ACTION_NEGATIVE)
                a.close(InitResult.FAIL);
        });
    }

    /**
     * Stops the communication service asynchronously, then asks for logon data. The positive
     * button splits the content on "#" and passes the first part, plus the second part if there is
     * one. For example, "abc#123" gives "abc" and "123", and "abc" gives "abc" and null. moveStage
     * then continues from VIRTUAL_IMEI_OBTAINING, which waits for the request.
     */
    private void showVIMEI_Logon()
    {
        CommunicationService.actionStopAsync(this);

        AuthenticationDialogs.showLogon(this, (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
            {
                String[] params = r.content().split("#");
                VirtualDevice.get().obtainVIMEI(params[0], params.length > 1 ? params[1] : null);
                a.moveStage();
            }
            else if (r.action() == BaseDialog.ACTION_NEUTRAL)
            {
                // ACTION_NEUTRAL goes back to mode selection by resetting sessions and mode and
                // overwriting the stage set by moveStage. On a first start of a non-Google-Play
                // build that stage re-selects FLEET immediately.
                SCSession.resetAll();
                SCRegistration.Mode.UNKNOWN.set(a);
                a.mStageState = Stages.OPERATION_MODE_SET;
                a.moveStage();
            }
            else if (r.action() == BaseDialog.ACTION_NEGATIVE)
                a.close(InitResult.FAIL);
        });
    }

    /**
     * Shows a wait dialog. completeWait calls moveStage when the request ends, so
     * VIRTUAL_IMEI_OBTAINING is evaluated again.
     */
    private void vIMEI_OnRunning()
    {
        AuthenticationDialogs.showWait(this);
        waitForVImeiConformation();
    }

    /**
     * The request is already done when this runs. A false result is only logged; VIRTUAL_IMEI then
     * decides by whether an IMEI is now present.
     */
    private void vIMEI_OnSuccess()
    {
        try
        {
            if (!VirtualDevice.get().getAvailableVIMEI().get())
                Logger.get().e(TAG, "IMEI not confirmed");
        }
        catch (Throwable ignore) { }

        // Release future from static context
        VirtualDevice.get().closeVIMEI();
    }

    /**
     * Recovers the cause by calling get() on the failed future. Only a YfApiException supplies the
     * message text; anything else falls back to the generic request error string. The future is
     * released before the dialog appears, and retrying returns to VIRTUAL_IMEI, which asks for
     * logon again.
     */
    private void vIMEI_OnFailure()
    {
        Throwable ex;
        String msg = null;

        try { VirtualDevice.get().getAvailableVIMEI().get(); ex = null; }
        catch (Throwable e) { ex = ChainableFuture.extractOriginException(e); }

        // Release future from static context
        VirtualDevice.get().closeVIMEI();

        if (ex instanceof YfApiException)
            msg = (ex.getMessage());

        AuthenticationDialogs.showError(this, msg == null ? getString(R.string.request_imei_error) : msg, (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
                a.moveStage();
            else if (r.action() == BaseDialog.ACTION_NEGATIVE)
                a.close(InitResult.FAIL);
        });
    }

    private void sc_OnRunning()
    {
        AuthenticationDialogs.showWait(this);
        waitForSCRegistration();
    }

    /**
     * Same pattern for the subcontractor session: get() recovers the failure, resetAll drops the
     * session, and the message is the generic request error string unless a YfApiException
     * supplies one.
     */
    private void sc_OnFailure()
    {
        Throwable ex;
        String msg = null;

        try { SCSession.online().waitCompletion().get(); ex = null; }
        catch (Throwable e) { ex = ChainableFuture.extractOriginException(e); }

        // Release future from static context
        SCSession.resetAll();

        if (ex instanceof YfApiException)
            msg = (ex.getMessage());

        AuthenticationDialogs.showError(this, msg == null ? getString(R.string.request_imei_error) : msg, (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
                a.moveStage();
            else if (r.action() == BaseDialog.ACTION_NEGATIVE)
                a.close(InitResult.FAIL);
        });
    }

    /**
     * Stops the communication service only while the registration is IDLE. The positive button
     * starts the online login with the entered data and moves to SUB_CONTRACTOR_OBTAINING, which
     * waits for it. Neutral returns to mode selection as in showVIMEI_Logon, and negative resets
     * the session before failing.
     */
    private void showSubcontractorLogon()
    {
        SCRegistration registration = SCSession.current(this).registration();
        if (registration.state(this) == SCRegistration.State.IDLE)
            CommunicationService.actionStopAsync(this);

        AuthenticationDialogs.showSCLogon(this, registration, (a, r) -> {
            if (r.first.action() == BaseDialog.ACTION_POSITIVE)
            {
                SCSession.online().performLogin(a, r.second);
                a.moveStage();
            }
            else if (r.first.action() == BaseDialog.ACTION_NEUTRAL)
            {
                SCSession.resetAll();
                SCRegistration.Mode.UNKNOWN.set(a);
                a.mStageState = Stages.OPERATION_MODE_SET;
                a.moveStage();
            }
            else if (r.first.action() == BaseDialog.ACTION_NEGATIVE)
            {
                SCSession.resetAll();
                a.close(InitResult.FAIL);
            }
        });
    }

    /**
     * Stops communication, then lets the user choose a mode. Choosing UNKNOWN ends startup with
     * FAIL. Any other mode is stored, and OPERATION_MODE_SET then routes by it.
     */
    private void showPreinstalledModeSelection()
    {
        CommunicationService.actionStopAsync(this);

        AuthenticationDialogs.showPreinstalledModeSelection(this, (a, m) -> {
            if (m != SCRegistration.Mode.UNKNOWN)
            {
                m.set(a);
                a.moveStage();
            }
            else
                a.close(InitResult.FAIL);
        });
    }

    private boolean checkOverlayPermission()
    {
        Logger.get().d(TAG, "checkOverlayPermission()");
        // Builds flagged by isNonOverlay do not need the overlay permission at all.
        return (YellowFleetApp.isNonOverlay() || Permissions.get().checkPermissionGranted(this, Manifest.permission.SYSTEM_ALERT_WINDOW));
    }

    /**
     * Returns true as soon as any missing permission should get a rationale. When simple is true
     * only mandatory permissions are examined; otherwise both mandatory and offered ones are.
     */
    private boolean shouldShowRationale(boolean simple)
    {
        for(String permission : Permissions.get().missingPermissions(this, simple ? Permissions.Kind.combine(Permissions.Kind.MANDATORY) : Permissions.Kind.combine(Permissions.Kind.MANDATORY, Permissions.Kind.OFFERED)))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                Logger.get().d(TAG, "shouldShowRationale() rationale for " + permission + " should be shown.");
                return true;
            }
        }

        Logger.get().d(TAG, "shouldShowRationale() nothing to show");
        return false;
    }

    /**
     * Shows either the short permission request or the guided explanation. The retry action
     * chooses between the system request dialog and the app's settings page. The first retry
     * launches the system request; later retries, and any retry when no mandatory permission is
     * missing, open the settings page.
     */
    private void permissionsShowDialog(AtomicBoolean simpleRequrity, boolean rationale)
    {
        Logger.get().d(TAG, "permissionsShowDialog(" + (simpleRequrity.get() ? "simple" : "wizard") + ", rationale: " + rationale + ")");

        final Consumer<HomeActivity> retry = (a) -> {
            // getAndSet(false) makes only the first retry request both mandatory and offered
            // permissions. Later retries and grant checks cover mandatory permissions only.
            boolean simple = simpleRequrity.getAndSet(false);
            boolean denied_forever = gReTryShowSystemDialog;

            if (denied_forever)
                a.mOpenPermissions.launch(AppUtils.combineLauncher(a, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
            else
            {
                gReTryShowSystemDialog = true;
                a.mPermissionLauncher.launch(Permissions.get().missingPermissions(this, simple ? Permissions.Kind.combine(Permissions.Kind.MANDATORY, Permissions.Kind.OFFERED) : Permissions.Kind.combine(Permissions.Kind.MANDATORY)).toArray(new String[0]));
            }
        };

        // Only mandatory permissions decide whether declining may continue. With none missing, a
        // declined dialog moves on; otherwise startup ends with FAIL.
        Collection<String> collection = Permissions.get().missingPermissions(this, Permissions.Kind.combine(Permissions.Kind.MANDATORY));

        if (collection.isEmpty())
            gReTryShowSystemDialog = true;

        if (simpleRequrity.get() && !rationale)
        {
            AuthenticationDialogs.showEasyPermission(this, collection, (a, r) -> {
                if (r.action() == BaseDialog.ACTION_POSITIVE)
                    retry.consume(a);
                else
                {
                    if (collection.isEmpty())
                    {
                        // Clearing the flag makes the next grant check ignore any offered
                        // permissions that are still missing, so the stage's grant node passes.
                        simpleRequrity.set(false);
                        a.moveStage();
                    }
                    else
                        a.close(InitResult.FAIL);
                }
            });
        }
        else
        {
            AuthenticationDialogs.showPermissionGuide(this, collection.isEmpty(), (a, r) -> {
                if (r.action() == BaseDialog.ACTION_POSITIVE)
                {
                    // Without rationale, ACTION_POSITIVE only advances to
                    // CHECKING_PERMISSIONS_RATIONALE. That stage shows this guide again with
                    // rationale before any system request is made.
                    if (rationale)
                        retry.consume(a);
                    else
                        a.moveStage();
                }
                else if (r.action() == BaseDialog.ACTION_NEUTRAL)
                    a.permissionsShowInfoDialog(simpleRequrity.get());
                else
                {
                    if (collection.isEmpty())
                    {
                        simpleRequrity.set(false);
                        a.moveStage();
                    }
                    else
                        a.close(InitResult.FAIL);
                }
            });
        }
    }

    /**
     * The positive button opens the exact-alarm settings screen, whose result re-runs the
     * CHECK_ALARM_PERMISSION check. Any other answer ends startup with FAIL.
     */
    private void alarmPermissionDialog()
    {
        OnAlarmExactPermission.showDescription(this, (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
                a.mOpenPermissions.launch(AppUtils.combineLauncher(a, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
            else
                a.close(InitResult.FAIL);
        });
    }

    /**
     * The disclosure only matters once fine location is granted. Without that grant, or after an
     * earlier acceptance, the disclosure is skipped. The grant is read from the cached permission
     * state.
     */
    private boolean skipDisclaimer()
    {
        final boolean mandatory_permission_granted = Permissions.get().checkCachedPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (!mandatory_permission_granted)
            return true;

        return ConfigurationManager.App.getHasBackgroundLocDisclosureAccepted();
    }

    /**
     * Acceptance is persisted, so skipDisclaimer passes on later starts.
     */
    private void showDisclaimer()
    {
        AuthenticationDialogs.backgroundLocationDisclaimer(TAG, this, R.color.highlight, (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
            {
                ConfigurationManager.App.setHasBackgroundLocDisclosureAccepted(true);
                a.moveStage();
            }
            else
                a.close(InitResult.FAIL);
        });
    }

    /**
     * Builds parallel lists of titles and descriptions for permissions not yet granted. Each
     * description comes from the package manager and falls back to the title when it is missing,
     * empty or cannot be read. Closing the list calls moveStage; with nothing to list, moveStage
     * runs at once.
     */
    private void permissionsShowInfoDialog(boolean simple)
    {
        Logger.get().d(TAG, "permissionsShowInfoDialog()");
        Collection<String> permissions = Permissions.get().getPermissions(simple ? Permissions.Kind.combine(Permissions.Kind.MANDATORY, Permissions.Kind.OFFERED) : Permissions.Kind.combine(Permissions.Kind.MANDATORY));
        List<String> shorts = new ArrayList<>();
        List<String> details = new ArrayList<>();
        PackageManager pm = getPackageManager();

        for(final String name : permissions)
        {
            if (Permissions.get().checkPermissionGranted(this, name))
                continue;

            String info = null;

            try
            {
                PermissionInfo pi = pm.getPermissionInfo(name, PackageManager.GET_META_DATA);

                if (pi != null)
                {
                    CharSequence desc = pi.loadDescription(pm);

                    if ((desc != null) && (desc.length() > 0))
                        info = desc.toString();
                }
            }
            catch (Throwable ignore) { }

            String title = Permissions.get().getPermissionTitle(this, name);
            shorts.add(title);
            details.add(info != null ? info : title);
        }

        if (!shorts.isEmpty())
            AuthenticationDialogs.showPermissionList(this, shorts, details, HomeActivity::moveStage);
        else
            moveStage();
    }

    /**
     * The positive button moves on to CHECK_OVERLAY, which opens the overlay settings screen.
     */
    private void overlayShowGuideDialog()
    {
        Logger.get().d(TAG, "overlayShowGuideDialog()");

        AuthenticationDialogs.showOverlayGuide(this, (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
                a.moveStage();
            else
                a.close(InitResult.FAIL);
        });
    }

    /**
     * Ignores a null result, and does nothing before the activity is created or after it is
     * destroyed. OK marks the first start as done, registers receivers, raises the app-start graph
     * event unless the device IMEI is valid and equals one fixed value, opens the main screen and
     * finishes. FAIL stops the app, and RESTART restarts it with a delay argument of 250.
     */
    private void close(InitResult result)
    {
        Logger.get().d(TAG, "close()");

        if ((result != null) && (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)))
        {
            switch (result)
            {
                case OK:
                    completeFirstStart();
                    YellowFleetApp.registerReceivers();
                    if (!DeviceIdentification.get().isImeiValid() || !DeviceIdentification.get().getImei().equals("999999999999GGL"))
                        Graph.instance().start(Void.class, "yf.graph.event.app.start", null);
                    startMainGUI();
                    finish();
                    break;

                case FAIL:
                    AppUtils.stop(this);
                    break;

                case RESTART:
                    AppUtils.restart(this, 250);
                    break;
            }
        }
    }

    /**
     * A failed start is only logged; close still finishes this activity afterwards.
     */
    private void startMainGUI()
    {
        Intent intent = new Intent(this, HomeMainActivity.class);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            intent.putExtras(bundle);

        try
        {
            startActivity(intent);
        }
        catch (Throwable e)
        {
            Logger.get().e(TAG, "startMainGUI() failed", e);
        }
    }

    /**
     * Reveals the inline progress row with the given message, and only if the layout contains that
     * row.
     */
    private void showWaitingProgress(final int messageId)
    {
        LinearLayout progress = findViewById(R.id.llProgress);
        if (progress != null)
        {
            progress.setVisibility(View.VISIBLE);
            TextView info = findViewById(R.id.tvProgress);
            if (info != null)
                info.setText(messageId);
        }
    }

    /*
     * First start initializations
     */
    private void firstInitialization()
    {
        // Stores the soft-key detection result once while the init flag is set. Then it starts the
        // background job unless one already exists, and waits. The broadcast to
        // OnServiceStartReceiver is chained after the job and uses the application context
        // captured beforehand.
        if (ConfigurationManager.App.getInit())
        {
            // Store the soft keys detection result once
            ConfigurationManager.App.setHasSoftkeys(hasSoftKeys(this));
            ConfigurationManager.App.setInit(false);
        }

        final Context ctx = getApplicationContext();

        if (mFirstInit == null)
            mFirstInit = ChainableFuture.runAsync(this::performFirstInitialization).thenAcceptUI(r -> {
                // Send intent to trigger start only after first start finished
                ctx.sendBroadcast(new Intent(ctx, OnServiceStartReceiver.class));
            });

        waitForFirstInit();
    }

    /**
     * Runs off the UI thread. The first run in the process is a full start; repeats wait three
     * seconds first and skip the portal sync. A result of 5 from init leads to a second call with
     * a future, which must also return 5. After that future completes, init runs once more. Any
     * non-zero final result is thrown as an InitializationError, which showFirstInit_Failure
     * inspects.
     */
    private void performFirstInitialization() throws Throwable
    {
        final boolean full_start = (!mFirstInitDelay);

        if (mFirstInitDelay)
        {
            // Repeated initialization starts delayed
            Thread.sleep(3_000);
        }
        else
            mFirstInitDelay = true;


        int result = YellowFleetApp.init(null);

        if (result == 5)
        {
            // Initialization is pending: wait for its completion and initialize again
            ChainableFuture<Void> future = ChainableFuture.incompleteFuture();
            int result_fleetcloud = YellowFleetApp.init(future);

            if (result_fleetcloud != 5)
                throw new InitializationError(result_fleetcloud);

            // Any failure while waiting is reported as an InitializationError with state 5.
            try { future.get(); } catch (Throwable e) { throw new InitializationError(5); }

            result = YellowFleetApp.init(null);
        }

        if (result != 0)
            throw new InitializationError(result);

        // All fine
        SCSession.startUpOperationMode(getApplicationContext(), (ctx, mode) -> {
            if (full_start && (mode == SCRegistration.Mode.FLEET))
            {
                ChainableFuture.runAsyncUI(() -> showWaitingProgress(R.string.car_props_reload_progress));
                StartUpPortalSync.performSync(TAG);
                StartUpPortalSync.fetchActionOnSetting();
            }

            if (mode == SCRegistration.Mode.FLEET)
            {
                FirmProperties.acquire(ApiUtils.CacheDefines.FORCED).thenAcceptAsync(properties -> {
                    FirmProperties.Container browser = properties.get(FirmProperties.Property.GUIDED_NAVIGATION);
                    boolean enabled = ((browser != null) && (browser.asBool()));
                    NavigatorLauncher.gEnabled.set(enabled);
                });
            }
        });
    }

    /**
     * Reached when the job completed exceptionally, so get() throws and the catch block runs. The
     * job is cleared on either path, so a later FIRST_INITIALIZATION pass starts a new one. A
     * repeat run that fails with state 2 retries silently. Otherwise a failure dialog is shown;
     * when it closes, state 2 or a car-properties or API error retries, and anything else ends
     * with FAIL.
     */
    private void showFirstInit_Failure()
    {
        try
        {
            mFirstInit.get();
            mFirstInit = null;
            moveStage();
        }
        catch (Throwable e)
        {
            mFirstInit = null;

            Throwable orig = ChainableFuture.extractOriginException(e);
            int connection = -1;
            boolean profile_failed = (orig instanceof CarProperties.NotAvailableError || orig instanceof YfApiException);

            if (orig instanceof InitializationError)
                connection = ((InitializationError)orig).state();

            // Example: the second run fails with state 2. mFirstInitDelay is true, so moveStage
            // starts a third run, which sleeps three seconds first.
            if (mFirstInitDelay && (connection == 2))
                moveStage();
            else
            {
                final int fconn = connection;
                final boolean fpe = profile_failed;

                AuthenticationDialogs.showFailure(orig, this, (a) -> {
                    if ((fconn == 2) || fpe)
                        a.moveStage();
                    else
                        a.close(InitResult.FAIL);
                });
            }
        }
    }

    /*
     * Wait helpers
     */
    private void waitForVImeiConformation()
    {
        // Blocks on the request in a background task, then calls completeWait on the UI thread
        // when the request ends.
        ChainableFuture<Boolean> future = VirtualDevice.get().getAvailableVIMEI();

        ChainableFuture.runAsync(future::get).whenCompleteUI((r, t) -> {
            completeWait();
        });
    }

    private void waitForSCRegistration()
    {
        // Calls completeWait on the UI thread once the online session's login completes.
        SCSession.online().waitCompletion().whenCompleteUI((s, t) -> {
            // Sub contractor registration complete, close dialog
            completeWait();
        });
    }

    private void waitForFirstInit()
    {
        // Shows the inline progress first. The static job is read inside the background task, so
        // it must be set before this method is called.
        showWaitingProgress(R.string.wait_for_connection);

        ChainableFuture.runAsync(() -> mFirstInit.get()).whenCompleteUI((r, t) -> {
            completeWait();
        });
    }

    /**
     * Completes waiting progress dialog
     */
    private void completeWait()
    {
        // Dismisses the shared authentication dialog, if present, and resumes the machine. The
        // current stage's nodes then read the state of the finished job.
        GraphicHelper.ensureActivityBy(this);

        Fragment dialog = getSupportFragmentManager().findFragmentByTag(AuthenticationDialogs.D_TAG);
        if (dialog instanceof DialogFragment)
            ((DialogFragment)dialog).dismiss();

        moveStage();
    }

    private boolean checkGoogleApi()
    {
        // Stores the status for tryShowRepairForGoogle and for the error dialog.
        mGoogleAvailabilityResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return (mGoogleAvailabilityResult == ConnectionResult.SUCCESS);
    }

    /**
     * For resolvable errors, lets Google Play services show its own repair dialog under request
     * code 1971, whose result reaches onActivityResult. Cancelling that dialog, or a
     * non-resolvable error, shows the app's error dialog. With a successful status it simply moves
     * on.
     */
    private void tryShowRepairForGoogle()
    {
        if (mGoogleAvailabilityResult != ConnectionResult.SUCCESS)
        {
            GoogleApiAvailability google = GoogleApiAvailability.getInstance();

            if (google.isUserResolvableError(mGoogleAvailabilityResult))
            {
                if (google.showErrorDialogFragment(this, mGoogleAvailabilityResult, 1971, dialog -> showGoogleFatalError()))
                    return;
            }

            showGoogleFatalError();
        }
        else
            moveStage();
    }

    private void showGoogleFatalError()
    {
        // ACTION_POSITIVE re-checks Google Play services and ACTION_NEGATIVE ends with FAIL.
        AuthenticationDialogs.showError(this, GoogleApiAvailability.getInstance().getErrorString(mGoogleAvailabilityResult), (a, r) -> {
            if (r.action() == BaseDialog.ACTION_POSITIVE)
                a.moveStage();
            else if (r.action() == BaseDialog.ACTION_NEGATIVE)
                a.close(InitResult.FAIL);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1971 belongs to the Google Play services repair dialog, and its result
        // re-runs GOOGLE_API_CHECK. Other results are handled by the launchers.
        if (requestCode == 1971)
            moveStage();
    }

    /**
     * Always true above Android 9 (P). Older devices count as having soft keys when there is no
     * permanent menu key and the back or home hardware key is missing, when either navigation-bar
     * probe finds a bar, or for two device types flagged by Device. Example: no menu key, back key
     * present and home key missing gives true.
     */
    private static boolean hasSoftKeys(Activity activity)
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            return true;

        // Check menu key
        boolean safe = ViewConfiguration.get(activity).hasPermanentMenuKey();
        Logger.get().d(TAG, String.format(LOG_TEXT, "hasPermanentMenuKey()", safe));

        // Check back button
        boolean back_key_exists = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        Logger.get().d(TAG, String.format(LOG_TEXT, "deviceHasKey(KEYCODE_BACK)", back_key_exists));

        // Check Home button
        boolean home_key_exists = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        Logger.get().d(TAG, String.format(LOG_TEXT, "deviceHasKey(KEYCODE_HOME)", home_key_exists));

        // Check custom soft navgation roms with reflection
        boolean softKeys = hasSoftNavBarReflection();
        Logger.get().d(TAG, "hasSoftNavBarReflection(" + softKeys + ")");

        // Check custom soft navgation roms compare size of view with screen
        boolean softKeys_view = hasSoftNavBarView(activity);
        Logger.get().d(TAG, String.format(LOG_TEXT, "hasSoftNavBarView()", softKeys_view));

        return (!safe && (!back_key_exists || !home_key_exists)) || softKeys || softKeys_view || Device.get().isGarmin() || Device.get().isTomTom();
    }

    /**
     * Asks the system window manager service, through reflection on hidden API, whether a
     * navigation bar exists. Any failure along the way, including a null service or result, gives
     * false.
     */
    public static boolean hasSoftNavBarReflection()
    {
        boolean softKeys = false;

        try
        {
            Class<?> singleton = Class.forName("android.os.ServiceManager");
            Method getService = singleton.getMethod("getService", String.class);
            IBinder binder = (IBinder)getService.invoke(singleton, "window");
            Class<?> stub = Class.forName("android.view.IWindowManager$Stub");
            Method asInterface = stub.getMethod("asInterface", IBinder.class);
            Object windowManagerService = asInterface.invoke(stub, binder);

            softKeys = (boolean)Objects.requireNonNull(Objects.requireNonNull(windowManagerService).getClass().getMethod("hasNavigationBar").invoke(windowManagerService));
        } catch (Throwable ignop) { }

        return softKeys;
    }

    /**
     * Compares the display's real height with its usable height, and reports a bar only when the
     * difference equals the navigation bar height resource. Example: real 1920, usable 1776,
     * difference 144 and bar height 144 gives true. The landscape value replaces the portrait one
     * whenever the system defines it.
     */
    private static boolean hasSoftNavBarView(Activity activity)
    {
        Point size_real = new Point();
        Point size_view = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        size_real.x = metrics.widthPixels;
        size_real.y = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getSize(size_view);

        if (size_real.y != size_view.y)
        {
            int size_diff = size_real.y - size_view.y;

            // Get navigation bar height from resources
            int navBarHeight = 0;
            int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0)
                navBarHeight = activity.getResources().getDimensionPixelSize(id);

            // Check navigation bar height in landscape mode
            id = activity.getResources().getIdentifier("navigation_bar_height_land", "dimen", "android");
            if (id > 0)
                navBarHeight = activity.getResources().getDimensionPixelSize(id);

            if ((navBarHeight != 0) && (size_diff == navBarHeight))
                return true;

            // Format string for debug output
            Logger.get().d(TAG, String.format(Locale.getDefault(), "hasSoftNavBarView() - view size diff = %d, resource 'navigation_bar_height' = %d | %d", size_diff, navBarHeight, 0));
        }

        return false;
    }

    /*
     * Inner classes
     */
    private enum Stages
    {
        /**
         * Each stage maps to one node list in the constructor's table. STARTED is also used when a
         * saved state holds no stage.
         */
        STARTED,
        CHECK_OVERLAY,
        CHECKING_OVERLAY,
        CHECK_PERMISSIONS,
        CHECKING_PERMISSIONS_RATIONALE,
        CHECK_ALARM_PERMISSION,
        LOCATION_DISCLAIMER,
        OPERATION_MODE_SET,
        VIRTUAL_IMEI,
        VIRTUAL_IMEI_OBTAINING,
        SUB_CONTRACTOR_LOGON,
        SUB_CONTRACTOR_OBTAINING,
        GOOGLE_API_CHECK,
        FIRST_INITIALIZATION,
        READY,
    }

    /**
     * The ways close can end startup: open the main screen, stop the app or restart it.
     */
    private enum InitResult
    {
        OK,
        FAIL,
        RESTART
    }

    /**
     * One transition: a condition (none means always), an optional action, the next stage, whether
     * to evaluate that stage at once, and an optional close result used if the action throws. The
     * constructors fix which combinations are possible; only the close-on-throw form never moves
     * on at once.
     */
    private static class StateNode
    {
        private final Producer<Boolean> mCondition;
        private final Executable mExecutor;
        private final InitResult mCloseOnThrow;
        private final boolean mMoveNow;
        private final Stages mNext;

        @NonNull
        @Override
        public String toString()
        {
            // Used by the debug log in moveStage.
            return "Condition: " + (mCondition == null ? "NO" : "YES") + "; Executor: " + (mExecutor == null ? "NO" : "YES") + "; Stage: " + mNext + "; Move: " + mMoveNow + "; Close: " + (mCloseOnThrow != null ? mCloseOnThrow : "NO");
        }

        /**
         * Condition-only node. It always moves on at once, since it has no action to wait for.
         */
        private StateNode(@Nullable Producer<Boolean> condition, @NonNull Stages next)
        {
            this.mCondition = condition;
            this.mExecutor = null;
            this.mCloseOnThrow = null;
            this.mNext = next;
            this.mMoveNow = true;
        }

        /**
         * Unconditional node, so it can only be the last node of a stage.
         */
        private StateNode(@Nullable Executable executor, @NonNull Stages next, boolean move_now)
        {
            this.mCondition = null;
            this.mExecutor = executor;
            this.mCloseOnThrow = null;
            this.mNext = next;
            this.mMoveNow = move_now;
        }

        /**
         * Node with both a test and an action, so it can appear anywhere except last.
         */
        private StateNode(@Nullable Producer<Boolean> condition, @NonNull Executable executor, @NonNull Stages next, boolean move_now)
        {
            this.mCondition = condition;
            this.mExecutor = executor;
            this.mCloseOnThrow = null;
            this.mNext = next;
            this.mMoveNow = move_now;
        }

        /**
         * Unconditional action node that never moves on at once, and ends startup with
         * close_on_throw if its action throws.
         */
        private StateNode(@Nullable Executable executor, @Nullable InitResult close_on_throw, @NonNull Stages next)
        {
            this.mCondition = null;
            this.mExecutor = executor;
            this.mCloseOnThrow = close_on_throw;
            this.mNext = next;
            this.mMoveNow = false;
        }
    }
}
