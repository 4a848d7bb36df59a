package de.belmeza.lib.apicache;

import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * After creation only the hash and the live state change. getUrl() stays fixed, while
 * getCompletedUrl() follows the hash.
 */
public class ApiRequest {
    static final String TAG = "LibYfApi-Request";

    /** The request methods, currently supported */
    public enum Method {
        POST,
        GET,
        DELETE,
        PUT;

        /**
         * Cast into the string type.
         * @return raw value for HTTP connection
         */
        @NonNull
        public String asHTTP() {
            // The switch expression has no default, so adding a constant without a case here fails
            // to compile.
            return  switch (this) {
                        case POST -> "POST";
                        case GET -> "GET";
                        case DELETE -> "DELETE";
                        case PUT -> "PUT";
                    };
        }
    }

    /** Enumeration of modes that should be applied to the hash value in the URN. */
    public enum HashMethod {
        /** No parts of the URN will be used to apply the hash value. */
        NOTHING,
        /** The hash value will be placed in the path of the URN. */
        IN_PATH,
        /** The hash value will be handled as an argument of the URN. */
        AS_ARGUMENT
    }

    /** List of supported data types for requests with content */
    public enum ContentType {
        UNKNOWN,
        JSON,
        IMAGE_PNG,
        IMAGE_JPEG,
        APPLICATION_PDF;

        /**
         * Transfer data to MIME-type
         *
         * @return the content type as MIME type
         */
        @NonNull
        public String asMimeType() {
            // No default branch, so a new constant needs its own case before this compiles.
            return  switch (this) {
                        // UNKNOWN maps to the wildcard "*" rather than a full type/subtype pair.
                        case UNKNOWN -> "*";
                        case JSON -> "application/json";
                        case IMAGE_PNG -> "image/png";
                        case IMAGE_JPEG -> "image/jpeg";
                        case APPLICATION_PDF -> "application/pdf";
                    };
        }

        /**
         * Returns the content type of the specified MIME-type
         *
         * @param mimeType the MIME-type
         * @return the matching content type, otherwise UNKNOWN
         */
        @NonNull
        public static ContentType fromMime(String mimeType) {
            // Matching goes through the file extension of the MIME type, so types that map to the
            // same extension resolve alike. JSON is never returned here, and types without a known
            // extension yield UNKNOWN.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extension != null)
                return switch (extension) {
                    case "png" -> IMAGE_PNG;
                    case "jpg", "jpeg" -> IMAGE_JPEG;
                    case "pdf" -> APPLICATION_PDF;
                    default -> UNKNOWN;
                };
            else
                return UNKNOWN;
        }
    }

    /** Interface to define API requests, that can be exactly defined as enumeration for a specific API usage. */
    public interface IApiCommand {
        /**
         * For a given parameter, an external callable URL is generated that is compatible with the
         * cache processing.
         *
         * @param param the web service parameters, may be null if the command does not need
         *              further information to be constructed, the entries must be ordered in
         *              accordance with the native URL
         * @return the external callable URL, otherwise null
         * @throws IllegalArgumentException thrown when the passed parameters does not match the
         * required parameters of the URL
         */
        String asDefaultUrl(@Nullable String... param) throws IllegalArgumentException;

        /**
         * The function that predefine the URL schema of the callable request. Where "path" is the URL
         * format that can be combined with a custom location, defined as &lt;sub&gt;&lt;hostname&gt;&lt;/sub&gt;&lt;api&gt;&lt;webservice&gt;.&lt;suffix&gt;.
         * Each segment of the predefined URL (except static elements) must be represented by a parameter.
         * Unconverted case can be stored but is not considered on cache, so keep an eye to be as inclusive
         * as possible prevent cache collisions.
         *
         * Note: If variables in the URL are marked with "{}", they are considered hashed if the cache
         * is configured to do so. A specific programming parameter can be marked differently depending
         * on the used configuration.
         *
         * @param param the web service parameters, may be null if the command does not need
         *              further information to be constructed, the entries must be ordered in
         *              accordance with the additional web service parameters {{@link #baseUrl()}}
         * @return the predefine path
         * @throws IllegalArgumentException thrown when the passed parameters does not match the
         * required parameters of the URL
         * @see #baseUrl()
         */
        String asUrlPath(@Nullable String... param) throws IllegalArgumentException;

