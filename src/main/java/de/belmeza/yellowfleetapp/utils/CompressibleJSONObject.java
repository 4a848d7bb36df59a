package de.belmeza.yellowfleetapp.utils;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON object which can be compressed for PNAs and decompressed from them. */
public class CompressibleJSONObject extends JSONObject
{
  public enum Type
  {
    AUTO        (-1),
    PLAIN_TEXT  (0),
    GZIP_BASE64 (1),
    BASE64      (2),
    GZIP        (3);

    private final int mValue;

    Type (int pValue) {mValue = pValue;}

    /**
     * toString yields the numeric PNA code, not the constant name.
     */
    @Override public String toString() {return Integer.toString (mValue);}

    public int toPnaField() {return mValue;}

    /**
     * Only -1..2 are accepted, so GZIP (3) is rejected. Non-numeric text throws
     * NumberFormatException.
     */
    public static Type fromPnaField (String pValue)
    {
      switch (Integer.parseInt(pValue))
      {
        case -1: return AUTO;
        case 0:  return PLAIN_TEXT;
        case 1:  return GZIP_BASE64;
        case 2:  return BASE64;
        default: throw new IllegalArgumentException("Wrong PNA data format: '" + pValue + "'");
      }
    }

  }

  public CompressibleJSONObject () {super();}

  /** Likes it when you pass a string from a PNA (type depends on the header, of course). */
  public CompressibleJSONObject (String pPnaData) throws JSONException, IOException
  {
    super (decompress(pPnaData));
  }

  /** Decompresses the string from a PNA with the given type. */
  public CompressibleJSONObject (String pPnaData, Type pPnaDataType)
    throws JSONException, IOException
  {
    super (decompress(pPnaData, pPnaDataType));
  }

  /** Parses the already decompressed JSON text. */
  private CompressibleJSONObject (String pJson, boolean pRaw) throws JSONException
  {
    super (pJson);
  }

  /*
   * Decides if the stream contains a JSONArray or JSONObject and wraps the JSONArray in a
   * manual {"entries":[...]} encompassing.
   */
  public static CompressibleJSONObject createFrom (InputStream pStream, Type pStreamType)
    throws IOException, JSONException
  {
    final String data = decompressStreamAsText(pStream, pStreamType);

    try
    {
      // Try if the content is a JSONObject.
      new JSONObject (data);
      // Any failure parsing an object falls through to array parsing. That parse throws
      // JSONException if the data is neither an object nor an array.
      return new CompressibleJSONObject (data, false);
    }
    catch (Throwable e)
    {
      // Nope, it is a JSONArray...
      return new CompressibleJSONObject (new JSONObject()
        .put ("entries", new JSONArray (data))
        .toString(), false);
    }
  }

  /** Compresses the data with default settings. */
  public String compress() throws IOException
  {
    return compress (Type.GZIP_BASE64, false);
  }

  /**
   * Compresses the JSON to the desired state.
   *
   * @param pNewType     The compression type selected.
   * @param pForceNewer  Set true to return the compressed result even if it is longer than the
   *                     escaped plain text.
   * @return             The compressed JSON object.
   *
   * @throws IOException If something goes wrong with the compression.
   */
  @SuppressWarnings ("deprecation")
  public String compress (Type pNewType, boolean pForceNewer) throws IOException
  {
    String strOut      = null;
    // The escaped plain text is both the PLAIN_TEXT result and the size threshold for the other
    // types.
    String strOutV1    = escape (toString());
    final int dataSize = strOutV1.length();

    switch (pNewType)
    {
      case PLAIN_TEXT:
        // PLAIN_TEXT, just escapes the string.
        strOut = strOutV1;
        break;

      case GZIP_BASE64:
        /*
         * GZIP_BASE64, the JSON string is compressed using GZIP compression algorithm.
         * Result of the compression algorithm is encoded to Base64.
         */
        strOut = Base64YF.encode(GzipUtils.compress(toString().getBytes("UTF-8")));
        break;

      case BASE64:
        // BASE64, just encode Base64.
        strOut = Base64YF.encode(toString().getBytes("UTF-8"));
        break;

      case AUTO:
        // AUTO leaves strOut null. The fallback below then returns the escaped plain text, or null
        // when pForceNewer is set.
        break;

      case GZIP:
        throw new UnsupportedOperationException ("Can't compress to a GZIP only.");
    }

    // Use the escaped plain text if the result is missing or longer, except it is forced by user.
    if (pNewType != Type.PLAIN_TEXT && !pForceNewer && (strOut == null || strOut.length() > dataSize))
    {
      return strOutV1;
    }

    return strOut;
  }

