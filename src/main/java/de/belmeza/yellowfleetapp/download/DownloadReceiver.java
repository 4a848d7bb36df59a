/*
 * Turns two app-specific broadcast actions into typed calls on a single OnDownloadListener.
 * onReceive drops the broadcast when there is no listener or no intent. It then sends the intent
 * to onReceiveUpdate or onReceiveError according to its action. Each handler reads its extras
 * against a sentinel default and throws if any are missing, and onReceive catches and logs that
 * exception. As a result, the listener is only ever called with a complete set of values.
 */
package de.belmeza.yellowfleetapp.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.belmeza.yellowfleetapp.logger.Logger;

/**
 * The receiver for download update and download error broadcasts.
 *
 */
public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadReceiver";

    /**
     * Action for progress broadcasts; its extras are the EXTRA_ID through EXTRA_BYTES_PER_SECOND
     * keys below.
     */
    public static final String ACTION_DOWNLOAD_NOTIFICATION_UPDATE = "de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_UPDATE";
    /**
     * Action for failure broadcasts; its extras are the EXTRA_URL through EXTRA_REASON_MESSAGE
     * keys below.
     */
    public static final String ACTION_DOWNLOAD_NOTIFICATION_ERROR = "de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_ERROR";

    //
    // Values from ACTION_DOWNLOAD_NOTIFICATION_UPDATE
    //
    public static final String EXTRA_ID = "id";
    /**
     * Read with getShortExtra, so the sender must put a short; a value stored under another type
     * yields the default and the update is rejected.
     */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_TOTAL_FILE_SIZE = "total_file_size";
    public static final String EXTRA_DOWNLOADED_FILE_SIZE = "downloaded_file_size";
    public static final String EXTRA_BYTES_PER_SECOND = "bytes_per_second";
    //
    // Values from ACTION_DOWNLOAD_NOTIFICATION_ERROR
    //
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_MEDIA_ID = "mediaId";
    /**
     * Like EXTRA_STATUS, these two must be sent as shorts to pass validation.
     */
    public static final String EXTRA_MEDIA_TYPE = "mediaType";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_REASON_MESSAGE = "reason_message";

    /**
     * Callback target for both actions; each method runs on the thread that executes onReceive,
     * only after every extra has passed validation.
     */
    @SuppressWarnings("PointlessBooleanExpression")
    public interface OnDownloadListener {

        /**
         * Callback method while updating download information. Like current speed, current
         * downloaded bytes and total file size.
         *
         * @param downloadId The download entry id. This id could be matched against the local
         *                   download entries.
         * @param status The current download entry status.
         * @param totalFileSize The current total file size.
         * @param downloadSize The current downloaded bytes.
         * @param bytesPerSecond The current byte per second rate.
         */
        void onOnDownloadUpdate(int downloadId, short status, int totalFileSize, int downloadSize,
                                double bytesPerSecond);

        /**
         * Callback method while a download error occurs.
         *
         * @param downloadUrl The download url that causes this error.
         * @param mediaId The media id.
         * @param mediaType The media type.
         * @param status The current (=error) status.
         * @param message The error message.
         */
        void onOnDownloadError(String downloadUrl, int mediaId, short mediaType, short status,
                               String message);
    }

    /**
     * Fixed at construction; when null, every broadcast is ignored.
     */
    private OnDownloadListener mListener;

    /**
     * The constructor.
     *
     * @param listener The callback listener.
     */
    public DownloadReceiver(OnDownloadListener listener) {
        mListener = listener;
    }

    /**
     * Dispatches a received broadcast to the listener.
     *
     * @param context The execution context which initiate this callback.
     * @param intent The intent with all extras.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception from the handlers, including the "Incorrect values." check, ends here and
        // is only logged, so a malformed broadcast never reaches the listener.
        try {
            if (mListener == null || intent == null) {
                return;
            }

            //
            // UPDATE
            //
            if (intent.getAction().equals(ACTION_DOWNLOAD_NOTIFICATION_UPDATE)) {
                // The two action checks are separate ifs, but the action strings differ, so at
                // most one handler runs per broadcast.
                onReceiveUpdate(intent);

            }

            //
            // ERROR
            //
            if (intent.getAction().equals(ACTION_DOWNLOAD_NOTIFICATION_ERROR)) {
                onReceiveError(intent);
            }
        }

        catch (Exception ex) {
            if (Logger.get().isEnabled()) Logger.get().a(TAG, "onReceive()", ex);
        }
    }

    /**
     * Handles DownloadReceiver.OnDownloadListener.onOnDownloadUpdate() callback.
     *
     * @param intent The intent with all extras.
     */
    private void onReceiveUpdate(Intent intent) throws Exception {
        // -100 is the marker for an absent extra, and every field falls back to it. A real value
        // of -100 is therefore rejected the same way as a missing one.
        int downloadId = intent.getIntExtra(EXTRA_ID, -100);
        short status = intent.getShortExtra(EXTRA_STATUS, (short) -100);
        int total_file_size = intent.getIntExtra(EXTRA_TOTAL_FILE_SIZE, -100);
        int downloaded_file_size = intent.getIntExtra(EXTRA_DOWNLOADED_FILE_SIZE, -100);
        double bytes_per_second = intent.getDoubleExtra(EXTRA_BYTES_PER_SECOND, -100);

        // Example: a broadcast without EXTRA_BYTES_PER_SECOND gives getDoubleExtra's fallback of
        // -100, so the exception is thrown and onOnDownloadUpdate is skipped.
        if (   downloadId == -100
            || status == -100
            || total_file_size == -100
            || downloaded_file_size == -100
            || bytes_per_second == -100) {
            throw new Exception("Incorrect values.");
        }

        mListener.onOnDownloadUpdate(downloadId, status, total_file_size, downloaded_file_size, bytes_per_second);
    }

    /**
     * Handles DownloadReceiver.OnDownloadListener.onOnDownloadError() callback.
     *
     * @param intent The intent with all extras.
     */
    private void onReceiveError(Intent intent) throws Exception {
        // String extras return null when absent, so url and reason_message are checked against
        // null rather than the -100 marker.
        String url = intent.getStringExtra(EXTRA_URL);
        int media_id = intent.getIntExtra(EXTRA_MEDIA_ID, -100);
        short media_type = intent.getShortExtra(EXTRA_MEDIA_TYPE, (short) -100);
        short reason = intent.getShortExtra(EXTRA_REASON, (short) -100);
        String reason_message = intent.getStringExtra(EXTRA_REASON_MESSAGE);

        if (   url == null
            || media_id == -100
            || media_type == -100
            || reason == -100
            || reason_message == null) {
            throw new Exception("Incorrect values.");
        }

        // The EXTRA_REASON value is handed over as the listener's status argument.
        mListener.onOnDownloadError(url, media_id, media_type, reason, reason_message);
    }
}
