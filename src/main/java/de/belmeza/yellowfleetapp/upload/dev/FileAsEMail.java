/*
 * Sends one ZIP or GZIP file per send call as a multipart/form-data POST over HTTPS, with an IMEI
 * field, an optional meta field and the file itself. addFile, addImei and addMeta store builder
 * state that send captures and clears, so one instance can serve a sequence of uploads as long as
 * each send follows its own add calls. send checks the path and size, reads the file into a direct
 * buffer, writes the request on the queued executor and fails when the server does not answer 200.
 */
package de.belmeza.yellowfleetapp.upload.dev;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.net.ssl.HttpsURLConnection;

/**
 * Uploads a single ZIP or GZIP file per call as a multipart form request, together with the
 * IMEI and optional meta information.
 */
class FileAsEMail {

    private static final String   TAG       = "UploadLogfiles";
    private static final String   LINE_FEED = "\r\n";

    /**
     * Runs the HTTP stage of every send; the earlier stages are not given this executor.
     */
    private final @NonNull Executor     mQueuedExecutor;
    /**
     * Exclusive upper bound for the file length; a file of exactly this size is rejected.
     */
    private final int                   mMaxZipSize;

    private @Nullable String   mFilePath = null;
    private @Nullable Pair<String, String> mImei     = null;
    private @Nullable Pair<String, String> mMeta     = null;

    FileAsEMail(@NonNull Executor qe, int maxZipSize) { mQueuedExecutor = qe; mMaxZipSize = maxZipSize; }

    @NonNull FileAsEMail addImei (@NonNull String imei) { mImei = Pair.create("imei", imei); return this; }

    @NonNull FileAsEMail addMeta (@NonNull String meta) { mMeta = Pair.create("meta", meta); return this; }

    @NonNull FileAsEMail addFile (@NonNull String filePath) { mFilePath = filePath; return this; }

    /**
     * Writes one text part: the boundary line, a disposition with the field name, the content
     * type, a blank line and the value. The flush pushes it into the stream ahead of any bytes
     * written directly to it afterwards.
     */
    private static void addFormField (@NonNull String name,
                                      @NonNull String value,
                                      @NonNull PrintWriter writer,
                                      @NonNull String boundary) {
        writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(name).append("\"")
                .append(LINE_FEED)
                .append("Content-Type: text/plain; charset=UTF-8").append(LINE_FEED)
                .append(LINE_FEED)
                .append(value).append(LINE_FEED)
                .flush();
    }

    /**
     * The file bytes bypass the writer, so the header must be flushed first to keep it ahead of
     * the body in the byte stream.
     */
    private static void addFilePart (@NonNull Pair<ByteBuffer, File> data,
                                     @NonNull OutputStream os,
                                     @NonNull PrintWriter writer,
                                     @NonNull String boundary) throws IOException {
        String  mimeType;

        // Names ending in .zip, in any case, are sent as application/zip, and all others as
        // application/gzip.
        if (data.second.getName().toLowerCase(YellowFleetApp.PortalMassageLocale).endsWith(".zip"))
            mimeType = "Content-Type: application/zip";
        else
            mimeType = "Content-Type: application/gzip";

        writer.append("--").append(boundary).append(LINE_FEED)
            .append("Content-Disposition: form-data; name=\"logfile\"; filename=\"")
            .append(data.second.getName()).append("\"").append(LINE_FEED)
            .append(mimeType).append(LINE_FEED)
            .append("Content-Transfer-Encoding: binary").append(LINE_FEED)
            .append(LINE_FEED)
            .flush();

        byte[] buffer = new byte[4096];
        int read;
        // Drains the buffer from its current position, which send rewound to zero.
        while (data.first.remaining() > 0) {
            read = Math.min(4096, data.first.remaining());
            data.first.get(buffer, 0, read);
            os.write(buffer, 0, read);
        }

        os.flush();

        // The CRLF after the data separates it from the next boundary line.
        writer.append(LINE_FEED).flush();
    }

