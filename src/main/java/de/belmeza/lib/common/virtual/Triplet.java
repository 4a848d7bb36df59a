/*
 * A holder of three values compared position by position with Objects.equals, so any of the values
 * may be null.
 */
package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Immutable container of three values. Two triplets are equal when all three values are equal.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 * @param <T> type of the third value
 */
public class Triplet<F, S, T>
{
    public final F first;
    public final S second;
    public final T third;

    public Triplet(final F first, final S second, final T third)
    {
        this.first  = first;
        this.second = second;
        this.third  = third;
    }

    /**
     * Creates a triplet of the three values, any of them may be null.
     */
    public static <A, B, C> Triplet<A, B, C> create(final A first, final B second, final C third)
    {
        return new Triplet<>(first, second, third);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Triplet)) return false;
        final Triplet<?, ?, ?> t = (Triplet<?, ?, ?>) o;
        // Each value is compared only with the value in the same position, so Triplet(a, b, c)
        // differs from Triplet(b, a, c).
        return Objects.equals(first, t.first) && Objects.equals(second, t.second) && Objects.equals(third, t.third);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash puts the values into an array and computes ((31 + h1) * 31 + h2) * 31 + h3,
        // with 0 for a null value, so swapping values usually changes the hash.
        return Objects.hash(first, second, third);
    }

    @NonNull
    @Override
    public String toString()
    {
        return "Triplet{" + first + " " + second + " " + third + "}";
    }
}
