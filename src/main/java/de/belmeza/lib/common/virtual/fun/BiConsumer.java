package de.belmeza.lib.common.virtual.fun;

/**
 * A functional interface which accepts two parameterizied objects (of different data-types)
 * and performes without result
 *
 * This is a functional interface whose functional method is consume(Object, Object).
 *
 * @param <T> the type of the first parameter
 * @param <U> the type of the second parameter
 *
 */
@FunctionalInterface
public interface BiConsumer<T, U>
{
    /**
     * Called only for its effect. Any Throwable, checked ones included, passes to the caller.
     */
    void consume(T t, U u) throws Throwable;
}
