/*
 * Runs HTTP calls to a JSON API behind futures, with an optional response cache and bearer-token
 * authentication. A YfRequest holds a future of request data (BelmeZaAPIData). enqueueFlex waits
 * for that data and starts a three-stage event graph. PrepareCache looks up the cache slot and
 * decides whether to deliver cached data, call the server, or both. RequestExecution runs
 * coreRequest, which fetches a token, calls performRequest and retries once after HTTP 401, and
 * CacheCompleter then saves or resets the cache entry. rawEnqueue skips the graph and the cache
 * and runs coreRequest directly on an executor, while one RequestConfiguration object carries the
 * shared state through every stage.
 */
package de.belmeza.api;

import android.webkit.MimeTypeMap;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.DefaultExecutor;
import de.belmeza.yellowfleetapp.async.QueuedExecutor;
import de.belmeza.yellowfleetapp.async.RunOnce;
import de.belmeza.yellowfleetapp.async.graph.ExecutableContextType;
import de.belmeza.yellowfleetapp.async.graph.Graph;
import de.belmeza.yellowfleetapp.async.graph.IEventHandler;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.CompressibleJSONObject;
import de.belmeza.yellowfleetapp.utils.Pair;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.utils.Triplet;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "BooleanMethodIsAlwaysInverted"})
public class BelmeZaAPI
{
    static final String TAG = "BelmeZaAPI";

    // Key set to true in the result that performRequest builds when the server answers 204 No
    // Content to a request whose hash method is not NOTHING; any other reply without a body yields
    // an empty object instead.
    static final String API2_HASH_EMULATION_FLAG = "yf_api2_hash";

    // Default connect and read timeouts in milliseconds. Each YfRequest copies them into its own
    // fields, which setConnectionTimeout and setReadTimeout may replace.
    private static final int CONNECT_TIMEOUT = 5000;
    // Queue name given to the PrepareCache and CacheCompleter executables, and the base from which
    // the pool name for RequestExecution is derived.
    private static final String API_QUEUE_NAME = "api.queue";
    private static final int READ_TIMEOUT = 5000;

    // Only static members are used; requests are built through the request factories below.
    private BelmeZaAPI()
    {
    }

    // Returns the lower-cased media type without parameters, plus a flag that is true only when
    // the server actually sent a Content-Type. binaryContent uses the false flag to infer a type
    // from the file name instead.
    private static Pair<String, Boolean> extractMimeType(String contentType)
    {
        if(contentType == null || contentType.isEmpty())
            return Pair.create("text/plain", false);

        // Example: "Application/JSON; charset=UTF-8" splits at ';' to "Application/JSON", which
        // trims and lower-cases to ("application/json", true). A null or empty header gives
        // ("text/plain", false).
        return Pair.create(contentType.split(";")[0].trim()
            .toLowerCase(), true);
    }

    // Builds a request without a NotFoundChecker, so enqueueFlex returns its completer future
    // unchanged and no markAs or close step follows.
    public static YfRequest request(ChainableFuture<BelmeZaAPIData> source)
    {
        return new YfRequest(source);
    }

    // Builds a request whose data future comes from marker.makeRequest. When the request finishes,
    // the marker is told the outcome and is closed if autoClose is set; marker must not be null
    // because the constructor dereferences it.
    public static YfRequest request(NotFoundChecker marker, boolean secured, String  apiOrigin, boolean autoClose, ChainableFuture.Producer<BelmeZaAPIData> source)
    {
        return new YfRequest(marker, secured, apiOrigin, autoClose, source);
    }

    // A request is configured through the fluent setters and then started through one of the
    // enqueue methods. Each enqueue call builds a fresh RequestConfiguration from the timeouts
    // current at that moment, so later setter calls do not affect requests already started.
    public static class YfRequest
    {
        /**
         * Creates the HandlerHolder and registers it with the Graph on the first enqueueFlex call
         * only. rawEnqueue does not use the graph and so never triggers it.
         */
        private static final RunOnce gHolderCreator = new RunOnce(() -> Graph.instance().registerLifeCycle(gHolder = new HandlerHolder()));
        private static HandlerHolder gHolder = null;

        /**
         * Future of the request description. Every enqueue variant waits for it to complete before
         * doing any work, and one YfRequest may be enqueued more than once on the same future.
         */
        private final ChainableFuture<BelmeZaAPIData> mRequest;

        private long mReadTimeout = BelmeZaAPI.READ_TIMEOUT;
        private long mConnectTimeout = BelmeZaAPI.CONNECT_TIMEOUT;
        
        /**
         * Optional NotFoundChecker with its close policy. mHttp404Origin is passed to makeRequest
         * in the constructor and read back when the request ends, so markAs receives whatever
         * origin was stored there.
         */
        private NotFoundChecker mHttp404Check = null;
        private boolean mHttp404CheckerAutoClose = false;
        private final AtomicReference<String> mHttp404Origin = new AtomicReference<>(null);

        /**
         * WAIT_FOR_RESULT makes a cache UPDATE slot call the server and return the fresh answer,
         * falling back to the cached one. IMMEDIATELY_RETURN returns the cached answer at once,
         * refreshes it in the background, and also selects the high-priority PrepareCache event.
         */
        public enum CacheBypass
        {
            WAIT_FOR_RESULT,
            IMMEDIATELY_RETURN
        }

        /**
         * Calls marker.makeRequest immediately, so the data future already exists before any
         * enqueue call.
         */
        private YfRequest(NotFoundChecker marker, boolean secured, String apiOrigin, boolean autoClose, ChainableFuture.Producer<BelmeZaAPIData> source)
        {
            mHttp404Check = marker;
            mHttp404CheckerAutoClose = autoClose;
            mRequest = marker.makeRequest(secured, mHttp404Origin, apiOrigin, source);
        }

        private YfRequest(ChainableFuture<BelmeZaAPIData> source) { mRequest = source; }

