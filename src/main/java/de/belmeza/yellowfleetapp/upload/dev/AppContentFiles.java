/*
 * Turns a PNA 154 request into a background upload of either the temporary log files or one backup
 * file. silence reads the request and chains a one-time UUID check in front of the chosen backup
 * or log export. It reports the outcome through ActionManager and, on failure, through a PNA 18.
 * uploadInternal reads each file fully into memory, compress splits it into ZIP parts small enough
 * for the limit, saveCompressed writes them next to the source, and FileAsEMail sends each part.
 * Part files and sources are deleted once all sends have been joined.
 */
package de.belmeza.yellowfleetapp.upload.dev;

import android.os.Build;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.api.StatisticManager;
import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.apicache.ApiCore;
import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.app.DeviceIdentification;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.notify.ActionManager;
import de.belmeza.yellowfleetapp.async.notify.ModuleIdentifiers;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.digiFolder.database.DatabaseHelper;
import de.belmeza.yellowfleetapp.exceptions.FileAlreadyExistsException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.tours.callbacks.TourStorage;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uploads log files and backup files for development purposes. The work is done entirely
 * asynchronously.
 * <p>
 * An upload is triggered by a PNA 154. Field 5 holds a UUID, which is accepted only once.
 * Field 6 selects the content:
 *      0: Log files
 *      2: Statistics backup
 *      3: Digital folder database backup
 *      4: Tours backup
 *      5: Inventory storage backup
 *      6: Localization backup
 *      7: API cache backup
 *      any other value: Database backup
 * <p>
 * Files are split into ZIP parts that stay below a size limit. If the upload fails, a PNA 18
 * with the error is sent.
 */
@SuppressWarnings("WeakerAccess")
public class AppContentFiles {

    /**
     * Lazily created by instance(); the synchronized accessor keeps two concurrent first calls
     * from creating two instances.
     */
    private static AppContentFiles gInstance = null;

    /**
     * Zero-pads to at least two digits, so 3 becomes "03" and 12 stays "12"; used for part numbers
     * in entry and file names.
     */
    private static @NonNull String fpos (int num) { return String.format(Locale.ENGLISH, "%02d", num); }

    public static synchronized AppContentFiles instance() {
        if (gInstance == null)
            gInstance = new AppContentFiles();
        return gInstance;
    }

    private AppContentFiles() { super(); }

    /**
     * Reads the whole file into one direct buffer sized by the channel size cast to int, and fails
     * unless a single read fills it. The buffer comes back with its position at the end, so
     * callers must rewind it, as compress does.
     */
    private static @NonNull ByteBuffer openRaw (@NonNull File file) throws Exception {
        try (FileInputStream fis = new FileInputStream(file); FileChannel fch = fis.getChannel()) {
            int size = (int) fch.size();
            ByteBuffer buffer = ByteBuffer.allocateDirect(size);
            if (fch.read(buffer) != size || buffer.limit() != size)
                throw new IOException("The raw file '" + file.getName() + "' could not be properly read.");
            return buffer;
        }
    }

    /**
     * Copies at most sizeLimit bytes from the buffer's current position into os through buf, in
     * chunks no larger than buf. The buffer position advances, so repeated calls continue where
     * the last one stopped. Example: with 1000 bytes remaining, a limit of 502 and a 4096-byte
     * buf, one 502-byte chunk is copied.
     */
    private static void fastCopy (@NonNull OutputStream os, @NonNull ByteBuffer buffer, int sizeLimit, @NonNull byte[] buf) throws IOException {
        int       writtenLimit = sizeLimit;
        int       readBytes;

        while (writtenLimit > 0 && buffer.hasRemaining()) {
            readBytes = Math.min(buffer.remaining(), Math.min(writtenLimit, buf.length));
            buffer.get(buf, 0, readBytes);
            os.write(buf, 0, readBytes);
            writtenLimit -= readBytes;
        }
    }

