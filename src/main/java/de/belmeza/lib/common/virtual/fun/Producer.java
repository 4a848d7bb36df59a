package de.belmeza.lib.common.virtual.fun;

/**
 * A likewise functional {@link java.lang.Runnable} that supports the Supplier pattern and a
 * return value (of the parameterized type {@param R}).
 *
 * This is a functional interface whose functional method is make().
 *
 */
@FunctionalInterface
public interface Producer<R>
{
    /**
     * Takes no input. Any Throwable it throws, such as in Optional.or or orElseGet, reaches the
     * caller.
     */
    R make() throws Throwable;
}
