/*
 * An exception that carries an integer error code and a JSON description. Each constructor maps
 * its input to a code and a string resource. getErrorResultIntern then assembles the JSON object
 * from the code, the German text of that resource, the resource id and an optional content object.
 * getErrorResult fills that content from a Throwable and its direct cause. The negative constants
 * are local error codes, while the public int constructor also maps the values 400, 401 and 404 to
 * their own messages.
 */
package de.belmeza.api;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedResult extends Exception {

    public static final int ERROR_DATA_JSON = -6;
    public static final int ERROR_IMEI_CHANGED = -11;
    public static final int ERROR_INTERNAL = -1;
    public static final int ERROR_NO_NETWORK = -3;
    public static final int ERROR_PIN_INVALID = -12;
    public static final int ERROR_REQUEST_INVALID = -7;
    public static final int ERROR_RESULT_IO = -9;
    public static final int ERROR_RESULT_JSON = -8;
    public static final int ERROR_RESULT_PARSE = -10;
    public static final int ERROR_UNKNOWN = -2;
    public static final int ERROR_URL = -5;

    public static final int RESULT_OK = 0;

    public static final String TAG_ERROR = "error";
    public static final String TAG_MESSAGE = "message";
    public static final String TAG_MESSAGE_ID = "message_id";
    public static final String TAG_CONTENT = "content";

    private static final String TAG = "BelmeZaAPI-Exception";


    private final int mError;

    private final JSONObject mDescription;

    public int error() {
        return mError;
    }

    public JSONObject description() {
        return mDescription;
    }

    /**
     * Records the simple class name and message of e, and also of its cause when getCause() is
     * non-null and differs from e. Messages are added only when non-null, and a null e attaches no
     * content at all.
     */
    public static JSONObject getErrorResult(int error, int id, Throwable e) {
        JSONObject content = null;

        if (e != null) {
            try {
                Throwable main = e;
                Throwable cause = main.getCause() == null ? main : main.getCause();

                content = new JSONObject();

                content.put("main.class", main.getClass().getSimpleName());
                if (main.getMessage() != null) {
                    content.put("main", main.getMessage());
                }

                if (main != cause) {
                    content.put("cause.class", cause.getClass().getSimpleName());
                    if (cause.getMessage() != null) {
                        content.put("cause", cause.getMessage());
                    }
                }
            } catch (Throwable ex) { // Handle an additional exception during handling an exception
                // A failure while collecting details is only logged; content keeps whatever fields
                // were put before it and is still attached if non-empty.
                Logger.get().e(TAG, "getErrorResult(main)", ex);
            }
        }

        return getErrorResultIntern(error, id, content);
    }

    /**
     * A JSONException from the required fields is logged, and the partly filled object is still
     * returned. Null or empty content is left out, and a failure adding it is ignored.
     */
    private static JSONObject getErrorResultIntern(int error, int id, JSONObject content) {
        JSONObject result = new JSONObject();

        try {
            result.put(TAG_ERROR, error);
            result.put(TAG_MESSAGE, Language.getLocaleStringResource(Locale.GERMAN, id, YellowFleetApp.getAppContext()));
            result.put(TAG_MESSAGE_ID, id);
            if ((content != null) && (content.length() > 0)) {
                try {
                    result.put(TAG_CONTENT, content);
                } catch (Exception e2) { /*  Ignore */ }
            }
        } catch (JSONException e) {
            Logger.get().e(TAG, "getErrorResult", e);
        }

        return result;
    }

    /**
     * Overload resolution picks this constructor only for arguments statically typed as
     * JSONException inside this class. It reports ERROR_DATA_JSON with the exception details,
     * whereas a JSONException passed as Throwable gets ERROR_RESULT_JSON without details.
     */
    private FailedResult(JSONException cause) {
        super(cause);

        mError = ERROR_DATA_JSON;
        mDescription = getErrorResult(ERROR_DATA_JSON, R.string.api_error_data_json, cause);
    }

    FailedResult(Throwable cause) {
        super(cause);

        if (cause instanceof IllegalArgumentException) {
            mError = ERROR_REQUEST_INVALID;
            mDescription = getErrorResult(ERROR_REQUEST_INVALID, R.string.api_error_request_invalid, null);
        } else if (cause instanceof JSONException) {
            mError = ERROR_RESULT_JSON;
            mDescription = getErrorResult(ERROR_RESULT_JSON, R.string.api_error_result_json, null);
        } else if (cause instanceof MalformedURLException) {
            mError = ERROR_URL;
            mDescription = getErrorResult(ERROR_URL, R.string.api_error_url_malformed, null);
        } else if (cause instanceof IOException) {
            // Only the I/O and unknown cases attach the class names and messages of the cause.
            mError = ERROR_RESULT_IO;
            mDescription = getErrorResult(ERROR_RESULT_IO, R.string.api_error_result_io, cause);
        } else {
            mError = ERROR_UNKNOWN;
            mDescription = getErrorResult(ERROR_UNKNOWN, R.string.api_error_unknown_error, cause);
        }
    }

    /**
     * Unlike the other constructors, this one sets no cause on the exception.
     */
    public FailedResult(int error, JSONObject content) {
        mError = error;

        mDescription = switch (error) {
            case 400 ->
                    getErrorResultIntern(error, R.string.api_error_bad_request, content);

            case 401 ->
                    getErrorResultIntern(error, R.string.api_error_unauthorized, content);

            case 404 ->
                    getErrorResultIntern(error, R.string.api_error_not_found, content);

            // -12 has the same value as ERROR_PIN_INVALID; this case uses its own string resource
            // and drops any content.
            case -12 ->
                    getErrorResultIntern(error, R.string.request_imei_error_key, null);

            default ->
                    getErrorResultIntern(error, R.string.api_error_unknown_error, content);
        };
    }

    @Override
    public String toString() {
        return "YF-API exception: " + mError + " [" + mDescription + "]";
    }
}