    /**
     * Splits the buffer into ZIP parts. If a part reaches the size limit, the whole buffer is
     * compressed again with twice as many parts.
     */
    private static @NonNull List<ByteBuffer> compress(@NonNull  String       fileName,
                                                      @IntRange(from = 1) int divisor,
                                                      @NonNull  ByteBuffer   buffer,
                                                      @Nullable List<ByteBuffer> outBuffer,
                                                      @Nullable byte[]       buf,
                                                      int                    sizeLimit) throws Exception {
        ZipEntry      ze;
        int           done;
        // Integer division drops a remainder smaller than divisor, so adding divisor lets divisor
        // parts cover every byte. Example: 1000 bytes with divisor 2 gives 502 per part, so the
        // parts are 502 and 498. Each newly allocated output buffer holds sizeLimit bytes.
        int           partSize  = ((int) ((long) buffer.limit() / (long) divisor)) + (divisor);
        // Passing the previous list on recursion lets a retry reuse the direct buffers already
        // allocated; they are cleared before being written again.
        List<ByteBuffer> ret    = (outBuffer == null ? new LinkedList<>() : outBuffer);
        byte[]        byteSelf  = (buf == null ? new byte[4096] : buf);

        // Every attempt, including a retry with a larger divisor, must start again from the first
        // byte.
        buffer.rewind();

        done = 0;
        while (buffer.hasRemaining()) {
            // The done index reuses a buffer left from an earlier attempt when one exists, and
            // otherwise allocates a new one.
            if (ret.size() == done)
                ret.add(ByteBuffer.allocateDirect(sizeLimit));
            else
                ret.get(done).clear();

            // DirectOutputStream writes straight into the fixed-size buffer, so ZIP data beyond
            // sizeLimit raises BufferOverflowException, including data written when the streams
            // close at the end of the try.
            try (DirectOutputStream dos = new DirectOutputStream(ret.get(done)); ZipOutputStream zos = new ZipOutputStream(dos)) {
                // Entry names carry part and total; for example, the second of four parts of
                // app.log is app.log.02_04.
                ze = new ZipEntry(fileName + "." + fpos(done + 1) + "_" + fpos(divisor));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ze.setCreationTime(FileTime.fromMillis(System.currentTimeMillis()));
                else ze.setTime(System.currentTimeMillis());
                ze.setComment("ZIP part " + (done + 1) + "/" + divisor);
                zos.putNextEntry(ze);
                // Copies the next partSize bytes, so the last part takes whatever remains.
                fastCopy(zos, buffer, partSize, byteSelf);
                zos.closeEntry();
            } catch (BufferOverflowException e) {
                // The part did not fit, so compression starts over with twice as many smaller
                // parts: divisor 1 becomes 2, then 4.
                return compress(fileName, (divisor * 2), buffer, ret, byteSelf, sizeLimit);
            }

            // Flip sets the limit to the number of compressed bytes written, ready for
            // saveCompressed.
            ret.get(done).flip();
            // A part that fills the buffer exactly is also retried. FileAsEMail rejects a file
            // whose length reaches its limit, and uploadInternal passes the same value for both.
            if (ret.get(done).limit() >= sizeLimit) {
                return compress(fileName, (divisor * 2), buffer, ret, byteSelf, sizeLimit);
            }

            done += 1;
        }

        return ret;
    }

    /**
     * Writes each buffer to a sibling of the source file named with position and total, for
     * example app.log.01_03.zip, using one channel write per part. It returns the files in list
     * order.
     */
    private static @NonNull List<File> saveCompressed (@NonNull File file, @NonNull List<ByteBuffer> compressed) throws Exception {
        List<File>    ret = new LinkedList<>();

        int pos = 1;
        for (ByteBuffer b : compressed) {
            File f = new File(file.getParentFile(), file.getName() + "." + fpos(pos) + "_" + fpos(compressed.size()) + ".zip");
            try (FileOutputStream fos = new FileOutputStream(f); FileChannel fch = fos.getChannel()) {
                fch.write(b);
            }

            ret.add(f);
            pos += 1;
        }

        return ret;
    }

