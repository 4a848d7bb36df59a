/*
 * Subclass of the library's triplet with no state of its own: the constructor hands all three
 * values to the library class, and create only saves writing out the type arguments.
 */
package de.belmeza.yellowfleetapp.utils;

/**
 * The app's name for {@link de.belmeza.lib.common.virtual.Triplet}: the same immutable container
 * of three values, so it can be handed to code that takes the library's triplet.
 */
public class Triplet<F, S, T> extends de.belmeza.lib.common.virtual.Triplet<F, S, T>
{
    public Triplet(final F first, final S second, final T third)
    {
        super(first, second, third);
    }

    /**
     * Creates a triplet of the three values, any of them may be null.
     */
    public static <A, B, C> Triplet<A, B, C> create(final A first, final B second, final C third)
    {
        return new Triplet<>(first, second, third);
    }
}