        /**
         * Returns the defined hashing behavior required for this request.
         * @return decide the behavior of the hash value
         */
        HashMethod isHashed();

        /**
         * Exclude the request for this command from a relation with the AppMaster/BuddyMobile.
         * Do not use AppMaster/BuddyMobile for establishing the authorisation by returning <b>true</b>.
         * It's just a flag to inform the manager and must be considered by the processor.
         *
         * @return true to stop auth usage on this dedicated command
         */
        boolean excludeMasterBuddy();

        /**
         * Basis URL prefix that should be used for the request, may contain host-name and API version
         * to access the target web services. If this part or null is returned, the URL at the point
         * of execution need to be full defined when calling the web service.
         *
         * @return the expected URL prefix, otherwise null
         */
        @Nullable String baseUrl();
    }

    /**
     * Data handed to the post-processor. url is the lowercased masked URL, e is the error of this
     * run, and liveException comes from the last live run and may be the same object as e.
     */
    public record BoundProcessorData(@NonNull String url, @Nullable Throwable e, boolean selfMade, boolean liveExecution, @Nullable Throwable liveException) {}

    protected final String[] mUrlArgs;
    protected final String mUrlPath;
    protected final String mUrlPrefix;
    protected final URL mUrlMasked;
    protected final Method mMethodType;
    protected final ContentType mContentType;
    protected final String mContent;
    protected final Map<String, String> mHeaders;
    protected final boolean mDeliverBinary;
    protected final long mContentLength;
    protected final Consumer<String> mPreProcessor;
    protected final Consumer<BoundProcessorData> mPostProcessor;
    protected final BiConsumer<String, Throwable> mStatisticReporter;
    protected final String mInstanceID;
    protected final HashMethod mHashed;
    protected final boolean mExcludeMasterBuddy;

    /**
     * Null until apiHash() is called; combineUrl() writes "0" in its place while it is null.
     */
    protected String mApiHash = null;                           // action identifier based on pattern
    private boolean mLiveExecuted = false;                      // true if has get processed live
    private Throwable mLiveNetworkException = null;
    private long mDebugDelay = 0;

    /**
     * Definition of a request to access a web service on the NET.
     *
     * @param instanceID     the instance identifier
     * @param statisticEvent the event for statistic output
     * @param urlPrefix      the hostname and API foundation of the request
     * @param urlPath        the path defined by the application
     * @param method         the HTTP method
     * @param excludeMB      true to exclude the AppMaster/BuddyMobile from the authorisation
     * @param contentType    the MIME type of the body
     * @param content        if the method is PUT/POST, the content that is serialized to the body
     * @param headers        header to add
     * @param deliverBinary  the expected delivery type
     * @param contentLength  the length of the content
     * @param hashed         the way the hash value is applied to the URL
     * @param preProcessor   method to called before the request is handled, may be null
     * @param postProcessor  method called after the request is handled, may be null
     * @param urlArgs        the values that are already available from the application, ordered as required by the path
     *
     * @throws Exception if url or not url-required parameters are wrong formatted
     */
    private ApiRequest(String instanceID, BiConsumer<String, Throwable> statisticEvent, String urlPrefix, String urlPath, Method method,
                       boolean excludeMB, ContentType contentType, String content, Map<String, String> headers, boolean deliverBinary,
                       long contentLength, HashMethod hashed, Consumer<String> preProcessor, Consumer<BoundProcessorData> postProcessor,
                       String... urlArgs) throws Exception {

        mInstanceID = instanceID;
        mStatisticReporter = statisticEvent;
        mUrlPrefix = urlPrefix;
        mUrlPath = urlPath;
        mUrlArgs = urlArgs;

        mMethodType = method;
        mPreProcessor = preProcessor;
        mPostProcessor = postProcessor;

        mContentType = contentType;
        mContent = content;
        mHeaders = headers;
        mDeliverBinary = deliverBinary;
        mContentLength = contentLength;
        mHashed = hashed;
        mExcludeMasterBuddy = excludeMB;

        // Built with a null hash, so the stored URL carries "0" where the hash goes: "/{hash}/"
        // becomes "/0/", or "hash=0" is appended. It stays the same whatever hash is set later,
        // and it identifies the request.
        mUrlMasked = combineUrl(hashed, urlPrefix, urlPath, null, urlArgs); // throw Exception
    }

