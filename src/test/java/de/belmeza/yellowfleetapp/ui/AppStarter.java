package de.belmeza.yellowfleetapp.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.view.ModuleBaseView;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app as a user does on a device that reaches the portal (the stand-in of
 * stubs/portal): the launcher HomeActivity walks its first-start stages, the user grants what the
 * app asks for, chooses the fleet mode and logs the device on with a PIN the portal knows, until the
 * app opens its main screen HomeMainActivity.
 */
public final class AppStarter {

    static final String PIN = "4711";
    static final String IMEI_DATA = "{\"pins\":{\"" + PIN + "\":{\"licensePlate\":\"B-YF 100\"}}}";

    private AppStarter() {}

    /** Points the app at the stand-in: its gateway settings, and the portal's host names through the stand-in's proxy. */
    public static void pointAt(PortalStandInProcess portal) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("cfg_connection_dst_name", "127.0.0.1")
                .putInt("cfg_connection_dst_port", portal.tcpPort)
                .commit();
        portal.routeHttps();
        // the device is online
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDataEnabled(true);
    }

    static Activity start(StringBuilder journal) throws Exception {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ShadowActivity shadow = shadowOf(home);
        Object lastPermissions = null;
        for (int step = 0; step < 200; step++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadow.getNextStartedActivity();
            if (next != null) {
                journal.append("started ").append(next).append('\n');
                if (next.getComponent() != null && next.getComponent().getClassName().equals(HomeMainActivity.class.getName()))
                    return Robolectric.buildActivity(HomeMainActivity.class, next).setup().get();
                // a settings page: the user allows what it is about, then comes back
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction()))
                    ShadowSettings.setCanDrawOverlays(true);
                if (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(next.getAction()))
                    ShadowAlarmManager.setCanScheduleExactAlarms(true);
                shadow.receiveResult(next, Activity.RESULT_OK, null);
                continue;
            }
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != lastPermissions) {
                lastPermissions = request;
                journal.append("grants ").append(String.join(",", request.requestedPermissions)).append('\n');
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                if (answer(dialog, journal))
                    continue;
            }
            // nothing to answer: time goes on (the app polls its background work)
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        }
        throw new IllegalStateException("the app did not reach its main screen:\n" + journal);
    }

    /** Runs the communication service that the app started, as the system does, until its link to the portal's gateway is up. */
    static void connect() throws InterruptedException {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (CommunicationService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(CommunicationService.class, started).create().startCommand(0, 1);
                PnaQueue.await("connected", () -> CommunicationService.getConnectivityState(RuntimeEnvironment.getApplication()));
                return;
            }
        throw new IllegalStateException("the app started no communication service");
    }

    /** Answers the dialog on top as the user does; false while it only waits. */
    private static boolean answer(Dialog dialog, StringBuilder journal) {
        View root = dialog.getWindow().getDecorView();
        String seen = "dialog: " + texts(root) + '\n';
        if (!journal.toString().endsWith(seen)) {
            journal.append(seen);
            System.out.print(seen);
        }
        View fleet = root.findViewById(de.belmeza.yellowfleetapp.activities.R.id.action_fleet_mode);
        if (fleet != null) {
            fleet.performClick();
            return true;
        }
        View pin = root.findViewById(de.belmeza.yellowfleetapp.activities.R.id.pin);
        if (pin instanceof EditText)
            ((EditText) pin).setText(PIN);
        Button positive = positive(root);
        if (positive == null)
            return false;
        positive.performClick();
        return true;
    }

    private static Button positive(View root) {
        View b = root.findViewById(android.R.id.button1);
        if (b instanceof Button && b.getVisibility() == View.VISIBLE)
            return (Button) b;
        List<Button> buttons = new ArrayList<>();
        collect(root, buttons);
        return buttons.isEmpty() ? null : buttons.get(buttons.size() - 1);
    }

    private static void collect(View v, List<Button> out) {
        if (v instanceof Button && v.getVisibility() == View.VISIBLE && v.isEnabled())
            out.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The title that a module button draws itself. */
    static String moduleTitle(ModuleBaseView button) {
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
