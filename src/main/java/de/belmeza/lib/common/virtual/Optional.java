package de.belmeza.lib.common.virtual;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.belmeza.lib.common.virtual.fun.Consumer;
import de.belmeza.lib.common.virtual.fun.Predicate;
import de.belmeza.lib.common.virtual.fun.Producer;
import de.belmeza.lib.common.virtual.fun.Supplier;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Der Optional Container besitzt entweder einen (definierten) Wert oder eben genau keinen Wert.
 * Er kapselt daher, wenn gesetzt, einen Wert des erwarteten (parametrisierten) Typs.
 *
 * Er dient alternativ als Ersatz für das Zurückgeben von null als Ergebnis einer Funktion
 * und verhindert somit zuverlässig die NullPointerException (tm)
 *
 * Es ermöglicht überdies, die Verkettung mit anderen Funktionen über verschiedene Interfaces zu
 * realisieren (Funktional). Die Prüfungen / verwendungen mit null entfallen so oder müssen (sollten)
 * in den jeweils übergebenen Funktionen geprüft werden.
 *
 * Clients können so direkt die Ergebnisse entgegennehmen oder mit dem Aufruf
 * {@link #isPresent()} verifizieren ob der gekapselte Wert null ist oder eben nicht.
 *
 * @param <T> Parametrisierter Typ der das Ergebnis darstellt
 *            (kann ein primitiver Datentyp sein, null steht dabei für das Nichtvorhandensein
 *            (zum Beispiel 0 oder '\0' verhalten sich regulär)
 *
 */
public class Optional<T>
{
    /*--------------------------------------------------------------------------------------------*/

    private final T mValue;

    /*--------------------------------------------------------------------------------------------*/
    /* Konstruktoren / Instanziierung
    /*--------------------------------------------------------------------------------------------*/

    /**
     * Erzeugt ein leeres Optional (ohne Wert)
     */
    public static <T> Optional<T> empty() {
        // Only the empty instance holds null, and every presence check in this class relies on
        // mValue == null meaning "no value".
        return new Optional<>(null);
    }
    /**
     * Wraps a value that must be present and throws NullPointerException for null, so use
     * ofNullable when null is possible.
     */
    public static <T> Optional<T> of(final T value)
    {
        Objects.requireNonNull(value);
        return new Optional<>(value);
    }
    /**
     * Maps null to empty() and anything else to of(), so it never throws on the value.
     */
    public static <T> Optional<T> ofNullable(final T value) {
        return value == null ? empty() :  of(value);
    }

    /** Erzeugt einen opionalen Container für den übergebenen Wert.
     * @param value Zu kapselnder Wert (null steht für kein Wert).
     */
    private Optional(T value) {
        // Holds the given reference as is; no copy is made.
        mValue = value;
    }

    /*--------------------------------------------------------------------------------------------*/

    /**
     * If a value is present, and the value matches the given predicate, return an Optional
     * describing the value, otherwise return an empty Optional.
     *
     * @param predicate a predicate to apply to the value, if present
     *
     * @return an Optional describing the value of this Optional if a value is present and the
     * value matches the given predicate, otherwise an empty Optional
     *
     * @throws NullPointerException if a value is present and the predicate is null
     */
    public Optional<T> filter(final Predicate<? super T> predicate)
    {
        // An empty Optional stays empty without calling the predicate, so a null predicate only
        // throws when a value is present.
        if (mValue == null) return Optional.empty();

        // On a match the same instance is returned, not a new wrapper.
        if (predicate.test(mValue))
            return this;
        else
            return Optional.empty();
    }

    /**
     * If a value is present, apply the provided Optional-bearing mapping function to it,
     * return that result, otherwise return an empty Optional.  This method is similar to
     * map(Function), but the provided mapper is one whose result is already an Optional,
     * and if invoked, flatMap does not wrap it within an additional Optional.
     *
     * @param supplier the mapping function to apply to the value, if present
     * @param <U>      The type parameter to the Optional returned by
     * @return the result of applying an Optional-bearing mapping function to the value of
     * this Optional, if a value is present, otherwise an empty Optional
     * @throws NullPointerException if the mapping function is null or returns
     *                              a null result
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> flatMap(final Supplier<? super T, ? extends Optional<? extends U>> supplier) throws Throwable
    {
        // Checked before the empty test, so a null supplier throws even on an empty Optional.
        Objects.requireNonNull(supplier);

        if (mValue == null)
            return (Optional<U>) Optional.empty();

        // The supplier's Optional is returned without a second wrapper, and a null result throws
        // NullPointerException. The unchecked cast from Optional<? extends U> holds because the
        // container is read-only.
        return (Optional<U>) Objects.requireNonNull(supplier.supply(mValue));
    }
    /**
     * Same as flatMap, but any Throwable is turned into an empty Optional. This includes the
     * NullPointerException for a null supplier or a null result.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> sureFlatMap(final Supplier<? super T, ? extends Optional<? extends U>> supplier)
    {
        try
        {
            return flatMap(supplier);
        }
        catch (Throwable t)
        {
            return Optional.empty();
        }
    }

    /**
     * If a value is present, returns the value, otherwise throws NoSuchElementException.
     *
     * @return the value described by this Optional
     * @throws NoSuchElementException if no value is present
     */
    public T get()
    {
        if (mValue == null) throw new NoSuchElementException();
        return mValue;
    }

    /**
     * If a value is present, perform the given action with the value,
     * otherwise do nothing.
     *
     * @param consumer block to be executed if a value is present
     *
     * @throws NullPointerException if the given action is null
     */
    public void ifPresent(final Consumer<? super T> consumer) throws Throwable
    {
        // A null consumer throws even when no value is present.
        Objects.requireNonNull(consumer);

        if (mValue != null)
            consumer.consume(mValue);
    }
    /**
     * Same as ifPresent, but any Throwable from the call is discarded, including one for a null
     * consumer.
     */
    public void sureIfPresent(final Consumer<? super T> consumer)
    {
        try
        {
            ifPresent(consumer);
        }
        catch (Throwable ignored)
        {
            /* Intentionally empty */
        }
    }

    /**
     * emptyAction runs when no value is present and also when action is null. On that path
     * emptyAction must not be null.
     */
    public void ifPresentOrElse(final Consumer<? super T> action, final Runnable emptyAction) throws Throwable
    {
        if (mValue != null && action != null)
            action.consume(mValue);
        else
            Objects.requireNonNull(emptyAction).run();
    }

    /**
     * If no value is present, return {@code true}.  Otherwise, return
     * {@code false}.
     *
     * @return {@code true} if no value is present, otherwise {@code false}
     */
    public boolean isEmpty() {
        return mValue == null;
    }

    /**
     * If a value is present, return {@code true}, otherwise return {@code false}.
     *
     * @return {@code true} if a value is present, otherwise {@code false}
     */
    public boolean isPresent()
    {
        return mValue != null;
    }

    /**
     * If a value is present, apply the provided mapping function to it,
     * and if the result is non-null, return an Optional describing the
     * result.  Otherwise return an empty Optional.
     *
     * @param supplier the mapping function to apply to the value, if present
     * @param <U>      The type of the value returned from the mapping function
     * @return an Optional describing the result of applying a mapping function to the
     * value of this Optional, if a value is present, otherwise an empty
     * Optional
     * @throws NullPointerException if the mapping function is null
     */
    public <U> Optional<U> map(final Supplier<? super T, ? extends U> supplier) throws Throwable
    {
        Objects.requireNonNull(supplier);

        // A null result from the supplier gives an empty Optional here, while flatMap throws for
        // it.
        if (mValue == null)
            return Optional.empty();
        else
            return Optional.ofNullable(supplier.supply(mValue));
    }

    /**
     * If a value is present, return an Optional describing the value,
     * otherwise return an Optional produced by the supplying function.
     *
     * @param supplier the supplying function that produces an Optional
     *                 to be returned
     * @return returns an Optional describing the value of this Optional,
     * if a value is present, otherwise an Optional produced by the
     * supplying function.
     * @throws NullPointerException        if the supplying function is null or produces
     *                                     a null result
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public Optional<T> or(final Producer<? extends Optional<? extends T>> supplier) throws Throwable {
        // Checked even when a value is present, so a null supplier always throws.
        Objects.requireNonNull(supplier);

        // With a value present, this instance is returned and the supplier is never called. The
        // cast relies on the container being read-only.
        if (mValue != null)
            return this;
        else
            return (Optional<T>) Objects.requireNonNull(supplier.make());
    }

    /**
     * If a value is present, return the value, otherwise return other.
     *
     * @param other the value to be returned, if no value is present.
     *              May be null.
     *
     * @return the value, if present, otherwise other
     */
    public T orElse(T other)
    {
        // other may be null, so the result can be null only for an empty Optional.
        if (mValue == null) return other;
        else                return mValue;
    }

    /**
     * If a value is present, return the value, otherwise return the result
     * produced by the supplying function.
     *
     * @param supplier the supplying function that produces a value to be
     *                 returned
     *
     * @return the value, if present, otherwise the result produced by the
     * supplying function
     *
     * @throws NullPointerException if no value is present and the supplying
     *                              function is null
     */
    @Nullable
    public T orElseGet(final Producer<? extends T> supplier) throws Throwable
    {
        // The supplier is only checked when empty, so passing null alongside a present value is
        // allowed.
        if (mValue == null)
            Objects.requireNonNull(supplier);

        // The producer's result is returned unchecked and may be null, hence @Nullable.
        return mValue == null ? supplier.make() : mValue;
    }

    /**
     * If a value is present, return the value, otherwise throw an exception
     * produced by the exception supplying function.
     *
     * @param <X>               Type of the exception to be thrown
     *
     * @param exceptionSupplier the supplying function that produces an
     *                          exception to be thrown
     *
     * @return the value, if present
     *
     * @throws X                    if no value is present
     * @throws NullPointerException if no value is present and the exception
     *                              supplying function is null
     */
    public <X extends Throwable> T orElseThrow(final Producer<? extends X> exceptionSupplier) throws Throwable
    {
        // The producer is only called when empty, and the exception it makes is thrown. A null
        // producer throws NullPointerException instead.
        if (mValue != null)
            return mValue;
        else
            throw Objects.requireNonNull(exceptionSupplier).make();
    }

    /**
     * If a value is present, return the value, otherwise throw an exception {@link NoSuchElementException}.
     *
     * @return the value, if present, otherwise throws NoSuchElementException
     *
     * @throws NoSuchElementException if no value is present
     */
    public T orElseThrow()
    {
        if (mValue != null)
            return mValue;
        else
            throw new NoSuchElementException();
    }

    /**
     * Indicates whether some other object is "equal to" this Optional. The
     * other object is considered equal if:
     * <ul>
     * <li>it is also an {@code Optional} and;
     * <li>both instances have no value present or;
     * <li>the present values are "equal to" each other via {@code equals()}.
     * </ul>
     *
     * @param obj an object to be tested for equality
     * @return {code true} if the other object is "equal to" this object
     * otherwise {@code false}
     */
    @Override
    public boolean equals(Object obj)
    {
        // Two empty Optionals are equal because Objects.equals(null, null) is true. Type arguments
        // are erased, so only the wrapped values decide.
        return (obj instanceof Optional) &&
               (Objects.equals(mValue, ((Optional<?>) obj).mValue));
    }

    /**
     * Returns the hash code of the value, if present, otherwise {@code 0}
     * (zero) if no value is present.
     *
     * @return hash code value of the present value or {@code 0} if no value is
     * present
     */
    @Override
    public int hashCode() {
        // An empty Optional hashes to 0, consistent with equals treating all empty instances as
        // equal.
        return (mValue == null ? 0 : mValue.hashCode());
    }

    /**
     * Returns a non-empty string representation of this Optional suitable for
     * debugging. The exact presentation format is unspecified and may vary
     * between implementations and versions.
     * <p>
     * If a value is present the result must include its string representation
     * in the result. Empty and present Optionals must be unambiguously
     * differentiable.
     *
     * @return the string representation of this instance
     */
    @NonNull
    @Override
    public String toString() {
        // Null never counts as a value, so "Optional [null]" cannot appear and the two formats
        // never collide.
        if (mValue == null)
            return "Optional.empty";
        else
            return "Optional [" + mValue + "]";
    }

    /*--------------------------------------------------------------------------------------------*/
}
