package de.belmeza.lib.apicache;

import android.text.Html;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PackedJson an custom JSONObject extended container that can decode its data directly from a specified {@link InputStream}.
 * The stream is decoded using the built-in {@link Base64Utils} class.
 * Additionally, this custom JSONObject implementation supports receiving data in the form of a JSONArray but will ensure
 * that the container is wrapped as a JSONObject. This normalization guarantees that the resulting data object is always
 * compatible with the JSONObject data model.
 */
class PackedJson extends JSONObject {
    /**
     * Numeric codes. toString returns the code, so GZIP prints "3" rather than its name.
     */
    enum Type {
        AUTO(-1),
        PLAIN_TEXT(0),
        GZIP_BASE64(1),
        BASE64(2),
        GZIP(3);

        private final int mValue;

        Type(int val) {
            this.mValue = val;
        }

        @NonNull
        @Override
        public String toString() {
            return String.valueOf(this.mValue);
        }
    }

    private PackedJson(String contents) throws JSONException {
        super(contents);
    }

    /**
     * Text that is not a JSON object is parsed again as an array and wrapped under "entries", e.g.
     * [1,2] becomes {"entries":[1,2]}. If the array parse also fails, its JSONException is thrown.
     */
    @NonNull
    static PackedJson createFrom(@NonNull InputStream contents, @NonNull PackedJson.Type type) throws IOException, JSONException {
        String strContainer = decompressStreamAsText(contents, type);

        PackedJson json;
        try {
            json = new PackedJson(strContainer);
        } catch (Throwable ignore) {
            JSONArray jsonArray = new JSONArray(strContainer);
            json = new PackedJson(new JSONObject().put("entries", jsonArray).toString());
        }

        return json;
    }

    @NonNull
    private static String decompressStreamAsText(@NonNull InputStream contents, @NonNull PackedJson.Type type) throws IOException {
        // AUTO and PLAIN_TEXT read the raw text and choose the decoding afterwards. GZIP, BASE64
        // and GZIP_BASE64 decode inside Base64Utils and are never HTML-unescaped.
        switch (type) {
            default:
                return decompress(Base64Utils.decodeStreamAsText(contents, Base64Utils.Method.PLAIN_TEXT, false), type);
            case GZIP:
                return Base64Utils.decodeStreamAsText(contents, Base64Utils.Method.GZIP, false);
            case BASE64:
                return Base64Utils.decodeStreamAsText(contents, Base64Utils.Method.BASE64, true);
            case GZIP_BASE64:
                return Base64Utils.decodeStreamAsText(contents, Base64Utils.Method.BASE64_THEN_GZIP, true);
        }
    }

    @NonNull
    private static String decompress(@NonNull String contents, @NonNull PackedJson.Type type) throws IOException {
        if (contents.isEmpty())
            return "";

        switch (type) {
            case PLAIN_TEXT:
                return unescape(contents, true);
            case GZIP_BASE64:
            case AUTO:
            case BASE64:
                return decompress(contents);
            case GZIP:
                throw new IllegalArgumentException("Can't decompress GZIP from a string.");
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    @NonNull
    private static String decompress(@NonNull String contents) throws IOException {
        if (contents.isEmpty())
            return "";

        // Only the first character is checked, so JSON text with leading whitespace goes to Base64
        // decoding.
        if (contents.startsWith("[") || contents.startsWith("{")) // Plain text JSON data
            return unescape(contents, true);

        byte[] buffer = Base64Utils.decode(contents);
        // Base64 text starting with "H4sI" is gunzipped after decoding. Other text is read as
        // UTF-8. Neither result is unescaped.
        contents = contents.startsWith("H4sI") ? new String(GzipUtils.decompress(buffer)) : new String(buffer, StandardCharsets.UTF_8);
        return unescape(contents, false);
    }

    /**
     * Unescape text by replacing special characters in the input string, such as apostrophes, slashes, and vertical bars.
     *
     * @param json the input JSON text to be unescaped
     * @return the unescaped JSON text
     */
    static String unescape(@NonNull String json, boolean unpack) {
        // Html.fromHtml treats the whole text as HTML, so entities and tag-like sequences inside
        // JSON values are converted as well.
        if (unpack)
            json = json.replace("&#39;", "'").replace("&#47;", "/").replace("&#124;", "|");

        return unpack ? Html.fromHtml(json, Html.FROM_HTML_MODE_LEGACY).toString() : json;
    }
}
