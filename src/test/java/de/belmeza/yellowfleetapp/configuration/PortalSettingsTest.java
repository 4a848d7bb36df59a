/*
 * Checks, through the app's PNA entry point and its outgoing queue, that the portal can switch the
 * phone-number detection preference off with PNA 848. It then checks that the preference's key,
 * with its type, is among the keys the app lists for PNA 48.
 */
package de.belmeza.yellowfleetapp.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PnaQueue;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The portal sets an app preference (PNA 848, confirmed by PNA 50) and lists the app's preference
 * keys (PNA 48): the phone number detection, which the app switches on at its start. One method:
 * ConfigurationManager holds the preferences of the first app instance of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingTestApp.class)
public class PortalSettingsTest {

    private static final String KEY = ConfigurationManager.Phone.KEY_DETECT_NUMBERS;

    @Before
    public void appStarted() throws Exception {
        // Waits up to 10 seconds for the PNA descriptions before any PNA is processed. Detection
        // is then switched on, so the test can see the portal turn it off.
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        ConfigurationManager.Phone.initDetection();
    }

    @Test
    public void portalSwitchesAPreferenceOffAndListsItAmongTheKeys() throws Exception {
        // Known key, type 0 (boolean), value "0" in Base64.
        PortalMsgIn.processPna("PNA|0|1|1|848|" + KEY + "|0|0|MA==|*");
        // The confirmation is compared only from its "|50|" field onwards, so the header fields
        // before it do not matter.
        final String confirmation = PnaQueue.first(50);
        assertEquals("|50|0|" + KEY + "|0|*", confirmation.substring(confirmation.indexOf("|50|")));
        assertFalse(ConfigurationManager.Phone.getNumberDetection());

        // The keys go gzipped in the app's base64: [{"key":..,"type":..},..]
        PortalMsgIn.processPna("PNA|0|1|1|48|*");
        // After splitting on the pipe, field 4 holds the result (0 is expected) and field 5 holds
        // the key list.
        final String[] answer = PnaQueue.first(48).split("\\|");
        assertEquals("0", answer[4]);
        // Undone in reverse order: Base64 decode, then gunzip, then parse as a JSON array.
        final JSONArray keys = new JSONArray(new String(GzipUtils.decompress(Base64YF.decode(answer[5]))));
        // The exact text match relies on "key" being written before "type". The array's text
        // serves as the failure message.
        assertTrue(keys.toString(), keys.toString().contains("{\"key\":\"" + KEY + "\",\"type\":0}"));
    }
}
