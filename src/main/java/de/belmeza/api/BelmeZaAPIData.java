/*
 * Describes one request to the fleet REST API: base URL, path, raw query arguments, an optional
 * hash placed in the path or as a query parameter, HTTP method, payload, extra headers,
 * authentication mode and whether the response is binary. Builder collects the settings, mostly
 * from a Command enum constant that supplies the path template, base URL and hash placement, and
 * create() passes them to the private constructor. The constructor checks portal credentials and
 * builds a URL with "0" in the hash slot. apiHash must be called before getCompletedUrl for the
 * real hash to appear in that URL.
 */
package de.belmeza.api;

import android.webkit.MimeTypeMap;

import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.core.driver.Driver;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all the information needed to communicate with the API
 * @see Command
 */
public class BelmeZaAPIData {

    /**
     * Version 1 and version 2 roots; each Command constant picks one of the two as its base URL.
     */
    private final static String BASE_URL = "https://api.fleetportal.example/api/v1";
    private final static String BASE_URL_2 = "https://api.fleetportal.example/api/v2";
    /**
     * Where the hash goes in the URL; fixed by the Command, and NOTHING unless setUrlPath was
     * used.
     */
    private final HashMethod mHashed;
    private final String mUrlPrefix;
    private final String mUrlPath;
    private final String[] mUrlArgs;
    private final Method mMethodType;
    private final ContentType mContentType;
    private final Map<String, String> mHeaders;
    private final AuthenticationType mYfAuthenticationType;
    private final JSONObject mAuthenticationUserCredential;
    private final boolean mExcludeFromStatistics;
    /**
     * Either JSON text from setContent(JSONObject) or a file's absolute path from setContent(File,
     * ContentType); null when no payload was set.
     */
    private final String mContent;
    private final URL mUrlMasked;
    private final boolean mDeliverBinary;
    /**
     * The only mutable field, set through apiHash; while null, combineUrl writes "0" in its place.
     */
    private String mApiHash = null;

    /**
     * Stores every argument as given, so mHeaders is the Builder's own map object and not a
     * separate copy.
     */
    private BelmeZaAPIData(final String pUrlBasic, final String pUrlPath, final Method pMethodType, final ContentType pContentType, final String pContent, final Map<String, String> pHeaders, final AuthenticationType pAuth, final JSONObject pYFAuthPayload, final boolean pIsBinary, final HashMethod pHashed, boolean pExcludeFromStatistics, final String... pUrlArgs) throws Exception {
        super();

        mUrlPrefix = pUrlBasic;
        mUrlPath = pUrlPath;
        mUrlArgs = pUrlArgs;
        mMethodType = pMethodType;
        mExcludeFromStatistics = pExcludeFromStatistics;
        mContentType = pContentType;
        mContent = pContent;
        mHeaders = pHeaders;
        mYfAuthenticationType = pAuth;
        mAuthenticationUserCredential = pYFAuthPayload;
        // Portal authentication needs a payload with a "credentials" object holding non-blank
        // "usertoken" and "companytoken"; a null payload throws NullPointerException and a missing
        // key throws JSONException from getJSONObject or getString.
        if (mYfAuthenticationType == AuthenticationType.USER_CREDENTIAL_PORTAL) {
            final JSONObject credential = Objects.requireNonNull(mAuthenticationUserCredential).getJSONObject("credentials");
            if (credential.getString("usertoken").isBlank() || credential.getString("companytoken").isBlank()) {
                throw new IllegalArgumentException("Portal credential missing!");
            }
        }
        mDeliverBinary = pIsBinary;
        mHashed = pHashed;
        // The masked URL never contains the real hash
        mUrlMasked = combineUrl(pHashed, pUrlBasic, pUrlPath, null, pUrlArgs);
    }

    /**
     * String.replace swaps every "/{hash}/" marker, which needs a slash on both sides; for example
     * "/timerecording/{hash}/activities" with a null hash becomes "/timerecording/0/activities".
     */
    private static String advancePath(final String path, final String hash) {
        if (!path.contains("/{hash}/")) {
            return path;
        } else {
            return path.replace("/{hash}/", '/' + (hash == null ? "0" : hash) + '/');
        }
    }

