/*
 * Runs a foreground service that queues file downloads in a content provider and works through
 * them one at a time on its own thread. Callers use the static action methods, which only send an
 * Intent; onStartCommand then routes each action to a synchronized handler that adds, cancels or
 * resets rows and tasks. The download thread in run() resets unfinished rows, loads every row with
 * status 30 as a task, and once a second starts the next queued task while fewer than
 * MAX_DOWNLOAD_TASK are running. It stops the service when both task lists are empty. In non-TCP
 * mode, responses, data packages and errors from the box reach the running CdtDownloadTask through
 * the serial actions.
 */
package de.belmeza.yellowfleetapp.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.async.DefaultExecutor;
import de.belmeza.yellowfleetapp.communication.CommunicationService;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.base.ForegroundService;
import de.belmeza.yellowfleetapp.core.utils.AppUtils;
import de.belmeza.yellowfleetapp.core.utils.Language;
import de.belmeza.yellowfleetapp.core.utils.Notifications;
import de.belmeza.yellowfleetapp.core.utils.ServiceUtils;
import de.belmeza.yellowfleetapp.database.DownloadTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.messagequeue.MessageQueueManager;
import de.belmeza.yellowfleetapp.messagequeue.PNAProcessor;
import de.belmeza.yellowfleetapp.provider.DownloadProvider;
import de.belmeza.yellowfleetapp.ui.DownloadActivity;
import de.belmeza.yellowfleetapp.utils.DeviceUtils;
import de.belmeza.yellowfleetapp.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Foreground service for downloading files.
 */
public class DownloadManager extends ForegroundService implements Runnable
{
    /**
     * Log tag, and also the tag passed to Logger from the static helpers getQueueSize and
     * getDownloadDirectory's callers.
     */
    private static final String TAG = "DownloadManager";

    // Maximum number of downloads running at the same time
    private static final short MAX_DOWNLOAD_TASK = 1;

    // Object used for synchronization of the download queues
    private static final Object LOCK_DOWNLOAD_QUEUE = new Object();

    // Actions
    private static final String ACTION_STOP                  = "de.belmeza.yellowfleetapp.downloadmanager.STOP";
    /**
     * Each action string is matched exactly in the switch of onStartCommand; a string not listed
     * there is only logged as invalid.
     */
    private static final String ACTION_START                 = "de.belmeza.yellowfleetapp.downloadmanager.START";
    private static final String ACTION_ADD                   = "de.belmeza.yellowfleetapp.downloadmanager.ADD";
    private static final String ACTION_CANCEL                = "de.belmeza.yellowfleetapp.downloadmanager.CANCEL";
    private static final String ACTION_RESET                 = "de.belmeza.yellowfleetapp.downloadmanager.RESET";
    private static final String ACTION_RESTART               = "de.belmeza.yellowfleetapp.downloadmanager.RESTART";

    private static final String ACTION_SERIAL_RESPONSE       = "de.belmeza.yellowfleetapp.downloadmanager.SERIAL_RESPONSE";
    private static final String ACTION_SERIAL_DATA           = "de.belmeza.yellowfleetapp.downloadmanager.SERIAL_DATA";
    private static final String ACTION_SERIAL_ERROR          = "de.belmeza.yellowfleetapp.downloadmanager.SERIAL_ERROR";

    // Extras
    private static final String EXTRA_ID                     = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_ID";
    private static final String EXTRA_TITLE                  = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_TITLE";
    private static final String EXTRA_DESCRIPTION            = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_DESCRIPTION";
    private static final String EXTRA_URL                    = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_URL";
    private static final String EXTRA_FILE_NAME              = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_FILE_NAME";
    private static final String EXTRA_FILE_SIZE              = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_FILE_SIZE";
    private static final String EXTRA_CHECKSUM               = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_CHECKSUM";
    private static final String EXTRA_IS_HIDDEN              = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_IS_HIDDEN";
    private static final String EXTRA_PACKAGE                = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_PACKAGE";
    private static final String EXTRA_RESPONSE               = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_RESPONSE";
    private static final String EXTRA_ERROR_CODE             = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_ERROR_CODE";
    private static final String EXTRA_MEDIA_ID               = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_MEDIA_ID";
    private static final String EXTRA_MEDIA_TYPE             = "de.belmeza.yellowfleetapp.downloadmanager.EXTRA_MEDIA_TYPE";

    // Tasks
    private LinkedList<DownloadTask>      mDownloads;
    /**
     * Tasks already handed to the executor; run() prunes cancelled or finished ones each pass, and
     * the serial handlers search only this list. Like mDownloads (a FIFO filled by offer and
     * drained by poll), it is read and changed under LOCK_DOWNLOAD_QUEUE.
     */
    private ArrayList<DownloadTask>       mRunningDownloads;

    // General
    private static final int SID             = 15848;
    /**
     * Set by start() and restart() to a new thread running this service's run(), and cleared in
     * onDestroy.
     */
    private              Thread mThread;
    /**
     * True from a start request until run() ends; add() and reset() use it to choose between
     * starting the thread (which reloads all queued rows) and creating a single task.
     */
    private volatile     boolean mIsRunning;
    /**
     * Polled by the run() loop once per second; stop() sets it, and run() also sets it when no
     * queued rows are found.
     */
    private volatile     boolean mAbort;
    /**
     * Read once in onCreate, so this instance keeps the connection type it started with; it
     * decides whether createTask builds HTTP or serial tasks and whether the serial handlers do
     * anything.
     */
    private volatile     boolean mIsTcpMode;

