/*
 * Declares the asynchronous services the library needs: registering handler classes for named
 * events, running or supplying work as an ITask on UI, default or caller-given executors, and
 * starting a named event with a start object to get a typed result.
 */
package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.virtual.fun.Executable;
import de.belmeza.lib.common.virtual.fun.Producer;

import java.util.concurrent.Executor;

/**
 * Synchronization point to navigate to other locations, e.g. Activities.
 */
public interface IAsyncGraph {

    <U extends IGraphHandler<?>> void registerGraphEvent(@NonNull String eventName, @NonNull Class<U> handlerClass, @NonNull ContextType contextType, @Nullable String runtimeCookie);

    IActionNotificator begin(@NonNull IActionNotificator.NotifyArea area);

    ITask<Void> runUI(@NonNull Executable runAction);
    ITask<Void> run(@NonNull Executable runAction);
    ITask<Void> run(@NonNull Executable runAction, @NonNull Executor customExecutor);

    <T> ITask<T> supplyUI(@NonNull Producer<T> action);
    <T> ITask<T> supply(@NonNull Producer<T> action);
    <T> ITask<T> supply(@NonNull Producer<T> action, @NonNull Executor customExecutor);
    <T> ITask<T> start(@NonNull Class<T> resultType, @NonNull String event, @Nullable Object startObject);

    /**
     * Chosen per handler in registerGraphEvent; THREAD and POOL are the only options.
     */
    enum ContextType {
        THREAD,
        POOL,
    }
}