        /**
         * Stored in milliseconds, e.g. (10, SECONDS) becomes 10000. performRequest applies only
         * values above zero, so 0 keeps the connection's default timeout.
         */
        public YfRequest setReadTimeout(long timeout, TimeUnit timeUnit)
        {
            mReadTimeout = timeUnit.toMillis(timeout);
            return this;
        }

        public YfRequest setConnectionTimeout(long timeout, TimeUnit timeUnit)
        {
            mConnectTimeout = timeUnit.toMillis(timeout);
            return this;
        }

        /**
         * Shared core of every enqueue variant. A null usage means no cache slot is fetched;
         * urgent or IMMEDIATELY_RETURN picks the high-priority PrepareCache event. The returned
         * future completes with the graph's result or with the unwrapped origin exception.
         */
        private ChainableFuture<JSONObject> enqueueFlex(CacheTTL.CacheUsage usage, CacheBypass cacheBypass, boolean urgent, String useImei)
        {
            // The graph handlers must be registered before Graph.start below, or the prepare event
            // would have no handler.
            gHolderCreator.runSafe();
            final RequestConfiguration config = new RequestConfiguration(usage, cacheBypass, useImei, mReadTimeout, mConnectTimeout);
            // For example, enqueue() passes IMMEDIATELY_RETURN with urgent true, giving the
            // high-priority event; enqueueBackground() passes WAIT_FOR_RESULT with urgent false,
            // giving the low-priority one.
            final String nextDest = PrepareCache.event(cacheBypass == CacheBypass.IMMEDIATELY_RETURN || urgent);
            final ChainableFuture<JSONObject> completer = ChainableFuture.incompleteFuture();

            // If the data future fails, no graph work is started, and the failure is logged and
            // passed on to the caller's future.
            mRequest.whenCompleteAsync((api, ex) -> {
                if(api != null)
                {
                    // The Pair(config, api) is the exact shape that PrepareCache.onEventProcessing
                    // checks for; any other payload makes it throw IllegalArgumentException.
                    final ChainableFuture<JSONObject> cascade = Graph.instance().start(JSONObject.class, nextDest, Pair.create(config, api));
                    cascade.addListener(() -> {
                                                    try
                                                    {
                                                        // The listener runs only after cascade is done, so
                                                        // get() does not block. A failure is unwrapped
                                                        // before it reaches the caller.
                                                        completer.complete(cascade.get());
                                                    }
                                                    catch(Throwable t)
                                                    {
                                                        completer.completeExceptionally(ChainableFuture.extractOriginException(t));
                                                    }
                                                },
                                             ChainableFuture.de());
                }
                else
                {
                    final Throwable t = ChainableFuture.extractOriginException(ex);
                    Logger.get().e(TAG, "enqueueFlex() API data fetching failed", t);
                    completer.completeExceptionally(t);
                }
            }, ChainableFuture.de());

            // With a NotFoundChecker, the outcome (null throwable on success) is reported through
            // markAs once completer finishes. The checker is closed after that only when autoClose
            // was requested.
            return mHttp404Check != null ?
                        completer.whenCompleteAsync((object, throwable) -> mHttp404Check.markAs(mHttp404Origin.get(), useImei, throwable).whenCompleteAsync((object1, throwable1) -> {
                                                                                                                                                                   if(mHttp404CheckerAutoClose)
                                                                                                                                                                       mHttp404Check.close();
                                                                                                                                                               }, ChainableFuture.de()), ChainableFuture.de()) :
                        completer;
        }

        /**
         * Cached, high-priority variant with an explicit IMEI and bypass mode. The other
         * enqueueWithCache overloads fill in WAIT_FOR_RESULT and/or a null IMEI.
         */
        public ChainableFuture<JSONObject> enqueueWithCache(CacheTTL.CacheUsage usage, String useImei, CacheBypass cacheBypass)
        {
            return enqueueFlex(usage, cacheBypass, true, useImei);
        }

        public ChainableFuture<JSONObject> enqueueWithCache(CacheTTL.CacheUsage usage, String useImei)
        {
            return enqueueFlex(usage, CacheBypass.WAIT_FOR_RESULT, true, useImei);
        }

        public ChainableFuture<JSONObject> enqueueWithCache(CacheTTL.CacheUsage usage, CacheBypass cacheBypass)
        {
            return enqueueFlex(usage, cacheBypass, true, null);
        }

        public ChainableFuture<JSONObject> enqueueWithCache(CacheTTL.CacheUsage usage)
        {
            return enqueueFlex(usage, CacheBypass.WAIT_FOR_RESULT, true, null);
        }

        /**
         * Same as enqueueWithCache(usage) but urgent is false, so with WAIT_FOR_RESULT both the
         * prepare step and the server call use the low-priority events.
         */
        public ChainableFuture<JSONObject> enqueueWithCacheNonPriority(CacheTTL.CacheUsage usage)
        {
            return enqueueFlex(usage, CacheBypass.WAIT_FOR_RESULT, false, null);
        }

        /**
         * No cache usage, so no slot is fetched and the server is always called, on the
         * high-priority events.
         */
        public ChainableFuture<JSONObject> enqueue()
        {
            return enqueueFlex(null, CacheBypass.IMMEDIATELY_RETURN, true, null);
        }

        /**
         * No cache usage and low priority; the result is the server response or its failure.
         */
        public ChainableFuture<JSONObject> enqueueBackground()
        {
            return enqueueFlex(null, CacheBypass.WAIT_FOR_RESULT, false, null);
        }

        public ChainableFuture<JSONObject> enqueueBackground(String useImei) { return enqueueFlex(null, CacheBypass.WAIT_FOR_RESULT, false, useImei); }

        public ChainableFuture<JSONObject> enqueue(String useImei) { return enqueueFlex(null, CacheBypass.IMMEDIATELY_RETURN, true, useImei); }

