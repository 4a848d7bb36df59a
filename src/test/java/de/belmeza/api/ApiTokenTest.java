package de.belmeza.api;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;

import java.net.URL;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The connections of the app's REST requests (BelmeZaAPI) against the portal stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
// The JDK's TLS (HttpsURLConnection) fails with Conscrypt installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ApiTokenTest {

    @Test
    public void lenientServerCheckStillRefusesACertificateTheDeviceDoesNotTrust() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_yf_api_verification", true).commit();
        // the stand-in's self-signed certificate is not among the device's trusted ones (no routeHttps())
        try (PortalStandInProcess portal = new PortalStandInProcess(Path.of("target", "portal-standin-apitoken"), "{}")) {
            final HttpsURLConnection connection = ApiToken.allowUnsafeCommunication(context,
                    new URL("https://127.0.0.1:" + portal.httpsPort + "/standin/record"), "test");
            assertThrows(SSLHandshakeException.class, connection::getResponseCode);
        }
    }
}
