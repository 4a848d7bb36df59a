package de.belmeza.yellowfleetapp.logger;

import android.util.Log;
import android.util.Pair;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.StorageUtils;
import de.belmeza.yellowfleetapp.utils.YFErrorHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes log lines on one background thread fed by mQueue. Files are named yellowfleetapp<N>.log,
 * roll over at 5 MiB, and at most five are kept, with the lowest index deleted first.
 */
public class FileAppender implements Appender {
    public static final String FILE_BASE_NAME = "yellowfleetapp";
    private static final String FILE_BASE_EXT = ".log";
    private static final int MAX_FILE_SIZE = 5 * 1024 * 1024;
    private static final int MAX_FILES_COLLECTION = 5;
    private static final String TAG = "YFLogger-File";
    /**
     * Together with REPEATED_DELAY_UNIT this is one minute: both the queue poll timeout and the
     * window in which identical lines are collapsed into a repeat count.
     */
    private static final long REPEATED_DELAY_TIME = 1;
    /**
     * SimpleDateFormat is not thread-safe; it is used only in writeLog, which runs solely on the
     * worker thread. The pattern ends in a space.
     */
    private static final SimpleDateFormat DF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss ", Locale.GERMANY);
    private static final TimeUnit REPEATED_DELAY_UNIT = TimeUnit.MINUTES;

    private final BlockingQueue<Command> mQueue = new LinkedBlockingQueue<>();
    private final Object mWorkerLock = new Object();
    private Thread mWorker = null;
    /**
     * Compared against android.util.Log levels (DEBUG 3 up to ASSERT 7); the default 0 lets every
     * level through.
     */
    private int mLogLevel = 0;
    private OutputStream mWriter = null;
    /**
     * Byte count of the open file, seeded with its length when an existing file is reused. This
     * and the fields below are touched only on the worker thread.
     */
    private int mCurrentWritten = 0;
    private int mNextSlot = 0;
    private final List<Pair<File, Integer>> mAvailableFiles = new LinkedList<>();

    /**
     * EXIT and COLLECTION are control commands and never reach the switch in writeLog.
     */
    private enum Leveling {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        ASSERT,
        EXIT,
        COLLECTION
    }

    private static boolean compare(String a, String b) {
        if ((a == null) && (b == null))
            return true;

        if ((a != null) && (b != null))
            return a.equals(b);

        return false;
    }

    /**
     * Throwables count as equal by class name only, so two different exceptions of the same type,
     * with equal tag and message, are treated as a repeat.
     */
    private static boolean compare(Throwable a, Throwable b) {
        if ((a == null) && (b == null))
            return true;

        if ((a != null) && (b != null))
            return a.getClass().getName().equals(b.getClass().getName());

        return false;
    }

    /**
     * One queued item: a log line, the EXIT marker or a collection request.
     */
    private static class Command {
        private final Leveling mLevel;
        private final String mTag;
        private final String mMsg;
        private final Throwable mError;
        private final ChainableFuture<Set<File>> mCollection;
        /**
         * Taken on the caller's thread at construction, so the line shows when it was logged, not
         * when it was written.
         */
        private final long mTime = System.currentTimeMillis();
        private int mRepeated = 0;

        private Command(Leveling level, String tag, String msg, Throwable error) {
            mLevel = level;
            mTag = tag;
            mMsg = msg;
            mError = error;
            mCollection = null;
        }

        private Command() {
            mLevel = Leveling.EXIT;
            mTag = null;
            mMsg = null;
            mError = null;
            mCollection = null;
        }

        private Command(ChainableFuture<Set<File>> collection) {
            mLevel = Leveling.COLLECTION;
            mTag = null;
            mMsg = null;
            mError = null;
            mCollection = collection;
        }

