package de.belmeza.yellowfleetapp.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The portal stand-in at the protocol level, with frames as the app's YfPortalMessage and
 * BaseCommunication write and read them (the app's TcpCommunication is not in the build yet):
 * the gateway acknowledges the greeting and a PNA, hands the app a PNA and takes its ACK. (The
 * REST login: de.belmeza.lib.apicache.PortalLoginTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// The stand-in's control calls use the JDK's TLS, which fails with Conscrypt installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PortalStandInProtocolTest {

    private static final String IMEI = "356938035643809";
    private static PortalStandInProcess gPortal;

    @BeforeClass
    public static void startPortal() throws Exception {
        gPortal = new PortalStandInProcess(Path.of("target", "portal-standin-test"),
                "{\"devices\":{\"" + IMEI + "\":{}}}");
    }

    @AfterClass
    public static void stopPortal() throws Exception {
        if (gPortal != null)
            gPortal.close();
    }

    /** base-62, padded to 9 characters, as the app's Crypt writes the IMEI. */
    private static String crypt(String imei) {
        final String digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        long value = Long.parseLong(imei);
        final StringBuilder out = new StringBuilder();
        do {
            out.insert(0, digits.charAt((int) (value % 62)));
            value /= 62;
        } while (value != 0);
        while (out.length() < 9)
            out.insert(0, '0');
        return out.toString();
    }

    private static String yfa(int com, int counter, String tail) {
        final String body = String.format(Locale.ROOT, "%05d", com) + crypt(IMEI) + String.format(Locale.ROOT, "%05d", counter)
                + "/D:20261215010000/GPS:0/T:0|0|0/K:0" + tail;
        return "&YFA" + String.format(Locale.ROOT, "%04d", body.length() + 12) + body + "&YFE\r\n";
    }

    private static String readLine(InputStream in) throws Exception {
        final StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n' || c == '\r') {
                if (line.length() > 0)
                    return line.toString();
            } else
                line.append((char) c);
        }
        return line.toString();
    }

    @Test
    public void gatewayAcknowledgesTheAppAndDeliversAHandedPna() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", gPortal.tcpPort)) {
            socket.setSoTimeout(10_000);
            final InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();

            out.write(yfa(0, 7, "/IMEI:" + IMEI + "/V:4.4.2.0").getBytes(StandardCharsets.ISO_8859_1));
            final String ack = readLine(in);
            // TcpCommunication reads the acknowledged counter at characters 4..8 of "&YFM".
            assertTrue(ack, ack.startsWith("&YFM"));
            assertEquals(7, Integer.parseInt(ack.substring(4, 9)));

            gPortal.hand("PNA|0|1|1|55|Hello driver|*");
            final String yfc = readLine(in);
            // YfPortalMessage.processYfc: com at 4..8, payload from 19 to the last four characters.
            assertEquals(705, Integer.parseInt(yfc.substring(4, 9)));
            assertEquals("PNA|0|1|1|55|Hello driver|*", yfc.substring(19, yfc.length() - 4));
            out.write(("&YFI" + yfc.substring(9, 19) + "&YFE\r\n").getBytes(StandardCharsets.ISO_8859_1));

            out.write(yfa(704, 8, "/D1:PNA|4420|3|18|a&#47;b|*").getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(8, Integer.parseInt(readLine(in).substring(4, 9)));
        }

        final JSONArray record = new JSONArray(gPortal.record());
        boolean pnaRecorded = false, yfiMatched = false;
        for (int i = 0; i < record.length(); i++) {
            final JSONObject r = record.getJSONObject(i);
            if ("yfa".equals(r.optString("event")) && r.optInt("com") == 704) {
                assertEquals(IMEI, r.getString("imei"));
                assertEquals("18", r.getJSONObject("pna").getString("number"));
                assertEquals("a/b", r.getJSONObject("pna").getJSONArray("fields").getString(3));
                pnaRecorded = true;
            }
            if ("yfi".equals(r.optString("event")))
                yfiMatched = r.getBoolean("known");
        }
        assertTrue(pnaRecorded);
        assertTrue(yfiMatched);
    }
}