    /**
     * Reads the status and logs the response body line by line at debug level, but only on 200. It
     * disconnects before throwing for any other status.
     */
    private static void complete (@NonNull HttpURLConnection con) throws IOException {
        int  status = con.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK)
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null)
                    Logger.get().d(TAG, line);
            }

        con.disconnect();

        if (status != HttpURLConnection.HTTP_OK)
            throw new IllegalStateException("Server error on logfile upload: " + status);
    }

    /**
     * Captures and clears the builder fields at call time, so later add calls cannot change this
     * upload. It also begins an ActionManager action that is completed whether the upload succeeds
     * or fails.
     */
    @NonNull ChainableFuture<Void> send() {
        final    String   path     = mFilePath;
        final    Pair<String, String> imei = mImei;
        final    Pair<String, String> meta = mMeta;
        // The target URL is taken from AppUtils.getColor when send is called and must be HTTPS,
        // since the connection is cast to HttpsURLConnection.
        final    String   url      = AppUtils.getColor();
        mFilePath = null;
        mImei     = null;
        mMeta     = null;

        ActionManager.Completer so = ActionManager.instance().begin(ModuleIdentifiers.DEV_CONTENT_UPLOAD);

        return ChainableFuture
            .produceAsync(() -> {
                File  file;

                if (path == null || imei == null)
                    throw new IllegalArgumentException("File and/or IMEI missing.");
                else {
                    int index = path.lastIndexOf('.');
                    // The extension check is case-insensitive and uses the text from the last dot,
                    // so app.log.01_02.zip passes and app.log fails.
                    if (index < 0
                            || !(path.substring(index).toLowerCase(YellowFleetApp.PortalMassageLocale).equals(".zip")
                            || path.substring(index).toLowerCase(YellowFleetApp.PortalMassageLocale).equals(".gz")))
                        throw new IllegalArgumentException("File '" + path + "' should be a ZIP or GZIP package.");

                    file  = StorageUtils.resolveFilePath(path);
                    if (file.length() == 0)
                        throw new IllegalArgumentException("The file '" + file.getName() + "' is empty.");
                    // With a limit of 65536, a file of 65536 bytes fails while one of 65535 bytes
                    // passes.
                    if (file.length() >= mMaxZipSize)
                        throw new IllegalArgumentException("The file '" + file.getName() + "' is too big.");
                }

                return file;
            })
            .thenApplyAsync(file -> {
                int length;
                ByteBuffer buffer;
                try (FileInputStream fis = new FileInputStream(file); FileChannel fch = fis.getChannel()) {
                    length = (int) fch.size();
                    buffer = ByteBuffer.allocateDirect(length);
                    // A single read must return the full size.
                    if (fch.read(buffer) != length)
                        throw new IOException("The file '" + file.getName() + "' can't be read completely.");
                }

                ((Buffer) buffer).rewind();
                // The read left the position at the end; the rewind above resets it so addFilePart
                // sends every byte.
                return Pair.create(buffer, file);
            })
            .thenAcceptAsync(data -> {
                // A random UUID plus the current time makes it unlikely that the boundary appears
                // inside the content.
                String boundary = "===" + UUID.randomUUID() + System.currentTimeMillis()
                        + "===";

                HttpsURLConnection urlConnection = (HttpsURLConnection) (new URL(url)).openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // Closing the writer at the end of the try also closes the output stream, which
                // ends the request body before the response is read.
                try (OutputStream os = urlConnection.getOutputStream();
                     PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true)) {
                    addFormField(imei.first, imei.second, writer, boundary);
                    if (meta != null)
                        addFormField(meta.first, meta.second, writer, boundary);

                    addFilePart(data, os, writer, boundary);

                    // The closing delimiter is the boundary followed by two dashes.
                    writer.append(LINE_FEED).append("--").append(boundary).append("--")
                            .append(LINE_FEED);
                }

                complete(urlConnection);
            }, mQueuedExecutor)
            .whenCompleteAsync((v, t) -> so.makeSuccess());
    }
}