        /**
         * mTime, mRepeated and mCollection are ignored, so equality means same content for repeat
         * detection.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof FileAppender.Command) {
                Command c = (Command) o;
                return (mLevel == c.mLevel) && compare(mTag, c.mTag) && compare(mMsg, c.mMsg) && compare(mError, c.mError);
            }

            return false;
        }
    }

    /**
     * Swallows every Throwable, including InterruptedException from put; a failed enqueue drops
     * the line silently.
     */
    private static void safeCall(Executable exec) {
        try {
            exec.run();
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    private void closeCurrent() throws IOException {
        if (mWriter != null)
        {
            mWriter.close();
            mWriter = null;
        }

        mCurrentWritten = 0;
    }

    /**
     * onlyOne=true trims to at most five files; false trims to at most four, so the file created
     * next stays within the limit. Deletion goes from the front, the lowest index. A file that
     * can't be deleted aborts with IOException.
     */
    private void cleanUpAvailable(boolean onlyOne) throws Exception {
        while (onlyOne ? (mAvailableFiles.size() > MAX_FILES_COLLECTION) : (mAvailableFiles.size() >= MAX_FILES_COLLECTION))
        {
            // Found files exceed the allowed limit

            // Try to remove it from the storage (and also from the available-files)
            if (mAvailableFiles.get(0).first.delete())
                mAvailableFiles.remove(0);
            else
                throw new IOException("The available logfile can't be removed");
        }
    }

    /**
     * The first call scans the folder; later calls only trim the in-memory list.
     */
    private void determineAvailable() throws Exception {
        if (mAvailableFiles.isEmpty())
        {
            // Search for existing files in the storage.  Determine the highest slot-position.
            mNextSlot = -1;

            // Get the LOGGING-Folder
            // Remember: This is a consumer function, an execption is okay (is mapped to an error)
            File logStorage = StorageUtils.StoragePath.LOGGING.ensureExist();
            if (!logStorage.canRead() || !logStorage.canWrite())
                throw new IOException("The logger folder is not available: " + logStorage);

            // Search for all log files
            File[] files = logStorage.listFiles(pathname -> {
                if (!pathname.isFile())
                    return false;

                String filename = pathname.getName();
                int extIndex = filename.lastIndexOf('.');
                // Accepts only names starting with the base name and ending in the .log extension.
                if ((extIndex <= 0) || !filename.startsWith(FILE_BASE_NAME))
                    return false;

                String ext = filename.substring(extIndex);
                return ext.equals(FILE_BASE_EXT);
            });

            if (files != null)
            {
                // All found log-files are processed here
                for (File file: files)
                {
                    // Extract the index from the file-name
                    String filename = file.getName();
                    int extIndex = filename.lastIndexOf('.');
                    // "yellowfleetapp12.log" gives 12 and "yellowfleetapp.log" gives 0. A
                    // non-numeric middle part makes parseInt throw out of this method. Unusable
                    // files still raise mNextSlot, so new names don't collide with them.
                    int fileIndex = ((extIndex > FILE_BASE_NAME.length()) ? Integer.parseInt(filename.substring(FILE_BASE_NAME.length(), extIndex)) : 0);

                    // Check if the file can be used as writer
                    if (file.canRead() && file.canWrite())
                        mAvailableFiles.add(Pair.create(file, fileIndex));

                    // Remember the largest index
                    if (fileIndex > mNextSlot)
                        mNextSlot = fileIndex;
                }

                // Sorted ascending so the front is the oldest. For example, indexes 2, 3 and 7
                // leave mNextSlot at 8 after the increment below; an empty folder gives 0.
                if (mAvailableFiles.size() > 1)
                    Collections.sort(mAvailableFiles, (a, b) -> a.second - b.second);

                // Clean up the available files to have max. 'MAX_FILES_COLLECTION' available
                cleanUpAvailable(true);
            }

            // Determine the next free slot
            mNextSlot++;
        }
        else
        {
            // Clean up the available files to have max. 'MAX_FILES_COLLECTION-1' available
            cleanUpAvailable(false);
        }
    }

    private void checkAndRecreateFile() throws Exception {
        // Rolls over only after the count has passed 5 MiB, so a file can end slightly above the
        // limit by its last line.
        if ((mWriter == null) || (mCurrentWritten > MAX_FILE_SIZE))
        {
            // A new file needs to be created for the logger
            closeCurrent();

            // Build or refresh the available-files-collection
            determineAvailable();

            File logFile;

            // Check if a file exists with enough space
            if (!mAvailableFiles.isEmpty() && (mAvailableFiles.get(mAvailableFiles.size()-1).first.length() < MAX_FILE_SIZE))
            {
                // Still space availabe in the last file
                logFile = mAvailableFiles.get(mAvailableFiles.size()-1).first;
                // Appending continues in the newest file. Its size is below 5 MiB here, so the int
                // cast holds.
                mCurrentWritten = (int)logFile.length();
            }
            else
            {
                // Create a new file with the next slot index
                logFile = new File(StorageUtils.StoragePath.LOGGING.ensureExist(), FILE_BASE_NAME + mNextSlot + FILE_BASE_EXT);

                // Loop until a suitable file can be created
                while (!logFile.createNewFile())
                    logFile = new File(StorageUtils.StoragePath.LOGGING.ensureExist(), FILE_BASE_NAME + ++mNextSlot + FILE_BASE_EXT);

                // createNewFile returns false when the name exists, so the loop above moves on to
                // higher indexes. The post-increment leaves mNextSlot on the next unused index.
                mAvailableFiles.add(Pair.create(logFile, mNextSlot++));
            }

            // Create a file stream with the specified file
            mWriter = new FileOutputStream(logFile, true);
        }

    }

    /**
     * If no file can be opened, the line is dropped and a critical error is reported.
     */
    private void writeLog(Command cmd, int repeats) {
        try {
            checkAndRecreateFile();
        } catch (Throwable th) {
            // The log file can't be created
            Log.e(TAG, "Can't create new log file.", th);
            YFErrorHandler.handleCriticalError(th, 2);
            return;
        }

        StringBuilder sb = new StringBuilder();

        // Write log level (indicator)
        switch (cmd.mLevel)
        {
            case ASSERT:
                sb.append("[Assert ]");
                break;

            case VERBOSE:
                sb.append("[Verbose]");
                break;

            case DEBUG:
                sb.append("[Debug  ]");
                break;

            case INFO:
                sb.append("[Info   ]");
                break;

            case WARNING:
                sb.append("[Warn   ]");
                break;

            case ERROR:
                sb.append("[Error  ]");
                break;
        }

        // Write the current time
        sb.append(' ');
        // The result reads "[Info   ] dd.MM.yyyy HH:mm:ss  [tag] msg", with two spaces before the
        // tag: one from the pattern, one appended below.
        sb.append(DF.format(cmd.mTime));

        // Write the tag
        sb.append(" [");
        sb.append(cmd.mTag);
        sb.append("] ");

        // Write the text
        sb.append(cmd.mMsg);

        // If the previous line is repeated 'repeats' times in the last minute ...
        if (repeats > 0)
            sb.append(" (Repeat at the last minute: ").append(repeats).append(')');

        if (cmd.mError != null)
        {
            sb.append(" - ");

            // Flattened so each entry stays one line; only toString() is written, never the stack
            // trace.
            String errText = cmd.mError.toString();
            errText = errText.replace('\r', ' ');
            errText = errText.replace('\n', ' ');
            sb.append(errText);
        }

        sb.append('\n');

        byte[] output = sb.toString().getBytes(StandardCharsets.UTF_8);
        // Counted before writing, so a failed write still advances the size used for rollover.
        mCurrentWritten += output.length;

        try {
            mWriter.write(output);
            // Flushed per line, so copies made by saveCollection contain every line written so
            // far.
            mWriter.flush();
        } catch (Throwable th) {
            Log.e(TAG, "Can't write into the log file.", th);
        }
    }

    /**
     * Runs on the worker thread between writes. It copies every tracked file, the open one
     * included, into the cache folder under the same names. A failed copy is skipped; a missing
     * folder completes with an empty set.
     */
    private void saveCollection(ChainableFuture<Set<File>> future) {
        if (future == null)
            return;

        // Build the folder name
        File tempFolder = YellowFleetApp.getAppContext().getCacheDir();
        tempFolder = new File(tempFolder, TAG);
        if (!tempFolder.isDirectory() && !tempFolder.mkdir()) {
            future.complete(new HashSet<>());
            return;
        }

        Set<File> temporary = new HashSet<>();
        for (Pair<File, Integer> colFile: mAvailableFiles) {
            File tempFile = new File(tempFolder, colFile.first.getName());

            try {
                StorageUtils.copy(colFile.first, tempFile);
                temporary.add(tempFile);
            } catch (Exception ignored) {
            }
        }

        future.complete(temporary);
    }

    private void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        Command previousCmd = null;
        // An interrupt from close() ends poll with InterruptedException, which lands in the
        // ignoring catch; the file is closed either way.
        try {
            Command cmd;
            do {
                // A quiet minute returns null. That flushes any pending repeat count and forgets
                // the previous line, so the next identical line is written in full.
                cmd = mQueue.poll(REPEATED_DELAY_TIME, REPEATED_DELAY_UNIT);

                if (cmd == null)
                {
                    // Give information that a command was repeated at the last minute.

                    if ((previousCmd != null) && (previousCmd.mRepeated > 0))
                        writeLog(previousCmd, previousCmd.mRepeated);

                    previousCmd = null;
                }
                else if (cmd.mLevel != Leveling.EXIT)
                {
                    if (cmd.mLevel == Leveling.COLLECTION)
                    {
                        // Collect and save all available log files
                        saveCollection(cmd.mCollection);
                    }
                    else
                    {
                        // lookup for a repeated log message
                        int repeated = 0;
                        // Same content as the last written line: count it. After more than a
                        // minute since that line, this one is written with the count and becomes
                        // the new reference. Otherwise it is swallowed. A different line first
                        // flushes the pending count, which carries the old line's timestamp.
                        if (cmd.equals(previousCmd))
                        {
                            // In a do-while, continue jumps to the condition, which keeps the loop
                            // running.
                            previousCmd.mRepeated++;

                            /* Defers the output of the repeated log message, to reduce volume of data.
                             * In this case:
                             *    Write log message if only short time between the repeats */
                            if ((cmd.mTime - previousCmd.mTime) > REPEATED_DELAY_UNIT.toMillis(REPEATED_DELAY_TIME))
                                repeated = previousCmd.mRepeated;
                            else
                                continue;
                        }
                        else if ((previousCmd != null) && (previousCmd.mRepeated > 0))
                            writeLog(previousCmd, previousCmd.mRepeated);

                        writeLog(cmd, repeated);
                        // Replaced only when a line is written, so its mTime marks the start of
                        // the current repeat window.
                        previousCmd = cmd;
                    }
                }
            } while ((cmd == null) || (cmd.mLevel != Leveling.EXIT));
        } catch (Throwable ignore) {
        }

        // Make sure to close the current file
        safeCall(this::closeCurrent);
    }

    /**
     * Starts the worker once; further calls while it exists do nothing. Commands queued before the
     * start wait in mQueue.
     */
    @Override
    public void open() {
        synchronized (mWorkerLock) {

            // Make sure to create the logger-thread on the first call
            if (mWorker == null) {
                mWorker = new Thread(this::run, "Logger:File");
                mWorker.start();
            }
        }
    }

    /**
     * EXIT is queued behind pending lines, so they are written before the worker ends. The caller
     * blocks until join returns.
     */
    @Override
    public void close() {
        Log.i(TAG, "Closing the FileAppender");

        /* Give any remaining log messages the chance to be written.
         * This is done by sending the EXIT command to the logging-thread
         * and waiting for this command to be executed. */

        synchronized (mWorkerLock)
        {
            // The thread is running?
            if ((mWorker != null) && mWorker.isAlive()) {

                try {
                    // Send the EXIT command to the logger-thread
                    mQueue.put(new Command());
                } catch (Throwable ignore) {
                    /* If the exit from the logging-thread fails ...
                     * ... Just interrupt the logging-thread */
                    mWorker.interrupt();
                }

                // Wait until the logging-thread has become unavailable
                safeCall(() -> mWorker.join());
            }

            // Cleared so a later open() starts a new worker.
            mWorker = null;
        }
    }

    /**
     * Verbose lines are queued regardless of mLogLevel.
     */
    @Override
    public void v(String tag, String msg, Throwable error) {
        // Write this command to the logging-queue
        safeCall(() -> mQueue.put(new Command(Leveling.VERBOSE, tag, msg, error)));
    }

    @Override
    public void d(String tag, String msg, Throwable error) {
        // Lines below the set level are dropped before queuing; Log.DEBUG is 3.
        if (mLogLevel <= Log.DEBUG)
        {
            // Write this command to the logging-queue
            safeCall(() -> mQueue.put(new Command(Leveling.DEBUG, tag, msg, error)));
        }
    }

    @Override
    public void i(String tag, String msg, Throwable error) {
        if (mLogLevel <= Log.INFO)
        {
            // Write this command to the logging-queue
            safeCall(() -> mQueue.put(new Command(Leveling.INFO, tag, msg, error)));
        }
    }

    @Override
    public void w(String tag, String msg, Throwable error) {
        if (mLogLevel <= Log.WARN)
        {
            // Write this command to the logging-queue
            safeCall(() -> mQueue.put(new Command(Leveling.WARNING, tag, msg, error)));
        }
    }

    @Override
    public void e(String tag, String msg, Throwable error) {
        if (mLogLevel <= Log.ERROR)
        {
            // Write this command to the logging-queue
            safeCall(() -> mQueue.put(new Command(Leveling.ERROR, tag, msg, error)));
        }
    }

    @Override
    public void a(String tag, String msg, Throwable error) {
        if (mLogLevel <= Log.ASSERT)
        {
            // Write this command to the logging-queue
            safeCall(() -> mQueue.put(new Command(Leveling.ASSERT, tag, msg, error)));
        }
    }

    @Override
    public Set<File> saveTemporary() {
        try {
            // This is a consumer-primitiv, the exceptions will be handled
            ChainableFuture<Set<File>> future = ChainableFuture.incompleteFuture();
            // The worker completes the future only when it reaches this request, after all earlier
            // lines. Any failure here or in get() yields an empty set.
            mQueue.put(new Command(future));
            return future.get();
        } catch (Throwable ignore) {
        }

        return new HashSet<>();
    }
}
