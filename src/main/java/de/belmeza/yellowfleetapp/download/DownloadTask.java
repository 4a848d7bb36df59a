/*
 * Base AsyncTask for one download row: it keeps that row's state in the DownloadProvider table,
 * keyed by download Id, in step with the task's life cycle. The constructor writes status 30.
 * onPreExecute sets the gzip flag and sends a portal notice. publishTaskProgress accepts either a
 * total-size pair or a byte count from the background work. onPostExecute either renames the temp
 * file onto mFile and starts an install or update, or maps mThrowable to a status/reason pair and
 * may delete the partial files. mDownload.Status is mirrored in memory by setDownloadStatus, and
 * the listener hears finish, error and progress events.
 */
package de.belmeza.yellowfleetapp.download;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import de.belmeza.yellowfleetapp.communication.InternetConnectionFailException;
import de.belmeza.yellowfleetapp.core.device.Device;
import de.belmeza.yellowfleetapp.core.utils.ServiceUtils;
import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.exceptions.ConnectionFailException;
import de.belmeza.yellowfleetapp.exceptions.FileAlreadyExistsException;
import de.belmeza.yellowfleetapp.exceptions.StorageException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.DownloadProvider;
import de.belmeza.yellowfleetapp.update.UpdateService;
import de.belmeza.yellowfleetapp.utils.GzipUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

