package de.belmeza.lib.apicache;

import android.util.Base64;
import android.util.Base64InputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class Base64Utils {
    /**
     * Different type of Base64 decoding.
     */
    public enum Method {
        /**
         * Each name gives the order of decoding steps, as laid out in decodeStreamAsText.
         */
        PLAIN_TEXT, BASE64_THEN_GZIP, GZIP_THEN_BASE64, GZIP, BASE64;
    }

    /**
     * Encode a byte-array as Base64.
     *
     * @param bData Contains the data
     *
     * @return Base64 string or <code>NULL</code> on error
     */
    public static String encode (byte[] bData) {
        return encode (bData, 0, bData.length);
    }

    /**
     * Encode a byte-array as Base64.
     *
     * @param bData  Contains the data
     * @param iStart Start position within the bData-array
     * @param iEnd   End position within the bData-array
     *
     * @return Base64 string or <code>NULL</code> on error
     */
    public static String encode (byte[] bData, int iStart, int iEnd) {
        try {
            // iEnd is exclusive, so encode(data, 2, 5) encodes 3 bytes. NO_WRAP keeps line breaks
            // out of the result.
            String sData =
                new String (Base64.encode (bData, iStart, iEnd - iStart, Base64.NO_WRAP), StandardCharsets.UTF_8);

            // Make the result "URL-safe"
            sData = sData.replace ('/', '-');
            return sData;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decode a byte-array as Base64.
     * After decoding the bytes will be interpreted as string based on the given Charset.
     *
     * @param sData   String to decode
     * @param charset Charset
     *
     * @return Decoded string or <code>NULL</code> on error
     */
    public static String decode (String sData, Charset charset) {
        // Restore the '/' characters replaced by encode
        sData = sData.replace ("-", "/");

        byte[] bData;
        try {
            // Malformed input makes Base64.decode throw, which is returned as null.
            bData = Base64.decode (sData.getBytes (StandardCharsets.UTF_8), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }

        return new String (bData, charset);
    }

    /**
     * Decode a byte-array as Base64.
     *
     * @param sData String to decode
     *
     * @return Decoded byte-array or <code>NULL</code> on error
     */
    public static byte[] decode (String sData) {
        // Restore the '/' characters replaced by encode
        sData = sData.replace ("-", "/");

        byte[] bData;
        try {
            bData = Base64.decode (sData.getBytes (StandardCharsets.UTF_8), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }

        return bData;
    }

    /**
     * Read the input stream as text, decoding it as given by the {@link Method},
     * and unescape the result with {@link PackedJson#unescape}.
     *
     * @param is           Input stream
     * @param method       {@link Method}
     * @param bIsArrayText passed on to {@link PackedJson#unescape}
     *
     * @return the decoded and unescaped text
     *
     * @throws IOException if any I/O error occurs
     */
    public static String decodeStreamAsText (InputStream is, final Method method, boolean bIsArrayText)
        throws IOException {
        String sResult;
        switch (method) {
            case PLAIN_TEXT: {
                sResult = readStreamAsText (is);
                break;
            }

            case GZIP_THEN_BASE64:
                try (GZIPInputStream gzIn = new GZIPInputStream (is)) {
                    // This is the reverse of BASE64_THEN_GZIP: the stream is gunzipped first, and
                    // the unpacked text is then filtered and Base64-decoded.
                    try (YfBase64Filter bFilter = new YfBase64Filter (gzIn); Base64InputStream bs64_is = new Base64InputStream (bFilter, Base64.DEFAULT)) {
                        sResult = readStreamAsText (bs64_is);
                    }
                }
                break;

            case BASE64:
                try (YfBase64Filter bFilter = new YfBase64Filter (is); Base64InputStream base64_is = new Base64InputStream (bFilter, Base64.DEFAULT)) {
                    sResult = readStreamAsText (base64_is);
                }
                break;

            case BASE64_THEN_GZIP:
                // Base64 comes first here: '-' is mapped back to '/', the text is Base64-decoded,
                // and only then gunzipped. The resources close in reverse order of opening.
                try (YfBase64Filter b64_is = new YfBase64Filter (is); Base64InputStream base64_is = new Base64InputStream (b64_is, Base64.DEFAULT); GZIPInputStream gzIn = new GZIPInputStream (base64_is)) {
                    sResult = readStreamAsText (gzIn);
                }
                break;

            case GZIP:
                try (GZIPInputStream gzIn = new GZIPInputStream (is)) {
                    sResult = readStreamAsText (gzIn);
                }
                break;

            default:
                throw new IllegalArgumentException ("Unknown method " + method);
        }

        // Every method, PLAIN_TEXT included, goes through unescape.
        return PackedJson.unescape (sResult, bIsArrayText);
    }

    /**
     * Read the contents of an input stream as text.
     *
     * @param is a valid input stream
     *
     * @return a string as utf8
     */
    private static String readStreamAsText (InputStream is) throws IOException {
        final int DEFAULT_BUFFER_SIZE = 2048;

        try (InputStreamReader reader = new InputStreamReader (is, StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader (reader)) {
            StringBuilder builder = new StringBuilder ();
            char[] buffer = new char[DEFAULT_BUFFER_SIZE];
            int read;
            // A zero-length read is skipped, and only -1 ends the loop.
            while ((read = in.read (buffer)) >= 0) {
                if (read > 0) {
                    builder.append (buffer, 0, read);
                }
            }

            return builder.toString ();
        }
    }

    /* ********************************************************************************
     * YfBase64Filter
     *
     * This filter converts the URL-safe '-' back to the Base64 character '/'.
     *
     * **********************************/

    private static class YfBase64Filter extends InputStream {
        private static final int BUFFER_SIZE = 2048;

        private final InputStream mIs;
        private final byte[] mBufferOutput = new byte[BUFFER_SIZE];
        private final char[] mBufferInput = new char[BUFFER_SIZE];
        private final InputStreamReader mRawReader;
        private final BufferedReader mReader;
        private int mEnd = 0;
        private int mStart = 0;
        private boolean mEos = false;

        private YfBase64Filter (InputStream is) {
            mIs = is;
            mRawReader = new InputStreamReader (is, StandardCharsets.UTF_8);
            mReader = new BufferedReader (mRawReader);
        }

        @Override
        public void mark (int readlimit) {
            // The filter holds no history to rewind, so mark and reset are refused.
            throw new UnsupportedOperationException ();
        }

        @Override
        public void reset () {
            throw new UnsupportedOperationException ();
        }

        @Override
        public void close () throws IOException {
            // Closing the filter also closes the stream it wraps.
            mReader.close ();
            mRawReader.close ();
            mIs.close ();
        }

        @Override
        public long skip (long byteCount) throws IOException {
            // Skips only within the current buffer, so it may skip fewer bytes than asked. It
            // returns 0 at end of stream.
            if (mStart >= mEnd) {
                refill ();
            }

            if (mStart >= mEnd) {
                return 0;
            }

            long toSkip = Math.min (byteCount, (mEnd - mStart));
            mStart += toSkip;
            return toSkip;
        }

        @Override
        public int read () throws IOException {
            if (mStart >= mEnd) {
                refill ();
            }

            if (mStart >= mEnd) {
                return -1;
            }

            // Masking keeps the result in 0..255, so a 0xFF byte is not mistaken for the -1 end
            // marker.
            return mBufferOutput[mStart++] & 0xFF;
        }

        @Override
        public int read (byte[] buffer, int offset, int byteCount) throws IOException {
            if (mStart >= mEnd) {
                refill ();
            }

            if (mStart >= mEnd) {
                return -1;
            }

            int toCopy = Math.min (byteCount, mEnd - mStart);
            System.arraycopy (mBufferOutput, mStart, buffer, offset, toCopy);
            mStart += toCopy;
            return toCopy;
        }

        @Override
        public int available () {
            // Counts only bytes already buffered, not those still in the wrapped stream.
            return mEnd - mStart;
        }

        /**
         * Only called once the buffered bytes are used up. It reads up to 2048 chars as UTF-8,
         * maps '-' to '/', and writes them back as UTF-8 bytes. Once end of stream is seen, mEos
         * stops any further reads.
         */
        private void refill () throws IOException {
            if (mEos) return;

            int iRead = mReader.read (mBufferInput);
            if (iRead < 0) {
                mEos = true;
                return;
            }

            String sData = new String (mBufferInput, 0, iRead);
            // Restore '/' from the URL-safe '-'
            sData = sData.replace ("-", "/");
            mStart = mEnd = 0;

            // Base64 text is ASCII, so each char becomes one byte. For example, 2048 chars read
            // fill exactly 2048 bytes.
            for (int i = 0; i < sData.length () && mEnd < BUFFER_SIZE; i++) {
                String sCharacter = sData.substring (i, i + 1);
                byte[] bData = sCharacter.getBytes (StandardCharsets.UTF_8);
                if (bData.length + mEnd > BUFFER_SIZE) break;

                System.arraycopy (bData, 0, mBufferOutput, mEnd, bData.length);
                mEnd += bData.length;
            }
        }
    }
}
