/*
 * Runs as a WorkManager job that deletes downloaded media files whose hash table row was requested
 * more than 28 days ago. It rebuilds each file name from the row's hash and mime the same way
 * Download stores it. Table rows are left unchanged, and only files that exist and are actually
 * deleted are counted.
 */
package de.belmeza.yellowfleetapp.core.files;

import android.content.Context;
import android.database.Cursor;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.provider.FileProvider;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** Worker class to delete downloaded files older DELETE_OLDER_THAN_MILLIS. */
public class FileCleanupWorker extends Worker {
    /**
     * 28 days is 28 × 86,400,000 = 2,419,200,000 milliseconds.
     */
    private static final long DELETE_OLDER_THAN_MILLIS = TimeUnit.DAYS.toMillis(28);

    public static final String TAG = "FileCleanupWorker";

    public FileCleanupWorker(Context pContext, WorkerParameters pWorkerParams) {
        super(pContext, pWorkerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        long aTimeLimit = System.currentTimeMillis() - DELETE_OLDER_THAN_MILLIS;
        // Only the hash and mime columns are read; a row whose requested value is NULL fails the
        // SQL comparison and is never selected.
        try (Cursor aCursor = YellowFleetApp.getAppContext().getContentResolver().query(
                FileProvider.getUri(FileProvider.CONTENT_FILE),
                new String[]{"hash", "mime"},
                "requested < ?",
                new String[]{String.valueOf(aTimeLimit)},
                null)) {

            if (aCursor != null) {
                int aDeleted = 0;
                while(aCursor.moveToNext()) {
                    String aFileName = aCursor.getString(0);
                    String aMime = aCursor.getString(1);

                    File aFile = new File(StorageUtils.StoragePath.MEDIA_FILES.fullPath(), aFileName + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(aMime));
                    // Missing files are skipped, and the counter grows only when the delete
                    // succeeds.
                    if (aFile.isFile() && StorageUtils.delete(aFile)) aDeleted++;
                }
                if (aDeleted > 0) Logger.get().d(TAG, "Media files deleted: " + aDeleted);
            }
        } catch (Exception e) {
            // Errors are only logged, and the worker still falls through to return success.
            Logger.get().e(TAG, e.getMessage(), e);
        }
        return Result.success();
    }
}
