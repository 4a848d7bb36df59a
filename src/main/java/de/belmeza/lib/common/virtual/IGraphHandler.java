/*
 * Handles one named event: processEvent gets the event name, optional start data and an
 * error-reporting callback, and returns a result or throws.
 */
package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.virtual.fun.BiConsumer;

public interface IGraphHandler<T> {

    T processEvent(@NonNull BiConsumer<String, Object> reportError,
                               @NonNull String eventName,
                               @Nullable Object startData) throws Throwable;

}
