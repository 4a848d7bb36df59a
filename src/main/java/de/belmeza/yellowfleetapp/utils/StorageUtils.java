/*
 * Maps the app's named storage locations onto real directories and offers general file helpers for
 * sizing, copying, moving, deleting, reading and writing files. Each StoragePath entry holds an
 * origin plus a relative path built from its parent entry. fullPath() turns that into a directory
 * at call time; for app-internal entries it follows the external-or-internal choice that
 * useExternalStorage makes once and then keeps. resolveFilePath uses findCommonPath and the
 * StoragePath entries to find files whose stored absolute path no longer exists. migrateRoot moves
 * a legacy root folder with copyDir. Telemetry exports log files and database backups into a
 * user-chosen document tree.
 */
package de.belmeza.yellowfleetapp.utils;

import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.QueuedExecutor;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystemException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

@SuppressWarnings("unused")
public class StorageUtils {

    /**
     * Preference key for the storage decision. It is the class name joined directly to the suffix
     * with no separator, and it stores 0 (internal) or 1 (external).
     */
    private static final String KEY_USE_EXTERNAL_STORAGE = StorageUtils.class.getName() + "use.ex.storage";

    /**
     * Name of the app's root folder. It is used under the app storage base, as the legacy folder
     * on external storage in migrateRoot, and as the anchor that resolveFilePath searches for in
     * stale paths.
     */
    private static final String YF_ROOT_DIRECTORY     = "BelmeZaFleet";

    private static final String YF_BACKUP_DIRECTORY   = "Backup";
    private static final String YF_LOG_DIRECTORY      = "Logs";
    private static final String YF_MEDIA_DIRECTORY    = "Media";
    private static final String YF_ORDER_DIRECTORY    = "Order";
    private static final String YF_MESSAGE_DIRECTORY  = "Message";
    private static final String YF_DIALOG_DIRECTORY   = "Dialog";
    private static final String YF_FILES_DIRECTORY    = "Files";

    /**
     * Cached three-state decision: -1 not yet decided, 0 internal, 1 external. It is shared by all
     * callers and guarded by the synchronized accessor.
     */
    private static int gUseExternalStorage = -1;

    /**
     * The decision is made once and written to preferences, so later changes to mount state do not
     * move the storage base between launches. Preferences are read only while the cache is still
     * -1.
     */
    public static synchronized boolean useExternalStorage(Context context) {
        if(gUseExternalStorage < 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            gUseExternalStorage = prefs.getInt(KEY_USE_EXTERNAL_STORAGE, -1);
            if(gUseExternalStorage < 0) {
                String state = Environment.getExternalStorageState();
                // External storage is chosen only if the app's external files directory exists and
                // the medium is mounted; otherwise everything stays in internal storage for good.
                if (context.getExternalFilesDir(null) != null && state.equals(Environment.MEDIA_MOUNTED)) {
                    gUseExternalStorage = 1;
                }
                else {
                    gUseExternalStorage = 0;
                }
                prefs.edit().putInt(KEY_USE_EXTERNAL_STORAGE, gUseExternalStorage).apply();
            }
        }
        return gUseExternalStorage != 0;
    }

    /**
     * Free bytes on the volume that holds the external storage directory, as available blocks
     * times block size, e.g. 1000 blocks of 4096 bytes give 4096000. Any failure yields 0 rather
     * than an exception.
     */
    public static long getAvailableStorage() {
        try {
            String path = Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(path);
            long blockSize;
            long availableBlocks;
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
            return availableBlocks * blockSize;
        }
        catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Creates only the last path level, so the parent must already exist. A path that already
     * exists is accepted without checking that it is a directory.
     */
    public static void mkdir(File file) throws IOException {
        if (!file.exists())
            if (!file.mkdir())
                throw new IOException("The directory '" + file + "' could not be created.");
    }

    /**
     * Integer division picks the unit. 1572864 gives "1.5MB" with up to two decimals, 2047 gives
     * "1KB" because KB is truncated, and 1023 gives "1023B". Sizes in GB and above are still shown
     * as MB.
     */
    public static String size(long size) {
        // GB ZU GROSS... TB, PB ...
        if (size / 1048576L > 0L)
            return new DecimalFormat("#.##").format(size / 1048576.0F) + "MB";
        if (size / 1024L > 0L)
            return size / 1024L + "KB";
        return size + "B";
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. The &&
     * short-circuit stops attempting later children after the first failure. Failure is reported
     * by IOException, so the method never returns false.
     */
    public static boolean delete(File file) throws IOException {
        if (!file.exists())
            throw new FileNotFoundException("File does not exist.");
        boolean allDeleted = true;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null) {
                for (File child : files) {
                    allDeleted = allDeleted && delete(child);
                }
            }
        }
        if(!allDeleted || !file.delete())
            throw new IOException("Delete failed.");
        return true;
    }

