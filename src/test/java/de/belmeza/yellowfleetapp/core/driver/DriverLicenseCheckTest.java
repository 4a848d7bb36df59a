package de.belmeza.yellowfleetapp.core.driver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;
import de.belmeza.yellowfleetapp.core.driver.ui.DriverLicenseActivity;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.nfc.NfcResult;
import de.belmeza.yellowfleetapp.ui.AppStarter;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * A licence card presented to the licence check screen goes to the portal (stand-in) as PNA 834 over the REST gateway
 * entry; the screen shows the card's history with the check, and the portal's licence info sets the next reminder.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DriverLicenseCheckTest {

    /**
     * Polls up to 1000 times with a 20 ms sleep, about 20 seconds plus the work done, and idles
     * the main looper before each try. A value counts once it is neither null nor Boolean.FALSE,
     * so the same helper serves predicates and values alike.
     */
    private static <T> T await(String what, Callable<T> value) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    @Test
    public void aPresentedLicenceCardIsCheckedAndReported() throws Exception {
        // the portal knows the device's PIN and an earlier check of the card
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-dlc"), "{\"pins\":{\"4711\":{}},"
                + "\"driverlicencechecks\":[{\"rfidkey\":\"04A1B2C3\",\"received\":\"2026-06-01T08:00:00Z\"}]}").routeHttps()) {
            AppStarter.device();   // the process name of the package, which WorkManager needs to run work
            PortalStandInProcess.registerFleetDevice(RuntimeEnvironment.getApplication(), "4711", "B-YF 123");
            ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();   // the device is online
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Sets the capabilities on the active network, so the app sees an internet connection.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            // FUEL is granted beside DRIVER_LICENSE, because with the licence module alone the
            // screen would hand over to the home screen.
            ModuleManager.get().setRights(ModuleManager.EModule.DRIVER_LICENSE.mask() | ModuleManager.EModule.FUEL.mask());
            DriverLicenseActivity screen = Robolectric.buildActivity(DriverLicenseActivity.class).setup().get();

            // the card as the NFC reader hands it to BaseActivity: tag id and "<mime>|<payload>"
            screen.onNfcDataReceive(new NfcResult(0, null, "04:a1:b2:c3", new ArrayList<>(List.of("driverlicense/plain|DL-1"))));

            // PNA 834: succeeded (0), the card's id, the time, a manual check (1)
            JSONObject v = await("PNA 834 at the portal", () -> {
                JSONArray record = new JSONArray(portal.record());
                for (int i = 0; i < record.length(); i++)
                    if (record.getJSONObject(i).optString("event").equals("gateway_entry") && record.getJSONObject(i).getJSONObject("pna").getString("number").equals("834"))
                        return record.getJSONObject(i).getJSONObject("pna").getJSONObject("values");
                return null;
            });
            // The three fields are joined so that a failure shows them all in one message.
            assertEquals("0 04A1B2C3 1", v.getString("result") + " " + v.getString("rfidkey") + " " + v.getString("source"));

            // the screen turns to the card's history, which holds the check
            RecyclerView history = screen.findViewById(R.id.listView);
            // Waits until the history list has an adapter holding exactly one row.
            await("history shown", () -> history.getAdapter() != null && history.getAdapter().getItemCount() == 1);
            assertEquals("Status: " + screen.getString(R.string.driver_license_histroy),
                         ((TextView) screen.findViewById(R.id.tvDriverLicenseState)).getText().toString());

            // the card's licence info from the portal sets the reminder of the next check
            AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
            // Looks for an alarm whose PendingIntent targets DLCNotificator, and skips alarms that
            // have no PendingIntent.
            await("next check reminder", () -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                    && DriverLicenseManager.DLCNotificator.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
        }
    }

    @Test
    public void thePortalsUtcTimesAreReadAsUtcInAnyZone() throws Exception {
        // The default zone is JVM-wide, so it is saved here and restored in finally; otherwise
        // later tests would run in Berlin time.
        TimeZone zone = TimeZone.getDefault();
        try {
            // In a zone with a UTC offset, parsing as local time would give a different instant,
            // which these asserts would catch.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            DriverLicenseInfo info = new DriverLicenseInfo("2026-06-01T08:00:00Z", "2026-07-01T08:00:00Z", 30);
            // Both getters are compared as epoch milliseconds. The third constructor argument is
            // not checked here.
            assertEquals(Instant.parse("2026-06-01T08:00:00Z").toEpochMilli(), (long) info.getLatestCheck());
            assertEquals(Instant.parse("2026-07-01T08:00:00Z").toEpochMilli(), (long) info.getNextDriverLicenseCheck());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
