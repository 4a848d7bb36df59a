/*
 * Runs delayed and periodic tasks from one daemon thread that waits on a DelayQueue. When an item
 * is due, the thread hands its runnable to that item's own executor, so scheduled runnables never
 * run on the timer thread. Periodic items get their due time moved forward by the period and are
 * put back into the queue after each hand-off. Each scheduling call returns the queued item as its
 * handle; cancelling it marks the item, sets its due time to zero and re-queues it so the thread
 * drops it. Cancelling the timer queues an exit marker and waits for the thread to end.
 */
package de.belmeza.app.libyfapl;

import java.lang.ref.WeakReference;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class YFTimer {

    // --------
    // Internal
    // --------

    private static IYFTimer gInstance;



    // -----
    // Timer
    // -----

    public interface IYFTimer {

        Cancelable singleShotSchedule(Runnable runnable, long delay, TimeUnit timeUnit, Executor result);
        Cancelable scheduleUI(Runnable runnable, long delay, TimeUnit timeUnit);
        Cancelable schedule(Runnable runnable, long delay, TimeUnit timeUnit);
        Cancelable periodicSchedule(Runnable runnable, long delay, long period, TimeUnit timeUnit, Executor result);
        Cancelable scheduleUI(Runnable runnable, long delay, long period, TimeUnit timeUnit);
        Cancelable schedule(Runnable runnable, long delay, long period, TimeUnit timeUnit);
        Executor withDelay(Executor executor, long delay, TimeUnit timeUnit);
    }

    public interface Cancelable {
        void cancel();
    }

    public static synchronized IYFTimer instance() {

        // Created lazily under the class lock, so concurrent first callers share one timer; this
        // shared timer has no removal hook.
        if (gInstance == null) {
            gInstance = new YFTimerImpl(null);
        }
        return gInstance;
    }

    /**
     * Each call starts its own daemon thread; the hook runs on that thread whenever a cancelled
     * item is taken off the queue.
     */
    public static IYFTimer newTestInstance(Runnable onRemoveCanceledItem) {

        return new YFTimerImpl(onRemoveCanceledItem);
    }

    private static class YFTimerImpl implements IYFTimer, Cancelable {

        // ---------
        // Internals
        // ---------

        private final DelayQueue<DelayedRunnable> mQueue = new DelayQueue<>();
        private final Thread mQueuedThread;
        private final Runnable mOnRemoveCancelled;



        // ----
        // Init
        // ----

        public YFTimerImpl(Runnable onRemoveCanceledItem) {

            mOnRemoveCancelled = onRemoveCanceledItem;
            // take() blocks until the earliest item is due. The inner catch keeps one failing
            // step, such as a throwing hook or executor, from ending the loop, while the outer
            // catch ends the thread, for example when take() is interrupted.
            mQueuedThread = new Thread(() -> {
                try {
                    while (true) {
                        DelayedRunnable r = mQueue.take();
                        try {
                        // The exit marker reports zero delay and compares as smallest, so it is
                        // taken ahead of pending items; clearing then drops everything still
                        // scheduled.
                        if (r.isExitMarker()) {
                            mQueue.clear();
                            break;
                        } else if (!r.isCancelled()){
                            r.perform();
                            // Cancellation is checked again after perform() because cancel() can
                            // run on another thread meanwhile; a periodic item cancelled in
                            // between is not re-queued.
                            if (r.isPeriodic() && !r.isCancelled()) {
                                // The next due time is the previous due time plus the period, not
                                // now plus the period. Example: due at 1000 ns with a 500 ns
                                // period gives 1500 ns even if the item was taken at 1200 ns.
                                r.stepUpOnPeriod();
                                mQueue.add(r);
                            } else if (r.isCancelled() && mOnRemoveCancelled != null) {
                                mOnRemoveCancelled.run();
                            }
                        } else if (mOnRemoveCancelled != null) {
                            mOnRemoveCancelled.run();
                        }
                        } catch (Throwable ignored) {}
                    }
                } catch (Throwable ignored) {}
            }, "YFTimer-Daemon");
            mQueuedThread.setDaemon(true);
            mQueuedThread.start();
        }



        // -----------
        // Cancellable
        // -----------

        @Override
        public void cancel() {

            // join() waits for the loop to exit, so this must not be called from the timer thread
            // itself, where it would wait forever.
            try {
                DelayedRunnable r = new DelayedRunnable();
                mQueue.add(r);
                mQueuedThread.join();
            } catch (Throwable ignored) {}
        }



        // ----------------
        // Scheduling (IYF)
        // ----------------

        @Override
        public Cancelable singleShotSchedule(Runnable runnable, long delay, TimeUnit timeUnit, Executor result) {

            // A period of 0 makes isPeriodic() false, so the item runs once and is not re-queued.
            DelayedRunnable r = new DelayedRunnable(runnable, result, delay, 0, timeUnit, mQueue);
            mQueue.add(r);
            return r;
        }

        @Override
        public Cancelable scheduleUI(Runnable runnable, long delay, TimeUnit timeUnit) {
            return singleShotSchedule(runnable, delay, timeUnit, new ChainableFuture.GuiExecutor());
        }

        @Override
        public Cancelable schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
            return singleShotSchedule(runnable, delay, timeUnit, DefaultExecutor.instance());
        }

        @Override
        public Cancelable periodicSchedule(Runnable runnable, long delay, long period, TimeUnit timeUnit, Executor executor) {

            DelayedRunnable r = new DelayedRunnable(runnable, executor, delay, period, timeUnit, mQueue);
            mQueue.add(r);
            return r;
        }

        @Override
        public Cancelable scheduleUI(Runnable runnable, long delay, long period, TimeUnit timeUnit) {
            return periodicSchedule(runnable, delay, period, timeUnit, new ChainableFuture.GuiExecutor());
        }

        @Override
        public Cancelable schedule(Runnable runnable, long delay, long period, TimeUnit timeUnit) {
            return periodicSchedule(runnable, delay, period, timeUnit, DefaultExecutor.instance());
        }

        @Override
        public Executor withDelay(final Executor executor, final long delay, final TimeUnit timeUnit) {
            // Each call to the returned executor schedules its own one-shot run after the delay;
            // the handle is discarded, so these runs cannot be cancelled.
            return (runnable) -> singleShotSchedule(runnable, delay, timeUnit, executor);
        }



        // ----------
        // Internals
        // ----------

        private static class DelayedRunnable implements Delayed, Cancelable {

            private final Runnable mRunnable;
            private final Executor mExecutor;
            private final AtomicLong mExecuteAt;
            private final long mPeriodicDelay;
            private final AtomicBoolean mCancelled = new AtomicBoolean(false);
            /**
             * Held weakly; if the queue is no longer reachable, cancel() only marks the item and
             * changes its due time.
             */
            private final WeakReference<DelayQueue<DelayedRunnable>> mQueue;



            // ----
            // Init
            // ----

            private DelayedRunnable(Runnable runnable, Executor executor, long delay, long period,
                                    TimeUnit timeUnit, DelayQueue<DelayedRunnable> queue) {

                mRunnable = runnable;
                mExecutor = executor;
                // Period and first due time are kept in nanoseconds against System.nanoTime(); a
                // delay of 2 SECONDS gives a due time of now plus 2,000,000,000 ns.
                mPeriodicDelay = timeUnit.toNanos(period);
                mExecuteAt = new AtomicLong(System.nanoTime() + timeUnit.toNanos(delay));
                mQueue = new WeakReference<>(queue);
            }

            /**
             * A null runnable is what identifies the exit marker; mExecuteAt is null here, so
             * getDelay() must return before reading it.
             */
            private DelayedRunnable() {

                // Exit marker
                mRunnable = null;
                mExecutor = null;
                mPeriodicDelay = 0;
                mExecuteAt = null;
                mQueue = null;

                mCancelled.set(true);
            }



            // -------
            // Control
            // -------

            private void perform() {
                if (!isExitMarker()) {
                    // The wrapper swallows the runnable's exceptions inside the executor's thread,
                    // so they never reach the executor.
                    mExecutor.execute(() -> {
                        try {
                            mRunnable.run();
                        } catch (Throwable ignored) {}
                    });
                }
            }

            private void stepUpOnPeriod() {
                if (!isExitMarker()) {
                    mExecuteAt.addAndGet(mPeriodicDelay);
                }
            }

            private boolean isPeriodic() {
                // Only a positive period counts as periodic; zero or a negative period makes the
                // item one-shot.
                return mPeriodicDelay > 0;
            }

            private boolean isCancelled() {
                return mCancelled.get();
            }

            private boolean isExitMarker() {
                return mRunnable == null;
            }



            // ------------
            // Cancellable
            // ------------

            @Override
            public void cancel() {
                // compareAndSet makes repeated or concurrent cancels act once. A due time of zero
                // makes the item overdue, and removing then re-adding it re-sorts it so take()
                // returns it promptly and the loop discards it. If remove() fails because the
                // thread already took the item, nothing is re-added.
                if (!isExitMarker() && mCancelled.compareAndSet(false, true)) {
                    mExecuteAt.set(0);
                    DelayQueue<DelayedRunnable> queue = mQueue.get();
                    if (queue != null && queue.remove(this)) {
                        queue.add(this); // make the queue thread free from this runnable.
                    }
                }
            }



            // -------
            // Delayed
            // -------

            @Override
            public long getDelay(TimeUnit timeUnit) {
                if (isExitMarker()) return 0;
                // Remaining time is the due time minus now, converted from nanoseconds, so it
                // turns zero or negative once the item is due.
                return timeUnit.convert(mExecuteAt.get() - System.nanoTime(), TimeUnit.NANOSECONDS);
            }



            // ----------
            // Comparable
            // ----------

            @Override
            public int compareTo(Delayed delayed) {
                // The exit marker always sorts first; other items compare by remaining delay, the
                // sooner one ranking lower.
                if (isExitMarker()) return -1;
                if (this == delayed) return 0;

                long d = getDelay(TimeUnit.NANOSECONDS);
                long o = delayed.getDelay(TimeUnit.NANOSECONDS);

                if (d == o) return 0;
                return (d < o) ? -1 : 1;
            }
        }
    }
}
