package de.belmeza.yellowfleetapp.subcontractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.provider.SettingsProvider;
import de.belmeza.yellowfleetapp.ui.AppStarter;
import de.belmeza.yellowfleetapp.ui.HomeActivity;
import de.belmeza.yellowfleetapp.ui.HomeMainActivity;
import de.belmeza.yellowfleetapp.ui.ShadowGooglePlayServices;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * A subcontractor's driver logs on at the start screen against the portal: a wrong password gets the
 * portal's error; the right one gives the session with the embedded preferences and configuration,
 * which the app applies before it opens its main screen; the main screen stays, and the TCP link, with
 * the registration's IMEI, carries the logon (PNA 18) to the portal.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowGooglePlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class SubcontractorLogonTest {

    /**
     * DATA holds one subcontractor: company 815, user "fahrer", password "geheim", an IMEI and a
     * validity window around the run. It also carries the preference cfg_subcontractor_timeout =
     * 90 and a configuration with fuel card 7 "Tankkarte Nord". These are the values the asserts
     * check after the logon.
     */
    static final String DATA = "{\"subcontractors\":[{\"companyId\":815,\"username\":\"fahrer\",\"password\":\"geheim\","
            + "\"imei\":\"356938035643811\",\"valid_from\":\"2020-01-01 00:00:00\",\"valid_to\":\"2099-01-01 00:00:00\","
            + "\"preferences\":[{\"key\":\"cfg_subcontractor_timeout\",\"type\":2,\"value\":90}],"
            + "\"configuration\":{\"fuel\":{\"cards\":[{\"id\":7,\"name\":\"Tankkarte Nord\"}]}}}],"
            // the dispatcher has the device's location off (else the logon's tracking and PNA 18 wait for a GPS fix)
            + "\"devices\":{\"356938035643811\":{\"properties\":[{\"name\":\"location_availability\",\"value\":2}]}}}";

    @Test
    public void driverLogsOnWithTheCredentialsOfThePortal() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-subcontractor"), DATA)) {
            // an online device set to the subcontractor mode, with what the start asks for granted
            AppStarter.pointAt(portal);
            // Mode, permissions and the disclosure flag are all set before HomeActivity is built,
            // so the start screen sees them from its first step.
            SCRegistration.Mode.SUBCONTRACTOR.set(app);
            // Grants the union of the mandatory and offered permissions, so no permission request
            // interrupts the start.
            shadowOf(app).grantPermissions(Permissions.get().getPermissions(Permissions.Kind.combine(Permissions.Kind.MANDATORY, Permissions.Kind.OFFERED)).toArray(new String[0]));
            ShadowSettings.setCanDrawOverlays(true);
            ShadowAlarmManager.setCanScheduleExactAlarms(true);
            ConfigurationManager.App.setHasBackgroundLocDisclosureAccepted(true);
            // setup() drives the start screen to resumed. The logon dialog appears later, which is
            // why logOn waits for it.
            final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // The error dialog is recognised by its message text, and its positive button is
            // expected to bring the logon dialog back for the second attempt.
            logOn("falsch");
            dialog(d -> d.findViewById(android.R.id.message) instanceof TextView m && m.getText().toString().contains("wrong company, user or password"))
                    .findViewById(android.R.id.button1).performClick();   // retry
            logOn("geheim");
            // getNextStartedActivity returns null until HomeActivity starts the next screen, which
            // keeps await polling.
            final Intent next = await(() -> shadowOf(home).getNextStartedActivity());
            assertEquals(HomeMainActivity.class.getName(), next.getComponent().getClassName());

            // The registration must reflect DATA: state RUNNING, the subcontractor's IMEI, and the
            // timeout 90 taken from the embedded preference.
            final SCRegistration registration = SCSession.current(app).registration();
            assertEquals(SCRegistration.State.RUNNING, registration.state(app));
            assertEquals("356938035643811", registration.getImei());
            assertEquals(90, SCRegistration.getTimeout(app));
            // The settings row at path 40 must carry the fuel card's name from DATA's
            // configuration as its title.
            try (Cursor c = app.getContentResolver().query(Uri.parse(SettingsProvider.CONTENT_URI + "/40"), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("Tankkarte Nord", c.getString(c.getColumnIndexOrThrow("title")));
            }
            // the device takes the registration's IMEI (without one the dashboard ends the app: System.exit);
            // the dashboard stays, and the link with that IMEI carries the logon (PNA 18) to the portal
            assertEquals(registration.getImei(), DeviceIdentification.get().getImei());
            // The dashboard is built from the intent the start screen sent, so it receives the
            // same extras.
            final HomeMainActivity dashboard = Robolectric.buildActivity(HomeMainActivity.class, next).setup().get();
            // The regex looks for an object with the IMEI and com 704, followed by a PNA text
            // containing "|18|0|" and the success message. (?s) lets .* cross line breaks, and an
            // IOException while reading the record counts as "not yet".
            AppStarter.await("PNA 18 at the portal", () -> { try { return portal.record().matches("(?s).*\"imei\":\"356938035643811\",\"com\":704,[^{]*\\{[^}]*\\|18\\|0\\|Subunternehmer erfolgreich angemeldet.*"); } catch (IOException e) { return false; } });
            // This is checked only after PNA 18 reached the portal, so the dashboard was still
            // open while the link carried the logon.
            assertFalse(dashboard.isFinishing());
        }
    }

    /**
     * Waits for the dialog that has a user field, fills company, user and password, then presses
     * the positive button.
     */
    private static void logOn(String password) throws InterruptedException {
        final Dialog logon = dialog(d -> d.findViewById(R.id.et_login_user) != null);
        ((TextView) logon.findViewById(R.id.et_login_company)).setText("815");
        ((TextView) logon.findViewById(R.id.et_login_user)).setText("fahrer");
        ((TextView) logon.findViewById(R.id.et_login_pass)).setText(password);
        logon.findViewById(android.R.id.button1).performClick();
    }

    /**
     * Only the latest dialog is tested, and only while it is showing, so an earlier dialog cannot
     * match once a newer one has opened.
     */
    private static Dialog dialog(Predicate<Dialog> which) throws InterruptedException {
        return await(() -> { final Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() && which.test(d) ? d : null; });
    }

    /**
     * Makes up to 600 polls 50 ms apart, roughly 30 seconds plus looper work, and idles the main
     * looper after each sleep. It fails with "timed out" if the value is still null.
     */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        T found;
        for (int i = 0; (found = what.get()) == null && i < 600; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("timed out", found);
        return found;
    }
}
