package de.belmeza.yellowfleetapp.async;

import java.util.concurrent.Executor;

/**
 * An interface for an {@link Executor}, whose jobs can additionally be executed with priority.
 */
public interface YfExecutor extends Executor
{
    /**
     * Executes given command with priority, ahead of the commands already waiting.
     *
     * @param command
     * The runnable to execute.
     */
    void executePriority(Runnable command);
}
