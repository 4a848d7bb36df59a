package de.belmeza.yellowfleetapp.download;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.utils.CheckSumUtils;
import de.belmeza.yellowfleetapp.utils.Converter;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.util.concurrent.TimeoutException;

/**
 * Wrapper for CDT download message communication with the BelmeZa service.
 */
public class CdtURLConnection {
    private URL mUrl;

    private boolean mConnected;
    private int mDownloadId;
    private int mRange;
    private int mReadTimeout;
    private int mConnectTimeout;
    private int mConnectRetryCounter;
    private PipedInputStream mIs;
    private PipedOutputStream mOs;
    private int mResponseCode;
    private int mContentLength;
    private boolean mResponse;
    private long mResponseTimestamp;
    private Exception mResponseException;
    private int mPackageId;

    private static final String TAG = "CdtURLConnection";

    /**
     * Constructor.
     *
     * @param url        The URL connection
     * @param downloadId The ID related to 350 message command
     */
    public CdtURLConnection(URL url, int downloadId) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "CdtURLConnection()");

        mUrl = url;
        mDownloadId = downloadId;
        // Stays at -1 until a response event reports the length.
        mContentLength = -1;
    }

    /**
     * Set the range to continue download.
     *
     * @param bytes Number of bytes to continue
     */
    public void setRange(int bytes) {
        mRange = bytes;
    }

    /**
     * Set the maximum time for read data.
     *
     * @param ms Milliseconds
     */
    public void setReadTimeout(int ms) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "setReadTimeout() " + ms);

        mReadTimeout = ms;
    }

    /**
     * Set the maximum time for connect.
     *
     * @param ms Milliseconds
     */
    public void setConnectTimeout(int ms) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "setConnectTimeout() " + ms);

        mConnectTimeout = ms;
    }

    /**
     * Set the counter for connect retry if "connect timeout" is exceeded.
     *
     * @param retryCounter Retry counter
     */
    public void setConnectRetryCounter(int retryCounter) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "setConnectRetryCounter() " + retryCounter);

        mConnectRetryCounter = retryCounter;
    }

    /**
     * Connect to CDT service by sending a 350 message with URL and range.
     * Check for "connect timeout" by using "connect retry counter".
     *
     * @throws Throwable On connection error (server down e.g.)
     */
    public void connect() throws Throwable {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "connect()");

        if (mConnected)
            throw new IllegalStateException("Already connected");

        // Reset response state
        mResponse = false;
        mResponseException = null;
        // Package numbering restarts at 0 for each connect, so the first data event must carry
        // index 0.
        mPackageId = 0;

        // Send connect message with range
        MessageQueueManager.SerialMessage.instance().add("PNG|350|" + mDownloadId + "|" + mUrl.toURI() + "|" + mRange + "|*");

        // Check for response
        int retryCounter = 0;

        for (int i = 1; ; i++) {
            // Poll every half second
            if (mResponse)
                break;

            // Check exceeded timeout
            if (i >= 2 * (mConnectTimeout / 1000)) {
                retryCounter++;

                if (retryCounter < mConnectRetryCounter) {
                    // Send connect message with range for new retry
                    MessageQueueManager.SerialMessage.instance().add("PNG|350|" + mDownloadId + "|" + mUrl.toURI() + "|" + mRange + "|*");

                    // Reset counter
                    i = 0;
                } else {
                    throw new TimeoutException();
                }
            }

            // Sleep half a second
            Thread.sleep(500);
        }

        // Check if an exception has occurred
        if (mResponseException != null)
            throw mResponseException;

        // Connected
        mConnected = true;
    }

    /**
     * Disconnect from CDT service.
     */
    public void disconnect() {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "disconnect()");

        mConnected = false;
    }

    /**
     * Received a response event with given response code.
     *
     * @param responseCode  HTTP response code
     * @param contentLength Content length
     */
    public void response(int responseCode, int contentLength) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "response() ResponseCode: " + responseCode + " ContentLength: " + contentLength);

        try {
            mResponseCode = responseCode;
            mContentLength = contentLength;

            // Only codes 200 through 226 are accepted. Any other code is stored and rethrown by
            // connect.
            if (responseCode < 200 || responseCode > 226)
                throw new Exception("DownloadError - Wrong response code: " + responseCode);
            else {
                // Create pipe streams
                mOs = new PipedOutputStream();
                mIs = new PipedInputStream(mOs);
            }
        } catch (Exception error) {
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "response()", error);

            mResponseException = error;
        } finally {
            // Notify response
            mResponse = true;
            mResponseTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Received a data event with given data.
     *
     * @param packageIndex Package index
     * @param data         Binary data
     * @param checkSum     Check sum (HEX: which are inside a byte array with 1 entry)
     */
    public void data(int packageIndex, byte[] data, String checkSum) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "data() PackageId: " + packageIndex + " DataLength: " + data.length);

        try {
            // Check package index
            if (mPackageId != packageIndex)
                throw new WrongPackageIndexException("DownloadError - Wrong package index " + packageIndex + "/" + mPackageId);

            // Check checksum
            String receivedCheckSum = Converter.byteArrayToHexString(new byte[]{CheckSumUtils.createCheckSum(data)});

            if (!receivedCheckSum.equals(checkSum))
                throw new Exception("DownloadError - Wrong checksum " + checkSum + "/" + receivedCheckSum);

            // Write data to output stream
            mOs.write(data);
            mOs.flush();

            // Prepare next package index
            mPackageId++;
        } catch (Exception error) {
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "data()", error);

            // Failures are not thrown to the sender. They are stored and thrown from the next
            // read.
            mResponseException = error;
        } finally {
            // Notify response
            mResponse = true;
            // Every event refreshes the timestamp that read uses for its timeout.
            mResponseTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Received a error event with given error code.
     *
     * @param errorCode CDT error code
     */
    public void error(int errorCode) {
        if (Logger.get().isEnabled())
            Logger.get().d(TAG, "error() ErrorCode: " + errorCode);

        try {
            mResponseException = new Exception("DownloadError - Code: " + errorCode);
        } catch (Exception error) {
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "error()", error);
        } finally {
            // Notify response
            mResponse = true;
            mResponseTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Read data from response.
     *
     * @param buffer       Buffer
     * @param offset       Never used
     * @param bufferLength Never used
     * @return Read bytes
     * @throws Exception Exception
     */
    public synchronized int read(byte[] buffer, int offset, int bufferLength) throws Exception {
        // Check timeout
        if (System.currentTimeMillis() - mResponseTimestamp > mReadTimeout)
            mResponseException = new TimeoutException();

        // Check if an exception has occurred
        if (mResponseException != null)
            throw mResponseException;

        // Read from stream
        int bytesRead = 0;

        for (int i = 0; i < buffer.length; i++) {
            // Read a byte from the pipe if data are available
            if (mIs.available() > 0) {

                buffer[i] = (byte) mIs.read();
                bytesRead++;
            } else
                break;
        }

        return bytesRead;
    }

    /**
     * Get the response code.
     *
     * @return Response code
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Get the content length.
     *
     * @return Content length, -1 when not set
     */
    public int getContentLength() {
        return mContentLength;
    }
}
