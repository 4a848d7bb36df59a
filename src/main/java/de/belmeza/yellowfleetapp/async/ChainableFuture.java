package de.belmeza.yellowfleetapp.async;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.ListenableFuture;

import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.utils.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A future that can be chained with follow-up tasks, joined via allOf/anyOf
 * and observed as a ListenableFuture.
 *
 * @param <T> will be the type of the result of the task, or null.
 */
public class ChainableFuture<T> implements ListenableFuture<T>
{
    /**
     * The completion state of a future.
     * A future starts RUNNING and ends either DONE (with result or error) or CANCELLED.
     */
    private enum State
    {
        RUNNING, DONE, CANCELLED
    }

    /**
     * Signs which argument slot of a paired follow-up is delivered.
     */
    private enum ArgValidation
    {
        FIRST, SECOND
    }

    /**
     * The original product value.
     */
    private T mSucceededResult;

    /**
     * The original product exception if something went wrong.
     */
    private Throwable mExceptionallyResult;

    /**
     * The state of the future.
     */
    private volatile State mState;

    /**
     * This is for locking between completing thread.
     */
    private final ReentrantLock mLock;

    /**
     * Signalled when the future completes.
     */
    private final Condition mReady;

    /**
     * The follow-up future receiving the product as first argument.
     */
    private final AtomicReference<ChainableFuture<?>> mNext;

    /**
     * The follow-up future receiving the product as second argument (BiSupplier/BiConsumer).
     */
    private final AtomicReference<ChainableFuture<?>> mNextOpt;

    /**
     * Ref if this task belongs to a WhenAll as its father.
     */
    private final AtomicReference<ChainableFuture<Void>> mJoinerAll;

    /**
     * Ref if this task belongs to a WhenAny as its father.
     */
    private final AtomicReference<ChainableFuture<T>> mJoinerAny;

    /**
     * The count of outstanding joined futures at which this joiner completes.
     */
    private volatile int mJoinGoal;

    /**
     * Counter of outstanding joined futures or paired arguments.
     */
    private AtomicInteger mJoined;

    /**
     * Ref to any state that aborted the execution.
     */
    private final AtomicReference<State> mJoinedFailedState;

    /**
     * The first error of a joined future or paired argument.
     */
    private final AtomicReference<Throwable> mJoinedError;

    /**
     * The first argument of a paired follow-up.
     */
    private volatile Object mPairingFirst;

    /**
     * The second argument of a paired follow-up.
     */
    private volatile Object mPairingSecond;

    /**
     * The needed call back of this task when it will be cancelled.
     */
    private final Map<Long, Executable> mCancellingObservers;

    /**
     * Source of the tokens, so the caller can remove the call back.
     */
    private final AtomicLong mCancelObserverToken;

    /**
     * Once ready this listener will get a request to execute in the given Executor.
     */
    private final Set<Pair<Runnable, Executor>> mListeners;

    /**
     * The functions to call after async future has completed.
     */
    private final Functions<Object, Object, T> mToCall;

    /**
     * The executor to execute the user function.
     * Null for completed, incomplete and joining futures.
     */
    private final Executor mExecutor;

    /**
     * If to execute user function on priority slot in executor.
     */
    private final boolean mPriorityExecution;

    /**
     * Executor running all tasks directly in the calling thread.
     */
    private static final DirectExecutor gDirectExecutor = new DirectExecutor();

    /**
     * Timeout message, printed as extra additional information if timeout happened.
     * Reset after information was extracted.
     */
    private String mTimeoutMessage;

    /**
     * Get the direct executor, i.e. the executor which runs all tasks in form of a direct call.
     * @return The direct executor.
     */
    public static Executor de() {
        // Shared instance. Tasks run on the thread that calls execute().
        return gDirectExecutor;
    }


    /**
     * INTERNAL: Create a completed future.
     */
    private ChainableFuture()
    {
        mNext = new AtomicReference<>(null);
        mNextOpt = new AtomicReference<>(null);
        mSucceededResult = null;
        mExceptionallyResult = null;
        // Starts DONE with a null result and no error. The factories below set the result, the
        // error or RUNNING.
        mState = State.DONE;
        mToCall = new Functions<>();
        mLock = new ReentrantLock();
        mReady = mLock.newCondition();
        mJoinerAll = new AtomicReference<>(null);
        mJoinerAny = new AtomicReference<>(null);
        // Stays null: the counter is only used by joiners and paired follow-ups, and those are
        // built with the other constructors.
        mJoined = null;
        mJoinedFailedState = new AtomicReference<>(null);
        mJoinedError = new AtomicReference<>(null);
        mPairingFirst = null;
        mPairingSecond = null;
        // Guarded by mLock.
        mCancellingObservers = new HashMap<>();
        mCancelObserverToken = new AtomicLong(0L);
        // Accessed from completing and registering threads. Iteration must hold the set's monitor.
        mListeners = Collections.synchronizedSet(new HashSet<Pair<Runnable, Executor>>());
        mTimeoutMessage = null;
        mExecutor = null;
        mPriorityExecution = false;
    }


    /**
     * INTERNAL: Create a WhenAll/WhenAny future.
     *
     * @param nJoinGoal How many for WhenAny not to wait.
     * @param count     How many for WhenAll and Any to wait.
     */
    private ChainableFuture(int nJoinGoal, int count)
    {
        mNext = new AtomicReference<>(null);
        mNextOpt = new AtomicReference<>(null);
        mSucceededResult = null;
        mExceptionallyResult = null;
        mState = State.RUNNING;
        mToCall = new Functions<>();
        mLock = new ReentrantLock();
        mReady = mLock.newCondition();
        mJoinerAll = new AtomicReference<>(null);
        mJoinerAny = new AtomicReference<>(null);
        mJoinedFailedState = new AtomicReference<>(null);
        mJoinedError = new AtomicReference<>(null);
        mPairingFirst = null;
        mPairingSecond = null;
        mCancellingObservers = new HashMap<>();
        mCancelObserverToken = new AtomicLong(0L);
        mListeners = Collections.synchronizedSet(new HashSet<Pair<Runnable, Executor>>());
        mTimeoutMessage = null;
        // Counted down once per attached child.
        mJoined = new AtomicInteger(count);
        // Compared against mJoined by WhenAny children only. WhenAll children compare against 0.
        mJoinGoal = nJoinGoal;
        mExecutor = null;
        mPriorityExecution = false;
    }


