package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Extended logger interface that can be obtained if provided during initialization from external module.
 */
public interface IExLogger {
    /**
     * Declaration order is not a verbosity scale (DEBUG precedes INFO), so do not compare levels
     * by ordinal.
     */
    enum LogLevel {
        ERROR,
        DEBUG,
        INFO,
        VERBOSE
    }

    /**
     * Writes a message to library diagnose.
     * @param id The log entry identifier. Can be ignored or used for grouping purposes based on diagnosis requirements.
     * @param level The comment level to indicate its importance according to {@link LogLevel}.
     * @param msg The final log entry value.
     */
    void log(@NonNull final String id, @NonNull LogLevel level, @NonNull final String msg);

    /**
     * Notifies the external component about an unrecoverable error to perform necessary processing of this condition.
     * @param e The throwable instance that caused the failure.
     * @param fatalId The library's local identifier of a fatal error.
     */
    void notifyFatalError(@Nullable Throwable e, int fatalId);
}
