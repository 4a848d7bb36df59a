package de.belmeza.yellowfleetapp.async;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provides a wrapper for the normal Executor that allows listeners to be
 * notified when a submitted task starts and ends.
 */
public class DefaultExecutor implements Executor {
    private static final String TAG = "DefaultExecutor";
    public final ManagedExecutor mThreadPool;

    // Simple interface to capture the real creator sequence about the elastic switch to create instances.
    private interface SetterGetter {
        void set(DefaultExecutor executor);
        DefaultExecutor get();
        boolean elastic();
    }

    /**
     * Holds one pool per flavour. Access is serialized by the factory lock in internalCreate.
     */
    private static final SetterGetter gElasticSG = new SetterGetter() {
        private DefaultExecutor mInstance = null;

        @Override
        public void set(DefaultExecutor executor) {
            mInstance = executor;
        }

        @Override
        public DefaultExecutor get() {
            return mInstance;
        }

        @Override
        public boolean elastic() {
            return true;
        }

    };

    private static final SetterGetter gPerformanceSG = new SetterGetter() {
        private DefaultExecutor mInstance = null;

        @Override
        public void set(DefaultExecutor executor) {
            mInstance = executor;
        }

        @Override
        public DefaultExecutor get() {
            return mInstance;
        }

        @Override
        public boolean elastic() {
            return false;
        }

    };

    /**
     * Zero sizes return the existing elastic pool, creating a default-sized one on first use.
     */
    public static DefaultExecutor instance() {
        return instanceElastic(0, 0);
    }

    public static DefaultExecutor instancePerformance() {
        return instancePerformance(0, 0);
    }

    public static DefaultExecutor instanceElastic(int coreSize, int maxSize) {
        return internalCreate(coreSize, maxSize, gElasticSG);
    }

    public static DefaultExecutor instancePerformance(int coreSize, int maxSize) {
        return internalCreate(coreSize, maxSize, gPerformanceSG);
    }

