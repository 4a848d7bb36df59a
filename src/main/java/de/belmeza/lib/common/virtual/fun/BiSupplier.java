package de.belmeza.lib.common.virtual.fun;

/**
 * Represents an operation upon two input arguments that produces a
 * result.
 *
 * This is a functional interface whose functional method is supply(Object, Object).
 *
 * @param <T> the type of the first parameter
 * @param <U> the type of the second parameter
 * @param <R> the type of the implied return type
 *
 */
@FunctionalInterface
public interface BiSupplier<T, U, R>
{
    /**
     * Takes two inputs and returns a result. Any Throwable, checked ones included, may be thrown.
     */
    R supply(T t, U u) throws Throwable;
}
