/*
 * Checks YfPortalMessage.compile's frame by character position, and processYfc's rejection of an
 * unknown com number. In the frame, characters 4..8 hold the length of the whole frame and 8..13
 * the com. Characters 13..22 hold the encrypted IMEI and 22..27 a numeric counter. A greeting
 * frame instead carries the IMEI in clear.
 */
package de.belmeza.yellowfleetapp.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.belmeza.yellowfleetapp.core.gps.GpsPoint;
import de.belmeza.yellowfleetapp.utils.Crypt;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The "&YFA<len4><com5><IMEI9><counter5>/D:../GPS:../T:..|0|0/K:0[/D1:payload]&YFE" frame that
 * YfPortalMessage builds, and the dispatch of incoming "&YFC" commands by their com number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class YfaFrameTest {

    private static final String IMEI = "356938035643809";

    @Test
    public void frameCarriesLengthComImeiCounterAndEscapedPayload() {
        // In the payload "a/b'c", the '/' becomes "&#47;" and the "'" becomes "&#39;" so neither
        // collides with the frame's own '/' field separators.
        final String frame = YfPortalMessage.compile(YfPortalMessage.SEND_RS232, IMEI, "a/b'c", new GpsPoint());

        assertTrue(frame, frame.startsWith("&YFA") && frame.endsWith("/D1:a&#47;b&#39;c&YFE"));
        // For example, a frame of 90 characters must carry "0090" in characters 4..8.
        assertEquals(frame.length(), Integer.parseInt(frame.substring(4, 8)));
        // The asserts show SEND_RS232 is written as com "00704".
        assertEquals("00704", frame.substring(8, 13));
        assertEquals(Crypt.getEncrypted(IMEI), frame.substring(13, 22));
        // The send gate takes the counter that the gateway acknowledges from characters 22..26.
        Integer.parseInt(frame.substring(22, 27));
        assertTrue(frame.contains("/T:0|0|0/K:0"));
        assertFalse(frame.contains("/IMEI:"));

        // With SEND_EMPTY and an empty payload, the IMEI appears in clear after "/IMEI:" and the
        // frame has no "/D1:" block.
        final String greeting = YfPortalMessage.compile(YfPortalMessage.SEND_EMPTY, IMEI, "", new GpsPoint());
        assertTrue(greeting, greeting.contains("/IMEI:" + IMEI + "/V:"));
        assertFalse(greeting.contains("/D1:"));
    }

    @Test
    public void yfcWithAnUnknownComFails() throws Exception {
        try {
            // The command is "&YFC", com "00999", ten more characters and a payload, closed by
            // "&YFE". The rejection must come as a failed future with an IllegalStateException
            // cause, not as a thrown exception.
            YfPortalMessage.processYfc("&YFC00999" + "0000000042" + "payload&YFE").get(10, TimeUnit.SECONDS);
            fail("expected a failure");
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
    }
}
