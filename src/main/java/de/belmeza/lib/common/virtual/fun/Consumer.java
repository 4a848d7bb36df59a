package de.belmeza.lib.common.virtual.fun;

/**
 * A functional interface which accepts one parameterizied object and performes without result.
 *
 * This is a functional interface whose functional method is consume(Object).
 *
 * @param <T> the type of the input to the operation
 */
@FunctionalInterface
public interface Consumer<T>
{
    /**
     * Unlike java.util.function.Consumer, this may throw checked exceptions.
     */
    void consume(T t) throws Throwable;
}
