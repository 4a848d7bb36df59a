/*
 * Runs the HTTP side of API requests and ties it to the response cache. A RequestConfiguration is
 * made per request, and its dispatch must run first. dispatch reads the cache slot and decides
 * whether the cache alone can answer. For GET requests that are not excluded, it either registers
 * the request as master in a shared map keyed by URL or attaches it as buddy to an identical
 * request already in flight. coreRequest then calls performRequest, retrying once after a 401 has
 * deleted the stored token, and cacheCompletion saves or resets the cache entry from the outcome.
 * A master hands its result or error to waiting buddies through propagateMasterResult.
 */
package de.belmeza.lib.apicache;

import android.content.Context;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.Pair;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiNetwork {

  /**
   * The tag used for logging in this class.
   */
  static final String TAG = "LibYfApi-Network";

  /** maintain requests in flight */
  private static final Map<String, ChainableFuture<JSONObject>> gRunningRequests = new HashMap<>();

  /**
   * Applies the outcome of a request to the cache: a received object is saved, a failure
   * resets the cache entry where needed.
   *
   * @param params The received object or null.
   * @param error The failure or null.
   * @param configuration The request configuration.
   * @return The cached response or null.
   */
  static JSONObject cacheCompletion(JSONObject params, Throwable error, RequestConfiguration configuration) {
    if (params != null) {
      try {
        // On success the value returned by Cache.save is handed back; if saving throws, the slot's
        // previous response is returned, so the caller still gets the earlier cached data.
        return Cache.instance(configuration.mContext).save(configuration.mRequest, configuration.mRequest.instanceId(), params, configuration.mSlot);
      } catch (Throwable t) {
        ApiCore.instance().logOut("LibYfApi-Cache", IExLogger.LogLevel.ERROR, "cacheCompletion(" + configuration + ") failed on save", t);
        return configuration.mSlot.response();
      }
    } else if (error != null) {
      // Unwraps wrapper exceptions so the YfApiException check sees the real failure and its HTTP
      // status.
      error = ChainableFuture.extractOriginException(error);
      if (error instanceof YfApiException) {
        final int response = ((YfApiException) error).httpResponse();

        // A 404 or 403 removes the entry and returns null, whatever the slot's action, so no stale
        // data survives a denied or missing resource.
        if (response == HttpURLConnection.HTTP_NOT_FOUND || response == HttpURLConnection.HTTP_FORBIDDEN) {
          ApiCore.instance().logOut("LibYfApi-Cache", IExLogger.LogLevel.INFO, "cacheCompletion(" + configuration + ") reset on failure: " + error, null);

          try {
            Cache.instance(configuration.mContext).reset(configuration.mRequest, configuration.mRequest.instanceId());
          } catch (Throwable ignored) {
          }

          return null;
        }

        ApiCore.instance().logOut("LibYfApi-Cache", IExLogger.LogLevel.ERROR, "cacheCompletion(" + configuration + ") failed with " + error, null);
      } else {
        ApiCore.instance().logOut("LibYfApi-Cache", IExLogger.LogLevel.ERROR, "cacheCompletion(" + configuration + ") failed", error);
      }

      // For other failures only FETCH or UNKNOWN slots are reset; slots with other actions, such
      // as UPDATE, keep their cached entry.
      if (configuration.mSlot.action() == Cache.Action.FETCH || configuration.mSlot.action() == Cache.Action.UNKNOWN) {
        try {
          Cache.instance(configuration.mContext).reset(configuration.mRequest, configuration.mRequest.instanceId());
        } catch (Throwable ignored) {
        }
      }
    }

    return null;
  }

  /**
   * This method performs the network request described by the configuration.
   *
   * @param configuration The request configuration.
   * @return The result as JSON object.
   * @throws Throwable on any failure
   */
  static JSONObject coreRequest(@NonNull RequestConfiguration configuration) throws Throwable {
    JSONObject ret = null;

    try {
      // Log that a cached request goes online when a soft TTL is configured
      if (configuration.mSlot != null && configuration.mCacheUsage != null &&
        configuration.mCacheUsage.softTtl().timeStamp() > 0) {
        ApiCore.instance().logOut(TAG, IExLogger.LogLevel.INFO, "coreRequest(" + configuration + ") goes online", null);
      }

      // Execute the request, re-try once on access token failures
      for (int iRetry = 0; iRetry < 2; iRetry++) {
        // The loop runs at most twice. performRequest returns null only after a 401 with a token
        // on the first pass, and by then it has deleted the stored token. The second pass fetches
        // a fresh token and passes doOnce=true, so a further 401 is thrown.
        if (iRetry > 0) {
          ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "coreRequest(" + configuration + ") corrupt token found -> re-try request", null);
        }

        // Only AuthRequest instances get a bearer token, fetched anew on each attempt; other
        // requests go out without Authorization.
        ret = performRequest(configuration.mContext,
          configuration.mRequest,
          (configuration.mRequest instanceof ApiRequest.AuthRequest) ? TokenManager.fetchAccessToken(configuration.mContext, (ApiRequest.AuthRequest) configuration.mRequest) : null,
          configuration.mConnection,
          configuration.mPathUrl,
          configuration.mReadTimeout,
          configuration.mConnectTimeout,
          iRetry > 0,
          configuration.mRequest.instanceId());

        if (ret != null) {
          break;
        }

        // The rejected connection is released before the retry, because performRequest stores its
        // new connection in the same reference.
        final HttpURLConnection connection = configuration.mConnection.getAndSet(null);
        if (connection != null)
          connection.disconnect();
      }

      // Statistics use the URL from request.getUrl() and get null on success or the unwrapped
      // error on failure.
      configuration.mRequest.callStatistics(configuration.mDeHashedUrl, null);
    } catch (Throwable t) {
      t = ChainableFuture.extractOriginException(t);
      configuration.mRequest.callStatistics(configuration.mDeHashedUrl, t);
      ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "coreRequest(" + configuration + ") failed", t);
      throw t;
    } finally {
      // Runs on success and on failure, so a connection left by the last attempt or by an
      // exception is always disconnected and the reference cleared.
      final HttpURLConnection connection = configuration.mConnection.getAndSet(null);
      if (connection != null)
        connection.disconnect();
    }

    return ret;
  }

  /**
   * This method performs the request for the given ApiRequest.
   *
   * @param request The request to perform.
   * @param authToken If needed, the used AuthToken or null if unsecure request.
   * @param connectionRef The current http connection wrapped for async execution.
   * @param completeUrl The entire URL used for the request.
   * @param readTimeout The read timeout to set.
   * @param connectTimeout The connect timeout to set.
   * @return The result as JSON object, or null if the token was rejected and should be re-fetched.
   * @throws Throwable on any failure
   */
  static JSONObject performRequest(Context context,
                                   final @NonNull ApiRequest request,
                                   final @Nullable String authToken,
                                   final @NonNull AtomicReference<HttpURLConnection> connectionRef,
                                   final @NonNull AtomicReference<String> completeUrl,
                                   long readTimeout,
                                   long connectTimeout,
                                   boolean doOnce,
                                   String instanceId) throws Throwable {
    InputStream inputStream;
    JSONObject returnObj;
    int responseCode;
    long xferLen;

    final URL completedUrl = request.getCompletedUrl();
    // The URL is published before validation, so mPathUrl names it even when the request is
    // rejected as invalid.
    completeUrl.set(completedUrl.toExternalForm());

    if (!request.isValid()) {
      throw new IllegalArgumentException();
    }

    // The connection goes into connectionRef at once, so coreRequest's cleanup can disconnect it
    // whatever fails afterwards.
    connectionRef.set((HttpURLConnection) completedUrl.openConnection());
    connectionRef.get().setRequestMethod(request.getMethodType().asHTTP());
    connectionRef.get().setUseCaches(false);

    // Built before the body is written; it only digests when the request carries an X-CHECKSUM
    // header, and only file uploads feed it bytes.
    final DblCheckSum checker = new DblCheckSum(request, completeUrl.get());

    if (request.hasAdditionalHeaders()) {
      final Map<String, String> headers = request.getHeaders();

      for (final Map.Entry<String, String> item : headers.entrySet()) {
        connectionRef.get().setRequestProperty(item.getKey(), item.getValue());
      }
    }

    if (authToken != null) {
      connectionRef.get().setRequestProperty("Authorization", "Bearer " + authToken);
    }

    ApiRequest.ContentType contentType = request.getContentType();
    // Content-Type is always set from the request, including for GET, where no body is sent.
    connectionRef.get().setRequestProperty("Content-Type", contentType.asMimeType());

    if (request.getMethodType() == ApiRequest.Method.GET) {
      // Only GET asks for gzip; the response's Content-Encoding later decides whether the body is
      // unpacked.
      connectionRef.get().addRequestProperty("Accept-Encoding", "gzip");
    }

    // Timeouts of zero or less keep the connection defaults; positive values are passed as
    // milliseconds.
    if(readTimeout > 0) {
      connectionRef.get().setReadTimeout((int) readTimeout);
    }

    if(connectTimeout > 0) {
      connectionRef.get().setConnectTimeout((int) connectTimeout);
    }

    if ((request.getMethodType() == ApiRequest.Method.POST) || (request.getMethodType() == ApiRequest.Method.PUT)) {
      connectionRef.get().setDoOutput(true);
      // Expected length for DblCheckSum; the -1 set for other methods turns that length check off,
      // because testSum compares only positive values.
      xferLen = request.getContentLength();

      try (DataOutputStream writer = new DataOutputStream(connectionRef.get().getOutputStream())) {
        final String content = request.getContent();

        // JSON and UNKNOWN bodies are the content string itself in UTF-8. For PNG, JPEG and PDF,
        // the content is a file path whose bytes are streamed. Other content types send an empty
        // body.
        if (contentType == ApiRequest.ContentType.JSON || contentType == ApiRequest.ContentType.UNKNOWN) {
          writer.write(content.getBytes(StandardCharsets.UTF_8));
        } else if (contentType == ApiRequest.ContentType.IMAGE_PNG || contentType == ApiRequest.ContentType.IMAGE_JPEG ||
            contentType == ApiRequest.ContentType.APPLICATION_PDF) {
          uploadFileContent(content, writer, checker);
        }

        writer.flush();
      }
    } else {
      xferLen = -1;
    }

    responseCode = connectionRef.get().getResponseCode();
    // 204 is the only status treated as bodiless; every other 2xx is folded into 200 below, so for
    // example 201 counts as success.
    final boolean hasBody = responseCode != HttpURLConnection.HTTP_NO_CONTENT;

    if (responseCode >= 200 && responseCode < 300) {
      responseCode = HttpURLConnection.HTTP_OK;
    }

    if (hasBody) {
      try {
        // For error statuses getInputStream throws, so the error stream is tried next. A 2xx whose
        // input stream fails ends with no stream and yields an empty object.
        inputStream = connectionRef.get().getInputStream();
      } catch (Throwable t) {
        inputStream = null;
      }

      if ((inputStream == null) && (responseCode != HttpURLConnection.HTTP_OK)) {
        try {
          inputStream = connectionRef.get().getErrorStream();
        } catch (Throwable t) {
          inputStream = null;
        }
      }
    } else {
      inputStream = null;
    }

    // Reached for every received response, whatever its status.
    request.setLiveExecution();

    if (inputStream != null) {
      final String encoding = connectionRef.get().getContentEncoding();
      PackedJson.Type type = PackedJson.Type.PLAIN_TEXT;

      if (encoding != null && encoding.equals("gzip")) {
        type = PackedJson.Type.GZIP;
      }

      // These are cases, we need to differentiate
      //    1. the result is json -> jsonObj is built utf8 stream
      //    2. the result is text/html -> try to build utf8 stream
      //    3. the expected result is any binary content with a response code 200
      //    4. other content -> ignore any outcome

      final Pair<String, Boolean> mime = extractMimeType(connectionRef.get().getContentType());

      // Binary handling needs both a request that expects binary and a success status; an error
      // reply to such a request falls through to the MIME checks.
      if (request.isBinaryExpected() && responseCode == HttpURLConnection.HTTP_OK) {
        returnObj = binaryContent(inputStream, connectionRef.get().getHeaderFields(), encoding, mime);
      } else if (mime.first.equals("application/json")) {
        returnObj = PackedJson.createFrom(inputStream, type);
      }
      else if (mime.first.equals("text/html")) {
        // text/html bodies are decoded as text and parsed. An object is used as is, '[1,2]'
        // becomes {"entries":[1,2]}, and anything else is kept as {"raw": text}.
        final String content = Base64Utils.decodeStreamAsText(inputStream,
            (type == PackedJson.Type.GZIP) ? Base64Utils.Method.GZIP : Base64Utils.Method.PLAIN_TEXT, true);

        // The content is either a JSON or a JSON array, so build a JSON object containing the entire result, or
        // a JARRAY as their entries or drop them into a property 'raw'

        try {
          returnObj = new JSONObject(content);
        } catch (Throwable ignored) {
          try {
            returnObj = new JSONObject().put("entries", new JSONArray(content));
          } catch (Throwable t) {
            returnObj = new JSONObject().put("raw", content);
          }
        }
      }
      else {
        // Other MIME types, including a missing Content-Type mapped to text/plain, give an empty
        // object, and the body is not read.
        returnObj = new JSONObject();
      }
    } else {
      if (!hasBody) {
        // A 204 reply to a request with a hash method yields the marker {"yf_api2_hash": true};
        // without a hash method it yields an empty object.
        if (request.isHashed() != ApiRequest.HashMethod.NOTHING) {
          returnObj = new JSONObject().put("yf_api2_hash", true);
        }
        else
          returnObj = new JSONObject();
      } else {
        returnObj = new JSONObject();
      }
    }

    // The checksum and length are verified only on success, and a mismatch is only logged, never
    // thrown.
    if (responseCode == HttpURLConnection.HTTP_OK) {
      checker.testSum(xferLen);
      return returnObj;
    }

    // On the first 401 with a token, the stored token for the instance is deleted and null tells
    // coreRequest to retry. With doOnce set, or with no token, the 401 is thrown like any other
    // status.
    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && authToken != null && !doOnce) {
      TokenManager.deleteToken(context, ApiCore.instanceToName(instanceId));
      return null;
    }

    // The parsed error body travels inside the exception; for example, a 500 with a JSON body
    // carries that object.
    throw new YfApiException(responseCode, returnObj);
  }

  /**
   * Streams the file named by fileName into the request body in 4096-byte chunks. Each chunk also
   * goes to the checksum, so the digest covers exactly the bytes sent.
   */
  static void uploadFileContent(final String fileName,
                                final DataOutputStream writer,
                                final DblCheckSum checker) throws Exception {
    try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
      byte[] buffer = new byte[4096];
      int bytesRead;

      while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
        writer.write(buffer, 0, bytesRead);
        checker.check(buffer, bytesRead);
      }
    }
  }

  /**
   * Writes the response body to a temp file and describes it in the JSON that BinaryBlob reads
   * back: the origin name from Content-Disposition, the length, the MIME type and the absolute
   * path.
   */
  static JSONObject binaryContent(final InputStream content,
                                  final Map<String, List<String>> headers,
                                  final String encoding,
                                  Pair<String, Boolean> mime) throws Exception {
    final boolean compress = encoding != null && encoding.equals("gzip");
    String origin = null;

    if (headers != null) {
      for (final Map.Entry<String, List<String>> item : headers.entrySet()) {
        // Header names differ in case, and the status line appears under a null key, hence the
        // null check and equalsIgnoreCase.
        if ((item.getKey() == null) || !item.getKey().equalsIgnoreCase("content-disposition")) {
          continue;
        }

        for (final String value : item.getValue()) {
          for (final String disposition : value.split(";")) {
            if (!disposition.contains("=")) {
              continue;
            }

            // ' filename="report.pdf"' splits into key 'filename' and value '"report.pdf"', which
            // trimming and quote stripping turn into report.pdf. Only the text up to a second '='
            // is kept.
            final String[] kv = disposition.split("=");

            if (kv.length > 1 && kv[0].trim().equalsIgnoreCase("filename")) {
              origin = kv[1].trim().replaceAll("^\"|\"$", "");
              break;
            }
          }

          // The first filename found wins, and these breaks leave every enclosing loop.
          if (origin != null) {
            break;
          }
        }

        if (origin != null) {
          break;
        }
      }
    }

    final File tmpFile = File.createTempFile("download_yf_api", null);
    ApiCore.writeFile(tmpFile, content, compress);

    // mime.second is false when the server sent no Content-Type. The origin's extension is then
    // looked up in Android's MimeTypeMap, so 'scan.pdf' gives application/pdf. Names like '.rc' or
    // 'file.', or an unknown extension, keep text/plain.
    if (!(mime.second) && origin != null) {
      final int dot = origin.lastIndexOf('.');
      String useMime = mime.first;

      if ((dot > 0) && (dot < (origin.length() - 1))) {
        final String ext = origin.substring(dot + 1);
        final MimeTypeMap map = MimeTypeMap.getSingleton();
        String alter = map.getMimeTypeFromExtension(ext);

        if (alter != null) {
          useMime = alter;
        }
      }

      ApiCore.instance().logOut(TAG, IExLogger.LogLevel.INFO, "Missing MIME, determine '" + useMime + "', fallback '" + mime.first + "'.", null);
      mime = Pair.create(useMime, true);
    }

    // When no filename was found, put with a null value leaves 'origin' out, and BinaryBlob's
    // isNull check then reads it as null.
    return new JSONObject()
      .put("origin", origin)
      .put("length", tmpFile.length())
      .put("mime", mime.first)
      .put("file", tmpFile.getAbsolutePath());
  }

  /**
   * Helper method to get from a Content-Type the mime only without additional charset information etc.
   *
   * @param contentType The content type.
   * @return The extracted mime type.
   */
  static Pair<String, Boolean> extractMimeType(final String contentType) {
    // The Boolean tells whether the server supplied a type. 'Application/JSON; charset=UTF-8'
    // gives ('application/json', true); null or empty gives ('text/plain', false).
    if (contentType == null || contentType.isEmpty()) {
      return Pair.create("text/plain", false);
    } else {
      return Pair.create(contentType.split(";")[0].trim().toLowerCase(), true);
    }
  }

  /**
   * Checks an upload against the SHA-256 given in the request's X-CHECKSUM header, and optionally
   * against the expected length. The results are logged only.
   */
  static class DblCheckSum {
    private final String mUrl;
    private final MessageDigest mDig;
    private final String mCheckSum;
    private long mContentLength = 0;

    private DblCheckSum(final ApiRequest request, final @NonNull String url) {
      mUrl = url;

      MessageDigest dig = null;
      String checkSum = null;

      try {
        if (request.hasAdditionalHeaders() && request.getHeaders().containsKey("X-CHECKSUM")) {
          dig = MessageDigest.getInstance("SHA-256");
          checkSum = request.getHeaders().get("X-CHECKSUM");
        }
      } catch (Throwable ignored) {
      }

      // Both fields are set or neither: if the digest cannot be created or the header value is
      // null, checking is off entirely.
      if (dig == null || checkSum == null) {
        dig = null;
        checkSum = null;
      }

      mDig = dig;
      mCheckSum = checkSum;
    }

    private void check(final byte[] buffer, final int length) {
      if (mDig != null) {
        mDig.update(buffer, 0, length);
        mContentLength += length;
      }
    }

    private void testSum(long xmitContentLength) {
      if (mDig == null || mCheckSum == null) {
        return;
      }

      // digest() resets the MessageDigest, so only the first testSum call per instance compares
      // the bytes that were sent.
      final byte[] calculated = mDig.digest();
      final StringBuilder sb = new StringBuilder();

      for (final byte b : calculated) {
        // Each byte becomes two uppercase hex digits, so the header must hold exactly 64 uppercase
        // hex characters to match, because equals is case-sensitive.
        sb.append(String.format(Locale.ENGLISH, "%02X", b & 0xff).toUpperCase(Locale.ENGLISH));
      }

      if (!sb.toString().equals(mCheckSum)) {
        ApiCore.instance().logOut(ApiNetwork.TAG, IExLogger.LogLevel.ERROR, "DblCheckSum::test failed on " + mUrl, null);
      } else {
        ApiCore.instance().logOut(ApiNetwork.TAG, IExLogger.LogLevel.INFO, "DblCheckSum::test success on " + mUrl, null);
      }

      // The length comparison runs only when a positive expected length was passed.
      if (xmitContentLength > 0 && xmitContentLength != mContentLength) {
        ApiCore.instance().logOut(ApiNetwork.TAG, IExLogger.LogLevel.ERROR, "DblCheckSum::test wrong content-length, expected: " + xmitContentLength + ", calculated: " + mContentLength + ", on " + mUrl, null);
      }
    }
  }

  /**
   * Per-request state shared by dispatch, coreRequest, cacheCompletion and the master/buddy calls.
   * dispatch must run first, since it sets mRequest, mSlot and mDeHashedUrl.
   */
  static class RequestConfiguration {
    private final @NonNull Context mContext;
    private final CacheTTL.CacheUsage mCacheUsage;
    private ApiRequest mRequest = null;
    private Cache.Slot mSlot = null;
    private final ApiProcessor.YfRequest.CacheBypass mCacheBypass;
    /**
     * Holds the live connection so coreRequest can disconnect it; mPathUrl holds the URL actually
     * used and reads '<unknown>' until performRequest sets it.
     */
    private final AtomicReference<HttpURLConnection> mConnection = new AtomicReference<>(null);
    private final AtomicReference<String> mPathUrl = new AtomicReference<>("<unknown>");
    /**
     * Taken from request.getUrl() instead of the completed URL, and used as the master/buddy key
     * and for statistics.
     */
    private String mDeHashedUrl = null;
    /**
     * true means master and false means buddy; the flag counts only while mPendingBuddy is set.
     */
    private boolean mMasterOrBuddy = false;
    private ChainableFuture<JSONObject> mPendingBuddy = null;
    private final long mReadTimeout;
    private final long mConnectTimeout;

    RequestConfiguration(@NonNull final Context context, final CacheTTL.CacheUsage cacheUsage, final ApiProcessor.YfRequest.CacheBypass cacheBypass, final long readTimeout, final long timeout) {
      // Keeps the application context, so the configuration does not hold on to an Activity.
      mContext = context.getApplicationContext();
      mCacheUsage = cacheUsage;
      mCacheBypass = cacheBypass;
      mReadTimeout = readTimeout;
      mConnectTimeout = timeout;
    }

    ApiRequest request() {
      return mRequest;
    }

    Cache.Slot slot() {
      return mSlot;
    }

    /**
     * Both roles need a pending future, so requests that skip deduplication are neither master nor
     * buddy.
     */
    boolean isMaster() {
      return mPendingBuddy != null && mMasterOrBuddy;
    }

    boolean isBuddy() {
      return mPendingBuddy != null && !mMasterOrBuddy;
    }

    FollowStepResult dispatch(final boolean deliverForMaster, final ApiRequest request) {
      initAndPrepareCache(request);

      // A FORWARD slot answers from cache, with no network call and no master/buddy registration.
      if (mSlot != null && mSlot.action() == Cache.Action.FORWARD) {
        // Follow step: deliver result from cache
        return new FollowStepResult(null, FollowStep.DELIVER);
      }

      // Determine a master/buddy run for identical GET requests in flight

      if (request.getMethodType() == ApiRequest.Method.GET && !request.excludeMasterBuddy()) {
         // Lookup and insert happen under one lock, so of two identical GETs only one becomes
         // master.
         synchronized (gRunningRequests) {
         ChainableFuture<JSONObject> check = gRunningRequests.get(mDeHashedUrl);
         mMasterOrBuddy = check == null;

         if (mMasterOrBuddy) {
           // This is a master
           gRunningRequests.put(mDeHashedUrl, mPendingBuddy = ChainableFuture.incompleteFuture());
         } else {
           // This is a buddy
           mPendingBuddy = check;
         }
         }
       }

      // Perform pre-follow steps

      if (mSlot != null && mSlot.action() == Cache.Action.UPDATE && mCacheBypass == ApiProcessor.YfRequest.CacheBypass.IMMEDIATELY_RETURN) {
        // The cache only needs an update and the request wants an immediate return. A buddy just
        // delivers the cached result, otherwise the result is delivered and the execution follows

        if (isBuddy()) {
          // This is a buddy, so just get out now and deliver this result
          ApiCore.instance().logOut(ApiNetwork.TAG, IExLogger.LogLevel.INFO, "dispatch(" + this + ") delivers result from cache", null);
          // Clearing the future drops the buddy role, so a later waitOnBuddyMaster returns null
          // for it.
          mPendingBuddy = null;

          return new FollowStepResult(null, FollowStep.DELIVER);
        } else if (isMaster()) {
          // This is a master, enforce an update
          ApiCore.instance().logOut(ApiNetwork.TAG, IExLogger.LogLevel.INFO, "dispatch(" + this + ") delivers result and triggers update", null);
        }

        // Continue to follow step: deliver and execute

        return new FollowStepResult(ApiProcessor.YfRequest.RequestExecution.event(false), FollowStep.DELIVER, FollowStep.EXECUTE);
      }

      // Default path. The event is built with true only when deliverForMaster is set and this
      // request is not a buddy; a buddy always passes false.
      return new FollowStepResult(ApiProcessor.YfRequest.RequestExecution.event(deliverForMaster && !isBuddy()), FollowStep.PROPAGATE);
    }

    private void initAndPrepareCache(ApiRequest request) {
      mRequest = request;
      // Set before the cache is read, so the master/buddy key is ready when dispatch needs it.
      mDeHashedUrl = request.getUrl().toExternalForm();

      if (mCacheUsage != null) {
        final CacheTTL.TimeEntity ttlSoft = mCacheUsage.softTtl();
        final CacheTTL.TimeEntity ttl = mCacheUsage.ttl();

        try {
          // The soft and hard TTLs of the usage adjust the fetched slot. Any failure leaves mSlot
          // null, and dispatch then treats the request as uncached.
          mSlot = Cache.instance(mContext).fetch(mRequest, mRequest.instanceId()).adjust(ttlSoft.timeStamp(), ttl.timeStamp(), ttlSoft.timeUnit(), ttl.timeUnit());

          // Unless the slot forwards from cache, a hashed request sends the slot's hash, and a 204
          // reply later becomes the yf_api2_hash marker.
          if (mSlot.action() != Cache.Action.FORWARD && mRequest.isHashed() != ApiRequest.HashMethod.NOTHING) {
            request.apiHash(mSlot.hash());
          }
        } catch (Throwable t) {
          mSlot = null;
        }
      }
    }

    Pair<JSONObject, Throwable> waitOnBuddyMaster() {
      // Blocks until the master completes, with the error unwrapped as in coreRequest. Masters and
      // unregistered requests get null and must run the request themselves.
      if (isBuddy()) {
        try {
          return Pair.create(mPendingBuddy.get(), null);
        } catch (Throwable t) {
          return Pair.create(null, ChainableFuture.extractOriginException(t));
        }
      }
      return null;
    }

    void propagateMasterResult(final JSONObject result, final Throwable err) {
      if (isMaster()) {
        // The entry is removed before the future completes, so an identical GET that arrives now
        // starts a fresh master run instead of attaching to this finished one.
        synchronized (gRunningRequests) { gRunningRequests.remove(mDeHashedUrl); }

        if (result != null) {
          // A null result counts as failure, so buddies then see err.
          mPendingBuddy.complete(result);
        } else {
          mPendingBuddy.completeExceptionally(err);
        }
      }
    }

    @Override
    public String toString() {
      return "CONF [" + (mPendingBuddy == null ? "" : (mMasterOrBuddy ? "master, " : "buddy, ")) + (mSlot == null ? "<NoSlot>" : mSlot) + ", " + (mCacheBypass == null ? "<CBypass>" : mCacheBypass) + ", " + (mDeHashedUrl == null ? "<URL>" : mDeHashedUrl) + ']';
    }

    /**
     * Carries the event string for the processor, or null when there is none, plus the steps that
     * follow.
     */
    record FollowStepResult(String event, FollowStep... next) {
      @Override
      public String toString() {
        return "STEP[" + (event == null ? "N/A" : event) + ", " + "next: " + Arrays.toString(next) + ']';
      }
    }

    enum FollowStep {
      PROPAGATE,
      EXECUTE,
      DELIVER
    }
  }

  /**
   * Reads back the JSON written by binaryContent. The origin is null when absent or JSON null,
   * while a missing length, mime or file throws JSONException.
   */
  public static class BinaryBlob {
    private final String mOriginName;
    private final long mSize;
    private final String mMime;
    private final File mTempFile;

    public BinaryBlob(JSONObject params) throws JSONException {
      if (!params.isNull("origin")) {
        mOriginName = params.getString("origin");
      } else {
        mOriginName = null;
      }

      mSize = params.getLong("length");
      mMime = params.getString("mime");
      mTempFile = new File(params.getString("file"));
    }

    public String origin() {
      return mOriginName;
    }

    public long size() {
      return mSize;
    }

    public String mime() {
      return mMime;
    }

    public File tempFile() {
      return mTempFile;
    }
  }
}