    /**
     * Arguments are appended as given, without encoding. The first gets '?', or '&' when the URL
     * already has a query, and the rest get '&'.
     * With AS_ARGUMENT the hash is always the last parameter, so with no arguments the URL ends in
     * "?hash=0" when the hash is null. A null pHashed throws in the switch.
     */
    private static URL combineUrl(final HashMethod pHashed, final String pUrlPrefix, final String pUrlPath, final String hash, final String... pUrlArgs) throws MalformedURLException {
        // A null prefix makes the StringBuilder constructor throw NullPointerException, so a
        // Builder with neither setRawUrl nor setUrlPath fails here.
        final StringBuilder url = new StringBuilder(pUrlPrefix);

        // Only IN_PATH substitutes the hash into the path; NOTHING and AS_ARGUMENT append the path
        // text unchanged.
        switch (pHashed) {
            case IN_PATH:
                if (pUrlPath != null) {
                    url.append(advancePath(pUrlPath, hash));
                }
                break;
            case NOTHING:
            case AS_ARGUMENT:
                if (pUrlPath != null) {
                    url.append(pUrlPath);
                }
                break;
        }

        // The check covers prefix and path together, so GET_DEVICE_PROPERTIES with the argument
        // "limit=5" gives ".../devices?embed=properties&limit=5".
        char initChar = url.indexOf("?") >= 0 ? '&' : '?';
        for (final String arg: pUrlArgs) {
            url.append(initChar);
            url.append(arg);
            initChar = '&';
        }
        // initChar is '&' after any argument, so the arguments "a=1" with hash "abc" end the URL
        // in "?a=1&hash=abc".
        if (pHashed == HashMethod.AS_ARGUMENT) {
            url.append(initChar).append("hash=").append(hash == null ? "0" : hash);
        }
        // The string must carry a protocol, or the URL constructor throws MalformedURLException.
        return new URL(url.toString());
    }

    /**
     * Checks this instance if it is available for sending.
     * @return Returns true if valid, else false.
     */
    public boolean isValid() {
        // POST needs a non-empty payload, while GET and DELETE accept any; whenever a payload is
        // present its type must not be UNKNOWN. A POST built with setContent(JSONObject) passes,
        // and a POST with no content returns false.
        return !mUrlPrefix.isEmpty()
                && (
                      (mMethodType == Method.POST && mContent != null && !mContent.isEmpty()) || mMethodType == Method.GET || mMethodType == Method.DELETE)
                      && (mContent == null || mContentType != ContentType.UNKNOWN);
    }

    /**
     * Returns the URL built once in the constructor; for hashed commands it shows "0" where the
     * hash belongs, whatever apiHash was given.
     */
    public URL getUrl() {
        return mUrlMasked;
    }

    /**
     * Rebuilt on each call from the current mApiHash; for HashMethod.NOTHING it equals getUrl.
     */
    URL getCompletedUrl() throws MalformedURLException {
        return combineUrl(mHashed, mUrlPrefix, mUrlPath, mApiHash, mUrlArgs);
    }

