package de.belmeza.lib.common.virtual.fun;

/**
 * A likewise functional {@link java.lang.Runnable} that supports the Supplier pattern and a
 * return value (of a parameterized type {@param R}).
 *
 * This is a functional interface whose functional method is supply(Object -> Object).
 *
 */
@FunctionalInterface
public interface Supplier<T, R>
{
    /**
     * Maps one input to a result and may throw any Throwable, checked ones included.
     */
    R supply(T t) throws Throwable;
}
