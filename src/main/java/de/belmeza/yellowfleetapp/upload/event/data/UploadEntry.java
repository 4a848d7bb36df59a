/*
 * Groups a database row with the file path, file index and queue id of one upload, and logs the
 * row's retry counter and the indexed file name when built.
 */
package de.belmeza.yellowfleetapp.upload.event.data;

import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;

public class UploadEntry {
    private static final String TAG = "UploadManager";

    public final PnfTable mRow;
    public final String mPath;
    public final int mFileIndex;
    public final int mQueueId;

    public UploadEntry(String path, int fileIdx, int queueId, PnfTable row) {
        mPath = path;
        mQueueId = queueId;
        mRow = row;
        mFileIndex = fileIdx;

        // fileIdx must be a valid index into row.UploadData, or construction throws.
        Logger.get().d(TAG, "Tries: " + row.RetryCounter + ", path: " + row.UploadData[fileIdx].fileName());
    }
}