        /**
         * Runs in the CacheCompleter stage. A success is written to the cache and the stored value
         * returned. HTTP 404 or 403 clears the entry. Other failures clear it only when the slot
         * action was FETCH or UNKNOWN, so an existing entry in an UPDATE slot survives a transient
         * error. Every failure path returns null.
         */
        private static JSONObject cacheCompletion(JSONObject resolved, Throwable error, RequestConfiguration config)
        {
            if(resolved != null)
            {
                try
                {
                    // If saving throws, the response already held in the slot is returned instead
                    // of the fresh one.
                    return Cache.instance().save(config.mRequest, config.mUsingImei, resolved, config.mSlot);
                }
                catch(Throwable t)
                {
                    Logger.get().e(TAG+"-Cache", "cacheCompletion("+config+") failed on save");
                    return config.mSlot.response();
                }
            }
            else if(error != null)
            {
                final Throwable root = ChainableFuture.extractOriginException(error);
                if(root instanceof FailedResult)
                {
                    final FailedResult failure = (FailedResult)root;
                    // Example: a 404 reply resets the entry and returns null at once. A 500 reply
                    // is logged, and then the code below resets the entry only for FETCH or
                    // UNKNOWN slots.
                    if(failure.error() == 404 || failure.error() == 403)
                    {
                        Logger.get().w(TAG+"-Cache", "cacheCompletion("+config+") reset on failure: "+failure);
                        try
                        {
                            Cache.instance().reset(config.mRequest, config.mUsingImei);
                        }
                        catch(Throwable ignore)
                        {
                        }

                        return null;
                    }

                    Logger.get().e(TAG+"-Cache", "cacheCompletion("+config+") failed with "+failure);
                }
                else
                    Logger.get().e(TAG+"-Cache", "cacheCompletion("+config+") failed", root);

                // Reset errors are swallowed so that the original failure stays the one reported.
                if(config.mSlot.action() == Cache.Action.FETCH || config.mSlot.action() == Cache.Action.UNKNOWN)
                {
                    try
                    {
                        Cache.instance().reset(config.mRequest, config.mUsingImei);
                    }
                    catch(Throwable ignore)
                    {
                    }
                }
            }

            return null;
        }

        /**
         * Runs the HTTP call with at most two attempts and always disconnects the connection in
         * finally. Every exception leaving this method is a FailedResult: HTTP failures are
         * rethrown as they are, and anything else is wrapped.
         */
        private static JSONObject coreRequest(RequestConfiguration config) throws Throwable
        {
            try
            {
                // The warning is logged only when a cache slot exists and the usage has a soft TTL
                // above zero, i.e. when a cached request has to hit the network.
                if(config.mSlot != null && config.mCacheUsage != null && config.mCacheUsage.softTtl().first > 0)
                    Logger.get().w(BelmeZaAPI.TAG, "coreRequest("+config+") goes online");

                int attempt = 0;
                JSONObject response = null;
                // performRequest returns null only for a first 401 with a token. The second
                // attempt passes reEmulate true, so a second 401 throws instead, and the loop
                // never runs more than twice.
                while(attempt < 2)
                {
                    if(attempt > 0)
                        Logger.get().e(BelmeZaAPI.TAG, "coreRequest("+config+") corrupt token found -> re-try request");

                    final BelmeZaAPIData.AuthenticationType authType = config.mRequest.getYfAuthentication();
                    final JSONObject userCred = authType == BelmeZaAPIData.AuthenticationType.USER_CREDENTIAL_PORTAL ? config.mRequest.getUserCredential() : null;
                    // A token is fetched on every attempt, so after the first 401 has deleted the
                    // stored token, the retry asks ApiToken again. Only the portal-credential type
                    // sends user credentials; NOTHING sends no Authorization header.
                    final String auth = authType != BelmeZaAPIData.AuthenticationType.NOTHING ?
                                                    ApiToken.fetchAccessToken(config.mUsingImei, authType == BelmeZaAPIData.AuthenticationType.USER_CREDENTIAL_PORTAL, userCred) : null;

                    response = performRequest(config.mRequest, auth, config.mConnection, config.mPathUrl, config.mReadTimeout, config.mConnectTimeout, attempt > 0, config.mUsingImei);
                    if(response != null)
                        break;

                    attempt++;
                    // The connection from the failed attempt is released before the retry opens a
                    // new one.
                    final HttpURLConnection oldConnection = config.mConnection.getAndSet(null);
                    if(oldConnection != null)
                        oldConnection.disconnect();
                }

                // A success is reported with a null error unless the request is excluded.
                // rawEnqueue always excludes its requests.
                if(!config.mExcludeFromStatistics)
                    StatisticManager.instance().reportCompletion(config.mDeHashedUrl, null);

                return response;
            }
            catch(Throwable ex)
            {
                final Throwable root = ChainableFuture.extractOriginException(ex);
                if(root instanceof FailedResult)
                {

                    Logger.get().e(BelmeZaAPI.TAG, "coreRequest("+config+") failed: "+((FailedResult)root).description());

                    if(!config.mExcludeFromStatistics)
                        StatisticManager.instance().reportCompletion(config.mDeHashedUrl, null);

                    // HTTP-level failures are also reported to statistics with a null error; only
                    // non-HTTP errors below are reported with their cause.
                    throw root;
                }

                Logger.get().e(BelmeZaAPI.TAG, "coreRequest("+config+") failed", root);

                if(!config.mExcludeFromStatistics)
                    StatisticManager.instance().reportCompletion(config.mDeHashedUrl, root);

                // Wrapping gives the caller a FailedResult even for I/O or JSON errors.
                throw new FailedResult(root);
            }
            finally
            {
                // Covers both the success and the failure exits, so no connection stays open after
                // coreRequest.
                final HttpURLConnection oldConnection = config.mConnection.getAndSet(null);
                if(oldConnection != null)
                    oldConnection.disconnect();
            }
        }

        /**
         * Read-only view of the JSON object that binaryContent returns for a downloaded file:
         * original name, byte length, media type and path of the temp file.
         */
        public static class BinaryBlob
        {
            private final String mOriginName;
            private final File mTempFile;
            private final String mMime;
            private final long mSize;