    /**
     * The destination is truncated (append false), and the whole source size is requested in a
     * single transferFrom call.
     */
    public static void copy(File src, File dst) throws IOException {
        try(FileInputStream  inStream = new FileInputStream(src);
            FileOutputStream outStream = new FileOutputStream(dst,false)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        }
    }

    public static byte[] readFile(File file) throws IOException {
         // Goes through a file Uri, so File and content Uri reads share one code path through the
         // content resolver.
         return readFile(Uri.fromFile(file));
    }

    /**
     * Loads the whole stream into memory in 4096-byte chunks. The app context must already be
     * available.
     */
    public static byte[] readFile(Uri uri) throws IOException {
        try(InputStream inputStream = YellowFleetApp.getAppContext().getContentResolver().openInputStream(uri);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            int bytesRead;
            byte[] data = new byte[4096];
            while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, bytesRead);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Decodes the content as UTF-8 into one String, reading 2048 chars at a time.
     */
    public static String readFileAsText(Uri uri) throws IOException {
        try(InputStream in = YellowFleetApp.getAppContext().getContentResolver().openInputStream(uri)) {
            try (InputStreamReader inputStreamReader = new InputStreamReader(in, "UTF-8")) {
                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    char[] inputBuffer = new char[2048];
                    int n;
                    while ((n = bufferedReader.read(inputBuffer)) >= 0) {
                        // Append any text read from the stream
                        if (n > 0) {
                            stringBuilder.append(inputBuffer, 0, n);
                        }
                    }
                    return stringBuilder.toString();
                }
            }
        }
    }

    public static void writeFile(File aFile, byte[] aContent) throws IOException {
        writeFile(aFile, ByteBuffer.wrap(aContent));
    }

    /**
     * Writes from the buffer's current position but compares the count with limit(), so the buffer
     * is expected at position 0, as wrap() gives. The rewind lets the caller write the same buffer
     * again.
     */
    public static void writeFile(File aFile, ByteBuffer buffer) throws IOException {
        try(FileOutputStream outStream = new FileOutputStream(aFile)) {
            int written = outStream.getChannel().write(buffer);
            if(written != buffer.limit()) {
                throw new IOException("Written " + written + ", expected " + buffer.limit());
            }
            buffer.rewind();
        }
    }