    /**
     * INTERNAL: Create a single action future or a "pair".
     */
    private ChainableFuture(Executor executor, boolean priority)
    {
        mNext = new AtomicReference<>(null);
        mNextOpt = new AtomicReference<>(null);
        mSucceededResult = null;
        mExceptionallyResult = null;
        mState = State.RUNNING;
        mToCall = new Functions<>();
        mLock = new ReentrantLock();
        mReady = mLock.newCondition();
        mJoinerAll = new AtomicReference<>(null);
        mJoinerAny = new AtomicReference<>(null);
        mJoinedFailedState = new AtomicReference<>(null);
        mJoinedError = new AtomicReference<>(null);
        mPairingFirst = null;
        mPairingSecond = null;
        mCancellingObservers = new HashMap<>();
        mCancelObserverToken = new AtomicLong(0L);
        mListeners = Collections.synchronizedSet(new HashSet<Pair<Runnable, Executor>>());
        mTimeoutMessage = null;
        // The value 2 counts the arguments of a paired follow-up. Single-argument follow-ups
        // ignore it.
        mJoined = new AtomicInteger(2);
        mExecutor = executor;
        // Priority is dropped for any executor that is not a QueuedExecutor.
        mPriorityExecution = priority && mExecutor instanceof QueuedExecutor;
    }


    /**
     * INTERNAL: Calls the function or consumer of the future in the given phase.
     *
     * @param obj The product of the ancestor.
     */
    private <V> void call(final V obj, final ArgValidation phase, final Throwable error)
    {
        // Without an executor nothing is run
        if (mExecutor == null)
        {
            // Completed, incomplete and joining futures have no executor. They finish only through
            // complete(), cancel() or their joined children.
            return;
        }

        // If we have a paired function
        if (mToCall.mBiSupplier != null || mToCall.mBiConsumer != null)
        {
            // Keep the first error of both arguments
            mJoinedError.compareAndSet(null, error);

            // Read the current phase (pairing like pair/double callback)
            switch (phase)
            {
            case FIRST:
                // Each slot is written once, by the parent holding the matching mNext or mNextOpt
                // slot.
                mPairingFirst = obj;
                break;
            case SECOND:
                mPairingSecond = obj;
                break;
            }

            // Run only once both arguments arrived
            if (mJoined.decrementAndGet() != 0)
            {
                return;
            }
        }

        // Runs on the executor. A non-paired future gets obj directly, a paired one reads both
        // stored arguments.
        final Runnable exec = () ->
        {
            Throwable executionError = error;

            // In case of a bisupplier/biconsumer, we need to grab the exception out of
            // the joined value
            if (mToCall.mBiSupplier != null || mToCall.mBiConsumer != null)
            {
                // Read and cleared here because complete() prefers mJoinedError over the error it
                // is given. Leaving it set would override an error thrown by the paired function.
                executionError = mJoinedError.getAndSet(null);
            }

            // After prepare, call the functions data
            T result = null;
            try
            {
                result = (mToCall.mBiSupplier == null && mToCall.mBiConsumer == null)
                       ? mToCall.call(obj, null, executionError)
                       : mToCall.call(mPairingFirst, mPairingSecond, executionError);
            }
            catch (final Throwable e)
            {
                executionError = e;
            }

            complete(result, executionError, State.DONE);
        };

        // If we have a higher priorized execution
        if (mPriorityExecution && mExecutor instanceof YfExecutor) {

            // Execute with priority
            ((YfExecutor)mExecutor).executePriority(exec);
        }
        else
        {
            // Execute with standard procedure
            mExecutor.execute(exec);
        }
    }


    /**
     * Run (Callable) the given task asynchronously.
     * Make's a "callable" in the meaning of a "Runnable" with no reply.
     * <p>
     * If you want the run function to run in a given executor, use runAsync(run, executor).
     *
     * @param run Runnable/callable to run
     * @return A future handling the async operation.
     */
    public static ChainableFuture<Void> runAsync(final Executable run)
    {
        return runAsync(run, DefaultExecutor.instance());
    }


    /**
     * Run (Callable) the given task asynchronously.
     * Make's a "callable" in the meaning of a "Runnable" with no reply.
     * <p>
     * Will have this task executed in the UI thread.
     *
     * @param run Runnable/callable to run
     * @return A future handling the async operation.
     */
    public static ChainableFuture<Void> runAsyncUI(final Executable run)
    {
        return runAsync(run, new GuiExecutor());
    }


    /**
     * Run (Callable) the given task asynchronously.
     * Make's a "callable" in the meaning of a "Runnable" with no reply.
     *
     * @param run      Runnable/callable to run
     * @param executor An executor for asynchronous running.
     * @return A future handling the async operation.
     */
    public static ChainableFuture<Void> runAsync(final Executable run, final Executor executor)
    {
        return runAsync(run, executor, false);
    }


    /**
     * Run (Callable) the given task asynchronously.
     * Make's a "callable" in the meaning of a "Runnable" with no reply.
     *
     * @param run      Runnable/callable to run
     * @param executor An executor for asynchronous running.
     * @param priority If to use priority execution inside the given executor.
     * @return A future handling the async operation.
     */
    public static ChainableFuture<Void> runAsync(final Executable run, final Executor executor, final boolean priority)
    {
        // The phase may be null only because a fresh future has no paired function, so the switch
        // in call() is not reached.
        final ChainableFuture<Void> future = new ChainableFuture<>(executor, priority);
        future.mToCall.mExecutor = run;
        future.call(null, null, null);

        return future;
    }


    /**
     * Produce asynchronously.
     *
     * @param run Producer to run
     * @param <U> The type of the async produced result.
     * @return A future handling the async operation.
     */
    public static <U> ChainableFuture<U> produceAsync(final Producer<U> run)
    {
        return produceAsync(run, DefaultExecutor.instance());
    }


    /**
     * Produce asynchronously.
     * <p>
     * Will have this task executed in the UI thread.
     *
     * @param run Producer to run
     * @param <U> The type of the async produced result.
     * @return A future handling the async operation.
     */
    public static <U> ChainableFuture<U> produceAsyncUI(final Producer<U> run)
    {
        return produceAsync(run, new GuiExecutor());
    }


    /**
     * Produce asynchronously.
     *
     * @param run      Producer to run
     * @param executor An executor for asynchronous running.
     * @param <U> The type of the async produced result.
     * @return A future handling the async operation.
     */
    public static <U> ChainableFuture<U> produceAsync(final Producer<U> run, final Executor executor)
    {
        return produceAsync(run, executor, false);
    }


    /**
     * Produce asynchronously.
     *
     * @param run      Producer to run
     * @param executor An executor for asynchronous running.
     * @param priority If to use priority execution inside the given executor.
     * @param <U> The type of the async produced result.
     * @return A future handling the async operation.
     */
    public static <U> ChainableFuture<U> produceAsync(final Producer<U> run, final Executor executor, final boolean priority)
    {
        final ChainableFuture<U> future = new ChainableFuture<>(executor, priority);
        future.mToCall.mProducer = run;
        future.call(null, null, null);

        return future;
    }


