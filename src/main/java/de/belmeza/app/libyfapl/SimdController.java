package de.belmeza.app.libyfapl;

import de.belmeza.lib.common.virtual.fun.Consumer;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs one block a fixed number of times in parallel on the performance executor and blocks the
 * caller until every run has reported back.
 */
public class SimdController {

    // ----------
    // Internals
    // ----------

    private final int mLoops;
    private final Semaphore mMaxCalculations;



    // -----
    // Init
    // -----

    public SimdController(int aloops) {

        mLoops = aloops;
        // Starts with no permits; each run's callback releases one, so acquiring mLoops permits
        // waits for all runs.
        mMaxCalculations = new Semaphore(0, true);
    }



    // -------
    // Control
    // -------

    /**
     * Executes the parallel execution block. An index is passed to the entry block,
     * which represents the current execution index (0 .. loops - 1)
     *
     * @param exec    to invoke
     * @return the index of the first recorded failure, the loop count if the wait was interrupted,
     *         or -1 if all executions completed.
     */
    public int run(Consumer<Integer> exec) {

        // Also needed for negative counts, where acquire would throw IllegalArgumentException.
        if (mLoops <= 0) return -1;

        final AtomicInteger firstFailure = new AtomicInteger(-1);

        for (int i = 0; i < mLoops; i++) {
            final int index = i;
            DefaultExecutor.instancePerformance().execute(
                    () -> {
                        try {
                            exec.consume(index);
                        } catch (Throwable ignored) {
                            // Only the first failure in time is kept, which need not be the lowest
                            // index.
                            firstFailure.compareAndSet(-1, index);
                        }
                    },
                    null,
                    (result, exception) -> mMaxCalculations.release());
        }

        try {
            mMaxCalculations.acquire(mLoops);
        } catch (Throwable ignored) {
            // On interruption the loop count is returned unless a run already failed; runs may
            // still be in progress.
            firstFailure.compareAndSet(-1, mLoops);
        }

        return firstFailure.get();
    }

    /**
     * Executes the parallel execution block. An index is passed to the entry block,
     * which represents the current execution index (0 .. loops - 1)
     *
     * @param exec    to invoke
     * @param aminCac first argument of the performance executor
     * @param amaxCac second argument of the performance executor
     * @return the index of the first recorded failure, the loop count if the wait was interrupted,
     *         or -1 if all executions completed.
     */
    public int run(Consumer<Integer> exec, int aminCac, int amaxCac) {

        // Same as run(exec), but the executor is obtained with the two given arguments.
        if (mLoops <= 0) return -1;

        final AtomicInteger firstFailure = new AtomicInteger(-1);

        for (int i = 0; i < mLoops; i++) {
            final int index = i;
            DefaultExecutor.instancePerformance(aminCac, amaxCac).execute(
                    () -> {
                        try {
                            exec.consume(index);
                        } catch (Throwable ignored) {
                            firstFailure.compareAndSet(-1, index);
                        }
                    },
                    null,
                    (result, exception) -> mMaxCalculations.release());
        }

        try {
            mMaxCalculations.acquire(mLoops);
        } catch (Throwable ignored) {
            firstFailure.compareAndSet(-1, mLoops);
        }

        return firstFailure.get();
    }

}