    /**
     * Extracts the number between the "yellowfleetapp" prefix length and the last dot, so
     * yellowfleetapp3.log gives 3. A name like yellowfleetapp.log, whose last dot lies at index
     * 14, gives 0. The characters in that range must be digits or parseInt throws.
     */
    private static int getOrder (@NonNull File file) {
        String fName = file.getName();
        int index = fName.lastIndexOf('.');
        if (index > "yellowfleetapp".length())
            return Integer.parseInt(fName.substring("yellowfleetapp".length(), index));
        return 0;
    }

    /**
     * Rejects an empty set with NoSuchElementException. Each file is compressed with fileLimit as
     * the part limit, and each part is sent through one shared FileAsEMail. All parts and sources
     * are collected for deletion.
     */
    private void uploadInternal(@NonNull Set<File> logfiles, int fileLimit) throws Exception {
        if (logfiles.isEmpty())
            throw new NoSuchElementException("The logger is done. No log files available.");

        int           size;
        List<File>    zipFiles;

        List<File> lf = new LinkedList<>(logfiles);
        // Sorts by getOrder in descending order, so orders 1, 3, 2 become 3, 2, 1.
        if (lf.size() > 1)
            Collections.sort(lf, (rFile, lFile) -> (getOrder(lFile) - getOrder(rFile)));

        List<ChainableFuture<Void>> futures = new ArrayList<>();
        Set<File>                   delLog  = new HashSet<>();

        // The HTTP step of every upload runs on this named queued executor inside FileAsEMail.
        Executor qe = QueuedExecutor.Pool.instance().byName("dev.upload.QE");
        // Each send consumes the builder state of fae, so the add calls and their send must stay
        // together within one loop step.
        FileAsEMail    fae = new FileAsEMail(qe, fileLimit);

        // Counts down while iterating, so the first file sent is labelled part N/N and the last
        // one part 1/N.
        size = lf.size();

        for (File log : lf) {
            zipFiles = saveCompressed(log, compress(log.getName(), 1, openRaw(log), null, null, fileLimit));
            // Reversed so the highest-numbered ZIP is sent first. freeId counts down alongside, so
            // with three parts the meta text reads ZIP 3/3, 2/3, 1/3 for files .03_03, .02_03,
            // .01_03.
            Collections.reverse(zipFiles);

            int freeId = zipFiles.size();
            for (File f : zipFiles) {
                futures.add(fae.addFile(f.getCanonicalPath())
                        .addImei(DeviceIdentification.get().getImei())
                        .addMeta("File '" + log.getName() + "' part " + size + "/" + lf.size() + " - ZIP " + freeId + "/" + zipFiles.size()).send());
                delLog.add(f);
                freeId -= 1;
            }

            delLog.add(log);
            size -= 1;
        }

        // Deletion happens only after join returns; if join throws, no file is deleted.
        if (!futures.isEmpty()) {
            ChainableFuture.allOf(futures.toArray(new ChainableFuture[0])).join();
            //noinspection Convert2MethodRef
            delLog.forEach(file -> IGNORE_RESULT(file.delete()));
        }
    }