    /**
     * Static method to start download manager.
     * <p>
     * Adds an (async) service command to the applications (async) worker queue.
     *
     * @param context the calling <code>Context</code>
     */
    public static void actionStart(Context context)
    {
        // Each static action method only builds an Intent for this service and passes it to
        // ServiceUtils.startService; the real work happens later in onStartCommand, on the
        // service's side.
        Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_START);

        ServiceUtils.startService(context, service);
    }

    /**
     * Static method to stop download manager.
     * <p>
     * Adds an (async) service command to the applications (async) worker queue.
     *
     * @param context the calling <code>Context</code>
     */
    public static void actionStop(Context context)
    {
        Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_STOP);

        ServiceUtils.startService(context, service);
    }

    /**
     * Static method to add a download to the queue.
     * <p>
     * Adds an (async) service command to the applications (async) worker queue.
     *
     * @param context     the calling <code>Context</code>
     * @param title       the display name of the file
     * @param description the description of the download
     * @param url         the download url
     * @param fileName    the file name
     * @param isHidden    the hidden flag of the download
     * @param mediaId     the id of the media object
     * @param mediaType   the type of the media object
     */
    public static void actionAdd(final Context context, final String title, final String description, final String url, final String fileName, final boolean isHidden, final int mediaId, short mediaType)
    {
        final Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_ADD);
        service.putExtra(DownloadManager.EXTRA_TITLE, title);
        service.putExtra(DownloadManager.EXTRA_DESCRIPTION, description);
        service.putExtra(DownloadManager.EXTRA_URL, url);
        service.putExtra(DownloadManager.EXTRA_FILE_NAME, fileName);
        service.putExtra(DownloadManager.EXTRA_IS_HIDDEN, isHidden);
        service.putExtra(DownloadManager.EXTRA_MEDIA_TYPE, mediaType);
        service.putExtra(DownloadManager.EXTRA_MEDIA_ID, mediaId);

        ServiceUtils.startService(context, service);
    }

    /**
     * Static method to abort a download.
     * <p>
     * Adds an (async) service command to the applications (async) worker queue.
     *
     * @param context     the calling <code>Context</code>
     * @param downloadId the id of the download that should be cancelled.
     */
    public static void actionCancel(final Context context, final int downloadId)
    {
        final Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_CANCEL);
        service.putExtra(DownloadManager.EXTRA_ID, downloadId);

        ServiceUtils.startService(context, service);
    }

    /**
     * Static method to reset a download.
     * <p>
     * Adds an (async) service command to the applications (async) worker queue.
     *
     * @param context    the calling <code>Context</code>
     * @param downloadId the id of the download that should be reset.
     */
    public static void actionReset(final Context context, final int downloadId)
    {
        final Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_RESET);
        service.putExtra(DownloadManager.EXTRA_ID, downloadId);

        ServiceUtils.startService(context, service);
    }

    /**
     * Carries the box's response code and file size for a serial download; the response code
     * shares EXTRA_RESPONSE with the byte array of actionSerialData, and each handler reads the
     * key with its own type.
     */
    public static void actionSerialResponse(final Context context, final int id, final long fileSize, final int responseCode)
    {
        final Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_SERIAL_RESPONSE);
        service.putExtra(DownloadManager.EXTRA_ID, id);
        service.putExtra(DownloadManager.EXTRA_FILE_SIZE, fileSize);
        service.putExtra(DownloadManager.EXTRA_RESPONSE, responseCode);

        ServiceUtils.startService(context, service);
    }

    /**
     * Sends one data package of a serial download, with its package number and checksum, to
     * serialData.
     */
    public static void actionSerialData(final Context context, final int downloadId, final int packageId, final byte[] data, final String checksum)
    {
        final Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_SERIAL_DATA);
        service.putExtra(DownloadManager.EXTRA_ID, downloadId);
        service.putExtra(DownloadManager.EXTRA_PACKAGE, packageId);
        service.putExtra(DownloadManager.EXTRA_RESPONSE, data);
        service.putExtra(DownloadManager.EXTRA_CHECKSUM, checksum);

        ServiceUtils.startService(context, service);
    }

    /**
     * Static method to handle an error on serial interface.
     * <p>
     * Adds an (async) service command to the applications (async) worker queue.
     *
     * @param context the calling <code>Context</code>
     * @param id      the id of the download with the error
     */
    public static void actionSerialError(final Context context, final int id, final int errorCode)
    {
        final Intent service = new Intent(context, DownloadManager.class);
        service.setAction(DownloadManager.ACTION_SERIAL_ERROR);
        service.putExtra(DownloadManager.EXTRA_ID, id);
        service.putExtra(DownloadManager.EXTRA_ERROR_CODE, errorCode);

        ServiceUtils.startService(context, service);
    }

    /**************************************************************************************************
     * Life Circle
     **************************************************************************************************/

    /**
     * Service start
     */
    @Override
    public void onCreate()
    {
        // Lists are created empty here; run() clears them again before each load, so a restart of
        // the thread begins from the database and not from old tasks.
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "onCreate()");
        super.onCreate();

        this.mIsRunning = false;

        // Get connection type
        mIsTcpMode = ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.TCPIP;

        // Prepare list objects
        mDownloads        = new LinkedList<DownloadTask>();
        // Both lists are used only under LOCK_DOWNLOAD_QUEUE or from the download thread, apart
        // from the size checks in run().
        mRunningDownloads = new ArrayList<DownloadTask>();
    }

    /**
     * Service terminate
     */
    @Override
    public void onDestroy()
    {
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "onDestroy()");

        this.mThread = null;

        super.onDestroy();
    }

    /**
     * Always allows the base service to run in the foreground with the notification below.
     */
    protected boolean canStartForeground()
    {
        return true;
    }

    /**
     * Builds the ongoing, not auto-cancelled notification whose tap opens DownloadActivity through
     * a PendingIntent; the flag passed is adjusted by AppUtils.
     */
    protected Notification getNotification()
    {
        Intent intent = new Intent(this, DownloadActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, AppUtils.pendingIntentAdjustFlag(0));

        return Notifications.get()
            .getBuilder("de.belmeza.yellowfleetapp.activities.notification")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(false)
            .setContentTitle(getString(R.string.download_manager))
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build();
    }

    /**
     * Handles incoming intents.
     *
     * @param intent  incoming intent
     * @param flags   special flags
     * @param startId unique id of current task
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every handler called from the switch is synchronized on this service, so commands never
        // run in parallel with each other, though they can overlap the download thread.
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "onStartCommand()");
        super.onStartCommand(intent, flags, startId);

        // A null Intent (possible after a sticky restart) dispatches nothing; the service then
        // just stays up until a command arrives.
        if ( intent != null )
        {
            try
            {
                if ( intent.getAction() != null )
                {
                    // Any exception from a handler is caught below and logged, so one bad command
                    // does not end the service.
                    switch ( intent.getAction() )
                    {
                        case DownloadManager.ACTION_START:
                            start();
                            break;
                        case DownloadManager.ACTION_STOP:
                            stop();
                            break;
                        case DownloadManager.ACTION_ADD:
                            add(intent);
                            break;
                        case DownloadManager.ACTION_CANCEL:
                            cancel(intent);
                            break;
                        case DownloadManager.ACTION_RESET:
                            reset(intent);
                            break;
                        case DownloadManager.ACTION_RESTART:
                            restart();
                            break;
                        case DownloadManager.ACTION_SERIAL_RESPONSE:
                            serialResponse(intent);
                            break;
                        case DownloadManager.ACTION_SERIAL_DATA:
                            serialData(intent);
                            break;
                        case DownloadManager.ACTION_SERIAL_ERROR:
                            serialError(intent);
                            break;
                        default:
                            if ( Logger.get().isEnabled() )
                                Logger.get().w(TAG, "onStartCommand() Invalid action: " + intent.getAction());
                            break;
                    }
                }
            }
            catch (Exception ex)
            {
                if ( Logger.get().isEnabled() )
                    Logger.get().a(TAG, "onStartCommand()", ex);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and then
        // onStartCommand may receive a null Intent.
        return START_STICKY;
    }

    /**************************************************************************************************
     * Download Thread
     **************************************************************************************************/

    @Override
    public void run()
    {
        // Download thread: loads queued rows once, then loops once per second to start tasks until
        // the lists are empty or mAbort is set; the finally block always clears mIsRunning and
        // stops the service.
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "run()");
        try
        {
            // Prepare list objects
            this.mIsRunning = true;
            // Must run before getDownloads: it turns every row with status up to 40 into status
            // 30, and only status 30 rows are loaded. For example, a row inserted by add() with
            // status 0 becomes 30 here and is picked up.
            this.setDownloadStatus();
            this.mDownloads.clear();
            this.mRunningDownloads.clear();

            // getDownloads returns an empty array rather than null when there are no rows, so the
            // length check below is enough.
            DownloadTable[] queue = getDownloads();
            if ( Logger.get().isEnabled() )
                Logger.get().i(TAG, "run() QueueSize: " + queue.length);

            // With nothing queued the thread returns at once; the finally block still resets
            // mIsRunning and calls stopSelf.
            if ( queue.length == 0 )
            {
                this.mAbort = true;
                return;
            }
            else for ( DownloadTable dt : queue )
                createTask(dt);

            // Each pass prunes, starts at most one task, and checks for an empty queue before
            // sleeping one second.
            while (!this.mAbort)
            {
                synchronized (LOCK_DOWNLOAD_QUEUE)
                {
                    // Iterates backwards so that removing index i does not shift the entries still
                    // to be checked.
                    for (int i = this.mRunningDownloads.size() - 1; i >= 0; --i)
                    {
                        DownloadTask dt = this.mRunningDownloads.get(i);
                        if ((dt.getCancelStatus()) || (dt.getStatus() == AsyncTask.Status.FINISHED))
                            this.mRunningDownloads.remove(i);
                    }
                }

                // With MAX_DOWNLOAD_TASK at 1, a new task starts only once the previous one is
                // finished or cancelled and has been pruned.
                if (this.mRunningDownloads.size() < MAX_DOWNLOAD_TASK)
                {
                    synchronized (LOCK_DOWNLOAD_QUEUE)
                    {
                        // poll removes the head even when it is cancelled, so cancelled queued
                        // tasks are dropped here without being run.
                        DownloadTask dt = this.mDownloads.poll();
                        if ((dt != null) && (!dt.getCancelStatus()))
                        {
                            this.mRunningDownloads.add(dt);
                            dt.executeOnExecutor(DefaultExecutor.instance());
                        }
                    }
                }

                // If no downloads are left to run, stop service
                if ((this.mRunningDownloads.size() == 0) && (this.mDownloads.size() == 0))
                {
                    // Both lists empty means nothing is running or queued; breaking lets the
                    // finally block stop the service.
                    if ( Logger.get().isEnabled() )
                        Logger.get().i(TAG, "run() Stop service because queue is empty");

                    break;
                }

                // The one-second sleep sets both the pruning rate and the delay before a queued
                // task starts.
                Thread.sleep(1000L);
            }
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "run()", ex);
        }
        finally
        {
            // Cleared even after an exception, so a later start() or add() can launch a new
            // thread.
            this.mIsRunning = false;
            this.stopSelf();
        }
    }

    /**************************************************************************************************
     * Actions
     **************************************************************************************************/

    /**
     * Start download manager.
     * <p>
     * If the service is currently running, the redundant function call is detected and ignored.
     */
    private synchronized void start()
    {
        // mIsRunning is set here before the thread starts and cleared by run() when it ends, so it
        // is true from the start request until the download thread finishes.
        if (this.mIsRunning)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().w(TAG, "start() Attempt to start download manager that is already running.");
        }
        else
        {
            if ( Logger.get().isEnabled() )
                Logger.get().d(TAG, "start()");

            // Start download thread
            this.mIsRunning = true;
            // The thread runs this object's run(); a second start while mIsRunning is true only
            // logs a warning.
            this.mThread = new Thread(this);
            this.mThread.setName("Acme Download Thread");
            this.mThread.start();
        }
    }

    /**
     * Stop download manager.
     */
    private synchronized void stop()
    {
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "stop()");
        // Only sets the flag; the download thread sees it at its next loop check, within about one
        // second, and then stops the service.
        this.mAbort = true;
    }

    /**
     * Restart download manager.
     */
    private synchronized void restart()
    {
        // Behaves like start(): it launches the download thread only when none is running, and
        // logs and ignores the request otherwise.
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "restart()");

        try
        {
            // The same mIsRunning guard as in start() keeps a second download thread from being
            // created.
            if (this.mIsRunning)
            {
                if ( Logger.get().isEnabled() )
                    Logger.get().w(TAG, "restart() Attempt to restart download manager that is already running.");
            }
            else
            {
                if ( Logger.get().isEnabled() )
                    Logger.get().d(TAG, "restart()");

                // Start download thread
                this.mIsRunning = true;
                this.mThread = new Thread(this);
                this.mThread.setName("Acme Download Thread");
                this.mThread.start();
            }
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "restart()", ex);
        }
    }

    /**
     * Add download to database and create task for download file.
     * The task starts when there is space in the queue.
     *
     * @param intent intent with data
     */
    private synchronized void add(Intent intent)
    {
        // Reads the download fields from the Intent extras, rejects a URL already stored for the
        // same media object, records the connection state as the row's reason, inserts the row and
        // gets it downloaded.
        Cursor cursor = null;

        try
        {
            // Fill download values
            DownloadTable info = new DownloadTable();
            // getExtras() is used directly, so an Intent without extras throws here and the catch
            // below only logs it.
            info.Title = intent.getExtras().getString(DownloadManager.EXTRA_TITLE);
            info.Description = intent.getExtras().getString(DownloadManager.EXTRA_DESCRIPTION);
            info.Url = intent.getExtras().getString(DownloadManager.EXTRA_URL);
            info.FileName = intent.getExtras().getString(DownloadManager.EXTRA_FILE_NAME);
            info.IsHidden = intent.getExtras().getBoolean(DownloadManager.EXTRA_IS_HIDDEN);
            info.MediaId = intent.getExtras().getInt(DownloadManager.EXTRA_MEDIA_ID);
            info.MediaType = intent.getExtras().getShort(DownloadManager.EXTRA_MEDIA_TYPE);

            // New rows start with status 0 and no reason; setDownloadStatus later turns status 0
            // into 30 so run() loads them.
            info.InsertTime = System.currentTimeMillis();
            info.FileSize = 0;
            info.Status = 0;
            info.Reason = (short) 0;
            info.ReasonMessage = "";
            info.LastShown = 0;

            if ( Logger.get().isEnabled() )
                Logger.get().d(TAG, "add() " + info);

            // To see if the file is already downloaded, the following conditions must be met
            // 1.: URL must match
            // 2.: MediaId must match
            // 3.: MediaType must match
            cursor = getContentResolver()
                .query(DownloadProvider.CONTENT_URI, null, "url = ? and mediaid = ? and mediatype = ? ", new String[]{info.Url, String.valueOf(info.MediaId), String.valueOf(info.MediaType)}, null);

            // Check if file already exists in database.
            if (cursor.getCount() > 0)
            {
                // A match on URL, media id and media type means the row already exists; nothing is
                // inserted and no task is made.
                if ( Logger.get().isEnabled() )
                    Logger.get().d(TAG, "add() Download already exits.");

                // Call notification
                Intent notificationIntent = new Intent("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_ERROR");
                // The error broadcast for a duplicate carries reason 55 and no reason_message
                // extra, unlike the other error broadcasts.
                notificationIntent.putExtra("url", info.Url);
                notificationIntent.putExtra("mediaId", info.MediaId);
                notificationIntent.putExtra("mediaType", info.MediaType);
                notificationIntent.putExtra("reason", (short) 55);

                sendBroadcast(notificationIntent);

                // Create PNA to inform a dispatcher about already existing download
                PNAProcessor.number(18)
                    .addValues(PNAProcessor.PNA18Type.INFO.toPna(), "Die Datei " + info.Url + " existiert bereits auf dem Ger\u00e4t und wird nicht runtergeladen.")
                    .handle();
            }
            else
            {
                // Check the connection depending on the connection mode
                if (mIsTcpMode)
                {
                    // Check if a data connection is available
                    if (!DeviceUtils.hasMobileInternet(this))
                    {
                        // In TCP mode without mobile internet the row is still inserted, but with
                        // reason 40, and an error broadcast with reason 40 is sent.
                        if ( Logger.get().isEnabled() )
                            Logger.get().d(TAG, "add() Network not connected.");

                        // Call notification
                        Intent notificationIntent = new Intent("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_ERROR");
                        notificationIntent.putExtra("url", info.Url);
                        notificationIntent.putExtra("mediaId", info.MediaId);
                        notificationIntent.putExtra("mediaType", info.MediaType);
                        notificationIntent.putExtra("reason", (short) 40);
                        notificationIntent.putExtra("reason_message", "");

                        sendBroadcast(notificationIntent);
                        // The reason only records the state at insert time; the download is queued
                        // anyway and the task handles the actual connection.
                        info.Reason = (short) 40;
                    }
                }

                // In serial mode two checks run in order; if both fail, the second one's reason 40
                // overwrites the first one's reason 30 and two broadcasts are sent.
                if (!mIsTcpMode)
                {
                    // Check if the box is connected
                    if (!DeviceUtils.isServiceConnected(this))
                    {
                        // Box not connected gives reason 30 for both the broadcast and the stored
                        // row.
                        if ( Logger.get().isEnabled() )
                            Logger.get().d(TAG, "add() Box not connected.");

                        // Call notification
                        Intent notificationIntent = new Intent("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_ERROR");
                        notificationIntent.putExtra("url", info.Url);
                        notificationIntent.putExtra("mediaId", info.MediaId);
                        notificationIntent.putExtra("mediaType", info.MediaType);
                        notificationIntent.putExtra("reason", (short) 30);
                        notificationIntent.putExtra("reason_message", "");

                        sendBroadcast(notificationIntent);
                        info.Reason = (short) 30;
                    }

                    // Check if the box has mobile network
                    if (!CommunicationService.getConnectStateMobileNetwork(this))
                    {
                        // The box's mobile network state comes from CommunicationService, not from
                        // this device's network.
                        if ( Logger.get().isEnabled() )
                            Logger.get().d(TAG, "add() Box is not connected to internet.");

                        // Call notification
                        Intent notificationIntent = new Intent("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_ERROR");
                        notificationIntent.putExtra("url", info.Url);
                        notificationIntent.putExtra("mediaId", info.MediaId);
                        notificationIntent.putExtra("mediaType", info.MediaType);
                        notificationIntent.putExtra("reason", (short) 40);
                        notificationIntent.putExtra("reason_message", "");

                        sendBroadcast(notificationIntent);
                        info.Reason = (short) 40;
                    }
                }

                // The provider returns a URI for the new row; its path holds the row id read on
                // the next line.
                Uri downloadUri = getContentResolver().insert(DownloadProvider.CONTENT_URI, info.prepareItem());
                // The id is found by removing "download/" from the encoded path and parsing the
                // rest; text that does not parse throws into the catch below.
                int id = Integer.parseInt(downloadUri.getEncodedPath().replace("download/",""));
                // An id of -1 is taken as a failed insert and leads to the error broadcast with
                // reason 10.
                if (id != -1)
                {
                    // If the thread is not running, start() reloads every queued row from the
                    // database, this one included; otherwise only this row becomes a new task at
                    // the end of mDownloads.
                    info.Id = id;

                    // Start download
                    if (!this.mIsRunning)
                        start();
                    else
                        createTask(info);
                }
                else
                {
                    // Call notification
                    Intent notificationIntent = new Intent("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_ERROR");
                    // The error message text is always taken from the German resources, whatever
                    // the device locale.
                    notificationIntent.putExtra("url", info.Url);
                    notificationIntent.putExtra("mediaId", info.MediaId);
                    notificationIntent.putExtra("mediaType", info.MediaType);
                    notificationIntent.putExtra("reason", (short) 10);
                    notificationIntent.putExtra("reason_message", Language.getLocaleStringResource(Locale.GERMAN, R.string.download_save_error, YellowFleetApp.getAppContext()));

                    sendBroadcast(notificationIntent);
                    // Thrown only to reach the shared catch, which logs the failed values.
                    throw new Exception("Values could not save: " + info.prepareItem());
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are logged and not rethrown, so the caller that sent the Intent is not told
            // of them.
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "add()", ex);
        }
        finally
        {
            // The cursor is closed whether the method returns normally or fails; errors from close
            // are ignored.
            if (cursor != null)
                try
                {
                    cursor.close();
                }
                catch (Exception ignore)
                {
                }
        }
    }

    /**
     * Cancel download from queue.
     *
     * @param r intent with the id of the download that should be canceled
     */
    private synchronized void cancel(Intent r)
    {
        try
        {
            // A missing id extra gives 0, which then cancels nothing and deletes no row unless a
            // row with id 0 exists.
            int id = r.getIntExtra(DownloadManager.EXTRA_ID, 0);
            if ( Logger.get().isEnabled() )
                Logger.get().d(TAG, "cancel() " + id);

            // Tasks are only marked as cancelled here; run() drops them from mRunningDownloads and
            // poll skips them in mDownloads.
            synchronized (LOCK_DOWNLOAD_QUEUE)
            {
                // Matching running tasks are told to cancel, and the serial handlers then ignore
                // them through getCancelStatus.
                for (DownloadTask dt : this.mRunningDownloads)
                {
                    if (dt.getDownloadId() == id)
                    {
                        dt.cancel();
                    }
                }

                // Queued tasks stay in the list but are skipped by run() when polled.
                for (int i = this.mDownloads.size() - 1; i >= 0; --i)
                {
                    DownloadTask dt = this.mDownloads.get(i);
                    if (dt.getDownloadId() == id)
                        dt.cancel();
                }
            }

            // The database row is deleted after the tasks are marked, so a later run() or reset()
            // finds no row for this id.
            getContentResolver().delete(DownloadProvider.CONTENT_URI, "_id = ? ", new String[]{String.valueOf(id)});
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "cancel()", ex);
        }
    }

    /**
     * Reset download status.
     *
     * @param r intent with the id of the download that should be retried
     */
    private synchronized void reset(Intent r)
    {
        try
        {
            // Puts a download back into the queue: its row returns to status 30 with the reason
            // cleared, and it gets a new task unless one already exists.
            int id = r.getIntExtra(DownloadManager.EXTRA_ID, 0);
            if ( Logger.get().isEnabled() )
                Logger.get().d(TAG, "reset() " + id);

            // If a task for this id is already running or queued, the method returns here without
            // touching the row or starting anything, which keeps one task per download.
            synchronized (LOCK_DOWNLOAD_QUEUE)
            {
                for (DownloadTask dt : this.mRunningDownloads)
                    if (dt.getDownloadId() == id)
                        return;

                for (DownloadTask dt : this.mDownloads)
                    if (dt.getDownloadId() == id)
                        return;

                // The same values setDownloadStatus writes, plus lastshown reset to 0, so the row
                // matches getDownloads' status 30 query.
                ContentValues values = new ContentValues();
                values.put("updatetime", System.currentTimeMillis());
                values.put("status", (short) 30);
                values.put("reason", 0);
                values.put("reasonmessage", "");
                values.put("lastshown", 0);

                // The update is done under the queue lock so no task for this id can be added
                // between the checks above and the write.
                getContentResolver().update(DownloadProvider.CONTENT_URI, values, "_id = ? ", new String[]{String.valueOf(id)});
            }

            // When no thread is running, start() reloads all status 30 rows, this one included;
            // when one is running, only this row is turned into a task.
            if (!this.mIsRunning)
                start();
            else
            {
                // getDownload returns null if the row is gone, for example after a cancel, and
                // then no task is created.
                DownloadTable dt = getDownload(id);
                if (dt == null)
                    return;

                createTask(dt);
            }
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "reset()", ex);
        }
    }

    /**
     * Forward a response of the box to the running download.
     *
     * @param r intent with the response data
     */
    private synchronized void serialResponse(final Intent r)
    {
        try
        {
            // Default -1 for the id and 0 for size and response when extras are missing.
            final int id = r.getIntExtra(DownloadManager.EXTRA_ID, -1);
            final long fileSize = r.getLongExtra(DownloadManager.EXTRA_FILE_SIZE, 0);
            final int response = r.getIntExtra(DownloadManager.EXTRA_RESPONSE, 0);

            if ( Logger.get().isEnabled() )
                Logger.get().d(TAG, "serialData() DownloadId: " + id + " FileSize: " + fileSize + " ResponseCode: " + response);

            // In TCP mode no task is a CdtDownloadTask, so serial responses are ignored.
            if (this.mIsTcpMode)
                return;

            boolean download = false;

            // Serial handlers look only at running tasks; a download still waiting in mDownloads
            // is treated as not found.
            synchronized (LOCK_DOWNLOAD_QUEUE)
            {
                for (DownloadTask dt : this.mRunningDownloads)
                {
                    // The cast holds because createTask builds only CdtDownloadTask objects when
                    // mIsTcpMode is false, and TCP mode returned above.
                    CdtDownloadTask cdt = (CdtDownloadTask) dt;
                    if (cdt.getCdtDownloadId() != id)
                        continue;
                    else if (cdt.getCancelStatus())
                        continue;

                    // The file size is cast to int before it is passed to the task's connection.
                    cdt.getConnection().response(response, (int) fileSize);
                    download = true;
                    break;
                }
            }

            // Only the first matching, non-cancelled task gets the response; when none exists, a
            // "PNG|352|id|*" line is queued on the serial message queue for the box.
            if (download)
                return;

            else if ( Logger.get().isEnabled() )
                Logger.get().w(TAG, "serialResponse() Download " + id + " not found.");

            // Inform the box about the unknown download
            MessageQueueManager.SerialMessage.instance().add("PNG|352|" + id + "|*");
        }
        catch (Throwable t)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "serialResponse()", t);
        }
    }

    /**
     * Forward a data package of the box to the running download.
     *
     * @param r intent with the package data
     */
    private synchronized void serialData(final Intent r)
    {
        try
        {
            // Reads the download id, package number, payload bytes and checksum sent by
            // actionSerialData.
            final int id = r.getIntExtra(DownloadManager.EXTRA_ID, -1);
            final int packageId = r.getIntExtra(DownloadManager.EXTRA_PACKAGE, -1);
            // The payload is stored under EXTRA_RESPONSE by actionSerialData and read here as a
            // byte array.
            final byte[] data = r.getByteArrayExtra(DownloadManager.EXTRA_RESPONSE);
            final String checksum = r.getStringExtra(DownloadManager.EXTRA_CHECKSUM);

            // Logs only every fifth package to limit log volume; for example package ids 0, 5 and
            // 10 are logged, and 1 to 4 are not.
            if (packageId % 5 == 0 && Logger.get().isEnabled())
                Logger.get().d(TAG, "serialData() DownloadId: " + id + " PackageId: " + packageId + " Data: " + data.length);

            // Serial data has no receiver in TCP mode because no CdtDownloadTask exists there.
            if (this.mIsTcpMode)
                return;

            boolean downloadFound = false;

            synchronized (LOCK_DOWNLOAD_QUEUE)
            {
                for (DownloadTask dt : this.mRunningDownloads)
                {
                    // Same lookup as serialResponse: first running task with the matching serial
                    // id that is not cancelled.
                    CdtDownloadTask cdt = (CdtDownloadTask) dt;
                    if (cdt.getCdtDownloadId() != id)
                        continue;
                    else if (cdt.getCancelStatus())
                        continue;

                    // The task's connection gets the package number, bytes and checksum as they
                    // arrived.
                    cdt.getConnection().data(packageId, data, checksum);
                    downloadFound = true;
                    break;
                }
            }

            // A package for an unknown or cancelled download makes the same "PNG|352|id|*" line as
            // the other serial handlers, so the box hears about it.
            if (downloadFound)
                return;

            else if (Logger.get().isEnabled())
                Logger.get().w(TAG, "serialData() Download " + id + " not found.");

            // Inform the box about the unknown download
            MessageQueueManager.SerialMessage.instance().add("PNG|352|" + id + "|*");
        }
        catch (Throwable t)
        {
            if (Logger.get().isEnabled())
                Logger.get().a(TAG, "serialData()", t);
        }
    }

    /**
     * Forward an error of the box to the running download.
     *
     * @param r intent with the error code
     */
    private synchronized void serialError(Intent r)
    {
        try
        {
            // A missing error code defaults to 0 and is passed on unchanged.
            int id = r.getIntExtra(DownloadManager.EXTRA_ID, -1);
            int errorCode = r.getIntExtra(DownloadManager.EXTRA_ERROR_CODE, 0);

            if ( Logger.get().isEnabled() )
                Logger.get().d(TAG, "serialError() DownloadId: " + id + " ErrorCode: " + errorCode);

            // As in the other serial handlers, nothing is done in TCP mode.
            if (this.mIsTcpMode)
                return;

            boolean downloadFound = false;

            synchronized (LOCK_DOWNLOAD_QUEUE)
            {
                for (DownloadTask dt : this.mRunningDownloads)
                {
                    // The cast holds only because of the TCP check above.
                    CdtDownloadTask cdt = (CdtDownloadTask) dt;
                    if (cdt.getCdtDownloadId() != id)
                        continue;
                    else if (cdt.getCancelStatus())
                        continue;

                    // The error goes to the connection of the single matching running task; the
                    // loop stops after it.
                    cdt.getConnection().error(errorCode);
                    downloadFound = true;
                    break;
                }
            }

            // When no running task matched, the box gets the same message as for unknown responses
            // and data.
            if (downloadFound)
                return;

            else if ( Logger.get().isEnabled() )
                Logger.get().w(TAG, "serialError() Download " + id + " not found.");

            // Inform the box about the unknown download
            MessageQueueManager.SerialMessage.instance().add("PNG|352|" + id + "|*");
        }
        catch (Throwable t)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "serialError()", t);
        }
    }

    /**
     * Reset the status of unfinished downloads.
     */
    private void setDownloadStatus()
    {
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "setDownloadStatus()");

        try
        {
            // Sets every row with status up to 40 back to 30 and clears its reason, so rows left
            // from an earlier run become queued again; lastshown is left as it is.
            ContentValues values = new ContentValues();
            values.put("updatetime", System.currentTimeMillis());
            values.put("status", (short) 30);
            values.put("reason", 0);
            values.put("reasonmessage", "");

            // Rows with status above 40 are not touched and therefore never reloaded by run().
            getContentResolver().update(DownloadProvider.CONTENT_URI, values, "status <= ? ", new String[]{String.valueOf(40)});
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "setDownloadStatus()", ex);
        }
    }

    /**
     * Prepare downloads.
     *
     * @return list of downloads from database
     */
    private DownloadTable[] getDownloads()
    {
        // Reads every row with status 30 in query order; the order of the array is the order in
        // which createTask queues them.
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "getDownloads()");

        Cursor          cursor = null;
        DownloadTable[] queue  = null;
        ArrayList<DownloadTable> arrayList = new ArrayList<>();

        try
        {
            // Only status 30 rows are loaded, which is why run() calls setDownloadStatus first.
            cursor = getContentResolver().query(DownloadProvider.CONTENT_URI, null, "status = ? ", new String[]{String.valueOf(30)}, null);

            // No rows gives an empty array, never null, so run() can check the length.
            if (cursor.moveToFirst())
                do
                    arrayList.add(DownloadTable.getItem(cursor));
                while (cursor.moveToNext());
            else
                return new DownloadTable[0];

            // The cursor is closed by the finally block even on this normal return.
            queue = new DownloadTable[arrayList.size()];
            arrayList.toArray(queue);
            return queue;
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "getDownloads()", ex);
        }
        finally
        {
            if (cursor != null)
                try
                {
                    cursor.close();
                }
                catch (Exception ignore)
                {
                }
        }

        // Return the downloads read before the error
        queue = new DownloadTable[arrayList.size()];
        arrayList.toArray(queue);
        return queue;
    }

    /**
     * Get single download item.
     *
     * @param downloadId the download id
     * @return download table
     */
    private DownloadTable getDownload(int downloadId)
    {
        // Returns the row with the given id, or null when it is missing or the query fails.
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "getDownload() " + downloadId);

        Cursor cursor = null;
        try
        {
            // Only the first row of the result is read; _id selects at most one row.
            cursor = getContentResolver().query(DownloadProvider.CONTENT_URI, null, "_id = ? ", new String[]{String.valueOf(downloadId)}, null);
            if (cursor.moveToFirst())
                return DownloadTable.getItem(cursor);
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "getDownload()", ex);
        }
        finally
        {
            if (cursor != null)
                try
                {
                    cursor.close();
                }
                catch (Exception ignore)
                {
                }
        }

        // Reached when no row matched or an exception was logged.
        return null;
    }

    /**
     * Create DownloadTask for crate queue.
     *
     * @param dt download table
     */
    private void createTask(DownloadTable dt) throws Exception
    {
        // Builds a task for one row, attaches a listener that broadcasts progress, and appends it
        // to mDownloads; run() starts it later.
        if ( Logger.get().isEnabled() )
            Logger.get().d(TAG, "createTask() " + dt);

        DownloadTask task;

        // The type depends on mIsTcpMode as set in onCreate; the serial handlers rely on this to
        // cast running tasks to CdtDownloadTask.
        if (mIsTcpMode)
            task = new HttpDownloadTask(this, dt);
        else
            task = new CdtDownloadTask(this, dt);

        // Set listener for notification
        task.setListener(new DownloadListener()
        {
            // Each progress update becomes a broadcast with the id, status, total and downloaded
            // bytes and bytes per second, for listeners such as the download screen.
            @Override
            public void updateProcess(DownloadTask task)
            {
                Intent notificationIntent = new Intent("de.belmeza.yellowfleetapp.downloadmanager.ACTION_DOWNLOAD_NOTIFICATION_UPDATE");
                notificationIntent.putExtra("id", task.getDownloadId());
                notificationIntent.putExtra("status", task.getDownloadStatus());
                notificationIntent.putExtra("total_file_size", task.getTotalFileSize());
                notificationIntent.putExtra("downloaded_file_size", task.getDownloadedBytes());
                notificationIntent.putExtra("bytes_per_second", task.getDownloadSpeed());

                sendBroadcast(notificationIntent);
            }

            // Finish, error and pre-download events are not handled here; run() notices finished
            // tasks only through their AsyncTask status.
            @Override
            public void finishDownload(DownloadTask task)
            {
            }

            @Override
            public void errorDownload(DownloadTask task, Throwable throwable)
            {
            }

            @Override
            public void preDownload(DownloadTask task)
            {
            }
        });

        // Add to queue
        synchronized (LOCK_DOWNLOAD_QUEUE)
        {
            // Appending under the lock keeps it from clashing with run() polling and with cancel()
            // or reset() scanning the list.
            this.mDownloads.offer(task);
        }
    }

    /**
     * Depending on the type, a folder in the media directory is created or the storage required.
     *
     * @param mediaId   the Id of the Object
     * @param mediaType the Type of the Object
     * @return the path to the Download
     */
    public static File getDownloadDirectory(int mediaId, short mediaType) throws Exception
    {
        // Gives the target folder for a media object: order and message media get a subfolder
        // named after the media id, and types 90 and 91 share the updates path.
        File parent;
        // For example mediaId 7 with mediaType 30 gives the message media directory plus "7",
        // which is then created.
        switch (mediaType)
        {
            case 20:
                parent = StorageUtils.StoragePath.MEDIA_ORDER.ensureExist();
                break;
            case 30:
                parent = StorageUtils.StoragePath.MEDIA_MESSAGE.ensureExist();
                break;
            // Types 90 and 91 return the updates path as it is, with no per-id subfolder and
            // without the ensureExist call used for the other types.
            case 90:
            case 91:
                return StorageUtils.StoragePath.UPDATES.fullPath();
            default:
                throw new IOException("Unknown type (" + mediaType + ").");
        }

        // The parent was made to exist by ensureExist, so only the per-id subfolder needs
        // StorageUtils.mkdir here.
        File directory = new File(parent, String.valueOf(mediaId));
        StorageUtils.mkdir(directory);
        return directory;
    }

    /**
     * Returns the size of the queue
     *
     * @param context the calling <code>Context</code>
     * @return the size of the Queue
     */
    public static int getQueueSize(Context context)
    {
        // Counts the rows that setDownloadStatus would requeue, rows with status up to 40, not the
        // in-memory task lists.
        Cursor cursor = null;
        try
        {
            // Works from any Context without the service running, because it queries the provider
            // directly.
            cursor = context.getContentResolver().query(DownloadProvider.CONTENT_URI, null, "status <= ? ", new String[]{String.valueOf(40)}, null);
            return cursor.getCount();
        }
        catch (Exception ex)
        {
            if ( Logger.get().isEnabled() )
                Logger.get().a(TAG, "getQueueSize()", ex);
        }
        finally
        {
            if (cursor != null)
                try
                {
                    cursor.close();
                }
                catch (Exception ignore)
                {
                }
        }

        // 0 is returned both for an empty queue and for a failed query.
        return 0;
    }

    /**************************************************************************************************
     * Overrides
     **************************************************************************************************/

    @Override
    protected long getNotificationId()
    {
        // The notification id used for this service's foreground notification is the constant SID.
        return SID;
    }

    @Override
    public IBinder onBind(Intent paramIntent)
    {
        // Binding is not supported; all use goes through the start-command Intents.
        return null;
    }
}
