/*
 * Wraps the java.util.zip GZIP streams for whole byte arrays held in memory. compress writes the
 * data through a GZIPOutputStream into a growing buffer, and decompress reads a GZIPInputStream
 * back into one. Both the input and the result are held in memory at once.
 */
package de.belmeza.yellowfleetapp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of whole byte arrays for the app (message payloads, cache blobs, files).
 * The libraries keep their own package-private copies (lib.apicache, lib.inventory), which log
 * through their cores; here a failure goes to the caller as IOException.
 */
public final class GzipUtils
{
    private GzipUtils() {}

    /**
     * @param data plain data
     * @return the data in GZIP format (starts with 0x1F 0x8B)
     */
    public static byte[] compress(final byte[] data) throws IOException
    {
        final ByteArrayOutputStream target = new ByteArrayOutputStream();
        // Closing the GZIP stream writes the trailer, so it must be closed before toByteArray().
        try (GZIPOutputStream zip = new GZIPOutputStream(target))
        {
            // The whole array goes in with one write. An empty array still gives a valid GZIP
            // stream that holds only the header and the trailer.
            zip.write(data);
        }
        return target.toByteArray();
    }

    /**
     * @param data data in GZIP format
     * @return the plain data
     * @throws IOException if the data is not GZIP or truncated
     */
    public static byte[] decompress(final byte[] data) throws IOException
    {
        // The GZIPInputStream constructor already reads the header, so input that is not GZIP
        // fails here with an IOException, before the loop starts.
        try (GZIPInputStream zip = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream target = new ByteArrayOutputStream())
        {
            // Reads in 4096-byte chunks until read returns -1 at the end of the stream. A
            // truncated stream makes read throw instead.
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = zip.read(buffer)) != -1)
                target.write(buffer, 0, read);
            return target.toByteArray();
        }
    }
}
