/*
 * Carries the HTTP status code of a failed API call together with the server's JSON reply, which
 * also becomes the exception message.
 */
package de.belmeza.lib.apicache;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class YfApiException extends Exception {
    private final int mHttpCode;
    private final JSONObject mPayload;

    public YfApiException(int statusCode, @NonNull JSONObject payloadJson) {
        // A null payload throws NullPointerException here, before any field is set.
        super(payloadJson.toString());
        this.mHttpCode = statusCode;
        this.mPayload = payloadJson;
    }

    public int httpResponse() { return mHttpCode; }

    @NonNull
    public JSONObject serverResponse() { return mPayload; }
}
