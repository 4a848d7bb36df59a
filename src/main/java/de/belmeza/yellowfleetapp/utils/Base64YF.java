package de.belmeza.yellowfleetapp.utils;

import android.text.Html;
import android.util.Base64;
import android.util.Base64InputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

/**
 * Base64 class.
 */
public class Base64YF
{
  // The enum definition the input cases of the stream.
  public enum Method
  {
    PLAIN_TEXT,         // Plain text
    BASE64_THEN_GZIP,   // The "BASE64_THEN_GZIP" stream case.
    GZIP_THEN_BASE64,   // The "GZIP_THEN_BASE64" stream case.
    GZIP,               // The "GZIP" stream case.
    BASE64              // The "BASE64" stream case.
  }

  /**
   * Encode to Base64 (converted char '/' to '-')
   *
   * @param pBytes The byte array to encode.
   * @return The Base64 encoded data.
   */
  public static String encode(byte[] pBytes)
  {
    return encode(pBytes, 0, pBytes.length);
  }

  /**
   * Encode to Base64 (converted char '/' to '-')
   *
   * @param pBytes The byte array to encode.
   * @param pStart The starting position of the bytes to encode.
   * @param pEnd   The end position of the bytes to encode.
   * @return The Base64 encoded data or null.
   */
  public static String encode(byte[] pBytes, int pStart, int pEnd)
  {
    try
    {
      // NO_WRAP keeps the output on one line. '/' is swapped for '-', and decode swaps it back.
      // pEnd is exclusive, so (bytes, 2, 5) encodes 3 bytes.
      return new String (Base64.encode(pBytes, pStart, pEnd - pStart, Base64.NO_WRAP), "UTF-8").replace ('/', '-');
    }
    catch (UnsupportedEncodingException e) { return null; }
  }

  /**
   * Decode Base64 (converted char '-' to '/') into a string.
   *
   * @param pBase64 The Base64 encoded data.
   * @param pCharset The charset used for encoding string.
   * @return The decoded string.
   */
  public static String decode(String pBase64, Charset pCharset)
  {
    // Undo the '-' substitution before decoding, since '-' is not in the standard Base64 alphabet.
    // Invalid Base64 makes Base64.decode throw IllegalArgumentException.
    pBase64 = pBase64.replace ("-", "/");
    byte[] byteArray;
    try
    {
      byteArray = Base64.decode(pBase64.getBytes("UTF-8"), Base64.DEFAULT);
    }
    catch (UnsupportedEncodingException e) { return null; }
    return new String (byteArray, pCharset);
  }

  /**
   * Decode Base64 (converted char '-' to '/') into raw bytes.
   *
   * @param pBase64 The Base64 encoded data.
   * @return The decoded bytes.
   */
  public static byte[] decode(String pBase64)
  {
    // Same reversal of '-' to '/' as in the string variant.
    pBase64 = pBase64.replace ("-", "/");
    try
    {
      return Base64.decode(pBase64.getBytes("UTF-8"), Base64.DEFAULT);
    }
    catch (UnsupportedEncodingException e) { return null; }
  }

  /**
   * Decodes the stream as text. If pEscapeHtml is set, the possible occurrence of
   * HTML escape sequences will be converted back to readable text.
   *
   * @param pIs The input stream to read.
   * @param pMethod The input method of the stream.
   * @param pEscapeHtml True for replacing escaped sequences ('&#39;' to a single quote and so on).
   *
   * @return The stream as text.
   */
  public static String decodeStreamAsText (InputStream pIs, Method pMethod, boolean pEscapeHtml)
    throws IOException
  {
    String strResult = "";

    switch (pMethod)
    {
      case PLAIN_TEXT:
        strResult = readStreamAsText(pIs);
        break;

      case BASE64_THEN_GZIP:
      {
        // Order matters: the filter restores '/', Base64 is decoded, then the result is gunzipped.
        // Try-with-resources closes in reverse order.
        try (YfBase64Filter yfb64f = new YfBase64Filter(pIs);
             Base64InputStream b64is = new Base64InputStream(yfb64f, Base64.DEFAULT);
             GZIPInputStream gzis = new GZIPInputStream(b64is))
        {
          strResult = readStreamAsText(gzis);
        }
      }
      break;

      case GZIP_THEN_BASE64:
      {
        // Here the raw stream is gunzipped first and the inflated text is then Base64-decoded.
        try (GZIPInputStream gzis = new GZIPInputStream(pIs);
             YfBase64Filter yfb64f = new YfBase64Filter(gzis);
             Base64InputStream b64is = new Base64InputStream(yfb64f, Base64.DEFAULT))
        {
          strResult = readStreamAsText(b64is);
        }
      }
      break;

      case GZIP:
      {
        try (GZIPInputStream gzis = new GZIPInputStream(pIs))
        {
          strResult = readStreamAsText(gzis);
        }
      }
      break;

      case BASE64:
      {
        try (YfBase64Filter yfb64f = new YfBase64Filter(pIs);
             Base64InputStream b64is = new Base64InputStream(yfb64f, Base64.DEFAULT))
        {
          strResult = readStreamAsText(b64is);
        }
      }
      break;

      default:
        throw new IllegalArgumentException("Unknown method " + pMethod);
    }

    // Unescaping runs once on the whole decoded text, never per chunk.
    return pEscapeHtml ? unescape(strResult) : strResult;
  }

