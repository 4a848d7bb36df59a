/*
 * A holder of two values whose equality and hash depend only on those values, compared with
 * Objects.equals so that nulls are allowed.
 */
package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Immutable container of two values. Two pairs are equal when both of their values are equal, so
 * pairs can be used as elements of sets and as keys of maps.
 *
 * @param <F> type of the first value
 * @param <S> type of the second value
 */
public class Pair<F, S>
{
    public final F first;
    public final S second;

    public Pair(final F first, final S second)
    {
        this.first  = first;
        this.second = second;
    }

    /**
     * Creates a pair of the two values, either of them may be null.
     */
    public static <A, B> Pair<A, B> create(final A first, final B second)
    {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        // instanceof accepts subclasses, and type arguments are erased. So a Pair<String, Integer>
        // equals a Pair<Object, Object> holding equal values.
        if (!(o instanceof Pair)) return false;
        final Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(first, p.first) && Objects.equals(second, p.second);
    }

    @Override
    public int hashCode()
    {
        // The hash is the XOR of the two hashes. Pair(a, b) and Pair(b, a) hash alike, and two
        // equal values give 0, while equals still tells such pairs apart.
        return Objects.hashCode(first) ^ Objects.hashCode(second);
    }

    @NonNull
    @Override
    public String toString()
    {
        return "Pair{" + first + " " + second + "}";
    }
}
