package de.belmeza.yellowfleetapp.async;

import org.jetbrains.annotations.Nullable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A mutual exclusive function call, which executes at most once. Without a given executable, the call throws an {@link IllegalStateException}.
 */
public class RunOnce
{
    /**
     * A reference to an executable object.
     */
    private final AtomicReference<ChainableFuture.Executable> mRunnable;

    /**
     * Ctor
     */
    public RunOnce()
    {
        // The default executable throws, so the first run() throws IllegalStateException. Because
        // the slot is already cleared by then, every later call returns false.
        mRunnable = new AtomicReference<>(
                () -> { throw new IllegalStateException("Mutual exclusive function call."); });
    }

    /**
     * Ctor
     *
     * @param r
     * An executable to run only once.
     */
    public RunOnce(@Nullable ChainableFuture.Executable r)
    {
        // With a null executable, run() returns false from the first call onward.
        mRunnable = new AtomicReference<>(r);
    }

    /**
     * Executes the initiated {@link de.belmeza.yellowfleetapp.async.ChainableFuture.Executable Executable}.
     * Calls to this method are mutual exclusive.
     *
     * @return
     * The return value is {@code true} if the code segment has been executed, and {@code false} if this segment was already executed before.
     * @throws Throwable
     * Any error
     */
    public boolean run() throws Throwable
    {
        // decide
        final ChainableFuture.Executable r = mRunnable.getAndSet(null);
        // getAndSet(null) is atomic, so even under concurrent calls only one caller sees a
        // non-null value. The slot is cleared before r runs, so if r throws, it still counts as
        // executed.
        if ( r != null )
            r.run();
        return r != null;
    }

    /**
     * Version of {@link #run()} that ignores thrown errors.
     */
    public boolean runSafe()
    {
        try
        {
            return run();
        }
        catch (Throwable ignored)
        {
            // False here can mean either "already executed" or "executed and threw". In both cases
            // the slot is used up.
            return false;
        }
    }

    /**
     * Executes the given {@link de.belmeza.yellowfleetapp.async.ChainableFuture.Executable Executable} instead of the initiated one.
     * Calls to this method are mutual exclusive.
     *
     * @return
     * The return value is {@code true} if the code segment has been executed, and {@code false} if a segment was already executed before.
     * @throws Throwable
     * Any error
     */
    public boolean run(ChainableFuture.Executable r) throws Throwable
    {
        // decide
        final ChainableFuture.Executable e = mRunnable.getAndSet(null);
        // The stored executable is discarded unrun, and the given one runs in its place, but only
        // on the first call.
        if ( e != null )
            r.run();
        return e != null;
    }

    /**
     * Version of {@link #run(ChainableFuture.Executable)} that ignores thrown errors.
     */
    public boolean runSafe(ChainableFuture.Executable r)
    {
        try
        {
            return run(r);
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }
}
