package de.belmeza.lib.apicache;

import android.content.Context;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.Graph;
import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.IFileStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

/**
 * The class is used to initialize the api cache environment (logger, file-system access)
 * and offers file helpers for the cache.
 */
@SuppressWarnings({"unused"})
public class ApiCore
    {
    /** Tag to mark log entries */
    static final String TAG = "LibYfApi";


    /**
     * Convert instance name to a compatible file name
     * @param pInstance Instance name
     * @return File name-compatible instance name
     */
    static String instanceToName(String pInstance)
        {
        // Fix invalid names
        if (pInstance == null || pInstance.isEmpty())
            pInstance = "_";

        // Only a null or empty name is replaced, so null and "" both become "_". Any other name is
        // returned unchanged, with no characters escaped.
        return pInstance;
        }


    /**
     * Helper - Write data to file optionally with decompression
     * @param pFile File where to write
     * @param pStream Input where from read
     * @param pUseCompression Flag whether the input is gzip-compressed and must be decompressed
     * @throws IOException Write error during file creation or decompression
     */
    static void writeFile(File pFile, InputStream pStream, boolean pUseCompression) throws IOException
        {
        // One 2048-byte buffer serves both branches. Only the byte count returned by each read is
        // written.
        byte[] buffer = new byte[2048];

        // With compression applied?
        if (pUseCompression) {
            int lTrans;
            // The file is created or truncated before the gzip header is read, so non-gzip input
            // throws but still leaves an empty file. Resources close in reverse order, so the
            // buffer flushes before the file closes. Closing the GZIPInputStream also closes
            // pStream.
            try (FileOutputStream writer = new FileOutputStream(pFile); OutputStream decompressOut = new BufferedOutputStream(writer); GZIPInputStream decompressIn = new GZIPInputStream(pStream)) {
                do {
                    lTrans = decompressIn.read(buffer);
                    // read may return 0 without reaching the end, so only -1 ends the loop and
                    // only positive counts are written.
                    if (lTrans > 0)
                        {
                        decompressOut.write(buffer, 0, lTrans);
                        }
                    }
                while (lTrans >= 0);
                }
            }
        else {
            // Write data from input stream to file
            int lTrans;
            // In this branch pStream is left open and stays owned by the caller.
            try (FileOutputStream writer = new FileOutputStream(pFile); OutputStream out = new BufferedOutputStream(writer)) {
                do {
                    lTrans = pStream.read(buffer);
                    if (lTrans > 0)
                        {
                        out.write(buffer, 0, lTrans);
                        }
                    }
                while (lTrans >= 0);
                }
            }
        }


    /**
     * Recursive delete of directory and files
     * @param pFile File or directory to delete
     * @return Operation success flag
     * @throws IOException Delete file failed
     */
    static boolean deleteFiles(File pFile) throws IOException
        {
        boolean lFlagSuccess = true;

        // A missing path is reported as an exception, not as a false return.
        if (!pFile.exists())
            throw new FileNotFoundException("File does not exist.");

        // File is folder?
        if (pFile.isDirectory())
            {
            // Get list of all sub-folders and files
            File [] lListFiles = pFile.listFiles();

            // Delete all sub-folders and files
            if (lListFiles != null)
                {
                for (File lFile : lListFiles)
                    {
                    // Short-circuit: once one child fails, the remaining children are not visited.
                    lFlagSuccess = (lFlagSuccess && deleteFiles(lFile));
                    }
                }
            }

        // The path itself is deleted only if every child was removed. Any failure surfaces as an
        // IOException, so callers never see false.
        if (!(lFlagSuccess && pFile.delete()))
            throw new IOException("Delete failed.");

        // This function must be throws an exception if it fails
        return true;
        }


    /**
     * Copy File from source to target
     * @param pFileIn Source
     * @param pFileOut Target
     * @throws IOException Copy operation failed
     */
    static void copyFile(File pFileIn, File pFileOut) throws IOException
        {
        // The target is created or truncated when opened, even if the transfer fails later.
        try (FileInputStream streamIn = new FileInputStream(pFileIn); FileOutputStream streamOut = new FileOutputStream(pFileOut)) {

            FileChannel in  = streamIn.getChannel();
            FileChannel out = streamOut.getChannel();

            // Copies from position 0 up to the source size taken at the moment of this call.
            out.transferFrom(in, 0, in.size());
            }
        }


    /**
     * Remove cache file of all instances
     * @param pContext Context
     */
    public static void removeApiCache(Context pContext)
        {
        try {
            // Passing null for both arguments asks for the reset of every instance. Every
            // Throwable is swallowed, so callers get no failure signal.
            Cache.instance(pContext).reset(null, null);
            }
        catch (Throwable exc) {
            // Ignore exception, so the caller method must not throws any exception
            }
        }


    /**
     * Remove cache file of specified instance in context
     * @param pContext Context
     * @param pRequest Api-request with all instance details
     * @param pUid Identifier passed to the cache reset
     * @return reset result
     */
    public static boolean removeApiCacheFor(Context pContext, ApiRequest pRequest, String pUid)
        {
        try {
            // False covers both a reset that reported failure and any thrown Throwable.
            return Cache.instance(pContext).reset(pRequest, pUid);
            }
        catch (Throwable exc) {
            // Ignore exception, so the caller method doesn't throws any exception
            return false;
            }
        }


    /**
     * Create backup file of API-Cache
     * @param pContext Application context
     * @param pExecutor  A {@link Executor} to execute the completion callback of the returned
     *                   {@link ChainableFuture}.
     * @return Future with the backup file
     */
    public static ChainableFuture<File> createCacheBackup(Context pContext, Executor pExecutor)
        {
        // Unlike the removal helpers, exceptions from Cache here propagate to the caller.
        return Cache.instance(pContext).createBackup(pExecutor);
        }


    // *************
    // Singleton
    // *************

    /** Singleton logic: Own instance of command logic as ultimate class instance */
    private static ApiCore gCore = null;

    /**
     * Get the singleton instance
     * @return Instance (never null)
     */
    static synchronized ApiCore instance()
        {
        // Lazy creation is guarded by the synchronized method, so concurrent first calls share one
        // instance.
        if (gCore == null)
            gCore = new ApiCore();
        return gCore;
        }


    // *************
    // Persistence
    // *************

    /** Host: Logger */
    private final AtomicReference<IExLogger> mHostLogger = new AtomicReference<>(null);

    /** Host: File-system access */
    private final AtomicReference<IFileStorage> mHostFS = new AtomicReference<>(null);



    // *************
    // Interface
    // *************

    /**
     * Public interface: Initialize cache properties before the first request
     * @param pLogger Logger instance provided by host application
     * @param pFS File-System access instance
     */
    public static void init(IExLogger pLogger, IFileStorage pFS)
        {
        // Must run before logOut, notifyFatalError or fs are used, because the host references
        // stay null until then. Each call registers the lifecycle holder again.
        instance().internalInit(pLogger, pFS);
        }


    /**
     * Public interface:
     * Delete persistence of token.
     * The operation is performed asynchronously in a separated thread.
     * @param pContext Android context for secure data access (token)
     * @return Future to inform the caller about the operation
     */
    public static ChainableFuture<Void> clearLogin(Context pContext)
        {
        // Runs on ChainableFuture's default async execution. No executor is passed here.
        return ChainableFuture.runAsync(
            () -> {
                // Delete token
                TokenManager.deleteToken(pContext, null);
                }
            );
        }


    /** Instance to interact with the {@link Graph}-Module */
    private Graph.ILifecycleManager mGraphEventHolder = null;


    /**
     * Initialize cache properties before the first request
     * @param pLogger Logger instance provided by host application
     * @param pFS File-System access instance
     */
    private void internalInit(IExLogger pLogger, IFileStorage pFS)
        {
        mHostLogger.set(pLogger);
        mHostFS.set(pFS);

        // The holder is kept in a field, so later calls replace the reference with the one from
        // the latest init.
        mGraphEventHolder = ApiProcessor.YfRequest.getGraphEventHolder();
        Graph.instance().registerLifeCycle(mGraphEventHolder);
        }


    /**
     * Helper: Adaption to 'host' logging - write message to logging-file
     * @param pTag Source for logging
     * @param pLevel Log level
     * @param pMessage Message to output to log file
     * @param pExc Optional exception appended to the message
     */
    void logOut(String pTag, IExLogger.LogLevel pLevel, String pMessage, Throwable pExc)
        {
        // Only the exception's toString is appended, e.g. "msg [java.io.IOException: x]". No stack
        // trace is included.
        if (pExc != null)
            {
            // Add exception message
            pMessage += (" [" + pExc + "]");
            }

        // Write message
        //noinspection resource
        mHostLogger.get().log(pTag, pLevel, pMessage);
        }


    /**
     * Helper: Adaption to 'host' logging - handle fatal error with application close
     * @param pExc Fatal error to log before application will be closed
     */
    void notifyFatalError(Throwable pExc)
        {
        //noinspection resource
        mHostLogger.get().notifyFatalError(pExc, 3006);
        }


    /**
     * Get file-storage instance
     * @return Accessor instance
     */
    IFileStorage fs()
        {
        // Returns null until init has been called.
        return mHostFS.get();
        }

    }