    /**
     * If a path-hash is required, substitute the path
     * @param urlPath the current path
     * @param hash the path-hash-value to use
     * @return the new path
     */
    private static String advancePath(String urlPath, String hash) {
        // Only the exact token "/{hash}/", with slashes on both sides, is replaced, and every
        // occurrence of it is. A "{hash}" at the end of the path or without slashes is left as it
        // is. A null hash is written as "0".
        if (urlPath.contains("/{hash}/"))
            return urlPath.replace("/{hash}/","/" + (hash == null ? "0" : hash) + "/");
        else
            return urlPath;
    }

    /**
     * Based on the predefined URN schema, the URN to be called is created.
     * @param method the hash-method
     * @param urlPrefix the basis URN
     * @param urlPath the predefined schema, beginning with a slash
     * @param apiHash the API-hash to use if requested by the hash-method
     * @param urlArgs the values that are already available from the application, ordered as required by the path
     * @return the URL to call
     * @throws MalformedURLException if url is wrong formatted
     */
    @NonNull
    private static URL combineUrl(HashMethod method, String urlPrefix, String urlPath, @Nullable String apiHash, @Nullable String... urlArgs) throws MalformedURLException {

        // urlPrefix must not be null, because StringBuilder throws NullPointerException on a null
        // string. create() therefore needs a prefix from setRawUrl() or from a command whose
        // baseUrl() is not null.
        StringBuilder combinedUrl = new StringBuilder(urlPrefix);

        // A null urlPath adds nothing, leaving only the prefix and the query part.
        switch(method) {
            case IN_PATH -> {
                // replace the placeholder in the url
                if (urlPath != null)
                    combinedUrl.append(advancePath(urlPath, apiHash));
            }
            case AS_ARGUMENT, NOTHING -> {
                // append the path unchanged
                if (urlPath != null)
                    combinedUrl.append(urlPath);
            }
        }

        // After the loop this holds '&' if any argument was appended or the URL already has a
        // query, and '?' otherwise, so the hash argument below always gets the right separator.
        char urlSeperator = combinedUrl.indexOf("?") >= 0 ? '&' : '?';
        // Arguments are appended as given, with no encoding. Example: {"a=1","b=2"} with
        // AS_ARGUMENT and no hash gives "...?a=1&b=2&hash=0"; with no arguments it gives
        // "...?hash=0". urlArgs must not be null, since the enhanced for loop throws
        // NullPointerException on a null array.
        for (String urlEntry : urlArgs) {
            combinedUrl.append(urlSeperator).append(urlEntry);
            urlSeperator = '&';
        }

        switch (method) {
            case AS_ARGUMENT ->
                // add as request parameter
                    combinedUrl.append(urlSeperator).append("hash=").append(apiHash == null ? "0" : apiHash);
            case IN_PATH,
                 NOTHING -> {
            }
        }

        return new URL(combinedUrl.toString());
    }

    /**
     * Checks the consistency of the request. This might return false:
     * <ul>
     *  <li>If a request with specific and undefined parts URL was transferred</li>
     *  <li>If one parameter against the other does not match</li>
     * </ul>
     *
     * @return true if the request has no internal issues
     */
    public boolean isValid() {

        // && binds tighter than ||, so this reads as ((POST or PUT) with non-empty content) or GET
        // or DELETE. GET and DELETE pass with or without content. The last clause allows UNKNOWN
        // only when there is no content at all.
        return (!mUrlPrefix.isEmpty() &&
                        ((mMethodType == Method.POST || mMethodType == Method.PUT) && mContent != null && !mContent.isEmpty() ||
                          mMethodType == Method.GET || mMethodType == Method.DELETE) &&
                        (mContent == null || mContentType != ContentType.UNKNOWN));
    }

