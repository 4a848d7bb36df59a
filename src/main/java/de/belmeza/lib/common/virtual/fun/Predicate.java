package de.belmeza.lib.common.virtual.fun;

import java.util.Objects;

/**
 * Repräsentiert ein funktionales (virtuelles) Prädikat für einen (parametrisierten) Wert des
 * übergebenen Typs {@param T}, der weiterhin mittels einer Kette logischer Operationen
 * (UND / ODER / INVERS) verbunden werden kann.
 *
 */
@FunctionalInterface
public interface Predicate<T>
{
    /**
     * test cannot throw checked exceptions, unlike the other functional interfaces in this
     * package.
     */
    boolean test(T t);

    /**
     * Returns a composed predicate that represents a short-circuiting logical
     * AND of this predicate and another.  When evaluating the composed
     * predicate, if this predicate is {@code false}, then the {@code other}
     * predicate is not evaluated.
     *
     * <p>Any exceptions thrown during evaluation of either predicate are relayed
     * to the caller; if evaluation of this predicate throws an exception, the
     * {@code other} predicate will not be evaluated.
     *
     * @param other a predicate that will be logically-ANDed with this
     *              predicate
     * @return a composed predicate that represents the short-circuiting logical
     * AND of this predicate and the {@code other} predicate
     * @throws NullPointerException if other is null
     */
    default Predicate<T> and(final Predicate<? super T> other)
    {
        // other is checked when composing, not when the composed predicate is tested.
        Objects.requireNonNull(other);
        // Short-circuits, so other only runs when this predicate returns true.
        return (t) -> test(t) && other.test(t);
    }

    /**
     * Returns a predicate that represents the logical negation of this
     * predicate.
     *
     * @return a predicate that represents the logical negation of this
     * predicate
     */
    default Predicate<T> negate() {
        return (t) -> !test(t);
    }

    /**
     * Returns a composed predicate that represents a short-circuiting logical
     * OR of this predicate and another.  When evaluating the composed
     * predicate, if this predicate is {@code true}, then the {@code other}
     * predicate is not evaluated.
     *
     * <p>Any exceptions thrown during evaluation of either predicate are relayed
     * to the caller; if evaluation of this predicate throws an exception, the
     * {@code other} predicate will not be evaluated.
     *
     * @param other a predicate that will be logically-ORed with this
     *              predicate
     * @return a composed predicate that represents the short-circuiting logical
     * OR of this predicate and the {@code other} predicate
     * @throws NullPointerException if other is null
     */
    default Predicate<T> or(final Predicate<? super T> other)
    {
        Objects.requireNonNull(other);
        // Short-circuits, so other only runs when this predicate returns false.
        return (t) -> test(t) || other.test(t);
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * Returns a predicate that tests if two arguments are equal according
     * to {@link Objects#equals(Object, Object)}.
     *
     */
    static <T> Predicate<T> isEqual(final Object targetRef)
    {
    // A null target gives a plain null test. Otherwise targetRef.equals(t) decides, so
    // isEqual("a") is false for a null t and never calls a method on t.
    return (null == targetRef)
        ? t -> t == null
        : t -> targetRef.equals(t);
    }

    /**
     * Returns a predicate that tests if two arguments are NOT equal according
     * to {@link Objects#equals(Object, Object)}.
     *
     */
    static <T> Predicate<T> not(final Predicate<? super T> predicate)
    {
        Objects.requireNonNull(predicate);
        // The unchecked cast holds because the negated predicate accepts any supertype of T, and
        // therefore T itself.
        return (Predicate<T>) predicate.negate();
    }
}
