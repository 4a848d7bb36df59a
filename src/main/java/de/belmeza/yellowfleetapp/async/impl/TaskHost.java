/*
 * Wraps a ChainableFuture as a library ITask. Each chaining method adapts the library functional
 * interface by method reference, calls the matching ChainableFuture method and wraps the resulting
 * future in a new TaskHost, so chains stay within ITask. Variants without an executor use the
 * async form with its default executor, and the UI variants delegate to ChainableFuture's UI
 * methods.
 */
package de.belmeza.yellowfleetapp.async.impl;

import de.belmeza.lib.common.virtual.ITask;
import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.yellowfleetapp.async.ChainableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class TaskHost<T> implements ITask<T> {

    /**
     * The only state; every derived task gets its own future from the chained call.
     */
    private final ChainableFuture<T> mFuture;

    public TaskHost(ChainableFuture<T> future) {
        mFuture = future;
    }

    @Override
    public ITask<Void> thenAccept(Consumer<T> cons) {
        return new TaskHost<>(mFuture.thenAcceptAsync(cons::consume));
    }

    @Override
    public ITask<Void> thenAccept(Consumer<T> cons, Executor exec) {
        return new TaskHost<>(mFuture.thenAcceptAsync(cons::consume, exec));
    }

    @Override
    public ITask<Void> thenAcceptUI(Consumer<T> cons) {
        return new TaskHost<>(mFuture.thenAcceptUI(cons::consume));
    }

    @Override
    public ITask<T> whenComplete(Completer<T> comp) {
        // Returns a task of the same type whose result mirrors this one after the completer has
        // run.
        return new TaskHost<>(mFuture.whenCompleteAsync(comp::complete));
    }

    @Override
    public ITask<T> whenComplete(Completer<T> comp, Executor exec) {
        return new TaskHost<>(mFuture.whenCompleteAsync(comp::complete, exec));
    }

    @Override
    public ITask<T> whenCompleteUI(Completer<T> comp) {
        return new TaskHost<>(mFuture.whenCompleteUI(comp::complete));
    }

    @Override
    public <U> ITask<U> thenApply(Supplier<T, U> supp) {
        return new TaskHost<>(mFuture.thenApplyAsync(supp::supply));
    }

    @Override
    public <U> ITask<U> thenApply(Supplier<T, U> supp, Executor exec) {
        return new TaskHost<>(mFuture.thenApplyAsync(supp::supply, exec));
    }

    @Override
    public <U> ITask<U> thenApplyUI(Supplier<T, U> supp) {
        return new TaskHost<>(mFuture.thenApplyUI(supp::supply));
    }

    @Override
    public T get() throws ExecutionException, InterruptedException {
        // Blocks the calling thread until the future finishes; a failed future surfaces as
        // ExecutionException.
        return mFuture.get();
    }
}
