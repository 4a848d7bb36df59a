/*
 * Runs registration, REST login and the TCP link in one pass against a PortalStandInProcess that
 * knows PIN 4711. With the fleet mode set, VirtualDevice obtains a virtual IMEI that
 * DeviceIdentification then holds. An ApiProcessor request for the device part must return that
 * same IMEI, which shows that the login's token is accepted. The gateway address and port then go
 * into the default preferences. A TCPIP BaseCommunication is built with a minimal ServiceBinding
 * and started. waitFor then polls the portal's record for the greeting, the &YFI acknowledgement
 * and the app's PNA 49 answer. The link is stopped in finally, whatever the assertions do.
 */
package de.belmeza.yellowfleetapp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import de.belmeza.api.ApiUtils;
import de.belmeza.api.FleetCommands;
import de.belmeza.auth.VirtualDevice;
import de.belmeza.lib.apicache.ApiProcessor;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.subcontractor.SCRegistration;
import de.belmeza.yellowfleetapp.utils.Base64YF;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The app against the portal stand-in on 127.0.0.1: it obtains its virtual IMEI, its REST login
 * gets a token that the portal accepts, and its own TcpCommunication connects to the gateway,
 * sends its greeting, gets the ACK and receives a PNA handed to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// The app's whole start keeps process-wide state (the graph's catalog, the connection's flags),
// so the test runs in a sandbox of its own: a package of its own to instrument gives it a fresh
// class loader.
@Config(application = YellowFleetApp.class, instrumentedPackages = "de.belmeza.yellowfleetapp.communication.portalacceptance")
// The JDK's TLS (HttpsURLConnection as the app's ApiNetwork uses it) fails with Conscrypt installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PortalAcceptanceTest {

    private PortalStandInProcess mPortal;

    @Before
    public void pointAtPortal() throws Exception {
        // Each test class gives the portal process its own directory under target.
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-acceptance"), "{\"pins\":{\"4711\":{}}}").routeHttps();
    }

    @After
    public void restore() throws Exception {
        mPortal.close();
    }

    /** The first entry of the stand-in's record that matches, waited for up to 20 s. */
    private JSONObject waitFor(String what, Predicate<JSONObject> match) throws Exception {
        // A 20 s deadline; each pass re-reads the whole record and returns the first matching
        // entry, so an entry recorded before the call also satisfies the wait.
        final long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            final JSONArray record = new JSONArray(mPortal.record());
            for (int i = 0; i < record.length(); i++)
                if (match.test(record.getJSONObject(i)))
                    return record.getJSONObject(i);
            // The test runs on the app's main thread: let the work posted to it run meanwhile.
            shadowOf(Looper.getMainLooper()).idle();
            // 100 ms between passes; on timeout, the error message carries the full record.
            Thread.sleep(100);
        }
        throw new AssertionError("the stand-in recorded no " + what + ": " + mPortal.record());
    }

    @Test
    public void appRegistersLogsInConnectsAndReceivesAPna() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();

        // The fleet mode, as the start screen sets it before the virtual IMEI
        SCRegistration.Mode.FLEET.set(context);

        // Virtual IMEI from the portal for the PIN
        VirtualDevice.get().obtainVIMEI("4711", null);
        // True once the portal has confirmed a virtual IMEI for PIN 4711, within 20 s.
        assertTrue(VirtualDevice.get().getAvailableVIMEI().get(20, TimeUnit.SECONDS));
        final String imei = DeviceIdentification.get().getImei();
        // Any 15-digit IMEI is accepted here.
        assertTrue(imei, imei.matches("\\d{15}"));

        // REST login: the token from /auth/login is accepted by the device call
        final JSONObject device = ApiProcessor.request(ApiUtils.makeRequest(b -> b.setUrlPath(FleetCommands.Cmd.DEVICE_PART)).hostAsync())
                .enqueue(context).get(20, TimeUnit.SECONDS);
        assertEquals(imei, device.getString("imei"));

        // TCP gateway through the app's own settings
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ConfigurationManager.Connection.KEY_DST_NAME, "127.0.0.1")
                .putInt(ConfigurationManager.Connection.KEY_DST_PORT, mPortal.tcpPort)
                .commit();
        // Reports internet as available and ignores every callback, so the TCP connection runs
        // without CommunicationService.
        final BaseCommunication.ServiceBinding binding = new BaseCommunication.ServiceBinding() {
            @Override public void setConnectState(boolean state) { }
            @Override public void onCommunicationCompleted(long callId, CommunicationService.TeardownRequest request, BaseCommunication owner) { }
            @Override public boolean hasInternetConnection() { return true; }
            @Override public Context appContext() { return context; }
            @Override public void onKeepAliveResponse() { }
        };
        // The implementation is chosen by connection type; the greeting is waited for afterwards
        // rather than expected at once.
        final BaseCommunication tcp = BaseCommunication.newInstance(binding, ConfigurationManager.Connection.Type.TCPIP);
        tcp.serviceStart();
        try {
            // The first "yfa" entry is the greeting: com 0 together with the device's IMEI.
            final JSONObject greeting = waitFor("frame", r -> r.optString("event").equals("yfa"));
            assertEquals(0, greeting.getInt("com"));
            assertEquals(imei, greeting.getString("imei"));

            // A PNA 49 asks for a setting. The app acknowledges the command (&YFI) and answers
            // with its own PNA 49, which its send gate lets out only after the greeting's ACK.
            mPortal.hand("PNA|0|1|1|49|" + ConfigurationManager.Connection.KEY_DST_NAME + "|*");
            assertTrue(waitFor("&YFI", r -> r.optString("event").equals("yfi")).getBoolean("known"));
            final JSONObject answer = waitFor("PNA 49 of the app", r -> r.optString("event").equals("yfa")
                    && r.has("pna") && r.optJSONObject("pna").optString("number").equals("49"))
                    .getJSONObject("pna").getJSONObject("values");
            // The answer carries status "0" and echoes the requested key.
            assertEquals("0", answer.getString("status"));
            assertEquals(ConfigurationManager.Connection.KEY_DST_NAME, answer.getString("key"));
            // The value goes gzipped in the app's base64: {"type":4,"value":<the setting>}
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64YF.decode(answer.getString("value"))))) {
                assertEquals("127.0.0.1", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("value"));
            }
        } finally {
            // EXIT teardown in finally stops the link even when an assertion has failed.
            tcp.serviceStop(CommunicationService.TeardownRequest.EXIT);
        }
    }
}