/**
 * Base asynchronous task to download files.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DownloadTask extends AsyncTask<Void, Integer, Boolean> {

    protected static final String TEMP_SUFFIX = ".download";

    // Combines the caller's tag with the download Id, so log lines from concurrent tasks can be
    // told apart.
    protected final String TAG;

    protected Context mContext;
    protected DownloadTable mDownload;
    // Read by onPostExecute to choose the failure branch. A true result counts as success only
    // while this is null.
    protected Throwable mThrowable;

    protected File mFile;
    // Only renamed onto mFile on the success path; several failure branches delete both files.
    protected File mFileTemp;
    // Set from the two-value form of publishTaskProgress; -1 there is reported to the listener as
    // an error.
    protected int mTotalFileSize;
    // Added to mCurrentBytesDownloaded by getDownloadedBytes and the progress log line.
    protected int mBytesSoFarDownloaded;
    private int mCurrentBytesDownloaded;
    // Set only by cancel(); it does not stop the background thread, it only makes onPostExecute
    // take the failure path.
    protected boolean mIsCancelled;
    protected boolean mGZip;

    private double mDownloadSpeed;
    // Baseline for speed, set when the status first changes to 40.
    private long mDownloadTimestamp;
    // Progress is logged only when more than 2000 ms have passed since this time.
    private long mLogProgressTimestamp;

    private DownloadListener mListener;

    // download must not be null, since its Id is read before anything else.
    public DownloadTask(Context context, String tag, DownloadTable download) {
        TAG = tag + "(" + download.Id + ")";

        if (Logger.get().isEnabled()) Logger.get().d(TAG, tag + "() " + download);

        mIsCancelled = false;

        mContext = context;
        mDownload = download;

        // Writes status 30 and reason 0 before execution starts. saveSize 0 leaves the stored
        // downloaded size unchanged.
        setDownloadStatus((short) 30, (short) 0, "", 0);
    }

    // Subclasses must override this. The base returns false, so onPostExecute takes the final else
    // branch: reason 10, both files deleted, status 70.
    @Override
    protected Boolean doInBackground(Void... params) {
        // IMPORTANT: Must be overwritten.
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Set before doInBackground runs so background code can read it; true only for media type
        // 91.
        mGZip = mDownload.MediaType == 91;

        if (mDownload.MediaType == 90 || mDownload.MediaType == 91) {
            // The percentage comes from the database entry, not from the task's live byte
            // counters.
            sendPortalInformation(0, "Start Download (" + mDownload.Url + " " + getProgressPercent(mDownload) + "%)");
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "onPostExecute()");

        try {
            // Defaults for the failure path; branches that do not overwrite status leave it at 30.
            short status = 30;
            short reason = 60;
            String reasonMessage = "";
            int saveSize = 0;

            if (result && !mIsCancelled && mThrowable == null) {
                // The rename must happen before status 60 is written and the listener is told, so
                // both see the final file in place.
                mFileTemp.renameTo(mFile);
                setDownloadStatus((short) 60, (short) 0, "", 0);

                if (mListener != null)
                    mListener.finishDownload(this);

                if (mDownload.MediaType == 90 || mDownload.MediaType == 91) {
                    sendPortalInformation(0, "Download (" + mDownload.Url + ") erfolgreich.");

                    // On devices passing these Device checks, the APK is handed over through an
                    // install broadcast. All other devices start UpdateService instead.
                    if (    Device.get().isGarmin7()
                            || (Device.get().isGarmin6() && Device.get().Sdk() >= 3.8)) {
                        if (Logger.get().isEnabled()) Logger.get().i(TAG, "onPostExecute() Start Garmin silent update.");

                        Intent intent = new Intent("com.garmin.intent.action.INSTALL_APK");
                        intent.setData(Uri.fromFile(mFile));
                        // Names the broadcast action through which the install result is reported
                        // back.
                        intent.putExtra("install_result_callback_action", "de.belmeza.yellowfleetapp.ui.update.CALLBACK_APK_INSTALL");
                        mContext.sendBroadcast(intent);
                    }

                    else {
                        if (Logger.get().isEnabled()) Logger.get().i(TAG, "onPostExecute() Start update service.");
                        ServiceUtils.startService(mContext, new Intent(mContext, UpdateService.class));
                    }
                }
            }

            else {
                if (Logger.get().isEnabled()) Logger.get().d(TAG, "onPostExecute() Result: " + result + " IsCancelled: " + mIsCancelled, mThrowable);

                if (mListener != null)
                    mListener.errorDownload(this, mThrowable);

                // Records how much of the temp file exists; if mFileTemp is null the exception is
                // swallowed, saveSize stays 0 and the stored size is left alone.
                try {
                    saveSize = (int) mFileTemp.length();
                } catch (Exception ignore) { }

                // The first matching instanceof wins, so the order matters wherever one exception
                // type extends another.
                if (mThrowable instanceof InternetConnectionFailException) {
                    status = 30;
                    reason = 40;

                    sendPortalInformation(1, "Download (" + mDownload.Url + " " + getProgressPercent(mDownload) + "%) fehlerhaft. InternetConnectionFailException.");
                }

                else if (mThrowable instanceof ConnectionFailException) {
                    // Connection failures keep status 30 and leave both files on disk, unlike the
                    // branches that delete them.
                    status = 30;
                    reason = 30;

                    sendPortalInformation(1, "Download (" + mDownload.Url + " " + getProgressPercent(mDownload) + "%) fehlerhaft. Keine Verbindung zur Box.");
                }

                else if (mThrowable instanceof FileNotFoundException)
                    status = 70;

                else if (mThrowable instanceof FileAlreadyExistsException) {
                    reason = 50;
                    status = 70;
                }

                else if (mThrowable instanceof StorageException) {
                    // Storage errors delete both the final and the temp file before status 70 is
                    // recorded.
                    if (mFile != null && mFile.exists())
                        mFile.delete();

                    if (mFileTemp != null && mFileTemp.exists())
                        mFileTemp.delete();

                    reason = 80;
                    status = 70;
                }

                else if (mThrowable instanceof IllegalStateException) {
                    reason = 10;
                    reasonMessage = mThrowable.toString();

                    if (mFile != null && mFile.exists())
                        mFile.delete();

                    if (mFileTemp != null && mFileTemp.exists())
                        mFileTemp.delete();

                    status = 70;
                }

                else if (mThrowable instanceof TimeoutException || mThrowable instanceof SocketTimeoutException) {
                    reason = 10;
                    reasonMessage = mThrowable.toString();
                    sendPortalInformation(1, "Download (" + mDownload.Url + " " + getProgressPercent(mDownload) + "%) fehlerhaft. Timeout.");
                }

                else if (mThrowable instanceof WrongPackageIndexException) {
                    reason = 10;
                    reasonMessage = mThrowable.toString();
                    sendPortalInformation(1, "Download (" + mDownload.Url + " " + getProgressPercent(mDownload) + "%) fehlerhaft. WrongPackageIndex");
                }

                else {
                    // Also covers a null mThrowable, such as a false result or a cancelled task;
                    // the message is then empty.
                    reason = 10;

                    if (mThrowable != null)
                        reasonMessage = mThrowable.toString();

                    sendPortalInformation(1, "Download (" + mDownload.Url + " " + getProgressPercent(mDownload) + "%) fehlerhaft. Error: " + (mThrowable == null ? "" : mThrowable.toString()));

                    if (mFile != null && mFile.exists())
                        mFile.delete();

                    if (mFileTemp != null && mFileTemp.exists())
                        mFileTemp.delete();

                    status = 70;
                }

                // A single database write per failure, carrying the status, reason and saved size
                // chosen above.
                setDownloadStatus(status, reason, reasonMessage, saveSize);
            }
        } catch (Exception ex) {
            if (Logger.get().isEnabled()) Logger.get().a(TAG, "onPostExecute()", ex);
        }
    }

    /**
     * Get the download progress in percent (%).
     *
     * @param download The database entry of the download.
     * @return The percent value of the download size.
     */
    private int getProgressPercent(DownloadTable download) {
        int progress = 0;

        try {
            // Example: FileSize 2000 and DownloadedFileSize 500 give 100/2000*500 = 25.
            progress = (int) ((100d / (double) download.FileSize) * (double) download.DownloadedFileSize);
        } catch (Exception ex) {
            Logger.get().e(TAG, "getProgressPercent()", ex);
        }

        return progress;
    }

    /**
     * Implemented to publish the downloads progress.
     *
     * @param args The current progress status.
     */
    protected void publishTaskProgress(Integer... args) {
        // Two call shapes: two or more values mean args[1] is the total size; a single value is
        // the current byte count for this run.
        try {
            if (args.length > 1) {
                // Download values
                mTotalFileSize = args[1];

                if (Logger.get().isEnabled()) Logger.get().d(TAG, "publishTaskProgress() TotalFileSize: " + mTotalFileSize);

                // A total of -1 is passed to the listener as an error instead of being stored.
                if (mTotalFileSize == -1) {
                    if (mListener != null)
                        mListener.errorDownload(this, mThrowable);

                } else {
                    ContentValues values = new ContentValues();
                    values.put("updatetime", System.currentTimeMillis());
                    values.put("filesize", mTotalFileSize);

                    mContext.getContentResolver().update(DownloadProvider.CONTENT_URI,
                            values,
                            "_id = ? ",
                            new String[]{String.valueOf(mDownload.Id)});
                }
            } else {
                // Download progress values
                long currentTime = System.currentTimeMillis();
                // Needs setDownloadStatus(40, ...) to have run first; otherwise mDownloadTimestamp
                // is 0 and the elapsed time spans the whole epoch.
                long progressTime = (currentTime - mDownloadTimestamp) / 1000l;

                mCurrentBytesDownloaded = args[0];
                // Whole seconds, integer division: 300000 bytes after 10 s gives 30000 B/s. Under
                // one second the speed is reported as 0.
                mDownloadSpeed = progressTime == 0 ? 0 : (mCurrentBytesDownloaded / progressTime);

                if (mLogProgressTimestamp < currentTime - 2000) {
                    if (Logger.get().isEnabled())
                        Logger.get().d(TAG, "publishTaskProgress() "
                                + StorageUtils.size(mBytesSoFarDownloaded + mCurrentBytesDownloaded)
                                + " Speed: " + StorageUtils.size((long) mDownloadSpeed) + "/s"
                                + " Time: " + progressTime);

                    mLogProgressTimestamp = currentTime;
                }

                // Called on every progress value, unlike the throttled log.
                if (mListener != null)
                    mListener.updateProcess(this);
            }
        } catch (Exception ex) {
            if (Logger.get().isEnabled()) Logger.get().a(TAG, "publishTaskProgress()", ex);
        }
    }

    /**
     * Updates database entry with the current status.
     *
     * @param status The current status.
     * @param statusDetail Detail information of the status.
     * @param statusDetailMessage Message detail information when a error occurs.
     * @param saveSize Set save size for the current file download.
     */
    protected void setDownloadStatus(short status, short statusDetail, String statusDetailMessage, int saveSize) {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "setDownloadStatus() DownloadId: " + mDownload.Id + " Status: " + status + " Reason: " + statusDetail+ " ReasonMessage: " + statusDetailMessage);

        try {
            // Only the change into status 40 resets the speed baseline, so repeated 40 writes keep
            // the original start time.
            if (status == 40 && mDownload.Status != 40)
                mDownloadTimestamp = System.currentTimeMillis();

            // Keeps getDownloadStatus in step with what is written to the provider.
            mDownload.Status = status;

            ContentValues values = new ContentValues();
            values.put("updatetime", System.currentTimeMillis());
            values.put("status", status);
            values.put("reason", statusDetail);
            values.put("reasonmessage", statusDetailMessage);

            // Only positive sizes are written, so a failure with no temp data keeps the earlier
            // value.
            if (saveSize > 0)
                values.put("downloadedfilesize", saveSize);

            mContext.getContentResolver().update(DownloadProvider.CONTENT_URI,
                    values,
                    "_id = ? ",
                    new String[]{String.valueOf(mDownload.Id)});
        } catch (Exception ex) {
            if (Logger.get().isEnabled()) Logger.get().a(TAG, "setDownloadStatus()", ex);
        }
    }

    /**
     * Decompress the downloaded file for further use.
     *
     * @param file The file to decompress.
     */
    protected void decompressFile(File file) throws Exception {
        if (Logger.get().isEnabled()) Logger.get().d(TAG, "decompressFile()");

        try {
            // Decompresses in place: the whole file is read into memory and overwritten with the
            // gzip-decompressed bytes.
            StorageUtils.writeFile(file, GzipUtils.decompress(StorageUtils.readFile(file)));
        }

        catch (Exception ex) {
            if (Logger.get().isEnabled()) Logger.get().a(TAG, "decompressFile()", ex);
            // Rethrown after logging so the caller can record it as the task's failure.
            throw ex;
        }
    }

    /**
     * Cancel this download task.
     */
    public void cancel() {
        mIsCancelled = true;
    }

    /**
     * Set a callback listener to inform about process.
     *
     * @param listener The callback.
     */
    public void setListener(DownloadListener listener) {
        mListener = listener;
    }

    public int getDownloadId() {
        // Both getters return 0 when there is no download entry.
        return mDownload == null ? 0 : mDownload.Id;
    }

    public short getDownloadStatus() {
        return mDownload == null ? (short) 0 : mDownload.Status;
    }

    public boolean getCancelStatus() {
        return mIsCancelled;
    }

    public double getDownloadSpeed() {
        return mDownloadSpeed;
    }

    public int getDownloadedBytes() {
        // Bytes from earlier runs plus bytes from the current run.
        return mBytesSoFarDownloaded + mCurrentBytesDownloaded;
    }

    public int getTotalFileSize() {
        return mTotalFileSize;
    }

    // Queues a PNA 18 message of INFO type carrying the given text through PNAProcessor.
    private void sendPortalInformation(int type, String message) {
        PNAProcessor.number(18)
                .addValues(PNAProcessor.PNA18Type.INFO.toPna(), message)
                .handle();
    }
}