    /**
     * Keeps seen UUIDs in _dev/pna154ids.data as 16-byte records of two big-endian longs. It
     * returns true when cmpUuid is already recorded; otherwise it adds the UUID, rewrites the
     * whole file and returns false. It is synchronized so that concurrent checks don't lose each
     * other's writes.
     */
    private static synchronized boolean checkIdAvailable (@NonNull UUID cmpUuid) throws Exception {
        final File    path = new File(YellowFleetApp.getAppContext().getFilesDir(), "_dev");
        if (!path.isDirectory() && !path.mkdir())
            throw new IOException("The local development space is not available.");

        Set<UUID>     knownUuid = new HashSet<>();
        int           size;
        File          idFile = new File(path, "pna154ids.data");

        // Integer division ignores a trailing partial record, so a 40-byte file yields 2 UUIDs
        // from its first 32 bytes.
        if (idFile.exists() && (size = ((int) idFile.length() / 16)) > 0) {
            ByteBuffer buf = ByteBuffer.allocateDirect(size * 16);
            try (FileInputStream fis = new FileInputStream(idFile); FileChannel fch = fis.getChannel()) { fch.read(buf); }

            // The stored IDs are used only if one read filled the buffer; otherwise the known set
            // stays empty.
            if (buf.remaining() == 0) {
                buf.rewind();
                do {
                    knownUuid.add(new UUID(buf.getLong(), buf.getLong()));
                } while (buf.remaining() >= 16);
            }
        }

        if (knownUuid.contains(cmpUuid))
            return true;

        knownUuid.add(cmpUuid);
        // The file is rewritten from the set, so a UUID is stored once and the record order
        // follows HashSet iteration.
        ByteBuffer buf = ByteBuffer.allocateDirect(knownUuid.size() * 16);
        for (UUID id : knownUuid)
            buf.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        buf.flip();

        try (FileOutputStream fos = new FileOutputStream(idFile); FileChannel fch = fos.getChannel()) {
            fch.write(buf);
        }

        // A partial write leaves bytes in the buffer and is reported as an error.
        if (buf.remaining() != 0)
            throw new IllegalStateException("Wrong file");

        return false;
    }

    /**
     * Runs asynchronously and completes exceptionally when args is null, has fewer than seven
     * fields, holds no parseable UUID in field 5, or carries a UUID that was already used.
     */
    private ChainableFuture<Void> isUnique(@Nullable String[] args) {
        return ChainableFuture.runAsync(() -> {
            if (args == null)
                throw new IllegalArgumentException("PNA 154 does not have a content (null-pointer).");
            if (args.length < 7)
                throw new IllegalArgumentException("PNA 154 has a wrong format.");

            UUID  inUuid = UUID.fromString(args[5]);
            if (checkIdAvailable(inUuid))
                throw new FileAlreadyExistsException("The UUID '" + inUuid + "' already exists.");
        });
    }

    /**
     * Public entry point that uploads log files without a UUID check.
     */
    public ChainableFuture<Void> logFiles () { return logFiles(null); }

    /**
     * Log parts are limited to 65536 bytes. With a status future, saving the log files is chained
     * behind it.
     */
    private ChainableFuture<Void> logFiles (@Nullable ChainableFuture<Void> statusFuture) {
        if (statusFuture == null)
            return ChainableFuture.produceAsync(() -> Logger.get().saveLogfilesTemporary()).thenAcceptAsync(logFiles -> uploadInternal(logFiles, 65536));
        else
            return statusFuture.thenApplyAsync(void_ -> Logger.get().saveLogfilesTemporary()).thenAcceptAsync(logFiles -> uploadInternal(logFiles, 65536));
    }

    /**
     * createDatabaseBackup() is called immediately, so the backup is built while the UUID check
     * runs and the two results are combined afterwards. Because the backup is copied into the
     * cache backup directory, the ZIP parts land beside the copy, and the delete in uploadInternal
     * removes the copy rather than the original. Backup parts may reach 720896 bytes, eleven times
     * the log limit.
     */
    private ChainableFuture<Void> dbBackup (@NonNull ChainableFuture<Void> statusFuture) {
        return statusFuture.thenCombineAsync(YellowFleetApp.createDatabaseBackup(), (v, backupFile) -> {
            if (!StorageUtils.StoragePath.BACKUP.fullPath().isDirectory())
                throw new FileNotFoundException("The backup directory does not exist");

            Set<File> ret = new HashSet<>();
            File bckDir = new File(YellowFleetApp.getAppContext().getCacheDir(), "backup");
            if (!bckDir.isDirectory() && !bckDir.mkdir())
                throw new IllegalStateException("Can't create a temporary directory");

            File copy = new File(bckDir, backupFile.getName());
            StorageUtils.copy(backupFile, copy);
            ret.add(copy);
            return ret;
        }).thenAcceptAsync(logFiles -> uploadInternal(logFiles, 720896));
    }

