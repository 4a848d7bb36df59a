/*
 * Compresses and decompresses whole byte arrays in memory with GZIP, logging any failure through
 * InvCoreImpl before rethrowing it to the caller.
 */
package de.belmeza.lib.inventory;

import de.belmeza.lib.common.virtual.IExLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

class GzipUtils {
    static byte[] compress(byte[] data) throws IOException {
        try (ByteArrayOutputStream byteAOStream = new ByteArrayOutputStream()) {
            // The GZIP stream is closed before toByteArray so that its trailer is written. Reading
            // the buffer inside this block would give incomplete output.
            try (GZIPOutputStream oStream = new GZIPOutputStream(byteAOStream)) {
                oStream.write(data);
            }
            byteAOStream.flush();
            return byteAOStream.toByteArray();
        }
        catch (final Throwable t) {
            InvCoreImpl.instance().logOut("GzipUtils", IExLogger.LogLevel.ERROR, "Compression failed", t);
            throw t;
        }
    }

    static byte[] decompress(byte[] data) throws IOException {
        try (GZIPInputStream zipStream = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream byteAOStream = new ByteArrayOutputStream()) {
            final byte[] tmpBuf = new byte[1024];
            int s;
            // Copies in 1024-byte chunks until read reports no more bytes at the end of the
            // stream.
            while((s = zipStream.read(tmpBuf)) > 0) {
                byteAOStream.write(tmpBuf, 0, s);
            }
            byteAOStream.flush();
            return byteAOStream.toByteArray();
        }
        catch (final Throwable t) {
            InvCoreImpl.instance().logOut("GzipUtils", IExLogger.LogLevel.ERROR, "DeCompression failed", t);
            throw t;
        }
    }
}