            public BinaryBlob(JSONObject uploadArtifact) throws JSONException
            {
                // binaryContent omits "origin" when no file name was found; isNull treats that
                // missing key as null.
                mOriginName = !uploadArtifact.isNull("origin") ? uploadArtifact.getString("origin") : null;
                mSize = uploadArtifact.getLong("length");
                mMime = uploadArtifact.getString("mime");
                mTempFile = new File(uploadArtifact.getString("file"));
            }

            public String origin() { return mOriginName; }
            public long size() { return mSize; }
            public String mime() { return mMime; }
            public File tempFile() { return mTempFile; }
        }

        /**
         * Sends one request and turns the reply into JSON. It returns the parsed body for any 2xx
         * status, returns null for a first 401 with a token, and throws FailedResult for other
         * statuses. urlCache receives the completed URL, and connection receives the open
         * HttpURLConnection for the caller to disconnect.
         */
        static JSONObject performRequest(BelmeZaAPIData api, String auth, AtomicReference<HttpURLConnection> connection, AtomicReference<String> urlCache,
                                                   long readTimeout, long connectTimeout, boolean reEmulate, String usingIMEI)
                throws Throwable
        {
            JSONObject cookedResponse;
            final URL url = api.getCompletedUrl();
            urlCache.set(url.toExternalForm());
            if(api.isValid())
            {
                // The connection is stored in the shared reference before any further step can
                // throw, so coreRequest's finally can always disconnect it.
                connection.set((HttpURLConnection) ApiToken.allowUnsafeCommunication(YellowFleetApp.getAppContext(), url, "YFGen"));
                connection.get().setRequestMethod(api.getMethodType().asHTTP());
                connection.get().setUseCaches(false);

                // Built before the body is written, because the upload loop feeds the digest while
                // streaming.
                final DblCheckSum checkSum = new DblCheckSum(api, urlCache.get());
                if(api.hasAdditionalHeaders())
                {
                    for(Map.Entry<String, String> has: api.getHeaders().entrySet())
                        connection.get().setRequestProperty(has.getKey(), has.getValue());
                }

                if(auth != null)
                    connection.get().setRequestProperty("Authorization", "Bearer "+auth);

                final BelmeZaAPIData.ContentType contentType = api.getContentType();
                connection.get().setRequestProperty("Content-Type", contentType.asMimeType());

                if(api.getMethodType() == BelmeZaAPIData.Method.GET)
                    connection.get().addRequestProperty("Accept-Encoding", "gzip");

                // Timeouts of zero or below are skipped, leaving the connection's defaults in
                // place.
                if(readTimeout > 0)
                    connection.get().setReadTimeout((int)readTimeout);

                if(connectTimeout > 0)
                    connection.get().setConnectTimeout((int)connectTimeout);

                if(api.getMethodType() == BelmeZaAPIData.Method.POST)
                {
                    connection.get().setDoOutput(true);

                    // The stream is closed before the response code is read, which ends the
                    // request body.
                    try(DataOutputStream os = new DataOutputStream(connection.get().getOutputStream()))
                    {
                        final String content = api.getContent();
                        switch(contentType)
                        {
                            case JSON:
                            case UNKNOWN:
                                // JSON and UNKNOWN bodies are sent as the UTF-8 bytes of the
                                // content string. The other content types stream a file instead.
                                os.write(AppUtils.fromString(content, "UTF-8"));
                                break;
                            case IMAGE_JPEG:
                            case IMAGE_PNG:
                            case APPLICATION_PDF:
                                // the content names the file to upload
                                uploadFileContent(content, os, checkSum);
                                break;
                        }
                        os.flush();
                    }
                }

                final int error = connection.get().getResponseCode();
                // 204 is the only status treated as having no body. Such a reply yields the
                // hash-emulation flag object for hashed requests and an empty object otherwise.
                final boolean isContent = error != HttpURLConnection.HTTP_NO_CONTENT;
                // Any 2xx collapses to 200, e.g. 201 becomes 200 and 204 becomes 200 with
                // isContent false; 304 or 500 stay as they are and reach the default case below.
                final int translatedError = (error >= 200 && error < 300) ? 200 : error;

                InputStream response = null;
                if(isContent)
                {
                    try
                    {
                        response = connection.get().getInputStream();
                    }
                    catch(Throwable ignore)
                    {
                    }

                    // The error stream is tried only for non-2xx statuses. For example, a 500
                    // reply with a JSON body is parsed and carried in FailedResult(500, body).
                    if(response == null && translatedError != 200)
                    {
                        // no input but maybe error
                        try
                        {
                            response = connection.get().getErrorStream();
                        }
                        catch(Throwable ignore)
                        {
                        }
                    }
                }

                final String encoding;
                final Pair<String, Boolean> mimeType;
                if(response != null)
                {
                    encoding = connection.get().getContentEncoding();
                    mimeType = extractMimeType(connection.get().getContentType());

                    // Binary downloads go to a temp file only on success; an error reply to a
                    // binary request is still parsed as JSON or HTML.
                    if(api.isBinaryExpected() && translatedError == 200)
                    {
                        cookedResponse = binaryContent(response, connection.get().getHeaderFields(), encoding, mimeType);
                    }
                    else if(mimeType.first.equals("application/json"))
                    {
                        cookedResponse = CompressibleJSONObject.createFrom(response, encoding != null && encoding.equals("gzip") ? CompressibleJSONObject.Type.GZIP : CompressibleJSONObject.Type.PLAIN_TEXT);
                    }
                    else if(mimeType.first.equals("text/html"))
                    {
                        final String value = Base64YF.decodeStreamAsText(response, Base64YF.Method.PLAIN_TEXT, true);
                        cookedResponse = new JSONObject().put("raw", value);
                    }
                    else
                        cookedResponse = new JSONObject();
                }
                else
                    cookedResponse = !isContent && api.isHashed() != BelmeZaAPIData.HashMethod.NOTHING ? new JSONObject().put(BelmeZaAPI.API2_HASH_EMULATION_FLAG, true) :
                                                                                                           new JSONObject();

                // 200 returns the parsed body. 401 returns null for the retry when conditions
                // allow and otherwise falls through to the default case, and every other status
                // throws FailedResult with the parsed body.
                switch(translatedError)
                {
                    case 200:

                        // The checksum result is only logged; the response is returned whether or
                        // not the sums match.
                        checkSum.testSum();
                        return cookedResponse;

                    case HttpURLConnection.HTTP_UNAUTHORIZED:

                        // Only the first attempt with a token triggers a retry. The stored token
                        // is deleted when the IMEI is known, so the next fetchAccessToken call
                        // cannot return the same token.
                        if(auth != null && !reEmulate)
                        {
                            if(usingIMEI != null)
                                ApiToken.deleteToken(usingIMEI, api.getYfAuthentication() == BelmeZaAPIData.AuthenticationType.USER_CREDENTIAL_PORTAL);
                            return null;
                        }

                    default:
                        throw new FailedResult(translatedError, cookedResponse);
                }
            }

            // Reached when api.isValid() is false. Only urlCache has been set at that point; no
            // connection was opened.
            throw new IllegalArgumentException();
        }

