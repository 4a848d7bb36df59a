package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Executor interface with an additional method for priority execution.
 */
public interface IYfExecutor extends Executor {
    /**
     * Executes the instructed task with priority.
     *
     * @param command A task object to run.
     */
    void executePriority(@NonNull Runnable command);
}
