package de.belmeza.app.libyfapl;

import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.Pair;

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
 * The DefaultExecutor implements a Worker-Pool based on the Java implementation <i>ThreadPoolExecutor</i>.
 * Unlike the Java implementation this executor supports an <b>elastic</b> and a <b>performance</b>
 * thread pool.<br>
 * The <b>elastic</b> thread pool adjusts the number of threads as required.
 * The <b>performance</b> thread pool is always filled with 'core' threads. As soon as no more idle
 * threads are available, the incoming tasks are queued, see {@link #instancePerformance(int, int)}.<br>
 * <p>
 * As soon as a task needs to be started the start listener registered for it is notified.
 * The same applies to the completion of a task. Here the registered
 * {@link DefaultExecutor.OnEndListener} is called.
 * <p>
 * {@link #instance()} returns the elastic thread pool. With the settings 0, 0 the Runtime
 * information is used to set the number of threads, see {@link #instanceElastic(int, int)}.
 * <p>
 * A pool is recreated when it is requested again with a positive number of core threads.
 */
@SuppressWarnings("unused")
public class DefaultExecutor implements Executor {

    private static final String TAG = "DefaultExecutor";

    /**
     * Holders for the two shared pools. They are read and replaced only under the factory lock
     * in internalCreate.
     */
    private static final SetterGetter gElasticSG = new SetterGetter() {

        private DefaultExecutor mInstance = null;

        @Override
        public void set(DefaultExecutor pExec) {
            mInstance = pExec;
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
        public void set(DefaultExecutor pExec) {
            mInstance = pExec;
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

    // =============================================================================================

    /**
     * Get / create the reference to the elastic DefaultExecutor thread pool.
     *
     * @return The reference to the thread pool.
     */
    public static DefaultExecutor instance() {
        // With 0, 0 an existing pool is returned unchanged. Processor-based sizing applies only
        // when no pool exists yet.
        return instanceElastic(0, 0);
    }

    /**
     * Get / create the reference to the performance DefaultExecutor thread pool.
     *
     * @return The reference to the thread pool.
     */
    public static DefaultExecutor instancePerformance() {
        return instancePerformance(0, 0);
    }

    /**
     * Get / create the reference to the elastic DefaultExecutor thread pool.<br>
     * Following parameters can be set to configure the pool:<br>
     *
     * @param pCoreThreads the number of threads to keep in the pool, even if they are idle,
     *                     unless {@code allowCoreThreadTimeOut} is set
     * @param pMaxThreads  the maximum number of threads to allow in the pool
     * @return the created DefaultExecutor object
     */
    public static DefaultExecutor instanceElastic(int pCoreThreads, int pMaxThreads) {
        return internalCreate(pCoreThreads, pMaxThreads, gElasticSG);
    }

    /**
     * Get / create the reference to the performance DefaultExecutor thread pool.<br>
     * In this pool, all core threads are created and started immediately.
     * If all threads are currently in use, the tasks are queued.
     * Following parameters can used to configure the pool:<br>
     *
     * @param pCoreThreads the number of threads to keep in the pool
     * @param pMaxThreads  the maximum number of threads of the pool
     * @return the created DefaultExecutor object
     */
    public static DefaultExecutor instancePerformance(int pCoreThreads, int pMaxThreads) {
        return internalCreate(pCoreThreads, pMaxThreads, gPerformanceSG);
    }

    /**
     * A positive core count replaces an existing pool. The old pool is shut down and waited for
     * after the factory lock is released, so a task of the old pool that asks for an executor does
     * not block it. A zero core count returns the current pool and creates it only if none exists.
     */
    private static DefaultExecutor internalCreate(int pCoreThreads, int pMaxThreads, SetterGetter pSG) {
        DefaultExecutor lOld = null;
        DefaultExecutor lResult;
        synchronized (DefaultExecutor.class) {
            if (pCoreThreads > 0 && pSG.get() != null) {
                lOld = pSG.get();
                pSG.set(null);
            }
            if (pSG.get() == null) {
                pSG.set(new DefaultExecutor(pCoreThreads, pMaxThreads, pSG.elastic()));
            }
            lResult = pSG.get();
        }
        if (lOld != null) {
            lOld.mThreadPool.shutdown();
            try {
                // Waits without limit for running and queued tasks. An interrupt is swallowed.
                lOld.mThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            } catch (Throwable ignore) {
            }
        }
        return lResult;
    }

    // =============================================================================================

    public final ManagedExecutor mThreadPool;

    private DefaultExecutor(int pCoreThreads, int pMaxThreads, boolean pElastic) {
        var lCore = pCoreThreads;
        var lMax = pMaxThreads;
        // Sizing by processor count, e.g. 4 processors give the elastic pool 4 core and 40 max
        // threads, and the performance pool 4 core with unbounded max. Otherwise pMaxThreads is
        // used as given and must not be below the core count.
        if (lCore == 0) {
            lCore = Runtime.getRuntime().availableProcessors();
            if (pElastic)
                lMax = lCore * 10;
            else
                lMax = Integer.MAX_VALUE;
        }
        // SynchronousQueue holds nothing, so the elastic pool grows up to max and then rejects.
        // The unbounded LinkedBlockingQueue never fills, so the performance pool stays at its core
        // threads and max has no effect.
        if (pElastic)
            mThreadPool = new ManagedExecutor(lCore, new SynchronousQueue<>(), lMax, true);
        else
            mThreadPool = new ManagedExecutor(lCore, new LinkedBlockingQueue<>(), lMax, false);
        // All core threads start now instead of on the first task.
        mThreadPool.prestartAllCoreThreads();
    }

    public <T> Future<T> submit(Callable<T> pTask) {
        return mThreadPool.submit(pTask, null, null);
    }

    public <T> Future<T> submit(Callable<T> pTask, OnStartListener pStart, OnEndListener<T> pEnd) {
        return mThreadPool.submit(pTask, pStart, pEnd);
    }

    @Override
    public void execute(Runnable pTask) {
        mThreadPool.execute(pTask, null, null);
    }

    public void execute(Runnable pTask, OnStartListener pStart, OnEndListener<Void> pEnd) {
        mThreadPool.execute(pTask, pStart, pEnd);
    }

    // =============================================================================================
    // Notification interfaces

    public interface OnStartListener {
        /**
         * Called when the task is going to be started.
         *
         * @param pThread the thread in which the task runs
         */
        void onStart(Thread pThread);
    }

    /**
     * pResult is null for tasks passed to execute.
     */
    public interface OnEndListener<T> {
        /**
         * Called when the task has ended.
         *
         * @param pResult the result of a submitted task, null otherwise
         * @param pThr    is the exception thrown by task
         */
        void onEnd(T pResult, Throwable pThr);
    }

    // =============================================================================================
    // Pool management

    private static class DefaultFactory implements ThreadFactory {

        private final AtomicLong mCounter;
        private final boolean mElastic;

        private DefaultFactory(boolean pElastic) {
            super();
            mCounter = new AtomicLong(0);
            mElastic = pElastic;
        }

        @Override
        public Thread newThread(Runnable pRun) {
            var rThread = new Thread(pRun);
            if(mElastic)
                rThread.setName("DefExElastic: #" + mCounter.getAndIncrement());
            else
                rThread.setName("DefExPerformance: #" + mCounter.getAndIncrement());
            return rThread;
        }
    }

    // =============================================================================================
    // ThreadPool definition

    private static class ExitRejectThread extends Error {}

    /**
     * ThreadPoolExecutor that keeps start and end listeners per task, keyed by the runnable the
     * pool actually runs.
     */
    public static class ManagedExecutor extends ThreadPoolExecutor {

        private final Object mLock;
        private final Map<Runnable, Pair<OnStartListener, OnEndListener<?>>> mRunnable;
        private final AtomicInteger mBusy;

        private final BlockingQueue<Runnable> mRejectedQueue;
        private final Thread mRejectThread;
        private volatile boolean mRejectClosed;

        private ManagedExecutor(int pCoreThreads, BlockingQueue<Runnable> pWorkQueue, int pMaxThreads, boolean pElastic) {
            // Threads above the core count end after five idle minutes.
            super(pCoreThreads, pMaxThreads, 5L, TimeUnit.MINUTES, pWorkQueue, new DefaultFactory(pElastic));
            mLock = new Object();
            mRunnable = new HashMap<>();
            mBusy = new AtomicInteger(0);
            // In the elastic pool, rejected tasks are not dropped. They go to an unbounded queue
            // and run one after another on a low-priority thread.
            if (pElastic) {
                mRejectedQueue = new LinkedBlockingQueue<>();
                mRejectThread = new Thread(() -> {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    while (true) {
                        try {
                            // Task exceptions are swallowed so the loop continues. Only
                            // ExitRejectThread ends it.
                            mRejectedQueue.take().run();
                        } catch (ExitRejectThread ignore) {
                            System.out.println("DefaultExecutor Reject thread left");
                            break;
                        } catch (Throwable ignore) {
                        }
                    }
                }, "DefEx:REJECT");
                mRejectThread.start();
                setRejectedExecutionHandler((r, executor) -> {
                    System.out.println("DefaultExecutor Task rejected: " + r.getClass().getName());
                    if (mRejectClosed || executor.isShutdown())
                        throw new RejectedExecutionException("DefaultExecutor is shut down");
                    Runnable lTask = () -> {
                        beforeExecute(Thread.currentThread(), r);
                        Throwable lThr = null;
                        try {
                            r.run();
                        } catch (Throwable e) {
                            lThr = e;
                            throw e;
                        } finally {
                            afterExecute(r, lThr);
                        }
                    };
                    try {
                        mRejectedQueue.put(lTask);
                    } catch (Throwable ignore) {
                    }
                    // shutdown may have queued the exit task meanwhile; a task behind it never runs.
                    if (mRejectClosed && mRejectedQueue.remove(lTask))
                        throw new RejectedExecutionException("DefaultExecutor is shut down");
                });
            } else {
                mRejectedQueue = null;
                mRejectThread = null;
            }
        }

        @Override
        public void shutdown() {
            // The exit task is queued behind the pending rejected tasks, so those still run before
            // the thread stops. join waits for that before the pool itself shuts down.
            if (mRejectThread != null) {
                mRejectClosed = true;
                try {
                    mRejectedQueue.put(() -> {
                        throw new ExitRejectThread();
                    });
                    mRejectThread.join();
                } catch (Throwable ignore) {
                }
            }
            super.shutdown();
            System.out.println("DefaultExecutor Shutdown completed");
        }

        @Override
        protected void beforeExecute(Thread pThread, Runnable pRunnable) {
            // clear a pending interrupt of the worker thread
            //noinspection ResultOfMethodCallIgnored
            Thread.interrupted();
            // wait until pending submissions have registered their listeners
            synchronized (mBusy) {
                while (mBusy.get() > 0) {
                    try {
                        mBusy.wait();
                    } catch (Exception ignored) {
                    }
                }
            }
            // A runnable queued without registration is logged as an error and runs without a
            // start listener. The listener is called outside the lock.
            OnStartListener lStart;
            synchronized (mLock) {
                if(mRunnable.containsKey(pRunnable))
                    lStart = mRunnable.get(pRunnable).first;
                else {
                    lStart = null;
                    AplCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "The entry for a runnable is missing!", null);
                }
            }
            if (lStart != null)
                lStart.onStart(pThread);
            super.beforeExecute(pThread, pRunnable);
        }

        @Override
        protected void afterExecute(Runnable pRunnable, Throwable pThr) {
            // The entry is removed here, so one registration serves exactly one run.
            super.afterExecute(pRunnable, pThr);
            OnEndListener<?> lEnd;
            synchronized (mLock) {
                if(mRunnable.containsKey(pRunnable))
                    lEnd = mRunnable.remove(pRunnable).second;
                else {
                    lEnd = null;
                    AplCore.instance().logOut(TAG, IExLogger.LogLevel.ERROR, "The entry for a runnable is missing!", null);
                }
            }
            if (lEnd != null) {
                Object lResult = null;
                var lThr = pThr;
                // For submitted tasks the future captures the exception, so pThr is null. The
                // future has already completed, so get() does not block and yields either the
                // result or the unwrapped cause.
                if (lThr == null && pRunnable instanceof Future<?>)
                    try {lResult = ((Future<?>) pRunnable).get();
                    } catch (ExecutionException e) {lThr = e.getCause();
                    } catch (Throwable e) {lThr = e;}
                //noinspection unchecked
                ((OnEndListener<Object>) lEnd).onEnd(lResult, lThr);
            }
        }

        /**
         * mBusy counts submissions whose listener pair is not stored yet. A worker may pick up the
         * task first, and beforeExecute waits until the count drops to zero.
         */
        private <T> Future<T> submit(Callable<T> pCallable, OnStartListener pStart, OnEndListener<T> pEnd) {
            Future<T> lReturn;
            mBusy.incrementAndGet();
            try {
                // The returned FutureTask is the same object later passed to beforeExecute and
                // afterExecute, which is why it is the map key.
                lReturn = submit(pCallable);
                synchronized (mLock) {
                    mRunnable.put((Runnable) lReturn, Pair.create(pStart, pEnd));
                }
            } finally {
                // Runs in finally so that a failed submit still wakes waiting workers. Waiters are
                // only notified when the count reaches zero.
                if (mBusy.decrementAndGet() == 0)
                    synchronized (mBusy) {mBusy.notifyAll();}
            }
            return lReturn;
        }

        /**
         * Registration happens before the task is handed over, so no busy counting is needed here.
         */
        public void execute(Runnable pRun, OnStartListener pStart, OnEndListener<Void> pEnd) {
            synchronized (mLock) {
                mRunnable.put(pRun, Pair.create(pStart, pEnd));
            }
            execute(pRun);
        }
    }

    // =============================================================================================
    // SetterGetter interface

    private interface SetterGetter {

        void set(DefaultExecutor pExec);

        DefaultExecutor get();

        boolean elastic();
    }
}
