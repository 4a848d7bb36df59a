/*
 * Implements a Guava ListenableFuture whose completion drives a chain of follow-up steps, each
 * step running its callback on a chosen executor. Factories such as runAsync or produceAsync build
 * a running future and submit its task at once, while thenApply, thenAccept, handle, whenComplete,
 * thenCombine and thenAcceptBoth attach a new future to a free follow-up slot and return it. When
 * a future completes, complete() records the outcome under mLock and wakes blocked get() callers.
 * Then, outside the lock, it runs listeners, cancel observers and allOf/anyOf joiners, and feeds
 * or cancels the follow-ups. Errors pass down the chain unchanged, skipping ordinary callbacks,
 * until a handle step consumes them.
 */
package de.belmeza.app.libyfapl;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.util.concurrent.ListenableFuture;

import de.belmeza.lib.common.virtual.IExLogger;
import de.belmeza.lib.common.virtual.IYfExecutor;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * Each instance holds one outcome, at most one primary follow-up (mNext) and one secondary
 * follow-up (mNextOpt); chaining methods return null when the needed slot is already taken, so a
 * future feeds at most one ordinary next step.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class ChainableFuture<T> implements ListenableFuture<T> {

    // Shared instance handed out by de(); it holds no state, so one object serves all callers.
    private static final DirectExecutor gDirectExecutor = new DirectExecutor();

    // Returns an executor that runs each task synchronously on the thread calling execute, for
    // example the thread that completes the source future.
    public static Executor de() {
        return gDirectExecutor;
    }

    // Posts each task to the main thread's looper through a fresh Handler; Handler.post returns
    // false when the queue no longer accepts messages, and that is turned into an
    // IllegalStateException so the caller sees the failure instead of the task being dropped.
    public static class GuiExecutor implements Executor {

        @Override
        public void execute(@NonNull Runnable command) {

            if (!new Handler(Looper.getMainLooper()).post(command))
                throw new IllegalStateException("The UI message queue is probably closed.");
        }
    }

    // Runs the task inline on the caller's thread, so a step using it executes inside complete()
    // of its source.
    private static class DirectExecutor implements Executor {

        @Override
        public void execute(@NonNull Runnable command) {
            command.run();
        }
    }

    // Holds the single callback of one future step: V is the first input, Z the second input of a
    // paired step, U the result. Only one field is set per future, by the factory or chaining
    // method that creates it.
    private static class Functions<Z, V, U> {

        private Executable mExecutor = null;
        private Producer<U> mProducer = null;
        private Supplier<V, U> mSupplier = null;
        private Consumer<V> mConsumer = null;
        private BiSupplier<V, Z, U> mBiSupplier = null;
        private BiConsumer<V, Z> mBiConsumer = null;
        private Completer<? super U> mCompleter = null;
        private BiSupplier<V, Throwable, U> mAnyHandler = null;

        /**
         * Picks the callback by fixed precedence. When e is non-null the six ordinary callbacks
         * are skipped and, without a handler or completer, null is returned; the caller keeps e,
         * so the error passes on. For example, a thenApply step fed an error returns null here and
         * completes with that same error.
         */
        private U call(@Nullable V res, @Nullable Z res2, @Nullable Throwable e) throws Throwable {

            if (mExecutor != null && e == null) {
                mExecutor.run();
                return null;
            }

            if (mProducer != null && e == null)
                return mProducer.make();

            if (mSupplier != null && e == null) {
                //noinspection ConstantConditions (assure the 'res' is not non-null)
                return mSupplier.supply(res);
            }

            if (mConsumer != null && e == null) {
                //noinspection ConstantConditions (assure the 'res' is not non-null)
                mConsumer.consume(res);
                return null;
            }

            if (mBiSupplier != null && e == null) {
                //noinspection ConstantConditions (assure the 'res|res2' is not non-null)
                return mBiSupplier.supply(res, res2);
            }

            if (mBiConsumer != null && e == null) {
                //noinspection ConstantConditions (assure the 'res|res2' is not non-null)
                mBiConsumer.consume(res, res2);
                return null;
            }

            // A handler sees both value and error and its return value becomes the result; the
            // task then clears the error.
            if (mAnyHandler != null) {
                //noinspection ConstantConditions (assure the 'res' is not non-null)
                return mAnyHandler.supply(res, e);
            }

            // A completer observes the outcome and passes the source value through; the error is
            // not cleared, so it still fails this future.
            if (mCompleter != null) {
                //noinspection ConstantConditions (assure the 'res' is not non-null)
                mCompleter.complete((U) res, e);
                return (U) res;
            }

            return null;
        }
    }

    // complete() only ever leaves RUNNING; DONE covers both success and failure, told apart by
    // mExceptionallyResult.
    private enum State {
        RUNNING,
        DONE,
        CANCELLED
    }

    // Tells call() which input of a paired step a value fills: FIRST comes through a source's
    // mNext, SECOND through the other source's mNextOpt.
    private enum ArgValidation {
        FIRST,
        SECOND
    }

    // Primary follow-up fed by this future; complete() and propagateIf() both take it with
    // getAndSet(null), so only one of them delivers to it.
    private final AtomicReference<ChainableFuture<?>> mNext = new AtomicReference<>(null);
    // Follow-up for which this future is the second input of thenCombine or thenAcceptBoth.
    private final AtomicReference<ChainableFuture<?>> mNextOpt = new AtomicReference<>(null);

    private T mSucceededResult = null;
    private Throwable mExceptionallyResult = null;
    private volatile State mState = State.RUNNING;
    private final ChainableFuture.Functions<Object, Object, T> mToCall = new ChainableFuture.Functions<>();

    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mReady = mLock.newCondition();
    // allOf joiner this future reports to; the attach methods keep a future bound to at most one
    // joiner of either kind.
    private final AtomicReference<ChainableFuture<Void>> mJoinerAll = new AtomicReference<>(null);
    private final AtomicReference<ChainableFuture<T>> mJoinerAny = new AtomicReference<>(null);
    // For an anyOf joiner, the count at which a parent's outcome is adopted; zero for allOf
    // joiners and ordinary futures.
    private volatile int mJoinGoal = 0;
    // Countdown of pending inputs: the number of parents for a joiner, 2 for a step, null for
    // futures from the no-argument constructor.
    private AtomicInteger mJoined = null;
    // Set when a joined parent was cancelled, so the joiner ends CANCELLED even if other parents
    // succeeded.
    private final AtomicReference<State> mJoinedFailedState = new AtomicReference<>(null);
    // First error reported by a parent or paired source; complete() prefers it over the error
    // passed in.
    private final AtomicReference<Throwable> mJoinedError = new AtomicReference<>(null);

    private final Executor mExecutor;
    // True only when requested and the executor is a QueuedExecutor; call() then submits through
    // executePriority if it is also an IYfExecutor.
    private final boolean mPriorityExecution;

    // Inputs of a paired step, written as each source delivers and read by the task once both have
    // arrived.
    private volatile Object mPairingFirst = null;
    private volatile Object mPairingSecond = null;

    // Cancel observers by token, guarded by mLock; emptied when handed out to run.
    private final Map<Long, Executable> mCancellingObservers = new HashMap<>();
    private final AtomicLong mCancelObserverToken = new AtomicLong(0);
    private final Set<Pair<Runnable, Executor>> mListeners = Collections.synchronizedSet(new HashSet<>());
    // One-shot text added to the next TimeoutException thrown by get.
    private String mTimeoutMessage = null;

    // Already-complete instance with null value and error; the factories below set its result or
    // reset it to RUNNING.
    private ChainableFuture() {
        this.mExecutor = null;
        this.mPriorityExecution = false;
        this.mSucceededResult = null;
        this.mExceptionallyResult = null;
        this.mState = State.DONE;
    }

    // Joiner constructor: with no executor, call() does nothing and only parents complete it.
    // allOf passes goal 0 and joined n; anyOf passes goal n-1 and joined n.
    private ChainableFuture(int goal, int joined) {
        this.mExecutor = null;
        this.mPriorityExecution = false;
        this.mJoined = new AtomicInteger(joined);
        this.mJoinGoal = goal;
    }

    // Step constructor; mJoined starts at 2 so a paired step runs only after both sources call in,
    // while single-input steps never read it.
    private ChainableFuture(Executor executor, boolean priorityExecution) {
        this.mExecutor = executor;
        this.mPriorityExecution = priorityExecution && (executor instanceof QueuedExecutor);
        this.mJoined = new AtomicInteger(2);
    }

    // Receives a source's outcome and schedules this step's callback on its executor; joiners,
    // having no executor, ignore it.
    private <V> void call(@Nullable V res, @NonNull ArgValidation paramId, @Nullable Throwable e) {

        if (this.mExecutor != null) {

            // Paired step: store this input and its error, then wait for the other source. With
            // mJoined at 2, the first source decrements to 1 and returns; the second reaches 0 and
            // submits the task.
            if (mToCall.mBiSupplier != null || mToCall.mBiConsumer != null) {

                // compareAndSet keeps the first error, so when both sources fail the earlier one
                // wins.
                mJoinedError.compareAndSet(null, e);

                switch (paramId) {
                    case FIRST:
                        mPairingFirst = res;
                        break;

                    case SECOND:
                        mPairingSecond = res;
                        break;
                }

                if (mJoined.decrementAndGet() != 0)
                    return;
            }

            // The task turns the callback's outcome into this future's completion, on the
            // executor's thread, so this future's own follow-ups are fed from there too.
            Runnable task = () -> {

                T result = null;
                Throwable ex = e;

                if (mToCall.mBiSupplier != null || mToCall.mBiConsumer != null)
                    ex = mJoinedError.getAndSet(null); // paired steps take the first error of both sources

                try {

                    // Single-input steps use the value captured from the source; paired steps read
                    // both stored inputs.
                    if (mToCall.mBiSupplier == null && mToCall.mBiConsumer == null)
                        result = mToCall.call(res, null, ex);

                    else
                        result = mToCall.call(mPairingFirst, mPairingSecond, ex);

                    // If the handler finishes w/o errors the exceptionally result must be discarded
                    if (mToCall.mAnyHandler != null && ex != null)
                        ex = null;

                } catch (Throwable e1) {
                    // An exception from the callback replaces any incoming error, including one
                    // thrown by a handler or completer.
                    ex = e1;
                }

                complete(result, ex, State.DONE);
            };

            // Priority submission needs both the flag and an IYfExecutor; otherwise the plain
            // execute path is used.
            if (!mPriorityExecution || !(mExecutor instanceof IYfExecutor))
                mExecutor.execute(task);
            else
                ((IYfExecutor) mExecutor).executePriority(task);
        }
    }

    // Runs the action on the default executor; the returned future completes with null or with the
    // action's exception.
    @NonNull
    public static ChainableFuture<Void> runAsync(@NonNull Executable action) {
        return runAsync(action, DefaultExecutor.instance());
    }

    // Same as runAsync, but on the main thread.
    @NonNull
    public static ChainableFuture<Void> runAsyncUI(@NonNull Executable action) {
        //noinspection NewApi
        return runAsync(action, new GuiExecutor());
    }

    @NonNull
    public static ChainableFuture<Void> runAsync(@NonNull Executable action, Executor executor) {
        return runAsync(action, executor, false);
    }

    // Creates the future and submits its task at once; call() with null value and no error lets
    // Functions pick mExecutor.
    @NonNull
    public static ChainableFuture<Void> runAsync(@NonNull Executable action, Executor executor, boolean priorityExecution) {

        ChainableFuture<Void> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mExecutor = action;
        cf.call(null, ArgValidation.FIRST, null);

        return cf;
    }

    // Like runAsync, but the future completes with the producer's value.
    @NonNull
    public static <U> ChainableFuture<U> produceAsync(@NonNull Producer<U> supplier) {
        return produceAsync(supplier, DefaultExecutor.instance());
    }

    @NonNull
    public static <U> ChainableFuture<U> produceAsyncUI(@NonNull Producer<U> supplier) {
        //noinspection NewApi
        return produceAsync(supplier, new GuiExecutor());
    }

    @NonNull
    public static <U> ChainableFuture<U> produceAsync(@NonNull Producer<U> supplier, Executor executor) {
        return produceAsync(supplier, executor, false);
    }

    @NonNull
    public static <U> ChainableFuture<U> produceAsync(@NonNull Producer<U> supplier, Executor executor, boolean priorityExecution) {

        ChainableFuture<U> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mProducer = supplier;
        cf.call(null, ArgValidation.FIRST, null);

        return cf;
    }

    // Completes without a value after every given future has completed; with none it returns an
    // already-done future. It fails with the first error a parent reports and ends CANCELLED if
    // any parent was cancelled. Attaching a future already bound to another joiner fails that
    // older joiner.
    @NonNull
    public static ChainableFuture<Void> allOf(@NonNull ChainableFuture<?>... futures) {

        if (futures.length == 0)
            return new ChainableFuture<>();

        // Example: three futures give joined 3; each completion decrements it, and the third
        // reaches 0 and completes the joiner.
        ChainableFuture<Void> joiner = new ChainableFuture<>(0, futures.length);
        for (ChainableFuture<?> cf : futures)
            cf.attachToWaitingParentAll(joiner);

        return joiner;
    }

    // Completes with the outcome of the first given future to complete; later completions find the
    // joiner already done and change nothing.
    @SafeVarargs
    @NonNull
    public static <U> ChainableFuture<U> anyOf(@NonNull ChainableFuture<U>... futures) {

        if (futures.length == 0)
            return new ChainableFuture<>();

        // Example with three futures: joined 3, goal 2. The first parent to finish decrements to
        // 2, equal to the goal, and completes the joiner; the others decrement to 1 and 0 and
        // match nothing.
        ChainableFuture<U> joiner = new ChainableFuture<>(futures.length - 1, futures.length);
        for (ChainableFuture<U> cf : futures)
            cf.attachToWaitingParentAny(joiner);

        return joiner;
    }

    // Returns a future already DONE with the given value.
    @NonNull
    public static <U> ChainableFuture<U> completedFuture(@Nullable U result) {
        ChainableFuture<U> cf = new ChainableFuture<>();
        cf.mSucceededResult = result;
        return cf;

    }

    // Returns a future already DONE with the given error; with a null error it behaves like
    // completedFuture(null).
    @NonNull
    public static <U> ChainableFuture<U> failedFuture(@Nullable Throwable result) {
        ChainableFuture<U> cf = new ChainableFuture<>();
        cf.mExceptionallyResult = result;
        return cf;
    }

    // Returns a RUNNING future with no task; only complete, completeExceptionally or cancel finish
    // it.
    @NonNull
    public static <U> ChainableFuture<U> incompleteFuture() {
        ChainableFuture<U> cf = new ChainableFuture<>();
        cf.mState = State.RUNNING;
        return cf;
    }

    // Binds this future to an anyOf joiner, dropping any allOf binding; a future already complete
    // reports its outcome right away instead of being watched.
    private void attachToWaitingParentAny(@NonNull ChainableFuture<T> child) {

        ChainableFuture<T> old = null;
        ChainableFuture<Void> alsoOld = null;

        mLock.lock();
        try {

            alsoOld = mJoinerAll.getAndSet(null);
            if (mState == State.RUNNING)
                old = mJoinerAny.getAndSet(child); // watch until completion
            else
                old = mJoinerAny.getAndSet(null); // already complete

            if (mState != State.RUNNING) {

                updateFailedParent(this.mState, mExceptionallyResult, child);

                // Same countdown as joiningAsChild: the parent whose decrement reaches the goal
                // supplies the joiner's result.
                if (child.mJoined.decrementAndGet() == child.mJoinGoal)
                    child.complete(mSucceededResult, mExceptionallyResult, mState);
            }

        } finally {
            // Displaced joiners are failed only after unlocking, since completing them runs their
            // listeners and follow-ups.
            mLock.unlock();

            if (old != null)
                old.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);

            if (alsoOld != null)
                alsoOld.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);
        }
    }

    // Counterpart of attachToWaitingParentAny for allOf joiners, dropping any anyOf binding.
    private void attachToWaitingParentAll(@NonNull ChainableFuture<Void> child) {

        ChainableFuture<T> old = null;
        ChainableFuture<Void> alsoOld = null;

        mLock.lock();
        try {

            old = mJoinerAny.getAndSet(null);
            if (mState == State.RUNNING)
                alsoOld = mJoinerAll.getAndSet(child); // watch until completion
            else
                alsoOld = mJoinerAll.getAndSet(null); // already complete

            if (mState != State.RUNNING) {

                updateFailedParent(this.mState, mExceptionallyResult, child);

                // The parent that brings the count to 0 completes the joiner; the joiner's stored
                // error and failed state then decide its outcome.
                if (child.mJoined.decrementAndGet() == 0)
                    child.complete(null, mExceptionallyResult, mState);
            }

        } finally {
            mLock.unlock();

            if (alsoOld != null)
                alsoOld.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);

            if (old != null)
                old.complete(null, new IllegalStateException("Re-attaching of a Future"), State.DONE);
        }
    }

    // Records a parent's failure on the child; both fields keep their first value, and a null
    // error leaves the error unchanged.
    private static <P> void updateFailedParent(State state, Throwable error, @NonNull ChainableFuture<P> child) {

        if (state == State.CANCELLED)
            child.mJoinedFailedState.compareAndSet(null, state);

        child.mJoinedError.compareAndSet(null, error);
    }

    // Runs action with this future's value and other's value once both have completed. Returns
    // null unless this future's mNext and other's mNextOpt were both free.
    @Nullable
    public <V> ChainableFuture<Void> thenAcceptBothAsync(@NonNull ChainableFuture<? extends V> other,
                                                         @NonNull BiConsumer<? super T, ? super V> action,
                                                         Executor executor) {
        return thenAcceptBothAsync(other, action, executor, false);
    }

    @Nullable
    public <V> ChainableFuture<Void> thenAcceptBothAsync(@NonNull ChainableFuture<? extends V> other,
                                                         @NonNull BiConsumer<? super T, ? super V> action,
                                                         Executor executor, boolean priorityExecution) {

        ChainableFuture<Void> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mBiConsumer = (BiConsumer<Object, Object>) action;

        // propagateIf after each attach delivers at once when that source had already completed.
        if (mNext.compareAndSet(null, cf)) {
            this.propagateIf();
            if (other.mNextOpt.compareAndSet(null, cf)) {
                other.propagateIf();
                return cf;
            }
        }

        return null;
    }

    @Nullable
    public <V> ChainableFuture<Void> thenAcceptBothAsync(@NonNull ChainableFuture<? extends V> other, @NonNull BiConsumer<? super T, ? super V> action) {
        return thenAcceptBothAsync(other, action, DefaultExecutor.instance());
    }

    @Nullable
    public <V> ChainableFuture<Void> thenAcceptBothUI(@NonNull ChainableFuture<? extends V> other, @NonNull BiConsumer<? super T, ? super V> action) {
        //noinspection NewApi
        return thenAcceptBothAsync(other, action, new GuiExecutor());
    }

    // Like thenAcceptBothAsync, but the returned future completes with the supplier's result.
    @Nullable
    public <V, U> ChainableFuture<U> thenCombineAsync(@NonNull ChainableFuture<? extends V> other,
                                                      @NonNull BiSupplier<? super T, ? super V, ? extends U> supplier, Executor executor) {
        return thenCombineAsync(other, supplier, executor, false);
    }

    @Nullable
    public <V, U> ChainableFuture<U> thenCombineAsync(@NonNull ChainableFuture<? extends V> other,
                                                      @NonNull BiSupplier<? super T, ? super V, ? extends U> supplier, Executor executor, boolean priorityExecution) {

        ChainableFuture<U> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mBiSupplier = (BiSupplier<Object, Object, U>) supplier;

        if (mNext.compareAndSet(null, cf)) {
            this.propagateIf();
            if (other.mNextOpt.compareAndSet(null, cf)) {
                other.propagateIf();
                return cf;
            }
        }

        return null;
    }

    @Nullable
    public <V, U> ChainableFuture<U> thenCombineAsync(@NonNull ChainableFuture<? extends V> other, @NonNull BiSupplier<? super T, ? super V, ? extends U> supplier) {
        return thenCombineAsync(other, supplier, DefaultExecutor.instance());
    }

    @Nullable
    public <V, U> ChainableFuture<U> thenCombineUI(@NonNull ChainableFuture<? extends V> other, @NonNull BiSupplier<? super T, ? super V, ? extends U> supplier) {
        //noinspection NewApi
        return thenCombineAsync(other, supplier, new GuiExecutor());
    }

    // Passes this future's value to action; an error is passed on to the returned future without
    // calling action, and a cancellation cancels it.
    @Nullable
    public ChainableFuture<Void> thenAcceptAsync(@NonNull Consumer<? super T> action) {
        return thenAcceptAsync(action, DefaultExecutor.instance());
    }

    @Nullable
    public ChainableFuture<Void> thenAcceptUI(@NonNull Consumer<? super T> action) {
        //noinspection NewApi
        return thenAcceptAsync(action, new GuiExecutor());
    }

    @Nullable
    public ChainableFuture<Void> thenAcceptAsync(@NonNull Consumer<? super T> action, Executor executor) {
        return thenAcceptAsync(action, executor, false);
    }

    @Nullable
    public ChainableFuture<Void> thenAcceptAsync(@NonNull Consumer<? super T> action, Executor executor, boolean priorityExecution) {

        ChainableFuture<Void> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mConsumer = (Consumer<Object>) action;

        // A second chaining call on the same future gets null because mNext is already taken.
        if (!mNext.compareAndSet(null, cf))
            return null;

        this.propagateIf();
        return cf;
    }

    // Maps this future's value through transformer on the default executor.
    @Nullable
    public <U> ChainableFuture<U> thenApplyAsync(@NonNull Supplier<? super T, ? extends U> transformer) {
        return thenApplyAsync(transformer, DefaultExecutor.instance());
    }

    @Nullable
    public <U> ChainableFuture<U> thenApplyUI(@NonNull Supplier<? super T, ? extends U> transformer) {
        //noinspection NewApi
        return thenApplyAsync(transformer, new GuiExecutor());
    }

    @Nullable
    public <U> ChainableFuture<U> thenApplyAsync(@NonNull Supplier<? super T, ? extends U> transformer, Executor executor) {
        return thenApplyAsync(transformer, executor, false);
    }

    @Nullable
    public <U> ChainableFuture<U> thenApplyAsync(@NonNull Supplier<? super T, ? extends U> transformer, Executor executor, boolean priorityExecution) {

        ChainableFuture<U> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mSupplier = (Supplier<Object, U>) transformer;

        if (!mNext.compareAndSet(null, cf))
            return null;

        this.propagateIf();
        return cf;
    }

    // Lets action observe value and error; the returned future keeps this future's outcome unless
    // action throws.
    @Nullable
    public ChainableFuture<T> whenCompleteAsync(@NonNull Completer<? super T> action) {
        return whenCompleteAsync(action, DefaultExecutor.instance());
    }

    @Nullable
    public ChainableFuture<T> whenCompleteUI(@NonNull Completer<? super T> action) {
        //noinspection NewApi
        return whenCompleteAsync(action, new GuiExecutor());
    }

    @Nullable
    public ChainableFuture<T> whenCompleteAsync(@NonNull Completer<? super T> action, Executor executor) {
        return whenCompleteAsync(action, executor, false);
    }

    @Nullable
    public ChainableFuture<T> whenCompleteAsync(@NonNull Completer<? super T> action, Executor executor, boolean priorityExecution) {

        ChainableFuture<T> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mCompleter = action;

        if (!mNext.compareAndSet(null, cf))
            return null;

        this.propagateIf();
        return cf;
    }

    @Nullable
    public <U> ChainableFuture<U> handleUI(@NonNull BiSupplier<? super T, Throwable, ? extends U> handler) {
        //noinspection NewApi
        return handleAsync(handler, new GuiExecutor(), false);
    }

    @Nullable
    public <U> ChainableFuture<U> handleAsync(@NonNull BiSupplier<? super T, Throwable, ? extends U> handler) {
        return handleAsync(handler, DefaultExecutor.instance(), false);
    }

    @Nullable
    public <U> ChainableFuture<U> handleAsync(@NonNull BiSupplier<? super T, Throwable, ? extends U> handler, Executor executor) {
        return handleAsync(handler, executor, false);
    }

    // Calls handler with value and error, also on failure; the returned future succeeds with the
    // handler's result unless the handler throws. A cancelled source cancels it without calling
    // the handler.
    @Nullable
    public <U> ChainableFuture<U> handleAsync(@NonNull BiSupplier<? super T, Throwable, ? extends U> handler, Executor executor, boolean priorityExecution) {

        ChainableFuture<U> cf = new ChainableFuture<>(executor, priorityExecution);
        cf.mToCall.mAnyHandler = (BiSupplier<Object, Throwable, U>) handler;

        if (!mNext.compareAndSet(null, cf))
            return null;

        this.propagateIf();
        return cf;
    }

    // Registers an action to run on cancellation and returns a token, starting at 1, for removal.
    // If already cancelled, the action runs at once on the calling thread and its exceptions are
    // discarded.
    public long registerOnCancelObserver(@NonNull Executable cancelObserver) {

        long token = mCancelObserverToken.incrementAndGet();

        Map<Long, Executable> toExecute = null;

        mLock.lock();
        try {

            mCancellingObservers.put(token, cancelObserver);
            if (mState == State.CANCELLED) {
                toExecute = new HashMap<>(mCancellingObservers);
                mCancellingObservers.clear();
            }

        } finally {
            mLock.unlock();
        }

        if (toExecute != null) {
            for (Executable exec : toExecute.values())
                try {
                    exec.run();
                } catch (Throwable ignored) {
                }
        }

        return token;
    }

    // Unregisters by token; an unknown token leaves the map unchanged.
    public void removeOnCancelObserver(long token) {

        mLock.lock();
        try {
            mCancellingObservers.remove(token);

        } finally {
            mLock.unlock();
        }
    }

    // Returns true only for the call that moves the future out of RUNNING; later calls change
    // nothing.
    public boolean complete(@Nullable T value) {
        return complete(value, null, State.DONE);
    }

    public boolean completeExceptionally(@NonNull Throwable ex) {
        return complete(null, ex, State.DONE);
    }

    // Moves the future to CANCELLED, which runs cancel observers and cancels its follow-ups.
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(null, null, State.CANCELLED);
    }

    @Override
    public boolean isCancelled() {

        mLock.lock();
        try {
            return mState == State.CANCELLED;

        } finally {
            mLock.unlock();
        }
    }

    @Override
    public boolean isDone() {

        mLock.lock();
        try {
            return mState != State.RUNNING;

        } finally {
            mLock.unlock();
        }
    }

    // False for cancelled futures and for successful ones.
    public boolean isCompletedExceptionally() {

        mLock.lock();
        try {
            return (mState == State.DONE) && (mExceptionallyResult != null);

        } finally {
            mLock.unlock();
        }
    }

    @Nullable
    public T join() throws ExecutionException, InterruptedException {
        return get();
    }

    // With -1, get(timeout, unit) only calls the untimed await, so no TimeoutException arises and
    // the catch only meets the checked signature.
    @Nullable
    @Override
    public T get() throws ExecutionException, InterruptedException {

        try {
            return get(-1, TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            return null;
        }
    }

    public void setTimeoutMessage(String timeoutMessage) {
        mTimeoutMessage = timeoutMessage;
    }

    // Blocks under mLock until complete() signals mReady, re-checking the state after each wake.
    // Then throws CancellationException when cancelled, ExecutionException wrapping the error when
    // failed, or returns the value.
    @Nullable
    @Override
    public T get(long timeout, @NonNull TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {

        mLock.lock();
        try {

            boolean done = false;
            while (true) {

                if (mState == State.RUNNING) {

                    // -1 waits without a time limit
                    if (timeout == -1)
                        mReady.await();

                    else if (!mReady.await(timeout, unit)) {

                        // The message is cleared on use, so only the first timeout carries it.
                        String message = mTimeoutMessage;
                        mTimeoutMessage = null;

                        if (message != null)
                            throw new TimeoutException("On payload of " + message);
                        throw new TimeoutException();
                    }

                } else {

                    done = mState == State.CANCELLED;
                    break;
                }
            }

            if (done)
                throw new CancellationException();

            if (mExceptionallyResult != null)
                throw new ExecutionException(mExceptionallyResult);

            return mSucceededResult;

        } finally {
            mLock.unlock();
        }
    }

    // Single transition out of RUNNING: the outcome is recorded under the lock, and listeners,
    // observers, joiners and follow-ups are all reached after unlocking.
    @SuppressWarnings("SameParameterValue")
    private boolean complete(@Nullable T value, @Nullable Throwable ex, @NonNull State finalState) {

        boolean done = false;
        boolean doSomething = false;
        Map<Long, Executable> toExecute = null;
        ChainableFuture<Void> joinerAll = null;
        ChainableFuture<T> joinerAny = null;

        mLock.lock();
        try {

            // Passing RUNNING as finalState changes nothing, and a future that already left
            // RUNNING stays as it is.
            if ((mState == State.RUNNING) && (finalState != mState)) {

                doSomething = true;

                this.mSucceededResult = value;
                // An error from a parent or paired source outranks the passed one; for example
                // allOf fails with the first parent's error even when the last parent succeeded.
                this.mExceptionallyResult = mJoinedError.getAndSet(null);
                if (this.mExceptionallyResult == null)
                    this.mExceptionallyResult = ex;

                // A cancelled parent turns a joiner's completion into CANCELLED.
                State endstate = mJoinedFailedState.getAndSet(null);
                if (endstate != null)
                    finalState = endstate;
                mState = finalState;

                if (finalState == State.CANCELLED) {
                    toExecute = new HashMap<>(mCancellingObservers);
                    mCancellingObservers.clear();
                }

                // Joiners are taken under the lock so an attach method and complete() cannot both
                // report to the same joiner.
                joinerAll = mJoinerAll.getAndSet(null);
                joinerAny = mJoinerAny.getAndSet(null);

                mReady.signalAll();
                done = true;
            }

        } finally {
            mLock.unlock();
        }

        if (done) {

            this.callListeners();

            // Cancel observers run on the default executor, not on the cancelling thread; their
            // exceptions are discarded.
            if (doSomething && (toExecute != null) && !toExecute.isEmpty()) {

                Map<Long, Executable> both = toExecute;
                DefaultExecutor.instance().execute(() -> {
                    for (Executable exec : both.values()) {
                        try {
                            exec.run();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            // doSomething is true exactly when done is, so joiners hear from the transition call
            // only.
            if (doSomething)
                this.joiningAsChild(joinerAll, joinerAny, value, mExceptionallyResult, finalState);

            // A DONE source feeds its follow-up value and error; a cancelled one cancels it, which
            // cancels a paired step whatever its other source does.
            ChainableFuture<?> next = mNext.getAndSet(null);
            if (next != null) {
                if (finalState == State.DONE)
                    next.call(value, ArgValidation.FIRST, mExceptionallyResult);
                else
                    next.cancel(true);
            }

            next = mNextOpt.getAndSet(null);
            if (next != null) {
                if (finalState == State.DONE)
                    next.call(value, ArgValidation.SECOND, mExceptionallyResult);
                else
                    next.cancel(true);
            }
        }

        return done;
    }

    // Reports this future's outcome to its joiner. Each parent decrements the joiner's count, and
    // the joiner completes when the count reaches its goal: 0 for allOf, n-1 for anyOf.
    private void joiningAsChild(@Nullable ChainableFuture<Void> joinerAll, @Nullable ChainableFuture<T> joinerAny, @Nullable T res, @Nullable Throwable e, @NonNull State finalState) {

        if ((joinerAll != null) || (joinerAny != null)) {

            if ((joinerAll != null) && (joinerAny != null)) {
                // A future bound to both kinds of parent fails both parents
                joinerAll.complete(null, new IllegalStateException("Double binding to the parent"), State.DONE);
                joinerAny.complete(null, new IllegalStateException("Double binding to the parent"), State.DONE);
                return;
            }

            if (joinerAll != null) {

                updateFailedParent(finalState, e, joinerAll);
                if (joinerAll.mJoined.decrementAndGet() == 0)
                    joinerAll.complete(null, e, finalState);
                return;
            }

            updateFailedParent(finalState, e, joinerAny);
            if (joinerAny.mJoined.decrementAndGet() == joinerAny.mJoinGoal)
                joinerAny.complete(res, e, finalState);
        }
    }

    // Catches up a follow-up attached after this future finished. The state is read under mLock,
    // and whichever of this method or complete() takes a slot first with getAndSet(null) delivers
    // to it.
    private void propagateIf() {

        boolean done = false;
        boolean something = false;

        mLock.lock();
        try {
            done = this.mState == State.DONE;
            something = this.mState != State.RUNNING;

        } finally {
            mLock.unlock();
        }

        if (something)
            this.callListeners();


        if (done) {

            ChainableFuture<?> next = mNext.getAndSet(null);
            if (next != null)
                next.call(mSucceededResult, ArgValidation.FIRST, mExceptionallyResult);

            next = mNextOpt.getAndSet(null);
            if (next != null)
                next.call(mSucceededResult, ArgValidation.SECOND, mExceptionallyResult);
        } else if (something) {

            // A cancelled source cancels the follow-up instead of feeding it.
            ChainableFuture<?> next = mNext.getAndSet(null);
            if (next != null)
                next.cancel(true);

            next = mNextOpt.getAndSet(null);
            if (next != null)
                next.cancel(true);
        }
    }

    private void callListeners() {
        // Listeners are copied and the set is cleared while holding the set's monitor; they run
        // after leaving it. So each listener runs once even when complete() and addListener()
        // both reach this method.
        List<Pair<Runnable, Executor>> toRun;
        synchronized (mListeners) {
            toRun = new ArrayList<>(mListeners);
            mListeners.clear();
        }

        for (Pair<Runnable, Executor> elem : toRun) {

            // Entries with a null runnable or executor are skipped; a failing executor is logged
            // and the remaining listeners still run.
            if ((elem.first != null) && (elem.second != null)) {
                try {
                    elem.second.execute(elem.first);

                } catch (Throwable e) {

                    AplCore.instance().logOut(
                            "ListenableFuture",
                            IExLogger.LogLevel.ERROR,
                            "Listener failed",
                            e);
                }
            }
        }
    }

    // Unwraps nested ExecutionExceptions, e.g. ExecutionException(ExecutionException(IOException))
    // yields the IOException; an ExecutionException without a cause is returned as is.
    @NonNull
    public static Throwable extractOriginException(@NonNull Throwable e) {

        while ((e instanceof ExecutionException) && (e.getCause() != null))
            e = e.getCause();
        return e;
    }

    // Adds first, then reads the state under mLock; since complete() sets the state under the same
    // lock before calling callListeners, a listener added around completion is still run.
    @Override
    public void addListener(@NonNull Runnable listener, @NonNull Executor executor) {

        boolean something;

        mLock.lock();
        try {
            synchronized (mListeners) {
                mListeners.add(Pair.create(listener, executor));
            }

            something = this.mState != State.RUNNING;

        } finally {
            mLock.unlock();
        }

        if (something)
            this.callListeners();
    }
}