    /**
     * The used method to accessing the API endpoint. Typically is POST used when a payload is attached
     */
    public Method getMethodType() {
        return mMethodType;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * Typically is the payload a {@link JSONObject} or binary data.
     */
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * The additional headers as map.
     * @return
     *      The headers.
     */
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public boolean hasAdditionalHeaders() {
        // The Builder always supplies a map, so this is false only when addHeader was never
        // called.
        return !mHeaders.isEmpty();
    }

    /**
     * Getter if authentication of YellowFleetApp is needed. The {@link AuthenticationType} give access to all different states.
     * @see AuthenticationType
     */
    public AuthenticationType getYfAuthentication() {
        return mYfAuthenticationType;
    }

    /**
     * Throws NullPointerException unless the Builder's token overload of yfAuthentication was
     * used.
     */
    public JSONObject getUserCredential() {
        return Objects.requireNonNull(mAuthenticationUserCredential);
    }

    /**
     * Getter if the response is expected as binary data or JSON.
     * @return
     *      Returns true if bytes are delivered or else false.
     */
    public boolean isBinaryExpected() {
        return mDeliverBinary;
    }

    HashMethod isHashed() {
        return mHashed;
    }

    /**
     * Changes only what getCompletedUrl returns; it may be called again, and null returns the hash
     * slot to "0".
     */
    public void apiHash(final String hash) {
        mApiHash = hash;
    }

    public boolean excludeFromStatistics() {
        return mExcludeFromStatistics;
    }

    /**
     * yfAuthentication(boolean) chooses V_IMEI or NOTHING; only the token overload chooses
     * USER_CREDENTIAL_PORTAL.
     */
    public enum AuthenticationType {
        NOTHING,
        V_IMEI,
        USER_CREDENTIAL_PORTAL
    }

    /**
     * The used method to accessing the API endpoint. Typically is POST used when a payload is attached
     */
    public enum Method {
        POST,
        GET,
        DELETE;

        /**
         * Gives the verb text for each constant, matching the constant's name.
         */
        public String asHTTP() {
            return switch (this) {
                case POST -> "POST";
                case GET -> "GET";
                case DELETE -> "DELETE";
            };
        }
    }

    /**
     * Package-private; each Command constant fixes one of these values, and combineUrl acts on it.
     */
    enum HashMethod {
        NOTHING,
        IN_PATH,
        AS_ARGUMENT
    }

    public enum ContentType {
        UNKNOWN,
        JSON,
        IMAGE_PNG,
        IMAGE_JPEG,
        APPLICATION_PDF;

        /**
         * UNKNOWN maps to the wildcard "*" and not to a full type/subtype pair.
         */
        public String asMimeType() {
            return switch (this) {
                case UNKNOWN -> "*";
                case JSON -> "application/json";
                case IMAGE_PNG -> "image/png";
                case IMAGE_JPEG -> "image/jpeg";
                case APPLICATION_PDF -> "application/pdf";
            };
        }

        /**
         * Looks up the file extension through Android's MimeTypeMap; an unknown MIME type yields
         * null and so UNKNOWN, both "jpg" and "jpeg" give IMAGE_JPEG, and JSON is never returned
         * here.
         */
        public static ContentType fromMime(final String mime) {
            final String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null) {
                switch (ext) {
                    case "jpg":
                    case "jpeg":
                        return IMAGE_JPEG;
                    case "png":
                        return IMAGE_PNG;
                    case "pdf":
                        return APPLICATION_PDF;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Each command represents an attribute to identify the request compared to the calling source.
     */
    public enum Command {
        /**
         * Empty path; findBy returns it when no template matches.
         */
        EMPTY("", BASE_URL, HashMethod.NOTHING),
        AUTH("/auth/login",              BASE_URL, HashMethod.NOTHING),
        AUTH_USER_PORTAL("/auth/login/portaluser", BASE_URL, HashMethod.NOTHING),
        SUBCONTRACTOR_AUTH("/subcontractors/auth/login", BASE_URL, HashMethod.NOTHING),
        VIRTUAL_IMEI("/devices/virtual-imei", BASE_URL, HashMethod.NOTHING),
        VIRTUAL_IMEI_CONFIRM("/devices/virtual-imei/confirm", BASE_URL, HashMethod.NOTHING),
        SET_LICENSE_PLATE("/device-management/devices/%s/license-plate", BASE_URL, HashMethod.NOTHING),
        DEVICE_PART("/devices/%s", BASE_URL, HashMethod.NOTHING),
        PNA_OVER_API("/devices/gateway_entry", BASE_URL, HashMethod.NOTHING),
        /**
         * The first IN_PATH commands, served from the version 2 base, where "{hash}" is replaced
         * as the URL is built.
         */
        GET_ALL_PERSONAL_KEYS("/persons/%s/{hash}/keys", BASE_URL_2, HashMethod.IN_PATH),
        GET_COSTCENTERS_V2("/timerecording/persons/%s/{hash}/costcenters", BASE_URL_2, HashMethod.IN_PATH),
        GET_ACTIVITIES_V2("/timerecording/{hash}/activities", BASE_URL_2, HashMethod.IN_PATH),
        BOOKING("/timerecording/bookings",            BASE_URL, HashMethod.NOTHING),
        GET_LAST_BOOKING("/timerecording/persons/%s/bookings/last",            BASE_URL, HashMethod.NOTHING),
        DRIVERLICENSE_CHECK("/driverlicences/check",    BASE_URL, HashMethod.NOTHING),
        DRIVERLICENSE_INFO_PERSON("/persons/%s/driverlicence/check",    BASE_URL, HashMethod.NOTHING),
        DRIVERLICENSE_INFO_RID("/driverlicences/%s/check",    BASE_URL, HashMethod.NOTHING),
        CREATE_COSTCENTER("/timerecording/costcenters", BASE_URL, HashMethod.NOTHING),
        /**
         * Hashed like the ones above but served from the version 1 base.
         */
        GET_FIRM_PROPERTIES("/device-management/devices/%s/{hash}/settings", BASE_URL, HashMethod.IN_PATH),
        GET_PERSON_PROPERTIES("/device-management/devices/%s/%s/{hash}/settings", BASE_URL, HashMethod.IN_PATH),
        /**
         * This template already carries a query. Parameters from setUrlParameters are appended
         * after it with '&'.
         */
        GET_DEVICE_PROPERTIES("/device-management/devices?embed=properties", BASE_URL, HashMethod.NOTHING),
        GET_REGISTERED_DEVICES("/device-management/devices", BASE_URL, HashMethod.NOTHING),
        GET_CONNECT_CAR("/devices/%s/connections",                      BASE_URL, HashMethod.NOTHING),
        CONNECT_CAR("/devices/%s/connections",                      BASE_URL, HashMethod.NOTHING),
        DISCONNECT_CAR("/devices/%s/connections",                      BASE_URL, HashMethod.NOTHING),
        TRANSLATE_TEXT("/translations/translate", BASE_URL, HashMethod.NOTHING),
        GET_LANGUAGES("/translations/languages", BASE_URL, HashMethod.NOTHING),
        GET_DRIVER_BEH_RANKING("/persons/%s/driverbehaviour/%s/ranking",BASE_URL, HashMethod.NOTHING),
        GET_DRIVER_BEH_RANKING_DETAILS("/persons/%s/driverbehaviour/%s/ranking/details",BASE_URL, HashMethod.NOTHING),
        GET_DRIVER_BEH_DETAILS("/persons/%s/driverbehaviour/%s/details",BASE_URL, HashMethod.NOTHING),
        FETCH_ROUTES("/guidednavigation/getAssignedRoutes", BASE_URL, HashMethod.NOTHING),
        FETCH_URL_TO_BCR("/guidednavigation/getDownloadUrl", BASE_URL, HashMethod.NOTHING),
        CALCULATE_ROUTE("/routing/calcRoute", BASE_URL, HashMethod.NOTHING),
        FETCH_INVENTORIES("/vimei_inventory/inventories",  BASE_URL, HashMethod.NOTHING),
        FETCH_INV_PROFILES("/vimei_inventory/profiles",  BASE_URL, HashMethod.AS_ARGUMENT),
        FETCH_INV_LAST_POS("/vimei_inventory/position",  BASE_URL, HashMethod.NOTHING),
        /**
         * The template already carries "?with_trash=1", so any URL parameters are joined with '&'.
         */
        GET_FILE("/file-management/files/%s/download?with_trash=1",  BASE_URL, HashMethod.NOTHING),
        UPLOAD_IMAGE("/forms/file/upload/%s/%s/%s", BASE_URL, HashMethod.NOTHING),
        /**
         * Reuses DEVICE_PART's template, giving "/devices/%s/driverbehaviour/personal/%s" with two
         * placeholders.
         */
        STATE_DRB(DEVICE_PART.mCommand + "/driverbehaviour/personal/%s",  BASE_URL, HashMethod.NOTHING),
        /**
         * Served from the version 2 base but without a hash.
         */
        STEER_TIMES("/persons/%s/drivertimes",  BASE_URL_2, HashMethod.NOTHING),
        STATE_TOLL_D8(DEVICE_PART.mCommand + "/toll/personal/%s",  BASE_URL, HashMethod.NOTHING),
        STATE_TOLL(DEVICE_PART.mCommand + "/toll",  BASE_URL, HashMethod.NOTHING),
        TOMTOM_TOKEN("/devices/tomtom/jwt", BASE_URL, HashMethod.NOTHING)
        ;

        private final String mCommand;
        private final String mBaseUrl;
        private final HashMethod mHashed;

        Command(final String command, final String baseUrl, final HashMethod hashed) {
            mCommand = command;
            mBaseUrl = baseUrl;
            mHashed = hashed;
        }

        private HashMethod isHashed() {
            return mHashed;
        }

        @Override
        public String toString() {
            // Returns the raw template, placeholders included, and not a filled path.
            return mCommand;
        }

        /**
         * With no arguments, DEVICE_PART and STATE_TOLL get the device IMEI, STEER_TIMES the
         * driver key, STATE_DRB and STATE_TOLL_D8 both, and GET_DRIVER_BEH_RANKING the key plus
         * "current_week". Any other template with "%s" then throws, and a template without one is
         * returned as is with any arguments ignored. String.format fills placeholders in order, so
         * DRIVERLICENSE_INFO_RID with "42" yields "/driverlicences/42/check". Too few arguments
         * throw MissingFormatArgumentException, and extra ones are ignored.
         */
        public String asUrlPath(final String... params) throws IllegalArgumentException {
            if (params.length == 0) {
                // Some commands are filled with the device and driver defaults when no arguments are given
                switch (this) {
                    case DEVICE_PART:
                        return String.format(mCommand, DeviceIdentification.get().getImei());
                    case GET_DRIVER_BEH_RANKING:
                        return String.format(mCommand, Driver.get().getKey(), "current_week");
                    case STATE_DRB:
                    case STATE_TOLL_D8:
                        return String.format(mCommand, DeviceIdentification.get().getImei(), Driver.get().getKey());
                    case STEER_TIMES:
                        return String.format(mCommand, Driver.get().getKey());
                    case STATE_TOLL:
                        return String.format(mCommand, DeviceIdentification.get().getImei());
                }
            }

            if (mCommand.contains("%s")) {
                if (params.length == 0) {
                    throw new IllegalArgumentException("The argument is missing.");
                } else {
                    return String.format(mCommand, (Object[]) params);
                }
            }

            return mCommand;
        }

        /**
         * Base and path joined directly, with no query arguments or hash handling, so an IN_PATH
         * template keeps its literal "{hash}" marker.
         */
        public String asDefaultUrl(final String... params) throws IllegalArgumentException {
            return mBaseUrl + asUrlPath(params);
        }

        /**
         * Compares against the unfilled template, so a filled path like "/devices/123" gives
         * EMPTY; GET_CONNECT_CAR, CONNECT_CAR and DISCONNECT_CAR share a template, and the first
         * declared, GET_CONNECT_CAR, is returned.
         */
        public static Command findBy(final String url) {
            for (final Command command: values()) {
                if (command.mCommand.equals(url)) {
                    return command;
                }
            }

            return EMPTY;
        }
    }

    /**
     * A builder to create a {@link BelmeZaAPIData} instance easily.
     */
    public static class Builder {

        /**
         * Stays null until setRawUrl or setUrlPath is called, and create fails while it is null.
         */
        private String mUrl;
        private String mPath = null;
        private String[] mUrlParams = new String[0];
        private Method mMethod = Method.GET;
        private ContentType mContentType = ContentType.UNKNOWN;
        private String mContent = null;
        private final Map<String, String> mHeaders = new HashMap<>();
        private AuthenticationType mYfAuthenticationType = AuthenticationType.NOTHING;
        private JSONObject mUserCredentialPayload = null;
        private boolean mDeliverBinary = false;
        private HashMethod mHashed = HashMethod.NOTHING;
        private boolean mExcludeFromStatistics = false;

        /**
         * Replaces only the base; a path and hash placement from an earlier setUrlPath are kept.
         */
        public Builder setRawUrl(final String url) {
            mUrl = url;
            return this;
        }

        /**
         * Resolves the path at once, so the IMEI and driver key defaults are read now and not at
         * create time.
         */
        public Builder setUrlPath(final Command command) {
            mPath = command.asUrlPath();
            mUrl = command.mBaseUrl;
            mHashed = command.isHashed();

            // The statistics flag is only ever set to true, so a later setUrlPath with another
            // command does not clear it.
            if (command == Command.VIRTUAL_IMEI || command == Command.VIRTUAL_IMEI_CONFIRM) {
                mExcludeFromStatistics = true;
            }

            return this;
        }

        public Builder setUrlPath(final Command command, final String... args) {
            mPath = command.asUrlPath(args);
            mUrl = command.mBaseUrl;
            mHashed = command.isHashed();

            if (command == Command.VIRTUAL_IMEI || command == Command.VIRTUAL_IMEI_CONFIRM) {
                mExcludeFromStatistics = true;
            }

            return this;
        }

        public Builder excludeFromStatistics() {
            mExcludeFromStatistics = true;
            return this;
        }

        /**
         * Replaces any earlier parameters; each string is appended raw, for example "limit=5",
         * with no encoding.
         */
        public Builder setUrlParameters(final String... params) {
            mUrlParams = params;
            return this;
        }

        public Builder setMethod(final Method method) {
            mMethod = method;
            return this;
        }

        /**
         * Serializes at once, so later changes to the JSONObject do not reach the request.
         */
        public Builder setContent(final JSONObject content) {
            mContentType = ContentType.JSON;
            mContent = content.toString();
            return this;
        }

        /**
         * Stores only the path; the file is neither read nor checked here.
         */
        public Builder setContent(final File file, final ContentType type) {
            mContentType = type;
            mContent = file.getAbsolutePath();
            return this;
        }

        /**
         * Backed by a HashMap, so a repeated name replaces the earlier value.
         */
        public Builder addHeader(final String name, final String value) {
            mHeaders.put(name, value);
            return this;
        }

        /**
         * Passing false resets the type to NOTHING but leaves any portal payload set before in
         * place.
         */
        public Builder yfAuthentication(final boolean required) {
            mYfAuthenticationType = required ? AuthenticationType.V_IMEI : AuthenticationType.NOTHING;
            return this;
        }

        /**
         * Builds the exact "credentials" shape the constructor checks; blank tokens are only
         * rejected later, in create.
         */
        public Builder yfAuthentication(final String usertoken, final String companytoken) throws JSONException {
            mYfAuthenticationType = AuthenticationType.USER_CREDENTIAL_PORTAL;
            mUserCredentialPayload = new JSONObject().put("credentials", new JSONObject()
                    .put("usertoken", usertoken)
                    .put("companytoken", companytoken)
            );

            return this;
        }

        public Builder setBinary(final boolean isBinary) {
            mDeliverBinary = isBinary;
            return this;
        }

        /**
         * May throw IllegalArgumentException for blank portal tokens, NullPointerException when no
         * URL was set, or MalformedURLException for a URL without a protocol.
         */
        public BelmeZaAPIData create() throws Exception {
            return new BelmeZaAPIData(mUrl, mPath, mMethod, mContentType, mContent, mHeaders, mYfAuthenticationType, mUserCredentialPayload, mDeliverBinary, mHashed, mExcludeFromStatistics, mUrlParams);
        }

    }
}
