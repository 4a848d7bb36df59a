/*
 * Obtains, caches and clears API access tokens, and opens URL connections that can get their own
 * TLS setup. fetchAccessToken first asks readToken for a stored token that is still valid in
 * private SharedPreferences, and posts an auth request only when there is none; storeToken then
 * writes the token with its computed expiry, and deleteToken removes both entries. One static lock
 * serialises IMEI lookup, token fetching and deletion, so only one token request runs at a time.
 * Device tokens and user-credential tokens sit under separate key prefixes for each IMEI.
 */
package de.belmeza.api;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiToken
    {
    /**
     * Besides tagging log lines, this string names the SharedPreferences file that holds the
     * tokens.
     */
    private static final String TAG = "BelmeZaAPI-ApiToken";
    private static final String KEY_TOKEN_BASE = "pref.key.token.";
    private static final String KEY_TOKEN_EXPIRED_BASE = "pref.token.expired.";
    private static final String KEY_TOKEN_USER_CREDENTIAL = "pref.key.token.user.";
    private static final String KEY_TOKEN_EXPIRED_USER_CREDENTIAL = "pref.token.user.expired.";

    /**
     * Thirty seconds, passed twice to performRequest and also used by readToken as a safety margin
     * before expiry.
     */
    private static final int GET_TOKEN_BLOCKING_TIMEOUT = 30000;
    private static final String FAKE_IMEI = null;

    private static final Object gTokenSyncLock = new Object();
    /**
     * Set to true while the next HTTPS connection that gets the custom trust setup should log a
     * warning.
     */
    private static volatile boolean gNonConformSolution = true;

    public static String fetchImei(String optionalImei)
        {
        synchronized (gTokenSyncLock)
            {
            // A non-empty caller value wins; null or "" falls back to the device IMEI, and without
            // a valid one the call throws.
            if (optionalImei != null && optionalImei.isEmpty() == false)
                {
                return optionalImei;
                }

            if (DeviceIdentification.get().isImeiValid() == false)
                {
                throw new IllegalStateException("IMEI is not defined");
                }

            return DeviceIdentification.get().getImei();
            }
        }

    /**
     * Returns a cached token for the IMEI and token kind, or fetches and stores a new one from the
     * auth endpoint, rethrowing any request or parsing failure.
     */
    static String fetchAccessToken(final String effectiveImei, boolean forUserCredential, JSONObject userCredential) throws Throwable
        {
        // The lock is held across the network request, so a second caller waits and then reads the
        // token the first one stored instead of fetching again.
        synchronized (gTokenSyncLock)
            {
            String token = readToken(effectiveImei, forUserCredential);

            if (token == null)
                {
                // Taken before the request, so the stored expiry counts from the send time and
                // never lands later than the server intended.
                long send = System.currentTimeMillis();

                // User logins post the given credential JSON unchanged; device logins post
                // {"type":"vimei","credentials":{"vimei":imei}}.
                BelmeZaAPIData yf = forUserCredential?
                    new BelmeZaAPIData.Builder().setUrlPath(BelmeZaAPIData.Command.AUTH_USER_PORTAL)
                                                  .setMethod(BelmeZaAPIData.Method.POST)
                                                  .setContent(userCredential)
                                                  .excludeFromStatistics()
                                                  .create()
                                                :
                    new BelmeZaAPIData.Builder().setUrlPath(BelmeZaAPIData.Command.AUTH)
                                                  .setMethod(BelmeZaAPIData.Method.POST)
                                                  .setContent(new JSONObject()
                                                      .put("type", "vimei")
                                                      .put("credentials", new JSONObject()
                                                          .put("vimei", effectiveImei)))
                                                  .excludeFromStatistics()
                                                  .create();

                // performRequest receives these holders; whatever connection it leaves here is
                // closed in the finally block.
                AtomicReference<HttpURLConnection> connection = new AtomicReference<>(null);
                AtomicReference<String> responseCharset = new AtomicReference<>("<unknown>");

                try
                    {
                    JSONObject authReturn = BelmeZaAPI.YfRequest.performRequest(yf, null,
                        connection, responseCharset, GET_TOKEN_BLOCKING_TIMEOUT, GET_TOKEN_BLOCKING_TIMEOUT, false, null);
                    token = storeToken(effectiveImei, authReturn, send, forUserCredential);

                    return token;
                    }
                finally
                    {
                    // getAndSet(null) makes sure the connection is disconnected only once, whether
                    // the request succeeded or threw.
                    HttpURLConnection toDisconnect = connection.getAndSet(null);
                    if (toDisconnect != null)
                        {
                        toDisconnect.disconnect();
                        }
                    }
                }

            // Reached only when readToken found a token that is still valid.
            return token;
            }
        }

    private static String getKeyToken(String forImei, boolean forUserCredential)
        {
        // For example IMEI "123" gives "pref.key.token.user.123" for a user token and
        // "pref.key.token.123" for a device token.
        return (forUserCredential? KEY_TOKEN_USER_CREDENTIAL : KEY_TOKEN_BASE) + forImei;
        }

    private static String getKeyExpired(String forImei, boolean forUserCredential)
        {
        return (forUserCredential? KEY_TOKEN_EXPIRED_USER_CREDENTIAL : KEY_TOKEN_EXPIRED_BASE) + forImei;
        }

    static String readToken(String forImei, boolean forUserCredential)
        {
        SharedPreferences pref = YellowFleetApp.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // A missing expiry reads as 0, so a token stored without one counts as expired.
        long expires = pref.getLong(getKeyExpired(forImei, forUserCredential), 0);
        String token = pref.getString(getKeyToken(forImei, forUserCredential), null);

        // A token must outlive now by more than 30000 ms: expiring at now+20000 returns null and
        // logs a warning, so a token is never handed out just before it runs out.
        if (expires > (System.currentTimeMillis() + GET_TOKEN_BLOCKING_TIMEOUT) && token != null)
            {
            return token;
            }
        else if (token != null)
            {
            Logger.get().w(TAG, "readToken(" + forImei + ",user:" + forUserCredential + "): expired token found");
            }

        return null;
        }

    static String storeToken(String forImei, JSONObject result, long send, boolean forUserCredential) throws FailedResult
        {
        try
            {
            String token = result.getString("token");
            // "expires" is taken as seconds: send=1000000 and expires=3600 give
            // 1000000+3600000=4600000 ms.
            long expiration = send + result.getLong("expires") * 1000;

            SharedPreferences pref = YellowFleetApp.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            // apply() writes to disk in the background, but the in-memory preferences change at
            // once, so the next readToken sees the new token.
            pref.edit()
                .putString(getKeyToken(forImei, forUserCredential), token)
                .putLong(getKeyExpired(forImei, forUserCredential), expiration)
                .apply();

            Logger.get().i(TAG, "storeToken(" + forImei + ") successfully");

            return token;
            }
        catch (JSONException e)
            {
            // A reply without "token" or a numeric "expires" ends up here, and nothing is stored.
            throw new FailedResult(e);
            }
        }

    static void deleteToken(String forImei, boolean forUserCredential)
        {
        // Taking the same lock keeps a deletion from interleaving with a fetch that is storing a
        // token for the same key.
        synchronized (gTokenSyncLock)
            {
            SharedPreferences pref = YellowFleetApp.getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
            pref.edit()
                .remove(getKeyToken(forImei, forUserCredential))
                .remove(getKeyExpired(forImei, forUserCredential))
                .apply();
            }
        }

    /**
     * Löscht das {@link Cache} der API und entfernt alle Einträge des {@link NotFoundChecker}.
     * Fehler werden dabei ignoriert.
     */
    public static void removeApiCache()
        {
        try
            {
            Cache.instance().reset(null, null);
            }
        catch (Throwable t)
            {
            // ignored
            }

        // try-with-resources closes the checker after removeAll; exceptions from instance(),
        // removeAll or close are all swallowed.
        try (NotFoundChecker cache = NotFoundChecker.instance())
            {
            cache.removeAll(null);
            }
        catch (Exception ignored)
            {
            // ignored
            }
        }

    /**
     * Als Methode für den SDK-Nutzer wird hier das Cache sicher genutzt.
     */
    public static boolean removeApiCacheFor(BelmeZaAPIData data, String identifier)
        {
        try
            {
            // Any Throwable becomes false, which looks the same to the caller as a reset that
            // returned false.
            return Cache.instance().reset(data, identifier);
            }
        catch (Throwable e)
            {
            return false;
            }
        }

    /**
     * Opens a connection to the URL and, for HTTPS when the preference is on, installs a socket
     * factory and hostname verifier that delegate to the platform defaults; the identifier only
     * tags log lines.
     */
    public static<T extends URLConnection> T allowUnsafeCommunication(Context context, URL url, String identifier) throws IOException
        {
        URLConnection result = url.openConnection();

        // Connections other than HTTPS are returned untouched.
        if (result instanceof HttpsURLConnection)
            {
            HttpsURLConnection conn = (HttpsURLConnection) result;

            try
                {
                // Read on every call and false when unset, so toggling the preference affects the
                // next connection opened.
                boolean allowUnverified = PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("pref_yf_api_verification", false);

                if (allowUnverified)
                    {
                    // The verifier hands each check to the platform default verifier.
                    conn.setHostnameVerifier((hostname, session) ->
                        HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));

                    // Create a trust manager that validates certificate chains against the device's trusted certificates
                    TrustManagerFactory deviceTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the system's default trusted
                    // certificates.
                    deviceTrustFactory.init((KeyStore) null);
                    // Uses the first trust manager the factory returns and casts it to
                    // X509TrustManager.
                    X509TrustManager deviceTrust = (X509TrustManager) deviceTrustFactory.getTrustManagers()[0];
                    TrustManager[] trustManagers = {new X509TrustManager()
                        {
                        @Override
                        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
                            {
                            deviceTrust.checkClientTrusted(chain, authType);
                            }

                        @Override
                        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException
                            {
                            deviceTrust.checkServerTrusted(chain, authType);
                            }

                        @Override
                        public X509Certificate[] getAcceptedIssuers()
                            {
                            return deviceTrust.getAcceptedIssuers();
                            }
                        }};
                    // Install the validating trust manager
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    // Null key managers mean no client certificate is offered.
                    sslContext.init(null, trustManagers, new SecureRandom());

                    conn.setSSLSocketFactory(sslContext.getSocketFactory());

                    // Logs only for the first connection set up this way; the else branch re-arms
                    // the warning once the preference is switched off again.
                    if (gNonConformSolution)
                        {
                        gNonConformSolution = false;
                        Logger.get().w(TAG + "-" + identifier, "safelyAllowSelfVerification() was set.");
                        }
                    }
                else if (gNonConformSolution == false)
                    {
                    gNonConformSolution = true;
                    }
                }
            catch (Throwable e)
                {
                // On failure the connection is still returned, keeping any settings applied before
                // the throw.
                Logger.get().e(TAG + "-" + identifier, "safelyAllowSelfVerification() failed", e);
                }
            }

        // Unchecked cast: the caller's T must match the actual connection class, or a
        // ClassCastException occurs where the caller assigns the result.
        return (T) result;
        }
    }