        /**
         * Optional SHA-256 check of bytes sent to the server against the request's X-CHECKSUM
         * header. Without that header, or if SHA-256 is not available, both fields stay null and
         * check and testSum do nothing.
         */
        private static class DblCheckSum
        {
            private final String mUrl;
            private final MessageDigest mDig;
            private final String mCheckSum;

            private DblCheckSum(BelmeZaAPIData api, String url)
            {
                mUrl = url;

                MessageDigest digest = null;
                String sum = null;
                try
                {
                    if(api.hasAdditionalHeaders() && api.getHeaders().containsKey("X-CHECKSUM"))
                    {
                        digest = MessageDigest.getInstance("SHA-256");
                        sum = api.getHeaders().get("X-CHECKSUM");
                    }
                }
                catch(Throwable ignore)
                {
                }

                if(digest != null && sum != null)
                {
                    mDig = digest;
                    mCheckSum = sum;
                }
                else
                {
                    mDig = null;
                    mCheckSum = null;
                }
            }

            /**
             * Only uploadFileContent calls this, so the digest covers the bytes of an uploaded
             * file and no other body.
             */
            private void check(byte[] buffer, int len)
            {
                if(mDig != null)
                    mDig.update(buffer, 0, len);
            }

            /**
             * digest() consumes the accumulated state, so this is meant to run once per request;
             * performRequest calls it only on the 200 path.
             */
            private void testSum()
            {
                if(mDig != null && mCheckSum != null)
                {
                    final byte[] sum = mDig.digest();

                    final StringBuilder builder  = new StringBuilder();
                    for(byte b : sum)
                        builder.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF).toUpperCase(Locale.ENGLISH));

                    // The comparison is case-sensitive, so the header must carry uppercase hex to
                    // match.
                    if(!builder.toString().equals(mCheckSum))
                    {
                        Logger.get().e(TAG, "DblCheckSum::test failed on "+mUrl);
                        return;
                    }

