package de.belmeza.yellowfleetapp.communication;

import static de.belmeza.yellowfleetapp.ui.AppStarter.await;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;


import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.utils.Permissions;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.ui.AppStarter;

import java.nio.file.Path;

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
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSettings;

/**
 * The TCP link to the portal's gateway (stand-in), as the communication service runs it: the
 * service starts TcpCommunication, which connects, its greeting is
 * acknowledged, a PNA that the portal sends is acknowledged with "&YFI", dispatched and applied,
 * and the handler's reply goes out as a frame that the gateway acknowledges in turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GatewayConnectionTest {

    private static final String IMEI = "356938035643809";

    private PortalStandInProcess mPortal;

    @Before
    public void startPortal() throws Exception {
        // The device's identity: the virtual IMEI that the portal gave it (kept by the device
        // singleton if an earlier test of this JVM set one).
        PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit().putString("auth_virtual_imei", IMEI).commit();
        DeviceIdentification.get().setImei(YellowFleetApp.getAppContext());
        final String imei = DeviceIdentification.get().getImei();
        // The portal below is configured with whatever IMEI DeviceIdentification holds, so that
        // IMEI must not be empty.
        assertTrue(!imei.isEmpty());
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-gateway"), "{\"devices\":{\"" + imei + "\":{}}}");
        // Reads the connection settings, switches them to TCP/IP towards the portal process's TCP
        // port with a 5000 ms timeout, and writes them back before the service starts.
        final ConfigurationManager.Connection connection = ConfigurationManager.Connection.getConnection();
        connection.ConnectionType = ConfigurationManager.Connection.Type.TCPIP;
        connection.DstName = "127.0.0.1";
        connection.DstPort = mPortal.tcpPort;
        connection.Timeout = 5000;
        ConfigurationManager.Connection.setConnection(connection);
    }

    @After
    public void stop() throws Exception {
        AppStarter.end();
        mPortal.close();
    }

    @Test
    public void greetingIsAcknowledgedAndAPortalPnaIsAppliedAndAnswered() throws Exception {
        // Order creation starts disabled, so that PNA 147 turning it on can be observed below.
        ConfigurationManager.Order.setEnableCreation(false);

        // The device's network has internet, which the service checks before it connects.
        final ConnectivityManager cm = (ConnectivityManager) YellowFleetApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The capabilities are attached to the network that getActiveNetwork returns.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // the app starts its communication service (with the permissions granted), which the device runs
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Permissions.get().getPermissions(Permissions.Kind.combine(Permissions.Kind.MANDATORY)).toArray(new String[0]));
        ShadowSettings.setCanDrawOverlays(true);
        CommunicationService.actionStartAsync(YellowFleetApp.getAppContext());
        await("connected", () -> CommunicationService.getConnectivityState(YellowFleetApp.getAppContext()));
        // The greeting is recognised as a "yfa" event with com 0.
        await("greeting recorded", () -> recorded("yfa", r -> r.optInt("com") == 0));

        mPortal.hand("PNA|0|1|1|147|1|*");
        // PNA 147 counts as applied once order creation, disabled above, is enabled again.
        await("PNA 147 applied", ConfigurationManager.Order::getEnableCreation);
        // The device's &YFI acknowledgement appears in the record as a "yfi" event with known set
        // to true.
        await("YFC acknowledged", () -> recorded("yfi", r -> r.optBoolean("known")));
        // The reply travels through the queue, the send gate and the frame builder.
        await("reply PNA 147 sent", () -> recorded("yfa", r -> r.optInt("com") == 704
                && r.optJSONObject("pna") != null && "147".equals(r.optJSONObject("pna").optString("number"))));
    }

    /**
     * A predicate that may throw, so the JSON accessors can be used directly inside a match.
     */
    private interface Match { boolean test(JSONObject r) throws Exception; }

    /**
     * Scans the portal's whole record, a JSON array of events, for an entry with this event name
     * that the match accepts; any parse or match exception yields false, so a record that cannot
     * be read yet counts as no match.
     */
    private boolean recorded(String event, Match match) {
        try {
            final JSONArray record = new JSONArray(mPortal.record());
            for (int i = 0; i < record.length(); i++) {
                final JSONObject r = record.getJSONObject(i);
                if (event.equals(r.optString("event")) && match.test(r))
                    return true;
            }
        } catch (Exception ignored) { }
        return false;
    }
}
