/*
 * Gzip-compresses and decompresses whole byte arrays in memory; Cache uses it for the response
 * blobs it writes and reads. Any failure is logged under the "GzipUtils" tag and rethrown
 * unchanged.
 */
package de.belmeza.lib.apicache;

import de.belmeza.lib.common.virtual.IExLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils
{
    static byte[] compress(byte[] compressableData)
            throws IOException
    {
        try (ByteArrayOutputStream targetStream = new ByteArrayOutputStream();
             GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(targetStream))
        {
            gZIPOutputStream.write(compressableData);
            // The stream must be closed before toByteArray so the gzip trailer is written; the
            // second close by try-with-resources does no harm.
            gZIPOutputStream.close();

            targetStream.flush();

            return  targetStream.toByteArray();
        }
        catch (Throwable ex)
        {
            ApiCore.instance().logOut("GzipUtils", IExLogger.LogLevel.ERROR, "Compression failed", ex) ;

            throw ex ;
        }
    }

    static byte[] decompress(byte[] compressedData)
            throws IOException
    {
        try (GZIPInputStream gZIPInputStream = new GZIPInputStream(new ByteArrayInputStream(compressedData));
             ByteArrayOutputStream decompStream = new ByteArrayOutputStream())
        {
            byte[]  buoffer = new byte[1024] ;
            int     bytesRead;
            // read returns -1 at end of stream, ending the loop; corrupt input throws instead.
            while ((bytesRead = gZIPInputStream.read(buoffer)) > 0)
                decompStream.write(buoffer, 0, bytesRead);

            decompStream.flush() ;

            return decompStream.toByteArray() ;
        }
        catch (Throwable ex)
        {
            ApiCore.instance().logOut("GzipUtils", IExLogger.LogLevel.ERROR, "DeCompression failed", ex) ;

            throw ex ;
        }
    }
}
