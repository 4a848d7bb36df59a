package de.belmeza.lib.common.virtual;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.io.File;

/**
 * Supplies where the library keeps files across processes. getRootDataPath may throw when that
 * directory is unavailable.
 */
public interface IFileStorage {
    /**
     * The root directory is the primary working path of the library.
     * @return The working path, where must be stored all files that needs to persist across processes.
     * @throws Throwable Thrown in the case that the returned directory was not available at runtime.
     */
    @AnyThread
    @NonNull
    File getRootDataPath() throws Throwable;

    /**
     * Indicates whether to use external storage for storing data.
     * @return {@code true} if external storage should be used.
     */
    @AnyThread
    boolean useExternalStorage();
}
