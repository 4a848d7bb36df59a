/*
 * Subclass of the library's pair with no state of its own: the constructor hands both values to
 * the library class, and create only saves writing out the type arguments.
 */
package de.belmeza.yellowfleetapp.utils;

/**
 * The app's name for {@link de.belmeza.lib.common.virtual.Pair}: the same immutable pair of two
 * values, so it can be handed to code that takes the library's pair.
 */
public class Pair<F, S> extends de.belmeza.lib.common.virtual.Pair<F, S>
{
    public Pair(final F first, final S second)
    {
        super(first, second);
    }

    /**
     * Creates a pair of the two values, either of them may be null.
     */
    public static <A, B> Pair<A, B> create(final A first, final B second)
    {
        return new Pair<>(first, second);
    }
}