    /**
     * Returns a new future that is completed when all of the given futures complete.
     * If any of the given futures completes exceptionally or gets cancelled, the returned future
     * carries that error or cancellation.
     * The results of the given futures are not reflected in the returned future,
     * but may be obtained by inspecting them individually.
     * If no futures are provided, returns an already completed future.
     *
     * @param Futures The array of futures to wait before complete.
     * @return The joining future.
     */
    public static ChainableFuture<Void> allOf(final ChainableFuture<?>... Futures)
    {
        // An empty list gives a completed future, else one waiting for all futures
        ChainableFuture<Void> futureJoiner = (Futures.length == 0) ? new ChainableFuture<Void>() : new ChainableFuture<Void>(0, Futures.length);

        // Goal 0 with the counter at n: the joiner completes only when the last child takes the
        // counter to 0, e.g. 3, 2, 1, 0. Children that are already finished count down at once
        // while being attached.
        for (final ChainableFuture<?> Future : Futures)
        {
            Future.attachToWaitingParentAll(futureJoiner);
        }

        return futureJoiner;
    }


    /**
     * Returns a new future that is completed when the first of the given futures completes, with the same result or error.
     * If no futures are provided, returns an already completed future.
     *
     * @param Futures The array of futures to wait before complete.
     * @return The joining future.
     */
    @SafeVarargs
    public static <U> ChainableFuture<U> anyOf(final ChainableFuture<U>... Futures)
    {
        // An empty list gives a completed future, else one waiting for the first future
        ChainableFuture<U> futureJoiner = (Futures.length == 0) ? new ChainableFuture<U>() : new ChainableFuture<U>(Futures.length - 1, Futures.length);

        // The counter starts at n and the goal at n-1, so whichever child finishes first completes
        // the joiner with its own result, error or cancellation. Example: with three futures the
        // counter starts at 3 with goal 2; the first finisher takes it to 2 and completes the
        // joiner, and later finishers reach 1 and 0 and are ignored.
        for (final ChainableFuture<U> Future : Futures)
        {
            Future.attachToWaitingParentAny(futureJoiner);
        }

        return futureJoiner;
    }


    /**
     * Creates a new future that is already completed with the given value.
     *
     * @param value The value of same type as used by the future.
     * @param <U>   The type of the future.
     * @return A new completed future
     */
    public static <U> ChainableFuture<U> completedFuture(final U value)
    {
        final ChainableFuture<U> future = new ChainableFuture<>();
        future.mSucceededResult = value;

        return future;
    }


    /**
     * Creates a new future that is already completed with the given throwable.
     *
     * @param <U>       The type of the future.
     * @param exception The exception to use for future.get()
     * @return A new completed future
     */
    public static <U> ChainableFuture<U> failedFuture(final Throwable exception)
    {
        final ChainableFuture<U> future = new ChainableFuture<>();
        // A null exception leaves a future that get() treats as succeeded with null.
        future.mExceptionallyResult = exception;

        return future;
    }


    /**
     * Creates a new future in running state, without any task attached.
     * It will be completed via {@link #complete(Object)}, {@link #completeExceptionally(Throwable)}
     * or {@link #cancel(boolean)}.
     *
     * @return A running future.
     */
    public static <U> ChainableFuture<U> incompleteFuture()
    {
        final ChainableFuture<U> future = new ChainableFuture<>();
        // No executor and a null counter: only complete(), completeExceptionally() or cancel()
        // finish it.
        future.mState = State.RUNNING;

        return future;
    }