    /**
     * The instance ID that initiated this request.
     * @return the API source identifier
     */
    String instanceId() {
        return mInstanceID;
    }

    /**
     * Returns the URL generated on the basis of the request without hash or modifications in case of errors.
     * Use this to identify the specific URL, but not to execute the request.
     * @return URL of this request
     */
    public @NonNull URL getUrl() {
        return mUrlMasked;
    }

    /**
     * Returns the completed URL for executing the request, if valid.
     * @return URL for execution
     * @throws MalformedURLException if the purpose is not satisfied
     */
    @NonNull
    URL getCompletedUrl() throws MalformedURLException {
        return combineUrl(mHashed, mUrlPrefix, mUrlPath, mApiHash, mUrlArgs);
    }

    /**
     * Return defined request method.
     * @return the HTTP/S method of this request
     */
    public Method getMethodType() {
        return mMethodType;
    }

    /**
     * Returns the debug time to wait before a live-connect.
     * @return debug-wait-time in ms
     */
    public long getDebugDelay() {
        return mDebugDelay;
    }

    /**
     * Return the content of this request.
     * @return the content, if set otherwise null
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Returns the data type of the defined content.
     * @return the content type, otherwise UNKNOWN
     */
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * Returns the length of the content of this request.
     * @return the length in byte
     */
    public long getContentLength() {
    	return mContentLength;
    }

    /**
     * Returns the additional request header.
     * @return pairs of additional headers that should be set in the request
     */
    @NonNull
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * Check if the request may have additional headers, as those returned by getHeaders().
     * @return true if at least one header exists, otherwise false
     */
    public boolean hasAdditionalHeaders() {
        // mHeaders is never null, because the only caller of the constructor passes the builder's
        // map.
        return !mHeaders.isEmpty();
    }

    /**
     * Informs if the request is expected to be binary (e.g. image data) returned.
     * Be sure to consider that all data is also stored as a file in cache, then be wise
     * with desired large responses at this point.
     * @return true if data is binary (like image data)
     */
    public boolean isBinaryExpected() {
        return mDeliverBinary;
    }

    /**
     * The hash-handling-strategy.
     * @return strategy to use
     */
    HashMethod isHashed() {
        return mHashed;
    }

    /**
     * Whether the AppMaster/BuddyMobile must not be used for the authorisation of this request.
     * @return true to stop auth usage on this dedicated command
     */
    boolean excludeMasterBuddy() {
        return mExcludeMasterBuddy;
    }

    /**
     * Set the internal hash value to be used when executing the request.
     * @param hash the newly generated hash value
     */
    void apiHash(String hash) {
        // Affects only getCompletedUrl(). getUrl() and the URL passed to the processors keep the
        // "0" placeholder.
        mApiHash = hash;
    }

    /**
     * Must be notified that this request was processed LIVE directly in the network.
     */
    void setLiveExecution() { mLiveExecuted = true; }

    /**
     * Has this request been executed LIVE in real-time?
     * @return true if the request was processed LIVE
     */
    public boolean isLiveExecuted() { return mLiveExecuted; }

    /**
     * If a live-connect was triggered (first), forewarn about possible exception to repeat
     * on another instances that are waiting for this LIVE action to finish.
     * @param throwable the network exception
     */
    void setLiveException(Throwable throwable) { mLiveNetworkException = throwable; }

    /**
     * Returns a possible exception that occurred when the request was executed LIVE on the network.
     * @return possible exception from LIVE
     */
    @Nullable
    public Throwable hasLiveException() { return mLiveNetworkException; }

