package de.belmeza.lib.apicache;


import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.IYfExecutor;
import de.belmeza.lib.common.virtual.Pair;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Execution context with fixed core threads and temporary flex threads sharing one queue.
 */
@SuppressWarnings("unused")
public class ApiExecutionContext implements IYfExecutor
    {
    /** Log-Tag */
    private static final String TAG = "LibYfApi-Exec";

    /** Maximum number of static operation threads */
    private static final int MAX_THREADS_CORE = 2;
    /** Maximum number of temporary jobs */
    private static final int MAX_THREADS_FLEX = 2;
    /** Idle time after which a flex thread terminates */
    private static final long WAIT_FOR_EXIT = 1;
    /**
     * Together with WAIT_FOR_EXIT, an idle flex thread exits after one minute without work.
     */
    private static final TimeUnit WAIT_FOR_EXIT_TYPE = TimeUnit.MINUTES;
    /** Counter value set when a long operation is detected (blocks flex threads) */
    private static final int MAX_SHORT_OPERATIONS = 10;
    /** Operation who takes longer than this time (in milliseconds) is defined as a long operation */
    private static final long MAX_DELTA_IN_MS = 5 * 1000;

    /** Operation measurement */
    private static final ThreadLocal<Pair<Boolean, Long>> gMeasurement = new ThreadLocal<>() {
        @Override
        protected Pair<Boolean, Long> initialValue()
            {
            // Every thread starts out as not measured, so a job that never reports a time does not
            // affect long-operation mode.
            return Pair.create(false, 0L);
            }
        };

    /** Operation measurement - helper */
    static void setMeasurement(long pTime)
        {
        // Must be called from inside the running job, on the same worker thread. measureOperation
        // reads this thread-local right after run returns.
        gMeasurement.set(Pair.create(true, pTime));
        }

    /** Operation queue for persistent (static) background-thread */
    private final BlockingDeque<Runnable> mQueue = new LinkedBlockingDeque<>();
    /** Lock for all available flex slots */
    private final Semaphore mFlexCounter = new Semaphore(MAX_THREADS_FLEX);
    /** Counter of remaining operations in long-operation mode */
    private final AtomicInteger mLongOperations = new AtomicInteger(0);


    /**
     * Constructor - initialize the fixed thread-pool and an attached queue
     */
    public ApiExecutionContext()
        {
        super();

        // Create basic worker threads
        for (int lI = 0; lI < MAX_THREADS_CORE; lI++) {
            // Two core threads are started per instance. They loop forever and are never stopped.
            new Thread(() -> {
                // Downgrade thread priority to encounter the UI-thread
                try {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    }
                catch (Throwable ignore) {
                    }

                // Operation processing loop
                while (true) {
                    try {
                        // take blocks without a timeout. Any Throwable, including an interrupt, is
                        // logged and the loop continues, so a failing job never ends a core
                        // thread.
                        Runnable lRunnable = mQueue.take();
                        measureOperation(lRunnable);
                        }// end try
                    catch (Throwable exc) {
                        ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "Fix job failed", exc);
                        }// end catch
                    }// end while
            }, "LAPI.core#" + lI).start();
            }   // end for(...)
        ApiCore.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE, "ApiExecutionContext created", null);
        }


    /**
     * Get the ID of the current thread
     * @return Unique thread ID
     */
    private static long getCurrTID()
        {
        // getId gives the same value as threadId, which the compile SDK (35) does not have yet.
        return Thread.currentThread().getId();
        }


    /**
     * Create a new flex thread if needed ...
     */
    private void startFlexIfNeeded()
        {
        // Add new helper thread if it seems necessary
        if (mLongOperations.get() == 0 && (mQueue.size() > MAX_THREADS_CORE && mFlexCounter.tryAcquire())) {
            // The permit is taken only after the other checks pass, so at most MAX_THREADS_FLEX
            // flex threads run at once. For example, with 3 queued jobs, no long mode and a free
            // permit, one flex thread starts.
            new Thread(() -> {
                // Downgrade thread priority to encounter the UI-thread
                try {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    }
                catch (Throwable ignore) {
                    }

                // Notify start of thread and id
                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE,
                    "Flex thread started: " + getCurrTID(), null);

                // Operation processing loop. Possibly one more time, but after
                // this the thread terminate.
                Runnable lRunnable = null;
                do {
                    try {
                        // Returns null after the idle timeout. measureOperation ignores null, and
                        // the loop then ends. The thread also stops after any job once long mode
                        // is active.
                        lRunnable = mQueue.poll(WAIT_FOR_EXIT, WAIT_FOR_EXIT_TYPE);
                        measureOperation(lRunnable);
                        }// end try
                    catch (Throwable exc) {
                        ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "Flex job failed", exc);
                        }// end catch
                    }// end while(...)
                while (lRunnable != null && mLongOperations.get() == 0);

                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.VERBOSE,
                    "Flex thread is being destroyed: " + getCurrTID(), null);

                // The permit is returned only on exit, which lets a later submission start a new
                // flex thread.
                mFlexCounter.release();
                }, "LAPI.flex").start();
            }
        }


    /**
     * Run a job in context of the shared threads (appended to the end of the queue).
     *
     * @param pRunnable Operation for execution
     */
    @Override
    public void execute(Runnable pRunnable)
        {
        // Add new execution to queue
        try {
            //noinspection resource
            mQueue.put(pRunnable);
            }// end try
        catch (Exception ignore) {
            }// end catch

        // Every submission re-checks whether a flex thread should be added.
        startFlexIfNeeded();
        }


    /**
     * Execute a high-priority operation at the front of the queue
     * @param pRunnable Operation for execution
     */
    @Override
    public void executePriority(Runnable pRunnable)
        {
        // Add new execution to queue
        try {
            //noinspection resource
            mQueue.putFirst(pRunnable);
            }// end try
        catch (Exception ignore) {
            }// end catch

        // Priority jobs count toward the queue size in the flex check like any other job. Each one
        // goes in front of earlier priority jobs.
        startFlexIfNeeded();
        }


    /**
     * Execute the operation and measure the running time
     * @param pRunnable Operation to start
     */
    private void measureOperation(Runnable pRunnable)
        {
        // Execute normal operation?
        if (pRunnable != null) {
            // Measure duration of blocking operations
            gMeasurement.set(Pair.create(false, 0L));

            // Work and check operation time
            int lCurrOperations = mLongOperations.get();
            // The thread-local was reset just before, so a time left by a previous job on this
            // thread is not counted. lCurrOperations is a snapshot taken before the run so the
            // return to normal mode can be detected.
            pRunnable.run();
            Pair<Boolean, Long> lMeasurement = gMeasurement.get();

            // Measurement operation exists?
            if (lMeasurement != null && Boolean.TRUE.equals(lMeasurement.first)
                && lMeasurement.second != null)
                {
                long lDelta = lMeasurement.second;

                ApiCore.instance().logOut(TAG, IExLogger.LogLevel.DEBUG, "measureOperation(" + lDelta + " ms)", null);

                // A job longer than 5000 ms sets the counter to 10, which blocks new flex threads.
                // After that, ten measured short jobs bring it back to 0. Unmeasured jobs do not
                // count down.
                if (lDelta > MAX_DELTA_IN_MS)
                    {
                    mLongOperations.set(MAX_SHORT_OPERATIONS);

                    ApiCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "measureOperation() long operation detected", null);
                    }
                else {
                    // Normal operation (request takes less than 5 seconds)
                    if (mLongOperations.updateAndGet(pOld -> Math.max(pOld - 1, 0)) == 0
                        && lCurrOperations > 0)
                        {
                        // Logged only when this job ended long mode, i.e. the counter reached 0
                        // and was above 0 before the run.
                        ApiCore.instance().logOut(TAG, IExLogger.LogLevel.INFO, "measureOperation() normal operation modus", null);
                        }
                    }
                }
            }
        }
    }
