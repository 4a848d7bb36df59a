package de.belmeza.lib.common.virtual.fun;

/**
 * An interface that completes stage parameterized by an object and with invariant throwable type.
 *
 */
@FunctionalInterface
public interface Completer<T>
{
    /**
     * Receives a value and a Throwable together and may itself throw any Throwable.
     */
    void complete(T t, Throwable e) throws Throwable;
}