                    Logger.get().i(TAG, "DblCheckSum::test success on "+mUrl);
                }
            }
        }

        /**
         * The content string is the file path. The file is copied in 4096-byte chunks, and each
         * chunk is added to the checksum right after it is written.
         */
        private static void uploadFileContent(String content, DataOutputStream os, DblCheckSum sum) throws Exception
        {
            try(FileInputStream in = new FileInputStream(content))
            {
                final byte[] buffer = new byte[4096];

                int len;
                while((len = in.read(buffer, 0, 4096)) != -1)
                {
                    os.write(buffer, 0, len);
                    sum.check(buffer, len);
                }
            }
        }

        /**
         * Saves a successful binary reply to a temp file and describes it as JSON for BinaryBlob.
         * The file name comes from the first filename= parameter in any Content-Disposition
         * header, matched without regard to case.
         */
        private static JSONObject binaryContent(InputStream stream, Map<String, List<String>> headers, final String encoding, final Pair<String, Boolean> mimeType) throws IOException, JSONException
        {
            String origin = null;
            if(headers != null)
            {
                for(Map.Entry<String, List<String>> entry: headers.entrySet())
                {
                    if(entry.getKey() != null && entry.getKey().equalsIgnoreCase("content-disposition"))
                    {
                        for(String value: entry.getValue())
                        {
                            final String[] fragment = value.split(";");
                            for(String f: fragment)
                            {
                                if(f.contains("="))
                                {
                                    final String[] nv = f.split("=");
                                    if(nv.length > 1 && nv[0].trim().equalsIgnoreCase("filename"))
                                    {
                                        // Example: "attachment; filename=\"report.pdf\"" splits
                                        // into " filename=\"report.pdf\"", whose value is trimmed
                                        // and loses its surrounding quotes to give report.pdf. The
                                        // breaks below then leave all three loops.
                                        origin = nv[1].trim().replaceAll("^\"|\"$", "");
                                        break;
                                    }
                                }
                            }

                            if(origin != null) break;
                        }

                        if(origin != null) break;
                    }
                }
            }

            // The temp file gets the default ".tmp" suffix because null is passed. It is not
            // deleted here, and its path is returned to the caller.
            final File downloadedFile = File.createTempFile("download_yf_api", null);
            // The flag asks writeFile to decompress when the server reported gzip content
            // encoding.
            StorageUtils.writeFile(downloadedFile, stream, encoding != null && encoding.equals("gzip"));

            String mime = mimeType.first;
            // The type is inferred only when the server sent no Content-Type; an explicit type
            // always wins over the file extension.
            if(!mimeType.second && origin != null)
            {
                final int at = origin.lastIndexOf('.');
                // The dot must be neither first nor last, so "report.pdf" looks up "pdf", while
                // ".env" or "file." keep the fallback "text/plain".
                if(at > 0 && at < origin.length()-1)
                {
                    final String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(origin.substring(at + 1));
                    if(mt != null)
                        mime = mt;
                }

                Logger.get().w(TAG, "Missing MIME, determine '"+mime+"', fallback '"+mimeType.first+"'.");
            }

            // Passing a null origin to put removes the key, which BinaryBlob reads back as null.
            return new JSONObject().put("origin", origin)
                                   .put("length", downloadedFile.length())
                                   .put("mime", mime)
                                   .put("file", downloadedFile.getAbsolutePath());
        }

        /**
         * @param imei The used IMEI to perform the call.
         *
         * @return A {@link ChainableFuture} with the future result {@link JSONObject} of the API call.
         */
        public ChainableFuture<JSONObject> rawEnqueue(String imei)
        {
            return rawEnqueue(imei, null);
        }

        /**
         * @param imei The used IMEI to perform the call.
         * @param executor The specific {@link Executor} to decided on, may be <i>null</i>
         *
         * @return A {@link ChainableFuture} with the future result {@link JSONObject} of the API call.
         */
        public ChainableFuture<JSONObject> rawEnqueue(String imei, Executor executor)
        {
            // Without a given executor the call runs on DefaultExecutor's instance.
            final Executor mightBe = executor == null ? DefaultExecutor.instance() : executor;

            // No cache usage, so mSlot stays null and the call never reads or writes the cache.
            final RequestConfiguration config = new RequestConfiguration(null, CacheBypass.IMMEDIATELY_RETURN, imei, mReadTimeout, mConnectTimeout);
            return mRequest.thenApplyAsync(api -> {
                    // Same IMEI checks as PrepareCache, repeated here because this path does not
                    // pass through the graph.
                    if(api.getYfAuthentication() != BelmeZaAPIData.AuthenticationType.NOTHING && config.mPrefetchedImei == null && !DeviceIdentification.get().isImeiValid())
                        throw new SecurityException("IMEI is invalid or missing");

                    // Any call is refused when the device reports this one fixed IMEI value, even
                    // a request that needs no authentication.
                    if(DeviceIdentification.get().isImeiValid() && DeviceIdentification.get().getImei().equals("999999999999GGL"))
                        throw new SecurityException("Not allowed demo action.");

                    // Fills in what prepareOnReadyRequest would set, but always excludes the call
                    // from statistics and skips the cache lookup.
                    config.mExcludeFromStatistics = true;
                    config.mRequest = api;
                    config.mDeHashedUrl = config.mRequest.getUrl().toExternalForm();
                    config.mUsingImei = api.getYfAuthentication() != BelmeZaAPIData.AuthenticationType.NOTHING ? ApiToken.fetchImei(config.mPrefetchedImei) : null;

                    // Exceptions, including the SecurityExceptions above, fail the returned
                    // future.
                    return coreRequest(config);
                },
                mightBe);
        }

        /**
         * Mutable state shared by the graph stages of one enqueue call. The final fields are fixed
         * at enqueue time; the others are filled in by prepareOnReadyRequest, or directly by
         * rawEnqueue, once the request data is known.
         */
        private static class RequestConfiguration
        {
            private final CacheTTL.CacheUsage mCacheUsage;
            private final CacheBypass mCacheBypass;
            private final String mPrefetchedImei;
            private final long mReadTimeout;
            private final long mConnectTimeout;

            /**
             * Written by performRequest and cleared by coreRequest, which disconnects it between
             * attempts and in its finally block.
             */
            private final AtomicReference<HttpURLConnection> mConnection = new AtomicReference<>(null);
            /**
             * Holds the completed URL as sent, set by performRequest; the value "<unknown>"
             * remains only if no request was attempted.
             */
            private final AtomicReference<String> mPathUrl = new AtomicReference<>("<unknown>");

            private BelmeZaAPIData mRequest = null;
            private String mUsingImei = null;
            private Cache.Slot mSlot = null;
            /**
             * URL from getUrl rather than getCompletedUrl, used in log lines and as the statistics
             * key.
             */
            private String mDeHashedUrl = null;
            private boolean mExcludeFromStatistics = false;

            private RequestConfiguration(CacheTTL.CacheUsage usage, CacheBypass orchestration, String usingImei, long readTimeout, long connectTimeout)
            {
                mCacheUsage = usage;
                mCacheBypass = orchestration;
                mPrefetchedImei = usingImei;
                mReadTimeout = readTimeout;
                mConnectTimeout = connectTimeout;
            }

            /**
             * Binds the request to this configuration and, when cache usage is set, fetches and
             * adjusts the cache slot. For a slot that will not simply be forwarded, the slot's
             * hash is set on hashed requests so the server can compare it.
             */
            private void prepareOnReadyRequest(BelmeZaAPIData api)
            {
                mExcludeFromStatistics = api.excludeFromStatistics();
                mRequest = api;
                mDeHashedUrl = mRequest.getUrl().toExternalForm();
                // An IMEI is resolved only for authenticated requests, starting from the one
                // passed at enqueue time.
                mUsingImei = api.getYfAuthentication() != BelmeZaAPIData.AuthenticationType.NOTHING ? ApiToken.fetchImei(mPrefetchedImei) : null;

                if(mCacheUsage != null)
                {
                    final var softTtl = mCacheUsage.softTtl();
                    final var ttl = mCacheUsage.ttl();
                    try
                    {
                        // The slot's TTLs are adjusted with the first and second values of the
                        // soft TTL and TTL pairs in the usage.
                        mSlot = Cache.instance().fetch(api, mUsingImei)
                                                .adjust(softTtl.first, ttl.first, softTtl.second, ttl.second);
                        if(mSlot.action() != Cache.Action.FORWARD && api.isHashed() != BelmeZaAPIData.HashMethod.NOTHING)
                            api.apiHash(mSlot.hash());
                    }
                    catch(Throwable ignored)
                    {
                        // Any cache error drops the slot, and the request then goes to the server
                        // as if uncached.
                        mSlot = null;
                    }
                }
            }

            /**
             * Chooses the next steps from the slot. FORWARD delivers cached data only. UPDATE with
             * IMMEDIATELY_RETURN delivers cached data and starts a separate low-priority request.
             * Every other case, including no slot, propagates to RequestExecution at the given
             * priority.
             */
            private FollowStepResult dispatch(boolean urgent, BelmeZaAPIData api)
            {
                prepareOnReadyRequest(api);
                if(mSlot != null && mSlot.action() == Cache.Action.FORWARD)
                    return new FollowStepResult(null, FollowStep.DELIVER);

                // The steps are listed DELIVER before EXECUTE, so PrepareCache reads the cached
                // response before the background request can change the slot.
                if(mSlot != null && mSlot.action() == Cache.Action.UPDATE && mCacheBypass == CacheBypass.IMMEDIATELY_RETURN)
                    return new FollowStepResult(RequestExecution.event(false), FollowStep.DELIVER, FollowStep.EXECUTE);

                return new FollowStepResult(RequestExecution.event(urgent), FollowStep.PROPAGATE);
            }

            /**
             * Missing values appear as placeholders, so the method can be called at any stage,
             * even before the request data is known.
             */
            @Override
            public String toString()
            {
                return "CONF ["+(mSlot == null ? "<NoSlot>" : mSlot)+", "+
                              (mCacheBypass == null ? "<CBypass>" : mCacheBypass)+", "+
                              (mDeHashedUrl == null ? "<URL>" : mDeHashedUrl)+"]";
            }

            /**
             * The event to start or propagate next and the steps to run in order. The event is
             * null only for a pure DELIVER result.
             */
            private record FollowStepResult(String event, FollowStep... next)
            {
                @Override
                public String toString()
                {
                    return "STEP["+(event == null ? "N/A" : event)+", next: "+Arrays.toString(next)+"]";
                }
            }

            private enum FollowStep
            {
                PROPAGATE,
                EXECUTE,
                DELIVER
            }
        }

        /**
         * First graph stage: validates the device IMEI, asks the configuration to dispatch, and
         * carries out the chosen steps. The stage returns the cached response when DELIVER is
         * among them and null otherwise.
         */
        private static class PrepareCache extends IEventHandler<JSONObject>
        {
            private static final String EVENT_LO = "api.graph.event:prepare.cache";
            /**
             * Priority is encoded only in the event name; handlers recover it with
             * Graph.isPriorityName.
             */
            private static final String EVENT_HI = Graph.makeHighPriorityName(EVENT_LO);

            private static String event(boolean urgent) { return urgent ? EVENT_HI : EVENT_LO; }

            @Override
            @SuppressWarnings("unchecked")
            public JSONObject onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable
            {
                // The payload must be Pair(RequestConfiguration, BelmeZaAPIData) as built by
                // enqueueFlex; anything else falls to the IllegalArgumentException below.
                if(data instanceof Pair && ((Pair<?, ?>)data).first instanceof RequestConfiguration && ((Pair<?, ?>)data).second instanceof BelmeZaAPIData)
                {
                    final RequestConfiguration config = (RequestConfiguration)((Pair<?, ?>)data).first;
                    final BelmeZaAPIData api = (BelmeZaAPIData)((Pair<?, ?>)data).second;
                    // Authenticated requests need either an IMEI passed at enqueue time or a valid
                    // device IMEI.
                    if(api.getYfAuthentication() != BelmeZaAPIData.AuthenticationType.NOTHING && config.mPrefetchedImei == null && !DeviceIdentification.get().isImeiValid())
                        throw new SecurityException("IMEI is invalid or missing");

                    if(DeviceIdentification.get().isImeiValid() && DeviceIdentification.get().getImei().equals("999999999999GGL"))
                        throw new SecurityException("Not allowed demo action.");

                    // Priority comes from the event name, so an urgent enqueue keeps the
                    // high-priority events through to RequestExecution.
                    final boolean priority = Graph.isPriorityName(event);
                    final RequestConfiguration.FollowStepResult step = config.dispatch(priority, api);
                    Logger.get().w(TAG, "PrepareCache priority: "+priority+": "+config+", step: "+step);

                    JSONObject result = null;
                    for(RequestConfiguration.FollowStep todo: step.next())
                    {
                        switch(todo)
                        {
                            // Hands the same configuration on to the RequestExecution event inside
                            // this graph run.
                            case PROPAGATE -> propagate(completer, Objects.requireNonNull(step.event()), config);
                            // Starts a separate graph run whose result is not awaited here; the
                            // caller already has the cached response.
                            case EXECUTE -> Graph.instance().start(JSONObject.class, Objects.requireNonNull(step.event()), config);
                            // DELIVER is produced only when mSlot is not null, so the dereference
                            // cannot fail here.
                            case DELIVER -> result = config.mSlot.response();
                        }
                    }

                    return result;
                }

                throw new IllegalArgumentException("Expected: Pair<RequestConfiguration, ChainableFuture<BelmeZaAPIData>>, received: "+data.getClass().getName());
            }
        }

        /**
         * Final stage for cached requests. It stores or resets the cache through cacheCompletion.
         * When an UPDATE slot was waiting for the result and the server gave none, the stale
         * cached response is used; otherwise the original error is rethrown.
         */
        private static class CacheCompleter extends IEventHandler<JSONObject>
        {
            private static final String EVENT_LO = "api.graph.event:io.cache";
            private static final String EVENT_HI = Graph.makeHighPriorityName(EVENT_LO);

            private static String event(boolean urgent) { return urgent ? EVENT_HI : EVENT_LO; }

            @Override
            @SuppressWarnings("unchecked")
            public JSONObject onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable
            {
                if(data instanceof Triplet && ((Triplet<?, ?, ?>)data).first instanceof RequestConfiguration)
                {
                    RequestConfiguration descr = (RequestConfiguration)((Triplet<?, ?, ?>)data).first;
                    Logger.get().w(TAG, "CacheCompleter priority: "+Graph.isPriorityName(event)+" #: "+descr);
                    // The Triplet holds the configuration, the server result or null, and the
                    // error or null, as built by RequestExecution.
                    JSONObject result = cacheCompletion((JSONObject)((Triplet<?, ?, ?>)data).second, (Throwable)((Triplet<?, ?, ?>)data).third, descr);
                    // Example: an UPDATE slot with WAIT_FOR_RESULT and a 500 reply returns the
                    // cached response. The same reply for a FETCH slot rethrows the FailedResult.
                    if(result == null && descr.mSlot != null && descr.mSlot.action() == Cache.Action.UPDATE && descr.mCacheBypass == CacheBypass.WAIT_FOR_RESULT)
                        result = descr.mSlot.response();
                    else if(((Triplet<?, ?, ?>)data).third != null)
                        throw (Throwable)((Triplet<?, ?, ?>)data).third;

                    setClearResult(completer, result);
                    return result;
                }

                throw new IllegalArgumentException("Expected: Triplet<RequestConfiguration, JSONObject, Throwable>, received: "+data.getClass().getName());
            }
        }

        /**
         * Runs coreRequest and captures its result or unwrapped error. With a cache slot, both go
         * on to CacheCompleter at the same priority; without one, the stage throws or completes
         * directly.
         */
        private static class RequestExecution extends IEventHandler<JSONObject>
        {
            private static final String EVENT_LO = "api.graph.event:request";
            private static final String EVENT_HI = Graph.makeHighPriorityName(EVENT_LO);

            private static String event(boolean urgent) { return urgent ? EVENT_HI : EVENT_LO; }

            @Override
            public JSONObject onEventProcessing(Graph.Completer<?> completer, String event, Object data) throws Throwable
            {
                if(data instanceof RequestConfiguration)
                {
                    JSONObject result = null;
                    Throwable error = null;

                    final RequestConfiguration config = (RequestConfiguration)data;
                    try
                    {
                        result = coreRequest(config);
                    }
                    catch(Throwable t)
                    {
                        error = ChainableFuture.extractOriginException(t);
                    }

                    boolean priority = Graph.isPriorityName(event);
                    Logger.get().w(TAG, "RequestExecution priority: "+priority+": "+config+", response: "+(result != null));
                    // Errors are not thrown here when a slot exists, because CacheCompleter
                    // decides whether a cached fallback replaces them.
                    if(config.mSlot != null)
                        propagate(completer, CacheCompleter.event(priority), Triplet.create(config, result, error));
                    else if(error != null)
                        throw error;
                    else
                        setClearResult(completer, result);

                    return result;
                }

                throw new IllegalArgumentException("Expected: RequestConfiguration, received: "+data.getClass().getName());
            }
        }

        /**
         * Graph lifecycle manager that supplies the handler and executable for this file's six
         * event names. Each handler kind is created lazily on first lookup and then reused.
         */
        private static class HandlerHolder implements Graph.ILifecycleManager
        {
            private enum HandleOnEvent
            {
                PREPARE_CACHE,
                CALL_REQUEST,
                COMPLETE_CACHE;

                /**
                 * PrepareCache and CacheCompleter share the API_QUEUE_NAME thread;
                 * RequestExecution runs on the special API pool named from it, so network calls do
                 * not occupy the cache queue.
                 */
                private Pair<IEventHandler<?>, Graph.ExecutableDescription> make()
                {
                    return switch(this)
                    {
                        case PREPARE_CACHE -> Pair.create(new PrepareCache(), new Graph.ExecutableDescription(ExecutableContextType.THREAD, API_QUEUE_NAME));
                        case CALL_REQUEST ->
                                Pair.create(new RequestExecution(), new Graph.ExecutableDescription(ExecutableContextType.THREAD, QueuedExecutor.Pool.Special.API.poolName(API_QUEUE_NAME)));
                        case COMPLETE_CACHE -> Pair.create(new CacheCompleter(), new Graph.ExecutableDescription(ExecutableContextType.THREAD, API_QUEUE_NAME));
                    };
                }
            }

            /**
             * Map.of rejects duplicate keys, so each high-priority name must differ from its
             * low-priority name or creating the holder throws.
             */
            private final Map<String, HandleOnEvent> mRefs = Map.of(
                                                                    PrepareCache.event(true), HandleOnEvent.PREPARE_CACHE,
                                                                    PrepareCache.event(false), HandleOnEvent.PREPARE_CACHE,
                                                                    RequestExecution.event(true), HandleOnEvent.CALL_REQUEST,
                                                                    RequestExecution.event(false), HandleOnEvent.CALL_REQUEST,
                                                                    CacheCompleter.event(true), HandleOnEvent.COMPLETE_CACHE,
                                                                    CacheCompleter.event(false), HandleOnEvent.COMPLETE_CACHE);
            /**
             * Filled by isStillAlive, holding at most one handler pair per HandleOnEvent.
             */
            private final Map<HandleOnEvent, Pair<IEventHandler<?>, Graph.ExecutableDescription>> mHandlers = new HashMap<>();


            /**
             * Returns null for event names outside this file, and the shared pair otherwise.
             */
            @Override
            public Pair<IEventHandler<?>, Graph.ExecutableDescription> isStillAlive(String event)
            {
                final HandleOnEvent alive = mRefs.get(event);
                if(alive != null)
                {
                    final Pair<IEventHandler<?>, Graph.ExecutableDescription> get = mHandlers.get(alive);
                    if(get == null)
                    {
                        final Pair<IEventHandler<?>, Graph.ExecutableDescription> created = alive.make();
                        mHandlers.put(alive, created);
                        return created;
                    }
                    else
                        return get;
                }

                return null;
            }

            /**
             * Always returns false; this holder takes no handlers beyond the three it creates
             * itself.
             */
            @Override
            public boolean addForAlive(String event, IEventHandler<?> handler, Graph.ExecutableDescription executable)
            {
                return false;
            }
        }
    }

}