  /**
   * Decompresses the data in from a stream to String.
   * First, the stream switched according to method defined via pMethod...
   *
   * @param pIs The input stream for reading.
   * @param pMethod The reading input method/case of the stream.
   *
   * @throws IOException IOException if something goes wrong.
   *
   * @return The decoded stream as Text.
   */
  public static String decompressStreamAsText(InputStream pIs, Type pMethod) throws IOException
  {
    switch (pMethod)
    {
      case GZIP_BASE64:
        // Base64 payloads are HTML-unescaped after decoding; pure GZIP is not.
        return Base64YF.decodeStreamAsText(pIs, Base64YF.Method.BASE64_THEN_GZIP, true);

      case BASE64:
        return Base64YF.decodeStreamAsText(pIs, Base64YF.Method.BASE64, true);

      case GZIP:
        return Base64YF.decodeStreamAsText(pIs, Base64YF.Method.GZIP, false);

      // AUTO and PLAIN_TEXT
      default:
        // For AUTO the content decides the type; PLAIN_TEXT is unescaped.
        return decompress(Base64YF.decodeStreamAsText(pIs, Base64YF.Method.PLAIN_TEXT, false), pMethod);
    }
  }

  private static String decompress(String pDataIn, Type pMethod) throws IOException
  {
    // Empty input returns "" without trying to detect a type.
    if (pDataIn.isEmpty())
    {
      return "";
    }

    switch (pMethod)
    {
      case AUTO:
        return decompress(pDataIn);

      case GZIP_BASE64:
      case BASE64:
        return decompress(pDataIn);

      case PLAIN_TEXT:
        return unescape(pDataIn, true);

      case GZIP:
        throw new IllegalArgumentException("Can't decompress GZIP from a string.");
    }

    throw new IllegalStateException("Unexpected value: " + pMethod);
  }

  // Try to detect the compression method automatically.
  @SuppressWarnings ("deprecation")
  private static String decompress (String pDataIn) throws IOException
  {
    if (pDataIn.isEmpty())
    {
      return "";
    }

    // '[' and '{' are not in the Base64 alphabet, so this check cannot misread an encoded payload.
    if (pDataIn.startsWith("[") || pDataIn.startsWith("{"))
    {
      // Plain JSON, only unescape.
      return unescape(pDataIn, true);
    }

    final byte[] bytes = Base64YF.decode(pDataIn);
    // "H4sI" is the Base64 form of the GZIP header.
    final String out = pDataIn.startsWith("H4sI")
      ? new String(GzipUtils.decompress(bytes)) // GZIP encoded.
      : new String(bytes, "UTF-8");             // Otherwise plain Base64, decode from UTF-8.
    // The Base64 path passes false, so its decoded text is returned without unescaping.
    return unescape(out, false);
  }

  /**
   * Escape html characters to encode.
   *
   * @param pPartInEscape The string to escape.
   * @return The escaped string.
   */
  public static String escape(String pPartInEscape)
  {
    String htmlTags = pPartInEscape;

    // Spaces are shielded as %20 so that escapeHtml does not turn runs of spaces into &nbsp;.
    htmlTags = Html.escapeHtml (htmlTags.replace ("%", "%25").replace (" ", "%20")).replace ("%20"," ").replace ("%25", "%");
    /*
     * Replace the '|' component separators.
     */
    htmlTags = htmlTags.replace ("|", "&#124;");

    /*
     * Replace the '/'.
     */
    htmlTags = htmlTags.replace ("/", "&#47;");

    /*
     * Replace the single quote.
     */
    htmlTags = htmlTags.replace("\'", "&#39;");

    return htmlTags;
  }

  /**
   * Replaces into the html content all escaped chars as single quote and character of slash to a
   * real character.
   *
   * @param pHtmlToReplace the string for replacement as Html source.
   *
   * @return The string with replaced chars.
   */
  public static String unescape(String pHtmlToReplace, boolean pEscape)
  {
    String html = pHtmlToReplace;
    if (pEscape)
    {
      html = html.replace("&#39;", "\'");
      html = html.replace ("&#47;", "/");
      html = html.replace ("&#124;", "|");
      return Html.fromHtml (html, Html.FROM_HTML_MODE_LEGACY).toString();
    }
    return html;
  }
}
