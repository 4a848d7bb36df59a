package de.belmeza.yellowfleetapp.download;

import android.content.Context;

import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.communication.InternetConnectionFailException;
import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.exceptions.ConnectionFailException;
import de.belmeza.yellowfleetapp.exceptions.FileAlreadyExistsException;
import de.belmeza.yellowfleetapp.exceptions.StorageException;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.RandomUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;

/**
 * DownloadTask for BelmeZa CDT services.
 */
public class CdtDownloadTask extends DownloadTask {
    /* Static */
    private static final int CONNECT_RETRY_COUNTER = 3;
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 20000;
    private static final int BUFFER_SIZE = 8192;

    /* Class */
    private int mCdtDownloadId;
    private CdtURLConnection mConnection;

    /**
     * Constructor.
     *
     * @param context  The application context
     * @param download DownloadTable.
     */
    public CdtDownloadTask(Context context, DownloadTable download) {
        super(context, "CdtDownloadTask", download);
    }

    /* --------------------------------------------------------------------------------------------------------------- */
    /* Framework implementation */
    /* --------------------------------------------------------------------------------------------------------------- */

    /**
     * Before download.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Create download id
        mCdtDownloadId = RandomUtils.getRandomNumber(4, false);
    }

    /**
     * Download task.
     *
     * @param voids Parameter not used.
     * @return True on success, false on failure.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "doInBackground()");

        RandomAccessFile file = null;

        try {
            // Check BelmeZa service state
            if (!DeviceUtils.isServiceConnected(mContext))
                throw new ConnectionFailException(null);

            // Check mobile network
            if (!CommunicationService.getConnectStateMobileNetwork(mContext))
                throw new InternetConnectionFailException();

            // Prepare download
            File fileDir = DownloadManager.getDownloadDirectory(mDownload.MediaId, mDownload.MediaType);
            mFile = new File(fileDir, mDownload.FileName);
            mFileTemp = new File(fileDir, mDownload.FileName + ".download");

            // Delete files if the expected size is 0 bytes
            if ((mDownload.FileSize == 0) && mFile.exists())
                mFile.delete();

            if ((mDownload.FileSize == 0) && mFileTemp.exists())
                mFileTemp.delete();

            // Check if file exists (=transferred completely)
            if (mFile.exists() && (mFile.length() == mDownload.FileSize))
                throw new FileAlreadyExistsException();

            // Delete temp file if it already has the full size
            if (mFileTemp.exists() && (mFileTemp.length() == mDownload.FileSize))
                mFileTemp.delete();

            mTotalFileSize = mDownload.FileSize;
            mBytesSoFarDownloaded = 0;
            URL url = new URL(mDownload.Url);

            // Connect
            mConnection = new CdtURLConnection(url, mCdtDownloadId);
            mConnection.setReadTimeout(READ_TIMEOUT);
            mConnection.setConnectTimeout(CONNECT_TIMEOUT);
            mConnection.setConnectRetryCounter(CONNECT_RETRY_COUNTER);

            // Continue download with range if temp file exists
            if (mFileTemp.exists()) {
                // Resumes from the temp file's length, which is sent as the range so only the
                // remaining bytes are requested.
                mBytesSoFarDownloaded = (int) mFileTemp.length();
                mConnection.setRange(mBytesSoFarDownloaded);

                if (Logger.get().isEnabled())
                    Logger.get().i(TAG, "doInBackground() Continue download because not complete. RestOfBytes: " + StorageUtils.size(mTotalFileSize - mBytesSoFarDownloaded));
            }

            // Create random access file for writing on buffer
            file = new DownloadRandomAccessFile(mFileTemp, "rw", this);

            // Use last byte as file pointer
            file.seek(file.length());

            //Connect
            mConnection.connect();

            // Check content length
            if (mConnection.getContentLength() == -1)
                throw new FileNotFoundException();

            // Set total bytes if unknown
            if (mTotalFileSize == 0)
                publishTaskProgress(0, mConnection.getContentLength());

            // Check storage (total size of file less already downloaded size)
            long availableStorage = StorageUtils.getAvailableStorage();

            if (Logger.get().isEnabled())
                Logger.get().d(TAG, "doInBackground() AvailableStorage: " + StorageUtils.size(availableStorage) + " DownloadSize: " + StorageUtils.size(mTotalFileSize - mBytesSoFarDownloaded));

            // Only the reported content length is compared with free storage, not the bytes
            // already on disk.
            if (mConnection.getContentLength() > availableStorage)
                throw new StorageException();

            // Download
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            setDownloadStatus((short) 40, (short) 0, "", 0);

            while (!mIsCancelled) {

                // read may return 0 while the pipe is empty. The loop then polls again, and read
                // throws once the read timeout passes without new data.
                read = mConnection.read(buffer, 0, buffer.length);

                // Check if download is complete
                if (mTotalFileSize == file.length())
                    break;

                // Write to file
                file.write(buffer, 0, read);
            }

            // Check if cancelled
            if (mIsCancelled)
                return false;

            // Download completed successfully, check if file exists and is complete
            if (mFileTemp.length() != mTotalFileSize)
                throw new IOException("Download incomplete: " + mFileTemp.length() + " != " + mTotalFileSize);
            else {
                if (Logger.get().isEnabled())
                    Logger.get().d(TAG, "doInBackground() Download completed successfully.");

                // Gunzip on needs
                if (mGZip)
                    decompressFile(mFileTemp);
            }

            return true;

        } catch (Throwable error) {
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "doInBackground()", error);

            // Any failure, including the FileAlreadyExistsException above, is stored for the
            // caller and the task returns false.
            mThrowable = error;
        } finally {
            // Close file
            try {
                if (file != null)
                    file.close();
            } catch (Exception ignore) {
                // ignore
            }

            try {
                if (mConnection != null)
                    mConnection.disconnect();
            } catch (Exception ignore) {
                // ignore
            }
        }

        return false;
    }

    /**
     * Get the connection for this download.
     *
     * @return CdtURLConnection
     */
    public synchronized CdtURLConnection getConnection() {
        return mConnection;
    }

    /**
     * Get the download ID.
     *
     * @return Download ID
     */
    public int getCdtDownloadId() {
        return mCdtDownloadId;
    }
}
