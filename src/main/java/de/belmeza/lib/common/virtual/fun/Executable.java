package de.belmeza.lib.common.virtual.fun;

/**
 * A likewise functional {@link java.lang.Runnable} that supports throwable Errors
 */
@FunctionalInterface
public interface Executable
{
    /**
     * Unlike Runnable.run, this may throw any Throwable, including checked exceptions.
     */
    void run() throws Throwable;
}