    /**
     * Any coreSize above zero replaces an existing pool, even with unchanged sizes. The old pool
     * is shut down and awaited without a time limit after the factory lock is released, so only
     * the replacing caller blocks until its tasks finish.
     */
    private static DefaultExecutor internalCreate(final int coreSize, final int maxSize, @NonNull SetterGetter sgi) {
        DefaultExecutor old = null;
        DefaultExecutor result;
        synchronized (DefaultExecutor.class) {
            if (coreSize > 0 && sgi.get() != null) {
                old = sgi.get();
                // Cleared before the old pool stops, so a fresh pool is always created below.
                sgi.set(null);
            }

            if (sgi.get() == null) {
                sgi.set(new DefaultExecutor(coreSize, maxSize, sgi.elastic()));
            }
            result = sgi.get();
        }

        if (old != null) {
            // Change the size of the core must shutdown the running one!
            old.mThreadPool.shutdown();
            try {
                old.mThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (Throwable ignore) {
                // Intentionally left empty
            }
        }

        return result;
    }

    private DefaultExecutor(final int coreSize, final int maxSize, boolean elastic) {
        // With a nonzero coreSize, maxSize must be positive and at least coreSize, or
        // ThreadPoolExecutor throws IllegalArgumentException.
        int processors = coreSize;
        int maximum = maxSize;
        // A coreSize of 0 also ignores maxSize. Example with 8 processors: elastic gets 8 core and
        // 80 maximum threads, performance gets 8 core and an unbounded maximum.
        if (processors == 0) {
            processors = Runtime.getRuntime().availableProcessors();
            maximum = elastic ? 10 * processors : Integer.MAX_VALUE;
        }

        // Elastic hands tasks off through a SynchronousQueue, so threads are added up to the
        // maximum and any further tasks go to the reject handler. Performance queues without
        // bound, so ThreadPoolExecutor never grows past the core size.
        if (elastic) {
            mThreadPool = new ManagedExecutor(processors, new SynchronousQueue<>(), maximum, true);
        } else {
            mThreadPool = new ManagedExecutor(processors, new LinkedBlockingQueue<>(), maximum, false);
        }

        // Create the core threads and do not use lazy initialization
        mThreadPool.prestartAllCoreThreads();
    }

    /**
     * Listener-free calls still register null listeners, so before/afterExecute find an entry.
     */
    public <T> Future<T> submit(@NonNull Callable<T> task) {
        return mThreadPool.submit(task, null, null);
    }

    public <T> Future<T> submit(@NonNull Callable<T> task, @NonNull OnStartListener onStart, @NonNull OnEndListener<T> onEnd) {
        return mThreadPool.submit(task, onStart, onEnd);
    }

    @Override
    public void execute(@NonNull Runnable command) {
        mThreadPool.execute(command, null, null);
    }

    public void execute(@NonNull Runnable command, @NonNull OnStartListener onStart, @NonNull OnEndListener<Void> onEnd) {
        mThreadPool.execute(command, onStart, onEnd);
    }

    /**
     * Names threads by pool flavour with a per-factory counter, e.g. the third elastic thread is
     * "DefExElastic: #2".
     */
    private static class DefaultFactory implements ThreadFactory {

        private final AtomicLong mCounter = new AtomicLong(0);
        private final boolean mElastic;

        private DefaultFactory(boolean elastic) {
            mElastic = elastic;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            Thread t = new Thread(r);
            if (mElastic) {
                t.setName("DefExElastic: #" + mCounter.getAndIncrement());
            } else {
                t.setName("DefExPerformance: #" + mCounter.getAndIncrement());
            }
            return t;
        }

    }

    public interface OnStartListener {
        void onStart(@NonNull Thread newThread);
    }

    public interface OnEndListener<T> {
        void onEnd(@Nullable T value, @Nullable Throwable failure);
    }

    public static class ManagedExecutor extends ThreadPoolExecutor {

        /**
         * An Error rather than an Exception, used only as the stop signal for the reject thread.
         * It is caught before the generic Throwable handler.
         */
        private static class ExitRejectThread extends Error {}

        private final Object mLock = new Object();
        /**
         * Listener pairs keyed by the exact Runnable the pool runs. Guarded by mLock and removed
         * in afterExecute.
         */
        private final Map<Runnable, Pair<OnStartListener, OnEndListener<?>>> mRunnable = new HashMap<>();

        // To handle tasks that were rejected by the thread pool so that we can say that
        // we are full, we delegate to another thread.
        // When the ExecutorService terminate, it will wait until the thread pool has been finished,
        // and also that rejected events must be carried out. If the rejected thread, as an executor
        // itself, is no longer available and had not completed the tasks, then the shutdown blocks.
        private final BlockingQueue<Runnable> mRejectedQueue;
        private final Thread mRejectThread;
        private volatile boolean mRejectClosed;
        /**
         * Queued by shutdown to end the reject thread.
         */
        private final Runnable mExitToken = () -> {
            throw new ExitRejectThread();
        };
        /**
         * Number of submit calls still between queuing a task and storing its listeners.
         */
        private final AtomicInteger mBusy = new AtomicInteger(0);

        private ManagedExecutor(int coreSize, BlockingQueue<Runnable> blockingQueue, int maxSize, boolean elastic) {
            super(coreSize,
                    maxSize,
                    5, TimeUnit.MINUTES,
                    blockingQueue,
                    new DefaultFactory(elastic)
            );

            if (elastic) {
                mRejectedQueue = new LinkedBlockingQueue<>();
                // Runs rejected tasks one at a time at minimum priority. These also pass through
                // beforeExecute and afterExecute, so their listeners are called and their
                // entries removed from the map.
                mRejectThread = new Thread(() -> {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    while (true) {
                        try {
                            Runnable possible = mRejectedQueue.take();
                            if (possible == mExitToken) {
                                possible.run();
                            }
                            Throwable failure = null;
                            beforeExecute(Thread.currentThread(), possible);
                            try {
                                possible.run();
                            } catch (Throwable tr) {
                                failure = tr;
                            }
                            afterExecute(possible, failure);
                        } catch (ExitRejectThread ignored) {
                            System.out.println(TAG + " Reject thread left");
                            break;
                        } catch (Throwable ignored) {
                            // This should never happen, but we don't want to break the loop with an Exception.
                        }
                    }
                }, "DefEx:REJECT");
                mRejectThread.start();

                // Replaces the default AbortPolicy: overflow is queued for the reject thread, so
                // execute and submit do not throw when all threads are busy.
                setRejectedExecutionHandler((runnable, threadPoolExecutor) -> {
                    System.out.println(TAG + " Task rejected: " + runnable.getClass().getName());
                    try {
                        // Can be empty if the rejected tasks could not be temporarily stored.
                        if (runnable != null) {
                            mRejectedQueue.put(runnable);
                        }
                    } catch (Throwable ignore) {
                        // Intentionally empty, shutdown already initialized?
                    }
                    if (mRejectClosed && mRejectedQueue.remove(runnable)) {
                        throw new RejectedExecutionException("Executor has been shut down");
                    }
                });
            } else {
                mRejectedQueue = null;
                mRejectThread = null;
            }
        }

        @Override
        public void shutdown() {
            // On a second shutdown the thread is already gone, so join returns at once.
            if (mRejectThread != null) {
                // The stop token is queued behind every pending rejected task, so join returns
                // only after that backlog has run.
                mRejectClosed = true;
                try {
                    // Send an empty lambda that raises an exception to end the polling loop.
                    mRejectedQueue.put(mExitToken);
                    // Waiting until the thread is gone will ensure that the worker has processed
                    // the reject queue backlog. If there aren't any elements, it is terminating itself,
                    // otherwise it will handle each element or termination token first.
                    mRejectThread.join();
                } catch (Throwable ignored) {
                    // After an exception while the queue was rejected, and this can only be an InterruptedException,
                    // the reject handler is most likely no longer operational. This does not harm us, as shutdown
                    // is claimed anyway and the worker thread is dead.
                }
            }
            // Here, the standard shutdown involves the thread pool executor, but reject tasks
            // can cause new tasks during the transition to the shutdown state, which leads to
            // the fact that AbortPolicy throws a rejection exception.
            super.shutdown();
            System.out.println(TAG + " Shutdown completed");
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            // Clears an interrupt flag left on this worker by the previous task.
            Thread.interrupted();
            // Smooth incoming new tasks towards the thread pool so that the busy value can be higher during the
            // execution phase so that shutdown is not triggered prematurely after submit.
            synchronized (mBusy) {
                // A submitted FutureTask can start before submit has stored its listeners. Waiting
                // until no submit is in flight guarantees the lookup below finds the entry.
                // execute needs no wait because it stores its entry before queuing.
                while(mBusy.get() > 0) {
                    try {
                        mBusy.wait();
                    } catch (Exception ignored) {
                        // Intentionally empty.
                    }
                }
            }
            OnStartListener onStart;
            synchronized (mLock) {
                if (mRunnable.containsKey(r)) {
                    onStart = mRunnable.get(r).first;
                } else {
                    onStart = null;
                    Logger.get().e(TAG, "The entry for a runnable is missing!");
                }
            }

            if (onStart != null) {
                onStart.onStart(t);
            }
            super.beforeExecute(t, r);
        }

        @SuppressWarnings("java:S135")
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Removal here keeps the map bounded. A Runnable passed to execute twice while still
            // pending shares one entry, so its second run logs a missing entry.
            super.afterExecute(r, t);
            OnEndListener<?> onEnd;
            synchronized (mLock) {
                if (mRunnable.containsKey(r)) {
                    onEnd = mRunnable.remove(r).second;
                } else {
                    onEnd = null;
                    Logger.get().e(TAG, "The entry for a runnable is missing!");
                }
            }

            if (onEnd != null) {
                Object retValue = null;
                Throwable retFailure = t;
                // FutureTask catches its task's exception, so t is null for submitted work. The
                // result or cause is read from the already completed future, and a cancelled task
                // reports a CancellationException.
                if (retFailure == null && r instanceof Future<?>) {
                    try {
                        retValue = ((Future<?>) r).get();
                    } catch (ExecutionException ee) {
                        retFailure = ee.getCause();
                    } catch (Throwable tr) {
                        retFailure = tr;
                    }
                }
                @SuppressWarnings("unchecked")
                OnEndListener<Object> onEndFixed = (OnEndListener<Object>) onEnd;
                onEndFixed.onEnd(retValue, retFailure);
            }
        }

        private <T> Future<T> submit(@NonNull Callable<T> task,
                                     @Nullable OnStartListener onStart,
                                     @Nullable OnEndListener<T> onEnd) {

            // Raised before queuing, so a worker that picks the task up immediately waits in
            // beforeExecute until the entry is stored.
            mBusy.incrementAndGet();
            Future<T> future;
            try {
                future = submit(task);
                synchronized (mLock) {
                    // The cast holds because submit wraps the Callable in a FutureTask and
                    // executes that same object.
                    mRunnable.put((Runnable) future, Pair.create(onStart, onEnd));
                }
            } catch (Throwable tr) {
                // Must also drop on failure, otherwise beforeExecute would wait forever.
                if (mBusy.decrementAndGet() == 0) {
                    synchronized (mBusy) {
                        mBusy.notifyAll();
                    }
                }
                throw tr;
            }

            if (mBusy.decrementAndGet() == 0) {
                synchronized (mBusy) {
                    mBusy.notifyAll();
                }
            }
            return future;
        }

        public void execute(@NonNull Runnable task,
                            @Nullable OnStartListener onStart,
                            @Nullable OnEndListener<Void> onEnd) {

            synchronized (mLock) {
                mRunnable.put(task, Pair.create(onStart, onEnd));
            }
            execute(task);
        }

    }
}