  /*
   * Reads the stream and returns the content as text.
   * No transformations here, just reading a text stream...
   */
  private static String readStreamAsText(InputStream pIs) throws IOException
  {
    try (InputStreamReader isr = new InputStreamReader(pIs, "UTF-8");
         BufferedReader br = new BufferedReader(isr))
    {
      StringBuilder sb = new StringBuilder();
      final char[] buffer = new char[2048];
      int numRead;
      // Only -1 ends the loop; a read of 0 chars just goes round again.
      while((numRead = br.read(buffer)) >= 0)
      {
        if(numRead > 0)
        {
          sb.append(buffer, 0, numRead);
        }
      }
      return sb.toString();
    }
  }

  /*
   * Replaces into the html content all escaped chars as single quote and character of slash to a
   * real character.
   */
  private static String unescape(String pHtmlToReplace)
  {
    // These three numeric entities mirror CompressibleJSONObject.escape. Html.fromHtml decodes the
    // remaining entities.
    String html = pHtmlToReplace.replace ("&#39;", "\'");

    html = html.replace ("&#47;", "/");
    html = html.replace ("&#124;", "|");
    return Html.fromHtml (html, Html.FROM_HTML_MODE_LEGACY).toString();
  }

  /**
   * Input stream filter which reads text from the source stream, converts the char '-' back to '/'
   * and passes the result on as UTF-8 bytes (e.g. to a Base64 decoder).
   */
  private static class YfBase64Filter extends InputStream
  {
    // The buffer size in bytes.
    private static final int BUFFER_SIZE = 2048;
    // The input stream for reading.
    private final InputStream mIs;
    // The readers on the input stream.
    private final InputStreamReader mRawReader;
    private final BufferedReader mReader;
    // The output buffer for conversion.
    private final byte[] mBufferOutput = new byte[BUFFER_SIZE];
    // The input buffer for conversion.
    private final char[] mBufferInput = new char[BUFFER_SIZE];
    // The boundaries of the output.
    private int mEnd = 0;
    private int mStart = 0;
    // This boolean used to keep information if end of stream will be reached.
    private boolean mEos = false;

    // Constructor, wraps the source stream into a UTF-8 InputStreamReader and a BufferedReader.
    private YfBase64Filter (InputStream pSource) throws UnsupportedEncodingException
    {
      mIs = pSource ;
      mRawReader = new InputStreamReader (pSource, "UTF-8");
      mReader = new BufferedReader (mRawReader);
    }

    // Override the mark function.
    @Override
    public void mark (int readlimit)
    {
      // markSupported() keeps the InputStream default of false, so well-behaved callers never
      // reach mark or reset.
      throw new UnsupportedOperationException();
    }

    // Override the reset function.
    @Override
    public void reset ()
    {
      throw new UnsupportedOperationException();
    }

    // Close the readers and the input stream.
    @Override
    public void close() throws IOException
    {
      // Closing the reader chain and then the source releases every layer, even if a wrapper did
      // not close it.
      mReader.close();
      mRawReader.close();
      mIs.close();
    }

    // Override the skip function of input stream, first check if buffer is empty.
    @Override
    public long skip (long pn) throws IOException
    {
      if (mStart >= mEnd){ refill(); }
      if (mStart >= mEnd) { return 0; }
      // Skips only within the current buffer, so it may return less than pn. It returns 0 at end
      // of stream.
      final long cnt = Math.min (pn, (mEnd - mStart));
      mStart += (int) cnt ;
      return cnt;
    }

    // Override the read function of input stream, check if buffer data is not empty and convert data
    // into an integer.
    @Override
    public int read() throws IOException
    {
      if (mStart >= mEnd) { refill(); }
      if (mStart >= mEnd) { return -1; }
      // Masking returns bytes 0x80..0xFF as 128..255, so a data byte never looks like the -1 end
      // marker.
      return mBufferOutput [mStart++] & 0xff;
    }

    // Override the read function of input stream, check if buffer data is not empty and check the
    // value data into an integer.
    @Override
    public int read (byte[] b, int off, int len) throws IOException
    {
      if (mStart >= mEnd) { refill(); }
      if (mStart >= mEnd) { return -1; }
      // A read may be shorter than len, because only buffered bytes are copied. It returns -1 only
      // when refill produced nothing.
      final int cnt = Math.min (len, (mEnd - mStart));
      System.arraycopy (mBufferOutput, mStart, b, off, cnt);
      mStart += cnt;
      return cnt;
    }

    // Override the available function of input stream, returns the bytes left in the output buffer.
    @Override
    public int available()
    {
      return mEnd - mStart;
    }

    // Reads the next chunk of text, converts '-' to '/' and fills the output buffer.
    private void refill() throws IOException
    {
      // After end of stream, refill leaves mStart == mEnd, so read and skip report the end.
      if (!mEos)
      {
        final int len = mReader.read (mBufferInput);
        int c = 0;
        if (len < 0) { mEos = true; return; }
        String strB64 = (new String (mBufferInput, 0, len)).replace("-", "/");
        // The output buffer is refilled from position 0 on every call.
        mStart = mEnd = 0;

        // Copy the chars one by one as UTF-8 bytes into the output buffer.
        while (c < strB64.length() && mEnd < BUFFER_SIZE)
        {
          // Base64 text is ASCII, so each char yields one byte and a full 2048-char read fits the
          // 2048-byte buffer exactly.
          byte[] oneChar = (strB64.substring(c, ++c).getBytes ("UTF-8"));
          if (mEnd + oneChar.length > BUFFER_SIZE) { return; }
          System.arraycopy (oneChar, 0, mBufferOutput, mEnd, oneChar.length);
          mEnd += oneChar.length;
        }
      }
    }
  }
}
