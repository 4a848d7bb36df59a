package de.belmeza.yellowfleetapp.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.messagequeue.MessagingTestApp;
import de.belmeza.yellowfleetapp.messagequeue.PortalMsgIn;
import de.belmeza.yellowfleetapp.provider.PnaProvider;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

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
        YellowFleetApp.PnaDescriptions.get(10, TimeUnit.SECONDS);
        ConfigurationManager.Phone.initDetection();
    }

    @Test
    public void portalSwitchesAPreferenceOffAndListsItAmongTheKeys() throws Exception {
        // Known key, type 0 (boolean), value "0" in Base64.
        PortalMsgIn.processPna("PNA|0|1|1|848|" + KEY + "|0|0|MA==|*");
        final String confirmation = awaitRow(50);
        assertEquals("|50|0|" + KEY + "|0|*", confirmation.substring(confirmation.indexOf("|50|")));
        assertFalse(ConfigurationManager.Phone.getNumberDetection());

        // The keys go gzipped in the app's base64: [{"key":..,"type":..},..]
        PortalMsgIn.processPna("PNA|0|1|1|48|*");
        final String[] answer = awaitRow(48).split("\\|");
        assertEquals("0", answer[4]);
        final JSONArray keys = new JSONArray(new String(GzipUtils.decompress(Base64YF.decode(answer[5]))));
        assertTrue(keys.toString(), keys.toString().contains("{\"key\":\"" + KEY + "\",\"type\":0}"));
    }

    /** The first queued PNA of the number, waited for up to ten seconds. */
    private static String awaitRow(int number) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            try (Cursor c = YellowFleetApp.getAppContext().getContentResolver().query(PnaProvider.URI, null,
                    "pna_number = ?", new String[]{String.valueOf(number)}, "_id")) {
                if (c != null && c.moveToFirst())
                    return c.getString(c.getColumnIndexOrThrow("pna"));
            }
            Thread.sleep(20);
        }
        fail("no PNA " + number + " queued");
        return null;
    }
}
