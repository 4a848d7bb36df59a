/*
 * Robolectric test of the token login. Before each test a local PortalStandInProcess is started
 * with a single registered device and its HTTPS traffic is routed to it, and ApiCore is
 * initialised with a console logger. The process is closed after each test. deviceRequest builds
 * the same authenticated device request the app builds. The test then gets tokens from
 * TokenManager and sends the request itself through ApiNetwork.performRequest, so token handling
 * and the HTTP call are checked separately.
 */
package de.belmeza.lib.apicache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import de.belmeza.api.FleetCommands.Cmd;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.yellowfleetapp.communication.PortalStandInProcess;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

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
 * The library's login against the portal stand-in at the app's fixed host: TokenManager has the
 * login request performed by ApiNetwork, stores the token with its expiry and serves it to the
 * next request, which the portal accepts as Bearer; a rejected token (401) is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
// The JDK's TLS (HttpsURLConnection as ApiNetwork uses it) fails with Conscrypt installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PortalLoginTest {

    /**
     * The only device in the portal's device map below; any other number is unknown to the portal.
     */
    private static final String IMEI = "356938035643809";

    private PortalStandInProcess mPortal;

    @Before
    public void pointAtPortal() throws Exception {
        // The portal's files go under target/portal-standin-login; the JSON registers IMEI with an
        // empty entry.
        mPortal = new PortalStandInProcess(Path.of("target", "portal-standin-login"), "{\"devices\":{\"" + IMEI + "\":{}}}").routeHttps();
        // Log lines go to standard output so that failures can be read in the test run; fatal
        // errors are ignored.
        ApiCore.init(new IExLogger() {
            @Override public void log(String id, LogLevel level, String msg) { System.out.println(id + ": " + msg); }
            @Override public void notifyFatalError(Throwable e, int fatalId) { }
        }, null);
    }

    @After
    public void restore() throws Exception {
        // Runs after every test, including failed ones, so no portal process outlives the test.
        mPortal.close();
    }

    /** A device request with the login as the app builds it: {"type":"vimei","credentials":{"vimei":..}}. */
    private static ApiRequest.AuthRequest<?> deviceRequest(String imei) throws Exception {
        // The result callback does nothing; the login lambda hands the auth POST builder to
        // perform.supply only when a token is needed, with the vimei set to the imei given here.
        return (ApiRequest.AuthRequest<?>) new ApiRequest.Builder<String>(imei, (s, t) -> { })
                .setUrlPath(Cmd.DEVICE_PART, imei)
                .setMethod(ApiRequest.Method.GET)
                .yfAuthentication(i -> { }, (vimei, perform) -> perform.supply(new ApiRequest.Builder<Void>(vimei, (s, t) -> { })
                        .setUrlPath(Cmd.AUTH)
                        .setMethod(ApiRequest.Method.POST)
                        .setContent(new JSONObject().put("type", "vimei")
                                .put("credentials", new JSONObject().put("vimei", vimei)))), imei)
                .create();
    }

    private static JSONObject perform(ApiRequest request, String token) throws Throwable {
        // performRequest stores the connection it opens, so the finally block can disconnect it
        // even when the call throws.
        final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        try {
            // Both timeouts are 10_000; the request's own instance id is passed through.
            return ApiNetwork.performRequest(RuntimeEnvironment.getApplication(), request, token, connection,
                    new AtomicReference<>(""), 10_000, 10_000, false, request.instanceId());
        } finally {
            if (connection.get() != null)
                connection.get().disconnect();
        }
    }

    @Test
    public void loginGivesATokenThatThePortalAcceptsAndARejectedOneIsDropped() throws Throwable {
        final Context context = RuntimeEnvironment.getApplication();
        final ApiRequest.AuthRequest<?> request = deviceRequest(IMEI);

        // No token is stored yet, so this call performs the login.
        final String token = TokenManager.fetchAccessToken(context, request);
        assertNotNull(token);
        // The stored token is served again without a new login.
        assertEquals(token, TokenManager.fetchAccessToken(context, request));

        final JSONObject device = perform(request, token);
        assertEquals(IMEI, device.getString("imei"));

        // A token the portal does not know gives 401: performRequest drops the stored token.
        assertNull(perform(request, "not-a-token"));
        // The rejected token was dropped, so this call logs in again and gets a different token.
        final String fresh = TokenManager.fetchAccessToken(context, request);
        assertNotNull(fresh);
        assertNotEquals(token, fresh);

        // An unregistered device gets no token.
        assertNull(TokenManager.fetchAccessToken(context, deviceRequest("111111111111111")));
    }
}
