/*
 * Tests the settings screens. The first test opens connection settings from SettingsActivity,
 * unlocks it with a password computed from the identifier on screen, and enters gateways through
 * the GPRS preference dialog. It checks that a valid "host:port" is trimmed, stored as a TCP/IP
 * connection and shown in the preference summary, and that a port of 0 brings up a toast and keeps
 * the old values. The second test checks that the battery-optimization entry's title follows the
 * PowerManager state.
 */
package de.belmeza.yellowfleetapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager.Connection;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.views.ScannableEditTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings → connection settings: behind the screen's lock (its password is the first two digits of the shown
 * identifier times 16) the driver enters a new gateway "host:port"; it is stored where the communication reads
 * it (Connection.getConnection()), and an address with port 0 is refused with the screen's message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class ConnectionSettingsTest {

    /**
     * Clicks the preference, fills the dialog it opens, and confirms it; the final idle lets the
     * toast and summary update before the caller checks them.
     */
    private static void enterGateway(PreferenceFragmentCompat settings, String address) {
        settings.findPreference("pref_information_gprs").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ScannableEditTextView) dialog.findViewById(R.id.edit)).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGatewayEnteredBehindTheLockIsStoredAndPortZeroIsRefused() throws Exception {
        MessagingTestApp.deviceWithImei();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentXml))
                .findPreference("pref_connection_settings").performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(ConnectionSettingsActivity.class.getName(), opened.getComponent().getClassName());

        ConnectionSettingsActivity screen = Robolectric.buildActivity(ConnectionSettingsActivity.class, opened).setup().get();
        String shown = ((TextView) screen.findViewById(android.R.id.text1)).getText().toString();
        // Every non-digit is stripped, and the password is the first two digits times 16; for
        // example, an identifier starting "35" gives 560.
        String identifier = shown.replaceAll("\\D", "");
        ((EditText) screen.findViewById(android.R.id.input)).setText(String.valueOf(Integer.parseInt(identifier.substring(0, 2)) * 16));
        screen.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat connection = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentXml);

        // The spaces around host and port must be trimmed before storing, as the assertions below
        // show.
        enterGateway(connection, " gw.example.test : 5123 ");
        assertEquals("gw.example.test", Connection.getConnection().DstName);
        assertEquals(5123, Connection.getConnection().DstPort);
        assertEquals(Connection.Type.TCPIP, Connection.getConnection().ConnectionType);
        assertEquals("gw.example.test:5123", connection.findPreference("pref_information_gprs").getSummary().toString());

        // Port 0 is refused: the toast appears, and host, port and summary keep the previous
        // gateway.
        enterGateway(connection, "other.example.test:0");
        assertEquals("The port is invalid.", ShadowToast.getTextOfLatestToast());
        assertEquals("gw.example.test", Connection.getConnection().DstName);
        assertEquals(5123, Connection.getConnection().DstPort);
        assertTrue(connection.findPreference("pref_information_gprs").getSummary().toString().endsWith(":5123"));
    }

    /**
     * A fresh SettingsActivity is built on each call, so the title is computed from the
     * PowerManager state at that moment.
     */
    private static String batteryOptimizationTitle() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.fragmentXml))
                .findPreference("pref_power_management_optimization").getTitle().toString();
    }

    /** Needs attention: the battery-optimization entry names the state the OS keeps the app in. */
    @Test
    public void theBatteryOptimizationEntrySaysWhetherTheAppIsOptimized() {
        MessagingTestApp.deviceWithImei();
        assertEquals("Battery optimization: on", batteryOptimizationTitle());
        Context app = RuntimeEnvironment.getApplication();
        // Once the app is marked as ignoring optimizations, the entry must read "off".
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals("Battery optimization: off", batteryOptimizationTitle());
    }
}
