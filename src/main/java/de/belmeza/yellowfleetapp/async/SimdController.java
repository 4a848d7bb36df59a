package de.belmeza.yellowfleetapp.async;

import org.jetbrains.annotations.NotNull;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SIMD controller implementation, which is indeed for number-crunching and simple jobs.
 * <h3>Attention:</h3>
 * <ol>
 * <li>The execution of jobs MUST be stateless, otherwise the result is undefined</li>
 * <li>Although the implementation design waits for all termination, interrupted jobs or missing synchronized intermediate results will break down immediately</li>
 * </ol>
*/
public class SimdController
{
    /**
     * Designed to signal its completion. A 'completion' may be a call to a <code>Callable</code>,
     * or the start or termination of a task.
     */
    private final Semaphore mMaxCalculations;
    /**
     * How many loops to process.
     */
    private final int mLoops;

    // ~ ctor

    /**
     * Ctor
     *
     * @param loops
     * A value >0 is accepted
     */
    public SimdController(int loops)
    {
        mLoops = loops;
        // The semaphore starts with zero permits. Each finished job releases one, and run() waits
        // for mLoops permits in total.
        mMaxCalculations = new Semaphore(0, true);
    }

    // ~ public interface

    /**
     * Executes the job <em>loop</em> times. Each execution is done in its own thread, in terms of {@link DefaultExecutor#instancePerformance()}.
     * The call to this method will block until all instances have signaled their execution.<br>
     *
     * @param r
     * Callable job, which gets the loop-counter as argument.<br>
     * <b>Attention:</b><br>
     * The call to this {@link ChainableFuture.Consumer Consumer} must return by all means, otherwise the result will be undefined.
     *
     * @return
     * The loop id, at which an error was occurred.<br>
     * A return value of <em>-1</em> indicates that all loops completed successfully.
     */
    public int run(ChainableFuture.@NotNull Consumer<Integer> r)
    {
        // .. at least one
        if ( mLoops <= 0 )
            return -1;
        // .. prepare run
        final AtomicInteger err = new AtomicInteger(-1);
        // .. loop from 0 and each hit one...
        for ( int loop = 0 ; loop < mLoops ; loop++ )
        {
            // .. use copy to be used within lambda
            final int lidx = loop;
            // The job catches its own errors, so only the error index changes. compareAndSet keeps
            // the first failure to be recorded, so with concurrent failures the reported index
            // depends on timing, not on which index is smallest. Releasing the permit is left to
            // the callback passed as the last argument.
            DefaultExecutor
                    .instancePerformance()
                    .execute( () ->
                              {
                                  try
                                  {
                                      // .. execute
                                      r.consume(lidx);
                                  }
                                  catch (Throwable t)
                                  {
                                      // .. set error
                                      err.compareAndSet(-1, lidx);
                                  }
                              },
                              null,
                              (unused, unused2) -> mMaxCalculations.release());
        }
        // .. wait until all given calculations got signaled
        try
        {
            // Blocks until all mLoops jobs have released. If the wait is interrupted, mLoops
            // itself is returned, one past the last valid index; with 4 loops, a result of 4 means
            // the wait failed, not a job.
            mMaxCalculations.acquire(mLoops);
        }
        catch (Throwable t)
        {
            // .. an error occurs
            err.compareAndSet(-1, mLoops);
        }

        return err.get();
    }

    /**
     * Executes the job <em>mLoops</em> times. Each execution is done in its own thread, in terms of {@link DefaultExecutor#instancePerformance()}.
     * The call to this method will block until all instances have signaled their execution.<br>
     *
     * @param r
     * Callable job, which gets the loop-counter as argument.<br>
     * <br>
     * <b>Attention:</b><br>
     * The call to this {@link ChainableFuture.Consumer Consumer} must return by all means, otherwise the result will be undefined.
     *
     *
     * @param corePoolSize
     * Initial count of named thread to be run within this pool. All instances flagged as 'core' pool
     * @param maxPoolSize
     * Maximum count of named thread to be run within this pool. Instances beyond the core-limit declared as dynamical pool
     * @return
     * The loop id, at which an error was occurred.<br>
     * A return value of <em>-1</em> indicates that all loops completed successfully.
     */
    public int run(ChainableFuture.@NotNull Consumer<Integer> r, int corePoolSize, int maxPoolSize)
    {
        // .. at least one
        if ( mLoops <= 0 )
            return -1;
        // .. prepare run
        final AtomicInteger err = new AtomicInteger(-1);
        // .. loop from 0 and each hit one...
        for ( int loop = 0 ; loop < mLoops ; loop++ )
        {
            // .. use copy to be used within lambda
            final int lidx = loop;
            // Same flow as run(Consumer), except that the pool sizes are handed to
            // instancePerformance for every loop.
            DefaultExecutor
                    .instancePerformance(corePoolSize, maxPoolSize)
                    .execute( () ->
                              {
                                  try
                                  {
                                      // .. execute
                                      r.consume(lidx);
                                  }
                                  catch (Throwable t)
                                  {
                                      // .. set error
                                      err.compareAndSet(-1, lidx);
                                  }
                              },
                              null,
                              (unused, unused2) -> mMaxCalculations.release());
        }
        // .. wait until all given calculations got signaled
        try
        {
            // As above: if the wait is interrupted, mLoops is reported, one past the last job
            // index.
            mMaxCalculations.acquire(mLoops);
        }
        catch (Throwable t)
        {
            // .. an error occurs
            err.compareAndSet(-1, mLoops);
        }

        return err.get();
    }
}