    /**
     * Wraps the backup file in a one-element set, so uploadInternal deletes that file and its
     * parts after the upload.
     */
    private ChainableFuture<Void> singleBackupAsFile (@NonNull ChainableFuture<File> backupFuture, @NonNull ChainableFuture<Void> statusFuture) {
        return statusFuture.thenCombineAsync(backupFuture, (v, backupFile) -> Collections.singleton(backupFile)).thenAcceptAsync(logFiles -> uploadInternal(logFiles, 720896));
    }

    /**
     * Entry point for PNA 154. Field 6 picks the content only when at least eight fields exist and
     * field 6 is not "0"; any other case, null args included, uploads log files. Field 6 must then
     * be numeric for parseInt. In each backup case the backup is requested before the UUID check
     * is started, because arguments are evaluated left to right.
     */
    public void silence (@Nullable String[] args) {
        ActionManager.Completer complete = ActionManager.instance().begin(ModuleIdentifiers.DEV_CONTENT_UPLOAD);

        ChainableFuture<Void> action;

        if (args != null && args.length >= 8 && !args[6].equals("0")) {
            switch (Integer.parseInt(args[6])) {
                case 2:
                    action = singleBackupAsFile(StatisticManager.instance().createBackup(), isUnique(args));
                    break;
                case 3:
                    action = singleBackupAsFile(DatabaseHelper.createBackup(), isUnique(args));
                    break;
                case 4:
                    action = singleBackupAsFile(TourStorage.instance().createBackup(), isUnique(args));
                    break;
                case 5:
                    action = singleBackupAsFile(ChainableFuture.produceAsync(() -> InvCore.storage_createBackup(YellowFleetApp.getAppContext())), isUnique(args));
                    break;
                case 6:
                    // Here the backup future's result is passed directly to uploadInternal as the
                    // file set, with the backup limit.
                    action = isUnique(args).thenAcceptBothAsync(Localization.createBackup(), (void_, backupFile) -> uploadInternal(backupFile, 720896));
                    break;
                case 7:
                    action = singleBackupAsFile(ApiCore.createCacheBackup(YellowFleetApp.getAppContext(),
                            QueuedExecutor.Pool.instance().byName("AG.common")), isUnique(args));
                    break;
                default:
                    action = dbBackup(isUnique(args));
                    break;
            }
        }
        else
            action = logFiles(isUnique(args));

        // makeSuccess ends the action whatever the outcome; a failure is also reported as a PNA 18
        // error carrying the origin exception.
        action.whenCompleteAsync((Completer<Void>) (void_, throwable) -> {
            complete.makeSuccess();
            if (throwable != null)
                PNAProcessor.number(18)
                        .addValues(PNAProcessor.PNA18Type.ERROR.toPna(), "Developer upload: " + ChainableFuture.extractOriginException(throwable)).handle();
        });
    }

    /**
     * Discards a return value on purpose, here the boolean returned by File.delete.
     */
    private static <T> void IGNORE_RESULT (@Nullable T obj) {}

    /**
     * An OutputStream over a fixed ByteBuffer. put throws BufferOverflowException once the buffer
     * is full, which compress relies on to detect an oversized part. Only write(int) is
     * overridden, so array writes go through it byte by byte.
     */
    private static class DirectOutputStream extends OutputStream {
        private final @NonNull ByteBuffer mContainer;

        private DirectOutputStream(@NonNull ByteBuffer container) {
            super();
            mContainer = container;
        }

        @Override
        public void write(int b) { mContainer.put((byte) b); }
    }
}
