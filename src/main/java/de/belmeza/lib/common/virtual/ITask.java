/*
 * Chainable asynchronous result: whenComplete observes completion and keeps the type, thenApply
 * maps the value into a task of another type, and thenAccept consumes it into an ITask<Void>. Each
 * comes in UI, default and caller-given executor variants, and get waits for the value
 * synchronously.
 */
package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;

import de.belmeza.lib.common.virtual.fun.Completer;
import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public interface ITask<T> {

    // async API

    ITask<T> whenCompleteUI(@NonNull Completer<T> completer);
    ITask<T> whenComplete(@NonNull Completer<T> completer);
    ITask<T> whenComplete(@NonNull Completer<T> completer, @NonNull Executor executor);

    <U extends Object> ITask<U> thenApplyUI(@NonNull Supplier<T, U> supplier);
    <U extends Object> ITask<U> thenApply(@NonNull Supplier<T, U> supplier);
    <U extends Object> ITask<U> thenApply(@NonNull Supplier<T, U> supplier, @NonNull Executor executor);

    /**
     * Ends a value chain, so stages attached afterwards receive only Void.
     */
    ITask<Void> thenAcceptUI(@NonNull Consumer<T> consumer);
    ITask<Void> thenAccept(@NonNull Consumer<T> consumer);
    ITask<Void> thenAccept(@NonNull Consumer<T> consumer, @NonNull Executor executor);

    // sync API

    T get() throws ExecutionException, InterruptedException;

}