    /**
     * INTERNAL: A new branch get attached to the father in the situations that one sub-branch has to complete.
     *
     * @param child The new branch to attach.
     */
    private void attachToWaitingParentAny(final ChainableFuture<T> child)
    {
        mLock.lock();

        // Currently attached descendants
        ChainableFuture<Void> childAll = null;
        ChainableFuture<T> oldOne = null;

        try
        {
            // A future feeds at most one joiner. Attaching to a WhenAny removes a WhenAll joiner,
            // which is then failed after unlocking, and the same holds the other way round.
            childAll = mJoinerAll.getAndSet(null);

            // If the father is still running we only register the child to call with the product
            if (mState == State.RUNNING)
            {
                oldOne = mJoinerAny.getAndSet(child);
            }
            // If the father is already done or canceled so tell the late comer at once
            else
            {
                oldOne = mJoinerAny.getAndSet(null);
                updateFailedParent(mState, mExceptionallyResult, child);
                if (child.mJoined.decrementAndGet() == child.mJoinGoal)
                {
                    // The parent is already finished, so the joiner is counted down here instead
                    // of in complete().
                    child.complete(mSucceededResult, mExceptionallyResult, mState);
                }
            }
        }
        finally
        {
            // Completing the replaced joiners happens after unlocking, because complete() on
            // another future takes that future's lock and starts its follow-ups.
            mLock.unlock();

            // A branch attached before gets failed
            if (oldOne != null)
            {
                oldOne.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);
            }

            if (childAll != null)
            {
                childAll.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);
            }
        }
    }


    /**
     * INTERNAL: A new branch get attached to the father in the situations that all sub-branches has to complete.
     *
     * @param child The new branch to attach.
     */
    private void attachToWaitingParentAll(final ChainableFuture<Void> child)
    {
        mLock.lock();

        // Currently attached descendants
        ChainableFuture<T> childAny = null;
        ChainableFuture<Void> oldOne = null;

        try
        {
            childAny = mJoinerAny.getAndSet(null);

            // If the father is still running we only register the child to call with the product
            if (mState == State.RUNNING)
            {
                oldOne = mJoinerAll.getAndSet(child);
            }
            // If the father is already done or canceled we handle the notification at once
            else
            {
                oldOne = mJoinerAll.getAndSet(null);
                updateFailedParent(mState, mExceptionallyResult, child);
                if (child.mJoined.decrementAndGet() == 0)
                {
                    child.complete(null, mExceptionallyResult, mState);
                }
            }
        }
        finally
        {
            mLock.unlock();

            // A branch attached before gets failed
            if (oldOne != null)
            {
                oldOne.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);
            }

            if (childAny != null)
            {
                childAny.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);
            }
        }
    }


    /**
     * INTERNAL: Passes a cancellation state and the first error on to the joining future.
     *
     * @param state The state of the completed branch.
     * @param error The exception to set.
     * @param child The joining future.
     */
    private static <P> void updateFailedParent(final State state, final Throwable error, final ChainableFuture<P> child)
    {
        if (state == State.CANCELLED)
        {
            child.mJoinedFailedState.compareAndSet(null, state);
        }

        child.mJoinedError.compareAndSet(null, error);
    }


    /**
     * Returns a new future that, when this and the other given future complete, is executed with the two results as arguments to the supplied action.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @param exec      the executor for the action
     * @return the new future, or null if a follow-up was already attached
     */
    public <V> ChainableFuture<Void> thenAcceptBothAsync(final ChainableFuture<? extends V> otherRoot, final BiConsumer<? super T, ? super V> action, final Executor exec)
    {
        return thenAcceptBothAsync(otherRoot, action, exec, false);
    }


    /**
     * Returns a new future that, when this and the other given future complete, is executed with the two results as arguments to the supplied action.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @param exec      the executor for the action (if priority: must implement YfExecutor)
     * @param priority  If to execute on high priority execution queue.
     * @return the new future, or null if a follow-up was already attached
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V> ChainableFuture<Void> thenAcceptBothAsync(final ChainableFuture<? extends V> otherRoot, final BiConsumer<? super T, ? super V> action, final Executor exec, final boolean priority)
    {
        // Create a "pair future"
        final ChainableFuture<Void> next = new ChainableFuture<>(exec, priority);
        ((Functions) next.mToCall).mBiConsumer = action;

        // The first argument comes through this future's mNext slot and the second through
        // otherRoot's mNextOpt slot. Each slot holds one follow-up, so if either is already taken
        // the method returns null.
        if (mNext.compareAndSet(null, next))
        {
            // The follow-up is registered before the check, so a future that already finished
            // still delivers to it.
            propagateIf();

            if (otherRoot.mNextOpt.compareAndSet(null, next))
            {
                otherRoot.propagateIf();

                return next;
            }
        }

        return null;
    }


    /**
     * See {@link ChainableFuture#thenAcceptBothAsync(ChainableFuture, BiConsumer, Executor)}
     * on the default executor.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @return the new future
     */
    public <V> ChainableFuture<Void> thenAcceptBothAsync(final ChainableFuture<? extends V> otherRoot, final BiConsumer<? super T, ? super V> action)
    {
        return thenAcceptBothAsync(otherRoot, action, DefaultExecutor.instance());
    }


    /**
     * See {@link ChainableFuture#thenAcceptBothAsync(ChainableFuture, BiConsumer, Executor)}
     * on UI.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @return the new future
     */
    public <V> ChainableFuture<Void> thenAcceptBothUI(final ChainableFuture<? extends V> otherRoot, final BiConsumer<? super T, ? super V> action)
    {
        return thenAcceptBothAsync(otherRoot, action, new GuiExecutor());
    }


    /**
     * Returns a new future that, when this and the other given future complete, executes the given action with the two results as arguments.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @param exec      the executor for the action
     * @param <V>       The type of the second value.
     * @param <U>       The type of the output value.
     * @return the new future, or null if a follow-up was already attached
     */
    public <V, U> ChainableFuture<U> thenCombineAsync(final ChainableFuture<? extends V> otherRoot, final BiSupplier<? super T, ? super V, ? extends U> action, final Executor exec)
    {
        return thenCombineAsync(otherRoot, action, exec, false);
    }


    /**
     * Returns a new future that, when this and the other given future complete,
     * executes the given action with the two results as arguments.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @param exec      the executor for the action
     * @param priority  If to execute on high priority execution queue.
     * @param <V>       The type of the second value.
     * @param <U>       The type of the output value.
     * @return the new future, or null if a follow-up was already attached
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <V, U> ChainableFuture<U> thenCombineAsync(final ChainableFuture<? extends V> otherRoot, final BiSupplier<? super T, ? super V, ? extends U> action, final Executor exec, final boolean priority)
    {
        // Create a "pair future"
        final ChainableFuture<U> next = new ChainableFuture<>(exec, priority);
        ((Functions) next.mToCall).mBiSupplier = action;

        if (mNext.compareAndSet(null, next))
        {
            propagateIf();

            if (otherRoot.mNextOpt.compareAndSet(null, next))
            {
                otherRoot.propagateIf();

                return next;
            }
        }

        return null;
    }


    /**
     * See {@link ChainableFuture#thenCombineAsync(ChainableFuture, BiSupplier, Executor)}
     * on the default executor.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @return the new future
     */
    public <V, U> ChainableFuture<U> thenCombineAsync(final ChainableFuture<? extends V> otherRoot, final BiSupplier<? super T, ? super V, ? extends U> action)
    {
        return thenCombineAsync(otherRoot, action, DefaultExecutor.instance());
    }


    /**
     * See {@link ChainableFuture#thenCombineAsync(ChainableFuture, BiSupplier, Executor)}
     * on UI.
     *
     * @param otherRoot the other future
     * @param action    the action to perform before completing the returned future
     * @return the new future
     */
    public <V, U> ChainableFuture<U> thenCombineUI(final ChainableFuture<? extends V> otherRoot, final BiSupplier<? super T, ? super V, ? extends U> action)
    {
        return thenCombineAsync(otherRoot, action, new GuiExecutor());
    }


    /**
     * Returns a new future that, when this future completes, executes the given action.
     *
     * @param action the action to perform before completing the returned future
     * @return the new future
     */
    public ChainableFuture<Void> thenAcceptAsync(final Consumer<? super T> action)
    {
        return thenAcceptAsync(action, DefaultExecutor.instance());
    }


    /**
     * See {@link ChainableFuture#thenAcceptAsync(Consumer)} on UI
     *
     * @param action the action to perform before completing the returned future
     * @return the new future
     */
    public ChainableFuture<Void> thenAcceptUI(final Consumer<? super T> action)
    {
        return thenAcceptAsync(action, new GuiExecutor());
    }


    /**
     * Returns a new future that, when this future completes, executes the given action.
     *
     * @param action the action to perform before completing the returned future
     * @param exec   the executor for the action
     * @return the new future
     */
    public ChainableFuture<Void> thenAcceptAsync(final Consumer<? super T> action, final Executor exec)
    {
        return thenAcceptAsync(action, exec, false);
    }


    /**
     * Returns a new future that, when this future completes, executes the given action.
     *
     * @param action   the action to perform before completing the returned future
     * @param exec     the executor for the action
     * @param priority If to execute on high priority execution queue.
     * @return the new future, or null if a follow-up was already attached
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ChainableFuture<Void> thenAcceptAsync(final Consumer<? super T> action, final Executor exec, final boolean priority)
    {
        // Create a "future" to put the result
        final ChainableFuture<Void> next = new ChainableFuture<>(exec, priority);
        ((Functions) next.mToCall).mConsumer = action;

        if (mNext.compareAndSet(null, next))
        {
            propagateIf();

            return next;
        }

        return null;
    }


    /**
     * Returns a new future that, when this future completes, executes the given action.
     *
     * @param action the action to perform before completing the returned future
     * @return the new future
     */
    public <U> ChainableFuture<U> thenApplyAsync(final Supplier<? extends T, ? super U> action)
    {
        return thenApplyAsync(action, DefaultExecutor.instance());
    }


    /**
     * See {@link ChainableFuture#thenApplyAsync(Supplier)} on UI
     *
     * @param action the action to perform before completing the returned future
     * @return the new future
     */
    public <U> ChainableFuture<U> thenApplyUI(final Supplier<? extends T, ? super U> action)
    {
        return thenApplyAsync(action, new GuiExecutor());
    }


    /**
     * Returns a new future that, when this future completes, executes the given action.
     *
     * @param action the action to perform before completing the returned future
     * @param exec   the executor for the action
     * @return the new future
     */
    public <U> ChainableFuture<U> thenApplyAsync(final Supplier<? extends T, ? super U> action, final Executor exec)
    {
        return thenApplyAsync(action, exec, false);
    }


    /**
     * Returns a new future that, when this future completes, executes the given action.
     *
     * @param action   the action to perform before completing the returned future
     * @param exec     the executor for the action
     * @param priority If to execute on high priority execution queue.
     * @return the new future, or null if a follow-up was already attached
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <U> ChainableFuture<U> thenApplyAsync(final Supplier<? extends T, ? super U> action, final Executor exec, final boolean priority)
    {
        // Create a "future" to put the result
        final ChainableFuture<U> next = new ChainableFuture<>(exec, priority);
        ((Functions) next.mToCall).mSupplier = action;

        if (mNext.compareAndSet(null, next))
        {
            propagateIf();

            return next;
        }

        return null;
    }


    /**
     * Returns a new future that, when this future completes either normally or exceptionally, executes the given action.
     *
     * @param action the action to perform just before completing the returned future
     * @return the new future
     */
    public ChainableFuture<T> whenCompleteAsync(final de.belmeza.lib.common.virtual.fun.Completer<? super T> action)
    {
        return whenCompleteAsync(action, DefaultExecutor.instance());
    }


    /**
     * Returns a new future that, when this future completes either normally or exceptionally, executes the given action on UI.
     *
     * @param action the action to perform just before completing the returned future
     * @return the new future
     */
    public ChainableFuture<T> whenCompleteUI(final de.belmeza.lib.common.virtual.fun.Completer<? super T> action)
    {
        return whenCompleteAsync(action, new GuiExecutor());
    }


    /**
     * Returns a new future that, when this future completes either normally or exceptionally, executes the given action.
     *
     * @param action the action to perform just before completing the returned future
     * @param exec   the executor for the action
     * @return the new future
     */
    public ChainableFuture<T> whenCompleteAsync(final de.belmeza.lib.common.virtual.fun.Completer<? super T> action, final Executor exec)
    {
        return whenCompleteAsync(action, exec, false);
    }


    /**
     * Returns a new future that, when this future completes either normally or exceptionally, executes the given action.
     *
     * @param action   the action to perform just before completing the returned future
     * @param exec     the executor for the action
     * @param priority If to execute on high priority execution queue.
     * @return the new future, or null if a follow-up was already attached
     */
    public ChainableFuture<T> whenCompleteAsync(final de.belmeza.lib.common.virtual.fun.Completer<? super T> action, final Executor exec, final boolean priority)
    {
        // Create a "future" to put the result
        final ChainableFuture<T> next = new ChainableFuture<>(exec, priority);
        // No raw cast is needed here, because the completer's type already matches T.
        next.mToCall.mCompleter = action;

        if (mNext.compareAndSet(null, next))
        {
            propagateIf();

            return next;
        }

        return null;
    }


    /**
     * Register a callback for task cancel.
     *
     * @param action The callback to invoke.
     * @return The ref token to it, so the caller can remove the call back.
     */
    public long registerOnCancelObserver(Executable action)
    {
        // Tokens start at 1 and are never reused for this future.
        final long token = mCancelObserverToken.incrementAndGet();

        Map<Long, Executable> copy = null;

        mLock.lock();
        try
        {
            mCancellingObservers.put(token, action);

            // Already cancelled: complete() will not run observers any more, so the ones now in
            // the map run here, on the calling thread and outside the lock.
            if (mState == State.CANCELLED)
            {
                copy = new HashMap<>(mCancellingObservers);
                mCancellingObservers.clear();
            }
        }
        finally
        {
            mLock.unlock();

            if (copy != null)
            {
                for (final Executable run : copy.values())
                {
                    try
                    {
                        run.run();
                    }
                    catch (final Throwable throwable)
                    {
                        // IGNORED
                    }
                }
            }
        }

        return token;
    }


    /**
     * Removes a cancel callback from the list.
     *
     * @param token The token references the function to remove.
     */
    public void removeOnCancelObserver(final long token)
    {
        mLock.lock();
        try
        {
            // Removing a token whose observer already ran, or an unknown token, has no effect.
            mCancellingObservers.remove(token);
        }
        finally
        {
            mLock.unlock();
        }
    }


    /**
     * Completes the future with the given result.
     *
     * @param result Object to complete the result with,
     * @return 'True' if the future was successfully completed,
     * -'False' means either that this future was already complete or cancelled.
     */
    public boolean complete(final T result)
    {
        return this.complete(result, null, State.DONE);
    }


    /**
     * Completes the future with the given error.
     *
     * @param error Error to complete the result with,
     * @return 'True' if the future was successfully completed,
     * - 'False' means either that this future was already complete or cancelled.
     */
    public boolean completeExceptionally(final Throwable error)
    {
        return this.complete(null, error, State.DONE);
    }


    /**
     * Cancels the future if it is still running.
     *
     * @param mayInterruptIfRunning Not used.
     * @return 'True' if the future was successfully cancelled,
     * -'False' means either that this future was already complete or cancelled.
     */
    @Override
    public boolean cancel(final boolean mayInterruptIfRunning)
    {
        // The running task is not interrupted. A task already handed to its executor still runs,
        // and its later complete() returns false.
        return this.complete(null, null, State.CANCELLED);
    }


    /**
     * Execution state of the underlying task.
     *
     * @return 'True' if the task was successfully cancelled.
     */
    @Override
    public boolean isCancelled()
    {
        mLock.lock();

        try
        {
            return (mState == State.CANCELLED);
        }
        finally
        {
            mLock.unlock();
        }
    }


    /**
     * Execution state of the underlying task, see isCancelled.
     *
     * @return 'True' if the task was done, either successfully, failed or cancelled.
     */
    @Override
    public boolean isDone()
    {
        mLock.lock();

        try
        {
            return (mState != State.RUNNING);
        }
        finally
        {
            mLock.unlock();
        }
    }


    /**
     * Information returns if the future state is exceptionally finished.
     *
     * @return returns if task completed with an error
     */
    public boolean isCompletedExceptionally()
    {
        mLock.lock();

        try
        {
            // A cancelled future does not count as completed exceptionally.
            return (mState == State.DONE && mExceptionallyResult != null);
        }
        finally
        {
            mLock.unlock();
        }
    }


    /**
     * Get the result of an asynchronous task like via .get.
     *
     * @return The result of an asynchronous task.
     * @throws ExecutionException   if any exception data from future processing.
     * @throws InterruptedException if thread interruption.
     */
    public T join() throws ExecutionException, InterruptedException
    {
        return this.get();
    }


    /**
     * Get the result of an asynchronous task, blocks until the task is done.
     *
     * @return The result of an asynchronous task.
     * @throws ExecutionException   if any exception data from future processing.
     * @throws InterruptedException if thread interruption.
     */
    @Override
    public T get() throws ExecutionException, InterruptedException
    {
        try
        {
            // With -1 no TimeoutException can arise, so the catch below only satisfies the
            // signature.
            return this.get(-1L, TimeUnit.NANOSECONDS);
        }
        catch (final TimeoutException exception)
        {
            // Not a real error here
            return null;
        }
    }


    /**
     * Set Timeout Message which is used in case of a timeout. It will be printed as additional information properly.
     *
     * @param timeoutMsg Message to use.
     */
    public void setTimeoutMessage(String timeoutMsg) {

        mTimeoutMessage = timeoutMsg;
    }


    /**
     * Get the result of an asynchronous task, blocking, will wait till the timeout will elapse.
     *
     * @param timeout as timeout to wait for task to finish, -1 to wait without limit.
     * @param tu      to specify the time.
     * @return The result of an asynchronous task.
     * @throws ExecutionException   if any exception data from future processing.
     * @throws InterruptedException if thread interruption.
     * @throws TimeoutException     if the timeout elapsed.
     */
    @Override
    public T get(final long timeout, final TimeUnit tu) throws ExecutionException, InterruptedException, TimeoutException
    {
        boolean isCanceled;

        mLock.lock();

        try
        {
            // Loops to cover spurious wakeups. The state is only read under mLock.
            while (mState == State.RUNNING)
            {
                // -1 waits without limit, as get() passes.
                if (timeout == -1L)
                {
                    mReady.await();
                }
                else
                {
                    // await() returns false when the wait timed out while the future is still
                    // running.
                    if (!mReady.await(timeout, tu))
                    {
                        // If a message was set, use it in exception:
                        final String timeoutMsg =  mTimeoutMessage;

                        // Reset the message to stop it in next get:
                        mTimeoutMessage = null;

                        // The message is used once and cleared, so a later timeout without a new
                        // message carries none.
                        if (timeoutMsg != null) {
                            throw new TimeoutException("On payload of " + timeoutMsg);
                        }
                        else {
                            throw new TimeoutException();
                        }
                    }
                }
            }

            isCanceled = (mState == State.CANCELLED);
        }
        finally
        {
            mLock.unlock();
        }

        // Evaluate the outcome outside of the lock
        if (isCanceled)
        {
            throw new CancellationException();
        }

        // Only DONE futures get here. Callers can unwrap the cause with extractOriginException().
        if (mExceptionallyResult != null)
        {
            throw new ExecutionException(mExceptionallyResult);
        }

        return mSucceededResult;
    }


    /**
     * INTERNAL: thread-safe "complete the future, once only, and trigger listeners".
     *
     * @param result Result param A type product - might be null .
     * @param error  Throwable if completion by an error.
     * @param pState Completion state (DONE or CANCELLED).
     */
    private boolean complete(final T result, final Throwable error, final State pState)
    {
        boolean isDone = false;
        Map<Long, Executable> copy = null;
        ChainableFuture<Void> joinerAll = null;
        ChainableFuture<T> joinerAny = null;
        State getAndRemovedSet = pState;

        mLock.lock();

        try
        {
            // We can do complete only, if it is not completed before
            if (mState == State.RUNNING && pState != mState)
            {
                isDone = true;
                mSucceededResult = result;

                // An error of joined branches goes first
                mExceptionallyResult = mJoinedError.getAndSet(null);

                // if there was no error in join case, take failing error handed over
                if (mExceptionallyResult == null)
                {
                    mExceptionallyResult = error;
                }

                // A cancelled joined child overrides the requested state. Example: with allOf over
                // one cancelled and one succeeded future, the joiner ends CANCELLED, although the
                // last completion asked for DONE.
                getAndRemovedSet = mJoinedFailedState.getAndSet(null);
                if (getAndRemovedSet == null)
                {
                    getAndRemovedSet = pState;
                }
                // The state is set and waiters are signalled before unlocking. Listeners, cancel
                // observers, joiners and follow-ups all run after unlocking, so none of them run
                // while this lock is held.
                mState = getAndRemovedSet;

                // Copy all Observers
                if (mState == State.CANCELLED)
                {
                    copy = new HashMap<>(mCancellingObservers);
                    mCancellingObservers.clear();
                }

                // Joiners are taken and cleared under the lock, so a concurrent attach sees the
                // finished state and counts down by itself.
                joinerAll = mJoinerAll.getAndSet(null);
                joinerAny = mJoinerAny.getAndSet(null);
                mReady.signalAll();
            }
        }
        finally
        {
            mLock.unlock();

            // Outside of the lock, call the listeners and follow-ups
            if (isDone)
            {
                callListeners();

                // Run the cancel observers
                if (copy != null && !copy.isEmpty())
                {
                    final Map<Long, Executable> copyTemp = copy;
                    // Cancel observers run on the default executor, not on the cancelling thread.
                    // Their exceptions are dropped.
                    DefaultExecutor.instance().execute(() ->
                    {
                        for (final Executable run : copyTemp.values())
                        {
                            try
                            {
                                run.run();
                            }
                            catch (final Throwable throwable)
                            {
                                // IGNORED
                            }
                        }
                    });
                }

                joiningAsChild(joinerAll, joinerAny, result, mExceptionallyResult, getAndRemovedSet);

                // Running further task if the current task completed,
                // cancel them if the current task was cancelled
                ChainableFuture<?> next = mNext.getAndSet(null);

                if (next != null)
                {
                    if (getAndRemovedSet == State.DONE)
                    {
                        // The follow-up gets this call's result and the stored error. With an error
                        // it skips its function unless it is a completer.
                        next.call(result, ArgValidation.FIRST, mExceptionallyResult);
                    }
                    else
                    {
                        // Cancellation cascades down the chain. For a paired follow-up,
                        // cancellation of either side cancels the pair.
                        next.cancel(true);
                    }
                }

                next = mNextOpt.getAndSet(null);

                if (next != null)
                {
                    if (getAndRemovedSet == State.DONE)
                    {
                        next.call(result, ArgValidation.SECOND, mExceptionallyResult);
                    }
                    else
                    {
                        next.cancel(true);
                    }
                }
            }
        }

        return isDone;
    }


    /**
     * Hands the result of this task over to the joining future.
     * MUST be called without holding mLock.
     *
     * @param joinAll The WhenAll joiner, or null.
     * @param joinAny The WhenAny joiner, or null.
     * @param result Result param A type product - might be null.
     * @param error  Throwable if completion by an error.
     * @param pState Completion state (DONE or CANCELLED).
     */
    private void joiningAsChild(final ChainableFuture<Void> joinAll, final ChainableFuture<T> joinAny, final T result, final Throwable error, final State pState)
    {
        // If there is something to join at all
        if (joinAll != null || joinAny != null)
        {
            // if it is double attached we have to fail it
            if (joinAll != null && joinAny != null)
            {
                // With both joiner slots set, neither receives this task's result. Both fail
                // instead.
                joinAll.complete(null, new IllegalStateException("Double binding to the parent"), State.DONE);
                joinAny.complete(null, new IllegalStateException("Double binding to the parent"), State.DONE);
            }
            else if (joinAll != null)
            {
                // complete() takes the joiner's mJoinedError before the error passed here, so the
                // joiner ends with the first child error, which need not be this one.
                updateFailedParent(pState, error, joinAll);
                if (joinAll.mJoined.decrementAndGet() == 0)
                {
                    // If everything joined at least pass the error
                    // since otherwise no ref goes out and exception gets lost
                    joinAll.complete(null, error, pState);
                }
            }
            else // joinAny != null
            {
                updateFailedParent(pState, error, joinAny);
                if (joinAny.mJoined.decrementAndGet() == joinAny.mJoinGoal)
                {
                    joinAny.complete(result, error, pState);
                }
            }
        }
    }


    /**
     * Check for this future if it was done and to run
     * a stored next task (== a post task there was registered for this task).
     * Used after registering at this case.
     */
    private void propagateIf()
    {
        mLock.lock();

        // Only DONE starts a follow-up here. The result fields written by complete() before it set
        // the state are visible after this lock was taken.
        final boolean isDone = (mState == State.DONE);
        final boolean isNotRunning = (mState != State.RUNNING);

        mLock.unlock();

        // Call all listeners if the state is changed
        if (isNotRunning)
        {
            callListeners();
        }

        // If we already done, run the next task in given thread it is registered with
        if (isDone)
        {
            // complete() and this method both take mNext with getAndSet(null), so a follow-up
            // registered around completion time is started by at most one of them. This path
            // covers a follow-up registered after complete() had already found the slot empty.
            final ChainableFuture<?> next = mNext.getAndSet(null);

            if (next != null)
            {
                next.call(mSucceededResult, ArgValidation.FIRST, mExceptionallyResult);
            }

            final ChainableFuture<?> nextOpt = mNextOpt.getAndSet(null);

            if (nextOpt != null)
            {
                nextOpt.call(mSucceededResult, ArgValidation.SECOND, mExceptionallyResult);
            }
        }
        else if (isNotRunning)
        {
            // A cancelled source cancels the follow-up instead of feeding it.
            final ChainableFuture<?> next = mNext.getAndSet(null);

            if (next != null)
            {
                next.cancel(true);
            }

            final ChainableFuture<?> nextOpt = mNextOpt.getAndSet(null);

            if (nextOpt != null)
            {
                nextOpt.cancel(true);
            }
        }
    }


    /**
     * INTERNAL: When the task is finished we want to execute all registered listeners.
     */
    private void callListeners()
    {
        final Set<Pair<Runnable, Executor>> copy;

        // A synchronizedSet must be held by its monitor while iterating.
        synchronized (mListeners)
        {
            copy = new HashSet<>(mListeners);

            // Cleared so later calls from addListener() or propagateIf() do not run the same
            // listener again.
            mListeners.clear();
        }

        for (final Pair<Runnable, Executor> listener : copy)
        {
            try
            {
                // An entry with a null runnable or executor is dropped without running.
                if (listener.first != null && listener.second != null)
                {
                    // With the direct executor the listener runs here, outside the monitor.
                    listener.second.execute(listener.first);
                }
            }
            catch (final Throwable throwable)
            {
                Logger.get().e("ListenableFuture", "Listener failed", throwable);
            }
        }
    }
    /**
     * Unwraps all ExecutionExceptions and returns the original exception.
     * @param ex Original exception
     * @return Original exception
     */
    public static Throwable extractOriginException(Throwable ex)
    {
        // Stops at a non-ExecutionException or at one without a cause. A null argument is returned
        // as null.
        while (ex instanceof ExecutionException && ex.getCause() != null) {
            ex = ex.getCause();
        }
        return ex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(final Runnable listener, final Executor exec)
    {
        mLock.lock();

        // Lock order is mLock, then the mListeners monitor. Registering under mLock means
        // complete() either sees this listener or this method sees the finished state.
        synchronized (mListeners)
        {
            mListeners.add(Pair.create(listener, exec));
        }

        // This state must be extracted out of the state locking,
        // since the execute can directly run the listener.
        final boolean isNotRunning = (mState != State.RUNNING);

        mLock.unlock();

        // Run the listener directly if the state is now different
        if (isNotRunning)
        {
            // complete() may call callListeners() at the same time. Clearing under the monitor
            // lets each listener be handed to its executor only once.
            callListeners();
        }
    }


    /**
     * Abstract interface indicating a task to run.
     */
    public interface Executable
    {
        void run() throws Throwable;
    }


    /**
     * Abstract interface indicating a task to call with one parameter and no result.
     *
     * @param <V> This is the type of the parameter.
     */
    public interface Consumer<V>
    {
        void consume(final V value) throws Throwable;
    }


    /**
     * A Function defines a one parameter task with result type as a return parameter. (No Bi.. )
     *
     * @param <V> The type of the parameter of the task as input.
     * @param <U> The type of the result of supply()
     */
    public interface Supplier<V, U>
    {
        U supply(final V value) throws Throwable;
    }


    /**
     * A Consumer defines the Apply task with two parameters and an empty result.
     *
     * @param <V> The 1st parameter of the task as input.
     * @param <Z> The 2nd parameter of the task as input.
     */
    public interface BiConsumer<V, Z>
    {
        void consume(final V valueA, final Z valueB) throws Throwable;
    }


    /**
     * A Function defines the Apply task with two parameters and a result.
     *
     * @param <V> The 1st parameter of the task as input.
     * @param <Z> The 2nd parameter of the task as input.
     * @param <U> The type of the result
     */
    public interface BiSupplier<V, Z, U>
    {
        U supply(final V valueA, final Z valueB) throws Throwable;
    }


    /**
     * Defines a task receiving the result or the error of a completed task, without return result.
     * It is the library's Completer, so completers made for the library (e.g. by
     * Logger.onFailedResult) serve here too.
     *
     * @param <V> The 1st parameter of the task as input.
     */
    public interface Completer<V> extends de.belmeza.lib.common.virtual.fun.Completer<V>
    {
        @Override
        void complete(final V valueA, final Throwable error) throws Throwable;
    }


    /**
     * A Pred defines a one parameter task returning a boolean.
     *
     * @param <T> The type of the target to get tested.
     */
    public interface Predicate<T>
    {
        /**
         * Creates a predicate that tests if two arguments are equal according to {@link Object#equals(Object)}.
         *
         * @param target Object the one argument to test for equality against.
         * @param <T>    Type of the argument
         * @return A predicate that tests if two arguments are equal.
         */
        static <T> Predicate<T> isEqual(final Object target)
        {
            // A null target matches only null values.
            return (null == target)
                   ? Objects::isNull
                   : object -> target.equals(object);
        }


        /**
         * Returns a predicate that is the negation of the supplied predicate.
         * This is accomplished by returning result of the calling target.negate().
         *
         * @param target Predicate that will be logically negated.
         * @param <T>    Type of the argument
         * @return A predicate that negates the results of the supplied predicate.
         */
        static <T> Predicate<T> not(final Predicate<? super T> target)
        {
            Objects.requireNonNull(target);
            return (Predicate<T>)target.negate();
        }


        /**
         * Returns a composed predicate that represents a short-circuiting logical AND of this predicate and another.
         * When evaluating the composed predicate, if this predicate is false, then the other predicate is not evaluated.
         *
         * @param other A predicate that will be logically-ANDed with this predicate.
         * @return a composed predicate that represents the short-circuiting logical AND of this predicate and the other predicate.
         * @exception NullPointerException if other is null
         */
        default Predicate<T> and(final Predicate<? super T> other)
        {
            Objects.requireNonNull(other);
            return value -> test(value) && other.test(value);
        }


        /**
         * Returns a predicate that represents the logical negation of this predicate.
         *
         * @return a predicate that represents the logical negation of this predicate.
         */
        default Predicate<T> negate()
        {
            return value -> !test(value);
        }


        /**
         * Returns a composed predicate that represents a short-circuiting logical OR of this predicate and another.
         * When evaluating the composed predicate, if this predicate is true, then the other predicate is not evaluated.
         *
         * @param other A predicate that will be logically-ORed with this predicate.
         * @return a composed predicate that represents the short-circuiting logical OR of this predicate and the other predicate.
         * @exception NullPointerException if other is null
         */
        default Predicate<T> or(final Predicate<? super T> other)
        {
            Objects.requireNonNull(other);
            return value -> test(value) || other.test(value);
        }


        /**
         * Evaluates this predicate on the given argument.
         *
         * @param value The input argument.
         * @return 'True' if the input argument matches the predicate, otherwise 'false'.
         */
        boolean test(final T value);
    }


    /**
     * Defines a task without parameter producing a result.
     *
     * @param <U> The type of the result.
     */
    public interface Producer<U>
    {
        U make() throws Throwable;
    }


    /**
     * Executor posting the tasks to the main (UI) thread.
     */
    public static class GuiExecutor implements Executor
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void execute(final Runnable command)
        {
            // post() returns false when the main looper is exiting. The throw then reaches the
            // thread that scheduled the task.
            if (!new Handler(Looper.getMainLooper()).post(command))
            {
                throw new IllegalStateException("The UI message queue is probably closed.");
            }
        }
    }


    /**
     * Container for the functions that will be executed. (Z and V are input params, U is output, if there is one)
     *
     * @param <Z> Type of the second parameter (BiConsumer/BiSupplier(V, Z))
     * @param <V> Type of the first parameter of the function that runs
     * @param <U> Type of the result after call of the function
     */
    private static class Functions<Z, V, U>
    {
        private Executable         mExecutor    = null;
        private Producer<U>        mProducer    = null;
        private Supplier<V, U>     mSupplier    = null;
        private Consumer<V>        mConsumer    = null;
        private BiSupplier<V, Z, U> mBiSupplier = null;
        private BiConsumer<V, Z>    mBiConsumer = null;
        private de.belmeza.lib.common.virtual.fun.Completer<? super U> mCompleter = null;


        /**
         * Check and run the given supported function and return the result.
         *
         * @param valueA 1st generic value.
         * @param valueB 2nd generic value.
         * @param error  Throwable in error case.
         * @return     Result of the execution or null if there isn't one.
         * @throws Throwable the error of the executed function.
         */
        @SuppressWarnings("unchecked")
        private U call(final V valueA, final Z valueB, final Throwable error) throws Throwable
        {
            // Only one function field is set per future. Every kind except the completer is
            // skipped when an error arrives, so the error passes on with a null result.
            if (mExecutor != null && error == null)
            {
                mExecutor.run();
                return null;
            }

            if (mProducer != null && error == null)
            {
                return mProducer.make();
            }

            if (mSupplier != null && error == null)
            {
                return mSupplier.supply(valueA);
            }

            if (mConsumer != null && error == null)
            {
                mConsumer.consume(valueA);
                return null;
            }

            if (mBiSupplier != null && error == null)
            {
                return mBiSupplier.supply(valueA, valueB);
            }

            if (mBiConsumer != null && error == null)
            {
                mBiConsumer.consume(valueA, valueB);
                return null;
            }

            // A completer runs for both success and error and passes the incoming value on
            // unchanged. If it throws, that throwable replaces the incoming error.
            if (mCompleter != null)
            {
                mCompleter.complete((U) valueA, error);
                return (U) valueA;
            }

            // Reached with an error and no completer, or with no function set: the result is null
            // and the caller keeps the error.
            return null;
        }
    }


    /**
     * An executor running the code inside the called thread.
     */
    private static class DirectExecutor implements Executor
    {
        /**
         * {@inheritDoc}
         */
        @Override
        public void execute(final Runnable runnable)
        {
            // Runs inline, so a follow-up on this executor runs within the thread that completed
            // its predecessor, one nested call per chained stage.
            runnable.run();
        }
    }
}
