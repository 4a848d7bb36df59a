package de.belmeza.lib.apicache;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Token manager is used to obtain a valid authorization token, fetching it from
 * shared preference cache if it is available and not expired.
 */
class TokenManager {
    /**
     * Also the SharedPreferences file name for all token entries.
     */
    private static final String TAG = "LibYfApi-TokenManager";

    private static final String KEY_TOKEN_BASE = TokenManager.class.getName() + ".pref.key.token.";
    private static final String KEY_TOKEN_EXPIRED_BASE = TokenManager.class.getName() + ".pref.token.expired.";
    private static final String KEY_TOKEN_EXPIRED_HALF = TokenManager.class.getName() + ".pref.token.on.refresh.expired.half";

    /**
     * These 30 s are both timeouts of the token request and the margin in readToken. A token that
     * ends within 30 s counts as absent.
     */
    private static final int GET_TOKEN_BLOCKING_TIMEOUT = 30 * 1000;

    private static final Object gTokenSyncLock = new Object();

    @CheckResult
    @Nullable
    private static Supplier<ApiRequest.Builder<Void>, String> getPerformer(@NonNull Context context, @Nullable String instanceId) {
        // Returns null on any failure. If the builder yields an AuthRequest, it also returns null
        // and sends no request.
        return apiReq -> {
            ApiRequest request = apiReq.create();
            if (request instanceof ApiRequest.AuthRequest) {
                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "getPerformer() failed due the returned request has authentication", null);
                return null;
            }

            String token = null;
            // Taken before the request, so the stored expiry counts from request start and never
            // lies after the server's.
            long time = System.currentTimeMillis();
            AtomicReference<HttpURLConnection> conSrc = new AtomicReference<>();
            AtomicReference<String> method = new AtomicReference<>("<unknown>");
            try {
                JSONObject json = ApiNetwork.performRequest(context, request, null, conSrc, method, GET_TOKEN_BLOCKING_TIMEOUT, GET_TOKEN_BLOCKING_TIMEOUT, false, null);
                token = storeToken(context, ApiCore.instanceToName(instanceId), json, time);
            } catch (Throwable e) {
                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "getPerformer() failed", e);
            } finally {
                // The connection is disconnected whether the request succeeded or threw.
                HttpURLConnection con = conSrc.getAndSet(null);
                if (con != null)
                    con.disconnect();
            }

            return token;
        };
    }

    static String fetchAccessToken(@NonNull Context context, @NonNull ApiRequest.AuthRequest<?> request) throws Throwable {
        // One global lock serializes read, authenticate and refresh for every instance, so only
        // one token request runs at a time.
        synchronized (gTokenSyncLock) {
            Pair<String, Long> cached = readToken(context, ApiCore.instanceToName(request.instanceId()));
            if (cached == null)
                return request.callAuthenticator(getPerformer(context, request.instanceId()));

            if (request.hasRefresher() && request.shouldRefreshNow(cached.second)) {
                String token = request.callRefresher(cached.first, getPerformer(context, request.instanceId()));
                // A null refresh result falls back to the cached token, which readToken guarantees
                // is valid for at least 30 s more.
                if (token != null)
                    return token;
            }

            return cached.first;
        }
    }

    private static String getKeyToken(String name) { return KEY_TOKEN_BASE + name; }
    private static String getKeyExpired(String name) { return KEY_TOKEN_EXPIRED_BASE + name; }
    private static String getKeyHalfExpired(String name) { return KEY_TOKEN_EXPIRED_HALF + name; }

    private static DateFormat gShortTmFormat = null;
    /**
     * Takes epoch milliseconds and prints them in GMT. Any formatting failure yields the plain
     * number.
     */
    private static String fromUnix(long unixTime) {
        try {
            if (gShortTmFormat == null) {
                gShortTmFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                gShortTmFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            }

            return gShortTmFormat.format(unixTime);
        } catch (Throwable ignore) { }

        return String.valueOf(unixTime);
    }

    /**
     * Attempts to read a valid token from shared preferences for the specified instance name.
     * @param context present application context
     * @param instName instance name to use for shared preference cache
     * @return {@code Pair<token, halfExpiredTime>} if the token is valid, otherwise {@code null} if it does not exist or is expired.
     * The remaining validity from now must be greater than {@link #GET_TOKEN_BLOCKING_TIMEOUT}.
     */
    @AnyThread
    @Nullable
    private static Pair<String, Long> readToken(@NonNull Context context, @NonNull String instName) {
        SharedPreferences shp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long expired = shp.getLong(getKeyExpired(instName), 0L);
        String token = shp.getString(getKeyToken(instName), null);

        // A missing expiry reads as 0 and so counts as expired. A missing half-expiry is returned
        // as 0.
        if (expired > (System.currentTimeMillis() + GET_TOKEN_BLOCKING_TIMEOUT) && token != null)
            return Pair.create(token, shp.getLong(getKeyHalfExpired(instName), 0));

        if (token != null)
            ApiCore.instance().logOut(TAG, IExLogger.LogLevel.INFO, "readToken(" + instName + "): expired token found " + fromUnix(expired), null);

        return null;
    }

    /**
     * Stores a valid token in shared preferences for the specified instance name.
     * @param context present application context
     * @param instName instance name to use for shared preference cache
     * @param contents JSON data containing the new token and its lifetime in seconds: {"token":"...", "expires":...}
     * @param time The time when the token was requested, used to calculate its validity period
     */
    @AnyThread
    @Nullable
    private static String storeToken(@NonNull Context context, @NonNull String instName, @Nullable JSONObject contents, long time) throws JSONException {
        // "expires" is a lifetime in seconds. For example, expires 3600 at time T stores
        // T+3,600,000 ms as expiry and T+1,800,000 ms as half-expiry.
        String token = contents.getString("token");
        long expired = contents.getLong("expires") * 1000;

        long expiredHalf = expired/2 + time;
        expired += time;

        SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                .putString(getKeyToken(instName), token)
                .putLong(getKeyExpired(instName), expired)
                .putLong(getKeyHalfExpired(instName), expiredHalf);
        // apply() writes to disk asynchronously, but the values are visible at once to later reads
        // in this process.
        editor.apply();

        try {
            ApiCore.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "storeToken(" + instName + ") successfully, expired: " + fromUnix(expired) + ", half-expired: " + fromUnix(expiredHalf), null);
        } catch (Throwable ignore) { }

        return token;
    }


    /**
     * Deletes a token from shared preferences.
     * @param context present application context
     * @param instName The instance name of the API; if {@code null}, clears all tokens from shared preferences.
     */
    @WorkerThread
    static void deleteToken(@NonNull Context context, @Nullable String instName) {
        synchronized (gTokenSyncLock) {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
            // The half-expiry key stays. readToken ignores it when no token exists, and the next
            // store overwrites it.
            if (instName != null)
                editor.remove(getKeyToken(instName)).remove(getKeyExpired(instName));
            else
                editor.clear();

            editor.apply();
        }
    }
}
