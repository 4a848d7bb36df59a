package de.belmeza.yellowfleetapp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.view.ModuleBaseView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as a user does on a device that reaches the portal (the stand-in of
 * stubs/portal): the launcher HomeActivity walks its first-start stages, the user grants what the
 * app asks for, chooses the fleet mode and logs the device on with a PIN the portal knows, until the
 * app opens its main screen HomeMainActivity. Meanwhile it plays the device's part for what the app
 * asked for ({@link #device()}, {@link #serve()}).
 */
public final class AppStarter {

    static final String PIN = "4711";
    static final String IMEI_DATA = "{\"pins\":{\"" + PIN + "\":{\"licensePlate\":\"B-YF 100\"}}}";

    /** The app's services that run, one instance each, by class name; of the application {@link #sApp}. */
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    /**
     * Robolectric gives each test a new application, so serve() compares this with the current one
     * and drops controllers left over from a previous test instead of reusing them.
     */
    private static Application sApp;
    /**
     * Incremented for every startCommand, so each delivered start gets a new id; it is never
     * reset, so it keeps counting across tests.
     */
    private static int sStartId;

    private AppStarter() {}

    /** The device: the process name of the package and a position fix (the device is in a vehicle). */
    public static void device() {
        // The process name is set on the shadow and on ApplicationInfo, so code comparing the
        // running process with the package's process sees the main process either way.
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.setProcessName(app.getPackageName());
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(5);
        // The fix carries the current wall-clock time and an accuracy of 5 m, so it is recent and
        // precise when the app reads it.
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
    }

    /**
     * What the device does for the app's requests so far: it starts each service the app asked to
     * start (one instance; later start intents go to it), takes down one that stopped (itself), and
     * fires the app's alarms that are due.
     */
    @SuppressWarnings("unchecked")
    public static void serve() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // A new application means the map's controllers belong to a discarded app, so they are
        // dropped before any start is handled.
        if (sApp != app)
            SERVICES.clear();
        sApp = app;
        // Each call to getNextStartedService removes that intent from the queue, so every start
        // request is handled exactly once.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            // Implicit intents and intents for other packages are ignored; only the app's own
            // services are run.
            if (start.getComponent() == null || !start.getComponent().getPackageName().equals(app.getPackageName()))
                continue;
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> service = SERVICES.get(name);
            // The first start of a class builds the service and runs onCreate; later starts reuse
            // the controller, so onCreate runs once per service and onStartCommand once per
            // intent.
            if (service == null)
                SERVICES.put(name, service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), start).create());
            service.withIntent(start).startCommand(0, ++sStartId);
        }
        // Explicit stopService calls destroy the running controller and remove it; stops for
        // services that never ran are skipped.
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; )
            if (stop.getComponent() != null && SERVICES.containsKey(stop.getComponent().getClassName()))
                SERVICES.remove(stop.getComponent().getClassName()).destroy();
        // destroy() returns its controller and is never null, so the condition equals
        // isStoppedBySelf; the && only lets destroy run for services that called stopSelf, and
        // removeIf drops exactly those.
        SERVICES.values().removeIf(s -> shadowOf(s.get()).isStoppedBySelf() && s.destroy() != null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // RTC alarms are due against the wall clock, all other types against elapsedRealtime,
        // which moves as the looper is idled; for example, an elapsed alarm set for 60000 fires on
        // the first serve() once elapsedRealtime reaches 60000.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (alarm.getTriggerAtMs() <= (alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : SystemClock.elapsedRealtime()))
                alarms.fireAlarm(alarm);
    }

    /** The end of the app's process: the device takes down its running services. */
    public static void end() {
        // The map is cleared after destroying, so a later serve() builds fresh services instead of
        // restarting destroyed ones.
        SERVICES.values().forEach(ServiceController::destroy);
        SERVICES.clear();
    }

    /** Lets the app run, with the device's part ({@link #serve()}), until {@code done} holds (at most 30 s). */
    public static void await(String what, BooleanSupplier done) throws Exception {
        // The condition is checked before each round, so one that already holds returns without
        // serving; each round costs 50 ms of real time plus 250 ms of looper time, and the
        // deadline is measured on the wall clock.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            serve();
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
    }

    /** Points the app at the stand-in: its gateway settings, and the portal's host names through the stand-in's proxy. */
    public static void pointAt(PortalStandInProcess portal) {
        // commit() writes synchronously, so the app reads the new host and port as soon as it
        // connects.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cfg_connection_dst_name", "127.0.0.1")
                .putInt("cfg_connection_dst_port", portal.tcpPort)
                .commit();
        portal.routeHttps();
        // the device is online
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network gets internet and cellular capabilities, and mobile data is switched
        // on, so online checks through either manager see a connection.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDataEnabled(true);
    }

    /**
     * Runs for at most 200 steps. Each step idles the looper and serves, then handles exactly one
     * thing in this order: a started activity, a new permission request, a showing dialog; if
     * there is none, time moves on. It returns HomeMainActivity built from the intent the app
     * sent, or throws with the journal.
     */
    static Activity start(StringBuilder journal) throws Exception {
        device();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowActivity shadow = shadowOf(home);
        // getLastRequestedPermission keeps returning the same request object, so an identity check
        // is used; without it the same request would be granted again on every step.
        Object lastPermissions = null;
        for (int step = 0; step < 200; step++) {
            ShadowLooper.idleMainLooper();
            serve();
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                journal.append("started ").append(next).append('\n');
                // The main screen is built from the app's own intent, so any extras in that intent
                // reach it.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(HomeMainActivity.class.getName()))
                    return Robolectric.buildActivity(HomeMainActivity.class, next).setup().get();
                // a settings page: the user allows what it is about, then comes back
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction()))
                    ShadowSettings.setCanDrawOverlays(true);
                if (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(next.getAction()))
                    ShadowAlarmManager.setCanScheduleExactAlarms(true);
                // Delivering RESULT_OK to HomeActivity acts as the user returning from the
                // settings page, which lets the first-start stages go on.
                shadow.receiveResult(next, Activity.RESULT_OK, null);
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != lastPermissions) {
                lastPermissions = request;
                journal.append("grants ").append(String.join(",", request.requestedPermissions)).append('\n');
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                // Every requested permission is reported as granted, matching the grant already
                // made on the application shadow.
                int[] granted = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // answer() returns false for a dialog with no button to press, so the step falls
                // through and lets time pass.
                if (answer(dialog, journal))
                    continue;
            }
            // nothing to answer: time goes on (the app polls its background work)
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        // By this point the journal lists every started activity, every grant and every dialog
        // text, which shows where the first start stopped.
        throw new IllegalStateException("the app did not reach its main screen:\n" + journal);
    }

    /** The stand-in's record of the device's greeting, or null. */
    static JSONObject greeting(PortalStandInProcess portal, String imei) {
        try {
            JSONArray record = new JSONArray(portal.record());
            for (int i = 0; i < record.length(); i++)
                if ("yfa".equals(record.getJSONObject(i).optString("event")) && record.getJSONObject(i).optInt("com", -1) == 0
                        && imei.equals(record.getJSONObject(i).optString("imei")))
                    return record.getJSONObject(i);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /** Answers the dialog on top as the user does; false while it only waits. */
    private static boolean answer(Dialog dialog, StringBuilder journal) {
        // A dialog's text is logged only if it differs from the last journal entry, so a dialog
        // that stays open over many steps is recorded once.
        View root = dialog.getWindow().getDecorView();
        String seen = "dialog: " + texts(root) + '\n';
        if (!journal.toString().endsWith(seen)) {
            journal.append(seen);
            System.out.print(seen);
        }
        // The fleet-mode choice comes first: a click on it answers the dialog, and no button is
        // pressed.
        View fleet = root.findViewById(de.belmeza.yellowfleetapp.activities.R.id.action_fleet_mode);
        if (fleet != null) {
            fleet.performClick();
            return true;
        }
        View pin = root.findViewById(de.belmeza.yellowfleetapp.activities.R.id.pin);
        // The PIN is filled in before the positive button is pressed, so the log-on sends it.
        if (pin instanceof EditText)
            ((EditText) pin).setText(PIN);
        Button positive = positive(root);
        if (positive == null)
            return false;
        positive.performClick();
        return true;
    }

    /**
     * Prefers the visible standard positive button; otherwise it takes the last visible, enabled
     * button in depth-first order, or null if the dialog has none.
     */
    private static Button positive(View root) {
        View b = root.findViewById(android.R.id.button1);
        if (b instanceof Button && b.getVisibility() == View.VISIBLE)
            return (Button) b;
        List<Button> buttons = new ArrayList<>();
        collect(root, buttons);
        return buttons.isEmpty() ? null : buttons.get(buttons.size() - 1);
    }

    /**
     * Walks the tree depth-first, visiting a parent before its children, which fixes the order
     * positive() picks the last button from.
     */
    private static void collect(View v, List<Button> out) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE && v.isEnabled())
            out.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The title that a module button draws itself. */
    static String moduleTitle(ModuleBaseView button) {
        // The module is read through the private field and asked for its title with the button's
        // context; reflection failures are rethrown unchecked.
        try {
            Field module = ModuleBaseView.class.getDeclaredField("mModule");
            module.setAccessible(true);
            return ((ModuleItem) module.get(button)).getTitleText(button.getContext());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a view tree, one per line, indented by depth. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, "", sb);
        return sb.toString();
    }

    /**
     * Invisible or gone views are skipped together with their whole subtree; each level adds two
     * spaces of indent, and a module button is listed as its bracketed title on top of any text it
     * holds.
     */
    private static void texts(View v, String indent, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(indent).append(((TextView) v).getText()).append('\n');
        if (v instanceof ModuleBaseView)
            sb.append(indent).append('[').append(moduleTitle((ModuleBaseView) v)).append("]\n");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), indent + "  ", sb);
    }
}