    // Write inStream to file, uncompressing GZipped content if requested
    public static void writeFile(File outputFile, InputStream inStream, boolean uncompress) throws IOException {
        byte[] data = new byte[2048];
        int size;

        // Here the GZIPInputStream is a managed resource, so closing it also closes inStream; the
        // plain branch leaves inStream open for the caller. Resources close in reverse order, so
        // bufOut is flushed into outStream before the file is closed.
        if(uncompress) {
            try(FileOutputStream outStream   = new FileOutputStream(outputFile);
                BufferedOutputStream bufOut  = new BufferedOutputStream(outStream);
                GZIPInputStream decompressStream = new GZIPInputStream(inStream)) {
                while ((size = decompressStream.read(data)) >= 0) {
                    if(size > 0) bufOut.write(data, 0, size);
                }
            }
        }
        else {
            try(FileOutputStream outStream   = new FileOutputStream(outputFile);
                BufferedOutputStream bufOut  = new BufferedOutputStream(outStream)) {
                while ((size = inStream.read(data)) >= 0) {
                    if(size > 0) bufOut.write(data, 0, size);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match against three types only, e.g. "image/JPEG" or "image/webp"
     * gives false.
     */
    public static boolean isImage(String mimeType) {
        return mimeType.equals("image/jpeg") || mimeType.equals("image/gif") || mimeType.equals("image/png");
    }

    public static String getFileNameWithoutExtension(File file) {
        String fileName = file.getName();
          // dotPos > 0 leaves hidden names such as ".profile" whole, and only the last extension
          // is cut, so "a.tar.gz" becomes "a.tar".
          int dotPos = fileName.lastIndexOf(".");
        if (dotPos > 0)
            return fileName.substring(0, dotPos);
        return fileName;
    }

    /**
     * The result starts with the absolute path of the start directory itself, followed by the
     * matching entries as absolute paths.
     */
    public static String[] listFiles(String path, String filter, boolean recursive) {
        ArrayList<String> result = new ArrayList<>();
        list(result, path, filter, recursive);
        return result.toArray(new String[0]);
    }

    private static void list(ArrayList<String> result, String path, String filter, boolean recursive) {
        File rootElement = new File(path);
        // An empty filter or "*" matches everything; otherwise the name must contain the filter as
        // a substring. The filter applies to directories too, so recursion only enters directories
        // whose names match.
        File[] nextElements = rootElement.listFiles((dir, name) -> {
            if(filter.isEmpty() || filter.equals("*")) return true;
            return name.contains(filter);
        });
        result.add(rootElement.getAbsolutePath());
        if(nextElements != null) {
            for (File element : nextElements) {
                result.add(element.getAbsolutePath());
                if (element.isDirectory() && recursive) {
                    list(result, element.getAbsolutePath(), filter, true);
                }
            }
        }
    }

    /**
     * Checks preconditions first, so nothing is copied when the source is unreadable, the source
     * is not writable for a move, or the target is an existing non-writable directory or a file.
     * mkdirs creates any missing parents of the target.
     */
    public static void copyDir(File srcDir, File dstDir, boolean move) throws Exception {
        if (!srcDir.isDirectory() || !srcDir.canRead())
            throw new IllegalArgumentException("The source should be an existing directory.");
        if (move && !srcDir.canWrite())
            throw new IllegalArgumentException("The source should have a write access.");

        if (dstDir.exists() && (!dstDir.isDirectory() || !dstDir.canWrite()))
            throw new IllegalArgumentException("The destination should be a directory with write access.");
        else if (!dstDir.exists()) {
            if (!dstDir.mkdirs())
                throw new OperationApplicationException("The target directory could not be created.");
        }

        copyRecursive(srcDir, dstDir, move);
    }

    /**
     * Copies the files of one level, then recurses into its subdirectories. A single mkdir is
     * enough here because the parent target was created one level up.
     */
    private static void copyRecursive(File srcDir, File dstDir, boolean move) throws Exception {
        if (!dstDir.exists())
            if (!dstDir.mkdir())
                throw new OperationApplicationException("The target directory '" + dstDir.getCanonicalPath() + "' could not be created.");

        File[] files = srcDir.listFiles(candidate -> candidate.isFile());
        if (files != null) {
            for (File file : files) {
                File dstFile = new File(dstDir, file.getName());
                // An existing target file is deleted before the copy; if it cannot be deleted, the
                // whole operation aborts.
                if (dstFile.exists() && !dstFile.delete())
                    throw new OperationApplicationException("The target file '" + dstFile.getCanonicalPath() + "' could not be re-opened.");
                try (FileInputStream inStream = new FileInputStream(file); FileOutputStream oStream = new FileOutputStream(dstFile)) {
                    FileChannel iChannel = inStream.getChannel();
                    FileChannel oChannel = oStream.getChannel();
                    oChannel.transferFrom(iChannel, 0, iChannel.size());
                }
                // The source file is removed only after its streams are closed; a failed delete is
                // ignored and leaves the file behind.
                if (move)
                    file.delete();
            }
        }

        files = srcDir.listFiles(candidate -> candidate.isDirectory());
        if (files != null)
            for (File file : files)
                copyRecursive(file, new File(dstDir, file.getName()), move);
        // Runs after all children are handled, so the delete succeeds only if every child was
        // removed; otherwise the source directory stays.
        if (move)
            srcDir.delete();
    }

    public static File resolveFilePath(String filePath) throws IOException {
        // The path is first tried exactly as given. Any failure falls through to the search inside
        // the app's tree.
        try {
            return normalizeFilePath(filePath);
        }
        catch (Throwable ignored) {}

        // When the path no longer exists as given, the part from the first "BelmeZaFleet" onward
        // is matched against each StoragePath in declaration order and rebased onto that entry's
        // current location. The first candidate that exists wins. E.g.
        // ".../0/BelmeZaFleet/Media/Order/a.jpg" matches ROOT as "BelmeZaFleet" and is tried
        // as ROOT's full path plus "Media/Order/a.jpg".
        int yfRootIndex = filePath.indexOf(YF_ROOT_DIRECTORY);
        if (yfRootIndex >= 0) {
            String fileSubPath = filePath.substring(yfRootIndex);
            for(StoragePath storagePath : StoragePath.values()) {
                String commonPath = findCommonPath(fileSubPath, storagePath.relativePart());
                // Entries with an empty relative part, such as ORIGIN and UPDATES, never match,
                // because findCommonPath returns "" for an empty input.
                if(!commonPath.isEmpty())
                    try {
                        // The +1 skips the separator after the common part. The catch moves on to
                        // the next entry when the rebased file does not exist.
                        return normalizeFilePath(new File(storagePath.fullPath(), fileSubPath.substring(commonPath.length() + 1)));
                    }
                    catch (Exception ignored) { }
            }
        }

        throw new FileNotFoundException("The file '" + filePath + "' could not be found in the YF directory tree.");
    }

    public static File normalizeFilePath(String aFileName) throws IOException {
        return normalizeFilePath(new File(aFileName));
    }

    /**
     * The file must exist; getCanonicalPath then resolves ".." parts and symbolic links.
     */
    public static File normalizeFilePath(File otherFile) throws IOException {
        if(!otherFile.exists())
            throw new FileNotFoundException("The file '" + otherFile + "' does not exist.");
        // remove all '../'s
        return new File(otherFile.getCanonicalPath());
    }

    /**
     * Returns the longest common prefix that ends at a separator, or the whole shorter string if
     * it matches completely. "a/b/c" and "a/b/d" give "a/b"; "BelmeZaFleet/Media/x" and
     * "BelmeZaFleet/Backup" give "BelmeZaFleet".
     */
    public static String findCommonPath(String path1, String path2) {
        int maxLen = Math.min(path1.length(), path2.length());
        if (maxLen == 0)
            return "";

        int slashPos = 0;
        int i = 0;
        do {
            char c1 = path1.charAt(i);
            char c2 = path2.charAt(i);

            // A '/' in one path and a '\' in the other count as equal separators, so mixed-style
            // paths still compare.
            if ((c1 == '/' || c1 == '\\') && (c2 == '/' || c2 == '\\')) {
                slashPos = i;
            }
            else if (c1 != c2)
                break;
            else if (i == (maxLen - 1))
                slashPos = maxLen;

            i++;
        }
        while (i < maxLen);

        if (slashPos > 0) {
            // Other-style separators in the result become the platform separator; on Android,
            // backslashes turn into '/'.
            final String fromSlash = File.separatorChar == '\\' ? "/" : "\\";
            String result = path1.substring(0, slashPos);
            return result.replace(fromSlash, File.separator);
        }

        return "";
    }

    /**
     * Moves the legacy root folder from the top of external storage into ROOT's current location.
     * This runs only for UPGRADE with version at most 4060 and only when that folder exists.
     */
    public static void migrateRoot(YellowFleetApp.UpgradeStatus status, int version) throws Exception {
        // On upgrade from older versions, move the root directory from the external storage into the app's storage root
        if(status == YellowFleetApp.UpgradeStatus.UPGRADE && version <= 4060) {
            File externalRootDir = new File(Environment.getExternalStorageDirectory(), YF_ROOT_DIRECTORY);
            if(externalRootDir.isDirectory()) {
                copyDir(externalRootDir, StoragePath.ROOT.ensureExist(), true);
            }
        }
    }

    /**
     * Named storage locations. Each entry keeps an origin that chooses the base directory and a
     * relative path that is appended to it. Entries built from a parent must be declared after
     * that parent.
     */
    public enum StoragePath {
        ORIGIN(PathOrigin.INTERNAL),
        ROOT(PathOrigin.INTERNAL, YF_ROOT_DIRECTORY),
        BACKUP(ROOT, YF_BACKUP_DIRECTORY),
        LOGGING(ROOT, YF_LOG_DIRECTORY),
        CFG_INSTALL(PathOrigin.PUBLIC_DOCUMENTS, YF_ROOT_DIRECTORY),
        UPDATES(ORIGIN, null),
        MEDIA_COMMON(ROOT, YF_MEDIA_DIRECTORY),
        MEDIA_ORDER(MEDIA_COMMON, YF_ORDER_DIRECTORY),
        MEDIA_MESSAGE(MEDIA_COMMON, YF_MESSAGE_DIRECTORY),
        MEDIA_DIALOG(MEDIA_COMMON, YF_DIALOG_DIRECTORY),
        MEDIA_FILES(MEDIA_COMMON, YF_FILES_DIRECTORY);

        private final PathOrigin mOrigin;
        private final String mPath;

        /**
         * Joins the fragments with the platform separator, e.g. CFG_INSTALL gets "BelmeZaFleet".
         * With no fragments the path is "", as for ORIGIN.
         */
        StoragePath(PathOrigin origin, String ... fragments) {
            mOrigin = origin;
            if(fragments.length == 0) {
                mPath = "";
            }
            else {
                StringBuilder pathBuilder = new StringBuilder();
                for (String frag : fragments) {
                    if (pathBuilder.length() > 0) {
                        pathBuilder.append(File.separatorChar);
                    }
                    pathBuilder.append(frag);
                }
                mPath = pathBuilder.toString();
            }
        }

        /**
         * Inherits the parent's origin and appends the fragment only when the parent path is
         * non-empty. For example, MEDIA_ORDER gets "BelmeZaFleet/Media/Order", while any child of
         * ORIGIN, such as UPDATES, keeps "".
         */
        StoragePath(StoragePath rootPath, String fragment) {
            mOrigin = rootPath.mOrigin;
            StringBuilder pathBuilder = new StringBuilder();
            if(!rootPath.mPath.isEmpty()) {
                pathBuilder.append(rootPath.mPath);
            }
            if(pathBuilder.length() > 0) {
                if(fragment != null && !fragment.isEmpty()) {
                    pathBuilder.append(File.separatorChar).append(fragment);
                }
            }
            mPath = pathBuilder.toString();
        }

        @Override
        public String toString() {
            // Returns the relative path, not the constant name, so string concatenation and
            // logging show the path.
            return mPath;
        }

        public String relativePart() {
            return mPath;
        }

        /**
         * Creates missing parent directories as well; an existing path is returned unchanged.
         */
        public File ensureExist() throws YfFileException, IllegalStateException {
            File path = fullPath();
            if(!path.exists()) {
                if(!path.mkdirs()) {
                    throw new YfFileException("The path '" + path.getAbsolutePath() + "' failed on create.");
                }
            }
            return path;
        }

        /**
         * Resolved on every call, so the result follows the current storage decision and context.
         * Throws IllegalStateException when there is no context or the base directory is
         * unavailable.
         */
        public File fullPath() throws IllegalStateException {
            if (YellowFleetApp.getAppContext() == null)
                throw new IllegalStateException("The application context is not available!");
            File orgDir = null;
            switch (mOrigin) {
                case INTERNAL: {
                        if (useExternalStorage(YellowFleetApp.getAppContext()))
                            orgDir = YellowFleetApp.getAppContext().getExternalFilesDir(null);
                        else
                            orgDir = YellowFleetApp.getAppContext().getFilesDir();
                    }
                    break;
                case PUBLIC_DOCUMENTS:
                    orgDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    break;
                // Any origin not handled above leaves orgDir null, which the check below turns
                // into an IllegalStateException.
                default:
                    break;
            }
            if (orgDir == null) {
                throw new IllegalStateException("The storage location '" + mOrigin + "' is not available.");
            }
            if(mPath.isEmpty())
                return orgDir;
            return new File(orgDir, mPath);
        }
    }

    private enum PathOrigin { INTERNAL, PUBLIC_DOCUMENTS }

    public static class YfFileException extends Exception {
        public YfFileException(String errorMessage) {
            super(errorMessage);
        }
    }

    /**
     * The export folder names are separate constants from the local ones, so backups land in
     * "Backups" even though they come from the local "Backup" directory.
     */
    public static class Telemetry {

        private static final String SUB_DIR_YF      = "BelmeZaFleet";
        private static final String SUB_DIR_BACKUP  = "Backups";
        private static final String SUB_DIR_LOG     = "Logs";

        /**
         * Only LOGGING and BACKUP are exported; other entries are skipped. Source files are
         * gathered while the target "BelmeZaFleet/Logs" or "BelmeZaFleet/Backups" in the
         * chosen tree is created and emptied on the "AG.common" executor. Copying starts once both
         * are ready, and the result completes when every copy has finished.
         */
        public static ChainableFuture<Void> publish(Uri targetDir, StoragePath ... telemetry) {
            Executor storageExecutor = QueuedExecutor.Pool.instance().byName("AG.common");
            LinkedList<ChainableFuture<Void>> copyFutures = new LinkedList<>();

            for(StoragePath path : telemetry) {
                // Both sources must deliver a Set<File>, as copyTelemetry expects in the cast
                // below.
                ChainableFuture source = null;
                if (path == StoragePath.LOGGING) {
                    source = ChainableFuture.produceAsync(() -> Logger.get().saveLogfilesTemporary());
                }
                else if (path == StoragePath.BACKUP) {
                    source = ChainableFuture.produceAsync(Telemetry::fetchDbBackups);
                }
                else continue;

                // Only LOGGING or BACKUP reach this point, so every entry other than LOGGING is
                // treated as BACKUP.
                String targetPath = path == StoragePath.LOGGING ? SUB_DIR_LOG : SUB_DIR_BACKUP;

                // The target folder is prepared on the storage executor and emptied before
                // copyTelemetry receives it together with the source file set.
                copyFutures.add(source.thenAcceptBothAsync(
                    ChainableFuture.produceAsync(() -> ensureTargetDir(targetDir, targetPath), storageExecutor).thenApplyAsync(Telemetry::cleanUpTargetDir),
                        (BiConsumer<Set<File>, DocumentFile>) Telemetry::copyTelemetry)
                );
            }

            return ChainableFuture.allOf(copyFutures.toArray(new ChainableFuture[0]));
        }

        /**
         * Fails fast unless the tree Uri resolves to a writable directory. Then it finds or
         * creates "BelmeZaFleet" and then the given subfolder beneath it.
         */
        private static DocumentFile ensureTargetDir(Uri targetDirUri, String targetDir) throws Exception {
            DocumentFile dstRootDir = DocumentFile.fromTreeUri(YellowFleetApp.getAppContext(), targetDirUri);
            if(dstRootDir == null || !dstRootDir.isDirectory() || !dstRootDir.canWrite()) {
                throw new IllegalStateException("The selected directory '" + targetDirUri + "' is wrong");
            }
            DocumentFile subDir = dstRootDir;
            // An existing entry with the same name is reused; otherwise a directory is created,
            // and a null from either step aborts with IOException.
            for(String pathFrag : Arrays.asList(SUB_DIR_YF, targetDir)) {
                DocumentFile tmp = subDir.findFile(pathFrag);
                if(tmp == null)
                    tmp = subDir.createDirectory(pathFrag);
                subDir = tmp;

                if(subDir == null) {
                    throw new IOException("The sub-folder '" + pathFrag + "' could not be created");
                }
            }
            return subDir;
        }

        /**
         * Subdirectories are left in place, and the first file that cannot be deleted aborts the
         * cleanup with FileSystemException.
         */
        private static DocumentFile cleanUpTargetDir(DocumentFile fileToClean) throws FileSystemException {
            // first we clean up the target dir, all files inside are deleted.
            for(DocumentFile unwanted : fileToClean.listFiles()) {
                if(unwanted.isFile()) {
                    if(!unwanted.delete()) {
                        throw new FileSystemException("The file '" + unwanted + "' could not be deleted");
                    }
                }
            }
            return fileToClean;
        }

        /**
         * Only plain files directly inside BACKUP are taken, with no recursion. An unreadable or
         * empty directory gives an empty set.
         */
        private static Set<File> fetchDbBackups() {
            // collect all db-backupfiles
            File[] files = StoragePath.BACKUP.fullPath().listFiles(candidate -> candidate.isFile());
            if (files == null || files.length == 0)
                return new HashSet<>();

            return new HashSet<>(Arrays.asList(files));
        }

        /**
         * Copies the files one after another in 4096-byte chunks, writing through the content
         * resolver into the document tree.
         */
        private static void copyTelemetry(Set<File> telemetryFiles, DocumentFile targetDir) throws Exception {
            byte[] data = new byte[4096];
            for (File file : telemetryFiles) {
                // Each file keeps its own name under the fixed MIME type "plain/text";
                // requireNonNull turns a failed creation into a NullPointerException.
                DocumentFile destFile = targetDir.createFile("plain/text", Objects.requireNonNull(file.getName()));
                try (FileInputStream fileInputStream = new FileInputStream(file);
                     OutputStream outputStream = YellowFleetApp.getAppContext().getContentResolver().openOutputStream(Objects.requireNonNull(destFile).getUri())) {
                    int bytesRead;
                    while ((bytesRead = fileInputStream.read(data, 0, data.length)) != -1) {
                        outputStream.write(data, 0, bytesRead);
                    }
                }
            }
        }
    }
}