    /**
     * Emits a statistic event form event container. All exception during
     * the send transfer are suppressed, as this is no critical sending event.
     * @param id the identifier of the data
     * @param value the data container
     */
    void callStatistics(String id, Throwable value) {
        try {
            // Any throwable, including a NullPointerException from a missing reporter, is caught
            // and logged, so statistics never interrupt the caller.
            mStatisticReporter.consume(id, value);
        } catch (Throwable t) {
            ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "callStatistics() failed " + id, t);
        }
    }

    /**
     * Forwards the request to an optional pre-processor that should be called before starting
     * execution.
     */
    void callPreProcessor() {
        if (mPreProcessor != null) {
            try {
                // The callback gets the masked URL lowercased with Locale.ENGLISH, so it never
                // holds the real hash and does not vary with the device locale (e.g. the Turkish
                // dotless i). Failures are logged and swallowed so they cannot abort the request.
                mPreProcessor.consume(getUrl().toExternalForm().toLowerCase(Locale.ENGLISH));
            } catch (Throwable throwable) {
                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "callPostProcessor() failed", throwable);
            }
        }
    }

    /**
     * Forwards the processing result to an optional post-processor that should be called when execution has
     * finished. Suppresses all exception during transfer the result.
     *
     * @param selfMade true if the source was not caused from cache instance, but handled directly
     * @param live true, if the request was processed LIVE
     * @param t the possible throwable on error
     * @param liveException the throwable as informational from the last LIVE processing, may be the same as t
     */
    void callPostProcessor(boolean selfMade, boolean live, Throwable t, Throwable liveException) {
        if (mPostProcessor != null) {
            try {
                // Same lowercased masked URL as for the pre-processor. Any throwable from the
                // callback is logged and swallowed.
                mPostProcessor.consume(new BoundProcessorData(getUrl().toExternalForm().toLowerCase(Locale.ENGLISH), t, selfMade, live, liveException));
            } catch (Throwable throwable) {
                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "callPostProcessor() failed", throwable);
            }
        }
    }

    /**
     * Helper class for creating a well-formed request.
     * @param <AuthData> the data type that should be passed to the authenticator
     */
    public static class Builder<AuthData> {

        private final BiConsumer<String, Throwable> mStatisticReporter;

        // initialization values
        private final String mInstanceID;

        // calculated url
        private String mUrl;
        private String mPath = null;
        /**
         * Starts as an empty array, so a request without setUrlParameters() gets no query part
         * from arguments.
         */
        private String[] mUrlParams = new String[0];

        /** the desired method type (default is GET) */
        private Method mMethod = Method.GET;
        private boolean mExcludeMB = false;
        private boolean mDeliverBinary = false;
        /**
         * NOTHING until a command sets it; setRawUrl() alone never changes it.
         */
        private HashMethod mHashed = HashMethod.NOTHING;
        /**
         * Stays -1 unless setContentLength() is called.
         */
        private long mContentLength = -1;

        // additional header arguments
        private final Map<String, String> mHeaders;

        // if specified content is sent with this request
        private ContentType mContentType = ContentType.UNKNOWN;
        private String mContent = null;

        // auth data
        private Consumer<String> mAuthConsistencyChecker = null;
        private BiSupplier<AuthData, Supplier<Builder<Void>, String>, String> mAuthenticator = null;
        private Consumer<BoundProcessorData> mPostProcessor = null;
        private Consumer<String> mPreProcessor = null;
        private BiSupplier<String, Supplier<Builder<Void>, String>, String> mRefresher = null;
        private Supplier<Long, Boolean> mDoRefreshNow = null;
        private AuthData mAuthPayload = null;
        private long mDebugDelayOnLive = 0;

        /**
         * Base-Builder to process a preset and predefined request.
         * @param instanceId The instance identifier that calls the API
         * @param statisticEvent the event for statistic output
         */
        public Builder(String instanceId, BiConsumer<String, Throwable> statisticEvent) {
            mInstanceID = instanceId;
            // This map is handed to every request created by this builder without copying, so
            // headers added after create() also show up in requests already created.
            mHeaders = new HashMap<>();
            mStatisticReporter = statisticEvent;
        }

        /**
         * Sets the raw URL to be used.
         * @param raw the formated URL to be used for this request
         * @return the builder for method chaining
         */
        public Builder<AuthData> setRawUrl(String raw) {
            // Only the prefix is replaced. A path, hash mode or exclusion flag from an earlier
            // setUrlPath() call stays and is still used, so the order of these calls matters.
            mUrl = raw;
            return this;
        }

        /**
         * Set the URL-path by an implementation of IApiCommand.
         * @param command the command enumeration to call
         * @return the builder for method chaining
         * @see #setUrlPath(IApiCommand, String...)
         */
        public Builder<AuthData> setUrlPath(IApiCommand command) {
            // Called without arguments, the varargs parameter receives an empty array, not null.
            // This replaces the prefix, path, hash mode and exclusion flag set by any earlier
            // call.
            mPath = command.asUrlPath();
            mUrl = command.baseUrl();
            mHashed = command.isHashed();
            mExcludeMB = command.excludeMasterBuddy();
            return this;
        }

        /**
         * Sets the URL from an implementation of IApiCommand. The difference to {@link #setUrlPath(IApiCommand)} is that in this case,
         * the given parameters are passed to the command to build the path.
         * @param command the implementation of IApiCommand
         * @param param the optional URL parameters
         * @return the builder for method chaining
         * @see #setUrlPath(IApiCommand)
         */
        public Builder<AuthData> setUrlPath(@NonNull IApiCommand command, @Nullable String... param) {
            // An explicit null is passed on to the command as a null array. As in the overload
            // above, everything URL-related set before is replaced.
            mPath = command.asUrlPath(param);
            mUrl = command.baseUrl();
            mHashed = command.isHashed();
            mExcludeMB = command.excludeMasterBuddy();
            return this;
        }

        /**
         * This defines callbacks before and after the processing of the request.
         * These are executed synchronously from the instance and should not be blocking or should be used to
         * just push further force the request into the API.
         *
         * @param preProcessor the pre-processing callback that is called before the requests is triggered, may be null
         * @param postProcessor the post-processing callback that is triggered after the results has been finish processing, may be null
         * @return the builder for method chaining
         */
        public Builder<AuthData> setProcessing(@Nullable Consumer<String> preProcessor, @Nullable Consumer<BoundProcessorData> postProcessor) {
            mPreProcessor = preProcessor;
            mPostProcessor = postProcessor;
            return this;
        }

        /**
         * Sets the parameters to be replaced in the URL. This is always intended when the request
         * was defined using the path-attribute.
         * @param args predefined arguments of the infrastructure to be applied
         * @return the builder for method chaining
         */
        public Builder<AuthData> setUrlParameters(String... args) {
            // The array is kept as given, without copying. Each entry becomes one query item, e.g.
            // "key=value", in array order.
            mUrlParams = args;
            return this;
        }

        /**
         * Set the method for this request.
         * @param method the HTTP method
         * @return the builder for method chaining
         */
        public Builder<AuthData> setMethod(Method method) {
            mMethod = method;
            return this;
        }

        /**
         * Set the content as JSON data to be added as body to the request.
         * @param content the JSON object
         * @return the builder for method chaining
         */
        public Builder<AuthData> setContent(JSONObject content) {
            mContentType = ContentType.JSON;
            mContent = content.toString();
            return this;
        }

        /**
         * Set the file as contend to be added as body to the request.
         * @param from the file for the body
         * @param contentType the content-type of the file
         * @return the builder for method chaining
         */
        public Builder<AuthData> setContent(File from, ContentType contentType) {
            mContentType = contentType;
            // The content string holds the absolute path of the file, not its data.
            mContent = from.getAbsolutePath();
            return this;
        }

        /**
         * Set an additional header data to the request. The predefined ones are not modified,
         * if not overwritten.
         *
         * @param header the unique header identifier
         * @param value the value to set
         * @return the builder for method chaining
         */
        public Builder<AuthData> addHeader(String header, String value) {
            mHeaders.put(header, value);
            return this;
        }

        /**
         * Authentication without refresh ability, e.g. by basic authentication).
         *
         * @param checker a consistency checker to decide to use the attached authenticator
         * @param authenticator the authentication handler
         * @param payload any data that can be passed to the handler, may be null
         * @return the builder for method chaining
         */
        public Builder<AuthData> yfAuthentication(@NonNull Consumer<String> checker, @NonNull BiSupplier<AuthData, Supplier<Builder<Void>, String>, String> authenticator, AuthData payload) {
            // This overload does not clear a refresher or refresh check set by an earlier call to
            // the overload with refresh ability.
            mAuthConsistencyChecker = checker;
            mAuthenticator = authenticator;
            mAuthPayload = payload;
            return this;
        }

        /**
         * Authentication with refresh-ability (e.g. OAuth2).
         *
         * @param checker a consistency checker to decide to use the attached authenticator or refresher
         * @param authenticator the authentication handler
         * @param refresher the handler for refresh-token requests
         * @param checkRefresh callback based on expiration date to decide if the refresh should be done before the token expires
         * @param payload any data that can be passed to the handler, may be null
         * @return the builder for method chaining
         */
        public Builder<AuthData> yfAuthentication(@NonNull Consumer<String> checker, @NonNull BiSupplier<AuthData, Supplier<ApiRequest.Builder<Void>, String>, String> authenticator,
                                                  @NonNull BiSupplier<String, Supplier<Builder<Void>, String>, String> refresher, @Nullable Supplier<Long, Boolean> checkRefresh, AuthData payload) {
            mAuthConsistencyChecker = checker;
            mAuthenticator = authenticator;
            mRefresher = refresher;
            mDoRefreshNow = checkRefresh;
            mAuthPayload = payload;
            return this;
        }

        /**
         * Marks whether the request is expected to be binary (e.g. image data) are returned.
         * Be sure to consider that all data is also stored as a file in cache, then be wise
         * with desired large responses at this point.
         *
         * @param binary true the return is expected to be binary
         * @return the builder for method chaining
         */
        public Builder<AuthData> setBinary(boolean binary) {
            mDeliverBinary = binary;
            return this;
        }

        /**
         * Set the content-length of the data.
         * @param length the length of the content
         * @return the builder for method chaining
         */
        public Builder<AuthData> setContentLength(long length) {
            mContentLength = length;
            return this;
        }

        /**
         * Sets a debug delay for LIVE processing, not impacting the simple cache processing.
         *
         * @param msOnLive the desired delay in ms
         * @return the builder for method chaining
         */
        public Builder<AuthData> setDebugDelay(long msOnLive) {
            // Negative values are made positive, e.g. -500 becomes 500. Long.MIN_VALUE stays
            // negative because its absolute value overflows.
            mDebugDelayOnLive = Math.abs(msOnLive);
            return this;
        }

        /**
         * Returns the defined method of this request.
         * @return the set HTTP method
         */
        public Method getMethod() { return mMethod; }

        /**
         * Realizes the definition on the basis of the predefined parameters as request.
         * @return the created request
         * @throws Exception on preparation error
         */
        @NonNull
        public ApiRequest create() throws Exception {
            // Only a set authenticator leads to an AuthRequest. Both yfAuthentication() overloads
            // set it, so without either a plain request is created.
            if (mAuthenticator == null)
                return new ApiRequest(mInstanceID, mStatisticReporter, mUrl, mPath, mMethod, mExcludeMB, mContentType, mContent, mHeaders, mDeliverBinary,
                                      mContentLength, mHashed, mPreProcessor, mPostProcessor, mUrlParams);
            return new AuthRequest<>(  mAuthConsistencyChecker, mAuthenticator, mAuthPayload, mRefresher, mDoRefreshNow,
                                       mExcludeMB, mInstanceID, mStatisticReporter, mUrl, mPath, mMethod, mContentType, mContent, mHeaders, mDeliverBinary,
                                       mContentLength, mHashed, mPreProcessor, mPostProcessor, mUrlParams);
        }
    }

    /** Extension of the API request class, for use with authentication, only the authentication process is added to be used. */
    static class AuthRequest<AuthData> extends ApiRequest {

        private final Consumer<String> mConsistencyChecker;

        private final BiSupplier<AuthData, Supplier<Builder<Void>, String>, String> mAuthenticator;
        private final BiSupplier<String, Supplier<Builder<Void>, String>, String> mRefresher;
        private final Supplier<Long, Boolean> mDoRefreshNow;
        private final AuthData mAuthPayload;

        private AuthRequest(Consumer<String> checker, BiSupplier<AuthData, Supplier<Builder<Void>, String>, String> authenticator, AuthData payload,
                            BiSupplier<String, Supplier<Builder<Void>, String>, String> refresher, Supplier<Long, Boolean> checkRefresh,
                            boolean excludeMB, String instanceId, BiConsumer<String, Throwable> statisticEvent, String urlPrefix, String urlPath, Method method,
                            ContentType contentType, String content, Map<String, String> headers, boolean deliverBinary, long contentLength,
                            HashMethod hashed, Consumer<String> preProcessor, Consumer<BoundProcessorData> postProcessor, String... urlArgs) throws Exception {
            super(instanceId, statisticEvent, urlPrefix, urlPath, method, excludeMB, contentType, content, headers, deliverBinary, contentLength, hashed, preProcessor, postProcessor, urlArgs);

            mConsistencyChecker = checker;
            mAuthenticator = authenticator;
            mRefresher = refresher;
            mDoRefreshNow = checkRefresh;
            mAuthPayload = payload;
        }

        /**
         * Invokes the consistency checker to verify the validity of the authentication data.
         *
         * @throws Throwable If the check fails, indicating an issue with the credentials or consistency.
         */
        void callConsistencyChecker() throws Throwable {
            // The checker receives the instance ID, not the request URL.
            mConsistencyChecker.consume(mInstanceID);
        }

        /**
         * Executes the authenticator without refresh consideration.
         * This is used for initial authentication where no previous credentials exist or for non-refreshable methods.
         *
         * @param builder A supplier for the builder which builds the authentication request.
         * @return The authentication result, e.g., an authentication token.
         * @throws Throwable If the authentication fails, indicating an issue with the credentials or server.
         */
        String callAuthenticator(Supplier<Builder<Void>, String> builder) throws Throwable {
            return mAuthenticator.supply(mAuthPayload, builder);
        }

        /**
         * Determines whether a refresh handler is available to handle token refresh operations.
         *
         * @return true if a refresh handler is configured, otherwise false.
         */
        boolean hasRefresher() {
            return (mRefresher != null);
        }

        /**
         * Executes the refresh handler to obtain a new authentication token.
         * This method is invoked when a refresh is required due to token expiry. Whether it is required,
         * it decided by {@link #shouldRefreshNow(long)}.
         *
         * @param refreshToken The current refresh token used for acquiring a new authentication token.
         * @param builder A supplier for the builder which builds the refresh token request.
         * @return The new authentication token, or null if no refresh handler is configured.
         * @throws Throwable If the refresh operation fails.
         */
        String callRefresher(String refreshToken, Supplier<Builder<Void>, String> builder) throws Throwable {
            // Returns null when no refresher is configured; hasRefresher() tells this in advance.
            return (mRefresher != null) ? mRefresher.supply(refreshToken, builder) : null;
        }

        /**
         * Determines whether a refresh should be performed based on the provided expiration timestamp.
         * If {@link #mDoRefreshNow} is specified, it decides whether a refresh is required. If unspecified,
         * a token is considered to be expired when the current timestamp is greater or equal the
         * expiration timestamp.
         *
         * @param expiresAt The expiration timestamp in milliseconds since the epoch.
         * @return true if a refresh should be initiated, otherwise false.
         * @throws Throwable If an error occurs while determining the refresh requirement.
         */
        boolean shouldRefreshNow(long expiresAt) throws Throwable {
            // Without a custom check the token also counts as expired at the exact expiry instant:
            // expiresAt 1000 at time 1000 gives true. A custom check replaces this comparison
            // entirely.
            return (mDoRefreshNow == null)
                   ? expiresAt <= System.currentTimeMillis()
                   : mDoRefreshNow.supply(expiresAt);
        }
    }
}
