/*
 * Runs submitted jobs from one shared deque. Two permanent low-priority core threads serve it, and
 * up to eight temporary flex threads can join them. execute adds a job at the tail and
 * executePriority adds one at the head; both then call startFlexIfNeeded, which adds a flex thread
 * while the backlog is large. Flex threads drain the same deque and give their permit back once
 * they stay idle too long. A job's exception is logged and never stops the thread that ran it.
 */
package de.belmeza.api;

import de.belmeza.yellowfleetapp.async.ChainableFuture;
import de.belmeza.yellowfleetapp.async.YfExecutor;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ApiExecutor implements YfExecutor
    {
    private static final String TAG = "BelmeZaAPI-YfExec";

    private static final int MAX_THREADS_CORE = 2;
    private static final int MAX_THREADS_FLEX = 8;
    private static final long WAIT_FOR_EXIT = 1;
    private static final TimeUnit WAIT_FOR_EXIT_TYPE = TimeUnit.MINUTES;

    private final BlockingDeque<Runnable> mQueue = new LinkedBlockingDeque<>();
    /**
     * Each permit stands for one flex thread that may still be started; a flex thread takes a
     * permit when it is created and returns it when it exits.
     */
    private final Semaphore mFlexCounter = new Semaphore(MAX_THREADS_FLEX);

    /**
     * Both arguments are unused. The constructor only starts the core threads, which block on
     * take() in an endless loop and so never end.
     */
    public ApiExecutor(String ignored, ChainableFuture.Producer<Integer> producer)
        {
        for (int loop = 0; loop < MAX_THREADS_CORE; loop++)
            {
            new Thread(() ->
                {
                try
                    {
                    // Lowering the priority is best effort; if it is refused, the worker still
                    // runs.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    }
                catch (Throwable t)
                    {
                    // ignored
                    }

                for (;;)
                    {
                    try
                        {
                        mQueue.take().run();
                        }
                    catch (Throwable t)
                        {
                        Logger.get().e(TAG, "Fix job failed", t);
                        }
                    }
                }, "API.core#" + loop).start();
            }
        }

    private void startFlexIfNeeded()
        {
        // A flex thread starts only when more jobs wait than there are core threads and a permit
        // is free. For example, with both core threads busy and three jobs queued, 3 > 2 starts
        // one flex thread, up to eight flex threads and ten workers in all.
        if (mQueue.size() > MAX_THREADS_CORE && mFlexCounter.tryAcquire())
            {
            new Thread(() ->
                {
                try
                    {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    }
                catch (Throwable t)
                    {
                    // ignored
                    }

                Logger.get().d(TAG, "Flex thread started: " + Thread.currentThread().getId());

                Runnable run = null;
                // A job that throws leaves run non-null, so the thread goes on. It ends only when
                // poll waits one minute with no job and returns null.
                do
                    {
                    try
                        {
                        if ((run = mQueue.poll(WAIT_FOR_EXIT, WAIT_FOR_EXIT_TYPE)) != null)
                            {
                            run.run();
                            }
                        }
                    catch (Throwable t)
                        {
                        Logger.get().e(TAG, "Flex job failed", t);
                        }
                    }
                while (run != null);

                Logger.get().d(TAG, "Flex thread is being destroyed: " + Thread.currentThread().getId());
                // Returning the permit lets a later startFlexIfNeeded call start a new flex
                // thread.
                mFlexCounter.release();
                }, "API.flex").start();
            }
        }

    @Override
    public void execute(Runnable run)
        {
        try
            {
            // The deque is unbounded, so put does not wait for space.
            mQueue.put(run);
            }
        catch (Exception ignored)
            {
            // ignored
            }

        startFlexIfNeeded();
        }

    @Override
    public void executePriority(Runnable run)
        {
        try
            {
            // putFirst makes this job the next one taken, ahead of earlier plain jobs. Priority
            // jobs run newest first: with [A, B] queued, adding P and then Q gives [Q, P, A, B].
            mQueue.putFirst(run);
            }
        catch (Exception ignored)
            {
            // ignored
            }

        startFlexIfNeeded();
        }
    }
